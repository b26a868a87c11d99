/*
 * Checks where the app's start screens send the user. With no stored user,
 * LandingActivityAlwaysShow opens the tour. Once AppTestSupport.signIn has stored a user, it opens
 * home instead. The tour itself sends a stored user home and starts no second screen.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	@Test
	public void noStoredUserGoesToTheTour() {
		LandingActivityAlwaysShow start = Robolectric.setupActivity(LandingActivityAlwaysShow.class);
		assertEquals(LandingActivity.class.getName(), nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void aStoredUserGoesHome() throws Exception {
		// Each test signs in under its own name, on top of the backend freshly set up before it.
		AppTestSupport.signIn("returning1");
		LandingActivityAlwaysShow start = Robolectric.setupActivity(LandingActivityAlwaysShow.class);
		assertEquals(MyCouponsHomeActivity.class.getName(),
				nextStarted(start).getComponent().getClassName());
	}

	@Test
	public void theTourSendsAStoredUserHomeOnce() throws Exception {
		AppTestSupport.signIn("returning2");
		LandingActivity tour = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(MyCouponsHomeActivity.class.getName(),
				nextStarted(tour).getComponent().getClassName());
		// The home intent has already been read, so a null here means the tour started no further
		// screen during setup.
		assertNull(shadowOf(tour).getNextStartedActivity());
	}
}
