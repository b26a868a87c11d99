/*
 * Tests of user search on the add friends screen. Before each test, alice is signed in and three
 * other users are registered. search types a name, clicks Search and waits until the list holds a
 * new adapter. The tests check that a prefix matches two users, an exact name matches one, and an
 * unknown name gives none plus a message. They also check that the typed text and the results stay
 * after the screen is paused and resumed.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SearchUsersTest {

	/**
	 * Replaced in the second test by the controller's instance, so that search acts on the screen
	 * being paused and resumed.
	 */
	private AddFriendsActivity addFriends;

	@Before
	public void openAddFriends() throws Exception {
		AppTestSupport.freshBackend();
		AppTestSupport.signIn("alice");
		AppTestSupport.register("bob1");
		AppTestSupport.register("bob2");
		AppTestSupport.register("carol");
		addFriends = Robolectric.setupActivity(AddFriendsActivity.class);
	}

	@Test
	public void manyOneOrNoMatchingUsersAreListed() {
		TextView message = addFriends.findViewById(R.id.dummyText);

		ListView list = search("bob");
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(listText(list).contains("bob1") && listText(list).contains("bob2"));

		list = search("carol");
		assertEquals(1, list.getAdapter().getCount());
		assertTrue(listText(list).contains("carol"));
		// The message is empty whenever users are found.
		assertEquals("", message.getText().toString());

		list = search("zed");
		assertEquals(0, list.getAdapter().getCount());
		// With no match, the list is emptied and the message is shown.
		assertEquals("No users available with given name.", message.getText().toString());
	}

	@Test
	public void theResultsStayWhenTheScreenComesBack() {
		ActivityController<AddFriendsActivity> controller = Robolectric.buildActivity(
				AddFriendsActivity.class).setup();
		addFriends = controller.get();
		search("carol");
		controller.pause().resume();
		ListView list = addFriends.findViewById(R.id.userList);
		assertEquals("carol", ((EditText) addFriends.findViewById(R.id.inputSearch)).getText().toString());
		assertTrue(listText(list).contains("carol"));
	}

	/** Searches with the screen's search box and waits for the new result list. */
	private ListView search(String name) {
		ListView list = addFriends.findViewById(R.id.userList);
		ListAdapter before = list.getAdapter();
		((EditText) addFriends.findViewById(R.id.inputSearch)).setText(name);
		addFriends.findViewById(R.id.search).performClick();
		// The wait is for a new adapter object rather than a count, because a zero-result search
		// and an empty list look the same by count. This relies on each search setting a new
		// adapter.
		waitUntil(() -> list.getAdapter() != before);
		return list;
	}
}
