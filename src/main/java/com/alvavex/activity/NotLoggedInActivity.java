/*
 * Shows a sign-in prompt whose picture matches the feature the user tried to open, named by the
 * fromMenuItem extra, with a button leading to the social login screen. The userName and userID
 * extras are kept only to pass back to the coupons home screen when the user presses back.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class NotLoggedInActivity extends Activity {

	ImageView imgView;
	private String userName;
	private Long userID;
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Intent intent = getIntent();

		this.userName = intent.getStringExtra("userName");
		// -99 marks a missing userID extra.
		this.userID = intent.getLongExtra("userID", -99);
		
		final String fromMenuItem = intent.getStringExtra("fromMenuItem");
		
		// The layout is set again on each resume, so the image chosen below starts from the
		// layout's default.
		setContentView(R.layout.notloggedin);
		imgView = (ImageView) findViewById(R.id.imageviewMain);
		// Each known menu key picks its own image; an unknown or missing key leaves the layout's
		// default picture.
		if ("ADDCPN".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.addcpn));
		} else if ("MYCPNS".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.mycpns));
		} else if ("MYPROMOTIONS".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.promotions));
		} else if ("CREATECPNREQ".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.create_reqs));
		} else if ("MYCPNREQ".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.mycpnsreq));
		} else if ("PUBCPNREQ".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.pubcpnreqs));
		}else if ("ADDRECIEPT".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.addreciept));
		}else if ("MYRECIEPTS".equals(fromMenuItem)) {
			imgView.setImageDrawable(getResources().getDrawable(
					R.drawable.myreciepts));
		}
		
		Button regSelectionButton = (Button) findViewById(R.id.regSelectionButton);
		regSelectionButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NotLoggedInActivity.this,
						SocialLoginActivity.class);
				startActivity(intent);
			}

		});

		}
	
	@Override
	public void onBackPressed() {
		// Returns to the home screen with the same user name and id instead of the default back
		// handling.
		final Intent intent = new Intent(this, MyCouponsHomeActivity.class);
		intent.putExtra("userName", this.userName);
		intent.putExtra("userID", this.userID);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notloggedin);
		
	}

}
