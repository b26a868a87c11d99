package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;

/**
 * This activity is used to show the home page for returning user or the landing page for new user
 *
 */
public class LandingActivityAlwaysShow extends Activity {

	private static final boolean AUTO_HIDE = true;
	private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
	Handler mHideHandler = new Handler();
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			final DatabaseHandler db = new DatabaseHandler(LandingActivityAlwaysShow.this);
		   	final UserVO uVO =  db.getUser();
			
			if (uVO != null && uVO.getUserId() != null && uVO.getUserName() != null && !"".equals(uVO.getUserName())){
					   Intent intent = new Intent();
				   	   intent.putExtra("userName", uVO.getUserName());
				   	   intent.putExtra("userID", uVO.getUserId());
				   	   // Show home page
				   	   intent.setClass(LandingActivityAlwaysShow.this, MyCouponsHomeActivity.class);
					   startActivity(intent);
			}else{
				Intent intent = new Intent();
				// Show landing page
				intent.setClass(LandingActivityAlwaysShow.this, LandingActivity.class);
				startActivity(intent);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.landing);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setContentView(R.layout.landing);
		delayedHide(100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume schedules the navigation again.
		mHideHandler.removeCallbacks(mHideRunnable);
	}
	
	/**
	 * Touch listener that delays the scheduled navigation while the user
	 * interacts with the UI.
	 */
	View.OnTouchListener mDelayHideTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			if (AUTO_HIDE) {
				delayedHide(AUTO_HIDE_DELAY_MILLIS);
			}
			return false;
		}
	};
	
	@Override
	public void onBackPressed() {
		if(mHideHandler != null && mHideRunnable != null){
			mHideHandler.removeCallbacks(mHideRunnable);
		}
		getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		finish();		
	}

	/**
	 * Schedules mHideRunnable after a fixed delay of 2 seconds, canceling any
	 * previously scheduled call. The given delay is not used.
	 */
	private void delayedHide(int delayMillis) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, 2000);
	}
}
