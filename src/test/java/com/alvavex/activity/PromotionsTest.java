/*
 * Tests of the promotions screen, where promotions come from HTML files written into a per-user
 * folder under the support mail directory rather than from the app. Each test resets the backend,
 * signs in "promouser", writes the mails and opens the screen, and listWithRows supplies the list
 * once it has the expected number of rows. The tests cover listing by store, editing a ticked
 * promotion through the coupon edit form, deleting it, clearing ticks on reload, and the switch to
 * the empty screen when there is nothing to show.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

	/**
	 * The ID of the signed-in user, passed as the userID extra by open.
	 */
	private long me;

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		me = AppTestSupport.signIn("promouser");
	}

	/** A store's promotion email arriving at the user's dedicated address. */
	private static void mail(String store) throws Exception {
		// The folder is named after the signed-in user. Each mail's file name and body carry the
		// store name, so the row shown for that mail contains it.
		File folder = new File(AppTestSupport.mailDir, "promouser");
		folder.mkdirs();
		Files.write(new File(folder, store + ".html").toPath(),
				("<html><body>" + store + " sale</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private Activity open() {
		Intent fromHome = new Intent().putExtra("userName", "promouser").putExtra("userID", me);
		return Robolectric.buildActivity(MyPromotionsActivity.class, fromHome).setup().get();
	}

	@Test
	public void aMailedPromotionIsListedByStore() throws Exception {
		mail("Store");
		assertTrue(screenText(listWithRows(open(), 1)).contains("Store"));
	}

	@Test
	public void aTickedPromotionCanBeEditedAndDeleted() throws Exception {
		mail("Deli");
		mail("Store");
		Activity screen = open();
		// Row 1 is the Store mail: the edit form loads "Store", and Deli is the one left after the
		// delete.
		listWithRows(screen, 2).getChildAt(1).findViewById(R.id.cpnCheckbox).performClick();

		shadowOf(screen).clickMenuItem(R.id.edititem);
		Intent edit = nextStarted(screen);
		assertEquals(EditCouponsActivity.class.getName(), edit.getComponent().getClassName());
		// The edit form is told it was opened from the promotions screen through the fromScreen
		// extra "MyPromo".
		assertEquals("MyPromo", edit.getStringExtra("fromScreen"));
		Activity form = Robolectric.buildActivity(EditCouponsActivity.class, edit).setup().get();
		EditText storeName = form.findViewById(R.id.editstoreName);
		// The form fills in after it appears, so the test waits for the store name.
		waitUntil(() -> "Store".equals(storeName.getText().toString()));
		// a mailed promotion has no expiry date, and the form wants one
		EditText date = form.findViewById(R.id.editCpnDate);
		// The first click is made with no date entered, and the error is set on the date field
		// itself.
		form.findViewById(R.id.updateCpn).performClick();
		assertEquals("Please select valid date.", date.getError().toString());
		// A future expiry date is accepted, and saving returns to the promotions screen.
		date.setText("12/31/2030");
		form.findViewById(R.id.updateCpn).performClick();
		assertEquals(MyPromotionsActivity.class.getName(), nextStarted(form).getComponent().getClassName());

		// Delete uses the tick still held by the original screen, which was never reloaded, and
		// removes the Store promotion.
		shadowOf(screen).clickMenuItem(R.id.deleteitem);
		ListView list = listWithRows(screen, 1);
		assertTrue(screenText(list).contains("Deli"));
		// A freshly opened screen also shows only Deli, so the deletion reached the backend.
		assertTrue(screenText(listWithRows(open(), 1)).contains("Deli"));
	}

	@Test
	public void aTickKeptThroughTheFilterIsClearedWhenTheListReloads() throws Exception {
		mail("Deli");
		mail("Store");
		// Built without the userName and userID extras that open adds, yet the list below still
		// shows both mails.
		ActivityController<MyPromotionsActivity> controller = Robolectric.buildActivity(
				MyPromotionsActivity.class).setup();
		Activity screen = controller.get();
		EditText search = screen.findViewById(R.id.inputSearch);
		search.setText("sto");
		// Filtered by "sto", only Store shows, at index 0. Once the filter is cleared it is at
		// index 1 and still ticked.
		listWithRows(screen, 1).getChildAt(0).findViewById(R.id.cpnCheckbox).performClick();
		search.setText("");
		CheckBox store = listWithRows(screen, 2).getChildAt(1).findViewById(R.id.cpnCheckbox);
		assertTrue(store.isChecked());

		// back from another screen: the list comes again, unticked, and nothing is selected
		controller.pause().resume();
		store = listWithRows(screen, 2).getChildAt(1).findViewById(R.id.cpnCheckbox);
		assertFalse(store.isChecked());
		shadowOf(screen).clickMenuItem(R.id.deleteitem);
		assertEquals("Please select at least one coupon.", ShadowToast.getTextOfLatestToast());
		// A fresh screen still has both promotions, so the refused delete removed nothing.
		listWithRows(open(), 2);
	}

	@Test
	public void noPromotionsOpensTheEmptyScreen() {
		CountDownLatch fetch = AppTestSupport.holdTasks();
		Activity screen = open();
		// typed before the list has come
		((EditText) screen.findViewById(R.id.inputSearch)).setText("Deli");
		// Once the held fetch is released after early typing, the screen with no promotions starts
		// the empty screen.
		fetch.countDown();
		assertEquals(EmptyMyPromotionsActivity.class.getName(),
				nextStarted(screen).getComponent().getClassName());
	}
}
