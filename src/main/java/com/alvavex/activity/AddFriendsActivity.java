/*
 * Lets the stored user search other users by name on the server and add chosen ones to their
 * circle. onResume builds the screen once and wires the search button to FetchUsersTask, which
 * posts the search text and turns the returned JSON array into a list shown through a fresh
 * MyCouponsCustomAdapter. Checkbox clicks record user ids in selectedfriendIds, and the addFriends
 * menu action hands that set to AddUsersToCircleTask; a "true" reply removes those users from the
 * lists and clears the selection. Both tasks share the progressBar field, creating it in
 * onPreExecute and cancelling it in onPostExecute, while the adapter and its filter read and
 * replace the activity's userslist field.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class AddFriendsActivity extends Activity {

	private ListView listView;
	private ProgressDialog progressBar;
	/**
	 * The list the adapter actually shows; each adapter constructor points it at its backing list
	 * and publishResults swaps in filter output, so it may or may not be the same object as
	 * orignialuserList.
	 */
	private ArrayList<UserVO> userslist;
	/**
	 * Full result of the latest search; each new FetchUsersTask replaces it with an empty list
	 * that its onPostExecute fills.
	 */
	private ArrayList<UserVO> orignialuserList;
	private Button btnSearch;
	/**
	 * Ids of checked rows, kept in a set so checking one user twice stores one entry; emptied only
	 * after a successful add.
	 */
	Set<Long> selectedfriendIds = new HashSet<Long>();
	private MyCouponsCustomAdapter dataAdapter = null;
	private TextView noText;
	EditText inputSearch;
	/**
	 * Device ANDROID_ID, sent as mobileUID in every request.
	 */
	private String mobileUniqID;
	private String userName;
	private Long userID;

	@Override
	protected void onResume() {

		super.onResume();
		// Set up on the first resume only, so a later one keeps the search results.
		if (userName != null) return;

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.addfriends);

		DatabaseHandler handler = new DatabaseHandler(AddFriendsActivity.this);
		// The stored user's name and id are sent with every search and add request.
		UserVO uVO = handler.getUser();
		this.userName = uVO.getUserName();
		this.userID = uVO.getUserId();

		this.setTitle(this.getResources().getString(R.string.app_name));
		mobileUniqID = Settings.Secure.getString(this.getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		noText = (TextView) findViewById(R.id.dummyText);
		inputSearch = (EditText) findViewById(R.id.inputSearch);

		btnSearch = (Button) findViewById(R.id.search);

		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String searchStr = inputSearch.getText().toString();
				// An empty box only sets an error on the field; the task reads the box again
				// itself rather than taking searchStr.
				if (searchStr != null && !"".equals(searchStr)) {
					FetchUsersTask task = new FetchUsersTask(AddFriendsActivity.this);
					// The argument is not read by doInBackground.
					task.execute("");
				} else {
					inputSearch.setError("Please enter user name for search.");
				}
			}
		});

	}

	@Override
	public void onBackPressed() {

		
		// Back opens the home screen with expPos set to 2 in place of calling super, which by
		// default would finish this activity.
		Intent myIntent = new Intent(this, MyCouponsHomeActivity.class);
		myIntent.putExtra("expPos", 2);
		startActivity(myIntent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout and listeners are set up in onResume, not here.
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.add_friends_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.addFriends:
			// A request is sent only when at least one row is checked.
			if (selectedfriendIds.size() > 0) {
				AddUsersToCircleTask addTask = new AddUsersToCircleTask(
						selectedfriendIds);
				addTask.execute("");
			} else {
				Toast.makeText(this, "Please select at least one user.",
						Toast.LENGTH_LONG).show();
			}

			break;
		
		default:

			break;
		}

		// Returns false for every item, including the handled addFriends case.
		return false;
	}

	/**
	 * Row adapter with a checkbox and name per user; count, item and id read the outer userslist
	 * field instead of ArrayAdapter's own list, so replacing that field changes what is shown.
	 */
	private class MyCouponsCustomAdapter extends ArrayAdapter<UserVO> implements
			Filterable {

		ValueFilter valueFilter;
		/**
		 * Unfiltered list that ValueFilter searches.
		 */
		ArrayList<UserVO> mStringFilterList;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<UserVO> userList) {
			super(context, textViewResourceId, userList);
			// Each new adapter resets the shown list to the one passed in, dropping any earlier
			// filter result.
			userslist = userList;
			mStringFilterList = userList;

		}

		private class ViewHolder {
			CheckBox uID;
			TextView uName;
		}

		@Override
		public int getCount() {
			return userslist.size();
		}

		@Override
		public UserVO getItem(int position) {
			return userslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids come from the UserVO hash code, not from the user id.
			return userslist.get(position).hashCode();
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

			ViewHolder holder = null;
			// The checkbox listener is attached once per inflated row; recycled rows reuse the
			// holder stored in the view tag.
			if (convertView == null) {

				LayoutInflater vi = (LayoutInflater) AddFriendsActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.addfriend_row_view, parent,
						false);

				holder = new ViewHolder();

				// 1. access the checkbox
				holder.uID = (CheckBox) convertView
						.findViewById(R.id.userCheckBox);
				holder.uID.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						CheckBox cb = (CheckBox) v;
						// The tag is rebound to the row's current UserVO on every getView, so a
						// recycled checkbox updates the user it now shows.
						UserVO _state = (UserVO) cb.getTag();
						if (cb.isChecked()) {
							selectedfriendIds.add(_state.getUserId());
						} else {
							selectedfriendIds.remove(_state.getUserId());
						}
						// Keeping the checked state on the UserVO lets getView restore it when the
						// row is rebound.
						_state.setUserdAdded(cb.isChecked());
					}
				});
				// 2. access the TextView
				holder.uName = (TextView) convertView
						.findViewById(R.id.userName);

				convertView.setTag(holder);// for view recycling

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserVO state = userslist.get(position);
			holder.uID.setChecked(state.isUserdAdded());
			holder.uName.setText(state.getUserName());
			// setChecked does not fire the OnClickListener, so binding a row never changes
			// selectedfriendIds.
			holder.uID.setTag(state);
			return convertView;
		}

		private class ValueFilter extends Filter {
			// Case-insensitive filter on user names
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();// Holds the
															// results of a
															// filtering
															// operation in
															// values

				// check if the entered is null or has 0 length
				if (constraint != null && constraint.length() > 0) {
					// constraint converted to upper case
					// so that the case of input does not
					// matter

					// a new ArrayList of users which will
					// be filled with matches from the list
					ArrayList<UserVO> filterList = new ArrayList<UserVO>();
					// loop through the list of values
					for (int i = 0; i < mStringFilterList.size(); i++) {
						// is there a match with the input already
						// stored in the list? then add to filtered
						// list
						if (mStringFilterList.get(i).getUserName()
								.toUpperCase(Locale.ENGLISH)
								.contains(constraint.toString()
										.toUpperCase(Locale.ENGLISH))) {
							// Matching compares upper-cased strings, so "an" matches "Dan" and
							// "ANNA" ("DAN" and "ANNA" both contain "AN"); each match is a new
							// UserVO built from name and id alone.
							UserVO user = new UserVO(mStringFilterList.get(i)
									.getUserName(), mStringFilterList.get(i)
									.getUserId());
							filterList.add(user);
						}
					}
					results.count = filterList.size(); // number of
														// matches in the
														// list
					results.values = filterList; // copy matches into
													// result values
				} else {
					// if the entered text was 0 length then
					// return the full list of users
					results.count = mStringFilterList.size();
					// An empty constraint returns the unfiltered list object itself rather than a
					// copy.
					results.values = mStringFilterList;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread; the shown list becomes the filter's list and the rows are
				// redrawn.
				userslist = (ArrayList<UserVO>) results.values;
				dataAdapter.notifyDataSetChanged();

			}
		}

	}

	private class FetchUsersTask extends AsyncTask<String, Integer, String> {

		Context thisContext;

		public FetchUsersTask(Context cntxt) {
			thisContext = cntxt;
			// Runs on the UI thread at task creation, so the old list is dropped before the
			// request starts.
			orignialuserList = new ArrayList<UserVO>();

		}

		@Override
		protected void onPreExecute() {
			// Overwrites any dialog an earlier task left in the field.
			progressBar = new ProgressDialog(AddFriendsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();

		}

		@Override
		protected String doInBackground(String... urls) {
			InputStream inputStream = null;
			String result = "";

			try {
				// Specify the URL to get the JSON data for
				// searching users
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});

				String url = EZConstants.URL + "/searchUsers";

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);

				// add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String
						.valueOf(userID)));
				// The box is read on the background thread at send time, so text changed after the
				// click is what gets searched.
				nameValuePairs.add(new BasicNameValuePair("searchString",inputSearch.getText().toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				// EntityUtils decodes with the entity's declared charset, falling back to
				// ISO-8859-1.
				result = EntityUtils.toString(entity);

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				try {
					if (inputStream != null)
						inputStream.close();
				} catch (Exception squish) {
					squish.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			if (result != null && !"".equals(result)) {

				// Transform the String into a JSONArray
				JSONArray mainArray = null;
				try {
					// A body that is not a JSON array leaves mainArray null, so an empty list is
					// installed.
					mainArray = new JSONArray(result);
				} catch (JSONException e) {

					e.printStackTrace();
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
							// Each item needs userName and userID strings; an item missing either
							// is skipped via the JSONException catch, and the id text is parsed
							// with Long.valueOf.
							String userNameStr = currentItem.getString("userName");
							String userIDStr = currentItem.getString("userID");
							UserVO st = new UserVO(userNameStr,
									Long.valueOf(userIDStr));
							orignialuserList.add(st);

						} catch (JSONException e) {

							e.printStackTrace();
						}

					}
				}

				noText.setText("");
				// a single user with id -9999 means no match was found
				if (orignialuserList != null && !orignialuserList.isEmpty() && orignialuserList.size()==1) {
					UserVO uVO = orignialuserList.get(0);
					if(uVO.getUserId()==EZConstants.DB_EMPTY)
					{
						noText.setText("No users available with given name.");
						orignialuserList.clear();
					}
				} 
				// A new adapter is built for every search; the layout id passed here is not used
				// for rows because getView inflates addfriend_row_view.
				dataAdapter = new MyCouponsCustomAdapter(thisContext,
						R.layout.addfriends, orignialuserList);
				listView = (ListView) findViewById(R.id.userList);
				listView.setAdapter(dataAdapter);

			} else {
				// Reached when doInBackground returned "", such as after a network exception or an
				// empty body.
				noText.setText("Something wrong happened. Please try after sometime.");
			}
			// The dialog is closed on both the success and error paths.
			progressBar.cancel();
		}
	}
	private class AddUsersToCircleTask extends
			AsyncTask<String, Integer, String> {
		/**
		 * Holds the same set object as selectedfriendIds, not a copy.
		 */
		Set<Long> selectedUserList;

		public AddUsersToCircleTask(Set<Long> selectedUserList) {
			this.selectedUserList = selectedUserList;
		}

		@Override
		protected void onPreExecute() {
			progressBar = new ProgressDialog(AddFriendsActivity.this);
			progressBar.setTitle("Please Wait!!");
			progressBar.setMessage("Loading....");
			progressBar.setCancelable(true);
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressBar.show();

		}

		@Override
		protected String doInBackground(String... urls) {
			InputStream inputStream = null;
			String result = "";

			// With nothing selected no request is sent and the "" result leads to the failure
			// toast.
			if (selectedUserList != null && !selectedUserList.isEmpty()) {
				String usrIdListAsStre = getUserIdsAsString(selectedUserList);
				if (usrIdListAsStre != null && !"".equals(usrIdListAsStre)) {

					try {

						String url = EZConstants.URL + "/addFriendsToCircle";

						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(url);

						// add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
								2);

						nameValuePairs.add(new BasicNameValuePair("mobileUID",
								mobileUniqID));
						nameValuePairs.add(new BasicNameValuePair("userName",
								userName));
						nameValuePairs.add(new BasicNameValuePair("userID",
								String.valueOf(userID)));
						nameValuePairs.add(new BasicNameValuePair("friendsIDs",
								usrIdListAsStre));

						httppost.setEntity(new UrlEncodedFormEntity(
								nameValuePairs, "UTF-8"));

						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						HttpEntity entity = response.getEntity();
						result = EntityUtils.toString(entity);

					} catch (Exception e) {
						e.printStackTrace();

					} finally {
						try {
							if (inputStream != null)
								inputStream.close();
						} catch (Exception squish) {
							squish.printStackTrace();
						}
					}

				}
			}
			return result;
		}

		/**
		 * Joins ids with commas, e.g. {5, 12} gives "5,12", in the set's iteration order; cnt only
		 * marks whether the first id was written.
		 */
		private String getUserIdsAsString(Set<Long> userIds) {

			StringBuilder strBuilder = new StringBuilder();
			int cnt = 0;
			for (Long userId : userIds) {
				if (cnt == 0) {

					strBuilder.append(userId);
					++cnt;

				} else {
					strBuilder.append(",");
					strBuilder.append(userId);
				}

			}
			return strBuilder.toString();

		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			// Only a body equal to "true", ignoring case, counts as success.
			if ("true".equalsIgnoreCase(result)) {
				dataAdapter.notifyDataSetInvalidated();

				// Removes every added user from the full list so later filtering cannot show them
				// again.
				for (Long userIdToAdd : selectedfriendIds) {
					Iterator<UserVO> userIter = orignialuserList.iterator();
					while (userIter.hasNext()) {
						UserVO user = userIter.next();
						if (user != null && userIdToAdd != null && userIdToAdd.equals(user.getUserId())) {
							userIter.remove();
						}
					}

				}

				// remove the added users from the filtered list
				if (selectedfriendIds != null && userslist != null
						&& !userslist.isEmpty()) {

					// When no filter has run, userslist is the same object as orignialuserList, so
					// this pass finds nothing left to remove.
					for (Long userIdToAdd : selectedfriendIds) {
						Iterator<UserVO> userIter = userslist.iterator();
						while (userIter.hasNext()) {
							UserVO user = userIter.next();
							if (user != null && userIdToAdd != null && userIdToAdd.equals(user.getUserId())) {
								userIter.remove();
							}
						}

					}
				}

				// Cleared only on success, so after a failure the same selection can be sent
				// again.
				selectedfriendIds.clear();
				dataAdapter.notifyDataSetChanged();
			} else {
				// Failure keeps both lists and the checked rows as they were.
				Toast.makeText(
						getApplicationContext(),
						"Failed to add users to circle. Try after sometime..",
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
