/*
 * Sets the action bar to tab navigation and adds two tabs, Public Coupons and Living Social
 * Coupons, each of which attaches its fragment class through CustomTabListener under the tab's
 * label.
 */
package com.alvavex.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

public class PublicCouponsActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  ActionBar actionBar = getActionBar();
  actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
  actionBar.setDisplayShowTitleEnabled(true);
  ActionBar.Tab tab;
  // The first tab added becomes the selected one, so Public Coupons is shown on launch.
  tab = actionBar.newTab().setText("Public Coupons")
      .setTabListener(new CustomTabListener<SwipeTabFragment>(this,
          "Public Coupons", SwipeTabFragment.class));
  actionBar.addTab(tab);
  tab = actionBar
      .newTab()
      .setText("Living Social Coupons")
      .setTabListener(
          new CustomTabListener<LivingSocialTabFragment>(this,
              "Living Social Coupons", LivingSocialTabFragment.class));
  actionBar.addTab(tab);
  }

}
