/*
 * On each resume the screen rebuilds its layout, reads the stored user from the local database and
 * the device's Android ID, then starts a background task that posts these to the server and parses
 * the JSON reply into a friend list. The task shows a progress dialog, and when it finishes it
 * either binds a new adapter to the list view or writes an error or no-friends message. The search
 * box passes its text to the adapter's filter, which builds a case-insensitive name-match subset
 * on a worker thread. That subset replaces the shared friendslist field, which the adapter reads
 * for its count, items and rows.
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFriendsActivity extends Activity {
	
	private String mobileUniqID;
	private String userName;
	private Long   userID;
	
	private ListView listView;
	private TextView noText;
	private MyCouponsCustomAdapter dataAdapter = null;
	private ProgressDialog progressBar;
	
	private ArrayList<UserVO> friendslist;
	private ArrayList<UserVO> orignialFriendList;
	EditText inputSearch;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The layout is set here rather than in onCreate, so every resume inflates fresh views and
		// looks up the list, message text and search field again.
		setContentView(R.layout.myfriends);
		
		
		// The local user's name and id are sent with every fetch request.
		UserVO uVO = new DatabaseHandler(this).getUser();
		userName =  uVO.getUserName();
		userID   =  uVO.getUserId();
		
		setTitle(getResources().getString(R.string.app_name));
		// The ANDROID_ID value is sent as the mobileUID form parameter.
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		noText = (TextView) findViewById(R.id.dummyText);
		// This only starts the async fetch; the list is filled later in onPostExecute.
		displayListView();
		
	
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		// The listener goes on the search field just inflated by this resume, so earlier fields'
		// listeners are not reused.
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2,
					int arg3) {
				// The adapter only exists once friends have been loaded
				if (dataAdapter != null) {
					dataAdapter.getFilter().filter(cs);
				}
			}
			
		});
	}
	
	@Override
	public  void onBackPressed(){
	    // super is not called, so the back key does not finish this activity; it opens the home
	    // screen with expPos set to 2.
	    Intent intent = new Intent(this, MyCouponsHomeActivity.class);
	    intent.putExtra("expPos",2);
	    startActivity(intent);
	    return;
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
			
	}

	@Override
	protected void onDestroy() {
		// The dialog goes with this screen; a fetch still running then finds it closed.
		if (progressBar != null) {
			progressBar.dismiss();
		}
		super.onDestroy();
	}

	
	private void displayListView() {
		// Each call builds a new task, whose constructor replaces orignialFriendList with an empty
		// list.
		FetchFriendsTask fetchFrndsTsk = new FetchFriendsTask(this);
		fetchFrndsTsk.execute("");
		
	}

	
	/**
	 * The adapter reads rows from the activity's friendslist field instead of its own storage, so
	 * filtering changes the display by swapping that field, while mStringFilterList keeps the
	 * unfiltered list.
	 */
	private class MyCouponsCustomAdapter extends ArrayAdapter<UserVO> implements Filterable {

		ValueFilter valueFilter;
		ArrayList<UserVO> mStringFilterList;

		public MyCouponsCustomAdapter(Context context, int textViewResourceId,
				ArrayList<UserVO> friendsList) {
			
			super(context, textViewResourceId, friendsList);
			// The passed list becomes the displayed list, and the same object also backs
			// ArrayAdapter's own storage.
			MyFriendsActivity.this.friendslist = friendsList;
			mStringFilterList=friendsList;
		}
		@Override
		 public int getCount() {
		    // The count follows the current field, so after a filter it is the size of the
		    // matching subset.
		    return MyFriendsActivity.this.friendslist.size();
		 }

	    @Override
	    public UserVO getItem(int position) {
	    	return MyFriendsActivity.this.friendslist.get(position);
	    }

	   @Override
	    public long getItemId(int position) {
	    	// Ids come from each item's hashCode, not its position, so they depend on how UserVO
	    	// defines hashCode.
	    	return MyFriendsActivity.this.friendslist.get(position).hashCode();
	    }
	   
	   @Override
		public Filter getFilter() {
			// The filter is created on first use and the same one is reused after that.
			if (valueFilter == null) {
				valueFilter = new ValueFilter();
			}
			return valueFilter;
		}
		
		private class ValueFilter extends Filter {

			// Invoked in a worker thread to filter the data according to the constraint.
			@SuppressLint("DefaultLocale")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// A null or empty query returns the unfiltered list object itself, which restores
				// the full list.
				if (constraint != null && constraint.length() > 0) {
					ArrayList<UserVO> filterList = new ArrayList<UserVO>();
					
					for (int i = 0; i < mStringFilterList.size(); i++) {
						// Both sides are uppercased with Locale.ENGLISH, so the device locale does
						// not change matching; for example, query "an" becomes "AN" and matches
						// "Daniel" and "ANNA".
						if (mStringFilterList.get(i).getUserName().toUpperCase(Locale.ENGLISH)
								.contains(constraint.toString().toUpperCase(Locale.ENGLISH))) {
							
							// Each match is a new UserVO that carries only the name, id and
							// request status.
							UserVO st = new UserVO(mStringFilterList.get(i).getUserName(),
									 mStringFilterList.get(i).getUserId()); 
							st.setFreindReqStatus(mStringFilterList.get(i).getFreindReqStatus());
							
							filterList.add(st);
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


			// Invoked in the UI thread to publish the filtering results in the user interface.
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Replacing the field is what changes getCount, getItem and getView;
				// ArrayAdapter's internal list is left as it was.
				MyFriendsActivity.this.friendslist = (ArrayList<UserVO>) results.values;
				// dataAdapter is the adapter from the most recent finished fetch.
				dataAdapter.notifyDataSetChanged();
			}
			
		}

	   @Override
	 	public View getView(int position, View convertView, ViewGroup parent) {

		 	ViewHolder holder = null;
		   
			// A row is inflated only when no recycled view is offered, and its holder is stored as
			// the tag so later reuse skips the findViewById lookups.
			if (convertView == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

				convertView = vi.inflate(R.layout.myfriends_row_view,parent,
								false);

				holder = new ViewHolder();

				holder.friendName   = (TextView) convertView.findViewById(R.id.friendName);
				holder.friendStatus = (TextView) convertView.findViewById(R.id.friendStatus);
				
				convertView.setTag(holder);
				
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}


			// The position indexes the current list, which may be a filtered subset.
			UserVO friend = MyFriendsActivity.this.friendslist.get(position);
			
			holder.friendName.setText(friend.getUserName());
			holder.friendStatus.setText(friend.getFreindReqStatus());
			
			return convertView;

		}

		private class ViewHolder {

			TextView friendName;
			TextView friendStatus;
				
		}


	}

	
	/**
	 * The task's String result is the raw response body, or null when the request failed.
	 */
	private class FetchFriendsTask extends AsyncTask<String, Integer, String> {

		
		/**
		 * This context is used later to build the adapter.
		 */
		Context thisContext;
		
		public FetchFriendsTask(Context cntxt) {
			thisContext = cntxt;
			// Each task starts with a fresh list.
			orignialFriendList = new ArrayList<UserVO>();
		}


		@Override
		protected void onPreExecute() {
			// A fetch started by an earlier resume may still show its dialog.
			if (progressBar != null) {
				progressBar.cancel();
			}
			// Create a new progress dialog
			progressBar = new ProgressDialog(MyFriendsActivity.this);
			// Set the dialog title to 'Please Wait!!'
			progressBar.setTitle("Please Wait!!");
			// Set the dialog message to 'Loading....'
			progressBar.setMessage("Loading....");
			// This dialog can be canceled by pressing the back key
			progressBar.setCancelable(true);
			// Because the dialog is cancelable, the back key can close it, but the background
			// request still runs.
			progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			// Display the progress dialog
			progressBar.show();

		}


		@Override
		protected String doInBackground(String... urls) {
			// Any failure makes this null, which onPostExecute shows as a failed load.
			String message = "";
			InputStream in                 = null;
			boolean flgIsConnectionEstblshd = false;
			try {
				// Create an Authenticator object with the required username and
				// password
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {

						return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
					}
				});

				
				
				HttpClient httpclient = null;

				httpclient = new DefaultHttpClient();

				// Create a new HttpPost and POST method to fetch the response.
				HttpPost httppost = new HttpPost(EZConstants.URL + "/fetchMyFriends");
			
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// device id and user details
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				// String.valueOf on a Long object turns a null id into the text "null".
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));

				// set encoded post HTTP request parameter
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));

				// get response
				HttpResponse httpResponse = httpclient.execute(httppost);

				HttpEntity resEntity = httpResponse.getEntity();

				// The body is read whatever the HTTP status, so an error page's text is also
				// passed to JSON parsing.
				message = EntityUtils.toString(resEntity);

				flgIsConnectionEstblshd = true;

			} catch (Exception e) {
				e.printStackTrace();
				message = null;
			}

			finally {
				if (flgIsConnectionEstblshd) {
					try {
						if (in != null)
							in.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			return message;
		}


		@Override
		protected void onPostExecute(String result) {

			// There are three outcomes: a non-empty body is parsed and bound, null shows the error
			// text, and an empty string shows the no-friends text.
			if (result != null && !"".equals(result)) {
				
				// A fetch that finished earlier may have filled the list this one started.
				orignialFriendList.clear();
				JSONArray mainArray = null;
				try {
					// If the body is not a JSON array, mainArray stays null and an empty adapter
					// is bound below without setting noText.
					mainArray = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				// The reply "[]" also binds an empty adapter, so it shows an empty list rather
				// than the no-friends message.
				if(mainArray != null && mainArray.length() > 0)
				{	
					for(int i = 0; i < mainArray.length(); i++)
					{
						JSONObject currentItem = null;
						try {
							currentItem = mainArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						try
						{
						// Each item needs string fields userID, userName and freindReqStatus, and
						// a missing field skips only that item; for example,
						// {"userID":"42","userName":"Ann","freindReqStatus":"Pending"} becomes
						// UserVO("Ann", 42) with status "Pending".
						String  friendID =  currentItem.getString("userID");
						String  friendName = currentItem.getString("userName");
						String  requestStatus= currentItem.getString("freindReqStatus");
						
						
						UserVO st = new UserVO(friendName, Long.valueOf(friendID));
						st.setFreindReqStatus(requestStatus);
						orignialFriendList.add(st);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
					
			// create an adapter from the fetched friend list
			dataAdapter = new MyCouponsCustomAdapter(thisContext,					
														R.layout.myfriends_row_view,
														orignialFriendList);
			
			// The list view is looked up now, from the layout inflated by the latest resume.
			listView = (ListView) findViewById(R.id.myfreindsList);

			// Assign adapter to ListView
			listView.setAdapter(dataAdapter);
			}else if (result == null)
			{
				noText.setText("Something wrong happened. Please try after sometime.");
			}else
			{
				noText.setText("You have no friends in your circle. Please use Add Friends to send friend requests.");
			}
			// The dialog is closed on every path: data, no friends or a failed load.
			progressBar.cancel();
		} // End of onPostExecute method
		
	}
	
}
