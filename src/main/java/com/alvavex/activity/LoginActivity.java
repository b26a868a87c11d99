/*
 * Logs a user in. Each button press starts a LoginTask that posts the entered user name, password
 * and the device's ANDROID_ID to the login endpoint. In onPostExecute, the sentinel strings
 * "cpexception" and "ioexception" produce a retry message. A JSON object whose userName is
 * "FAIL_CODE_UID" produces a credentials message. Any other user object is stored through
 * DatabaseHandler.addUser, and on success MyCouponsHomeActivity starts. The progress dialog
 * created in onPreExecute is dismissed at the start of onPostExecute.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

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
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	private EditText userName;
	private EditText password;
	private String mobileUniqID;
	private ProgressDialog progressBar;
	static public int pos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userName = (EditText) findViewById(R.id.loginUserName);
		password = (EditText) findViewById(R.id.loginpassword);
		setTitle(getResources().getString(R.string.app_name));
		// Device identifier, sent as the mobileUID form field.
		mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		Button loginButton = (Button) findViewById(R.id.login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new task is created for each click because an AsyncTask instance can run only
				// once.
				new LoginTask().execute("");
			}
		});

	}

	private class LoginTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(LoginActivity.this, "",
					"Loading......");
		}

		@Override
		protected String doInBackground(String... address) {
			// Returned unchanged only if validateUser throws, which happens when the form entity
			// cannot be encoded.
			String response = "Unable to retrieve web page. URL may be invalid.";
			try {
				response = validateUser();
			} catch (IOException e) {
			}
			return response;
		}

		private String validateUser() throws UnsupportedEncodingException {

			HttpParams httpParams = new BasicHttpParams();
			// Connection attempts give up after 15000 ms, that is, 15 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost request = new HttpPost(
					EZConstants.URL + "/ezlogin");
			// Holds three pairs, so the capacity of 2 is only a starting hint.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userName", userName
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("password", password
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("mobileUID",
					mobileUniqID));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			try {
				HttpResponse result = httpclient.execute(request);
				return EntityUtils.toString(result.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// These sentinels let onPostExecute tell network failures apart from server
				// replies.
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				// The body has already been read by the time this runs, because the return value
				// is computed before the finally block executes.
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			
			if("cpexception".equals(result) || "ioexception".equals(result)) {
				Toast.makeText(
						LoginActivity.this,
						"Failed to Login. Try after sometime.", Toast.LENGTH_LONG)
						.show();
			} else if ((result != null) && (!"".equals(result))) {

				JSONObject userObject = null;
				try {
					// A reply that is not a JSON object is logged, leaves userObject null, and
					// shows no message.
					userObject = new JSONObject(result);
				} catch (JSONException e) {
					Log.e("onPostExecute", e.getMessage(), e);
					e.printStackTrace();
				}

				if (userObject != null) {

					String uName;
					String uID;
					try {
						uName = userObject.getString("userName");

						uID = userObject.getString("userID");

						// The server signals bad credentials by putting this value in userName.
						if ("FAIL_CODE_UID".equals(uName)) {
							Toast.makeText(
									LoginActivity.this,
									"Failed to login. Please make sure username/password correct.",
									Toast.LENGTH_LONG).show();
						} else {

							// userID must be numeric text; a parse failure is caught by the
							// generic handler below and only logged.
							UserVO uVO = new UserVO(uName, Long.valueOf(uID));

							DatabaseHandler dbHandler = new DatabaseHandler(
									getApplicationContext());
							// Navigation to the home screen happens only if addUser reports
							// success; otherwise the credentials message is shown.
							boolean status = dbHandler.addUser(uVO);
							if (status) {
								Toast.makeText(LoginActivity.this,
										"Login succesful.",
										Toast.LENGTH_LONG).show();
								Intent intent = new Intent(LoginActivity.this,
										MyCouponsHomeActivity.class);
								startActivity(intent);
							} else {
								Toast.makeText(
										LoginActivity.this,
										"Failed to login. Please make sure username/password correct.",
										Toast.LENGTH_LONG).show();
							}
						}

					} catch (Exception e) {
						Log.e("onPostExecute", e.getMessage(), e);
						e.printStackTrace();
					}
				}
			} else {
				// Reached for a null or empty body.
				Toast.makeText(LoginActivity.this,
						"Failed to login. Please try after sometime.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
