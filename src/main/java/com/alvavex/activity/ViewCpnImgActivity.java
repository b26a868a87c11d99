/*
 * Fetches one image from the backend and shows it. onCreate gathers the device id, the stored user
 * (or fixed values), and the id, source screen and request id from the intent, then starts
 * FetchImageTask. The task posts these as a form to the receipt-image endpoint when opened from
 * "MyReciepts", otherwise to the coupon-image endpoint. It then decodes the returned bytes into
 * the ImageView, or shows a toast when nothing decodes. Back leaves for a screen chosen by the
 * source-screen extra.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.util.EZConstants;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Shows the image of a coupon, or of a receipt when opened from My receipts.
 */
public class ViewCpnImgActivity extends Activity {

	private String mobileUniqID;
	private String userName;
	private Long userID;
	private long selectedCpnId;
	private String fromScreen;
	private String shoutOutID;
	private ProgressDialog progressBar;
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewcpnimg);
		setTitle(getResources().getString(R.string.app_name));

		mobileUniqID = Settings.Secure.getString(getApplicationContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
		// With no stored user, a fixed user name and the id -99 are posted instead.
		UserVO uVO = new DatabaseHandler(this).getUser();
		if (uVO != null) {
			userID = uVO.getUserId();
			userName = uVO.getUserName();
		} else {
			userName = "ECTGUEST";
			userID = -99L;
		}

		Intent intent = getIntent();
		// -99 is sent as the id when the extra is missing.
		selectedCpnId = intent.getLongExtra("selectedCpnId", -99L);
		fromScreen = intent.getStringExtra("fromScreen");
		shoutOutID = intent.getStringExtra("shoutOutID");

		imageView = (ImageView) findViewById(R.id.cpnImage);
		// equalsIgnoreCase is false for a null fromScreen, so a missing extra fetches from the
		// coupon-image endpoint.
		new FetchImageTask().execute("MyReciepts".equalsIgnoreCase(fromScreen)
				? "getRecieptImage" : "getCpnImage");
	}

	@Override
	public void onBackPressed() {
		// Back does not return through the stack: this screen finishes and starts the screen that
		// fromScreen names, and a null or unknown value falls through to PublicCouponsActivity.
		this.finish();
		Intent intent;
		if ("MyCpn".equalsIgnoreCase(fromScreen)) {
			intent = new Intent(this, MyCouponsActivity.class);
		} else if ("MyPromo".equalsIgnoreCase(fromScreen)) {
			intent = new Intent(this, MyPromotionsActivity.class);
		} else if ("ShoutAnswers".equalsIgnoreCase(fromScreen)) {
			intent = new Intent(this, CouponRequestAnswersActivity.class);
			// Only this branch passes the received shoutOutID on.
			intent.putExtra("shoutOutID", shoutOutID);
		} else if ("MyReciepts".equalsIgnoreCase(fromScreen)) {
			intent = new Intent(this, MyRecieptssActivity.class);
		} else {
			intent = new Intent(this, PublicCouponsActivity.class);
		}
		startActivity(intent);
	}

	private class FetchImageTask extends AsyncTask<String, Void, byte[]> {

		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(ViewCpnImgActivity.this, "", "Loading......");
		}

		@Override
		protected byte[] doInBackground(String... endpoint) {
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(EZConstants.URL + "/" + endpoint[0]);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
				nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(selectedCpnId)));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				// The whole response body is read as bytes; any exception, a failed connection
				// included, ends in null.
				return EntityUtils.toByteArray(httpclient.execute(httppost).getEntity());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// The dialog is closed before the result is checked, so it closes on failure too.
			progressBar.cancel();
			// Null, zero-length and undecodable bodies all end as a null bitmap, since
			// decodeByteArray returns null for data it cannot decode, and so all lead to the
			// toast.
			Bitmap image = result == null || result.length == 0 ? null
					: BitmapFactory.decodeByteArray(result, 0, result.length);
			if (image != null) {
				imageView.setImageBitmap(image);
			} else {
				Toast.makeText(ViewCpnImgActivity.this, "No image for this coupon.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
