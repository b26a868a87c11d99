package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.screenText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddCouponTest {

	private AddCouponsActivity add;

	@Before
	public void openFromHome() throws Exception {
		AppTestSupport.freshBackend();
		long me = AppTestSupport.signIn("adduser1");
		Intent fromHome = new Intent().putExtra("userName", "adduser1").putExtra("userID", me);
		add = Robolectric.buildActivity(AddCouponsActivity.class, fromHome).setup().get();
	}

	private void type(int field, String text) {
		((EditText) add.findViewById(field)).setText(text);
	}

	/** Stores the form and opens My coupons as the app does after "Succefully stored.". */
	private Activity storeAndOpenMyCoupons() {
		add.findViewById(R.id.addCpn).performClick();
		Intent next = nextStarted(add);
		assertEquals("Succefully stored.", ShadowToast.getTextOfLatestToast());
		assertEquals(MyCouponsActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MyCouponsActivity.class, next).setup().get();
	}

	@Test
	public void aCouponByCodeIsStoredAndListed() {
		type(R.id.storeName, "Corner Cafe");
		type(R.id.cpnCode, "CAFE10");
		ListView list = listWithRows(storeAndOpenMyCoupons(), 1);
		assertTrue(screenText(list).contains("Corner Cafe"));
	}

	@Test
	public void aPhotoFromTheCameraMakesAnImageCoupon() throws Exception {
		type(R.id.storeName, "Photo Mart");
		add.findViewById(R.id.btnCapturePicture).performClick();
		AppTestSupport.takePhoto(add, 8, 8);

		Activity myCoupons = storeAndOpenMyCoupons();
		ListView list = listWithRows(myCoupons, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ViewCpnImgActivity.class.getName(),
				nextStarted(myCoupons).getComponent().getClassName());
	}

	@Test
	public void storeNameAndCodeOrImageAreRequired() {
		type(R.id.cpnCode, "NOSTORE");
		add.findViewById(R.id.addCpn).performClick();
		assertEquals("Store name is required.",
				((EditText) add.findViewById(R.id.storeName)).getError().toString());

		type(R.id.storeName, "Corner Cafe");
		type(R.id.cpnCode, "");
		add.findViewById(R.id.addCpn).performClick();
		assertEquals("Either coupon code (or) image required.",
				((EditText) add.findViewById(R.id.cpnCode)).getError().toString());
		assertNull("no store task started", ShadowDialog.getLatestDialog());
	}
}
