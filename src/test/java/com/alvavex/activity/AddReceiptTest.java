/*
 * Tests AddRecieptssActivity under Robolectric against a fresh backend stub with a signed-in user.
 * A receipt stored with the default date and a camera photo must lead to MyRecieptssActivity
 * listing it. The date and store checks must stop storing and show their messages. pickDate drives
 * the screen's own date picker dialog.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.follow;
import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.loadedList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddReceiptTest {

	private AddRecieptssActivity add;

	@Before
	public void openAddReceipt() throws Exception {
		AppTestSupport.freshBackend();
		long id = AppTestSupport.signIn("shopper");
		add = Robolectric.buildActivity(AddRecieptssActivity.class,
				new Intent().putExtra("userName", "shopper").putExtra("userID", id)).setup().get();
	}

	@Test
	public void aReceiptWithTodaysDateAndAPhotoIsStoredAndListed() throws Exception {
		Calendar today = Calendar.getInstance();
		// The default date is M/D/YYYY with a trailing space; Calendar months start at 0, hence
		// the +1, so month index 2 is written as 3.
		String todayText = (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH)
				+ "/" + today.get(Calendar.YEAR) + " ";
		assertEquals(todayText, ((EditText) add.findViewById(R.id.editCpnDate)).getText().toString());
		((EditText) add.findViewById(R.id.editstoreName)).setText("Target");
		add.findViewById(R.id.editCapturePicture).performClick();
		AppTestSupport.takePhoto(add, 40, 30);
		add.findViewById(R.id.addReceipt).performClick();

		// follow waits for the next started screen, checks that it is MyRecieptssActivity and
		// opens it with that intent.
		MyRecieptssActivity receipts = follow(add, MyRecieptssActivity.class);
		assertEquals("Succefully stored.", ShadowToast.getTextOfLatestToast());
		String shown = listText(loadedList(receipts, R.id.listView1));
		// The trailing space is trimmed, since only the date itself needs to appear in the row
		// text.
		assertTrue(shown, shown.contains(todayText.trim()) && shown.contains("Target"));
	}

	@Test
	public void theDateMustBeWithinTheLastYearAndNotLaterThanTodayAndTheStoreIsRequired() {
		TextView error = add.findViewById(R.id.txtErrMsg);
		EditText store = add.findViewById(R.id.editstoreName);
		store.setText("Target");

		// 372 days back lies past the one-year limit.
		pickDate(-372);
		add.findViewById(R.id.addReceipt).performClick();
		assertEquals("Date should be with in last one year.", error.getText().toString());

		// Tomorrow is later than today.
		pickDate(1);
		add.findViewById(R.id.addReceipt).performClick();
		assertEquals("Date should be today or before today.", error.getText().toString());

		store.setText("");
		add.findViewById(R.id.addReceipt).performClick();
		assertEquals("Store name is required.", String.valueOf(store.getError()));
		// None of the three attempts may have shown a progress dialog, that is, started storing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
	}

	/** Sets the date with the screen's date picker, days from today. */
	private void pickDate(int days) {
		Calendar date = Calendar.getInstance();
		// Calendar.add rolls month and year as needed, so any day count gives a valid date.
		date.add(Calendar.DAY_OF_MONTH, days);
		add.findViewById(R.id.editchangeDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
				date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the positive button posted, so it has taken effect before the next
		// click.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
