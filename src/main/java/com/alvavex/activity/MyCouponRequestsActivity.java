/*
 * Shows the current user's coupon requests in a list that can be searched. On every resume the
 * activity rebuilds its layout, reads the stored user from the local database and the device's
 * ANDROID_ID, and starts FetchCouponsRequestsTask. That task posts the user's details to the
 * server's /myshoutouts endpoint while a spinner dialog is shown. The JSON array in the reply
 * becomes ShoutOutVO rows held by MyCouponsCustomAdapter, and an empty reply opens
 * EmptyMyCpnReqsActivity instead. Typing in the search box runs the adapter's ValueFilter, which
 * swaps the shared cpnsRequestlist field for the rows whose store name contains the text, and each
 * row's answers button opens CouponRequestAnswersActivity for that request's id.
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
import android.text.Editable;
import android.text.TextWatcher;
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

import com.alvavex.actionbar.model.ShoutOutVO;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.HashSet;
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

public class MyCouponRequestsActivity extends Activity  {

	EditText inputSearch ;
	/**
	 * Full result list filled by the fetch task. Each task constructor replaces it with a new
	 * empty list.
	 */
	private ArrayList<ShoutOutVO> orignialCpnRequestList;
	/**
	 * Rows the adapter currently shows. The adapter constructor sets it to the full list and each
	 * published filter result replaces it, so getCount, getItem and getView always read whatever
	 * the last filter produced.
	 */
	private ArrayList<ShoutOutVO> cpnsRequestlist;	
	private String userName;
	private Long userID;
	private String mobileUniqID;
	private ProgressDialog progressBar;
	Set<Long> selectedCpnIds = new HashSet<Long>();
	/**
	 * Stays null until the fetch task finishes, which is why the search watcher checks it before
	 * filtering.
	 */
	private MyCouponsCustomAdapter dataAdapter = null;
	private ListView listView;
	
	@Override
	protected void onResume() {
		// The layout is set here rather than in onCreate, so every return to this screen rebuilds
		// the views and fetches the list from the server again.
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    setContentView(R.layout.mycouponrequests);
	   
    	DatabaseHandler dbHandler = new DatabaseHandler(this);
    	// The stored user supplies the name and id that the fetch task posts.
    	UserVO uVO = dbHandler.getUser();   	
    	userName = uVO.getUserName();
		userID = uVO.getUserId();
		this.setTitle(getResources().getString(R.string.app_name));
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		//fetch data to display
	    displayListView();
	    
	    
	    inputSearch  = (EditText) findViewById(R.id.inputSearch);
	    // Runs the filter on every text change. Clearing the box restores the full list, because
	    // an empty constraint returns mStringFilterList.
	    inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				if (dataAdapter != null) dataAdapter.getFilter().filter(cs);   
			    }
			

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		}); 
	    
	  
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
   	 	intent.putExtra("expPos", 1);
   	 	startActivity(intent);
		
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
    }
	
	 private void displayListView() {
		// The empty-string argument is never read by doInBackground.
		new FetchCouponsRequestsTask(this).execute("");
	 }
	 
   
        
       /**
        * The list is handed to ArrayAdapter, but the count and item overrides read
        * cpnsRequestlist. The same list also becomes mStringFilterList, the source that every
        * filter pass searches.
        */
       private class MyCouponsCustomAdapter extends ArrayAdapter<ShoutOutVO> implements Filterable{
    	ValueFilter valueFilter;
    	ArrayList<ShoutOutVO>  mStringFilterList;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<ShoutOutVO> cpnList) {
			super(context, textViewResourceId, cpnList);
			cpnsRequestlist = cpnList;
			mStringFilterList  = cpnList;
		}
 
		private class ViewHolder {
			TextView cpnStoreName;
			Button showAnswers;			
			TextView cpnDesc;	
			Long id;

		}
 
		public int getCount() {
			return cpnsRequestlist.size();
		}
 
		public ShoutOutVO getItem(int position) {
			return cpnsRequestlist.get(position);
		}
 
		@Override
		public long getItemId(int position) {
			// Row ids are the item's hashCode, not the shout-out id.
			return cpnsRequestlist.get(position).hashCode();
		}
		
		@Override
		public Filter getFilter() {
			// The filter is created on first use and reused after that.
			if(valueFilter==null) {
				
				 valueFilter=new ValueFilter();
				 
				}
	 
				return valueFilter;
		}
		 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder = null;
			// Inflates a row and caches its views in a ViewHolder tag only when no recycled view
			// is given. Recycled rows reuse the tag and are rebound below.
			if (convertView == null) {			 
				LayoutInflater vi = (LayoutInflater)getSystemService(
                      Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_cpnrequests, parent,false);
				holder = new ViewHolder();
				holder.cpnStoreName = (TextView) convertView.findViewById(R.id.cpnStoreName);
				holder.cpnDesc = (TextView) convertView.findViewById(R.id.cpnDesc);
				holder.showAnswers = (Button) convertView.findViewById(R.id.answers );
				convertView.setTag(holder);
			}
 
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			ShoutOutVO soVO = cpnsRequestlist.get(position);
			StringBuilder strBuilder = new StringBuilder();
			if(soVO.getStoreName() != null) {
				// Long store names are shortened
				if(soVO.getStoreName().length() > 50) {
					strBuilder.append(soVO.getStoreName().substring(0,49));
				} else {
					strBuilder.append(soVO.getStoreName().toCharArray());
				}
			}
			
			// Rebinding the id on every call keeps a recycled row's button pointing at the request
			// it now shows.
			holder.id = soVO.getShoutOutid();
			holder.cpnStoreName.setText(strBuilder.toString());
			// The literal text "null", as org.json's getString returns for a JSON null, is shown
			// as an empty description.
			if(soVO.getComments() != null && !"null".equals(soVO.getComments())) {
				holder.cpnDesc.setText(soVO.getComments());
			} else {
				holder.cpnDesc.setText("");
			}
			
			// With a usable count such as "3", the button reads "3 Answer(s)" and is enabled.
			// Otherwise it reads "0 Answer(s)" and is disabled, so it cannot open the answers
			// screen.
			if (soVO.getAnswerCnt() != null && !"".equals(soVO.getAnswerCnt()) && !"null".endsWith(soVO.getAnswerCnt())) {
				holder.showAnswers.setText(soVO.getAnswerCnt() + " Answer(s)");
				holder.showAnswers.setEnabled(true);
			} else {
				holder.showAnswers.setText("0 Answer(s)");
				holder.showAnswers.setEnabled(false);
			}
			holder.showAnswers.setOnClickListener(new View.OnClickListener(){
        	 @Override
        	 public void onClick(View v) {
        		 // The id is read from the tag of the view two levels above the button, not from
        		 // the captured position. This depends on the button sitting exactly two levels
        		 // below the row's root LinearLayout, which holds the ViewHolder.
        		 LinearLayout customRow = (LinearLayout)v.getParent().getParent();
			 	 ViewHolder holder = (ViewHolder) customRow.getTag();
			 	 Intent intent = new Intent();       	
             	 intent.putExtra("shoutOutID", holder.id.toString());
           	 	 intent.setClass(MyCouponRequestsActivity.this , CouponRequestAnswersActivity.class);
           	 	 startActivity(intent);
        	 }
			});
			return  convertView;
		}

		private class ValueFilter extends Filter {

			@SuppressLint("DefaultLocale")
			@Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            FilterResults results = new FilterResults();
	 
	 
	            // Both sides are upper-cased with the English locale, so "sto" matches "Store A".
	            // Each match is copied into a new ShoutOutVO rather than shared with the source
	            // list.
	            if (constraint != null && constraint.length() > 0) {
	                ArrayList<ShoutOutVO> filterList=new ArrayList<ShoutOutVO>();
	                for (int i=0; i<mStringFilterList.size(); i++) {
	                    if ((mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH))
	                        .contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {
	                    	ShoutOutVO cpn = new ShoutOutVO(mStringFilterList.get(i).getShoutOutid(), mStringFilterList.get(i).getStoreName(),mStringFilterList.get(i).getAnswerCnt(),mStringFilterList.get(i).getComments());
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
	 
	        @Override
	        protected void publishResults(CharSequence constraint,
	                FilterResults results) {
	        	// Replaces the shared displayed list and tells the adapter, through the
	        	// dataAdapter field, to redraw.
	        	cpnsRequestlist = (ArrayList<ShoutOutVO>) results.values;
	        	dataAdapter.notifyDataSetChanged();
	        }	
		
	}
}
		
	 private class FetchCouponsRequestsTask extends AsyncTask<String, Integer, String> {			
			
			Context thisContext;
			public FetchCouponsRequestsTask(Context cntxt) {
				thisContext = cntxt;
				// Starting a task discards any rows from an earlier fetch.
				orignialCpnRequestList = new ArrayList<ShoutOutVO>();
			}
			@Override
			protected void onPreExecute() {
				progressBar = new ProgressDialog(MyCouponRequestsActivity.this);
				progressBar.setTitle("Please Wait!!");
				progressBar.setMessage("Loading....");
				// The dialog can be dismissed by the user, but the task keeps running and the list
				// still appears when it finishes.
				progressBar.setCancelable(true);
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.show();
			}
		@Override
	       protected String doInBackground(String... urls) {
	    	   boolean closeInputStream = false;
	       		InputStream is = null;
				String results = "";

				try
				{
					
					// Installs a process-wide default Authenticator that answers with the constant
					// credentials.
					Authenticator.setDefault (new Authenticator() {
					    protected PasswordAuthentication getPasswordAuthentication() {
					        return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					    }
					});
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(EZConstants.URL + "/myshoutouts");
					// Posts three form fields, mobileUID, userName and userID, URL-encoded as
					// UTF-8. The list grows past its initial capacity of 2.
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
					nameValuePairs.add(new BasicNameValuePair("userName", userName ));
					nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					// Any exception leaves results as "", which onPostExecute treats as having no
					// requests.
					results = EntityUtils.toString(entity);
				
				}catch(Exception e)
				{	e.printStackTrace();
				}finally{
					try{
						if(closeInputStream)
						is.close();
					}catch(Exception e)
					{	e.printStackTrace();
					}
				}
				return results;
	       }

	       @Override
	       protected void onPostExecute(String string) {
	 
	    	   // A null or empty body leads to the empty-state screen. The dialog is cancelled
	    	   // before that screen starts.
	    	   if(string == null || "".equals(string)) {
	    		   
	        		 Intent intent = new Intent();       	
	               	 intent.putExtra("userName", userName);
	               	 intent.putExtra("userID", userID);
	             	 intent.setClass(MyCouponRequestsActivity.this , EmptyMyCpnReqsActivity.class);
	             	progressBar.cancel();
			 		startActivity(intent);
	    	   } else {
	    		   JSONArray mainArray = null;
	    		   try {
						 // Invalid JSON leaves mainArray null. The adapter is then still built,
						 // over an empty list.
						 mainArray = new JSONArray(string);
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		   if(mainArray != null && mainArray.length() > 0){
	    		   for(int i=0;i<mainArray.length();i++){
	    			   JSONObject currentItem = null;
						try {
							currentItem = mainArray.getJSONObject(i);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						 try {
							 // An item missing any of these four keys throws JSONException and is
							 // skipped, while the remaining items are still added.
							 String 	shoutOutId = currentItem.getString("id");
							 String storeName = currentItem.getString("storeName");
							 String ansCnt = currentItem.getString("answerCount");
							 String comments = currentItem.getString("comments");
							 ShoutOutVO st = new ShoutOutVO(Long.valueOf(shoutOutId), storeName, ansCnt, comments);
							 orignialCpnRequestList.add(st);
		            	 }
		            	 catch(JSONException j )
		            	 {
		            		 j.printStackTrace();	
		            	 }
	    			   }
	    				}
	    		  
	    	  // The adapter is created only after parsing, so its list becomes both the displayed
	    	  // list and the filter source.
	    	  dataAdapter = new MyCouponsCustomAdapter(thisContext,
	    			   R.layout.custom_row_cpnrequests, orignialCpnRequestList);
			 			listView = (ListView) findViewById(R.id.cpnRequestList);
			 			// Assign adapter to ListView
			 			listView.setAdapter(dataAdapter);
			 	
	    	   }
	    	   // Runs on both paths. On the empty path the dialog has already been cancelled once.
	    	   progressBar.cancel();
	       }
	 }

}
