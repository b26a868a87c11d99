package com.alvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvavex.stub.BackendStub;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric. It starts the backend stand-in, points ez.url
 * at it, opens the activity that the manifest's launcher intent names, as a device does at launch,
 * and prints what the screen shows and which screen it goes on to. Run by the README's start
 * command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	@Test
	public void launch() throws Exception {
		BackendStub backend = BackendStub.start(0, new File("stubs/mail"));
		System.setProperty("ez.url", backend.url());
		Application device = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(device.getContentResolver(), Settings.Secure.ANDROID_ID,
				"launch-device");

		Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		System.out.println("Backend stand-in: " + backend.url());
		System.out.println("Launched: " + screen.getClass().getSimpleName());
		System.out.println("It shows:\n" + shown(screen.getWindow().getDecorView()));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(screen).getNextStartedActivity();
		System.out.println("It goes on to: "
				+ (next == null ? "nothing" : next.getComponent().getShortClassName()));
		backend.stop();
	}

	private static String shown(View view) {
		StringBuilder text = new StringBuilder();
		if (view instanceof TextView && view.isShown()) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(shown(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
