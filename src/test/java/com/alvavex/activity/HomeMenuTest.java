/*
 * Walks every row of the home screen's expandable menu from the MENU table, once as a signed-in
 * user and once as a guest. open() expands the row's group, checks its label, clicks it and
 * returns the screen it started. A signed-in user reaches the row's own screen with name and id
 * attached; a guest reaches the not-logged-in screen, which shows the row's picture and leads on
 * to social login. It also checks that Back from a friends screen returns home with the friends
 * group open.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The home screen's menu: a signed-in user opens the screens, a guest is asked to sign up. */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

	/**
	 * Group, child, the row's text, its screen, and for a guest: the menu item and its picture (the
	 * friends items have neither).
	 */
	private static final Object[][] MENU = {
			{ 0, 0, "Add coupon", AddCouponsActivity.class, "ADDCPN", R.drawable.addcpn },
			{ 0, 1, "My coupons", MyCouponsActivity.class, "MYCPNS", R.drawable.mycpns },
			{ 0, 2, "Promotions", MyPromotionsActivity.class, "MYPROMOTIONS", R.drawable.promotions },
			{ 1, 0, "Create coupon request", CreateCouponsRequestActivity.class, "CREATECPNREQ",
					R.drawable.create_reqs },
			{ 1, 1, "My coupon request", MyCouponRequestsActivity.class, "MYCPNREQ",
					R.drawable.mycpnsreq },
			{ 1, 2, "Public coupon request", PublicCouponRequestsActivity.class, "PUBCPNREQ",
					R.drawable.pubcpnreqs },
			{ 2, 0, "Add Friend", AddFriendsActivity.class, null, null },
			{ 2, 1, "My Friends", MyFriendsActivity.class, null, null },
			{ 2, 2, "Pending Friend Request", PendingRequestActivity.class, null, null },
			{ 3, 0, "Add receipt", AddRecieptssActivity.class, "ADDRECIEPT", R.drawable.addreciept },
			{ 3, 1, "My receipts", MyRecieptssActivity.class, "MYRECIEPTS", R.drawable.myreciepts } };

	/**
	 * Only resets the backend: the signed-in test signs in by itself, while the guest test relies
	 * on nobody being signed in after the reset.
	 */
	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	/** Expands the item's group as a user does, checks the row's text and clicks it. */
	private static Intent open(MyCouponsHomeActivity home, Object[] item) {
		ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.lvExp);
		int group = (Integer) item[0];
		menu.expandGroup(group);
		// Turns group and child into a position among the rows shown; for example, with group 0
		// expanded and its three children, child (0, 2) sits at flat position 3, right after the
		// group header at 0.
		int flat = menu.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, (Integer) item[1]));
		// Lays out the list's children so getChildAt can return the row; the flat position is
		// shifted by the first visible position because getChildAt counts only rows on screen.
		shadowOf(menu).populateItems();
		View row = menu.getChildAt(flat - menu.getFirstVisiblePosition());
		assertEquals(item[2], screenText(row).trim());
		// The row's id from getItemIdAtPosition is passed along so the click reaches the listener
		// as a real tap would.
		menu.performItemClick(row, flat, menu.getItemIdAtPosition(flat));
		return nextStarted(home);
	}

	@Test
	public void aSignedInUserOpensEachScreen() throws Exception {
		long id = AppTestSupport.signIn("menuuser1");
		MyCouponsHomeActivity home = Robolectric.buildActivity(MyCouponsHomeActivity.class).setup()
				.get();
		String shown = screenText(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains("menuuser1@app.example"));
		assertEquals(View.VISIBLE, home.findViewById(R.id.inviteFriend).getVisibility());
		// Every item is opened from the same home screen; groups expanded earlier stay open, which
		// open() copes with by computing each flat position afresh.
		for (Object[] item : MENU) {
			Intent next = open(home, item);
			assertEquals(((Class<?>) item[3]).getName(), next.getComponent().getClassName());
			assertEquals("menuuser1", next.getStringExtra("userName"));
			assertEquals(id, next.getLongExtra("userID", 0));
		}

		// A friends screen's Back opens the home screen with its group expanded.
		AddFriendsActivity friends = Robolectric.buildActivity(AddFriendsActivity.class).setup().get();
		// Back on a friends screen starts home, and that intent builds a new home screen that
		// should arrive with the friends group, index 2, expanded.
		friends.onBackPressed();
		home = Robolectric.buildActivity(MyCouponsHomeActivity.class, nextStarted(friends)).setup()
				.get();
		ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.lvExp);
		assertTrue(menu.isGroupExpanded(2));
		assertEquals("Manage Friends", menu.getExpandableListAdapter().getGroup(2));
	}

	@Test
	public void aGuestIsShownWhatEachItemDoesAndAskedToSignUp() {
		MyCouponsHomeActivity home = Robolectric.buildActivity(MyCouponsHomeActivity.class).setup()
				.get();
		String shown = screenText(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Welcome Guest!") && !shown.contains("@app.example"));
		// The same loop for a guest: every row, the friends rows included, must lead to the
		// not-logged-in screen.
		for (Object[] item : MENU) {
			Intent next = open(home, item);
			assertEquals(NotLoggedInActivity.class.getName(), next.getComponent().getClassName());
			// The row's tag travels in fromMenuItem; friends rows have null in the table, so for
			// them the extra must be absent.
			assertEquals(item[4], next.getStringExtra("fromMenuItem"));

			NotLoggedInActivity notYet = Robolectric.buildActivity(NotLoggedInActivity.class, next)
					.setup().get();
			ImageView picture = (ImageView) notYet.findViewById(R.id.imageviewMain);
			Drawable drawn = picture.getDrawable();
			// The picture must come from the row's drawable; for friends rows both the expected
			// resource and the drawable must be null.
			assertEquals(String.valueOf(item[4]), item[5],
					drawn == null ? null : shadowOf(drawn).getCreatedFromResId());
			notYet.findViewById(R.id.regSelectionButton).performClick();
			assertEquals(SocialLoginActivity.class.getName(),
					nextStarted(notYet).getComponent().getClassName());
		}
	}
}
