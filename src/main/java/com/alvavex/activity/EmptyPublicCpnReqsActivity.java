/*
 * Shows the publiccpn_reqs_empty layout and routes the user to MyCouponsHomeActivity from its
 * back-to-menu button or the back key. Both routes load the stored user through DatabaseHandler
 * and hand over its name and id as the "userName" and "userID" extras.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;

/**
 * This class is used to give information for the user that he doesn't have any public coupon requests.
 */
public class EmptyPublicCpnReqsActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publiccpn_reqs_empty);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Because the layout is inflated anew here, the button must be found and wired after this
		// call on each resume.
		setContentView(R.layout.publiccpn_reqs_empty);
		final Button goBackBtn = (Button) findViewById(R.id.backtomenu);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stored user is fetched only at click time, so the extras match what the
				// database holds when the button is pressed.
				DatabaseHandler db = new DatabaseHandler(EmptyPublicCpnReqsActivity.this);
			   	UserVO uVO =  db.getUser();
				Intent intent = new Intent(EmptyPublicCpnReqsActivity.this, MyCouponsHomeActivity.class);
			   	intent.putExtra("userName",uVO.getUserName());
			   	intent.putExtra("userID",uVO.getUserId());
				startActivity(intent);
			}
		});		
	}
	
	@Override
	public void onBackPressed() {
		// The back key opens the home activity rather than finishing this one; super is not
		// called, so this activity remains in the back stack.
		DatabaseHandler db = new DatabaseHandler(EmptyPublicCpnReqsActivity.this);
	   	UserVO uVO =  db.getUser();
		Intent intent = new Intent(EmptyPublicCpnReqsActivity.this, MyCouponsHomeActivity.class);
	   	intent.putExtra("userName",uVO.getUserName());
	   	intent.putExtra("userID",uVO.getUserId());
		startActivity(intent);		
	}
}
