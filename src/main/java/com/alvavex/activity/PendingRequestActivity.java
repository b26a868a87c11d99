/*
 * Shows the current user's pending friend requests and lets them accept or reject each one through
 * a remote HTTP service. Every resume re-inflates the layout and reads the user's name and ID from
 * the local database and the device's ANDROID_ID. It then runs FetchFriendsTask, which posts
 * these, parses the JSON reply into orignialFriendList and binds that list to the row adapter.
 * Each row's accept and reject buttons start a task that posts the same identity fields plus the
 * friend's ID and a status. On a SUCCESS reply, that task removes the friend from the shared list.
 * All tasks share the progressBar field and the adapter, and rows with buttons only exist once a
 * fetch has bound an adapter.
 */
package com.alvavex.activity;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.util.Iterator;
import java.util.List;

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

public class PendingRequestActivity extends Activity {

	/**
	 * Backing list for dataAdapter: each fetch creates and fills a new one, and the accept and
	 * reject tasks remove entries from it in place so the adapter sees the change.
	 */
	private ArrayList<UserVO> orignialFriendList;
	
	/**
	 * Null until a fetch returns a non-empty body; the accept and reject tasks use it without a
	 * check, which holds because their buttons only exist in rows this adapter built.
	 */
	private MyCouponsCustomAdapter dataAdapter = null;
	
	private ListView listView;
	
	/**
	 * Identity sent with every request: the device ANDROID_ID and the user stored in the local
	 * database, all set in onResume before any task starts.
	 */
	private String mobileUniqID;
	private String userName;
	private Long userID;
	/**
	 * One dialog field shared by all three task types; each task shows its own and, when it
	 * finishes, cancels whatever dialog the field holds at that moment.
	 */
	private ProgressDialog progressBar;
	EditText inputSearch;
	private TextView noText;
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    // The layout is inflated on every resume rather than in onCreate, so the views found below
	    // and the list are rebuilt each time the activity comes back.
	    setContentView(R.layout.pendingrequests);
	    DatabaseHandler db = new DatabaseHandler(this);
	    // The stored user is read again on each resume; the fetch started below needs userName and
	    // userID set first.
	    UserVO usrVO = db.getUser();
	    userName = usrVO.getUserName();
	    userID = usrVO.getUserId();
	    setTitle(getResources().getString(R.string.app_name));
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
               Settings.Secure.ANDROID_ID); 
		noText = (TextView) findViewById(R.id.dummyText);
		displayListView();
		
		inputSearch = (EditText) findViewById(R.id.inputSearch);
	}
	
	/**
	 * Instead of the default back action, since super is not called, this opens the home activity
	 * with expPos set to 2.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		intent.putExtra("expPos", 2);
		startActivity(intent);
	}

  /**
   * Only base setup happens here; the layout and the data load wait for onResume.
   */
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

	  // The argument is ignored; the task builds its request from the activity's fields.
	  new FetchFriendsTask(this).execute("");
  }

  /**
   * Binds UserVO rows to pending_requests_row_view, reusing row views through a ViewHolder stored
   * as the row's tag.
   */
  private class MyCouponsCustomAdapter extends ArrayAdapter<UserVO> {

	  public MyCouponsCustomAdapter(Context context,
			  int textViewResourceId,
			  ArrayList<UserVO> friendsList) {
		super(context, textViewResourceId, friendsList);
	  }
	  
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder holder = null;
		  // A recycled row already carries its holder as its tag, so only new rows are inflated
		  // and given a holder.
		  if (convertView == null) {
			LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.pending_requests_row_view, parent, false);
			
			holder = new ViewHolder();
			holder.friendName = (TextView) convertView.findViewById(R.id.userName);
			
			// The tag goes on the row root; the click handlers reach it by climbing two parents
			// from the button, so each button must sit two levels under a LinearLayout root.
			convertView.setTag(holder);
		  }
		  else {
			holder = (ViewHolder) convertView.getTag();
		  }

		  if (orignialFriendList.isEmpty()) {
			  noText.setText("You have no pending friend requests.");
		  }
		 
		  UserVO friend = orignialFriendList.get(position);
		  // friendID is rewritten on every bind, so a recycled row's holder always names the
		  // friend now shown there; the handlers read it from the tag at click time instead of
		  // capturing it.
		  holder.friendID = friend.getUserId();
		  holder.friendName.setText(friend.getUserName());
		  
		  holder.acceptButton = (ImageButton) convertView.findViewById(R.id.accept);
		  holder.acceptButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  // Get the parent LinearLayout View
				  
                  LinearLayout parentRow = (LinearLayout) v.getParent().getParent();
                  ViewHolder vh = (ViewHolder) parentRow.getTag();
                  new AcceptFriendRequestTask(vh.friendID).execute("");
				  
			  }
		  });
		  
		holder.rejectButton = (ImageButton) convertView.findViewById(R.id.reject);
		  holder.rejectButton.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  // Get the parent LinearLayout View
                  LinearLayout parentRow = (LinearLayout) v.getParent().getParent();
                  ViewHolder vh = (ViewHolder) parentRow.getTag();
                  new RejectFriendRequestTask(vh.friendID).execute("");
			  }
		  });
		  return convertView;
	  }

	  /**
	   * Per-row cache of the name view, both buttons and the friend ID the buttons act on.
	   */
	  private class ViewHolder {
		  TextView friendName;
		  Long friendID;
		  ImageButton acceptButton;
		  ImageButton rejectButton;
	  }

	}
  
  
  /**
   * Loads the pending requests: it shows a dialog, posts the user's identity to
   * listPendingFriends, then on the UI thread turns the JSON reply into the list and a new
   * adapter.
   */
  private class FetchFriendsTask extends AsyncTask<String, Integer, String> {

	  	Context thisContext;
		
		public FetchFriendsTask(Context cntxt) {
			thisContext = cntxt;
			// The list field is replaced here on the UI thread before execute, and onPostExecute
			// fills this new list.
			orignialFriendList = new ArrayList<UserVO>();
		}
		
		@Override 
        protected void onPreExecute() { 
            // A fetch started by an earlier resume may still show its dialog.
            if (progressBar != null) {
                progressBar.cancel();
            }
            progressBar = new ProgressDialog(PendingRequestActivity.this); 
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
       }
		
		@Override
		protected String doInBackground(String...urls) {
			HttpClient httpclient;
			HttpPost httppost;
			InputStream stream = null;
			try {
				// Installs a process-wide default Authenticator that answers every password
				// challenge with the user and password held in EZConstants.
				Authenticator.setDefault (new Authenticator() {
				    protected PasswordAuthentication  getPasswordAuthentication() {
				        return new PasswordAuthentication(EZConstants.AUTH_USER, EZConstants.AUTH_PASSWORD.toCharArray());
				    }
				});
				httpclient = new DefaultHttpClient();
				
				httppost = new HttpPost(EZConstants.URL + "/listPendingFriends");
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
		        nameValuePairs.add(new BasicNameValuePair("userName", userName));
		        nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			    // The fields go out as a form body encoded in UTF-8.
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
			    
			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    HttpEntity responseEntity = response.getEntity();
			    // The whole reply body is read as a string whatever the HTTP status, and it is
			    // parsed later on the UI thread.
			    String strResponse = EntityUtils.toString(responseEntity);
			    return strResponse;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Only a failed request gets here.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// There are three outcomes: a non-empty body is parsed and bound, null means the
			// request threw and shows an error text, and an empty body shows the no-requests text
			// without binding an adapter.
			if (result != null && !"".equals(result)) {
				// A fetch that finished earlier may have filled the list this one started.
				orignialFriendList.clear();
				JSONArray jsonArray = null;
				try {
					// A body that is not a JSON array leaves jsonArray null, so the list stays
					// empty and the empty-view text shows.
					jsonArray = new JSONArray(result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i=0; i < jsonArray.length(); i++) {
						JSONObject currentItem = null;
						try {
							currentItem = jsonArray.getJSONObject(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						try {
							// Each item needs userID and userName readable as strings; for example
							// {"userID":"7","userName":"ann"} becomes UserVO("ann", 7L), while an
							// item missing either key is skipped.
							String userIDStr = currentItem.getString("userID");
							String userNameStr = currentItem.getString("userName");
							UserVO usrVO = new UserVO(userNameStr, Long.valueOf(userIDStr));
							orignialFriendList.add(usrVO);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					}
				}
				
				// Every successful fetch binds a fresh adapter over the list that this task's
				// constructor created.
				dataAdapter = new MyCouponsCustomAdapter(thisContext, 
						R.layout.pending_requests_row_view, orignialFriendList);
				listView = (ListView) findViewById(R.id.userList);
				// Assign adapter to ListView
				listView.setAdapter(dataAdapter);
				// getView never runs for no rows, so the list shows this text when it is empty.
				noText.setText("You have no pending friend requests.");
				listView.setEmptyView(noText);
			}
			else if (result == null) {
				noText.setText("Something wrong happened. Please try after sometime.");
			}
			else {
				noText.setText("You have no pending friend requests.");
			}
			// This cancels whatever dialog progressBar holds now, which is this task's own unless
			// another task replaced it in the meantime.
			progressBar.cancel();
		}
  }
  
  /**
   * Accepts one request: it posts the identity, friendID and acceptStatus good to
   * updateFriendRequest, then on SUCCESS drops that friend from the list.
   */
  private class AcceptFriendRequestTask extends AsyncTask<String, Integer, String> {

	  	Long selectedFriendID;
		
		public AcceptFriendRequestTask(Long friendID) {
			selectedFriendID = friendID;
		}
		
		@Override 
        protected void onPreExecute() { 
            progressBar = new ProgressDialog(PendingRequestActivity.this); 
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
       }
		
		@Override
		protected String doInBackground(String...urls) {
			HttpClient httpclient;
			HttpPost httppost;
			InputStream stream = null;
			try {
				// A null ID skips the request and returns the empty string, which onPostExecute
				// treats as a failure.
				if (selectedFriendID != null) {
					httpclient = new DefaultHttpClient();
					
					httppost = new HttpPost(EZConstants.URL + "/updateFriendRequest");
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
			        nameValuePairs.add(new BasicNameValuePair("userName", userName));
			        nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			        nameValuePairs.add(new BasicNameValuePair("friendID", selectedFriendID.toString()));
			        nameValuePairs.add(new BasicNameValuePair("acceptStatus", "good"));
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				    
				    // Execute HTTP Post Request
				    HttpResponse response = httpclient.execute(httppost);
				    HttpEntity responseEntity = response.getEntity();
				    String strResponse = EntityUtils.toString(responseEntity);
				    return strResponse;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			// Reached for a null ID or a request that threw; the empty string never matches
			// SUCCESS, so the user sees the toast.
			return "";
		}
		
		@Override
		protected void onPostExecute(String status) {
			// The comparison ignores case, so a reply of success or Success also counts.
			if ("SUCCESS".equalsIgnoreCase(status)) {
				dataAdapter.notifyDataSetInvalidated();
	  		  	// Every entry with this ID is removed, so duplicates go too; the adapter shares
	  		  	// this list, so notifyDataSetChanged redraws the rows without them.
	  		  	Iterator<UserVO> friendIter = orignialFriendList.iterator();
	  		  	while (friendIter.hasNext()) {
	  		  		UserVO friend = friendIter.next();
	  		  		if (friend != null && selectedFriendID.equals(friend.getUserId())) {
	  		  			friendIter.remove();
	  		  		}
	  		  	}
	  		  	dataAdapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(getApplicationContext(), "Something unexpected happened. Please try "
						+ "after sometime.", Toast.LENGTH_SHORT).show();
			}
			progressBar.cancel();
		}
  }
  
  
  /**
   * Follows the same flow as the accept task but sends acceptStatus bad.
   */
  private class RejectFriendRequestTask extends AsyncTask<String, Integer, String> {

	  	Long selectedFriendID;
		
		public RejectFriendRequestTask(Long friendID) {
			selectedFriendID = friendID;
		}
		
		@Override 
        protected void onPreExecute() { 
            progressBar = new ProgressDialog(PendingRequestActivity.this); 
            progressBar.setTitle("Please Wait!!");
            progressBar.setMessage("Loading....");
            progressBar.setCancelable(true);
            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressBar.show();
       }
		
		@Override
		protected String doInBackground(String...urls) {
			// Debug output to standard out only.
			System.out.println("DO IN BACK GROUND..........");
			HttpClient httpclient;
			HttpPost httppost;
			InputStream stream = null;
			try {
				if (selectedFriendID != null) {
					httpclient = new DefaultHttpClient();
					
					httppost = new HttpPost(EZConstants.URL + "/updateFriendRequest");
					// Add your data
					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			        nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
			        nameValuePairs.add(new BasicNameValuePair("userName", userName));
			        nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			        nameValuePairs.add(new BasicNameValuePair("friendID", selectedFriendID.toString()));
			        nameValuePairs.add(new BasicNameValuePair("acceptStatus", "bad"));
				    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
				    
				    // Execute HTTP Post Request
				    HttpResponse response = httpclient.execute(httppost);
				    HttpEntity responseEntity = response.getEntity();
				    String strResponse = EntityUtils.toString(responseEntity);
				    return strResponse;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				try {
					if (stream != null) {
						stream.close();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String status) {
			System.out.println("ON REJECT POST EXECUTE.................");
			// Same removal as after accepting: on SUCCESS every row for this friend leaves the
			// shared list and the adapter redraws.
			if ("SUCCESS".equalsIgnoreCase(status)) {
				dataAdapter.notifyDataSetInvalidated();
	  		  	Iterator<UserVO> friendIter = orignialFriendList.iterator();
	  		  	while (friendIter.hasNext()) {
	  		  		UserVO friend = friendIter.next();
	  		  		if (friend != null && selectedFriendID.equals(friend.getUserId())) {
	  		  			friendIter.remove();
	  		  		}
	  		  	}
	  		  	dataAdapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(getApplicationContext(), "Something unexpected happened. Please try "
						+ "after sometime.", Toast.LENGTH_SHORT).show();
			}
			// Like the other tasks, this cancels the dialog currently held in the shared field.
			progressBar.cancel();
		}
}
}
