/*
 * Drives the first-run tour (LandingActivity) and the tips screen (ShowTipsActivity) through the
 * pager both use. Pages are built straight from the pager's adapter, and the tests click each
 * page's skip or close button. The tour has seven pages and the tips six. Skip and close choose
 * their target by whether a user is stored, and they pass that user's userName and userID on to
 * home.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The first-run tour, and the tips the home screen's Help button opens. */
@RunWith(RobolectricTestRunner.class)
public class TourAndTipsTest {

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
	}

	/** The page the pager's own adapter makes at a position. */
	static View page(Activity screen, int position) {
		// This reaches any position, such as 5, without swiping. The cast holds only while the
		// adapter's instantiateItem returns the page View itself.
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		return (View) pager.getAdapter().instantiateItem(pager, position);
	}

	static int pageCount(Activity screen) {
		PagerAdapter adapter = ((ViewPager) screen.findViewById(R.id.pager)).getAdapter();
		return adapter.getCount();
	}

	static String target(Intent intent) {
		return intent.getComponent().getClassName();
	}

	@Test
	public void tourHasSevenCountedPages() {
		LandingActivity tour = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertEquals(7, pageCount(tour));
		// Page counts are 1-based in the text, so position 0 reads "Tip 1 of 7" and position 3
		// reads "Tip 4 of 7".
		assertTrue(screenText(page(tour, 0)).contains("Tip 1 of 7"));
		String fourth = screenText(page(tour, 3));
		assertTrue(fourth, fourth.contains("Tip 4 of 7"));
		assertTrue(fourth, fourth.contains("Request for a coupon:"));
		assertTrue(fourth, fourth.contains("Create Coupon Request"));
	}

	@Test
	public void skipGoesToSignInChoiceOrHomeWhenAUserIsStored() throws Exception {
		LandingActivity tour = Robolectric.buildActivity(LandingActivity.class).setup().get();
		// Skip is on more than one page. Here it is clicked on page 2 while no user is stored.
		page(tour, 2).findViewById(R.id.skipHelp).performClick();
		assertEquals(SocialLoginActivity.class.getName(), target(nextStarted(tour)));

		// The user is stored after the tour's setup, on the same tour instance. So skip must look
		// for a stored user when it is clicked, not when the tour starts.
		long id = AppTestSupport.signIn("skipper1");
		page(tour, 5).findViewById(R.id.skipHelp).performClick();
		Intent home = nextStarted(tour);
		assertEquals(MyCouponsHomeActivity.class.getName(), target(home));
		assertEquals("skipper1", home.getStringExtra("userName"));
		// getLongExtra falls back to 0 when userID is missing, so a missing extra fails this check
		// unless the id is 0.
		assertEquals(id, home.getLongExtra("userID", 0));
	}

	@Test
	public void helpFromHomeShowsSixTipsAndCloseGoesBackHome() throws Exception {
		long id = AppTestSupport.signIn("tipster1");
		MyCouponsHomeActivity home = Robolectric.buildActivity(MyCouponsHomeActivity.class)
				.setup().get();
		home.findViewById(R.id.showHelp).performClick();
		Intent help = nextStarted(home);
		assertEquals(ShowTipsActivity.class.getName(), target(help));

		// The help intent from home is passed to the tips screen. The close button's intent back
		// home is expected to carry the same user.
		ShowTipsActivity tips = Robolectric.buildActivity(ShowTipsActivity.class, help).setup().get();
		assertEquals(6, pageCount(tips));
		assertTrue(screenText(page(tips, 0)).contains("Tip 1 of 6"));
		String last = screenText(page(tips, 5));
		assertTrue(last, last.contains("Tip 6 of 6"));
		assertTrue(last, last.contains("Organized world of coupons:"));

		// Close is clicked on page 1, not on the last page.
		page(tips, 1).findViewById(R.id.closeHelp).performClick();
		Intent back = nextStarted(tips);
		assertEquals(MyCouponsHomeActivity.class.getName(), target(back));
		assertEquals("tipster1", back.getStringExtra("userName"));
		assertEquals(id, back.getLongExtra("userID", 0));
	}

	@Test
	public void aGuestClosingTheTipsGoesToSignInChoice() {
		// This test stores no user and passes no intent, so the tips screen runs as a guest.
		ShowTipsActivity tips = Robolectric.buildActivity(ShowTipsActivity.class).setup().get();
		page(tips, 3).findViewById(R.id.closeHelp).performClick();
		assertEquals(SocialLoginActivity.class.getName(), target(nextStarted(tips)));
	}
}
