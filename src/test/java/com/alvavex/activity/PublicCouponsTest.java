/*
 * Tests of the public coupons screen and its two action bar tabs. sharedCoupons makes another user
 * add one public code coupon, one public image coupon and one private coupon. The first tab must
 * list only the two public ones and open each in the matching viewer. Reporting spam goes through
 * a confirm dialog; a failed report shows a toast and keeps the row. The second tab's fragment,
 * found by its tag, lists the deals read from the stub's deals file. Lifecycle steps check that
 * the tab count stays at two and that lists arriving after destroy cause no crash.
 */
package com.alvavex.activity;

import static com.alvavex.activity.AppTestSupport.addCoupon;
import static com.alvavex.activity.AppTestSupport.listWithRows;
import static com.alvavex.activity.AppTestSupport.nextStarted;
import static com.alvavex.activity.AppTestSupport.post;
import static com.alvavex.activity.AppTestSupport.screenText;
import static com.alvavex.activity.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.widget.ListView;

import com.alvavex.stub.BackendStub;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PublicCouponsTest {

	/**
	 * The ID of the signed-in user, passed as the userID extra by open.
	 */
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
		// Trailing name-value pairs set extra coupon fields. Here ispublic is true, while Hidden
		// Shop below gets none.
		addCoupon(other, "Harbor Deli", "DELI5", "ispublic", "true");
		// The image coupon has an empty code and a Base64 JPEG, which is what sends its row to the
		// image viewer.
		addCoupon(other, "Photo Mart", "", "ispublic", "true", "imageAsString",
				Base64.encodeToString(AppTestSupport.jpeg(), Base64.DEFAULT));
		addCoupon(other, "Hidden Shop", "HIDE1");
	}

	@Test
	public void theFirstTabListsPublicCouponsAndOpensThem() throws Exception {
		sharedCoupons();
		Activity screen = open();
		// Only the two public coupons make up the rows; the private Hidden Shop never appears.
		ListView list = listWithRows(screen, 2);
		assertTrue(screenText(list).contains("Harbor Deli"));
		assertFalse(screenText(list).contains("Hidden Shop"));

		// Row 0, the code coupon Harbor Deli, opens the email view. Row 1, the image coupon Photo
		// Mart, opens the image viewer.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(ViewEmailActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(ViewCpnImgActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
	}

	/** A row's spam button, then Yes. */
	private static void reportSpam(ListView list, int row) {
		list.getChildAt(row).findViewById(R.id.spam).performClick();
		// Confirms the report with the dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void spamYesTakesTheRowOffAndAFailedReportShowsAToast() throws Exception {
		sharedCoupons();
		Activity screen = open();
		ListView list = listWithRows(screen, 2);
		// Another device deletes the image coupon first: its report fails and its row stays.
		String photoMartId = new JSONArray(post("getPublicCpns")).getJSONObject(1).getString("id");
		post("deletecoupons", "id", photoMartId);
		reportSpam(list, 1);
		waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Either you exceed abuse flagging limit/day (or) something wrong happend.",
				ShadowToast.getTextOfLatestToast());
		// The failed report leaves both rows in place.
		assertEquals(2, list.getAdapter().getCount());

		reportSpam(list, 0);
		waitUntil(() -> list.getAdapter().getCount() == 1);
		// After a successful report on Harbor Deli, the server's public list is empty: one coupon
		// was deleted and the other was taken off by the report.
		assertEquals("", post("getPublicCpns"));
	}

	@Test
	public void theSecondTabListsTheDealsTakesSpamOffAndKeepsTwoTabsOnResume() throws Exception {
		sharedCoupons();
		ActivityController<PublicCouponsActivity> controller = Robolectric.buildActivity(
				PublicCouponsActivity.class).setup();
		Activity screen = controller.get();
		listWithRows(screen, 2);
		ActionBar bar = screen.getActionBar();
		bar.selectTab(bar.getTabAt(1));
		// Each line of the deals file that does not start with '#' is expected as one row of the
		// second tab.
		List<String> deals = Files.readAllLines(Paths.get(BackendStub.DEALS_FILE)).stream()
				.filter(line -> !line.startsWith("#")).collect(Collectors.toList());
		// The list is found through the fragment tagged "Living Social Coupons", so the count
		// comes from the second tab and not from the first tab's list.
		waitUntil(() -> {
			Fragment second = screen.getFragmentManager().findFragmentByTag("Living Social Coupons");
			ListView list = second == null || second.getView() == null ? null
					: second.getView().findViewById(R.id.listView1);
			return list != null && list.getAdapter() != null
					&& list.getAdapter().getCount() == deals.size();
		});
		ListView list = listWithRows(screen, deals.size());
		String shown = screenText(list);
		for (String deal : deals) {
			// The first tab-separated field of each deal must appear in the list.
			assertTrue(shown, shown.contains(deal.split("\t")[0]));
		}
		// The public image coupon from the first tab must not leak into the deals tab.
		assertFalse(shown.contains("Photo Mart"));
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(ViewEmailActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		// Opening a deal must leave no dialog showing.
		assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		reportSpam(list, 0);
		waitUntil(() -> list.getAdapter().getCount() == deals.size() - 1);

		// A full stop and restart cycle must not add the tabs a second time; the count stays at 2.
		controller.pause().stop().restart().start().resume();
		assertEquals(2, bar.getTabCount());
		AppTestSupport.finishTasks();
	}

	@Test
	public void leavingBeforeTheListsArriveIsNoCrash() throws Exception {
		sharedCoupons();
		CountDownLatch fetch = AppTestSupport.holdTasks();
		ActivityController<PublicCouponsActivity> controller = Robolectric.buildActivity(
				PublicCouponsActivity.class).setup();
		ActionBar bar = controller.get().getActionBar();
		bar.selectTab(bar.getTabAt(1));
		// Runs the pending fragment transactions so the second tab's fragment is in place before
		// the screen is destroyed.
		controller.get().getFragmentManager().executePendingTransactions();
		controller.pause().stop().destroy();
		// Both tabs' lists arrive after the screen is gone.
		fetch.countDown();
		// The test passes as long as finishing the outstanding work throws nothing.
		AppTestSupport.finishTasks();
	}

	@Test
	public void noPublicCouponsOpensTheEmptyScreen() {
		// With the fresh backend holding no public coupons, opening the screen starts the empty
		// screen.
		assertEquals(EmptyPublicCouponsActivity.class.getName(),
				nextStarted(open()).getComponent().getClassName());
	}
}
