/*
 * Edits one receipt that is stored on a server. On the first resume it posts to getReciept and
 * fills the store name and date from the reply, and the user can then pick a date and take a photo
 * before posting everything to updateReciept. FetchRecieptsTask and UpdateRecieptTask do the
 * network work off the main thread. Both share the progressBar field: each onPreExecute sets it
 * and each onPostExecute cancels it. The camera writes to the file named by fileUri.
 * onActivityResult shows a 1/8-scale preview of that file, and the update decodes it again for
 * upload. The fetch reply overwrites the store name and date fields whenever it arrives.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import android.util.Base64;
import com.alvavex.util.EZConstants;

import java.io.ByteArrayOutputStream;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two tasks are inner classes, so they read and write this activity's fields directly, from
 * both their background and UI-thread methods.
 */
public class EditRecieptsActivity extends Activity {

	/**
	 * Also marks whether setup in onResume has run: it stays null until the first resume binds it.
	 */
	private EditText storeName;
	private Button btnCapturePicture;
	/**
	 * Comes from the userID intent extra, or -99 when the extra is absent, and is posted as text
	 * to both server calls.
	 */
	private Long userID;

	private TextView errMsgTxt;

	private ProgressDialog progressBar;
	/**
	 * Each press of the capture button sets this to a new file, or to null when the media folder
	 * could not be made. onActivityResult, the upload and a late fetch reply all read it.
	 */
	private Uri fileUri;
	private EditText editDate;
	/**
	 * Starts as the selectedCpnId extra (-99 if absent) and is posted as id to getReciept. The
	 * fetch then replaces it with the id the server returns, which the update posts.
	 */
	private long selectedRecieptId;
	private ImageView imageView;
	/**
	 * Set once a captured photo is shown and never cleared, so a fetch reply arriving afterwards
	 * decodes fileUri into the preview again.
	 */
	private boolean isCameraActivity;
	/**
	 * The device's Settings.Secure ANDROID_ID, posted as mobileUID in both requests.
	 */
	private String mobileUniqID;
	/**
	 * Posted as userName in both requests.
	 */
	private String userName;

	/**
	 * getOutputMediaFile builds a file only for this type; for any other type it returns null.
	 */
	public static final int MEDIA_TYPE_IMAGE = 1;

	// directory name to store captured images
	private static final String IMAGE_DIRECTORY_NAME = "alvavex";

	// Activity request codes
	private static final int CAMERA_REQUEST = 1888;

	/**
	 * All setup happens here, not in onCreate, on the first resume only: it inflates the layout,
	 * binds the views and fetches the receipt. A later return, e.g. from the camera, keeps the form
	 * as the user left it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (storeName != null) return;
		setContentView(R.layout.editreciept);
		userID = getIntent().getLongExtra("userID", -99);

		storeName = (EditText) findViewById(R.id.editstoreName);
		setTitle(getResources().getString(R.string.app_name));
		mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int mMonth = cal.get(Calendar.MONTH);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);
		editDate = (EditText) this.findViewById(R.id.editCpnDate);
		// Calendar.MONTH counts from 0, so month index 2 and day 5 give "3/5/" followed by the
		// year and a trailing space. A MM/dd/yyyy parse still reads the single digits and ignores
		// the trailing space.
		editDate.setText(new StringBuilder().append(mMonth + 1).append("/")
				.append(mDay).append("/").append(year).append(" "));
		imageView = (ImageView) this.findViewById(R.id.editimgPreview);
		errMsgTxt = (TextView) this.findViewById(R.id.txtErrMsg);
		btnCapturePicture = (Button) findViewById(R.id.editCapturePicture);
		btnCapturePicture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// capture picture
				fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// With EXTRA_OUTPUT the camera writes the full image to that file, which is why
				// onActivityResult reads the file rather than the returned intent.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// start the image capture Intent
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});

		Button btn = (Button) findViewById(R.id.editchangeDate);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int mYear = 0;
				int mMonth = 0;
				int mDay = 0;
				boolean isDateNotInFormat = false;
				String ipDate = editDate.getText().toString();
				if (ipDate == null || "".equals(ipDate)) {
					isDateNotInFormat = true;
				} else {
					// set the input date to the date picker dialog
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy", Locale.ENGLISH);
						Date dt = sdf.parse(ipDate);
						Calendar c = Calendar.getInstance();
						// Calendar splits the parsed date back into the year, the zero-based month
						// and the day, which is the form the dialog takes.
						c.setTime(dt);
						mYear = c.get(Calendar.YEAR);
						mMonth = c.get(Calendar.MONTH);
						mDay = c.get(Calendar.DAY_OF_MONTH);
					} catch (Exception e) {
						isDateNotInFormat = true;
					}
				}

				// Empty text, or text that does not parse as MM/dd/yyyy, opens the picker on today.
				if (isDateNotInFormat) {
					Calendar c = Calendar.getInstance();
					mYear = c.get(Calendar.YEAR);
					mMonth = c.get(Calendar.MONTH);
					mDay = c.get(Calendar.DAY_OF_MONTH);
				}
				// The chosen date comes back through datePickerListener, which rewrites editDate.
				DatePickerDialog dialog = new DatePickerDialog(
						EditRecieptsActivity.this, datePickerListener, mYear,
						mMonth, mDay);
				dialog.show();
			}
		});

		Button addBtn = (Button) findViewById(R.id.updateReceipt);
		addBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean validationFailed = false;
				String sName = storeName.getText().toString();
				// An empty store name stops here with an inline error, and the date is not checked
				// at all.
				if (sName == null || "".equals(sName)) {
					storeName.setError("Store name is required.");
					return;
				} else {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat(
								"MM/dd/yyyy", Locale.ENGLISH);
						// Text that does not parse throws, and the catch below handles it.
						Date parsedDate = sdf.parse(editDate.getText()
								.toString());
						// Checking For Future
						Calendar cal = Calendar.getInstance();
						// A date must fall before midnight at the start of tomorrow. Parsed dates
						// carry no time of day, so tomorrow's date is that very midnight.
						cal.add(Calendar.DAY_OF_MONTH, 1);
						cal.set(Calendar.HOUR_OF_DAY, 0);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						// Example: if today is the 10th, the limit is midnight of the 11th. A date
						// of the 10th passes and a date of the 11th is rejected.
						if (!parsedDate.before(cal.getTime())) {
							errMsgTxt.setText("Date should be today or before today.");
							return;
						} else {
							// checking not prior to 1 year
							cal.add(Calendar.YEAR, -1);
							cal.set(Calendar.HOUR_OF_DAY, 0);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);
							if (parsedDate.before(cal.getTime())) {
								errMsgTxt.setText("Date should be with in last one year.");
								return;
							}
						}
					} catch (Exception e) {
						// Only a parse failure reaches this catch. The error appears on the date
						// field and no upload starts.
						validationFailed = true;
						editDate.setError("Date should be today or before today.");
					}
					if (!validationFailed) {
						new UpdateRecieptTask().execute("");
					}
				}
			}
		});
		// Read here, after the listeners are set and before the fetch that posts it.
		selectedRecieptId = getIntent().getLongExtra("selectedCpnId", -99);
		// Runs once per activity instance, because of the early return at the top of onResume.
		new FetchRecieptsTask().execute();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is not set here; the first onResume sets it.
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

	/**
	 * Decodes a photo for upload, halved until its longer side is at most 2048 pixels, so a
	 * multi-megapixel photo fits in memory.
	 */
	static Bitmap decodeForUpload(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass fills only outWidth and outHeight, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		// Integer division. Example: for a 4000x3000 photo, 4000/1 is over 2048 but 4000/2 = 2000
		// is not, so inSampleSize stops at 2 and the bitmap is 2000x1500.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// fileUri is null when the media folder could not be made or this screen was recreated
		// while the camera ran.
		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && fileUri != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at 1/8 of each side, for the preview only; 4000x3000 becomes 500x375.
			options.inSampleSize = 8;
			Bitmap photo = BitmapFactory.decodeFile(fileUri.getPath(), options);
			// Tells a fetch still running to put the preview back.
			isCameraActivity = true;
			imageView.setImageBitmap(photo);
		}
	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		// Saves the bitmap into the MediaStore image collection under the title "Title" and turns
		// the returned string into a Uri.
		String path = MediaStore.Images.Media.insertImage(
				inContext.getContentResolver(), inImage, "Title", null);
		return Uri.parse(path);
	}

	/*
	 * returns the image capture file uri
	 */
	public Uri getOutputMediaFileUri(int type) {
		File file = getOutputMediaFile(type);
		// The Uri is null when getOutputMediaFile could not make the folder.
		return file == null ? null : Uri.fromFile(file);
	}

	private static File getOutputMediaFile(int type) {
		File file = null;
		// External sdcard location
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory() + "/dcim/"
						+ IMAGE_DIRECTORY_NAME);

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME,
						"Oops! Failed create "
								+ IMAGE_DIRECTORY_NAME
								+ " directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
				Locale.getDefault()).format(new Date());

		if (type == MEDIA_TYPE_IMAGE) {
			file = new File(mediaStorageDir.getPath() + File.separator
					+ "IMG_" + timeStamp
					+ ".jpg");
		}
		return file;
	}

	@Override
	public void onBackPressed() {
		// Finishes this screen and starts the receipts list again, with no extras, instead of
		// returning through the back stack.
		EditRecieptsActivity.this.finish();
		Intent intent = new Intent(EditRecieptsActivity.this,
				MyRecieptssActivity.class);
		startActivity(intent);
	}

	/**
	 * Posts the form and any photo, then reports the outcome; only a success opens the receipts
	 * list.
	 */
	private class UpdateRecieptTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Stored in the shared field that onPostExecute cancels and onDestroy dismisses.
			progressBar = ProgressDialog.show(EditRecieptsActivity.this, "",
					"Loading......");
		}

		protected String doInBackground(String... urls) {
			// Returned only when updateReciept throws, which can happen only while the form entity
			// is being encoded; network failures return their own marker strings.
			String s = "Unable to retrieve web page. URL may be invalid.";
			try {
				s = updateReciept();
			} catch (IOException e) {
			}
			return s;
		}

		// Posts the edited receipt to the server and returns the response
		// body as a string.
		private String updateReciept() throws UnsupportedEncodingException {
			HttpParams httpParams = new BasicHttpParams();
			// Only connection setup is limited to 15 seconds; no read timeout is set here.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(
					EZConstants.URL + "/updateReciept");

			// get the captured image from its file and encode it as a string
			Bitmap photo = null;
			// Reads the file again rather than the preview, which was decoded at 1/8 scale.
			if (fileUri != null) {
				photo = decodeForUpload(fileUri.getPath());
			}

			byte[] data = null;
			String imgEncodedStr = null;
			if (photo != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG at quality 70 of 100, then Base64 with DEFAULT flags, which wraps lines
				// every 76 characters. The form encoding escapes those line breaks.
				photo.compress(Bitmap.CompressFormat.JPEG, 70, bos);
				data = bos.toByteArray();
				if (data != null) {
					imgEncodedStr = Base64.encodeToString(
							data, Base64.DEFAULT);
				}
			}

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userName",
					userName));
			nameValuePairs.add(new BasicNameValuePair("userID", String
					.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("id", String
					.valueOf(selectedRecieptId)));
			nameValuePairs.add(new BasicNameValuePair("mobileUID",
					mobileUniqID));
			nameValuePairs.add(new BasicNameValuePair("receiptDate", editDate
					.getText().toString()));
			nameValuePairs.add(new BasicNameValuePair("storeName", storeName
					.getText().toString()));
			// Null when no photo was captured or the file could not be decoded.
			nameValuePairs.add(new BasicNameValuePair("imageAsString",
					imgEncodedStr));
			// Seven fields are sent as a UTF-8 form-urlencoded body.
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			try {
				HttpResponse result = httpclient.execute(request);
				// A reply with any HTTP status, error statuses included, returns its body. Only
				// transport exceptions become the two marker strings that onPostExecute checks.
				return EntityUtils.toString(result.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				// Runs on every path; each call builds its own client, and this frees its
				// connections.
				httpclient.getConnectionManager().shutdown();
			}
		}

		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			if ("cpexception".equals(result) || "ioexception".equals(result)) {
				Toast.makeText(EditRecieptsActivity.this,
						"Failed to store coupon. Try after sometime.",
						Toast.LENGTH_LONG).show();
			} else if ("true".equals(result)) {
				Toast.makeText(EditRecieptsActivity.this,
						"Succefully updated.", Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(EditRecieptsActivity.this,
						MyRecieptssActivity.class);
				// Unlike onBackPressed, this does not finish the edit screen.
				startActivity(intent);
			} else {
				Toast.makeText(EditRecieptsActivity.this,
						"Failed to update receipt. Please try after some time.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Loads the selected receipt and fills the form from the JSON object the server returns.
	 */
	private class FetchRecieptsTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(EditRecieptsActivity.this, "",
					"Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			// Not JSON, so if this is returned, onPostExecute logs the parse error and leaves the
			// form unchanged.
			String s = "Unable to retrieve web page. URL may be invalid.";
			try {
				s = getReciept();
			} catch (IOException e) {
			}
			return s;
		}

		// Requests the selected receipt from the server and returns the
		// response body as a string.
		private String getReciept() throws UnsupportedEncodingException {
			HttpParams httpParams = new BasicHttpParams();
			// Same client setup as the update: a 15-second connection timeout and a fresh client
			// for each call.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(
					EZConstants.URL + "/getReciept");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("userName",
					userName));
			nameValuePairs.add(new BasicNameValuePair("userID", String
					.valueOf(userID)));
			nameValuePairs.add(new BasicNameValuePair("mobileUID",
					mobileUniqID));
			nameValuePairs.add(new BasicNameValuePair("id", String
					.valueOf(selectedRecieptId)));
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			try {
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
			System.out.println("RESULTS.................."+result);
			progressBar.cancel();
			if ("cpexception".equals(result) || "ioexception".equals(result)) {
				Toast.makeText(
						EditRecieptsActivity.this,
						"Failed to retrieve coupon. Please try after sometime.",
						Toast.LENGTH_LONG).show();
			} else {
				JSONObject currentItem = null;
				try {
					// A body that is not a JSON object leaves currentItem null, so the only result
					// is a log entry and no toast is shown.
					currentItem = new JSONObject(result);
				} catch (JSONException e) {
					Log.e("onPostExecute", e.getMessage(), e);
					e.printStackTrace();
				}
				if (currentItem != null) {
					try {
						// getLong and getString throw when a key is missing, and the catch below
						// shows a toast. Fields filled before the missing key keep their new
						// values.
						selectedRecieptId = currentItem.getLong("id");
						storeName.setText(currentItem.getString("storeName"));
						editDate.setText(currentItem.getString("receiptDate"));
						// Puts back a photo captured before this fetch finished.
						if (isCameraActivity) {
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inSampleSize = 8;
							// fileUri is not null here, because isCameraActivity is set only on a
							// capture for which fileUri was present.
							Bitmap photo = BitmapFactory.decodeFile(
									fileUri.getPath(), options);
							imageView.setImageBitmap(photo);
						}
					} catch (Exception e) {
						Log.e("onPostExecute", e.getMessage(), e);
						e.printStackTrace();
						Toast.makeText(
								EditRecieptsActivity.this,
								"Failed to retrieve receipt. Please try after some time.",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Writes the picked date into editDate in the same M/d/yyyy form, with a trailing space, as
	 * the prefill in onResume. The three fields only hold the last pick.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		private int day;
		private int month;
		private int year;

		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth;
			day = selectedDay;

			// Adding 1 turns the picker's zero-based month into a calendar month.
			editDate.setText(new StringBuilder().append(month + 1).append("/")
					.append(day).append("/").append(year).append(" "));
		}
	};
}
