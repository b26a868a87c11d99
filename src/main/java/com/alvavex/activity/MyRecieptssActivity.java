/*
 * Shows the signed-in user's receipts in a checkable, searchable list and lets the user open, edit
 * or delete them. Each resume re-inflates the layout, reads the user from the local database and
 * starts FetchRecieptsTask. That task posts the user and device ids to the server and builds
 * MyRecieptsCustomAdapter over the parsed receipts. Ticking a row's checkbox adds its id to
 * selectedRecieptIds, which the edit and delete menu actions read. DeleteRecieptsTask posts those
 * ids and, on a "true" reply, removes them from both the full list and the shown list, while the
 * search box swaps the shown list through the adapter's filter.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.actionbar.model.RecieptsVO;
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

public class MyRecieptssActivity extends Activity {

	private String userName;
	private Long userID;
	private ListView listView;
	private ProgressDialog progressBar;
	/**
	 * Full list from the latest fetch; it is the list the filter searches and the list deletes
	 * prune, and each new FetchRecieptsTask replaces it.
	 */
	private ArrayList<RecieptsVO> orignialRecieptList;
	/**
	 * Device ANDROID_ID, sent as mobileUID with every request.
	 */
	private String mobileUniqID;

	EditText inputSearch;

	/**
	 * List the adapter actually shows: the same object as orignialRecieptList until a non-empty
	 * search replaces it with filtered copies.
	 */
	private ArrayList<RecieptsVO> recieptsList;
	/**
	 * Ids of ticked rows, kept apart from the row objects so ticks survive filtering; cleared on
	 * each fetch and after a successful delete.
	 */
	Set<Long> selectedRecieptIds = new HashSet<Long>();
	private MyRecieptsCustomAdapter dataAdapter = null;

	@Override
	protected void onResume() {
		super.onResume();

		// Keeps the keyboard from opening for the search box whenever the screen returns.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The layout is set here rather than in onCreate, so every resume builds fresh views and
		// fetches the list again.
		setContentView(R.layout.myreciepts);

		DatabaseHandler dbHandler = new DatabaseHandler(this);
		// Requires a stored user: a null from getUser throws on the next line.
		final UserVO uVO = dbHandler.getUser();
		this.userName = uVO.getUserName();
		this.userID = uVO.getUserId();
		setTitle(getResources().getString(R.string.app_name));

		mobileUniqID = Settings.Secure.getString(
				getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// Load the receipts list from the server
		displayListView();
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// When user changed the Text; the adapter exists once receipts have loaded
				if (dataAdapter != null) {
					MyRecieptssActivity.this.dataAdapter.getFilter().filter(cs);
				}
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
	 * Goes to the coupons home screen instead of the default back handling, without finishing this
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		final Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onDestroy() {
		// A task still running then finds its dialog closed.
		if (progressBar != null) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}

	private void displayListView() {

		// The string argument is ignored by doInBackground.
		new FetchRecieptsTask(MyRecieptssActivity.this).execute("");
	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.reciepts_main_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns false whether or not an item was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edititem:

			// Edit needs exactly one ticked receipt; more than one, or none, only shows a toast.
			if (this.selectedRecieptIds.size() > 1) {
				Toast.makeText(MyRecieptssActivity.this,
						"Only coupon can be edited.", Toast.LENGTH_LONG).show();
			} else if (this.selectedRecieptIds.size() <= 0) {
				Toast.makeText(MyRecieptssActivity.this,
						"Please select at least one coupon.",
						Toast.LENGTH_LONG).show();
				break;
			} else {
				// With one id in the set this is that id; -99 is getFirstItemFromSet's empty
				// marker.
				Long firstId = getFirstItemFromSet();
				if (firstId.longValue() == -99) {
					Toast.makeText(MyRecieptssActivity.this,
							"Please select at least one coupon.",
							Toast.LENGTH_LONG).show();
					break;
				}
				Intent intent = new Intent();
				intent.putExtra("selectedCpnId", firstId);
				intent.putExtra("userName", this.userName);
				intent.setClass(MyRecieptssActivity.this,
						EditRecieptsActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.deleteitem:
			if (this.selectedRecieptIds.size() > 0) {
				// The task holds the same selectedRecieptIds object, not a copy, so ticks changed
				// while the request runs change what onPostExecute removes.
				new DeleteRecieptsTask(selectedRecieptIds)
						.execute("");
			} else {
				Toast.makeText(MyRecieptssActivity.this,
						"Please select at least one coupon.",
						Toast.LENGTH_LONG).show();
				break;
			}
			break;
		default:
			break;

		}
		return false;
	}

	/**
	 * Returns whichever id the HashSet yields first, which is not a fixed order, or -99 when the
	 * set is null or empty.
	 */
	private Long getFirstItemFromSet() {
		if (this.selectedRecieptIds == null || this.selectedRecieptIds.isEmpty()) {
			return Long.valueOf(-99);
		}
		Iterator<Long> cpnIdsIter = this.selectedRecieptIds.iterator();
		if (cpnIdsIter.hasNext()) {
			return cpnIdsIter.next();
		}
		return Long.valueOf(-99);
	}

	/**
	 * Loads the receipt list: onPreExecute shows a spinner, doInBackground posts the user
	 * identity, and onPostExecute either routes to the empty-receipts screen or builds the
	 * adapter.
	 */
	private class FetchRecieptsTask extends AsyncTask<String, Integer, String> {
		Context thisContext;

		public FetchRecieptsTask(Context cntxt) {
			thisContext = cntxt;
			MyRecieptssActivity.this.orignialRecieptList = new ArrayList<RecieptsVO>();
			// The list comes back unticked, so no earlier tick stays selected.
			MyRecieptssActivity.this.selectedRecieptIds.clear();
		}

		@Override
		protected void onPreExecute() {
			// A fetch started by an earlier resume may still show its dialog.
			if (progressBar != null) {
				progressBar.cancel();
			}
			progressBar = new ProgressDialog(MyRecieptssActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			InputStream is = null;
			String result = "";
			try {
				// Installs process-wide default credentials from EZConstants for java.net
				// authentication requests.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						EZConstants.URL + "/myReciepts");

				// Sends three form fields, mobileUID, userName and userID, URL-encoded as UTF-8.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						MyRecieptssActivity.this.mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName",
						MyRecieptssActivity.this.userName));
				nameValuePairs.add(new BasicNameValuePair("userID",
						String.valueOf(MyRecieptssActivity.this.userID)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();

				result = EntityUtils.toString(entity);

			} catch (Exception e) {
				e.printStackTrace();
				// Any failure returns null, which onPostExecute reports with a toast; an empty
				// body means there are no receipts.
				result = null;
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

			// Outcomes: null is a request failure; an empty body, or an empty or unparsable JSON
			// array, sends the user to EmptyMyReceiptsActivity with their name and id; otherwise
			// rows are built.
			if (result == null) {
				Toast.makeText(MyRecieptssActivity.this,
						"Failed to retrieve receipt. Please try after some time.",
						Toast.LENGTH_LONG).show();
			} else if ("".equals(result)) {
				final Intent intent = new Intent();
				intent.putExtra("userName", MyRecieptssActivity.this.userName);
				intent.putExtra("userID", MyRecieptssActivity.this.userID);
				intent.setClass(MyRecieptssActivity.this,
						EmptyMyReceiptsActivity.class);
				progressBar.cancel();
				startActivity(intent);
			} else {

				// A fetch that finished earlier may have filled the list this one started.
				MyRecieptssActivity.this.orignialRecieptList.clear();
				JSONArray mainArray = null;
				try {
					mainArray = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// An invalid JSON body leaves mainArray null and is handled the same way as no
				// receipts.
				if (mainArray == null || mainArray.length() <= 0) {
					final Intent intent = new Intent();
					intent.putExtra("userName", MyRecieptssActivity.this.userName);
					intent.putExtra("userID", MyRecieptssActivity.this.userID);
					intent.setClass(MyRecieptssActivity.this,
							EmptyMyReceiptsActivity.class);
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

							// Each element needs id, storeName and receiptDate; an element missing
							// one is logged and skipped, so three elements with one lacking
							// storeName give two rows. id must be a decimal number string for
							// Long.valueOf.
							final String cpnId = currentItem.getString("id");
							final String storeName = currentItem
									.getString("storeName");
							final String receiptDate = currentItem
									.getString("receiptDate");

							// receiptDate becomes the row's date, read back through getExpDate;
							// rows start unselected.
							RecieptsVO st = new RecieptsVO(Long
									.valueOf(cpnId), storeName, receiptDate, false);
							MyRecieptssActivity.this.orignialRecieptList.add(st);

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				if (MyRecieptssActivity.this.orignialRecieptList == null
						|| MyRecieptssActivity.this.orignialRecieptList.isEmpty()) {
					final Intent intent = new Intent();
					intent.putExtra("userName", MyRecieptssActivity.this.userName);
					intent.putExtra("userID", MyRecieptssActivity.this.userID);
					intent.setClass(MyRecieptssActivity.this,
							EmptyMyReceiptsActivity.class);
					progressBar.cancel();
					startActivity(intent);
				}
				// The adapter wraps orignialRecieptList itself, so the shown list and the searched
				// list start as the same object.
				MyRecieptssActivity.this.dataAdapter = new MyRecieptsCustomAdapter(
						thisContext, R.layout.reciept_row_view,
						MyRecieptssActivity.this.orignialRecieptList);
				listView = (ListView) findViewById(R.id.listView1);
				// Assign adapter to ListView

				listView.setAdapter(MyRecieptssActivity.this.dataAdapter);

				// Clicking a row opens its image screen with the receipt id and the screen name
				// MyReciepts.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						RecieptsVO state = (RecieptsVO) parent
								.getItemAtPosition(position);
						progressBar = new ProgressDialog(
								MyRecieptssActivity.this);
						progressBar.setTitle("Please Wait!!");
						progressBar.setMessage("Loading....");
						progressBar.setCancelable(true);
						progressBar
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.show();
						Intent intent = new Intent();
						intent.putExtra("selectedCpnId", state.getCpnId());
						intent.putExtra("fromScreen", "MyReciepts");
						intent.setClass(MyRecieptssActivity.this,
								ViewCpnImgActivity.class);
						progressBar.cancel();
						startActivity(intent);
					}
				});

			}
			// Reached on both the failure path and the data path, closing the spinner from
			// onPreExecute.
			progressBar.cancel();
		}
	}

	/**
	 * Rows are read from the activity's recieptsList, so the filter changes what is shown by
	 * replacing that field, while mStringFilterList keeps the full list to search.
	 */
	private class MyRecieptsCustomAdapter extends ArrayAdapter<RecieptsVO>
			implements Filterable {
		ValueFilter valueFilter;
		ArrayList<RecieptsVO> mStringFilterList;

		public MyRecieptsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<RecieptsVO> receipts) {
			super(context, textViewResourceId, receipts);
			MyRecieptssActivity.this.recieptsList = receipts;
			this.mStringFilterList = receipts;
		}

		@Override
		public int getCount() {
			return MyRecieptssActivity.this.recieptsList.size();
		}

		@Override
		public RecieptsVO getItem(int position) {
			return MyRecieptssActivity.this.recieptsList.get(position);

		}

		@Override
		public long getItemId(int position) {

			// Ids come from the row object's hashCode, not from the receipt id.
			return MyRecieptssActivity.this.recieptsList.get(position)
					.hashCode();
		}

		@Override
		public Filter getFilter() {
			// One filter per adapter, created on the first search.
			if (valueFilter == null) {
				valueFilter = new ValueFilter();
			}
			return valueFilter;
		}

		private class ViewHolder {
			CheckBox cpnID;
			TextView cpnStoreNameAndDate;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// New rows get their holder and checkbox listener once; recycled rows reuse both, and
			// the listener finds its receipt through the checkbox tag set below.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.reciept_row_view, parent,
						false);

				holder = new ViewHolder();
				holder.cpnID = (CheckBox) convertView
						.findViewById(R.id.recCheckbox);

				holder.cpnStoreNameAndDate = (TextView) convertView
						.findViewById(R.id.cpnStoreNameAndDate);
				holder.cpnID.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						RecieptsVO receipt = (RecieptsVO) cb.getTag();
						// Updates both the shared id set and the row object; the id set is what
						// getView and the menu actions read.
						if (cb.isChecked()) {
							MyRecieptssActivity.this.selectedRecieptIds
									.add(receipt.getCpnId());
						} else {
							MyRecieptssActivity.this.selectedRecieptIds
									.remove(receipt.getCpnId());
						}
						receipt.setSelected(cb.isChecked());
					}
				});
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			RecieptsVO state = MyRecieptssActivity.this.recieptsList
					.get(position);

			StringBuilder strBuilder = new StringBuilder();
			// Row text is the date, nine non-breaking spaces, then the store name; getExpDate must
			// not be null.
			strBuilder.append(state.getExpDate().trim());
			strBuilder
					.append("\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0");

			if (state.getStoreName() != null) {
				// Names over 50 characters are cut to their first 49: a 60-character name shows 49
				// characters, while a 50-character name shows all 50.
				if (state.getStoreName().length() > 50) {
					strBuilder.append(state.getStoreName().substring(0, 49));
				} else {
					strBuilder.append(state.getStoreName().toCharArray());
				}
			}

			holder.cpnID.setEnabled(true);
			// Filtered rows are copies, so the tick comes from the selected ids.
			holder.cpnID.setChecked(MyRecieptssActivity.this.selectedRecieptIds
					.contains(state.getCpnId()));
			holder.cpnID.setVisibility(View.VISIBLE);
			holder.cpnID.setText("");
			holder.cpnStoreNameAndDate.setText(strBuilder.toString());
			// The tag links the checkbox to this row's receipt for the click listener above.
			holder.cpnID.setTag(state);

			return convertView;

		}

		private class ValueFilter extends Filter {

			// Invoked in a worker thread to filter the data according to the
			// constraint.
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A non-empty search keeps stores whose name contains the text, ignoring case:
				// "mart" keeps "Walmart" because "WALMART" contains "MART". Matches are copied
				// into new objects; a null or empty search returns the full list object itself,
				// restoring the unfiltered view.
				if (constraint != null && constraint.length() > 0) {
					final ArrayList<RecieptsVO> filterList = new ArrayList<RecieptsVO>();
					for (int i = 0; i < MyRecieptsCustomAdapter.this.mStringFilterList
							.size(); i++) {
						if ((MyRecieptsCustomAdapter.this.mStringFilterList
								.get(i).getStoreName())
								.toUpperCase(Locale.ENGLISH).contains(
										constraint.toString().toUpperCase(
												Locale.ENGLISH))) {
							final RecieptsVO cpn = new RecieptsVO(
									MyRecieptsCustomAdapter.this.mStringFilterList
											.get(i).getCpnId(),
									MyRecieptsCustomAdapter.this.mStringFilterList
											.get(i).getStoreName(),
									MyRecieptsCustomAdapter.this.mStringFilterList
											.get(i).getExpDate(),
									MyRecieptsCustomAdapter.this.mStringFilterList
											.get(i).isSelected());
							filterList.add(cpn);
						}
					}
					results.count = filterList.size();
					results.values = filterList;
				} else {
					results.count = MyRecieptsCustomAdapter.this.mStringFilterList
							.size();
					results.values = MyRecieptsCustomAdapter.this.mStringFilterList;
				}
				return results;
			}

			// Invoked in the UI thread to publish the filtering results in the
			// user interface.
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replaces the list that getCount, getItem and getView read; notifyDataSetChanged
				// then redraws from it.
				MyRecieptssActivity.this.recieptsList = (ArrayList<RecieptsVO>) results.values;
				MyRecieptssActivity.this.dataAdapter.notifyDataSetChanged();
			}

		}
	}

	/**
	 * Sends the ticked ids to the server and, on a "true" reply, drops those receipts from the
	 * screen.
	 */
	private class DeleteRecieptsTask extends
			AsyncTask<String, Integer, String> {

		Set<Long> deleteRecieptsList;

		public DeleteRecieptsTask(Set<Long> cpnList) {
			this.deleteRecieptsList = cpnList;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(MyRecieptssActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();
		}

		@Override
		protected String doInBackground(String... urls) {
			// With nothing selected, no request is made and "" is returned, which onPostExecute
			// reports as a failure.
			if (this.deleteRecieptsList == null
					|| this.deleteRecieptsList.isEmpty()) {
				return "";
			}
			String recieptIdListAsStre = getRecieptIdsAsString(this.deleteRecieptsList);
			if (recieptIdListAsStre == null || "".equals(recieptIdListAsStre)) {
				return "";
			}

			InputStream is = null;
			String result = "";

			try {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(
						EZConstants.URL + "/deleteReceipts");

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						MyRecieptssActivity.this.mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName",
						MyRecieptssActivity.this.userName));
				nameValuePairs.add(new BasicNameValuePair("userID",
						String.valueOf(MyRecieptssActivity.this.userID)));
				nameValuePairs.add(new BasicNameValuePair("id",
						recieptIdListAsStre));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				HttpResponse response = httpclient.execute(httppost);
				final HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity);
			} catch (Exception e) {
				// An exception leaves result as "", so the delete is reported as failed and
				// nothing is removed locally.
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

		/**
		 * Joins ids with commas in set iteration order, so {5, 9} can give "5,9"; cnt only marks
		 * the first item.
		 */
		private String getRecieptIdsAsString(Set<Long> ipCpnDelset) {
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

		@Override
		protected void onPostExecute(String result) {

			progressBar.cancel();
			// Only a body equal to "true", ignoring case, counts as success; any other reply shows
			// a toast and keeps both the list and the selection.
			if ("true".equalsIgnoreCase(result)) {
				MyRecieptssActivity.this.dataAdapter.notifyDataSetInvalidated();
				// Removes deleted ids from the full list first; with no search active,
				// recieptsList is this same list, so this pass already covers it.
				for (Long recieptIdToDelete : MyRecieptssActivity.this.selectedRecieptIds) {
					Iterator<RecieptsVO> recieptIter = MyRecieptssActivity.this.orignialRecieptList
							.iterator();
					while (recieptIter.hasNext()) {
						RecieptsVO recieptVO = recieptIter.next();
						if (recieptVO != null
								&& recieptIdToDelete.equals(recieptVO.getCpnId())) {
							recieptIter.remove();
						}
					}
				}
				if (MyRecieptssActivity.this.selectedRecieptIds != null
						&& MyRecieptssActivity.this.recieptsList != null
						&& !MyRecieptssActivity.this.recieptsList.isEmpty()) {
					// A filtered recieptsList holds copies, so matches must be removed from it
					// separately; on the unfiltered list this pass finds nothing left.
					for (Long recieptIdToDelete : MyRecieptssActivity.this.selectedRecieptIds) {

						Iterator<RecieptsVO> recieptIter = MyRecieptssActivity.this.recieptsList
								.iterator();
						while (recieptIter.hasNext()) {
							RecieptsVO recieptVO = recieptIter.next();
							if (recieptVO != null
									&& recieptIdToDelete.equals(recieptVO.getCpnId())) {
								recieptIter.remove();
							}
						}

					}
				}
				// Clearing the ticks after removal leaves no id pointing at a deleted receipt.
				MyRecieptssActivity.this.selectedRecieptIds.clear();
				MyRecieptssActivity.this.dataAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(MyRecieptssActivity.this.getApplicationContext(),
						"Failed to delete receipt. Try after sometime..",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

}
