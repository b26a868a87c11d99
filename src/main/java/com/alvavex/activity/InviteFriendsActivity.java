/*
 * Takes a comma-separated list of friend emails, checks each address against a regex, and posts
 * the list to the server's /inviteFriends endpoint. The post also carries the user name and id
 * from the launching intent and the device ANDROID_ID. InviteFriendsTask shows a progress dialog,
 * sends in the background, then shows a toast, and opens MyCouponsHomeActivity only when the
 * response body is exactly "true". The dialog is kept in a field so onDestroy can dismiss it.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import com.alvavex.util.EZConstants;

/**
 * This class is used to invite friends by sending mail to their email id's which are entered by the user.
 */
public class InviteFriendsActivity extends Activity {
	private String userName;
	private Long userID;
	private EditText friendEmails;
	private String mobileUniqID;
	/**
	 * Set in onPreExecute and read by onPostExecute and onDestroy.
	 */
	private ProgressDialog progressBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		
		userName = getIntent().getStringExtra("userName");								// Retrieve user id and user name
		// This is -99 when the intent has no "userID" extra, and the server then receives "-99".
		userID = getIntent().getLongExtra("userID", -99L);
		friendEmails = (EditText) findViewById(R.id.editFriendEmails);	
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID); 
		this.setTitle( getResources().getString(R.string.app_name));
		final Button inviteFriendBtn = (Button) findViewById(R.id.sendInvitation);
		inviteFriendBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean validationFailed = false;
				String emails = friendEmails.getText().toString();
				if ( emails == null || "".equals(emails)
						|| !validEmails(friendEmails.getText().toString())) {
					friendEmails
							.setError("Email is required and should be in proper format.");
					validationFailed = true;
				}
				if (!validationFailed) {
					// doInBackground ignores this argument; the task reads the email field itself
					// when it sends.
					new InviteFriendsTask().execute(new String[] { "" });			// Send invites to friends
				}
			}

			private boolean validEmails(String string) {
				boolean valid = false;
				String[] emailsArr = friendEmails.getText().toString().split(",");
				if(emailsArr != null && emailsArr.length > 0){
					for(String email : emailsArr){
						valid = isValidEmailPattern(email.trim());
						if(!valid){
							return valid;
						}
					}
				}
		    	return true;
			}

			public boolean isValidEmailPattern(String email) {
		    	Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" 
				                  +  "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
				    	Matcher matcher = pattern.matcher(email);
		    	return matcher.matches();
		    }
		});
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
	public void onBackPressed() {
		// Opens the home screen without extras and without calling super, so this activity is not
		// finished.
		Intent intent = new Intent(this,MyCouponsHomeActivity.class);
		startActivity(intent);		
	}
	
	private class InviteFriendsTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(InviteFriendsActivity.this, "",
					"Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			// This text is returned only if inviteFriends throws, for example on an encoding
			// failure; onPostExecute then shows the generic failure toast.
			String response = "Unable to retrieve web page. URL may be invalid.";

			try {
				response = inviteFriends();
			} catch (IOException e) {

			}
			return response;
		}

		/**
		 * This is used to send invite to friends.
		 * @return String - 'true' for success response.
		 * @throws UnsupportedEncodingException
		 */
		private String inviteFriends() throws UnsupportedEncodingException {
			HttpParams httpParams = new BasicHttpParams();
			// Only a 15 second connect timeout is set on this client.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);

		    HttpClient httpclient = new DefaultHttpClient(httpParams);
		    
		    HttpPost request = new HttpPost(EZConstants.URL + "/inviteFriends");
		    
			// The capacity of 2 is just an initial size; the list grows to hold the four fields.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userName", userName));
			nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
			// Sends the raw field text, spaces and commas included, rather than the trimmed parts
			// that were validated.
			nameValuePairs.add(new BasicNameValuePair("emails", friendEmails.getText().toString()));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			HttpResponse result;
			try {
				result = httpclient.execute(request);
				// The body text is returned as is; onPostExecute treats exactly "true" as success.
				return EntityUtils.toString(result.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// These sentinel strings let onPostExecute tell transport failures apart from a
				// server reply.
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			}finally{
				// Each call builds its own client, so its connection manager is shut down on every
				// path after the body has been read.
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is closed before any toast or navigation.
			progressBar.cancel();
			// Both sentinels and any reply other than "true" end in a failure toast; only the
			// wording differs.
			if("cpexception".equals(result) || "ioexception".equals(result)){
				Toast.makeText(InviteFriendsActivity.this, "Failed to send invitation. Please try after sometime.",
						Toast.LENGTH_LONG).show();
			}
			else if ("true".equals(result)) {
				Toast.makeText(InviteFriendsActivity.this, "Succefully sent invitation.",
						Toast.LENGTH_LONG).show();
				// Opens the home screen without userName or userID extras.
				Intent intent = new Intent();
				// Show home page
				intent.setClass(InviteFriendsActivity.this, MyCouponsHomeActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(InviteFriendsActivity.this, "Failed to send invitation. Please try after some time.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
