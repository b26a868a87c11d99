/*
 * Tests the coupon-request screens under Robolectric against a fresh backend stub, with the user
 * "asker" signed in before each test. createRequest fills and submits
 * CreateCouponsRequestActivity, opened as home opens it. The tests then follow into
 * MyCouponRequestsActivity, or set up answers by posting straight to the backend as a second user
 * would. From there they follow the answers button into CouponRequestAnswersActivity and on to
 * ViewEmailActivity.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.follow;
import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.loadedList;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.post;
import static com.alvavex.activity.AppTestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CouponRequestsTest {

	private long userID;

	@Before
	public void signIn() throws Exception {
		AppTestSupport.freshBackend();
		userID = AppTestSupport.signIn("asker");
	}

	@Test
	public void aCreatedRequestIsStoredAndListedInMyCouponRequests() {
		CreateCouponsRequestActivity create = createRequest("Target", "any discount");
		// holdTasks blocks the app's serial task executor, so the requests fetch waits until the
		// filter text below has been typed.
		CountDownLatch fetch = AppTestSupport.holdTasks();
		MyCouponRequestsActivity mine = follow(create, MyCouponRequestsActivity.class);
		assertEquals("Succefully stored.", ShadowToast.getTextOfLatestToast());
		// Typed before the requests arrive.
		((EditText) mine.findViewById(R.id.inputSearch)).setText("Tar");
		fetch.countDown();

		// The request arrives after "Tar" was typed and must still be listed as the one row.
		ListView list = loadedList(mine, R.id.cpnRequestList);
		assertEquals(1, list.getAdapter().getCount());
		String shown = listText(list);
		assertTrue(shown, shown.contains("Target") && shown.contains("any discount"));
		// No coupon is attached yet, so the row's button counts none.
		assertEquals("0 Answer(s)",
				((Button) row(list, 0).findViewById(R.id.answers)).getText().toString());
	}

	@Test
	public void theStoreNameIsRequired() {
		CreateCouponsRequestActivity create = createRequest("", "any discount");
		assertEquals("Store name is required.",
				String.valueOf(((EditText) create.findViewById(R.id.editStoreName)).getError()));
		// With no store name, no progress dialog is shown, so nothing is sent.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
	}

	@Test
	public void theAnswersButtonListsTheCouponsSharedWithTheRequestAndOpensOne() throws Exception {
		// Waiting for the next screen makes sure the request was stored before the helper looks
		// for it.
		nextStarted(createRequest("Target", "any discount"));
		long helper = AppTestSupport.register("helper");
		post("addcoupon2", "userID", "" + helper, "storeName", "Target", "couponCode", "SAVE10",
				"expiryDate", "12/31/2099", "comments", "10% off");
		String couponID = firstId(post("myCoupons", "userID", "" + helper));
		// The helper sees the asker's request among the public ones, and as the only one it comes
		// first.
		String requestID = firstId(post("getPublicShoutOuts", "userID", "" + helper));
		// Attaching the helper's coupon to the request makes it the request's one answer.
		post("attachCpnToShoutOut", "shoutID", requestID, "couponId", couponID);

		MyCouponRequestsActivity mine = Robolectric.buildActivity(MyCouponRequestsActivity.class,
				fromHome()).setup().get();
		Button answers = row(loadedList(mine, R.id.cpnRequestList), 0).findViewById(R.id.answers);
		assertEquals("1 Answer(s)", answers.getText().toString());
		answers.performClick();
		CouponRequestAnswersActivity shared = follow(mine, CouponRequestAnswersActivity.class);
		// The answers screen receives the request's id as shoutOutID.
		assertEquals(requestID, shared.getIntent().getStringExtra("shoutOutID"));

		ListView list = loadedList(shared, R.id.cpnRequestAnsList);
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(listText(list).contains("10% off"));
		list.performItemClick(row(list, 0), 0, 0);
		Intent open = nextStarted(shared);
		// An answer opens ViewEmailActivity marked as coming from ShoutAnswers, with the coupon
		// id; the default of -1 makes a missing id fail the check.
		assertEquals(ViewEmailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("ShoutAnswers", open.getStringExtra("fromScreen"));
		assertEquals(Long.parseLong(couponID), open.getLongExtra("selectedCpnId", -1));
	}

	@Test
	public void noRequestsShowTheEmptyScreen() {
		MyCouponRequestsActivity mine = Robolectric.buildActivity(MyCouponRequestsActivity.class,
				fromHome()).setup().get();
		// With no requests stored, the list screen moves on to the empty screen.
		assertEquals(EmptyMyCpnReqsActivity.class.getName(),
				nextStarted(mine).getComponent().getClassName());
	}

	private Intent fromHome() {
		// The extras home passes: the name and the id the backend assigned.
		return new Intent().putExtra("userName", "asker").putExtra("userID", userID);
	}

	/** Fills in and sends the create coupon request screen, opened as home opens it. */
	private CreateCouponsRequestActivity createRequest(String store, String comments) {
		CreateCouponsRequestActivity create = Robolectric
				.buildActivity(CreateCouponsRequestActivity.class, fromHome()).setup().get();
		((EditText) create.findViewById(R.id.editStoreName)).setText(store);
		((EditText) create.findViewById(R.id.editComments)).setText(comments);
		// This only clicks; callers wait for whatever the click starts.
		create.findViewById(R.id.addCpn).performClick();
		return create;
	}

	private static String firstId(String json) throws Exception {
		// Takes the id of the array's first element; an empty array throws JSONException.
		return new JSONArray(json).getJSONObject(0).getString("id");
	}
}
