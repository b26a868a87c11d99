package com.alvavex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.alvavex.stub.BackendStub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: a fresh backend stand-in for each test on the address that ez.url names,
 * a device id, and waiting for the app's background tasks.
 */
final class AppTestSupport {

	private static BackendStub stub;
	static File mailDir;

	private AppTestSupport() {
	}

	/** Starts a fresh stand-in (empty data, empty mail folder) and gives the device an id. */
	static void freshBackend() throws IOException {
		if (System.getProperty("ez.url") == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			System.setProperty("ez.url", "http://127.0.0.1:" + port);
		}
		if (stub != null) {
			stub.stop();
		}
		mailDir = Files.createTempDirectory("ezmail").toFile();
		stub = BackendStub.start(Integer.parseInt(System.getProperty("ez.url").replaceAll(".*:", "")),
				mailDir);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "test-device-1");
	}

	/**
	 * Runs the main looper, its clock going on 100 ms a round while the background tasks work, until
	 * the condition holds.
	 */
	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the screen");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the next screen the activity starts and names its class. */
	static Intent nextStarted(Activity activity) {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Posts a form to the stand-in directly, as another device would, and returns the body. */
	static String post(String endpoint, String... namesAndValues) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(
				System.getProperty("ez.url") + "/" + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Registers a user with the stand-in (as another device would) and returns the new id. */
	static long register(String userName) throws Exception {
		String answer = post("ezregservice", "userName", userName, "zipcode", "12345",
				"password", "secret1", "email", userName + "@mail.test", "mobileUID", "other-device");
		return new JSONObject(answer).getLong("userID");
	}

	/** Registers a user and stores it on this device, as a login does. */
	static long signIn(String userName) throws Exception {
		long id = register(userName);
		new DatabaseHandler(RuntimeEnvironment.getApplication())
				.addUser(new UserVO(userName, id));
		return id;
	}

	/** All the text the screen shows, one line per view. */
	static String screenText(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(screenText(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}

	/** Stores a coupon of the owner with the stand-in, as the owner's device would; more: other fields. */
	static void addCoupon(long owner, String store, String code, String... more) throws IOException {
		String[] form = {"userID", String.valueOf(owner), "storeName", store, "couponCode", code,
				"expiryDate", "12/31/2030", "comments", "Good deal"};
		String[] all = Arrays.copyOf(form, form.length + more.length);
		System.arraycopy(more, 0, all, form.length, more.length);
		post("addcoupon2", all);
	}

	/** A small real JPEG, as a camera writes it. */
	static byte[] jpeg() {
		Bitmap bitmap = Bitmap.createBitmap(8, 8,
				Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Waits until the screen's list (R.id.listView1) holds n rows and lays its rows out. */
	static ListView listWithRows(Activity activity, int n) {
		waitUntil(() -> {
			ListView list = activity.findViewById(R.id.listView1);
			return list != null && list.getAdapter() != null && list.getAdapter().getCount() == n;
		});
		ListView list = activity.findViewById(R.id.listView1);
		shadowOf(list).populateItems();
		return list;
	}

	/** Waits for the next screen the activity starts, checks it is the expected one and opens it. */
	static <T extends Activity> T follow(Activity from, Class<T> screen) {
		Intent next = nextStarted(from);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}

	/** Waits until the screen's list has its adapter (its data came) and returns the list. */
	static ListView loadedList(Activity activity, int listId) {
		waitUntil(() -> activity.findViewById(listId) != null
				&& ((ListView) activity.findViewById(listId)).getAdapter() != null);
		return activity.findViewById(listId);
	}

	/** A list row as the list's adapter makes it. */
	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of all the list's rows. */
	static String listText(ListView list) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(screenText(row(list, i)));
		}
		return text.toString();
	}

	/** Makes the stored user of this device another one, as that user's login on it would. */
	static void switchUser(String userName, long id) {
		RuntimeEnvironment.getApplication().deleteDatabase("ezcpndb");
		new DatabaseHandler(RuntimeEnvironment.getApplication()).addUser(new UserVO(userName, id));
	}

	/** Plays the camera for the capture the activity asked for: a width x height JPEG at EXTRA_OUTPUT. */
	static void takePhoto(Activity activity, int width, int height) throws IOException {
		Intent camera = nextStarted(activity);
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream file = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 90, file);
		}
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/**
	 * Holds the app's background tasks, which run one after another, until the latch is counted down
	 * (10 s at most, so that a failed test holds no other).
	 */
	static CountDownLatch holdTasks() {
		CountDownLatch release = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		return release;
	}

	/** Waits until the background tasks started so far have ended and their results are shown. */
	static void finishTasks() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
