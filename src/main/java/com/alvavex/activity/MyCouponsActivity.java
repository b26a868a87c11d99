/*
 * Shows the signed-in user's coupons in a searchable list. From it the user can edit, delete,
 * publish, flag as spam or mark as used the coupons they pick. Each resume reads the user from the
 * local database, then FetchCouponsTask posts to the server and builds MyCouponsCustomAdapter from
 * the JSON array it returns, or opens the empty-coupons screen when nothing usable comes back. Row
 * checkboxes fill selectedCpnIds, which the menu actions read and send through their own AsyncTask
 * as a comma-separated id list. On a "true" reply each task updates the coupon lists in place and
 * refreshes the adapter; all tasks share the progressBar field.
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
import android.view.MenuItem;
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

public class MyCouponsActivity extends Activity {

	/**
	 * Shared by every task and by the row click handler; each one assigns a fresh dialog here, so
	 * a cancel call reaches only the dialog most recently shown.
	 */
	private ProgressDialog progressBar;
	/**
	 * The device's Settings.Secure.ANDROID_ID, read in onResume and sent as mobileUID with every
	 * server request.
	 */
	private String mobileUniqID;
	/**
	 * Ids of the coupons whose row checkbox is ticked; being a HashSet, ticking the same coupon
	 * twice keeps one entry. Resuming does not clear it, only a successful delete, publish or spam
	 * action does.
	 */
	Set<Long> selectedCpnIds = new HashSet<Long>();
	private MyCouponsCustomAdapter dataAdapter = null;
	private String userName;
	private Long userID;
	EditText inputSearch;
	private ListView listView;
	/**
	 * The list the adapter currently shows; it starts as the same object as orignialCpnList and is
	 * replaced by a filtered copy whenever the search box holds text.
	 */
	private ArrayList<CouponsVO> cpnslist;
	/**
	 * Every coupon parsed from the last fetch, in server order; replaced by a new empty list each
	 * time a FetchCouponsTask is built, and kept as the unfiltered source for the search filter.
	 */
	private ArrayList<CouponsVO> orignialCpnList;

	@Override
	protected void onResume() {
		super.onResume();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The layout is set again on every resume, so the list view and search box are new views
		// each time and the text listener below is attached to the fresh box.
		setContentView(R.layout.mycoupons);

		// To retrieve the values from db
		DatabaseHandler dbh = new DatabaseHandler(this);
		// The user name and id read here are sent with each request, and the id decides which rows
		// may be selected in the adapter.
		UserVO uVO = dbh.getUser();
		this.userName = uVO.getUserName();
		this.userID = uVO.getUserId();

		// To set the app name to the Action title
		setTitle(getResources().getString(R.string.app_name));
		// Get the unique identifier
		this.mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		// To display the list of coupons
		displayListView();

		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Until the fetch finishes and builds the adapter, dataAdapter is null and typed
				// text is ignored.
				if (dataAdapter != null) {
					// Each keystroke refilters on the whole text typed so far; ValueFilter holds
					// the match rule.
					dataAdapter.getFilter().filter(s);
				}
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
		// Does not call super, so the default back handling does not run here; the home screen is
		// started on top instead.
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and data are set up in onResume rather than here, so they are rebuilt each time
		// the activity returns to the front.
		super.onCreate(savedInstanceState);
	}

	/**
	 * to get the list of the user's coupons and display them in the list
	 */
	private void displayListView() {
		// The context passed in becomes the adapter's context once the fetch finishes; the string
		// argument is not read by doInBackground.
		FetchCouponsTask fetchCpnTask = new FetchCouponsTask(this);
		fetchCpnTask.execute("");
	}

	private class FetchCouponsTask extends AsyncTask<String, Integer, String> {

		Context thisContext = null;

		public FetchCouponsTask(Context cntxt) {
			this.thisContext = cntxt;
			// Building the task resets orignialCpnList, so each fetch starts from an empty list
			// instead of adding to the previous one.
			orignialCpnList = new ArrayList<CouponsVO>();
		}

		@Override
		protected void onPreExecute() {
			// Stored in the shared field so onPostExecute can cancel it on every route out.
			progressBar = new ProgressDialog(MyCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			String responsestr = "";
			InputStream is = null;
			try {

				// Installs a process-wide default authenticator that answers any java.net password
				// request with the configured user and password.
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});

				// To get the list of the user's coupons
				HttpClient httpclient = new DefaultHttpClient();
				// Posts mobileUID, userName and userID as a UTF-8 form; the reply body is parsed
				// below as a JSON array of coupons.
				HttpPost httppost = new HttpPost(
						EZConstants.URL + "/myCoupons");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String
						.valueOf(userID)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				// Reads the whole reply body as one string.
				responsestr = EntityUtils.toString(entity);

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure, network or otherwise, becomes an empty string, which onPostExecute
				// treats like no coupons and sends the user to the empty screen.
				return "";
			} finally {
				try {
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return responsestr;
		}

		protected void onPostExecute(String result) {
			// Three routes lead to EmptyMyCouponsActivity: an empty reply, a reply that is not a
			// non-empty JSON array, or an array in which no item could be read.
			if (result != null && !"".equals(result)) {
				// Parse the JSON response
				JSONArray mainArray = null;
				try {
					// A parse failure leaves mainArray null, which the check below handles like an
					// empty array.
					mainArray = new JSONArray(result);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// For example a reply of "[]" gives length 0, so the empty screen opens with the
				// user name and id passed along and the method returns before any adapter is
				// built.
				if (mainArray == null || mainArray.length() <= 0) {
					// if there is no data display the empty my coupon page
					Intent intent = new Intent();
					intent.putExtra("userName", userName);
					intent.putExtra("userID", userID);
					intent.setClass(MyCouponsActivity.this,
							EmptyMyCouponsActivity.class);
					progressBar.cancel();
					startActivity(intent);
					return;
				}
				if (mainArray != null && mainArray.length() > 0) {
					for (int i = 0; i < mainArray.length(); i++) {

						JSONObject currentItem = null;
						try {
							currentItem = mainArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							// The coupon text comes from the comments field and is later shown as
							// the row description.
							String title = currentItem.getString("comments");
							String cpnId = currentItem.getString("id");
							String storeName = currentItem
									.getString("storeName");
							String expDate = currentItem
									.getString("expiryDate");
							boolean cpnPublic = currentItem
									.getBoolean("ispublic");
							boolean imgCpn = currentItem.getBoolean("imageCpn");
							// -99 is the owner id kept when ownerObj is null.
							String ownerID = "-99";
							// getJSONObject throws when the key is missing, so an item without
							// ownerVO goes to the catch below and is left out, as is any item
							// missing one of the fields read above.
							JSONObject ownerObj = currentItem
									.getJSONObject("ownerVO");
							if (ownerObj != null) {
								ownerID = ownerObj.getString("userID");
							}
							// Every coupon starts unselected; the id and owner id are parsed from
							// their string forms into Long.
							CouponsVO st = new CouponsVO(Long.valueOf(cpnId),
									title, storeName, expDate,
									Long.valueOf(ownerID), false, cpnPublic,
									imgCpn);
							// Items are added in the order the server returned them, and that
							// order is the order on screen.
							orignialCpnList.add(st);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

				if (orignialCpnList == null || orignialCpnList.isEmpty()) {
					// if there is no data display the empty my coupon page
					Intent intent = new Intent();
					intent.putExtra("userName", userName);
					intent.putExtra("userID", userID);
					intent.setClass(MyCouponsActivity.this,
							EmptyMyCouponsActivity.class);
					progressBar.cancel();
					startActivity(intent);
				}

				// create the adapter from the coupon list
				dataAdapter = new MyCouponsCustomAdapter(thisContext,
						R.layout.custom_row_view, orignialCpnList);
				// The adapter built just above also points cpnslist at orignialCpnList, so both
				// names share one list until a search replaces cpnslist.
				listView = (ListView) findViewById(R.id.listView1);
				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent,
							View view, int position, long id) {
						// getItemAtPosition goes through the adapter's getItem, which reads
						// cpnslist, so the position maps to the filtered list when a search is
						// active.
						CouponsVO state = (CouponsVO) parent
								.getItemAtPosition(position);

						// The spinner is shown and cancelled within this same handler, before the
						// next screen starts.
						progressBar = new ProgressDialog(
								MyCouponsActivity.this);
						progressBar.setTitle("Please Wait!!");
						progressBar.setMessage("Loading....");
						progressBar.setCancelable(true);
						progressBar
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.show();

						// Bringing the details screen
						if (state.isImageCpn()) {
							// Image coupons open ViewCpnImgActivity and the rest open
							// ViewEmailActivity; both receive the coupon id and fromScreen
							// "MyCpn".
							Intent intent = new Intent();
							intent.putExtra("selectedCpnId",
									state.getCpnId());
							intent.putExtra("fromScreen", "MyCpn");
							intent.setClass(MyCouponsActivity.this,
									ViewCpnImgActivity.class);
							progressBar.cancel();
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra("selectedCpnId",
									state.getCpnId());
							intent.putExtra("fromScreen", "MyCpn");
							intent.setClass(MyCouponsActivity.this,
									ViewEmailActivity.class);
							progressBar.cancel();
							startActivity(intent);
						}
					}
				});
			} else {
				// if there is no data display the empty my coupon page
				Intent intent = new Intent();
				intent.putExtra("userName", userName);
				intent.putExtra("userID", userID);
				intent.setClass(MyCouponsActivity.this,
						EmptyMyCouponsActivity.class);
				progressBar.cancel();
				startActivity(intent);
			}
			// Runs at the end of every route through this method, closing the spinner started in
			// onPreExecute.
			progressBar.cancel();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		// Each action reads selectedCpnIds as it stands when the menu item is picked.
		switch (item.getItemId()) {
		case R.id.edititem:
			// Editing needs exactly one selected coupon; two or more, or none, only shows a toast.
			if (selectedCpnIds.size() > 1) {
				Toast.makeText(this, "Only coupon can be edited.",
						Toast.LENGTH_LONG).show();
				break;

			} else if (selectedCpnIds.size() <= 0) {
				Toast.makeText(this, "Please select at least one coupon.",
						Toast.LENGTH_LONG).show();
				break;

			} else {
				// With one entry in the set, getFirstItemFromSet returns it; -99 is its result for
				// an empty set.
				Long cpnId = getFirstItemFromSet();
				if (cpnId.longValue() == -99L) {
					Toast.makeText(this, "Please select at least one coupon.",
							Toast.LENGTH_LONG).show();
					break;
				}
				intent = new Intent();
				intent.putExtra("selectedCpnId", cpnId);
				intent.putExtra("userName", userName);
				// Only the coupon id and user name go to the edit screen; this list is refreshed
				// by the fetch on the next resume.
				intent.setClass(this, EditCouponsActivity.class);
				startActivity(intent);
				break;
			}

		case R.id.deleteitem:
			if (selectedCpnIds.size() <= 0) {
				Toast.makeText(this, "Please select at least one coupon.",
						Toast.LENGTH_LONG).show();
				break;
			}
			// The task keeps a reference to the activity's own selection set rather than a copy,
			// and its onPostExecute reads and clears that same set.
			DeleteCouponsTask deleteCpnTask = new DeleteCouponsTask(
					selectedCpnIds);
			deleteCpnTask.execute("");
			break;

		case R.id.makepublicitem:
			if (selectedCpnIds.size() <= 0) {
				Toast.makeText(this, "Please select at least one coupon.",
						Toast.LENGTH_LONG).show();
				break;
			}
			MakeCouponPublicTask makeCpnPublicTask = new MakeCouponPublicTask(
					selectedCpnIds);
			makeCpnPublicTask.execute("");
			break;
		}
		// Returning false after handling lets normal menu processing go on for the item.
		return false;
	}

	/**
	 * Returns whichever member the HashSet iterator yields first, since its order is unspecified,
	 * or -99 when the set is null or empty; the loop body returns on its first pass.
	 */
	private Long getFirstItemFromSet() {
		if (selectedCpnIds != null && !selectedCpnIds.isEmpty()) {
			Iterator<Long> cpnIdsIter = selectedCpnIds.iterator();
			while (cpnIdsIter.hasNext()) {
				return cpnIdsIter.next();
			}
		}
		return -99L;
	}

	private class DeleteCouponsTask extends AsyncTask<String, Integer, String> {

		/**
		 * Same object as the activity's selectedCpnIds.
		 */
		Set<Long> deleteCpnList;

		public DeleteCouponsTask(Set<Long> cpnList) {
			this.deleteCpnList = cpnList;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			// Nothing is sent for an empty set; the empty string returned then shows the failure
			// toast.
			if (deleteCpnList != null && !deleteCpnList.isEmpty()) {
				// For a selection of 5 and 12 this gives "5,12" or "12,5", since the set has no
				// fixed order; the server gets it as one id parameter.
				String cpnIdListAsStre = getCouponIdsAsString(deleteCpnList);
				if (cpnIdListAsStre == null || "".equals(cpnIdListAsStre)) {
					return "";
				}

				String responsestr = "";
				InputStream is = null;
				try {

					// To delete the selected coupons
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							EZConstants.URL + "/deletecoupons");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID",
							mobileUniqID));
					nameValuePairs.add(new BasicNameValuePair("userName",
							userName));
					nameValuePairs.add(new BasicNameValuePair("userID", String
							.valueOf(userID)));

					// To send the selected coupon id's
					nameValuePairs.add(new BasicNameValuePair("id",
							cpnIdListAsStre));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					responsestr = EntityUtils.toString(entity);

				} catch (Exception e) {
					e.printStackTrace();
					return "";
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return responsestr;
			}
			return "";
		}

		/**
		 * Joins the ids with commas and no spaces; cnt only tells the first element apart, so an
		 * empty set gives an empty string.
		 */
		private String getCouponIdsAsString(Set<Long> ipCpnDelset) {
			StringBuilder strBuilder = new StringBuilder();
			int cnt = 0;
			for (Long cpnId : ipCpnDelset) {
				if (cnt == 0) {
					strBuilder.append(cpnId);
					cnt++;
				} else {
					strBuilder.append(",");
					strBuilder.append(cpnId);
				}
			}
			return strBuilder.toString();
		}

		protected void onPostExecute(String result) {
			progressBar.cancel();
			// Only a reply body equal to true, ignoring case, counts as success; anything else,
			// including the empty string from a failed request, shows the toast.
			if ("true".equalsIgnoreCase(result)) {
				dataAdapter.notifyDataSetInvalidated();

				// Removes each deleted coupon from the full list first, so a later search no
				// longer finds it.
				for (Long cpnIdToDelete : selectedCpnIds) {
					Iterator<CouponsVO> cpnIter = orignialCpnList.iterator();
					while (cpnIter.hasNext()) {
						CouponsVO cpnVO = cpnIter.next();
						if (cpnVO != null
								&& (cpnVO.getCpnId()) == cpnIdToDelete) {
							cpnIter.remove();
						}
					}
				}
				// While no search is active cpnslist is the same list as orignialCpnList and this
				// pass finds nothing left; after a search it also removes the coupons from the
				// filtered list on screen.
				if (selectedCpnIds != null && cpnslist != null
						&& !cpnslist.isEmpty()) {
					for (Long cpnIdToDelete : selectedCpnIds) {
						Iterator<CouponsVO> cpnIter = cpnslist.iterator();
						while (cpnIter.hasNext()) {
							CouponsVO cpnVO = cpnIter.next();
							if (cpnVO != null
									&& (cpnVO.getCpnId()) == cpnIdToDelete) {
								cpnIter.remove();
							}
						}
					}
				}
				// Clearing the selection before the refresh keeps the next action from sending ids
				// already deleted.
				selectedCpnIds.clear();
				dataAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(),
						"Failed to delete coupons. Try after sometime..",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	private class MakeCouponPublicTask extends
			AsyncTask<String, Integer, String> {

		Set<Long> selectedCpnList;

		public MakeCouponPublicTask(Set<Long> cpnList) {
			this.selectedCpnList = cpnList;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			if (selectedCpnList != null && !selectedCpnList.isEmpty()) {
				// Same comma join as in DeleteCouponsTask; each task class holds its own copy of
				// the helper.
				String cpnIdListAsStre = getCouponIdsAsString(selectedCpnList);
				if (cpnIdListAsStre == null || "".equals(cpnIdListAsStre)) {
					return "";
				}

				String responsestr = "";
				InputStream is = null;
				try {

					// To make the selected coupons public
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							EZConstants.URL + "/makeCpnPublic");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID",
							mobileUniqID));
					nameValuePairs.add(new BasicNameValuePair("userName",
							userName));
					nameValuePairs.add(new BasicNameValuePair("userID", String
							.valueOf(userID)));

					// To send the selected coupon id's
					nameValuePairs.add(new BasicNameValuePair("id",
							cpnIdListAsStre));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					responsestr = EntityUtils.toString(entity);

				} catch (Exception e) {
					e.printStackTrace();
					return "";
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return responsestr;
			}
			return "";
		}

		private String getCouponIdsAsString(Set<Long> ipCpnDelset) {
			StringBuilder strBuilder = new StringBuilder();
			int cnt = 0;
			for (Long cpnId : ipCpnDelset) {
				if (cnt == 0) {
					strBuilder.append(cpnId);
					cnt++;
				} else {
					strBuilder.append(",");
					strBuilder.append(cpnId);
				}
			}
			return strBuilder.toString();
		}

		protected void onPostExecute(String result) {
			progressBar.cancel();
			if ("true".equalsIgnoreCase(result)) {
				dataAdapter.notifyDataSetInvalidated();

				// Sets the public flag on the full list and then on the shown list; filtered rows
				// are copies made by ValueFilter, so both need the flag for it to survive clearing
				// the search.
				for (Long cpnIdToPublish : selectedCpnIds) {
					Iterator<CouponsVO> cpnIter = orignialCpnList.iterator();
					while (cpnIter.hasNext()) {
						CouponsVO cpnVO = cpnIter.next();
						if (cpnVO != null
								&& (cpnVO.getCpnId()) == cpnIdToPublish) {
							cpnVO.setCpnpublic(true);
						}
					}
				}
				if (selectedCpnIds != null && cpnslist != null
						&& !cpnslist.isEmpty()) {
					for (Long cpnIdToPublish : selectedCpnIds) {
						Iterator<CouponsVO> cpnIter = cpnslist.iterator();
						while (cpnIter.hasNext()) {
							CouponsVO cpnVO = cpnIter.next();
							if (cpnVO != null
									&& (cpnVO.getCpnId()) == cpnIdToPublish) {
								cpnVO.setCpnpublic(true);
							}
						}
					}
				}
				// With the flag set, the redraw hides and disables those rows' checkboxes, so
				// published coupons drop out of further selection.
				selectedCpnIds.clear();
				dataAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(getApplicationContext(),
						"Failed to make coupons public. Try after sometime..",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	private class MyCouponsCustomAdapter extends ArrayAdapter<CouponsVO>
			implements Filterable {

		/**
		 * Unfiltered source for ValueFilter; the same list object as orignialCpnList.
		 */
		ArrayList<CouponsVO> mStringFilterList;
		ValueFilter valueFilter;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<CouponsVO> cpnList) {
			super(context, textViewResourceId, cpnList);
			// The adapter reads rows from the activity's cpnslist rather than from ArrayAdapter's
			// own data, so getCount, getItem and getView follow whatever list the filter last
			// published.
			MyCouponsActivity.this.cpnslist = cpnList;
			mStringFilterList = cpnList;
		}

		/**
		 * Holds a row's child views so a recycled row skips the findViewById lookups; stored as
		 * the row view's tag.
		 */
		private class ViewHolder {
			CheckBox cpnID;
			TextView cpnStoreNameAndDate;
			TextView cpnDesc;
			ImageView usedButton;
			ImageView spamButton;
		}

		public int getCount() {
			return cpnslist.size();
		}

		public CouponsVO getItem(int position) {
			return cpnslist.get(position);
		}

		public long getItemId(int position) {
			// The row id is the coupon object's hash code, not the coupon id.
			return cpnslist.get(position).hashCode();
		}

		@Override
		public Filter getFilter() {
			// Created once and reused, so every search goes through one filter object.
			if (valueFilter == null) {
				valueFilter = new ValueFilter();
			}
			return valueFilter;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {

			ViewHolder holder = null;

			// Listeners are attached only when a row is first inflated; they find their coupon
			// through the checkbox tag, which is reset on every bind below, so a recycled row acts
			// on the coupon it currently shows.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.custom_row_view, parent,
						false);

				holder = new ViewHolder();
				holder.cpnID = (CheckBox) convertView
						.findViewById(R.id.cpnCheckbox);
				holder.cpnStoreNameAndDate = (TextView) convertView
						.findViewById(R.id.cpnStoreNameAndDate);
				holder.cpnDesc = (TextView) convertView
						.findViewById(R.id.cpnDesc);
				holder.cpnID.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						CouponsVO coupon = (CouponsVO) cb.getTag();
						// To check if the checkbox id selected or not
						if (cb.isChecked()) {
							// Ticking adds the id to the shared selection and unticking removes
							// it; the coupon's selected flag is kept in step so the tick is
							// restored when the row is rebound.
							selectedCpnIds.add(coupon.getCpnId());
						} else {
							selectedCpnIds.remove(coupon.getCpnId());
						}
						coupon.setSelected(cb.isChecked());
					}
				});

				holder.spamButton = (ImageView) convertView
						.findViewById(R.id.spam);
				holder.spamButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								MyCouponsActivity.this);

						// set dialog message
						alertDialogBuilder.setMessage("Is this coupon spam post?")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// if this button is clicked,
												// make the change in server
												dialog.cancel();
												// Relies on the button sitting two levels below a
												// LinearLayout row that contains cpnCheckbox; the
												// coupon comes from that checkbox's tag.
												LinearLayout parentRow = (LinearLayout) v
														.getParent().getParent();
												CheckBox cb = (CheckBox) parentRow
														.findViewById(R.id.cpnCheckbox);
												CouponsVO coupon = (CouponsVO) cb
														.getTag();
												// The spam request runs only after the user answers
												// Yes; No just closes the dialog.
												MarkCouponsAsSpamTask markSpamCouponTask = new MarkCouponsAsSpamTask(
														coupon.getCpnId());
												markSpamCouponTask.execute("");
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// if this button is clicked,
												// just close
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

				holder.usedButton = (ImageView) convertView
						.findViewById(R.id.used);
				holder.usedButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(final View v) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
								MyCouponsActivity.this);

						// set dialog message
						alertDialogBuilder.setMessage("Have you used this coupon?")
								.setCancelable(false)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// if this button is clicked,
												// make the change in server
												dialog.cancel();
												LinearLayout parentRow = (LinearLayout) v
														.getParent().getParent();
												CheckBox cb = (CheckBox) parentRow
														.findViewById(R.id.cpnCheckbox);
												CouponsVO coupon = (CouponsVO) cb
														.getTag();
												// Marking as used only reports back with a toast;
												// the coupon stays in both lists.
												MarkCouponsAsUsedTask markUsedCouponTask = new MarkCouponsAsUsedTask(
														coupon.getCpnId());
												markUsedCouponTask.execute("");
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// if this button is clicked,
												// just close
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

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Reads from cpnslist so positions match the filtered list when a search is active.
			CouponsVO state = cpnslist.get(position);

			StringBuilder strBuilder = new StringBuilder();
			strBuilder.append(state.getExpDate().trim());
			// Nine non-breaking spaces separate the date from the store name, and no line break
			// can fall inside that gap.
			strBuilder.append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");
			if (state.getStoreName() != null) {
				// long store names are cut to 49 characters
				if (state.getStoreName().length() > 50) {
					strBuilder.append(state.getStoreName().substring(0, 49));
				} else {
					strBuilder.append(state.getStoreName().toCharArray());
				}
			}

			// A missing description or the literal text "null" shows as an empty line.
			if (state.getCpnDesc() != null
					&& !("null".equals(state.getCpnDesc()))) {
				holder.cpnDesc.setText(state.getCpnDesc());
			} else {
				holder.cpnDesc.setText("");
			}

			holder.cpnID.setEnabled(true);
			// Private coupons get a visible, enabled checkbox; public ones keep their checked
			// state but the box is hidden and disabled, so they cannot be picked for edit, delete
			// or publish.
			if (!state.isCpnpublic()) {
				holder.cpnID.setEnabled(true);
				holder.cpnID.setChecked(state.isSelected());
				holder.cpnID.setVisibility(View.VISIBLE);
				holder.cpnID.setText("");
				holder.cpnStoreNameAndDate.setText(strBuilder.toString());
			} else {
				holder.cpnID.setChecked(state.isSelected());
				holder.cpnID.setVisibility(View.INVISIBLE);
				holder.cpnID.setText("");
				holder.cpnStoreNameAndDate.setText(strBuilder.toString());
				holder.cpnID.setEnabled(false);
			}

			// only the owner can select the coupon
			if (state.getOwnerId().intValue() != userID.intValue()) {
				holder.cpnID.setVisibility(View.INVISIBLE);
				holder.cpnID.setEnabled(false);
			}
			// Must be set on every bind because the click listeners attached at inflation read the
			// coupon from it.
			holder.cpnID.setTag(state);

			return convertView;
		}

		private class ValueFilter extends Filter {

			// Invoked in a worker thread to filter the data according to the
			// constraint.
			@Override
			@SuppressLint("DefaultLocale")
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or empty constraint returns the unfiltered list itself, so clearing the
				// search shows the original objects again.
				if (constraint != null && constraint.length() > 0) {
					ArrayList<CouponsVO> filterList = new ArrayList<CouponsVO>();
					for (int i = 0; i < mStringFilterList.size(); i++) {
						// Case-insensitive substring test on the store name only, done in English
						// upper case; for example "mart" matches "Smart Shop" and "SUPERMART" but
						// not a coupon whose text alone mentions it.
						if ((mStringFilterList.get(i).getStoreName()
								.toUpperCase(Locale.ENGLISH))
								.contains(constraint.toString().toUpperCase(
										Locale.ENGLISH))) {
							// Each match is copied into a new CouponsVO, so ticking a row during a
							// search sets the selected flag on the copy, not on the object in
							// orignialCpnList.
							CouponsVO cpn = new CouponsVO(mStringFilterList
									.get(i).getCpnId(), mStringFilterList.get(i)
									.getCpnDesc(), mStringFilterList.get(i)
									.getStoreName(), mStringFilterList.get(i)
									.getExpDate(), mStringFilterList.get(i)
									.getOwnerId(), mStringFilterList.get(i)
									.isSelected(), mStringFilterList.get(i)
									.isCpnpublic(), mStringFilterList.get(i)
									.isImageCpn());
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

			// Invoked in the UI thread to publish the filtering results in the
			// user interface.
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the list the adapter reads from; the unchecked cast holds because
				// performFiltering stores an ArrayList of CouponsVO on both of its branches.
				cpnslist = (ArrayList<CouponsVO>) results.values;
				dataAdapter.notifyDataSetChanged();
			}
		}
	}

	private class MarkCouponsAsSpamTask extends
			AsyncTask<String, Integer, String> {

		Long selectedCpn;

		public MarkCouponsAsSpamTask(Long cpnID) {
			this.selectedCpn = cpnID;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			// A null id skips the request and yields an empty string, which shows the failure
			// toast.
			if (selectedCpn != null) {
				String responsestr = "";
				InputStream is = null;
				try {

					// To mark the selected coupon as spam
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							EZConstants.URL + "/markCpnAsSpam");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID",
							mobileUniqID));
					nameValuePairs.add(new BasicNameValuePair("userName",
							userName));
					nameValuePairs.add(new BasicNameValuePair("userID", String
							.valueOf(userID)));

					// To send the selected coupon id
					nameValuePairs.add(new BasicNameValuePair("id", selectedCpn
							.toString()));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					responsestr = EntityUtils.toString(entity);

				} catch (Exception e) {
					e.printStackTrace();
					return "";
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return responsestr;
			}
			return "";
		}

		protected void onPostExecute(String result) {
			if ("true".equalsIgnoreCase(result)) {
				dataAdapter.notifyDataSetInvalidated();

				// Removes the flagged coupon from the full list, then the whole selection is
				// cleared, not only this coupon's id.
				Iterator<CouponsVO> cpnIter = orignialCpnList.iterator();
				while (cpnIter.hasNext()) {
					CouponsVO cpnVO = cpnIter.next();
					if (cpnVO != null && (cpnVO.getCpnId()) == selectedCpn) {
						cpnIter.remove();
					}
				}
				selectedCpnIds.clear();
				dataAdapter.notifyDataSetChanged();
			} else {
				// Any reply other than true gets this one message, which covers both a daily
				// flagging limit and other failures.
				Toast.makeText(
						getApplicationContext(),
						"Either you exceed abuse flagging limit/day (or) something wrong happend.",
						Toast.LENGTH_SHORT).show();
			}
			// Unlike the delete and publish tasks, the spinner is closed after the list update
			// rather than before.
			progressBar.cancel();
		}
	}

	private class MarkCouponsAsUsedTask extends
			AsyncTask<String, Integer, String> {

		Long selectedCpn;

		public MarkCouponsAsUsedTask(Long cpnID) {
			this.selectedCpn = cpnID;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyCouponsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			if (selectedCpn != null) {

				String responsestr = "";
				InputStream is = null;
				try {

					// To mark the selected coupon as used
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(
							EZConstants.URL + "/markCpnAsUsed");
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
							2);
					nameValuePairs.add(new BasicNameValuePair("mobileUID",
							mobileUniqID));
					// Sends the same three identity fields as the other requests, plus the single
					// coupon id.
					nameValuePairs.add(new BasicNameValuePair("userID", String
							.valueOf(userID)));
					nameValuePairs.add(new BasicNameValuePair("userName",
							userName));

					// To send the selected coupon id
					nameValuePairs.add(new BasicNameValuePair("id", selectedCpn
							.toString()));

					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
							"UTF-8"));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();

					responsestr = EntityUtils.toString(entity);

				} catch (Exception e) {
					e.printStackTrace();
					return "";
				} finally {
					try {
						if (is != null) {
							is.close();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return responsestr;
			}
			return "";
		}

		protected void onPostExecute(String result) {
			progressBar.cancel();
			// Success here changes nothing on screen; only the toast text differs between the two
			// outcomes.
			if ("true".equalsIgnoreCase(result)) {
				Toast.makeText(getApplicationContext(),
						"Thank you for updating!", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(),
						"Failed to mark coupon as used. Please try after sometime.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
