/*
 * Shows the mycpn_reqs_empty layout and returns the user to MyCouponsHomeActivity. Each resume
 * reloads the layout and fills emptyEzCpnEmail from the userName extra with a fixed domain
 * appended. The backtomenu button and the back key both read the stored user from DatabaseHandler
 * and forward its name and id as extras. Neither one finishes this activity.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;

public class EmptyMyCpnReqsActivity extends Activity {

	private String userName;

	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.mycpn_reqs_empty);
		userName = getIntent().getStringExtra("userName");
		TextView emailTxt = (TextView) this.findViewById(R.id.emptyEzCpnEmail);
		// An absent or empty extra keeps the text from the layout.
		if (userName != null && !"".equals(userName)) {
			emailTxt.setText(userName + "@service.example");
		}

		Button goBackBtn = (Button) findViewById(R.id.backtomenu);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserVO uVO = new DatabaseHandler(EmptyMyCpnReqsActivity.this)
						.getUser();
				Intent intent = new Intent(EmptyMyCpnReqsActivity.this,
						MyCouponsHomeActivity.class);
				intent.putExtra("userName", uVO.getUserName());
				intent.putExtra("userID", uVO.getUserId());
				startActivity(intent);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// super is not called, so the home screen opens on top of this one instead of this one
		// closing.
		UserVO uVO = new DatabaseHandler(EmptyMyCpnReqsActivity.this)
				.getUser();
		Intent intent = new Intent(EmptyMyCpnReqsActivity.this,
				MyCouponsHomeActivity.class);
		intent.putExtra("userName", uVO.getUserName());
		intent.putExtra("userID", uVO.getUserId());
		startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mycpn_reqs_empty);
	}
}
