/*
 * Follows a user who has no coupons yet: My coupons sends them to the empty screen, which shows
 * their address, and its back button returns home carrying the same user name and id. The user is
 * created inside the test, so the @Before method only resets the backend.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmptyStateTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	@Test
	public void noCouponsYetShowsTheInboxAndLeadsBackHome() throws Exception {
		long id = AppTestSupport.signIn("newcomer1");
		Intent mine = new Intent().putExtra("userName", "newcomer1").putExtra("userID", id);
		MyCouponsActivity coupons = Robolectric.buildActivity(MyCouponsActivity.class, mine).setup()
				.get();
		// With no rows to show, My coupons starts the empty screen by itself, without any click.
		Intent empty = nextStarted(coupons);
		assertEquals(EmptyMyCouponsActivity.class.getName(), empty.getComponent().getClassName());

		// The intent My coupons launched is handed to the empty screen, so the user extras it
		// carries are the ones the screen reads.
		EmptyMyCouponsActivity none = Robolectric.buildActivity(EmptyMyCouponsActivity.class, empty)
				.setup().get();
		String shown = screenText(none.getWindow().getDecorView());
		assertTrue(shown, shown.contains("newcomer1@service.example"));
		none.findViewById(R.id.backtomenu).performClick();
		Intent home = nextStarted(none);
		assertEquals(MyCouponsHomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("newcomer1", home.getStringExtra("userName"));
		// The default of 0 in getLongExtra makes a missing id fail this comparison, unless the id
		// itself were 0.
		assertEquals(id, home.getLongExtra("userID", 0));
	}
}
