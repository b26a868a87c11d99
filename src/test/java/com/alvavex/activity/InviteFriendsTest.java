/*
 * Tests the invite screen. A comma-separated list of two addresses is sent, and the app returns
 * home with a toast. An empty list, an address whose domain has no dot, and a list containing one
 * bad address are each refused with an error on the field, and no progress dialog is shown.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.follow;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

	private long userID;

	@Before
	public void signIn() throws Exception {
		AppTestSupport.freshBackend();
		userID = AppTestSupport.signIn("inviter");
	}

	@Test
	public void aListOfAddressesIsSentAndHomeOpens() {
		MyCouponsHomeActivity home = Robolectric.setupActivity(MyCouponsHomeActivity.class);
		home.findViewById(R.id.inviteFriend).performClick();
		// The invite screen is reached through the home screen's invite button rather than built
		// directly.
		InviteFriendsActivity invite = follow(home, InviteFriendsActivity.class);
		((EditText) invite.findViewById(R.id.editFriendEmails))
				.setText("ann@mail.test,bo.b@example.org");
		invite.findViewById(R.id.sendInvitation).performClick();

		assertEquals(MyCouponsHomeActivity.class.getName(),
				nextStarted(invite).getComponent().getClassName());
		assertEquals("Succefully sent invitation.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAddressThePatternRefusesIsMarkedAndNothingIsSent() {
		// Built straight from an intent that carries the user's name and id.
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class,
				new Intent().putExtra("userName", "inviter").putExtra("userID", userID)).setup().get();
		EditText emails = invite.findViewById(R.id.editFriendEmails);
		// Each entry is refused on its own; the third shows that a single bad address spoils the
		// whole list.
		for (String refused : new String[] { "", "ann@mail", "ann@mail.test,bob(at)mail.test" }) {
			// Clearing the error first means a leftover error from the previous entry can't make
			// the assertion pass.
			emails.setError(null);
			emails.setText(refused);
			invite.findViewById(R.id.sendInvitation).performClick();
			assertEquals(refused, "Email is required and should be in proper format.",
					String.valueOf(emails.getError()));
		}
		// No progress dialog means no send was started for any of the refused entries.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
	}
}
