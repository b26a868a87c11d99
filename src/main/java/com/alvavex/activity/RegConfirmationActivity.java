/*
 * Confirms a finished registration: shows the address handed over in the starting intent's
 * "ezEmail" extra and, when goHome is tapped, starts MyCouponsHomeActivity.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shown after registration: the new user's dedicated address, and the way on to the home screen.
 */
public class RegConfirmationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regconfirmation);
		setTitle(getResources().getString(R.string.app_name));

		TextView ezEmail = (TextView) findViewById(R.id.ezEmail);
		// The address comes only from the intent; when the extra is absent the view is left
		// without text.
		ezEmail.setText(getIntent().getStringExtra("ezEmail"));

		Button goHome = (Button) findViewById(R.id.goHome);
		goHome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished here, so it stays beneath the home screen on the
				// back stack.
				startActivity(new Intent(RegConfirmationActivity.this,
						MyCouponsHomeActivity.class));
			}
		});
	}
}
