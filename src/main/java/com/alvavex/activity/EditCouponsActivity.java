/*
 * Lets a user edit one saved coupon. On first resume it inflates the layout, reads the user and
 * coupon ids from the launching intent, and runs FetchCouponpageTask, which posts to the getCoupon
 * endpoint and fills the store name, code and expiry fields from the JSON reply. The user may
 * change the date through a DatePickerDialog, and may take a photo with the camera app, which
 * writes to a file chosen by getOutputMediaFile that is then previewed from fileUri. Pressing
 * update runs UpdateCouponpageTask, which sends the fields as multipart with the photo when
 * fileUri is set, or form-encoded otherwise, and opens the promotions or coupons list on a "true"
 * reply. Both tasks share the progressBar field and the photo bitmap with the activity.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import com.alvavex.util.EZConstants;

public class EditCouponsActivity extends Activity {

	private EditText editDate;
	private CheckBox makeCpnPublic;

	private String userName;
	private EditText storeName;
	private EditText cpnCode;
	/**
	 * Coupon id from the intent extra, -99 when absent; it is replaced by the id in the fetch
	 * reply and sent as the id field on update.
	 */
	private long selectedCpnId;
	/**
	 * Compared case-insensitively with "MyPromo" to pick which list screen opens after a back
	 * press or a successful update.
	 */
	private String fromScreen;

	/**
	 * Shared by both tasks: each onPreExecute stores a new dialog here and its onPostExecute
	 * cancels it.
	 */
	private ProgressDialog progressBar;
	private Long userID;
	private String mobileUniqID;
	/**
	 * Set only from the comments field of the fetch reply; the multipart update omits it while
	 * null, and the form update sends it as it is.
	 */
	private String cpnComments;

	// capturing image
	private static final int CAMERA_REQUEST = 1888;
	private ImageView imageView;
	private Button btnCapturePicture;
	/**
	 * Set after a successful capture, so a later fetch reply decodes the photo from fileUri into
	 * the preview again.
	 */
	private boolean isCameraActivity;

	// capturing image
	private Uri fileUri;

	public static final int MEDIA_TYPE_IMAGE = 1;
	// Directory name to store captured images
	private static final String IMAGE_DIRECTORY_NAME = "alvavex";

	/**
	 * Preview bitmap, recycled on back press and at the start of each fetch reply before any new
	 * decode.
	 */
	Bitmap photo = null;

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs when returning from the camera or the date dialog; since storeName is
		// only set below, this guard makes the layout, listeners and fetch run once per instance.
		if (storeName != null) return;
		setContentView(R.layout.editcoupon);

		userName = getIntent().getStringExtra("userName");
		// Missing extras give -99 for userID here and for selectedCpnId below, and these values
		// are sent to the server unchanged.
		userID = getIntent().getLongExtra("userID", -99);

		makeCpnPublic = (CheckBox) findViewById(R.id.makeEditCpnPublic);
		// initializing store name
		storeName = (EditText) findViewById(R.id.editstoreName);
		cpnCode = (EditText) findViewById(R.id.editCpnCode);

		setTitle(getResources().getString(R.string.app_name));

		// The device's ANDROID_ID, sent as mobileUID in both requests.
		mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		fromScreen = getIntent().getStringExtra("fromScreen");

		final Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);

		editDate = (EditText) findViewById(R.id.editCpnDate);
		// Calendar months are zero-based, hence month + 1: month index 0 with day 7 shows as 1/7/
		// followed by the year and a trailing space.
		editDate.setText(new StringBuilder().append((month + 1)).append("/")
				.append(day).append("/").append(year).append(" "));

		imageView = (ImageView) findViewById(R.id.editimgPreview);
		btnCapturePicture = (Button) findViewById(R.id.editCapturePicture);

		btnCapturePicture.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// capture picture

				fileUri = getOutputMediaFileUri(EditCouponsActivity.MEDIA_TYPE_IMAGE);
				// getOutputMediaFile yields null when the folder cannot be created, so the camera
				// is not started without a target file.
				if (fileUri == null) {
					Toast.makeText(EditCouponsActivity.this,
							"Unable to save photo. Please check storage.", Toast.LENGTH_LONG).show();
					return;
				}

				Intent cameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera app write the full image to fileUri, and
				// onActivityResult reads it back from that path.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);

			}
		});

		final Button editChangeDate = (Button) findViewById(R.id.editchangeDate);
		editChangeDate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				int mYear = 0;
				int mMonth = 0;
				int mDay = 0;

				boolean isDateNotInFormat = false;
				String ipDate = editDate.getText().toString();
				// parse reads from the start of the text, so the trailing space this screen
				// appends does not make it fail; text that does not match falls back to today
				// below.
				if (ipDate != null && !"".equals(ipDate)) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy", Locale.ENGLISH);
						Date dt = sdf.parse(ipDate);
						Calendar c = Calendar.getInstance();
						c.setTime(dt);

						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);
					} catch (Exception e) {
						isDateNotInFormat = true;
					}
				}
				// Both unparsable text and empty text open the picker on the current date.
				if (isDateNotInFormat || "".equals(ipDate)) {
					// Current date
					final Calendar c = Calendar.getInstance();
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);
				}

				DatePickerDialog dialog = new DatePickerDialog(
						EditCouponsActivity.this, datePickerListener, mYear,
						mMonth, mDay);

				dialog.show();
			}
		});

		Button addBtn = (Button) findViewById(R.id.updateCpn);
		addBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Stays false in this method, so once both fields are non-empty the update task
				// starts.
				boolean validationFailed = false;

				String sName = storeName.getText().toString();
				// Checks run in order and stop at the first failure: an empty store name shows its
				// error and the date is not checked.
				if (sName == null || "".equals(sName)) {
					storeName.setError("Store name is required.");
				} else {
					if (editDate == null
							|| "".equals(editDate.getText().toString())) {
						editDate.setError("Please select valid date.");
					} else {
						if (!validationFailed) {
							new UpdateCouponpageTask().execute("");
						}
					}
				}
			}
		});

		// Read before the fetch task starts because getCoupon sends it as the id field.
		selectedCpnId = getIntent().getLongExtra("selectedCpnId", -99);
		// call async task to render page
		new FetchCouponpageTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Writes the picked date back in the same M/d/yyyy form, with a trailing space, that onResume
	 * uses, so the change-date handler can parse it again.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		private int year;
		private int month;
		private int day;

		// the callback received when the user "sets" the Date in the
		// DatePickerDialog
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;
			editDate.setText(new StringBuilder().append((month + 1)).append("/")
					.append(day).append("/").append(year).append(" "));
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success the saved file is decoded with inSampleSize 8, one eighth of its width and
		// height, to keep the preview bitmap small.
		if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 8;
			 photo = BitmapFactory.decodeFile(fileUri.getPath(),options);			
			isCameraActivity = true;
			imageView.setImageBitmap(photo);
		} else if (requestCode == CAMERA_REQUEST) {
			// A cancelled or failed capture clears fileUri, so the update goes form-encoded
			// without an image.
			fileUri = null;
		}
	}

	/**
	 * Inserts the bitmap into the MediaStore image collection under the title Title and parses the
	 * returned string into a Uri.
	 */
	public Uri getImageUri(Context inContext, Bitmap inImage) {
		String path = MediaStore.Images.Media.insertImage(
				inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/** Create a file Uri for saving an image */
	public Uri getOutputMediaFileUri(int type) {
		// Returns null whenever getOutputMediaFile does, which lets the capture button show its
		// storage message.
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	/**
	 * Create a File for saving an image
	 */
	private static File getOutputMediaFile(int type) {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStorageDirectory()
				+ "/dcim/" + IMAGE_DIRECTORY_NAME);

		// delete previously captured files
		if (mediaStorageDir != null) {
			// Every file already in the folder is deleted first, so at most the newest capture is
			// kept there.
			File[] files = mediaStorageDir.listFiles();
			if (files != null) {
				for (File file : files) {
					file.delete();
				}
			}
		}

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// A failure to create the folder is logged and reported as null rather than thrown.
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());
		File mediaFile;
		// Only MEDIA_TYPE_IMAGE is handled and any other type yields null; names follow
		// IMG_yyyyMMdd_HHmmss.jpg, so they have one-second precision.
		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}
		return mediaFile;
	}

	@Override
	public void onBackPressed() {
		
		// Frees the preview bitmap's pixels before leaving; the bitmap must not be drawn after
		// this.
		if(photo!= null)
			photo.recycle();
		
		finish();
		// finish is called first, and the list screen is then started as a new activity instead of
		// returning to the one below.
		if ("MyPromo".equalsIgnoreCase(fromScreen)) {
			Intent intent;
			intent = new Intent(this, MyPromotionsActivity.class);
			startActivity(intent);
		} else {
			Intent intent;
			intent = new Intent(this, MyCouponsActivity.class);
			startActivity(intent);
		}
	}

	private class UpdateCouponpageTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressBar = android.app.ProgressDialog.show(
					EditCouponsActivity.this, "", "Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			// Returned if updateCoupon throws; its only declared exception comes from the UTF-8
			// form entity, and onPostExecute treats this text as a failed update because it is not
			// true.
			String s = "Unable to retrieve web page. URL may be invalid.";
			try {
				s = updateCoupon();
			} catch (IOException ex) {
			}
			return s;
		}

		private String updateCoupon() throws UnsupportedEncodingException {

			HttpParams httpParams = new BasicHttpParams();
			// The 15000 ms limit applies to establishing the connection.
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(EZConstants.URL + "/updatecoupon");
					
			// A captured photo switches to the updatecoupon2 endpoint and a multipart body whose
			// imageAsFile part streams the file at fileUri.
			if (fileUri != null) {
				request = new HttpPost(EZConstants.URL + "/updatecoupon2");

				MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder
						.create();
				multiPartEntityBuilder.addPart("imageAsFile", new FileBody(
						new File(fileUri.getPath())));

				multiPartEntityBuilder.addPart("userName", new StringBody(
						userName, ContentType.TEXT_PLAIN));
				multiPartEntityBuilder
						.addPart("userID", new StringBody(String
								.valueOf(userID), ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("mobileUID", new StringBody(
						mobileUniqID, ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("id", new StringBody(
						String.valueOf(selectedCpnId), ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("storeName", new StringBody(storeName
						.getText().toString(), ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("expiryDate", new StringBody(
						editDate.getText().toString(), ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("catageory", new StringBody(
						"NA", ContentType.TEXT_PLAIN));
				multiPartEntityBuilder.addPart("couponCode", new StringBody(cpnCode
						.getText().toString(), ContentType.TEXT_PLAIN));
				// Added only when comments were fetched; the form branch below adds the pair even
				// when it is null.
				if (cpnComments != null) {
					multiPartEntityBuilder.addPart("comments", new StringBody(
							cpnComments, ContentType.TEXT_PLAIN));
				}
				multiPartEntityBuilder.addPart(
						"ispublic",
						new StringBody(String.valueOf(makeCpnPublic
								.isChecked()), ContentType.TEXT_PLAIN));

				request.setEntity(multiPartEntityBuilder.build());
			} else {
				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("userName", userName));
				nameValuePairs.add(new BasicNameValuePair("userID", String
						.valueOf(userID)));
				nameValuePairs.add(new BasicNameValuePair("id", String
						.valueOf(selectedCpnId)));
				nameValuePairs.add(new BasicNameValuePair("mobileUID",
						mobileUniqID));
				nameValuePairs.add(new BasicNameValuePair("expiryDate",
						editDate.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("storeName", storeName
						.getText().toString()));
				nameValuePairs
						.add(new BasicNameValuePair("comments", cpnComments));
				nameValuePairs.add(new BasicNameValuePair("catageory", "NA"));
				nameValuePairs.add(new BasicNameValuePair("couponCode", cpnCode
						.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("imageAsString", ""));
				nameValuePairs.add(new BasicNameValuePair("ispublic", String
						.valueOf(makeCpnPublic.isChecked())));
				// Encodes the pairs as application/x-www-form-urlencoded in UTF-8; this
				// constructor is where UnsupportedEncodingException can arise.
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs,
						"UTF-8"));
			}
			try {
				// Execute HTTP Post Request
				HttpResponse result = httpclient.execute(request);
				// The whole response body is returned as text whatever the status code, so
				// onPostExecute sees it as an ordinary reply.
				return EntityUtils.toString(result.getEntity());

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// These two sentinel strings let onPostExecute tell a transport failure from a
				// server reply.
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				// Runs on every path and releases the client's connections after the body has been
				// read or the request has failed.
				httpclient.getConnectionManager().shutdown();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			if (!"cpexception".equals(result) && !"ioexception".equals(result)) {

				// Only a body of exactly true counts as success; any other text, including the
				// default message from doInBackground, shows the update failure toast.
				if ("true".equals(result)) {
					Toast.makeText(EditCouponsActivity.this,
							"Succefully updated.", Toast.LENGTH_LONG).show();

					if ("MyPromo".equalsIgnoreCase(fromScreen)) {
						Intent intent;
						intent = new Intent(EditCouponsActivity.this,
								MyPromotionsActivity.class);
						startActivity(intent);
					} else {
						Intent intent = new Intent();
						intent.setClass(EditCouponsActivity.this,
								MyCouponsActivity.class);
						startActivity(intent);
					}

				} else {
					Toast.makeText(EditCouponsActivity.this,
							"Failed to update coupon. Please try after some time.", Toast.LENGTH_LONG).show();
				}

			} else {
				// Transport failures get a message of their own, separate from a reply that was
				// not true.
				Toast.makeText(
						EditCouponsActivity.this,
						"Failed to store coupon. Try after sometime.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	private class FetchCouponpageTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			progressBar = android.app.ProgressDialog.show(
					EditCouponsActivity.this, "", "Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			String s = "Unable to retrieve web page. URL may be invalid.";
			try {
				s = getCoupon();
			} catch (IOException ex) {

			}
			return s;
		}

		/**
		 * Posts the same identity fields as the update plus the coupon id, form-encoded, and
		 * returns the body or the same sentinel strings.
		 */
		private String getCoupon() throws UnsupportedEncodingException {

			HttpParams httpParams = new BasicHttpParams();
			int timeoutConnection = 15000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost request = new HttpPost(
					EZConstants.URL + "/getCoupon");
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userName", userName));
			nameValuePairs
					.add(new BasicNameValuePair("userID", String.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("mobileUID",
					mobileUniqID));
			nameValuePairs.add(new BasicNameValuePair("id", String
					.valueOf(selectedCpnId)));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			try {
				// Execute HTTP Post Request
				HttpResponse result = httpclient.execute(request);
				return EntityUtils.toString(result.getEntity());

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
			// The old bitmap is recycled before the fields are filled; if a capture exists it is
			// decoded again below.
			if(photo != null)
				photo.recycle();
			
			if (!"cpexception".equals(result) && !"ioexception".equals(result)) {
				JSONObject currentItem = null;
				try {
					// A body that is not a JSON object leaves currentItem null, so the fields keep
					// their values and no toast appears.
					currentItem = new JSONObject(result);
				} catch (JSONException e) {
					Log.e("onPostExecute", e.getMessage(), e);
					e.printStackTrace();
				}
				if (currentItem != null) {
					try {
						// getString and getLong throw when a key is missing, which lands in the
						// catch below; fields set before the missing key keep their new values.
						cpnCode.setText(currentItem.getString("couponCode"));
						// The coupon id from the reply replaces the intent's value and is the id
						// that the update sends.
						selectedCpnId = currentItem.getLong("id");
						storeName.setText(currentItem.getString("storeName"));
						editDate.setText(currentItem.getString("expiryDate"));
						cpnComments = currentItem.getString("comments");						

						// Shows again a photo captured before this reply arrived, once more at one
						// eighth scale.
						if (isCameraActivity) {

							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 8;
							 photo = BitmapFactory.decodeFile(fileUri.getPath(),options);			
							imageView.setImageBitmap(photo);
						} 
					} catch (Exception e) {
						Log.e("onPostExecute", e.getMessage(), e);
						e.printStackTrace();
						Toast.makeText(
								EditCouponsActivity.this,
								"Failed to retrieve coupon. Please try after some time.",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(
						EditCouponsActivity.this,
						"Failed to retrieve coupon. Please try after sometime.",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
