package com.alvavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;
import com.viewpagerindicator.UnderlinePageIndicator;

/**
 * This activity is used to show the home page for returning user or the landing page for new user
 *
 */
public class LandingActivity extends Activity {

	String[] rank;
	String[] rankLabel;
	String[] population;
	int[] flag;

	ViewPager viewPager;
	PagerAdapter adapter;
	UnderlinePageIndicator mIndicator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewpager_main);

		final DatabaseHandler db = new DatabaseHandler(this); 
	   	final UserVO uVO =  db.getUser();
		
		if (uVO != null && uVO.getUserId() != null && uVO.getUserName() != null && !"".equals(uVO.getUserName())){
				   Intent intent = new Intent();
			   	   intent.putExtra("userName", uVO.getUserName());
			   	   intent.putExtra("userID", uVO.getUserId());
			   	   // Show home page
			   	   intent.setClass(this, MyCouponsHomeActivity.class);
			   	   startActivity(intent);			     
			   	   // The tour is done with: finishing it keeps onResume from starting the home page again.
			   	   finish();
		}else{
			processviewPager();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isFinishing()) return;
		setContentView(R.layout.viewpager_main);
		final DatabaseHandler db = new DatabaseHandler(this); 
	   	final UserVO uVO =  db.getUser();
		
		if (uVO != null && uVO.getUserId() != null && uVO.getUserName() != null && !"".equals(uVO.getUserName())){
				   Intent intent = new Intent();
			   	   intent.putExtra("userName", uVO.getUserName());
			   	   intent.putExtra("userID", uVO.getUserId());
			   	   // Show home page
			   	   intent.setClass(this, MyCouponsHomeActivity.class);
			   	   startActivity(intent);			     
		}else{
			processviewPager();
		}
	}
	
	/**
	 * This is used to get the images from resources and used to set it in ViewPagerAdapter.
	 * It also binds the page indicator to the viewPager.
	 */
	private void processviewPager(){
		rank = new String[] { "", "", "", "", "", "","" };
		rankLabel = new String[] { "",
				 "Get dedicated inbox:",
				 "Share to save:", 
				 "Request for a coupon:", 
				 "Respond to a coupon request:", 
				 "Make coupons public",
				 "Organized world of coupons:" };
		flag = new int[] { R.drawable.screen1,R.drawable.screen2, R.drawable.screen3,
				R.drawable.screen4, R.drawable.screen5, R.drawable.screen6,
				R.drawable.screen7 };

		viewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new ViewPagerAdapter(this, rank, rankLabel, population, flag);
		viewPager.setAdapter(adapter);

		// Bind the indicator to the view pager
		mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		mIndicator.setFades(false);
		mIndicator.setViewPager(viewPager);
	}
}
