/*
 * Lets the user choose how to go on: bind wires each of three buttons to start LoginActivity,
 * RegistrationActivity or MyCouponsHomeActivity, and no extras are passed to any of them.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The sign-in choice: sign in, register, or go on to the home screen as a guest.
 */
public class SocialLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sociallogin);
		setTitle(getResources().getString(R.string.app_name));

		bind(R.id.loginChoice, LoginActivity.class);
		bind(R.id.registerChoice, RegistrationActivity.class);
		bind(R.id.guestChoice, MyCouponsHomeActivity.class);
	}

	/**
	 * Looks up the button by id and gives it a listener that starts the given screen with a fresh
	 * intent; screen is final so the anonymous listener can capture it.
	 */
	private void bind(int buttonId, final Class<?> screen) {
		Button button = (Button) findViewById(buttonId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SocialLoginActivity.this, screen));
			}
		});
	}
}
