package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older public list (CopyOfPublicCouponsActivity): the deals site's deals, from stubs/deals.tsv. */
@RunWith(RobolectricTestRunner.class)
public class DealsListTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		AppTestSupport.signIn("dealuser");
	}

	private static Activity open() {
		return Robolectric.buildActivity(CopyOfPublicCouponsActivity.class).setup().get();
	}

	@Test
	public void listsTheDealsAndSearchesByStore() {
		Activity screen = open();
		ListView list = listWithRows(screen, 4);
		assertTrue(screenText(list).contains("Harbor Grill"));
		assertTrue(screenText(list).contains("Sunrise Bakery"));

		((EditText) screen.findViewById(R.id.inputSearch)).setText("bike");
		waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(screenText(listWithRows(screen, 1)).contains("City Bike Rentals"));
	}

	@Test
	public void aDealMarkedAsSpamLeavesTheList() {
		Activity screen = open();
		listWithRows(screen, 4).getChildAt(0).findViewById(R.id.spam).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(screenText(listWithRows(screen, 3)).contains("Harbor Grill"));
		assertFalse(screenText(listWithRows(open(), 3)).contains("Harbor Grill"));
	}
}
