/*
 * Builds the pages of a swipeable intro tour for a ViewPager. Each page gets a hard-coded HTML tip
 * chosen by its position, a bold title, an image and a "Tip n of total" counter. Its skip button
 * checks the login stored by DatabaseHandler. It opens MyCouponsHomeActivity when a saved user has
 * an id and a non-empty name, and SocialLoginActivity otherwise. The page count comes from the
 * rank array's length, so the country and flag arrays must be at least that long.
 */
package com.alvavex.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavex.actionbar.model.UserVO;
import com.alvavex.db.handler.DatabaseHandler;

public class ViewPagerAdapter extends PagerAdapter {
    // Declare Variables
    Context context;
    /**
     * Only its length is read; it sets both the page count and the total shown in the counter.
     */
    String[] rank;
    /**
     * Page titles, indexed by page position.
     */
    String[] country;
    String[] population;
    /**
     * Drawable resource ids, one per page, indexed by position.
     */
    int[] flag;
    /**
     * Reassigned from the context on every instantiateItem call rather than once in the
     * constructor.
     */
    LayoutInflater inflater;

    public ViewPagerAdapter(Context context, String[] rank, String[] country,
                            String[] population, int[] flag) {
        this.context = context;
        this.rank = rank;
        this.country = country;
        this.population = population;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        // With seven tips this returns 7, so positions 0 to 6 are requested.
        return rank.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the inflated root view itself, so identity comparison is enough; the
        // cast throws ClassCastException if that root is not a RelativeLayout.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Declare Variables
        TextView txtrank;
        TextView txtcountry;
        TextView txtCnterLabel;
        ImageView imgflag;



        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false because the view is added to the pager explicitly at
        // the end of this method.
        View itemView = inflater.inflate(R.layout.viewpager_item, container,
                false);

        // Locate the TextViews in viewpager_item.xml
        txtrank = (TextView) itemView.findViewById(R.id.rank);
        txtcountry = (TextView) itemView.findViewById(R.id.ranklabel);
        txtCnterLabel = (TextView) itemView.findViewById(R.id.counterText);
        // A null family with BOLD keeps the default font and makes only the title bold.
        txtcountry.setTypeface(null, Typeface.BOLD);

        // A new listener is attached to each page's own button, and every page routes the same
        // way.
        Button skipButton = (Button) itemView.findViewById(R.id.skipHelp);
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A fresh handler is opened on each click, so the choice reflects the login saved
                // at that moment.
                DatabaseHandler dbHandler = new DatabaseHandler(context);
                UserVO uVO = dbHandler.getUser();
                // A user counts as logged in only if a row exists with a non-null id and a
                // non-null, non-empty name; a missing row makes getUser return null and leads to
                // the login screen.
                if (uVO != null && uVO.getUserId() != null && uVO.getUserName() != null && !"".equals(uVO.getUserName())) {
                    Intent intent = new Intent();
                    intent.putExtra("userName", uVO.getUserName());
                    intent.putExtra("userID", uVO.getUserId());
                    // Name and id travel as extras "userName" and "userID" for the coupons home
                    // screen.
                    intent.setClass(context, MyCouponsHomeActivity.class);
                    context.startActivity(intent);
                } else {
                    // No extras are needed, because there is no saved user yet.
                    Intent intent = new Intent(context, SocialLoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        // Only positions 0 to 6 have text; any later position keeps whatever the layout defines
        // for this view.
        if (position == 0) {
            txtrank.setText(Html
                    .fromHtml("Here is a quick tour describing key features of AlvaVexTracker app. <u>Swipe to learn more </u>. <br><br><br>'Skip Tour' to go to the registration page directly."));

        } else if (position == 1) {
            txtrank.setText(Html
                    .fromHtml("Complete the signup process to get your own inbox where you can <u>pool</u> and <u>organize</u> your coupons and promotions from various sources. <br> <br> <br> Swipe to learn more."));
        } else if (position == 2) {
            txtrank.setText(Html
                    .fromHtml("Share your dedicated <u>AlvaVexTracker</u> email with all the stores, shopping avenues and online websites to receive their coupons, deals and promotions. More the coupons, more the <u>savings</u>. <br> <br> <br> Swipe to learn more."));
        } else if (position == 3) {
            txtrank.setText(Html
                    .fromHtml("Got shopping plans? You may create a coupon request ahead of time using <u>Create Coupon Request</u> module under 'Manage Coupons' tab. You may avail any coupons shared wiht you as a response to your request by the users in the community. <br> <br> <br> Swipe to learn more."));
        } else if (position == 4) {
            txtrank.setText(Html
                    .fromHtml("Have a coupon that someone is in need of? You may respond to a coupon request under <u>Public Coupon Requests</u> by sharing your coupons. <br> <br> <br> Swipe to learn more."));
        } else if (position == 5) {
            txtrank.setText(Html
                    .fromHtml("Help the community by marking your personal coupons as <u>Public </u> thus enabling other users in the community to access those coupons> <br> <br> Swipe to learn more."));
        } else if (position == 6) {
            txtrank.setText(Html
                    .fromHtml("Here is a snapshot of your coupons. They are organized based on the expiry date with a quick summary thus making the coupon managment simply and easy. <br> <br> Save <u>time</u> and <u>money</u> by entering into a new organized coupon world.<br><br>'Skip Tour' to go to the registration page."));
        }

        // Capture position and set to the TextViews
        txtcountry.setText(country[position]);
        // The count is one-based, so position 2 in a seven-entry tour shows "Tip 3 of 7".
        txtCnterLabel.setText("Tip " + (position + 1) + " of " + rank.length);

        // Capture position and set to the ImageView
        imgflag = (ImageView) itemView.findViewById(R.id.flag);
        // flag[position] throws ArrayIndexOutOfBoundsException if flag is shorter than rank.
        imgflag.setImageResource(flag[position]);

        // Add viewpager_item.xml to ViewPager
        ((ViewPager) container).addView(itemView);

        // The pager passes this same object back to isViewFromObject and destroyItem as the page
        // key.
        return itemView;
    }

    /**
     * Removes the view that instantiateItem added, found by the key it returned.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove viewpager_item.xml from ViewPager
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
}
