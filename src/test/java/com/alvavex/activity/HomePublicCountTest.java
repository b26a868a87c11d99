/*
 * Checks the public coupon count on the home screen, both for coupons added straight to the
 * backend and for one added through the add-coupon form with its public switch pressed.
 * waitForCount builds a new home screen and polls its count label until it shows the expected
 * text.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePublicCountTest {

	private long me;

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		me = AppTestSupport.signIn("homeuser");
	}

	/**
	 * A fresh home screen is built for each check so the count comes from a new fetch; the label
	 * is polled because that fetch ends after setup.
	 */
	private static void waitForCount(String text) {
		Activity home = Robolectric.buildActivity(MyCouponsHomeActivity.class).setup().get();
		TextView count = home.findViewById(R.id.pCpns);
		waitUntil(() -> text.equals(count.getText().toString()));
	}

	@Test
	public void homeShowsHowManyCouponsArePublic() throws Exception {
		long other = AppTestSupport.register("sharer1");
		addCoupon(other, "Harbor Deli", "DELI5", "ispublic", "true");
		addCoupon(other, "Book Nook", "BOOK2", "ispublic", "true");
		// Added without ispublic, so it stays out of the count: three coupons, two of them public,
		// hence (2).
		addCoupon(other, "Hidden Shop", "HIDE1");
		waitForCount("Public coupons (2)");
	}

	@Test
	public void aCouponAddedAsPublicCounts() {
		Intent fromHome = new Intent().putExtra("userName", "homeuser").putExtra("userID", me);
		AddCouponsActivity add = Robolectric.buildActivity(AddCouponsActivity.class, fromHome).setup().get();
		((EditText) add.findViewById(R.id.storeName)).setText("Corner Cafe");
		((EditText) add.findViewById(R.id.cpnCode)).setText("CAFE10");
		// Makes the coupon public before it is added.
		add.findViewById(R.id.makeCpnPublic).performClick();
		add.findViewById(R.id.addCpn).performClick();
		// The form starting its next screen marks the add as done before the count is checked.
		nextStarted(add);
		waitForCount("Public coupons (1)");
	}
}
