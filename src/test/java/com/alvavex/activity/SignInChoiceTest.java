/*
 * Checks the sign-in choice screen. Each of its three buttons must start its own screen, and the
 * guest button must lead to a home screen that greets a guest and hides the invite button.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInChoiceTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	@Test
	public void eachChoiceOpensItsScreen() {
		SocialLoginActivity choice = Robolectric.buildActivity(SocialLoginActivity.class).setup().get();
		// buttons and screens are matched by index: buttons[i] must open screens[i]. A new choice
		// needs an entry in both arrays at the same position.
		int[] buttons = { R.id.loginChoice, R.id.registerChoice, R.id.guestChoice };
		Class<?>[] screens = { LoginActivity.class, RegistrationActivity.class,
				MyCouponsHomeActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// The same activity is clicked three times in a row. Each assertion checks the intent
			// that nextStarted gives right after that one click.
			choice.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), nextStarted(choice).getComponent().getClassName());
		}
	}

	@Test
	public void aGuestIsWelcomedAsGuestAndHasNoInviteButton() {
		SocialLoginActivity choice = Robolectric.buildActivity(SocialLoginActivity.class).setup().get();
		choice.findViewById(R.id.guestChoice).performClick();
		Intent guest = nextStarted(choice);
		// The intent the guest button started is handed to the home screen as it is. Whatever
		// extras the choice screen put in it decide the greeting and the invite button's
		// visibility.
		MyCouponsHomeActivity home = Robolectric.buildActivity(MyCouponsHomeActivity.class, guest)
				.setup().get();
		String shown = screenText(home.getWindow().getDecorView());
		assertTrue(shown, shown.contains("Welcome Guest!"));
		assertEquals(View.GONE, home.findViewById(R.id.inviteFriend).getVisibility());
	}
}
