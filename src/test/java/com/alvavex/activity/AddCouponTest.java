/*
 * Drives AddCouponsActivity under Robolectric against the backend stub from AppTestSupport. Each
 * test starts with a fresh backend and a signed-in user, fills the form, plays the camera or
 * gallery by feeding activity results back, and clicks store. Successful stores are followed into
 * MyCouponsActivity through the intent the screen started, and its list is checked. Failures are
 * checked through field errors, toasts and the absence of a started task or camera.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCouponTest {

	private AddCouponsActivity add;

	@Before
	public void openFromHome() throws Exception {
		AppTestSupport.freshBackend();
		long me = AppTestSupport.signIn("adduser1");
		// The extras are those home passes, and the userID is the one the backend assigned.
		Intent fromHome = new Intent().putExtra("userName", "adduser1").putExtra("userID", me);
		add = Robolectric.buildActivity(AddCouponsActivity.class, fromHome).setup().get();
	}

	private void type(int field, String text) {
		((EditText) add.findViewById(field)).setText(text);
	}

	/** Stores the form and opens My coupons as the app does after "Succefully stored.". */
	private Activity storeAndOpenMyCoupons() {
		add.findViewById(R.id.addCpn).performClick();
		// nextStarted runs the main looper until the store task ends and the next screen is
		// started, so the toast can be checked after it.
		Intent next = nextStarted(add);
		assertEquals("Succefully stored.", ShadowToast.getTextOfLatestToast());
		assertEquals(MyCouponsActivity.class.getName(), next.getComponent().getClassName());
		// Building from the started intent gives My coupons the extras the add screen put in it.
		return Robolectric.buildActivity(MyCouponsActivity.class, next).setup().get();
	}

	@Test
	public void aCouponByCodeIsStoredAndListed() {
		type(R.id.storeName, "Corner Cafe");
		type(R.id.cpnCode, "CAFE10");
		ListView list = listWithRows(storeAndOpenMyCoupons(), 1);
		assertTrue(screenText(list).contains("Corner Cafe"));
	}

	@Test
	public void aPhotoFromTheCameraMakesAnImageCoupon() throws Exception {
		type(R.id.storeName, "Photo Mart");
		add.findViewById(R.id.btnCapturePicture).performClick();
		// takePhoto writes an 8x8 JPEG where the capture intent's EXTRA_OUTPUT points and returns
		// RESULT_OK.
		AppTestSupport.takePhoto(add, 8, 8);

		Activity myCoupons = storeAndOpenMyCoupons();
		ListView list = listWithRows(myCoupons, 1);
		// A coupon stored with an image opens ViewCpnImgActivity from its row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ViewCpnImgActivity.class.getName(),
				nextStarted(myCoupons).getComponent().getClassName());
	}

	@Test
	public void storeNameAndCodeOrImageAreRequired() {
		type(R.id.cpnCode, "NOSTORE");
		add.findViewById(R.id.addCpn).performClick();
		assertEquals("Store name is required.",
				((EditText) add.findViewById(R.id.storeName)).getError().toString());

		type(R.id.storeName, "Corner Cafe");
		type(R.id.cpnCode, "");
		add.findViewById(R.id.addCpn).performClick();
		assertEquals("Either coupon code (or) image required.",
				((EditText) add.findViewById(R.id.cpnCode)).getError().toString());
		// No dialog at all was shown, so neither attempt started storing.
		assertNull("no store task started", ShadowDialog.getLatestDialog());
	}

	private Bitmap shownPhoto() {
		return ((BitmapDrawable) ((ImageView) add.findViewById(R.id.imgPreview)).getDrawable()).getBitmap();
	}

	/** Plays the gallery: the picked image's row has this file path (null: the provider gives none). */
	private void pickFromGallery(String path) {
		add.findViewById(R.id.btnLoadPicture).performClick();
		Intent pick = nextStarted(add);
		// nanoTime makes each pick's URI new, so a second pick does not reach the first pick's
		// cursor.
		Uri picked = Uri.parse("content://gallery.test/images/" + System.nanoTime());
		RoboCursor row = new RoboCursor();
		row.setColumnNames(Collections.singletonList("_data"));
		row.setResults(new Object[][] {{path}});
		shadowOf(add.getContentResolver()).setCursor(picked, row);
		shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	@Test
	public void aLargeCameraPhotoIsShownScaledDownAndStaysShownWhenStoringFails() throws Exception {
		// The backend never registered this user id, so storing is expected to fail.
		Intent unknownUser = new Intent().putExtra("userName", "gone1").putExtra("userID", 987654L);
		add = Robolectric.buildActivity(AddCouponsActivity.class, unknownUser).setup().get();
		type(R.id.storeName, "Photo Mart");
		type(R.id.cpnCode, "PM5");
		add.findViewById(R.id.btnCapturePicture).performClick();
		AppTestSupport.takePhoto(add, 2000, 1500);
		// The photo is 2000 pixels wide but must be shown below 1000 pixels wide, so it is scaled
		// down.
		assertTrue(shownPhoto().getWidth() < 1000);

		add.findViewById(R.id.addCpn).performClick();
		waitUntil(() -> "Failed to store coupon. Please try after some time."
				.equals(ShadowToast.getTextOfLatestToast()));
		// After the failed store, the bitmap in the preview must not have been recycled.
		assertFalse("the photo on screen is still drawable", shownPhoto().isRecycled());
	}

	@Test
	public void aGalleryImageIsShownScaledDownAndOneWithoutAPathIsNotAttached() throws Exception {
		File big = new File(add.getCacheDir(), "big.jpg");
		try (OutputStream out = new FileOutputStream(big)) {
			Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		pickFromGallery(big.getPath());
		assertTrue(shownPhoto().getWidth() < 1000);

		// This pick's row has a null path; with no code typed, the code error shows that no image
		// counts as attached.
		pickFromGallery(null);
		type(R.id.storeName, "Corner Cafe");
		add.findViewById(R.id.addCpn).performClick();
		assertEquals("Either coupon code (or) image required.",
				((EditText) add.findViewById(R.id.cpnCode)).getError().toString());
	}

	@Test
	public void aCancelledCameraLeavesACodeCouponToBeStored() {
		add.findViewById(R.id.btnCapturePicture).performClick();
		// A cancelled camera returns no data intent.
		shadowOf(add).receiveResult(nextStarted(add), Activity.RESULT_CANCELED, null);
		type(R.id.storeName, "Corner Cafe");
		type(R.id.cpnCode, "CAFE10");
		assertTrue(screenText(listWithRows(storeAndOpenMyCoupons(), 1)).contains("Corner Cafe"));
	}

	@Test
	public void captureWithoutStorageSaysSoAndOpensNoCamera() throws Exception {
		// A plain file named dcim now takes that name in external storage; with it there, capture
		// must report the storage problem and start nothing.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dcim").createNewFile());
		add.findViewById(R.id.btnCapturePicture).performClick();
		assertEquals("Unable to save photo. Please check storage.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
