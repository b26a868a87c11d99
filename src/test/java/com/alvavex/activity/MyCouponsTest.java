/*
 * Tests My coupons for a signed-in user on a reset backend: listing and store search, deleting and
 * sharing a ticked coupon, the spam and used buttons with their confirmation dialogs, the jump to
 * the empty screen when there are no coupons, and search typed before the list is shown. open()
 * builds the screen with the user extras that home would pass. Each change is checked again on a
 * freshly opened screen or on the home count, which shows the backend kept it.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest {

	private long me;

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		me = AppTestSupport.signIn("mycpnuser");
	}

	/**
	 * Each call builds a new screen and so starts a new fetch, which is how tests see what the
	 * backend kept.
	 */
	private Activity open() {
		Intent fromHome = new Intent().putExtra("userName", "mycpnuser").putExtra("userID", me);
		return Robolectric.buildActivity(MyCouponsActivity.class, fromHome).setup().get();
	}

	/** My coupons with the user's two coupons listed (Alpha Foods first). */
	private Activity openWithTwoCoupons() throws Exception {
		// Alpha Foods is added first and is expected at row 0.
		addCoupon(me, "Alpha Foods", "ALPHA1");
		addCoupon(me, "Beta Books", "BETA2");
		Activity screen = open();
		listWithRows(screen, 2);
		return screen;
	}

	/**
	 * Forces the list to lay out its rows before getChildAt, which returns null for a position
	 * that has not been laid out.
	 */
	private static View row(Activity screen, int position) {
		ListView list = screen.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	/**
	 * Presses the button, then the positive button of the newest alert dialog, which that button
	 * is expected to have opened.
	 */
	private static void clickAndConfirm(View button) {
		button.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listsTheUsersCouponsAndSearchesByStore() throws Exception {
		Activity screen = openWithTwoCoupons();
		ListView list = screen.findViewById(R.id.listView1);
		assertTrue(screenText(list).contains("Alpha Foods"));
		assertTrue(screenText(list).contains("Beta Books"));

		((EditText) screen.findViewById(R.id.inputSearch)).setText("beta");
		// Polled because filtering may finish after setText returns; "beta" matches only Beta
		// Books.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(screenText(row(screen, 0)).contains("Beta Books"));
	}

	@Test
	public void deleteRemovesTheTickedCoupon() throws Exception {
		Activity screen = openWithTwoCoupons();
		// Nothing is ticked, so delete only shows the toast.
		shadowOf(screen).clickMenuItem(R.id.deleteitem);
		assertEquals("Please select at least one coupon.", ShadowToast.getTextOfLatestToast());

		row(screen, 0).findViewById(R.id.cpnCheckbox).performClick();
		shadowOf(screen).clickMenuItem(R.id.deleteitem);
		// The open screen drops to one row, and a screen built afterwards also has one row,
		// without Alpha Foods.
		listWithRows(screen, 1);
		String afterReload = screenText(listWithRows(open(), 1));
		assertFalse(afterReload.contains("Alpha Foods"));
		assertTrue(afterReload.contains("Beta Books"));
	}

	@Test
	public void makePublicSharesTheTickedCoupon() throws Exception {
		Activity screen = openWithTwoCoupons();
		row(screen, 0).findViewById(R.id.cpnCheckbox).performClick();
		shadowOf(screen).clickMenuItem(R.id.makepublicitem);
		// After sharing, the shared row's checkbox is expected to turn INVISIBLE; polling waits
		// for that.
		waitUntil(() -> row(screen, 0).findViewById(R.id.cpnCheckbox).getVisibility() == View.INVISIBLE);

		// Home counting one public coupon confirms the share reached the backend.
		Activity home = Robolectric.buildActivity(MyCouponsHomeActivity.class).setup().get();
		TextView count = home.findViewById(R.id.pCpns);
		waitUntil(() -> "Public coupons (1)".equals(count.getText().toString()));
	}

	@Test
	public void spamRemovesTheRowAndUsedIsAcknowledged() throws Exception {
		Activity screen = openWithTwoCoupons();
		// Marking row 1 as used is acknowledged with a toast; whether the row stays is not
		// checked.
		clickAndConfirm(row(screen, 1).findViewById(R.id.used));
		waitUntil(() -> "Thank you for updating!".equals(ShadowToast.getTextOfLatestToast()));

		// Spam on row 0 removes it both from this list and from a freshly opened one.
		clickAndConfirm(row(screen, 0).findViewById(R.id.spam));
		listWithRows(screen, 1);
		assertFalse(screenText(listWithRows(open(), 1)).contains("Alpha Foods"));
	}

	@Test
	public void noCouponsOpensTheEmptyScreen() {
		// With no coupons added, the screen starts the empty screen by itself.
		assertEquals(EmptyMyCouponsActivity.class.getName(),
				nextStarted(open()).getComponent().getClassName());
	}

	@Test
	public void searchTypedBeforeTheListCameLeavesTheListToLoad() throws Exception {
		addCoupon(me, "Alpha Foods", "ALPHA1");
		Intent fromHome = new Intent().putExtra("userName", "mycpnuser").putExtra("userID", me);
		// The screen is created, started and resumed but not made visible, so "alpha" is typed
		// before the window is shown; visible() then completes setup, and the one coupon, which
		// matches the filter, must still be listed.
		ActivityController<MyCouponsActivity> starting = Robolectric.buildActivity(MyCouponsActivity.class,
				fromHome).create().start().resume();
		((EditText) starting.get().findViewById(R.id.inputSearch)).setText("alpha");
		assertTrue(screenText(listWithRows(starting.visible().get(), 1)).contains("Alpha Foods"));
	}
}
