/*
 * Form screen where a user posts a new coupon request (store name, category and comments) to the
 * "/addshoutout" service. onCreate takes the user name and ID from the intent and wires the add
 * button, which checks that a store name is entered before starting AddCouponRequestpageTask. The
 * task sends the form in the background and turns the reply into a toast. Only a reply of exactly
 * "true" counts as success and moves the user to the request list.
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

public class CreateCouponsRequestActivity extends Activity{

	private EditText editCategory;
	private EditText editStoreName;
	private EditText editComments;

	private String mobileUniqID;
	private String userName;
	private Long userID;
	private ProgressDialog progressBar;

	public static final int MEDIA_TYPE_IMAGE = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createcouponreq);
		Intent iin = getIntent();
		userName = iin.getStringExtra("userName");
		// userID is -99 when the launching intent did not pass one.
		userID = iin.getLongExtra("userID", -99);


		editCategory = (EditText)findViewById(R.id.editCategory);
		editStoreName = (EditText)findViewById(R.id.editStoreName);
		editComments = (EditText)findViewById(R.id.editComments);
		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		setTitle(getResources().getString(R.string.app_name));


		Button addBtn = (Button) findViewById(R.id.addCpn);
		addBtn.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				boolean validationFailed = false;
				// On submission Step1: check for validations.
				// check for store name empty or not.
				String sName = editStoreName.getText().toString();
				// A blank store name sets an error on the field and no request is sent; category
				// and comments may be empty.
				if(sName == null || "".equals(sName)){
					validationFailed = true;
					editStoreName.setError("Store name is required.");
				}

				if(validationFailed){
					// don't call service.
				}else{
					new AddCouponRequestpageTask().execute("");
				}
			}



		});

	}

	@Override
	public void onBackPressed() {

		Intent intent = new Intent(CreateCouponsRequestActivity.this, MyCouponsHomeActivity.class);
		intent.putExtra("expPos", 1);
		startActivity(intent);
	}




	private class AddCouponRequestpageTask extends AsyncTask<String, Void, String> {



		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(CreateCouponsRequestActivity.this, "",
					"Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {

			// This text is returned only if storeCouponRequest throws IOException (including an
			// encoding failure); onPostExecute treats it as a non-"true" reply, so the generic
			// failure toast appears.
			String response = "Unable to retrieve web page. URL may be invalid.";


			try {
				response = storeCouponRequest();
			} catch (IOException e) {

			}
			return response;
		}


		private String storeCouponRequest() throws UnsupportedEncodingException {

			HttpParams httpParams = new BasicHttpParams();

			// Connection attempts give up after 15000 ms (15 seconds), which surfaces as the
			// "ioexception" marker.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(EZConstants.URL + "/addshoutout");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("userName", userName));
			nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
			nameValuePairs.add(new BasicNameValuePair("storeName", editStoreName.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("comments", editComments.getText().toString()));
			// The service expects the category under the key "catageory", spelled as written here.
			nameValuePairs.add(new BasicNameValuePair("catageory", editCategory.getText().toString()));

			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));


			try {
				HttpResponse response = httpclient.execute(request);
				// Normal path returns the raw reply body; the two exception paths return the
				// marker strings "cpexception" and "ioexception" that onPostExecute checks.
				return EntityUtils.toString(response.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				// When HttpClient instance is no longer needed, shut down the
				// connection manager to ensure immediate deallocation of all
				// system resources
				httpclient.getConnectionManager().shutdown();
			}
		}


		@Override
		protected void onPostExecute(String result) {
			// The dialog opened in onPreExecute is closed before any outcome is reported.
			progressBar.cancel();
			if ("cpexception".equals(result)
					|| "ioexception".equals(result)) {
				Toast webToast  = Toast.makeText(CreateCouponsRequestActivity.this, "Failed to store coupon request. Try after sometime.", Toast.LENGTH_LONG);
				webToast.show();
			}else{
				// Success requires the body to equal "true" exactly; any other reply, including
				// whitespace around it, shows the failure toast.
				if("true".equals(result)){
					Toast thankQuote  = Toast.makeText(CreateCouponsRequestActivity.this,"Succefully stored.", Toast.LENGTH_LONG);
					thankQuote.show();

					Intent intent = new Intent();
					intent.setClass(CreateCouponsRequestActivity.this, MyCouponRequestsActivity.class);
					startActivity(intent);
				}else {
					Toast alertDupUser  = Toast.makeText(CreateCouponsRequestActivity.this, "Failed to store coupon request time. Please try after some time.", Toast.LENGTH_LONG);
					alertDupUser.show();
				}
			}


		}



	}



}
