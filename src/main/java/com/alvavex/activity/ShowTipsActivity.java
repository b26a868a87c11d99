/*
 * Shows a swipeable set of six tip pages, each built from a label and a screenshot drawable, with
 * an underline indicator that follows the current page. onCreate builds the pager on one layout,
 * and then every onResume, including the first one right after onCreate, swaps in another layout
 * and rebuilds the pager and indicator from scratch.
 */
package com.alvavex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.viewpagerindicator.UnderlinePageIndicator;

public class ShowTipsActivity extends Activity {

    UnderlinePageIndicator mIndicator;

    ViewPager viewPager;

    PagerAdapter adapter;

    String[] rank;

    String[] population;

    int[] flag;

    String[] rankLabel;

    @Override
    protected void onResume() {
        super.onResume();
        setContentView(R.layout.viewpager_main_inner);
        // Views from the earlier layout are gone after setContentView, so the pager and indicator
        // must be looked up and wired again.
        processviewPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viewpager_main);
        processviewPager();
    }

    private void processviewPager() {
        // The six entries in rank, rankLabel and flag line up by index, one per page.
        rank = new String[] { "", "", "", "", "", "" };

        rankLabel = new String[]{"Get dedicated inbox:",
                "Share to save:",
                "Request for a coupon:",
                "Respond to a coupon request:",
                "Make coupons public",
                "Organized world of coupons:"};

        flag = new int[] { R.drawable.screen2,
                R.drawable.screen3,
                R.drawable.screen4,
                R.drawable.screen5,
                R.drawable.screen6,
                R.drawable.screen7 };

        viewPager = (ViewPager) findViewById(R.id.pager);

        // population is never assigned in this class, so the adapter receives null for it.
        adapter = new ViewPagerAdapterInner(ShowTipsActivity.this, rank, rankLabel, population,
                flag);
        viewPager.setAdapter(adapter);

        mIndicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
        mIndicator.setFades(false);
        mIndicator.setViewPager(viewPager);
    }

}
