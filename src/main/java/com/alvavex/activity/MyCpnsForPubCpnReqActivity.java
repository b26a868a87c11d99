/*
 * Shows the user's coupons that match a public coupon request's store and lets each one be shared
 * to that request. onResume reads the user from the local database and the request id and store
 * name from the intent, then starts FetchMyCouponsForShoutOutTask. That task posts to the server,
 * parses the JSON array into orignialCpnList and binds it through MyCouponsCustomAdapter, whose
 * filter swaps the shared cpnslist field. A row's share button adds the coupon id to
 * selectedCpnIds and runs ShareCouponsForShoutOutTask, which on a "true" reply removes the shared
 * coupons from both lists.
 */
package com.alvavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.actionbar.model.CouponsVO;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCpnsForPubCpnReqActivity extends Activity {
	
	/**
	 * Ids of coupons whose share has been requested; an id is added on click, dropped again if the
	 * server does not answer "true", and the set is emptied after a successful share has removed
	 * those coupons from the lists.
	 */
	Set<Long> selectedCpnIds=null;
	
	private Long userID;
	private String userName,mobileUniqID,storeName;
	private Long shoutID;

	/**
	 * cpnslist is what the adapter actually displays; it is set by the adapter constructor and
	 * replaced by each filter result. orignialCpnList holds every coupon parsed from the server
	 * and is recreated for each fetch.
	 */
	private ArrayList<CouponsVO> cpnslist,orignialCpnList;
	private MyCouponsCustomAdapter dataAdapter = null;
	private ListView listView;
	private TextView noText;
    private ProgressDialog progressBar;
    
	EditText inputSearch;
    
    public MyCpnsForPubCpnReqActivity(){
    	selectedCpnIds=new HashSet<Long>();
    }
    
    
    
    @Override
	protected void onResume() {
    	 // The layout, user data and coupon list are all rebuilt and fetched again each time the
    	 // activity comes back to the foreground, not once in onCreate.
    	 super.onResume();
 		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
     	setContentView(R.layout.mycpnsforpubcpnreqs);
     	
     	DatabaseHandler crntDb = new DatabaseHandler(this);
     	UserVO uVO=crntDb.getUser();
     	userName=uVO.getUserName();
     	userID=uVO.getUserId();
     	setTitle(getResources().getString(R.string.app_name));
     	// The device's ANDROID_ID is sent as mobileUID with both server requests.
     	mobileUniqID=Settings.Secure.getString(getApplicationContext().getContentResolver(),
     			Settings.Secure.ANDROID_ID); 
     	
     	noText=(TextView)findViewById(R.id.dummyText);
     	// Falls back to -99 when the extra is absent, which is then sent to the server as the text
     	// "-99".
     	shoutID=getIntent().getLongExtra("shoutOutID", -99);
     	storeName=getIntent().getStringExtra("storeName");
     	displayListView();
	}
    
    //Go to list view of public coupon requests
	@Override
	public void onBackPressed(){
		// super is not called, so this activity is not finished and stays beneath the one started
		// here.
		Intent intent = new Intent(this, PublicCouponRequestsActivity.class);	
		startActivity(intent);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //display my matching coupons in a list view
    private void displayListView() {
    	// The "" argument is ignored by doInBackground.
    	new FetchMyCouponsForShoutOutTask(this).execute("");
    }
    
	private class MyCouponsCustomAdapter extends ArrayAdapter<CouponsVO> implements Filterable{
 
		ValueFilter valueFilter;
		ArrayList<CouponsVO> mStringFilterList;


		/**
		 * Writing the activity's cpnslist here makes getCount, getItem and getView read that field
		 * rather than ArrayAdapter's own storage, so they follow whatever list the filter last
		 * published.
		 */
		public MyCouponsCustomAdapter(Context context, int textViewResourceId, ArrayList<CouponsVO> cpnList) {
			super(context, textViewResourceId, cpnList);
			cpnslist = cpnList;
			mStringFilterList = cpnList;
			
		}
		@Override
		public int getCount() {
			return cpnslist.size();
		}

		@Override
		public CouponsVO getItem(int position) {
			return cpnslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id comes from the coupon object's hashCode, not from its coupon id.
			return cpnslist.get(position).hashCode();
		} 

		@Override
		public Filter getFilter() {
			if (valueFilter == null) {
				valueFilter = new ValueFilter();
			}
			return valueFilter;
		}

		private class ViewHolder {
			TextView cpnStoreNameAndDate;
			Button shareCpn;
			TextView cpnDesc;
			Long cpnId;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A new row is inflated only when there is no recycled view; otherwise the ViewHolder
			// stored in its tag is reused.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_mycpnsforshout, parent, false);

				holder = new ViewHolder();
				holder.cpnStoreNameAndDate = (TextView)convertView.findViewById(R.id.cpnStoreNameAndDate);
				holder.shareCpn = (Button)convertView.findViewById(R.id.shareCpn);
				holder.cpnDesc = (TextView)convertView.findViewById(R.id.cpnDesc);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CouponsVO state = cpnslist.get(position);
			StringBuilder strBuilder = new StringBuilder();
			// The expiry date is followed by nine non-breaking spaces before the store name, and
			// getExpDate must not be null here.
			strBuilder.append(state.getExpDate().trim()+"\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
			
			if(state.getStoreName()!=null){
				 // long store names are shortened
				 if(state.getStoreName().length()>50){
					 strBuilder.append(state.getStoreName().substring(0,49));
				 }else{
					 strBuilder.append(state.getStoreName().toCharArray());
				 }
			}
			
			// The text "null", which org.json's getString returns for a JSON null, is shown as an
			// empty description.
			if(state.getCpnDesc()!=null && !"null".equals(state.getCpnDesc())){
				 holder.cpnDesc.setText(state.getCpnDesc());
			}else{
				holder.cpnDesc.setText("");
			}
			// Set on every bind so a recycled row's holder refers to the coupon now shown; the
			// click handler reads this id back through the row's tag.
			holder.cpnId = state.getCpnId();
			holder.cpnStoreNameAndDate.setText(strBuilder.toString());

		    holder.shareCpn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Relies on the button sitting two levels below the row's LinearLayout, whose
					// tag is the holder set in getView.
					LinearLayout customRow = (LinearLayout) v.getParent().getParent();
					ViewHolder holder = (ViewHolder) customRow.getTag();
					// Added before the request so the success handler can remove the coupon from
					// the lists; the failure handler removes it from the set again.
					selectedCpnIds.add(holder.cpnId);
					
					new ShareCouponsForShoutOutTask(holder.cpnId).execute("");
				} 
		    });
			return convertView;
		}


			private class ValueFilter extends Filter {
				//Invoked in a worker thread to filter the data according to the constraint.
				@SuppressLint("DefaultLocale")
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults results=new FilterResults();
					// Matching is a case-insensitive substring test on the store name using
					// English upper-casing, so "tar" matches "Target"; matches are added as new
					// CouponsVO copies. A null or empty constraint returns the unfiltered list
					// itself.
					if (constraint != null && constraint.length()>0) {

						ArrayList<CouponsVO> filterList=new ArrayList<CouponsVO>();

						for (int i=0; i<mStringFilterList.size(); i++) {
							if ((mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH) ).contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {
								CouponsVO cpn=new CouponsVO(mStringFilterList.get(i).getCpnId(),mStringFilterList.get(i).getCpnDesc(),mStringFilterList.get(i).getStoreName(), mStringFilterList.get(i).getExpDate(),mStringFilterList.get(i).getOwnerId(), mStringFilterList.get(i).isSelected(),mStringFilterList.get(i).isCpnpublic(), mStringFilterList.get(i).isImageCpn());
								filterList.add(cpn);
							}
						}
						results.count = filterList.size();
						results.values = filterList;
						
					} else {
						results.count = mStringFilterList.size();
						results.values = mStringFilterList;
					}
					return results;
				}
				//Invoked in the UI thread to publish the filtering results in the user interface.
				@Override
				protected void publishResults(CharSequence constraint,FilterResults results) {
					// Because filtered entries are copies, removing a coupon from orignialCpnList
					// does not touch them, which is why the share handler also removes from
					// cpnslist.
					cpnslist = (ArrayList<CouponsVO>)results.values;
					dataAdapter.notifyDataSetChanged();
					
				}
			}
		}
	
	
	private class FetchMyCouponsForShoutOutTask extends AsyncTask<String, Integer, String> {	
		
		Context thisContext;

		/**
		 * The full list is reset here so each fetch starts from an empty list.
		 */
		public FetchMyCouponsForShoutOutTask(Context cntxt){
		 	thisContext=cntxt;
			orignialCpnList=new ArrayList<CouponsVO>();
		}
		
		@Override
		protected void onPreExecute()
		{
			progressBar = new ProgressDialog(MyCpnsForPubCpnReqActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			InputStream is = null;
			String result="";
			try {
				// Installs a process-wide default Authenticator that answers every java.net
				// password challenge with the credentials from EZConstants.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(EZConstants.URL + "/myCpnsForShoutOut");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID) );
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID",String.valueOf(userID)));
				nameValuePairs.add(new BasicNameValuePair("storeName", storeName));
				UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");

				httppost.setEntity(reqEntity);
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
		        try{if(is != null)is.close();}catch(Exception squish){
		        squish.printStackTrace();}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {	
			
			// A non-empty reply that is not a JSON array still builds an adapter over an empty
			// list, so the no-coupons message is not shown in that case.
			if(result!=null && !"".equals(result)){
				JSONObject inpItem = null;
				CouponsVO st=null;
				JSONArray mainArray = null;
				
				try {
					mainArray = new JSONArray(result);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
					
				if(mainArray!=null && mainArray.length()>0){
					for(int i = 0; i < mainArray.length(); i++)
					{
						inpItem = null;
						try {
							inpItem = mainArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// An entry missing any of the read keys throws JSONException and is
						// skipped as a whole, while the other entries are kept.
						try {
							String title=inpItem.getString("comments");
							String cpnId=inpItem.getString("id");
							String storeName=inpItem.getString("storeName");
							String expDate=inpItem.getString("expiryDate");
							boolean imgCpn=inpItem.getBoolean("imageCpn");
							// Owner id is fixed at -99, and both the selected and public flags
							// start false for every fetched coupon.
							String ownerID="-99";
							st= new CouponsVO(Long.valueOf(cpnId), title,storeName,expDate,Long.valueOf(ownerID),false,false,imgCpn);
							orignialCpnList.add(st);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				dataAdapter = new MyCouponsCustomAdapter(thisContext,R.layout.custom_row_mycpnsforshout,orignialCpnList);
				listView = (ListView) findViewById(R.id.mycpnsListForShoutOut);
				listView.setAdapter(dataAdapter);
			}else{
				noText.setText("No matching coupons in your ezcoupontracker box.");
			}
			// The dialog is dismissed on both the data and the no-data paths.
			progressBar.cancel();
						
		}
    } 
	
	private class ShareCouponsForShoutOutTask extends AsyncTask<String, Integer, String> {	
		
		Long selectedCpn;

		public ShareCouponsForShoutOutTask(Long cpnID){
		 	selectedCpn=cpnID;
		}
		
		@Override
		protected void onPreExecute()
		{
			progressBar = new ProgressDialog(MyCpnsForPubCpnReqActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}
		@Override
		protected String doInBackground(String... urls) {
			// A null coupon id skips the request and returns "", which onPostExecute treats as a
			// failure.
			if(selectedCpn!=null){
				InputStream is = null;
				String result="";
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(EZConstants.URL + "/attachCpnToShoutOut");
		
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID",mobileUniqID) );
					nameValuePairs.add(new BasicNameValuePair("userName", userName));
					nameValuePairs.add(new BasicNameValuePair("shoutID", String.valueOf(shoutID)));
					nameValuePairs.add(new BasicNameValuePair("couponId", String.valueOf(selectedCpn)));
					UrlEncodedFormEntity reqEntity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		
					httppost.setEntity(reqEntity);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					result = EntityUtils.toString(entity);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
			        try{if(is != null)is.close();}catch(Exception squish){
			        squish.printStackTrace();}
				}
				return result;
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {	
			progressBar.cancel();
			// Only a reply of "true", in any letter case, counts as success; anything else,
			// including an empty reply after an exception, shows the retry toast.
			if(!"true".equalsIgnoreCase(result)){
				selectedCpnIds.remove(selectedCpn);
				Toast.makeText(getApplicationContext(), "Something unexpected happened. Please try again.",Toast.LENGTH_SHORT).show();
				return;
			}
			dataAdapter.notifyDataSetInvalidated();
			// Every id in the set is removed from the full list first. When no filter is active,
			// cpnslist is this same list, so the second loop finds nothing left to remove.
			for (Long cpnIdToDelete : selectedCpnIds) {
			    Iterator<CouponsVO> cpnIter = orignialCpnList.iterator();
				while(cpnIter.hasNext()) {
					CouponsVO cpnVO = cpnIter.next();
			    	if(cpnVO!=null && cpnIdToDelete!=null && cpnIdToDelete.equals(cpnVO.getCpnId())) {
			    		cpnIter.remove();
			    	}
				}
			}
			// This covers a filtered view, whose entries are copies that the loop above does not
			// remove.
			if(selectedCpnIds!=null && cpnslist!=null && !cpnslist.isEmpty()){
				for (Long cpnIdToDelete:selectedCpnIds){
					Iterator<CouponsVO> cpnIter = cpnslist.iterator();
					while(cpnIter.hasNext()) {
						CouponsVO cpnVO = cpnIter.next();
				    	if(cpnVO!=null&&cpnIdToDelete!=null&&cpnIdToDelete.equals(cpnVO.getCpnId())){
				    		cpnIter.remove();
				    	}
					}
				}
			}
			// Cleared only after both removals, so the next share starts with an empty set.
			selectedCpnIds.clear();
			Toast.makeText(getApplicationContext(), "Thank you for sharing!",Toast.LENGTH_SHORT).show();
		}
    }

}
