/*
 * Tests for editing a coupon from My coupons. Setup signs in, adds two coupons and opens the list;
 * tick() selects rows, the edit menu item starts the edit form, and the form's update button saves
 * the coupon and starts the list again. The tests cover the saved name showing after a reload, the
 * rules that exactly one coupon is ticked and a store name is given, typed text surviving a
 * cancelled camera trip, an update with a photo after the coupon's fetch brought nothing, and the
 * message shown when the photo folder can't be used.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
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
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditCouponTest {

	/**
	 * The list screen built in setup; tests start the edit form from it and read the intent it
	 * launched.
	 */
	private Activity myCoupons;

	/**
	 * Both coupons are added before the screen is built, so its first load already has both rows,
	 * with Old Store at position 0.
	 */
	@Before
	public void twoCoupons() throws Exception {
		AppTestSupport.freshBackend();
		long me = AppTestSupport.signIn("edituser");
		addCoupon(me, "Old Store", "OLD1");
		addCoupon(me, "Other Store", "OTHER2");
		Intent fromHome = new Intent().putExtra("userName", "edituser").putExtra("userID", me);
		myCoupons = Robolectric.buildActivity(MyCouponsActivity.class, fromHome).setup().get();
	}

	/**
	 * Toggles the checkbox on the row at the given position and expects the list to have two rows;
	 * calling it twice on one row clears the tick again.
	 */
	private void tick(int position) {
		listWithRows(myCoupons, 2).getChildAt(position).findViewById(R.id.cpnCheckbox).performClick();
	}

	@Test
	public void theEditedStoreNameIsSavedAndListed() {
		tick(0);
		shadowOf(myCoupons).clickMenuItem(R.id.edititem);
		// The edit intent is passed as it is to build the form, so whatever the list put in it is
		// what the form uses to load the coupon.
		Intent edit = nextStarted(myCoupons);
		Activity form = Robolectric.buildActivity(EditCouponsActivity.class, edit).setup().get();
		EditText storeName = form.findViewById(R.id.editstoreName);
		// The form fills its fields from a fetch, so the test waits for the old name to appear
		// before editing; text set earlier could be overwritten when the fetch lands.
		waitUntil(() -> "Old Store".equals(storeName.getText().toString()));
		assertEquals("OLD1", ((EditText) form.findViewById(R.id.editCpnCode)).getText().toString());

		storeName.setText("New Store");
		form.findViewById(R.id.updateCpn).performClick();
		// An update ends by starting another screen, and that intent is used to rebuild My coupons
		// and check the stored name.
		Intent back = nextStarted(form);
		assertEquals("Succefully updated.", ShadowToast.getTextOfLatestToast());
		ListView list = listWithRows(Robolectric.buildActivity(MyCouponsActivity.class, back).setup().get(), 2);
		assertTrue(screenText(list).contains("New Store"));
		assertFalse(screenText(list).contains("Old Store"));
	}

	@Test
	public void editNeedsExactlyOneTickedCouponAndAStoreName() {
		// No row is ticked yet, so edit must refuse with a toast.
		shadowOf(myCoupons).clickMenuItem(R.id.edititem);
		assertEquals("Please select at least one coupon.", ShadowToast.getTextOfLatestToast());
		tick(0);
		// Both rows are now ticked, so edit refuses again and starts nothing.
		tick(1);
		shadowOf(myCoupons).clickMenuItem(R.id.edititem);
		assertEquals("Only coupon can be edited.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(myCoupons).getNextStartedActivity());

		// Unticking row 1 leaves only row 0 ticked, so edit now goes through.
		tick(1);
		shadowOf(myCoupons).clickMenuItem(R.id.edititem);
		Activity form = Robolectric.buildActivity(EditCouponsActivity.class, nextStarted(myCoupons)).setup().get();
		EditText storeName = form.findViewById(R.id.editstoreName);
		waitUntil(() -> "Old Store".equals(storeName.getText().toString()));
		// Clearing the record of dialogs means any dialog seen after the click can only come from
		// the update attempt; none appearing shows that the empty name stopped the update before
		// any task began.
		ShadowDialog.reset();
		storeName.setText("");
		form.findViewById(R.id.updateCpn).performClick();
		assertEquals("Store name is required.", storeName.getError().toString());
		assertNull("no update task started", ShadowDialog.getLatestDialog());
	}

	@Test
	public void editsSurviveACancelledCameraAndAreSaved() {
		tick(0);
		shadowOf(myCoupons).clickMenuItem(R.id.edititem);
		ActivityController<EditCouponsActivity> controller = Robolectric.buildActivity(
				EditCouponsActivity.class, nextStarted(myCoupons)).setup();
		Activity form = controller.get();
		EditText storeName = form.findViewById(R.id.editstoreName);
		waitUntil(() -> "Old Store".equals(storeName.getText().toString()));
		storeName.setText("Typed Store");
		form.findViewById(R.id.editCapturePicture).performClick();
		Intent camera = nextStarted(form);
		// Pausing and stopping before the result is delivered, then restarting and resuming, plays
		// out the form going to the background while the camera is open; the typed name must still
		// be in the field afterwards.
		controller.pause().stop();
		// A cancelled result with no data, as when the user backs out of the camera.
		shadowOf(form).receiveResult(camera, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		assertEquals("Typed Store",
				((EditText) form.findViewById(R.id.editstoreName)).getText().toString());

		form.findViewById(R.id.updateCpn).performClick();
		Intent back = nextStarted(form);
		assertEquals("Succefully updated.", ShadowToast.getTextOfLatestToast());
		ListView list = listWithRows(Robolectric.buildActivity(MyCouponsActivity.class, back).setup().get(), 2);
		assertTrue(screenText(list).contains("Typed Store"));
	}

	/** The edit form for a coupon the backend no longer has: its fetch brings no data. */
	private Activity formOfAGoneCoupon() {
		// Only a user name and this coupon id are passed, and the form is built straight from this
		// intent rather than from the list.
		Intent gone = new Intent().putExtra("userName", "edituser").putExtra("selectedCpnId", 987654L);
		Activity form = Robolectric.buildActivity(EditCouponsActivity.class, gone).setup().get();
		// The loading dialog closing marks the end of the fetch; the store name is then set by
		// hand because the fetch filled nothing in.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		((EditText) form.findViewById(R.id.editstoreName)).setText("Some Store");
		return form;
	}

	@Test
	public void anUpdateWithAPhotoAfterAFailedFetchReportsItsResult() throws Exception {
		Activity form = formOfAGoneCoupon();
		form.findViewById(R.id.editCapturePicture).performClick();
		// A photo 8 by 8 in size is supplied after the capture click, so the update has a picture
		// to send.
		AppTestSupport.takePhoto(form, 8, 8);
		form.findViewById(R.id.updateCpn).performClick();
		// The update is expected to fail, and waiting on this toast checks that the failure is
		// reported rather than lost.
		waitUntil(() -> "Failed to update coupon. Please try after some time."
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void captureWithoutStorageSaysSoAndOpensNoCamera() throws Exception {
		Activity form = formOfAGoneCoupon();
		// A plain file named dcim is created in external storage where a photo folder would be
		// expected, so a photo cannot be saved there; createNewFile returning true confirms
		// nothing was at that path before.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "dcim").createNewFile());
		form.findViewById(R.id.editCapturePicture).performClick();
		assertEquals("Unable to save photo. Please check storage.", ShadowToast.getTextOfLatestToast());
		// No camera screen is started after the refusal.
		assertNull(shadowOf(form).getNextStartedActivity());
	}
}
