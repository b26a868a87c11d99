/*
 * Logs in as a user registered on a reset backend, once with the right password and once with a
 * wrong one. It checks both the screen that follows and the user stored in the app's local
 * database through DatabaseHandler.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.alvavex.db.handler.DatabaseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		// The user is registered but not signed in, so no user is stored locally before the login.
		AppTestSupport.register("loginuser");
	}

	private static LoginActivity logIn(String password) {
		LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.loginUserName)).setText("loginuser");
		((EditText) screen.findViewById(R.id.loginpassword)).setText(password);
		screen.findViewById(R.id.login).performClick();
		return screen;
	}

	@Test
	public void theRightPasswordStoresTheUserAndOpensHome() {
		// secret1 is the password these tests expect the registered user to have.
		LoginActivity screen = logIn("secret1");
		assertEquals(MyCouponsHomeActivity.class.getName(),
				nextStarted(screen).getComponent().getClassName());
		// The stored user is read back from the local database, not from the screen.
		assertEquals("loginuser",
				new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser().getUserName());
	}

	@Test
	public void aWrongPasswordIsRefusedAndNothingIsStored() {
		logIn("wrong");
		// The refusal arrives as a toast some time later, so it is polled.
		waitUntil(() -> "Failed to login. Please make sure username/password correct."
				.equals(ShadowToast.getTextOfLatestToast()));
		// A null user shows that nothing was saved by the failed login.
		assertNull(new DatabaseHandler(RuntimeEnvironment.getApplication()).getUser());
	}
}
