/*
 * Shows the empty_receipts_message layout and sends the user back to MyCouponsHomeActivity from
 * the backtomenu button or the back key. Both paths load the stored user through DatabaseHandler
 * and pass its name and id as extras. This screen reads no intent extras and never finishes
 * itself.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;

public class EmptyMyReceiptsActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		// Set on each resume, replacing the layout from onCreate; the button is looked up in this
		// layout.
		setContentView(R.layout.empty_receipts_message);

		Button goBackBtn = (Button) findViewById(R.id.backtomenu);
		goBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserVO uVO = new DatabaseHandler(EmptyMyReceiptsActivity.this)
						.getUser();
				Intent intent = new Intent(EmptyMyReceiptsActivity.this,
						MyCouponsHomeActivity.class);
				intent.putExtra("userName", uVO.getUserName());
				intent.putExtra("userID", uVO.getUserId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Back does not call super, so this activity stays beneath the home screen.
		UserVO uVO = new DatabaseHandler(EmptyMyReceiptsActivity.this)
				.getUser();
		Intent intent = new Intent(EmptyMyReceiptsActivity.this,
				MyCouponsHomeActivity.class);
		intent.putExtra("userName", uVO.getUserName());
		intent.putExtra("userID", uVO.getUserId());
		startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.empty_coupons_message);
	}
}
