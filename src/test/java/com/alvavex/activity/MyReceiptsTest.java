/*
 * Robolectric tests that drive the receipt screens end to end against a fresh backend. Each test
 * signs in a user whose ID goes into every intent, adds receipts through the add receipt screen,
 * and then opens the list screen to search, tick, delete, edit or view a photo. Lifecycle steps
 * run through ActivityController. They check that ticks are dropped when the list reloads, that
 * edits and the photo survive a camera round trip, and that a recreated edit screen takes a late
 * result without throwing. Holding background tasks on a latch lets a test type a search before
 * the list has arrived.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.follow;
import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.loadedList;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.row;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyReceiptsTest {

	/**
	 * Set before each test by signIn, and put into every intent by fromHome so each screen acts
	 * for this user.
	 */
	private long userID;

	@Before
	public void signIn() throws Exception {
		// The backend is reset before signing in, so receipts from earlier tests cannot change
		// exact counts such as the 2 checked below.
		AppTestSupport.freshBackend();
		userID = AppTestSupport.signIn("shopper");
	}

	@Test
	public void receiptsAreListedSearchedByStoreAndDeleted() throws Exception {
		addReceipt("Target");
		addReceipt("Walmart");
		MyRecieptssActivity receipts = openMyReceipts();
		ListView list = loadedList(receipts, R.id.listView1);
		// Both added receipts are listed before any filter is applied.
		assertEquals(2, list.getAdapter().getCount());

		EditText search = receipts.findViewById(R.id.inputSearch);
		// The lowercase text "tar" still matches "Target" but not "Walmart", so the count drops
		// from 2 to 1.
		search.setText("tar");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(listText(list).contains("Target"));
		// Clearing the search brings back both rows before the tick, so the row index below refers
		// to the full list.
		search.setText("");
		waitUntil(() -> list.getAdapter().getCount() == 2);

		// Row 0 holds Target here: after the delete, the check below finds Target gone and Walmart
		// kept.
		row(list, 0).findViewById(R.id.recCheckbox).performClick();
		shadowOf(receipts).clickMenuItem(R.id.deleteitem);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// A freshly built screen reloads from the backend, so this proves the deletion was stored
		// and not only taken out of the adapter.
		String left = listText(loadedList(openMyReceipts(), R.id.listView1));
		assertTrue(left, left.contains("Walmart") && !left.contains("Target"));
	}

	@Test
	public void theEditScreenLoadsTheReceiptAndSavesTheChange() throws Exception {
		addReceipt("Target");
		MyRecieptssActivity receipts = openMyReceipts();
		// The only row is ticked before Edit, so the edit screen opens on the Target receipt.
		row(loadedList(receipts, R.id.listView1), 0).findViewById(R.id.recCheckbox).performClick();
		shadowOf(receipts).clickMenuItem(R.id.edititem);
		EditRecieptsActivity edit = follow(receipts, EditRecieptsActivity.class);
		EditText store = edit.findViewById(R.id.editstoreName);
		// The fields fill in after the screen appears, so the test waits for the store name before
		// it reads the loaded date and keeps it for later.
		waitUntil(() -> store.getText().toString().equals("Target"));
		EditText date = edit.findViewById(R.id.editCpnDate);
		String loaded = date.getText().toString();

		// Tomorrow's date is refused; the loaded date is kept.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		date.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(tomorrow.getTime()));
		edit.findViewById(R.id.updateReceipt).performClick();
		assertEquals("Date should be today or before today.",
				((TextView) edit.findViewById(R.id.txtErrMsg)).getText().toString());
		// Putting the loaded date back makes the second click valid, so the changed store name is
		// the only edit that gets saved.
		date.setText(loaded);
		store.setText("Target North");
		edit.findViewById(R.id.updateReceipt).performClick();
		// A successful update starts the list screen again, and that new list must show the
		// renamed store.
		MyRecieptssActivity after = follow(edit, MyRecieptssActivity.class);
		assertEquals("Succefully updated.", ShadowToast.getTextOfLatestToast());
		assertTrue(listText(loadedList(after, R.id.listView1)).contains("Target North"));
	}

	@Test
	public void aTickKeptThroughTheFilterIsClearedWhenTheListReloads() throws Exception {
		addReceipt("Target");
		addReceipt("Walmart");
		// The controller is kept so the same screen instance can be paused and resumed later.
		ActivityController<MyRecieptssActivity> controller = Robolectric.buildActivity(
				MyRecieptssActivity.class, fromHome()).setup();
		MyRecieptssActivity receipts = controller.get();
		ListView list = loadedList(receipts, R.id.listView1);
		EditText search = receipts.findViewById(R.id.inputSearch);
		// While the filter shows only Walmart, that row is at index 0. After the filter is cleared
		// it moves to index 1 and is still ticked, so the tick stays with the receipt and not with
		// the row position.
		search.setText("wal");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		row(list, 0).findViewById(R.id.recCheckbox).performClick();
		search.setText("");
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertTrue(((CheckBox) row(list, 1).findViewById(R.id.recCheckbox)).isChecked());

		// back from another screen: the list comes again, unticked, and nothing is selected
		controller.pause().resume();
		ListView reloaded = loadedList(receipts, R.id.listView1);
		assertFalse(((CheckBox) row(reloaded, 1).findViewById(R.id.recCheckbox)).isChecked());
		shadowOf(receipts).clickMenuItem(R.id.deleteitem);
		assertEquals("Please select at least one coupon.", ShadowToast.getTextOfLatestToast());
		// A fresh screen still lists both receipts, so the refused delete removed nothing.
		assertEquals(2, loadedList(openMyReceipts(), R.id.listView1).getAdapter().getCount());
	}

	@Test
	public void editsAndThePhotoSurviveTheCameraAndARecreatedScreenDoesNotFail() throws Exception {
		addReceipt("Target");
		MyRecieptssActivity receipts = openMyReceipts();
		row(loadedList(receipts, R.id.listView1), 0).findViewById(R.id.recCheckbox).performClick();
		shadowOf(receipts).clickMenuItem(R.id.edititem);
		// The edit screen is built from the intent that the list screen started, and is kept in a
		// controller so it can be stopped and restarted around the camera.
		ActivityController<EditRecieptsActivity> controller = Robolectric.buildActivity(
				EditRecieptsActivity.class, nextStarted(receipts)).setup();
		EditRecieptsActivity edit = controller.get();
		EditText store = edit.findViewById(R.id.editstoreName);
		waitUntil(() -> store.getText().toString().equals("Target"));
		store.setText("Target North");
		edit.findViewById(R.id.editCapturePicture).performClick();
		// The screen is stopped while the camera covers it. The 40 by 30 photo is delivered, and
		// then the screen restarts and resumes.
		controller.pause().stop();
		AppTestSupport.takePhoto(edit, 40, 30);
		controller.restart().resume();
		// The fields are read only after the latest dialog has closed.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		EditText shown = edit.findViewById(R.id.editstoreName);
		// The store name typed before the camera is still shown, and the preview now holds an
		// image.
		assertEquals("Target North", shown.getText().toString());
		assertTrue(((ImageView) edit.findViewById(R.id.editimgPreview)).getDrawable() != null);

		// the system recreates the screen while the camera runs
		edit.findViewById(R.id.editCapturePicture).performClick();
		// After recreate, controller.get() returns the new instance. It gets a result with code
		// 1888, RESULT_OK and null data, and the test passes as long as that throws nothing.
		controller.recreate();
		shadowOf(controller.get()).callOnActivityResult(1888, Activity.RESULT_OK, null);
	}

	@Test
	public void aRowOpensTheReceiptsPhoto() throws Exception {
		addReceipt("Target");
		MyRecieptssActivity receipts = openMyReceipts();
		ListView list = loadedList(receipts, R.id.listView1);
		// A row click opens the photo viewer and passes "MyReciepts" in the fromScreen extra.
		list.performItemClick(row(list, 0), 0, 0);
		ViewCpnImgActivity view = follow(receipts, ViewCpnImgActivity.class);
		assertEquals("MyReciepts", view.getIntent().getStringExtra("fromScreen"));

		ImageView image = view.findViewById(R.id.cpnImage);
		// The image appears after the viewer opens, and its bitmap must match the 40 by 30 size of
		// the photo taken in addReceipt.
		waitUntil(() -> image.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		assertEquals(30, shown.getHeight());
	}

	@Test
	public void noReceiptsShowTheEmptyScreen() {
		// Background work waits on the latch, so the search text below is set before any list
		// exists. Counting the latch down then lets the empty result arrive.
		CountDownLatch fetch = AppTestSupport.holdTasks();
		MyRecieptssActivity receipts = openMyReceipts();
		// typed before the list has come
		((EditText) receipts.findViewById(R.id.inputSearch)).setText("Tar");
		fetch.countDown();
		// With no receipts, the screen starts the empty screen even though a search was typed
		// early.
		assertEquals(EmptyMyReceiptsActivity.class.getName(),
				nextStarted(receipts).getComponent().getClassName());
	}

	private Intent fromHome() {
		return new Intent().putExtra("userName", "shopper").putExtra("userID", userID);
	}

	private MyRecieptssActivity openMyReceipts() {
		return Robolectric.buildActivity(MyRecieptssActivity.class, fromHome()).setup().get();
	}

	/** Adds a receipt of today with a 40x30 photo through the add receipt screen. */
	private void addReceipt(String storeName) throws Exception {
		// Fills in only the store name and a photo, and leaves the form's date as it is. The test
		// expects the add screen to start another screen once the receipt is saved.
		AddRecieptssActivity add = Robolectric.buildActivity(AddRecieptssActivity.class, fromHome())
				.setup().get();
		((EditText) add.findViewById(R.id.editstoreName)).setText(storeName);
		add.findViewById(R.id.editCapturePicture).performClick();
		AppTestSupport.takePhoto(add, 40, 30);
		add.findViewById(R.id.addReceipt).performClick();
		// Reading the screen that the add screen started confirms the save went through before the
		// caller continues.
		nextStarted(add);
	}
}
