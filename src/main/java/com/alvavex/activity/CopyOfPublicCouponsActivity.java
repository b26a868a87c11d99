/*
 * Shows a searchable list of public coupons fetched from a server, and lets the user open a coupon
 * or report it as spam. Each time the activity resumes it loads the stored user, falling back to a
 * guest name and ID -99. It also reads the device's ANDROID_ID and starts FetchCouponsTask, whose
 * JSON result becomes CouponsVO rows in PublicCouponsCustomAdapter. Text typed in the search box
 * drives the adapter's ValueFilter, which narrows rows by store name. A row's spam icon asks for
 * confirmation and runs MarkCouponsAsSpamTask, which removes the coupon from the shared cpnList
 * when the server accepts the report.
 */
package com.alvavex.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.actionbar.model.CouponsVO;
import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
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

public class CopyOfPublicCouponsActivity extends Activity {

	private PublicCouponsCustomAdapter dataAdapter = null;
	private ListView listView;

	/**
	 * One dialog reference shared by both tasks and the row click handler; each creates a new
	 * dialog here, and every later cancel() acts on whichever dialog was assigned last.
	 */
	private ProgressDialog progressBar;
	/**
	 * Full list of fetched coupons. FetchCouponsTask's constructor replaces it with a new empty
	 * list, the adapter keeps it as its unfiltered list, and MarkCouponsAsSpamTask removes
	 * reported coupons from it.
	 */
	private ArrayList<CouponsVO> cpnList;

	private String userName;
	private String userEmail;
	/**
	 * Holds -99 when no user is stored; sent as a string in the fetch request and forwarded as a
	 * Long to the empty-list screen.
	 */
	private Long userID;
	/**
	 * The device's ANDROID_ID, sent as mobileUID with every request.
	 */
	private String mobileUniqID;

	EditText inputSearch;



	/**
	 * All setup happens here rather than in onCreate, so the layout is set again, the user
	 * reloaded and the coupons fetched again every time the activity comes to the front.
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();


		// Keeps the keyboard closed when the screen appears, even though it contains a search box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.publiccoupon);

		DatabaseHandler db=new DatabaseHandler(this);

		UserVO uVO=db.getUser();

		if(uVO!=null){
			userName=uVO.getUserName();
			userID=uVO.getUserId();
		}else{
			userName="ECTGUEST";
			userID=-99L;

		}

		setTitle(getResources().getString(R.string.app_name));

		// Read before displayListView starts the fetch, because the background request sends this
		// value.
		mobileUniqID=Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

		//generate list for coupon display
		displayListView();

		inputSearch = (EditText) findViewById(R.id.inputSearch);

		/**
		 * Enabling Search Filter
		 * */
		inputSearch.addTextChangedListener(new TextWatcher() {

			// dataAdapter only exists once FetchCouponsTask has finished, so typing before the
			// list arrives is ignored rather than filtered.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text
				if (dataAdapter != null) dataAdapter.getFilter().filter(cs);   
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

	}

	/**
	 * super is not called, so this activity is not finished here; Back instead starts the home
	 * coupons screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent(this,MyCouponsHomeActivity.class);    
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	}

	private void displayListView() {

		// The activity is passed as the context for the adapter the task builds; the string
		// argument is not read by the task.
		new FetchCouponsTask(this).execute("");
	}

	/**
	 * Shows the cpnslist list, which starts as the same list object as mStringFilterList and is
	 * swapped for filter results. Every count, item and view lookup below reads cpnslist, so they
	 * reflect the current filter.
	 */
	private class PublicCouponsCustomAdapter extends ArrayAdapter<CouponsVO> implements Filterable {

		ArrayList<CouponsVO> cpnslist;
		/**
		 * The unfiltered source that every filter pass searches; it is never replaced, so clearing
		 * the search restores all rows.
		 */
		ArrayList<CouponsVO> mStringFilterList;

		ValueFilter valueFilter;

		public PublicCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<CouponsVO> cpnList) {
			super(context, textViewResourceId, cpnList);
			this.cpnslist = cpnList;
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

			// Row IDs come from the coupon object's hashCode, not its coupon ID; the click handler
			// reads the coupon by position instead.
			return cpnslist.get(position).hashCode();
		}

		private class ViewHolder {
			TextView cpnStoreNameAndDate;
			TextView cpnDesc;
			ImageView spamButton;
			CheckBox cpnID;
		}

		@Override
		public Filter getFilter() {
			// Created lazily and reused, so every keystroke runs through the same filter instance.
			if(valueFilter==null) {

				valueFilter=new ValueFilter();
			}
			return valueFilter;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_pcpns, parent,false);
				holder = new ViewHolder();
				convertView.setTag(holder);

				// Listeners are attached only when a row view is first inflated; recycled views
				// keep them and act on the coupon currently stored in the checkbox tag.
				holder.cpnID = (CheckBox) convertView .findViewById(R.id.cpnCheckbox);
				holder.cpnStoreNameAndDate = (TextView) convertView.findViewById(R.id.cpnStoreNameAndDate);
				holder.cpnDesc = (TextView) convertView.findViewById(R.id.cpnDesc);

				holder.cpnID.setOnClickListener( new View.OnClickListener() {

					public void onClick(View v) 
					{
						CheckBox cb = (CheckBox) v;
						CouponsVO _state = (CouponsVO) cb.getTag();

						if(cb.isChecked()){

							// selectedCpnIds is a set, so checking the same coupon twice stores
							// its ID only once.
							selectedCpnIds.add(_state.getCpnId());
						}else{
							selectedCpnIds.remove(_state.getCpnId());

						}

						Toast.makeText(getApplicationContext(), "Checkbox: " + _state.getCpnId() + " -> " + cb.isChecked(), Toast.LENGTH_LONG).show();
						_state.setSelected(cb.isChecked());
					}
				});


				holder.spamButton = (ImageView) convertView .findViewById(R.id.spam);
				holder.spamButton.setOnClickListener( new View.OnClickListener() {

					public void onClick(final View v) 
					{
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CopyOfPublicCouponsActivity.this);
						alertDialogBuilder.setMessage("Is this coupon spam post?")
						.setCancelable(false)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, close the dialog
								// and report the coupon of this row as spam
								dialog.cancel();

								// The checkbox is reached through the spam icon's grandparent. The
								// row layout must therefore keep the icon two levels below a
								// LinearLayout that also contains cpnCheckbox, whose tag supplies
								// the coupon to report.
								LinearLayout vwParentRow = (LinearLayout)v.getParent().getParent();
								CheckBox cb = (CheckBox)vwParentRow.findViewById(R.id.cpnCheckbox);

								CouponsVO _state = (CouponsVO) cb.getTag();

								new MarkCouponsAsSpamTask(_state.getCpnId()).execute("");

							}
						})
						.setNegativeButton("No",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								// if this button is clicked, just close
								// the dialog box and do nothing
								dialog.cancel();
							}
						});

						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();

						// show it
						alertDialog.show();

					}
				});


			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CouponsVO state = cpnslist.get(position);

			StringBuilder strBuilder=new StringBuilder();
			// The header is the trimmed expiry date, then nine non-breaking spaces, which a
			// TextView will neither collapse nor break a line at, then the store name.
			strBuilder.append(state.getExpDate().trim());
			strBuilder.append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");

			if(state.getStoreName()!=null){
				// Names longer than 50 characters are cut to their first 49; for a 60-character
				// name 49 characters are shown, while a 50-character name is shown whole.
				if(state.getStoreName().length()>50){
					strBuilder.append(state.getStoreName().substring(0, 49));
				}else{
					strBuilder.append(state.getStoreName().toCharArray());
				}
			}


			holder.cpnDesc.setText(state.getCpnDesc());
			holder.cpnStoreNameAndDate.setText(strBuilder.toString());

			// The checkbox is hidden on every row but still carries the row's coupon in its tag,
			// which the spam dialog reads. The tag is reset on every bind so recycled views point
			// at their current coupon.
			holder.cpnID.setVisibility(View.INVISIBLE);
			holder.cpnID.setTag(state); // This line is important.

			return convertView;

		}

		/**
		 * Searches mStringFilterList and hands its result to publishResults, which swaps it into
		 * cpnslist.
		 */
		private class ValueFilter extends Filter {

			//Invoked in a worker thread to filter the data according to the constraint.
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results=new FilterResults();
				if(constraint!=null && constraint.length()>0){                
					ArrayList<CouponsVO> filterList=new ArrayList<CouponsVO>();
					for(int i=0;i<mStringFilterList.size();i++){
						// Case-insensitive substring match on store name with English
						// upper-casing; the constraint "shoe" becomes "SHOE" and matches "Green
						// Shoe Store".
						if((mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH)).contains(constraint.toString().toUpperCase(Locale.ENGLISH))){

							// Matches are new CouponsVO copies, so changes made to a filtered
							// row's coupon, such as its selected flag, do not reach the entry in
							// the full list.
							CouponsVO cpn=new CouponsVO(mStringFilterList.get(i).getCpnId(), mStringFilterList.get(i).getCpnDesc(), mStringFilterList.get(i).getStoreName(), mStringFilterList.get(i).getExpDate(), mStringFilterList.get(i).getOwnerId(), mStringFilterList.get(i).isSelected(), mStringFilterList.get(i).isCpnpublic(), mStringFilterList.get(i).isImageCpn());
							filterList.add(cpn);
						}
					}
					results.count=filterList.size();
					results.values=filterList;
				} else{
					// An empty or null constraint returns the unfiltered list object itself, so
					// cpnslist and mStringFilterList are the same list again.
					results.count=mStringFilterList.size();
					results.values=mStringFilterList;
				}
				return results;
			}

			//Invoked in the UI thread to publish the filtering results in the user interface.
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {

				cpnslist=(ArrayList<CouponsVO>) results.values;
				// Goes through the activity's dataAdapter field, which refers to this adapter once
				// FetchCouponsTask has assigned it.
				dataAdapter.notifyDataSetChanged();

			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	private class FetchCouponsTask extends AsyncTask<String, Integer, String> {

		Context thisContext;

		public FetchCouponsTask(Context cntxt){
			thisContext=cntxt;
			// Starting a fetch discards any previously loaded coupons, so each resume rebuilds the
			// list from scratch.
			cpnList=new ArrayList<CouponsVO>();

		}

		@Override
		protected void onPreExecute() {

			progressBar= new ProgressDialog(CopyOfPublicCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle( ProgressDialog.STYLE_SPINNER);
			progressBar.show();

		}

		@Override
		protected String doInBackground(String... urls) {
			boolean flag=false;

			InputStream is = null;
			try {

				HttpClient httpclient = new DefaultHttpClient();
				// Posts mobileUID, userName and userID as UTF-8 form fields and returns the raw
				// response body as the JSON string.
				HttpPost httppost = new HttpPost(EZConstants.URL + "/getLivingSocialCpns");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName) );
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)) );

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();

				String resultJsonString = EntityUtils.toString(entity);
				return resultJsonString;

			} catch (Exception e) {

				// Any failure falls through to return "", which onPostExecute treats as having no
				// coupons and opens the empty screen.
				e.printStackTrace();
			}finally{
				try{if(flag)is.close();}catch(Exception squish){
					squish.printStackTrace();
				}
			}

			return "";
		}

		@Override
		protected void onPostExecute(String result) {

			// Only an empty string leads to the empty screen; a non-empty body that is not a JSON
			// array still builds an empty list here.
			if(result!=null && !"".equals(result)){

				JSONArray mainArray=null;
				JSONObject currentItem;
				try{
					System.out.println("Result....."+result);

					mainArray=new JSONArray(result);

				}catch(JSONException e){
					e.printStackTrace();
				}
				if(mainArray!=null && mainArray.length()>0)
				{	    		

					for (int i = 0; i < mainArray.length(); i++) {
						currentItem = null;
						try {
							currentItem = mainArray.getJSONObject(i);
						} catch (JSONException ef) {

							ef.printStackTrace();
						}
						try {

							// Each element must have the comments, id, storeName, expiryDate,
							// ispublic and imageCpn keys; comments becomes the coupon description.
							String title = currentItem.getString("comments");
							String cpnId = currentItem.getString("id");
							String storeName = currentItem.getString("storeName");
							String expDate=currentItem.getString("expiryDate");
							boolean cpnPublic=currentItem.getBoolean("ispublic");
							boolean imgCpn=currentItem.getBoolean("imageCpn");
							// Fetched coupons get owner ID -99 and start unselected.
							CouponsVO st = new CouponsVO(Long.valueOf(cpnId),title,storeName,expDate,-99L,false,cpnPublic,imgCpn);

							cpnList.add(st);

						} catch (JSONException e) {

							// A JSONException skips only the current element; the remaining
							// elements are still read.
							e.printStackTrace();

						}
					}
				}

				// Built after the loop with the same cpnList object, so later removals by
				// MarkCouponsAsSpamTask act on this adapter's unfiltered list.
				dataAdapter = new PublicCouponsCustomAdapter(thisContext,
						R.layout.custom_row_pcpns, cpnList);

				listView = (ListView) findViewById(R.id.listView1);

				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);


				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						// getItemAtPosition goes through the adapter's getItem, so a click while
						// filtered resolves against the filtered list.
						CouponsVO state = (CouponsVO) parent.getItemAtPosition(position);
						progressBar=new ProgressDialog(CopyOfPublicCouponsActivity.this);
						progressBar.setTitle("Please Wait!!");
						progressBar.setMessage("Loading....");
						progressBar.setCancelable(true);
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.show();

						// Image coupons open ViewCpnImgActivity and all others open
						// ViewEmailActivity; both receive the same extras.
						if(state.isImageCpn()){

							Intent intent = new Intent();
							intent.putExtra("selectedCpnId", state.getCpnId());
							intent.putExtra("userName", userName);
							intent.putExtra("userEmail", userEmail);
							intent.putExtra("fromScreen", "PublicCpn");

							intent.setClass(CopyOfPublicCouponsActivity.this, ViewCpnImgActivity.class);
							progressBar.cancel();
							startActivity(intent);

						}else{
							Intent intent = new Intent();
							intent.putExtra("selectedCpnId", state.getCpnId());
							intent.putExtra("userName", userName);
							intent.putExtra("userEmail", userEmail);
							intent.putExtra("fromScreen", "PublicCpn");

							intent.setClass(CopyOfPublicCouponsActivity.this, ViewEmailActivity.class);
							progressBar.cancel();
							startActivity(intent);
						}

					}
				});

			}else{

				// Reached when the fetch returned an empty string; the user name and ID are
				// forwarded to the empty-list screen.
				Intent intent = new Intent();					
				intent.putExtra("userName", userName);
				intent.putExtra("userID", userID);
				intent.setClass(CopyOfPublicCouponsActivity.this, EmptyPublicCouponsActivity.class);
				progressBar.cancel();
				startActivity(intent);


			}

			// Runs on both branches, closing the dialog that progressBar refers to at this point.
			progressBar.cancel();
		}

	}

	/**
	 * IDs of coupons whose checkbox was ticked; cleared after a spam report succeeds.
	 */
	Set<Long> selectedCpnIds =new HashSet<Long>();

	/**
	 * Reports one coupon ID as spam and, on success, removes it from the displayed data.
	 */
	private class MarkCouponsAsSpamTask extends AsyncTask<String, Integer, String> {

		Long selectedCpn;

		public MarkCouponsAsSpamTask(Long cpnID){

			this.selectedCpn=cpnID;

		}

		@Override
		protected void onPreExecute() {

			progressBar= new ProgressDialog(CopyOfPublicCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle( ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) 
		{

			// With a null ID no request is sent and the empty result is handled as a failure.
			if(selectedCpn!=null)
			{
				boolean flag=false;

				InputStream is = null;
				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(EZConstants.URL + "/markCpnAsSpam");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
					nameValuePairs.add(new BasicNameValuePair("userName", userName) );
					nameValuePairs.add(new BasicNameValuePair("id", selectedCpn.toString()) );
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));

					HttpResponse response = httpclient.execute(httppost);

					HttpEntity entity = response.getEntity();

					String resultJsonString = EntityUtils.toString(entity);
					return resultJsonString;

				} catch (Exception e) {

					e.printStackTrace();
				}finally{
					try{if(flag)is.close();}catch(Exception squish){
						squish.printStackTrace();
					}
				}
			}
			return "" ;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// Only a body equal to "true", ignoring case, counts as success.
			if("true".equalsIgnoreCase(result))
			{
				dataAdapter.notifyDataSetInvalidated();
				// Removes every entry with the reported ID from cpnList. That list is the
				// adapter's unfiltered list, so the shown rows change directly only while no
				// non-empty filter has been applied.
				Iterator<CouponsVO> iter=cpnList.iterator();
				while(iter.hasNext()){
					CouponsVO cpnVO=iter.next();
					if(cpnVO!=null && cpnVO.getCpnId()==selectedCpn){
						iter.remove();
					}
				}
				selectedCpnIds.clear();
				dataAdapter.notifyDataSetChanged();
			}else{

				// Any other response, including the empty string returned after a network error,
				// ends here.
				Toast.makeText(getApplicationContext(), "Either you exceed abuse flagging limit/day (or) something wrong happend.", Toast.LENGTH_LONG).show(); 
			}

			// Closes the dialog created in onPreExecute, unless another task or a row click has
			// replaced progressBar in the meantime.
			progressBar.cancel();
		}

	}

}
