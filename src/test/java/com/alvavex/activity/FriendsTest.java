/*
 * Tests friend requests between users on a reset backend, with alice signed in and bob registered
 * before each test. One test sends a request through the search screen, one seeds requests by
 * posting to the backend and then accepts and rejects them from the pending list, and one closes
 * My friends while its load is held. switchUser changes which user the screens act for, while
 * circle() and rowOf() read lists back as text or find a row by name.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.loadedList;
import static com.alvavex.activity.AppTestSupport.post;
import static com.alvavex.activity.AppTestSupport.row;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

	private long alice;
	private long bob;

	@Before
	public void users() throws Exception {
		AppTestSupport.freshBackend();
		alice = AppTestSupport.signIn("alice");
		// bob is only registered, not signed in, so the screens keep acting for alice until
		// switchUser is called.
		bob = AppTestSupport.register("bob");
	}

	@Test
	public void addedUsersGetAPendingFriendRequest() {
		AddFriendsActivity addFriends = Robolectric.setupActivity(AddFriendsActivity.class);
		((EditText) addFriends.findViewById(R.id.inputSearch)).setText("bob");
		addFriends.findViewById(R.id.search).performClick();
		ListView found = loadedList(addFriends, R.id.userList);
		// Ticks the first search result before the add item is chosen from the menu.
		row(found, 0).findViewById(R.id.userCheckBox).performClick();
		shadowOf(addFriends).clickMenuItem(R.id.addFriends);
		// The results list is expected to empty once the request is sent; waiting for that lets
		// the request finish before bob's view is checked.
		waitUntil(() -> found.getAdapter().getCount() == 0);

		AppTestSupport.switchUser("bob", bob);
		PendingRequestActivity pending = Robolectric.setupActivity(PendingRequestActivity.class);
		// The expected text has one name per line, each followed by a newline.
		assertEquals("alice\n", listText(loadedList(pending, R.id.userList)));
	}

	@Test
	public void acceptedAndRejectedRequestsLeavePendingAndShowTheirStateInBothCircles()
			throws Exception {
		long carol = AppTestSupport.register("carol");
		// Requests are seeded directly through the backend's addFriendsToCircle call, with bob and
		// carol each naming alice, so no search screen is needed.
		post("addFriendsToCircle", "userID", "" + bob, "friendsIDs", "" + alice);
		post("addFriendsToCircle", "userID", "" + carol, "friendsIDs", "" + alice);

		PendingRequestActivity pending = Robolectric.setupActivity(PendingRequestActivity.class);
		ListView list = loadedList(pending, R.id.userList);
		assertEquals("bob\ncarol\n", listText(list));
		rowOf(list, "bob").findViewById(R.id.accept).performClick();
		// Each action removes its row, and the count is polled because the update completes later.
		waitUntil(() -> list.getAdapter().getCount() == 1);
		rowOf(list, "carol").findViewById(R.id.reject).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 0);

		// In alice's circle each friend shows a name line and then a state line, in this order.
		assertEquals("bob\naccepted\ncarol\nrejected\n", circle());
		AppTestSupport.switchUser("bob", bob);
		// bob's own circle shows alice as accepted too, so accepting changes both sides.
		assertEquals("alice\naccepted\n", circle());
	}

	@Test
	public void leavingWhileTheCircleLoadsClosesTheDialog() throws Exception {
		// Background work is held, so the loading dialog is still showing when the screen is torn
		// down.
		CountDownLatch fetch = AppTestSupport.holdTasks();
		ActivityController<MyFriendsActivity> controller = Robolectric.buildActivity(
				MyFriendsActivity.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Destroying the screen must dismiss its dialog even though the fetch has not ended.
		controller.pause().stop().destroy();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the fetch then ends on the closed screen
		fetch.countDown();
		// The released fetch is run to its end within this test, so its late result reaches the
		// destroyed screen here.
		AppTestSupport.finishTasks();
	}

	/** The signed-in user's circle as My friends shows it: name and state per row. */
	private static String circle() {
		MyFriendsActivity friends = Robolectric.setupActivity(MyFriendsActivity.class);
		return listText(loadedList(friends, R.id.myfreindsList));
	}

	/**
	 * Scans rows in adapter order and returns the first whose name field matches exactly; a name
	 * that is not found fails the test with that name in the message.
	 */
	private static View rowOf(ListView list, String userName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (userName.equals(((TextView) row.findViewById(R.id.userName)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(userName + " is not listed");
	}
}
