/*
 * Opens a user's only coupon from My coupons and checks which viewer the row picks and what that
 * viewer shows. A coupon with a code goes to ViewEmailActivity's web page. A coupon with an image
 * goes to ViewCpnImgActivity's image view. Both tests also check that Back leads to a screen
 * chosen by the intent the viewer was started with.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ViewCouponTest {

	/**
	 * The id of the user signed in before each test. Coupons are added under this id, and My
	 * coupons is opened for it.
	 */
	private long me;

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		me = AppTestSupport.signIn("viewuser");
	}

	/** Clicks the only row of My coupons and returns the screen it opens. */
	private Intent openFromMyCoupons() {
		// Builds the extras My coupons reads (userName and userID) for the signed-in user.
		Intent fromHome = new Intent().putExtra("userName", "viewuser").putExtra("userID", me);
		Activity myCoupons = Robolectric.buildActivity(MyCouponsActivity.class, fromHome).setup().get();
		ListView list = listWithRows(myCoupons, 1);
		// The click targets position 0, so each test adds exactly one coupon before calling this.
		list.performItemClick(list.getChildAt(0), 0, 0);
		return nextStarted(myCoupons);
	}

	private static String afterBack(Activity screen) {
		screen.onBackPressed();
		// If Back only closes the screen without starting another, getNextStartedActivity gives
		// null and this line throws.
		return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aCodeCouponsPageShowsStoreAndCodeWithItsPercentSign() throws Exception {
		addCoupon(me, "Harbor Deli", "DELI15%");
		Intent view = openFromMyCoupons();
		assertEquals(ViewEmailActivity.class.getName(), view.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(ViewEmailActivity.class, view).setup().get();
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.emailview));
		// The check waits for the web view's first loadData instead of reading it right after
		// setup.
		waitUntil(() -> web.getLastLoadData() != null);
		assertTrue(web.getLastLoadData().data.contains("Harbor Deli"));
		// loadData's data writes a % as %25.
		assertTrue(web.getLastLoadData().data.contains("DELI15%25<"));

		assertEquals(MyCouponsActivity.class.getName(), afterBack(page));
		// The intent from the My coupons row makes Back return to My coupons. An empty intent
		// makes Back go to public coupons instead.
		page = Robolectric.buildActivity(ViewEmailActivity.class, new Intent()).setup().get();
		assertEquals(PublicCouponsActivity.class.getName(), afterBack(page));
	}

	@Test
	public void anImageCouponShowsItsImageAndBackFollowsFromScreen() throws Exception {
		// The coupon has an empty code. Its image is sent as imageAsString, a JPEG encoded with
		// android.util.Base64 DEFAULT.
		addCoupon(me, "Photo Mart", "", "imageAsString",
				Base64.encodeToString(AppTestSupport.jpeg(), Base64.DEFAULT));
		Intent view = openFromMyCoupons();
		assertEquals(ViewCpnImgActivity.class.getName(), view.getComponent().getClassName());
		Activity page = Robolectric.buildActivity(ViewCpnImgActivity.class, view).setup().get();
		ImageView image = page.findViewById(R.id.cpnImage);
		// The image counts as shown only once the view holds a BitmapDrawable with a non-null
		// bitmap.
		waitUntil(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap() != null);

		assertEquals(MyCouponsActivity.class.getName(), afterBack(page));
		page = Robolectric.buildActivity(ViewCpnImgActivity.class,
				new Intent().putExtra("fromScreen", "MyReciepts")).setup().get();
		assertEquals(MyRecieptssActivity.class.getName(), afterBack(page));
		page = Robolectric.buildActivity(ViewCpnImgActivity.class, new Intent()).setup().get();
		assertEquals(PublicCouponsActivity.class.getName(), afterBack(page));
	}
}
