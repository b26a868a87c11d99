/*
 * Collects a new coupon (store, code, description, date, public flag and an optional photo from
 * the camera or gallery) and uploads it as a multipart POST. onCreate reads the user from the
 * launching intent and wires four buttons. The camera and gallery results arrive in
 * onActivityResult, which decodes a scaled preview and leaves the image path in fileUri. The add
 * button checks that a store name is present and that a code or a decodable image exists, then
 * runs AddCouponpageTask. That task posts the form on a background thread and, on a body of
 * "true", opens MyCouponsActivity.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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
import android.view.View.OnClickListener;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import com.alvavex.util.EZConstants;

public class AddCouponsActivity extends Activity {

	private String userName;

	private String mobileUniqID;

	private Long userID;

	private EditText editDate;

	private EditText cpnCode;

	private EditText cpnDesc;

	private EditText storeName;

	private CheckBox makeCpnPublic;

	private Button btnCapturePicture;

	private Button btnLoadPicture;

	private ImageView imageView;

	private static final int CAMERA_REQUEST = 1888;

	private static final int RESULT_LOAD_IMAGE = 1889;

	/**
	 * Shared by the preview, the add check, and the recycling done in onBackPressed and after a
	 * successful upload.
	 */
	Bitmap photo = null;

	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Path of the image to upload. It is set before the camera starts, replaced by a gallery pick,
	 * cleared when a capture is cancelled, and kept across recreation by onSaveInstanceState.
	 */
	private Uri fileUri;

	private ProgressDialog progressBar;

	private static final String IMAGE_DIRECTORY_NAME = "alvavex";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addcoupon);

		Intent homeIntent = getIntent();
		userName = homeIntent.getStringExtra("userName");
		// A missing extra leaves -99, which is later sent as the userID text.
		userID = homeIntent.getLongExtra("userID", -99);

		makeCpnPublic = (CheckBox) findViewById(R.id.makeCpnPublic);
		storeName = (EditText) findViewById(R.id.storeName);
		cpnCode = (EditText) findViewById(R.id.cpnCode);
		cpnDesc = (EditText) findViewById(R.id.editCpnDesc);
		setTitle(getResources().getString(R.string.app_name));
		final Calendar cal = Calendar.getInstance();
		int mYear = cal.get(Calendar.YEAR);
		int mMonth = cal.get(Calendar.MONTH);
		int mDay = cal.get(Calendar.DAY_OF_MONTH);
		mobileUniqID = Settings.Secure.getString(getApplicationContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		editDate = (EditText) findViewById(R.id.editDate);

		// Calendar months start at 0, hence the +1. The trailing space does not block parsing the
		// text back, since DateFormat.parse reads from the start and need not use the whole text.
		editDate.setText((mMonth + 1) + "/" + mDay + "/" + mYear + " ");

		imageView = (ImageView) findViewById(R.id.imgPreview);
		btnCapturePicture = (Button) findViewById(R.id.btnCapturePicture);
		btnCapturePicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v1) {
				// Creating the target file first empties the photo directory (see
				// getOutputMediaFile). A null result means the directory could not be made, so the
				// camera is not launched.
				fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				if (fileUri == null) {
					Toast.makeText(AddCouponsActivity.this, "Unable to save photo. Please check storage.",
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// EXTRA_OUTPUT makes the camera write the full image to fileUri, which
				// onActivityResult then reads back.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			}
		});

		btnLoadPicture = (Button) findViewById(R.id.btnLoadPicture);
		btnLoadPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent galleryIntent = new Intent(Intent.ACTION_PICK, 
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(galleryIntent, RESULT_LOAD_IMAGE);
			}
		});

		final Button btn = (Button) findViewById(R.id.changeDate);
		btn.setOnClickListener(new OnClickListener() {

			// Writes the chosen date back as M/d/yyyy, with the month shifted up from 0-based, the
			// same form onCreate uses.
			private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

				private int year;
				private int month;
				private int day;

				@Override
				public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
						int selectedDay) {
					year = selectedYear;
					month = selectedMonth;
					day = selectedDay;
					editDate.setText((month + 1) + "/" + day + "/" + year + " ");
				}
			};

			@Override
			public void onClick(View v) {
				int mYearTmp = 0;
				int mMonthTmp = 0;
				int mDayTmp = 0;

				boolean isDateNotInFormat = false;
				String ipDate = editDate.getText().toString();

				// Opens the picker on the typed date; text that is empty or does not parse falls
				// back to today. For example, a typed month of 12 yields Calendar.MONTH 11, the
				// 0-based value the dialog expects.
				if (ipDate != null && !"".equals(ipDate)) {
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
						Date dt = sdf.parse(ipDate);
						Calendar c = Calendar.getInstance();
						c.setTime(dt);
						mYearTmp = c.get(Calendar.YEAR);
						mMonthTmp = c.get(Calendar.MONTH);
						mDayTmp = c.get(Calendar.DAY_OF_MONTH);
					} catch (Exception e) {
						isDateNotInFormat = true;
					}
				}
				if (isDateNotInFormat || "".equals(ipDate)) {
					final Calendar c = Calendar.getInstance();
					mYearTmp = c.get(Calendar.YEAR);
					mMonthTmp = c.get(Calendar.MONTH);
					mDayTmp = c.get(Calendar.DAY_OF_MONTH);
				}
				DatePickerDialog dialog = new DatePickerDialog(AddCouponsActivity.this,
						datePickerListener, mYearTmp, mMonthTmp, mDayTmp);
				dialog.show();
			}
		});

		final Button addBtn = (Button) findViewById(R.id.addCpn);
		addBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v1) {

				boolean errorFound = false;
				String sName = storeName.getText().toString();

				if (sName == null || "".equals(sName)) {
					errorFound = true;
					storeName.setError("Store name is required.");
				}

				String tcpnCode = cpnCode.getText().toString();

				// With no code, an image is required: fileUri must be set and must decode to a
				// bitmap, which is kept in photo.
				if (tcpnCode == null || "".equals(tcpnCode)) {
					if (fileUri == null) {
						errorFound = true;
						cpnCode.setError("Either coupon code (or) image required.");
					} else {
						photo = BitmapFactory.decodeFile(fileUri.getPath());
						if (photo == null) {
							errorFound = true;
							cpnCode.setError("Either coupon code (or) image required.");
						}
					}
				}

				if (!errorFound) {
					// The task reads every field itself, so the argument is unused.
					new AddCouponpageTask().execute(new String[] { "" });
				}
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera app may run while this activity is destroyed; saving fileUri lets
		// onActivityResult still find the captured file.
		outState.putParcelable("file_uri", fileUri);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		fileUri = savedInstanceState.getParcelable("file_uri");
	}

	@Override
	public void onBackPressed() {
		// Frees the bitmap, then starts the home screen as a new activity rather than returning to
		// the previous one.
		if (photo != null) {
			photo.recycle();
		}
		Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		startActivity(intent);
	}

	public Uri getOutputMediaFileUri(int type) {
		File mediaFile = getOutputMediaFile(type);
		return mediaFile == null ? null : Uri.fromFile(mediaFile);
	}

	private static File getOutputMediaFile(int type) {
		File mediaFile = null;
		// Every file already in the directory is deleted before a new name is made, so earlier
		// captures are removed.
		File mediaStorageDir = new File(
				Environment.getExternalStorageDirectory()
						+ "/dcim" + "/" + IMAGE_DIRECTORY_NAME);
		if (mediaStorageDir != null) {
			File[] allFiles = mediaStorageDir.listFiles();
			if (allFiles != null) {
				for (File fileInst : allFiles) {
					fileInst.delete();
				}
			}
		}
		if (!mediaStorageDir.exists()) {
			// A failed mkdirs returns null, which the camera button reports as a storage problem.
			if (!mediaStorageDir.mkdirs()) {
				Log.d(IMAGE_DIRECTORY_NAME, "Oops! Failed create "
						+ IMAGE_DIRECTORY_NAME + " directory");
				return null;
			}
		}

		// Names are IMG_ plus a second-resolution timestamp plus .jpg; any type but
		// MEDIA_TYPE_IMAGE returns null.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
				.format(new Date());

		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp
					+ ".jpg");
		}

		return mediaFile;
	}

	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		// Doubles the factor while halving both sides by it still leaves each above the request.
		// Example: a 4000x3000 image for a 400x300 view gives halves of 2000x1500. Factors 1, 2
		// and 4 pass (500>400 and 375>300 at 4), so it moves to 8 and stops because 250 is not
		// above 400. The image then decodes at 500x375.
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2
			// and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
			System.out.println("FILE URL...." + fileUri);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass only reads the dimensions into options, so the sample size can be
			// chosen before any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fileUri.getPath(), options);
			int height = imageView.getHeight();
			int width = imageView.getWidth();
			// The view's current width and height serve as the requested size, passed in the
			// method's width-then-height order.
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			photo = BitmapFactory.decodeFile(fileUri.getPath(), options);

			imageView.setImageBitmap(photo);
		} else if (requestCode == RESULT_LOAD_IMAGE && resultCode == Activity.RESULT_OK){
			
			if (data != null) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				// Resolves the picked content Uri to a file path through the MediaStore DATA
				// column, because the decoding and the upload work from file paths.
				Cursor cursor = getContentResolver().query(selectedImage,
                        filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(picturePath, options);
				int height = imageView.getHeight();
				int width = imageView.getWidth();
				options.inSampleSize = calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;
				photo = BitmapFactory.decodeFile(picturePath, options);
				imageView.setImageBitmap(photo);
				// The path becomes a Uri whose getPath returns that path, so the add check and the
				// upload treat a gallery pick like a camera file.
				fileUri = picturePath == null ? null : Uri.parse(new File(picturePath).toString());
			}
		} else if (requestCode == CAMERA_REQUEST) {
			// A capture that did not finish clears fileUri, so the add check does not count it as
			// an image.
			fileUri = null;
		}

	}

	public Uri getImageUri(Context inContext, Bitmap inImage) {
		String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage,
				"Title", null);
		return Uri.parse(path);
	}

	private class AddCouponpageTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			// Stored in the activity field so onPostExecute can cancel it.
			progressBar = ProgressDialog.show(AddCouponsActivity.this, "", "Loading......");
		}

		@Override
		protected String doInBackground(String... urls) {
			// Returned only if storeCoupon throws an IOException; onPostExecute then reaches its
			// final else.
			String response = "Unable to retrieve web page. URL may be invalid.";
			try {
				response = storeCoupon();
			} catch (IOException e) {
			}
			return response;
		}

		private String storeCoupon() throws UnsupportedEncodingException {

			HttpParams httpParams = new BasicHttpParams();
			// Limits only connecting, to 15 seconds.
			HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost(EZConstants.URL + "/addcoupon2");

			MultipartEntityBuilder multiPartEntityBuilder = MultipartEntityBuilder.create();
			// The file part is added only when there is an image path. The code and comments
			// always go as plain text parts, even when empty.
			if (fileUri != null) {
				multiPartEntityBuilder.addPart("imageAsFile", new FileBody(new File(fileUri
						.getPath())));
			}
			multiPartEntityBuilder.addPart("userName",
					new StringBody(userName, ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("userID",
					new StringBody(String.valueOf(userID), ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("mobileUID",
					new StringBody(mobileUniqID, ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("storeName",
					new StringBody(storeName.getText().toString(), ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("expiryDate",
					new StringBody(editDate.getText().toString(), ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("catageory", new StringBody("NA",
					ContentType.TEXT_PLAIN));

			multiPartEntityBuilder.addPart("couponCode",
					new StringBody(cpnCode.getText().toString(), ContentType.TEXT_PLAIN));
			multiPartEntityBuilder.addPart("comments",
					new StringBody(cpnDesc.getText().toString(), ContentType.TEXT_PLAIN));
			// Sent as "true" or "false".
			multiPartEntityBuilder.addPart("ispublic", new StringBody(
					String.valueOf(makeCpnPublic.isChecked()), ContentType.TEXT_PLAIN));

			request.setEntity(multiPartEntityBuilder.build());
			HttpResponse result;
			try {
				result = httpclient.execute(request);
				// The body is read before finally shuts the connection manager down.
				return EntityUtils.toString(result.getEntity());
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return "cpexception";
			} catch (IOException e) {
				e.printStackTrace();
				return "ioexception";
			} finally {
				// Runs on every path, including the exception returns.
				httpclient.getConnectionManager().shutdown();
			}

		}

		// if the result is true, then we navigate the user to MyCouponsActivity
		@Override
		protected void onPostExecute(String result) {
			progressBar.cancel();
			// The bitmap is recycled only after a successful store and is kept otherwise.
			if (photo != null && "true".equals(result)) {
				photo.recycle();
			}
			// Only the exact body "true" is success; the two exception markers and any other text
			// each show a failure toast.
			if ("cpexception".equals(result) || "ioexception".equals(result)) {
				Toast.makeText(AddCouponsActivity.this,
						"Failed to store coupon. Try after sometime.", Toast.LENGTH_LONG).show();
			} else if ("true".equals(result)) {
				Toast.makeText(AddCouponsActivity.this, "Succefully stored.",
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent();
				intent.setClass(AddCouponsActivity.this, MyCouponsActivity.class);
				AddCouponsActivity.this.startActivity(intent);
			} else {
				Toast.makeText(AddCouponsActivity.this,
						"Failed to store coupon. Please try after some time.", Toast.LENGTH_LONG)
						.show();
			}
		}
	}
}
