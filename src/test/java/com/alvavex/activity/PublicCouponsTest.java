package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublicCouponsTest {

	private long me;

	@Before
	public void backend() throws Exception {
		AppTestSupport.freshBackend();
		me = AppTestSupport.signIn("publicuser");
	}

	private Activity open() {
		Intent fromHome = new Intent().putExtra("userName", "publicuser").putExtra("userID", me);
		return Robolectric.buildActivity(PublicCouponsActivity.class, fromHome).setup().get();
	}

	/** Another user shares a code coupon and an image coupon and keeps one private. */
	private static void sharedCoupons() throws Exception {
		long other = AppTestSupport.register("sharer2");
		addCoupon(other, "Harbor Deli", "DELI5", "ispublic", "true");
		addCoupon(other, "Photo Mart", "", "ispublic", "true", "imageAsString",
				Base64.encodeToString(AppTestSupport.jpeg(), Base64.DEFAULT));
		addCoupon(other, "Hidden Shop", "HIDE1");
	}

	@Test
	public void theFirstTabListsPublicCouponsAndOpensThem() throws Exception {
		sharedCoupons();
		Activity screen = open();
		ListView list = listWithRows(screen, 2);
		assertTrue(screenText(list).contains("Harbor Deli"));
		assertFalse(screenText(list).contains("Hidden Shop"));

		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ViewEmailActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(ViewCpnImgActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	@Test
	public void theSecondTabShowsItsOwnList() throws Exception {
		sharedCoupons();
		Activity screen = open();
		listWithRows(screen, 2);
		ActionBar bar = screen.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		waitUntil(() -> {
			Fragment second = screen.getFragmentManager().findFragmentByTag("Living Social Coupons");
			ListView list = second == null || second.getView() == null ? null
					: second.getView().findViewById(R.id.listView1);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
		});
		assertTrue(screenText(listWithRows(screen, 2)).contains("Photo Mart"));
	}

	@Test
	public void noPublicCouponsOpensTheEmptyScreen() {
		assertEquals(EmptyPublicCouponsActivity.class.getName(),
				nextStarted(open()).getComponent().getClassName());
	}
}
