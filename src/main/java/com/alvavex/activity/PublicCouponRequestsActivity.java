/*
 * On each resume the activity rebuilds its screen, reads the stored user from the local database
 * along with the device's Android ID, and starts a background task. That task posts the three
 * values to the server's getPublicShoutOuts endpoint and parses the JSON array reply into
 * ShoutOutVO items. The items go into a filterable adapter that is bound to the list, while an
 * empty or failed reply opens EmptyPublicCpnReqsActivity instead. Typing in the search box narrows
 * the rows by store name by swapping the shared cpnsRequestlist that the adapter reads. Each row's
 * button opens MyCpnsForPubCpnReqActivity for that request.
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

public class PublicCouponRequestsActivity extends Activity {
	private ListView listView;
	/**
	 * The list the adapter currently displays, which is first set by the adapter constructor and
	 * then replaced by each filter result.
	 */
	private ArrayList<ShoutOutVO> cpnsRequestlist;
	Set<Long> selectedCpnIds = new HashSet<Long>();
	private MyCouponsCustomAdapter dataAdapter = null;
	private ProgressDialog progressBar;
	/**
	 * Recreated empty by each FetchCouponRequestsTask constructor, so every fetch starts from a
	 * fresh list.
	 */
	private ArrayList<ShoutOutVO> orignialCpnRequestList; // full list fetched
															// from the server.
	// search
	EditText inputSearch;
	private String userName;
	private Long userID;
	private String mobileUniqID;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Hide the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The layout is set here rather than in onCreate, so each return to the foreground
		// rebuilds the views, looks them up again and runs a new fetch.
		setContentView(R.layout.publiccouponreqs);
		DatabaseHandler dbHandler= new DatabaseHandler(this);
		UserVO uVO = dbHandler.getUser();
		userName = uVO.getUserName();
		userID = uVO.getUserId();
		this.setTitle(getResources().getString(R.string.app_name));
		// This ID is sent to the server as the mobileUID form field.
		mobileUniqID = Settings.Secure.getString(this.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
		displayListView();

		// search
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		// dataAdapter stays null until the fetch completes, so any text typed before loading
		// finishes is not filtered.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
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
	 * Opens MyCouponsHomeActivity with expPos 1 rather than calling super, so this activity is not
	 * finished by the back key.
	 */
	@Override
	public void onBackPressed(){
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		intent.putExtra("expPos", 1);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	private void displayListView() {
		new FetchCouponRequestsTask(PublicCouponRequestsActivity.this)
				.execute("");
	}
	
	/**
	 * Serves rows from the outer cpnsRequestlist, so getCount, getItem and getView all follow
	 * whatever list the filter last published.
	 */
	private class MyCouponsCustomAdapter extends ArrayAdapter<ShoutOutVO> implements Filterable {
		ArrayList<ShoutOutVO> mStringFilterList;
		ValueFilter valueFilter;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<ShoutOutVO> cpnRequestList) {
			super(context, textViewResourceId, cpnRequestList);
			// Both fields start as the same list object; mStringFilterList stays the unfiltered
			// source, while cpnsRequestlist gets replaced.
			cpnsRequestlist = cpnRequestList;
			mStringFilterList = cpnRequestList;

		}

		private class ViewHolder {
			TextView cpnDesc;
			TextView cpnStoreName;
			Button showAnswers;
			Long shoutOutID;
		}

		@Override
		public int getCount() {
			return cpnsRequestlist.size();
		}

		@Override
		public ShoutOutVO getItem(int position) {
			return cpnsRequestlist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row ID is derived from the item's hashCode rather than from its shout-out ID.
			return cpnsRequestlist.get(position).hashCode();
		}

		public Filter getFilter() {
			if (valueFilter == null) {

				valueFilter = new ValueFilter();
			}

			return valueFilter;
		}

		private class ValueFilter extends Filter {

			// Invoked in a worker thread to filter the data according to the
			// constraint.
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Matching is a case-insensitive substring test on the store name, so "pi" matches
				// "Pizza Place" because both are upper-cased first. A null or empty constraint
				// falls through to the full list.
				if (constraint != null && constraint.length() > 0) {
					ArrayList<ShoutOutVO> filterList = new ArrayList<ShoutOutVO>();
					for (int i = 0; i < mStringFilterList.size(); i++) {
						if ((mStringFilterList.get(i).getStoreName()
								.toUpperCase(Locale.ENGLISH))
								.contains(constraint.toString().toUpperCase(
										Locale.ENGLISH))) {
							// Each match is copied into a new ShoutOutVO built from its ID, store
							// name, answer count and comments.
							ShoutOutVO cpn = new ShoutOutVO(mStringFilterList.get(i).getShoutOutid(),
									mStringFilterList.get(i).getStoreName(),
									mStringFilterList.get(i).getAnswerCnt(),
									 mStringFilterList.get(i).getComments());
							filterList.add(cpn);
						}
					}
					results.count = filterList.size();
					results.values = filterList;
				} else {
					results.count = mStringFilterList.size();
					// Hands back the source list object itself, so clearing the search restores
					// every fetched row.
					results.values = mStringFilterList;
				}
				return results;

			}

			// Invoked in the UI thread to publish the filtering results in the
			// user interface.
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the shared display list and then notifies through dataAdapter, which is
				// this same adapter instance.
				cpnsRequestlist = (ArrayList<ShoutOutVO>) results.values;
				dataAdapter.notifyDataSetChanged();
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;

			// A recycled row already carries its ViewHolder as a tag, so the child views are found
			// only once per inflated row.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_pcpnrequests,
						parent, false);

				holder = new ViewHolder();

				holder.cpnStoreName = (TextView) convertView
						.findViewById(R.id.cpnStoreName);
				holder.cpnDesc = (TextView) convertView
						.findViewById(R.id.cpnDesc);
				holder.showAnswers = (Button) convertView
						.findViewById(R.id.answers);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			ShoutOutVO state = cpnsRequestlist.get(position);
			// Both a null value and the literal text "null" are treated as no comment and shown as
			// an empty description.
			if (state.getComments() != null
					&& !"null".equals(state.getComments())) {
				holder.cpnDesc.setText(state.getComments());
			} else {
				holder.cpnDesc.setText("");
			}
			// The ID is kept on the holder so the click handler can read it back from the row's
			// tag.
			holder.shoutOutID = state.getShoutOutid();
			holder.cpnStoreName.setText(state.getStoreName());
			holder.showAnswers.setText("My Coupons");

			holder.showAnswers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler climbs two parents from the button to reach the row that holds
					// the ViewHolder tag, which requires the button to sit exactly two levels
					// inside custom_row_pcpnrequests.
					LinearLayout customRow = (LinearLayout) v.getParent()
							.getParent();
					ViewHolder holder = (ViewHolder) customRow.getTag();
					Intent intent = new Intent();
					intent.putExtra("shoutOutID", holder.shoutOutID);
					intent.putExtra("storeName", holder.cpnStoreName.getText()
							.toString());
					intent.setClass(PublicCouponRequestsActivity.this,
							MyCpnsForPubCpnReqActivity.class);
					startActivity(intent);
				}
			});

			return convertView;
		}
	}

	/**
	 * Shows a spinner, posts the user details on a worker thread and then builds and binds the
	 * adapter on the UI thread.
	 */
	private class FetchCouponRequestsTask extends
			AsyncTask<String, Integer, String> {
		Context thisContext;

		public FetchCouponRequestsTask(Context cntxt) {
			this.thisContext = cntxt;
			orignialCpnRequestList = new ArrayList<ShoutOutVO>();
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(PublicCouponRequestsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			InputStream is = null;
			String result = null;
			// Http post
			try {
				// Installs a process-wide default authenticator that answers with the credentials
				// held in EZConstants.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						EZConstants.URL + "/getPublicShoutOuts");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// convert response to string
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure yields an empty string, which onPostExecute handles the same way as
				// an empty reply.
				return "";
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception squish) {
					squish.printStackTrace();
				}
			}

			return result;
		}

		protected void onPostExecute(String result) {
			// The result is a JSON array of objects with id, storeName,
			// answerCount and comments.
			if (result != null && !"".equals(result)) {
				JSONArray mainArray = null;
				try {
					mainArray = new JSONArray(result);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// If parsing fails or the array is empty, an adapter over the empty list is still
				// bound, so the screen shows no rows instead of switching activities.
				if (mainArray != null && mainArray.length() > 0) {
					for (int i = 0; i < mainArray.length(); i++) {
						JSONObject currentItem = null;
						try {
							currentItem = mainArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							String shoutOutId = currentItem.getString("id");
							String storeName = currentItem.getString("storeName");
							String ansCnt = currentItem.getString("answerCount");
							String comments = currentItem.getString("comments");
							// The ID is converted to a Long, while the answer count is passed on
							// as the raw string.
							ShoutOutVO st = new ShoutOutVO(Long.valueOf(shoutOutId),storeName,ansCnt, comments);
							orignialCpnRequestList.add(st);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				dataAdapter = new MyCouponsCustomAdapter(thisContext,
						R.layout.custom_row_pcpnrequests,
						orignialCpnRequestList);
				listView = (ListView) findViewById(R.id.pubCpnList);
				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);
			} else {
				// Reached only when the reply is null or empty, and forwards the user's name and
				// ID to the empty-state screen.
				Intent intent = new Intent();
				intent.putExtra("userName", userName);
				intent.putExtra("userID", userID);
				intent.setClass(PublicCouponRequestsActivity.this,
						EmptyPublicCpnReqsActivity.class);
				progressBar.cancel();
				startActivity(intent);
			}
			progressBar.cancel();
		}
	}
}
