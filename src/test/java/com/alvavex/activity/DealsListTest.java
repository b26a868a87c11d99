/*
 * Robolectric tests that drive the older public deals list against a freshly reset backend with a
 * signed-in user. The list loads four deals, filters them by store as the search text changes,
 * opens a deal when it is tapped, and drops a deal once spam is confirmed. Each test builds its
 * own screen through open(), and the reset in backend() runs before every test, so no test sees
 * another test's spam mark.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The older public list (CopyOfPublicCouponsActivity): the deals site's deals, from stubs/deals.tsv. */
@RunWith(RobolectricTestRunner.class)
public class DealsListTest {

	/**
	 * Runs before every test: it resets the backend first and then signs in, so each test starts
	 * with the same deals and the same user.
	 */
	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		AppTestSupport.signIn("dealuser");
	}

	/**
	 * setup() takes the screen through create, start, resume and visible, so its fetch has begun
	 * by the time a test looks at the screen.
	 */
	private static Activity open() {
		return Robolectric.buildActivity(CopyOfPublicCouponsActivity.class).setup().get();
	}

	@Test
	public void listsTheDealsAndSearchesByStore() {
		// Background tasks are held until this latch is counted down, so the search text below is
		// typed while the fetch is still pending.
		CountDownLatch fetch = AppTestSupport.holdTasks();
		Activity screen = open();
		// Typed before the deals arrive.
		((EditText) screen.findViewById(R.id.inputSearch)).setText("b");
		fetch.countDown();
		// Four rows are expected once the fetch is released, with both named stores among them.
		ListView list = listWithRows(screen, 4);
		assertTrue(screenText(list).contains("Harbor Grill"));
		assertTrue(screenText(list).contains("Sunrise Bakery"));

		((EditText) screen.findViewById(R.id.inputSearch)).setText("bike");
		// The row count is polled rather than read once, because the filtered rows may not be in
		// place when setText returns; "bike" should leave one row.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(screenText(listWithRows(screen, 1)).contains("City Bike Rentals"));
	}

	@Test
	public void aTappedDealOpensAndLeavesNoSpinner() {
		Activity screen = open();
		ListView list = listWithRows(screen, 4);
		// Tapping row 0 should start the email view screen.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ViewEmailActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		// Every dialog shown so far must be closed again, so a progress spinner left open after
		// the tap fails the test.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void aDealMarkedAsSpamLeavesTheList() {
		Activity screen = open();
		listWithRows(screen, 4).getChildAt(0).findViewById(R.id.spam).performClick();
		// The spam button raises a confirmation, and pressing its positive button is what removes
		// the deal.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(screenText(listWithRows(screen, 3)).contains("Harbor Grill"));
		// A second, freshly built screen also shows three rows, which checks that the removal is
		// kept by the backend and not only in this screen's list.
		assertFalse(screenText(listWithRows(open(), 3)).contains("Harbor Grill"));
	}
}
