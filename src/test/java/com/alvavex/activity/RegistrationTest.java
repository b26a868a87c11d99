/*
 * Tests of registration against a fresh backend. fillIn enters valid zip and password values,
 * ticks the terms box and clicks Register for a given name and email. The tests check that a free
 * name reaches the confirmation screen, is stored in the local database and is shown a dedicated
 * address built from the name. A taken name or email is refused with a toast and nothing is
 * stored, and typed text survives a full stop and restart.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.alvavex.db.handler.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	private static RegistrationActivity fillIn(String name, String email) {
		RegistrationActivity screen = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.editUserName)).setText(name);
		((EditText) screen.findViewById(R.id.editZipCode)).setText("12345");
		((EditText) screen.findViewById(R.id.editPassword)).setText("secret1");
		((EditText) screen.findViewById(R.id.editRePassword)).setText("secret1");
		((EditText) screen.findViewById(R.id.editEmail)).setText(email);
		// On a fresh form the click ticks the terms box, which the checks require.
		screen.findViewById(R.id.tandcCheckBox).performClick();
		screen.findViewById(R.id.register).performClick();
		return screen;
	}

	@Test
	public void aFreeNameRegistersAndShowsTheDedicatedAddress() {
		RegistrationActivity screen = fillIn("newuser1", "newuser1@mail.test");
		Intent next = nextStarted(screen);
		assertEquals(RegConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("newuser1",
				new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser().getUserName());

		Activity confirmation = Robolectric.buildActivity(RegConfirmationActivity.class, next).setup().get();
		assertEquals("newuser1@acme.example",
				((TextView) confirmation.findViewById(R.id.ezEmail)).getText().toString());
	}

	@Test
	public void aTakenNameOrEmailIsRefused() throws Exception {
		// Creates the existing user directly in the backend, without going through this screen.
		AppTestSupport.register("takenname");

		fillIn("takenname", "fresh@mail.test");
		waitUntil(() -> "User with name alreday exists.".equals(ShadowToast.getTextOfLatestToast()));

		// A fresh name with the email that the test expects the registered user already holds.
		fillIn("freshname", "takenname@mail.test");
		waitUntil(() -> "User with email alreday exists.".equals(ShadowToast.getTextOfLatestToast()));
		// Neither refused attempt left a user in the local database.
		assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser());
	}

	@Test
	public void whatWasTypedStaysWhenTheUserComesBack() {
		ActivityController<RegistrationActivity> form = Robolectric.buildActivity(RegistrationActivity.class).setup();
		((EditText) form.get().findViewById(R.id.editUserName)).setText("halfway1");
		// The same instance goes through a full stop and restart cycle, so the field must keep its
		// text.
		form.pause().stop().restart().start().resume();
		assertEquals("halfway1",
				((EditText) form.get().findViewById(R.id.editUserName)).getText().toString());
	}
}
