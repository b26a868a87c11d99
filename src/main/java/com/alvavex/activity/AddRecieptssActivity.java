/*
 * Collects a receipt's store name and date plus an optional camera photo and posts them as a
 * URL-encoded form. The date field starts at today and the picker writes back M/d/yyyy. Before
 * upload, the date must fall between midnight a year before tomorrow and midnight tomorrow.
 * AddRecieptTask turns the photo at fileUri into a JPEG Base64 string on the background thread
 * and, on a body of "true", opens MyRecieptssActivity.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.util.EZConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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

/**
 * Screen for adding a receipt: store name, receipt date and a photo from the camera, posted to
 * the server as EditRecieptsActivity posts a change.
 */
public class AddRecieptssActivity extends Activity {

	private static final int CAMERA_REQUEST = 1888;

	private static final String IMAGE_DIRECTORY_NAME = "alvavex";

	private String userName;
	private Long userID;
	private String mobileUniqID;
	private EditText storeName;
	private EditText editDate;
	private TextView errMsgTxt;
	private ImageView imageView;
	private Uri fileUri;
	private ProgressDialog progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addreciept);
		setTitle(getResources().getString(R.string.app_name));

		userName = getIntent().getStringExtra("userName");
		// A missing extra leaves -99, which is sent as the userID text.
		userID = getIntent().getLongExtra("userID", -99);
		mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);

		storeName = (EditText) findViewById(R.id.editstoreName);
		editDate = (EditText) findViewById(R.id.editCpnDate);
		errMsgTxt = (TextView) findViewById(R.id.txtErrMsg);
		imageView = (ImageView) findViewById(R.id.editimgPreview);
		Calendar today = Calendar.getInstance();
		showDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH));

		Button btnCapturePicture = (Button) findViewById(R.id.editCapturePicture);
		btnCapturePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the coupon screen, this keeps earlier files in the directory, and each
				// capture gets a new timestamped name.
				File dir = new File(Environment.getExternalStorageDirectory()
						+ "/dcim/" + IMAGE_DIRECTORY_NAME);
				dir.mkdirs();
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
						Locale.getDefault()).format(new Date());
				// Set before launching so onActivityResult and the upload know where the camera
				// wrote the image.
				fileUri = Uri.fromFile(new File(dir, "IMG_" + timeStamp + ".jpg"));
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});

		Button changeDate = (Button) findViewById(R.id.editchangeDate);
		changeDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				try {
					// Text that parses, including the trailing space showDate adds, seeds the
					// picker; on failure c stays at now.
					c.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
							.parse(editDate.getText().toString()));
				} catch (Exception e) {
					// Text that does not parse opens the picker on today.
				}
				new DatePickerDialog(AddRecieptssActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month, int day) {
								showDate(year, month, day);
							}
						}, c.get(Calendar.YEAR), c.get(Calendar.MONTH),
						c.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		Button addBtn = (Button) findViewById(R.id.addReceipt);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty store name is rejected; spaces alone pass.
				if ("".equals(storeName.getText().toString())) {
					storeName.setError("Store name is required.");
					return;
				}
				try {
					Date parsedDate = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)
							.parse(editDate.getText().toString());
					// The same bounds as EditRecieptsActivity's: before midnight at the start of
					// tomorrow, and not before that midnight one year earlier.
					Calendar cal = Calendar.getInstance();
					// Example: at any hour today, a date parsed as today's midnight is before this
					// bound and passes, while tomorrow's date equals it and fails.
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					if (!parsedDate.before(cal.getTime())) {
						errMsgTxt.setText("Date should be today or before today.");
						return;
					}
					// A date equal to this lower bound is not before it, so it still passes.
					cal.add(Calendar.YEAR, -1);
					if (parsedDate.before(cal.getTime())) {
						errMsgTxt.setText("Date should be with in last one year.");
						return;
					}
				} catch (Exception e) {
					// Text that does not parse lands here, with the same message as the
					// upper-bound check but shown on the field instead of errMsgTxt.
					editDate.setError("Date should be today or before today.");
					return;
				}
				new AddRecieptTask().execute("");
			}
		});
	}

	private void showDate(int year, int month, int day) {
		// The month comes in 0-based from Calendar and DatePicker, so 1 is added; the trailing
		// space does not stop the later parse.
		editDate.setText(new StringBuilder().append(month + 1).append("/")
				.append(day).append("/").append(year).append(" "));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of the width and height for the preview only; the upload
			// decodes the file again.
			options.inSampleSize = 8;
			imageView.setImageBitmap(BitmapFactory.decodeFile(fileUri.getPath(), options));
		}
	}

	@Override
	public void onBackPressed() {
		// Opens the home screen as a new activity on back.
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		startActivity(intent);
	}

	/**
	 * Posts the new receipt. Only a response body of exactly "true" counts as success.
	 */
	private class AddRecieptTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(AddRecieptssActivity.this, "",
					"Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			// A client is built for each upload with a 15-second connect timeout and is always
			// shut down in finally.
			HttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			try {
				HttpPost request = new HttpPost(EZConstants.URL + "/addReciept");
				String imgEncodedStr = "";
				// The image goes through EditRecieptsActivity.decodeForUpload. Without an image
				// path or a bitmap, imageAsString is sent empty.
				Bitmap photo = fileUri == null ? null : EditRecieptsActivity.decodeForUpload(fileUri.getPath());
				if (photo != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Compressed as JPEG at quality 70, then Base64-encoded so it fits in a form
					// field.
					photo.compress(Bitmap.CompressFormat.JPEG, 70, bos);
					imgEncodedStr = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String.valueOf(userID)));
				nameValuePairs.add(new BasicNameValuePair("mobileUID", mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("storeName", storeName.getText().toString()));
				// Sent as the field text, trailing space included.
				nameValuePairs.add(new BasicNameValuePair("receiptDate", editDate.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("imageAsString", imgEncodedStr));
				// The fields are URL-encoded as UTF-8.
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
				return EntityUtils.toString(httpclient.execute(request).getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			// The two exception markers get one failure text and any other non-"true" body gets
			// another; neither leaves this screen.
			if ("cpexception".equals(result) || "ioexception".equals(result)) {
				Toast.makeText(AddRecieptssActivity.this,
						"Failed to store receipt. Try after sometime.",
						Toast.LENGTH_LONG).show();
			} else if ("true".equals(result)) {
				Toast.makeText(AddRecieptssActivity.this,
						"Succefully stored.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(AddRecieptssActivity.this, MyRecieptssActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(AddRecieptssActivity.this,
						"Failed to add receipt. Please try after some time.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
