/*
 * Shows the answers to one coupon request (identified by the "shoutOutID" intent extra) as a
 * searchable list. Each time the screen resumes it sets the layout, loads the current user from
 * the local database and starts FetchShoutOutAnswersTask, which POSTs the user and request IDs to
 * the "/showShoutOutAnswers" service. The task turns the JSON array reply into CouponsVO objects
 * in orignialCpnList, wraps them in MyCouponsCustomAdapter and binds it to the list. The adapter
 * and its filter share the outer cpnslist field, which holds whatever is currently displayed.
 * Tapping a row opens either an image view or a text view of that coupon.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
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

public class CouponRequestAnswersActivity extends Activity {

	/**
	 * The fields below are filled in onResume and read by the background task, so they must be set
	 * before displayListView runs.
	 */
	private String userName;
	private Long userID;
	private ListView listView;
	private TextView noText;
	private String mobileUniqID;
	private String shoutOutID;
	/**
	 * The list currently shown; the adapter constructor sets it and publishResults replaces it
	 * with filter output.
	 */
	private ArrayList<CouponsVO> cpnslist;
	/**
	 * Full parsed result; recreated empty by each FetchShoutOutAnswersTask constructor so repeated
	 * loads do not pile up duplicates.
	 */
	private ArrayList<CouponsVO> orignialCpnList;
	private ProgressDialog progressBar;
	EditText inputSearch;
	private MyCouponsCustomAdapter dataAdapter = null;
	Set<Long> selectedCpnIds = new HashSet<Long>();
	@Override
	protected void onResume() {
		super.onResume();
		// Layout, user data and the network fetch are all set up here rather than in onCreate, so
		// the list is rebuilt and fetched again on every resume.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.couponrequestsanswers);

		Intent iin = getIntent();

		shoutOutID = iin.getStringExtra("shoutOutID");
		// Without a request ID there is nothing to query, so only a toast is shown and the list
		// stays empty.
		if(shoutOutID == null || "".equals(shoutOutID)){
			Toast toast = Toast.makeText(getApplicationContext(), "Something unexpected happened. Please try again.",
					Toast.LENGTH_LONG);
			toast.show();
		}else{

			DatabaseHandler dbHandler = new DatabaseHandler(this);
			UserVO uVO = dbHandler.getUser();
			userName = uVO.getUserName();
			userID = uVO.getUserId();
			setTitle(getResources().getString(R.string.app_name));

			// The device's Android ID is sent to the service as "mobileUID" together with the user
			// name and ID.
			mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
			noText = (TextView) findViewById(R.id.dummyText);

			displayListView();
		}

	}
	@Override
	public void onBackPressed() {

		Intent intent = new Intent(CouponRequestAnswersActivity.this, MyCouponRequestsActivity.class);
		startActivity(intent);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// method for showing the answers to the coupon request.
	private void displayListView() {
		// The execute argument is ignored by doInBackground; all request data comes from the
		// activity fields.
		new FetchShoutOutAnswersTask(this).execute("");

	}

	/**
	 * Array adapter whose count, items and row views are read from the outer cpnslist, so swapping
	 * that field changes what the list shows.
	 */
	private class MyCouponsCustomAdapter extends ArrayAdapter<CouponsVO> implements Filterable {

		ValueFilter valueFilter;
		ArrayList<CouponsVO> mStringFilterList;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<CouponsVO> cpnList) {
			super(context, textViewResourceId, cpnList);
			// cpnslist and mStringFilterList start as the same list object; filtering always
			// searches mStringFilterList and only reassigns cpnslist.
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
			// The row ID is the coupon object's hash code, not its coupon ID.
			return cpnslist.get(position).hashCode();
		}

		@Override
		public Filter getFilter() {
			if (valueFilter == null) {
				valueFilter = new ValueFilter();

			}
			return valueFilter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new view is inflated and its TextViews cached in a ViewHolder
			// tag only when no convertView is supplied.
			ViewHolder holder = null;
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_cpnreqanswers, parent, false);

				holder = new ViewHolder();
				holder.cpnStoreNameAndDate = (TextView) convertView.findViewById(R.id.cpnStoreNameAndDate);
				holder.cpnDesc = (TextView) convertView.findViewById(R.id.cpnDesc);

				convertView.setTag(holder);


			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			CouponsVO state = cpnslist.get(position);
			StringBuilder strBuilder = new StringBuilder();
			// The expiry date is followed by nine non-breaking spaces so the store name sits apart
			// from it on the same line.
			strBuilder.append(state.getExpDate().trim()).append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
			if(state.getStoreName() != null){

				// Long store names are shortened.
				if(state.getStoreName().length() > 50){
					// Names longer than 50 characters keep only their first 49; a 60-character
					// name shows characters 0 to 48, while a 50-character name is shown whole.
					strBuilder.append(state.getStoreName().substring(0, 49));
				}else{
					strBuilder.append(state.getStoreName().toCharArray());
				}
			}



			// A description that is the literal text "null" is displayed as blank, just like a
			// real null.
			if(state.getCpnDesc() != null && !"null".equals(state.getCpnDesc()) ){
				holder.cpnDesc.setText(state.getCpnDesc());
			}else{
				holder.cpnDesc.setText("");
			}
			holder.cpnStoreNameAndDate.setText(strBuilder.toString());

			return convertView;
		}

		private class ViewHolder {
			TextView cpnStoreNameAndDate;
			TextView cpnDesc;
		}

		private class ValueFilter extends Filter {

			//Invoked in a worker thread to filter the data according to the constraint.
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Matching is a case-insensitive substring test on the store name using English
				// upper-casing, so "mart" matches "Corner Mart"; matches are new CouponsVO copies.
				if (constraint != null && constraint.length() > 0) {  
					ArrayList<CouponsVO> filterList = new ArrayList<CouponsVO>();  
					for (int i = 0; i < mStringFilterList.size(); i++) {  
						if ( (mStringFilterList.get(i).getStoreName().toUpperCase(Locale.ENGLISH))  
								.contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {  
							CouponsVO cpn = new CouponsVO(mStringFilterList.get(i).getCpnId(),mStringFilterList.get(i).getCpnDesc(),
									mStringFilterList.get(i).getStoreName(),mStringFilterList.get(i).getExpDate(),
									mStringFilterList.get(i).getOwnerId(),mStringFilterList.get(i).isSelected(),
									mStringFilterList.get(i).isCpnpublic(), mStringFilterList.get(i).isImageCpn());

							filterList.add(cpn);  
						}  
					}  
					results.count = filterList.size();  
					results.values = filterList;  
				} else {  
					// An empty or null constraint restores the full list.
					results.count = mStringFilterList.size();  
					results.values = mStringFilterList;  
				}  
				return results;  

			}

			//Invoked in the UI thread to publish the filtering results in the user interface.
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread; the adapter reads cpnslist, so notifying the adapter
				// redraws rows from the new list.
				cpnslist = (ArrayList<CouponsVO>) results.values;  
				dataAdapter.notifyDataSetChanged();  
			}


		}

	}


	private class FetchShoutOutAnswersTask extends AsyncTask<String, Integer, String> {


		// Context to be passed in to this task.
		Context thisContext;

		// Constructor to pass in a context reference.
		public FetchShoutOutAnswersTask(Context context) {

			thisContext = context;
			orignialCpnList  = new ArrayList<CouponsVO>();
		}

		@Override
		protected void onPreExecute() {
			// The spinner is cancelled at the end of onPostExecute whether or not any answers came
			// back.
			progressBar = new ProgressDialog(CouponRequestAnswersActivity.this);            
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);          
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();

		}

		@Override
		protected String doInBackground(String... address) {

			// Any exception leaves the result empty, which onPostExecute shows as "no answers".
			String result = "";
			InputStream is = null;

			try {
				//Enable for basic authentication.

				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});

				// HTTP Post
				HttpClient httpclient = new DefaultHttpClient();
				// Sends mobileUID, userName, userID and shoutOutID as a UTF-8 form body; the reply
				// body is expected to be a JSON array of coupons.
				HttpPost httppost = new HttpPost(EZConstants.URL + "/showShoutOutAnswers");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
				nameValuePairs.add(new BasicNameValuePair("shoutOutID", shoutOutID));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);


			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (is != null) {
						is.close();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return result;
		}



		@Override
		protected void onPostExecute(String result) {
			// Initializing variables that will be used for reading the JSON string.
			
			if(result != null && !"".equals(result)){
				 
				JSONArray mainArray = null;

				try {
				    mainArray = new JSONArray(result);
				} catch (JSONException e) {
				    e.printStackTrace();
				}

				// If the reply is not a valid JSON array, mainArray stays null and the loop runs
				// zero times, leaving an empty list.
				for(int i = 0; mainArray != null && i < mainArray.length(); i++){
					JSONObject currentItem = null;


					try {
						currentItem = mainArray.getJSONObject(i);
					} catch (JSONException e) {

						e.printStackTrace();
					}

					// Extracting value for each coupons field.

					try {
						// SENDING COUPON DESCRIPTION AS COMMENT.
						String title = currentItem.getString("comments");
						System.out.println("COMMENTS......."+title);
						String cpnId = currentItem.getString("id");
						String storeName = currentItem.getString("storeName");
						String expDate = currentItem.getString("expiryDate");
						boolean cpnPublic = currentItem.getBoolean("ispublic");
						boolean imgCpn = currentItem.getBoolean("imageCpn");
						// Owner ID defaults to -99 and is replaced by ownerVO's "userID" when that
						// object is present.
						String ownerID = "-99";


						JSONObject ownerObj = currentItem.getJSONObject("ownerVO");

						if(ownerObj != null){
							ownerID = ownerObj.getString("userID");
						}
						//Converting string ID into Long.

						CouponsVO couponObj = new CouponsVO(Long.valueOf(cpnId), title, storeName, expDate, Long.valueOf(ownerID) ,false, cpnPublic, imgCpn);
						// An item that lacks any required field throws JSONException before this
						// add, so it is skipped while the rest are still loaded.
						orignialCpnList.add(couponObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				dataAdapter = new MyCouponsCustomAdapter(thisContext,R.layout.custom_row_cpnreqanswers,orignialCpnList);
				listView = (ListView) findViewById(R.id.cpnRequestAnsList);
				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);


				// Opening the selected coupon on click of listview item.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, final View view,
							int position, long id) {

						// Uses the adapter's item at the tapped position, which is the filtered
						// list when a filter is active.
						CouponsVO state = (CouponsVO) parent.getItemAtPosition(position);
						
						progressBar = new ProgressDialog(CouponRequestAnswersActivity.this);            
						progressBar.setTitle("Please Wait!!");
						progressBar.setMessage("Loading....");
						progressBar.setCancelable(true);          
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.show();
						
						// Image coupons open ViewCpnImgActivity and all others open
						// ViewEmailActivity; both get the coupon ID, the request ID and
						// "ShoutAnswers" as the source screen.
						if (state.isImageCpn()) {

							Intent intent = new Intent();
							intent.putExtra("selectedCpnId", state.getCpnId());
							intent.putExtra("shoutOutID", shoutOutID);
							intent.putExtra("fromScreen", "ShoutAnswers");
							
							intent.setClass(CouponRequestAnswersActivity.this, ViewCpnImgActivity.class);
							progressBar.cancel();
							startActivity(intent);
						} else {

							Intent intent = new Intent();
							intent.putExtra("selectedCpnId", state.getCpnId());
							intent.putExtra("shoutOutID", shoutOutID);
							intent.putExtra("fromScreen", "ShoutAnswers");
							
							intent.setClass(CouponRequestAnswersActivity.this, ViewEmailActivity.class);
							progressBar.cancel();
							startActivity(intent);

						}
					}
				});

			}else{
				noText.setText("No answers for coupon request.");
			}
			progressBar.cancel();
		}

	}

}
