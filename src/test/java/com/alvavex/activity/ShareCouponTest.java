/*
 * Tests of answering another user's coupon request. The asker is registered and posts a request
 * for Target straight to the backend, while the signed-in sharer adds coupons through the add
 * coupon screen. From the public request list, the sharer opens their own coupons for the
 * requested store and shares one. The shared coupon leaves that list, and after a user switch it
 * counts as an answer on the asker's request screen. Further tests cover a share the server
 * refuses and the empty screen when no requests exist.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.follow;
import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.loadedList;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.post;
import static com.alvavex.activity.AppTestSupport.row;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareCouponTest {

	/**
	 * The signed-in sharer's ID, passed by fromHome and checked on the empty screen.
	 */
	private long userID;

	@Before
	public void signIn() throws Exception {
		AppTestSupport.freshBackend();
		userID = AppTestSupport.signIn("sharer");
	}

	@Test
	public void aCouponForTheRequestedStoreIsSharedAndCountsAsAnAnswer() throws Exception {
		long asker = AppTestSupport.register("asker");
		// Posts the request straight to the backend as name-value pairs, for the asker.
		post("addshoutout", "userID", "" + asker, "storeName", "Target", "comments", "need coupons");
		// The lowercase store name must still match the Target request, while the Walmart coupon
		// must not.
		addCoupon("target", "T10");
		addCoupon("Walmart", "W5");

		// Background work is held so the search text is typed before the requests arrive; the
		// request must still be listed once the latch is released.
		CountDownLatch fetch = AppTestSupport.holdTasks();
		PublicCouponRequestsActivity requests = Robolectric
				.buildActivity(PublicCouponRequestsActivity.class, fromHome()).setup().get();
		// Typed before the requests arrive.
		((EditText) requests.findViewById(R.id.inputSearch)).setText("Tar");
		fetch.countDown();
		ListView list = loadedList(requests, R.id.pubCpnList);
		assertTrue(listText(list).contains("need coupons"));
		row(list, 0).findViewById(R.id.answers).performClick();
		MyCpnsForPubCpnReqActivity mine = follow(requests, MyCpnsForPubCpnReqActivity.class);
		// The requested store name is passed on to the coupons screen.
		assertEquals("Target", mine.getIntent().getStringExtra("storeName"));

		ListView coupons = loadedList(mine, R.id.mycpnsListForShoutOut);
		assertEquals(1, coupons.getAdapter().getCount());
		assertTrue(listText(coupons).contains("target"));
		row(coupons, 0).findViewById(R.id.shareCpn).performClick();
		waitUntil(() -> "Thank you for sharing!".equals(ShadowToast.getTextOfLatestToast()));
		// After the thank-you toast, the shared coupon has left the list.
		assertEquals(0, coupons.getAdapter().getCount());

		// Switches the signed-in user so the asker's own request screen can be opened, here with
		// an empty intent.
		AppTestSupport.switchUser("asker", asker);
		MyCouponRequestsActivity askers = Robolectric.buildActivity(MyCouponRequestsActivity.class,
				new Intent()).setup().get();
		Button answers = row(loadedList(askers, R.id.cpnRequestList), 0).findViewById(R.id.answers);
		// The one shared coupon shows as one answer on the asker's request.
		assertEquals("1 Answer(s)", answers.getText().toString());
	}

	@Test
	public void aShareTheServerRefusesKeepsTheCouponAndSaysSo() throws Exception {
		long asker = AppTestSupport.register("asker");
		post("addshoutout", "userID", "" + asker, "storeName", "Target", "comments", "need coupons");
		addCoupon("Target", "T10");
		// The ID of the first public request the sharer sees, passed as a long extra so this test
		// can open the coupons screen directly.
		String requestID = firstId(post("getPublicShoutOuts", "userID", "" + userID));
		MyCpnsForPubCpnReqActivity mine = Robolectric.buildActivity(MyCpnsForPubCpnReqActivity.class,
				new Intent().putExtra("shoutOutID", Long.parseLong(requestID)).putExtra("storeName", "Target"))
				.setup().get();
		ListView coupons = loadedList(mine, R.id.mycpnsListForShoutOut);
		// The coupon is deleted from another device first.
		post("deletecoupons", "id", firstId(post("myCoupons", "userID", "" + userID)));
		// The count is taken before the click, so the wait ends only on a new toast and not on one
		// shown earlier.
		int toasts = ShadowToast.shownToastCount();
		row(coupons, 0).findViewById(R.id.shareCpn).performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("Something unexpected happened. Please try again.", ShadowToast.getTextOfLatestToast());
		// The refused share leaves the coupon in the list.
		assertEquals(1, coupons.getAdapter().getCount());
	}

	@Test
	public void noPublicRequestsShowTheEmptyScreen() {
		PublicCouponRequestsActivity requests = Robolectric
				.buildActivity(PublicCouponRequestsActivity.class, fromHome()).setup().get();
		Intent empty = nextStarted(requests);
		assertEquals(EmptyPublicCpnReqsActivity.class.getName(), empty.getComponent().getClassName());
		// The empty screen gets the user's ID; a missing extra would give the default of -1 and
		// fail.
		assertEquals(userID, empty.getLongExtra("userID", -1));
	}

	/**
	 * Returns the id of the first object in a JSON array answer.
	 */
	private static String firstId(String json) throws Exception {
		return new JSONArray(json).getJSONObject(0).getString("id");
	}

	private Intent fromHome() {
		return new Intent().putExtra("userName", "sharer").putExtra("userID", userID);
	}

	/** Adds a coupon with a code through the add coupon screen. */
	private void addCoupon(String store, String code) {
		AddCouponsActivity add = Robolectric.buildActivity(AddCouponsActivity.class, fromHome())
				.setup().get();
		((EditText) add.findViewById(R.id.storeName)).setText(store);
		((EditText) add.findViewById(R.id.cpnCode)).setText(code);
		add.findViewById(R.id.addCpn).performClick();
		// Reads the screen the add screen started, which confirms the coupon was saved before the
		// test goes on.
		nextStarted(add);
	}
}
