/*
 * Builds the pages of an in-app help pager with six position-based HTML tips, a bold title, an
 * image and a "Tip n of total" counter. Each page's close button reads the saved login through
 * DatabaseHandler. It goes to MyCouponsHomeActivity with the user's name and id when a valid user
 * exists, and to SocialLoginActivity otherwise. The page count is the rank array's length, and the
 * country and flag arrays are indexed by the same position.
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

public class ViewPagerAdapterInner extends PagerAdapter {
    // Declare Variables
    Context context;
    /**
     * Read only for its length, which drives getCount and the counter total.
     */
    String[] rank;
    /**
     * Title text per page; it must hold at least rank.length entries.
     */
    String[] country;
    String[] population;
    /**
     * Image resource ids per page, indexed like the titles.
     */
    int[] flag;
    /**
     * Refetched from the context each time a page is built.
     */
    LayoutInflater inflater;

    public ViewPagerAdapterInner(Context context, String[] rank, String[] country,
                                 String[] population, int[] flag) {
        this.context = context;
        this.rank = rank;
        this.country = country;
        this.population = population;
        this.flag = flag;
    }

    @Override
    public int getCount() {
        // With six tips this returns 6, matching the six texts handled below.
        return rank.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The returned root view is its own key; the cast fails if the layout's root is not a
        // RelativeLayout.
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
             // attachToRoot is false so that the single explicit addView below is the only attach;
             // attaching twice would fail.
             View itemView = inflater.inflate(R.layout.viewpager_item_inner, container,
                false);

        // Locate the TextViews in viewpager_item_inner.xml
        txtrank = (TextView) itemView.findViewById(R.id.rank);
        txtcountry = (TextView) itemView.findViewById(R.id.ranklabel);
        txtCnterLabel = (TextView) itemView.findViewById(R.id.counterText);
        // Passing null as the family keeps the default typeface, made bold.
        txtcountry.setTypeface(null, Typeface.BOLD);

        // The close button on each page leaves the help screens by the same login check.
        Button closeButton = (Button) itemView.findViewById(R.id.closeHelp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each click opens its own handler, which queries and closes the database.
                DatabaseHandler dbHandler = new DatabaseHandler(context);
                UserVO uVO = dbHandler.getUser();
                // All checks must pass; an empty or missing name or id sends the user to login
                // instead.
                if (uVO != null && uVO.getUserId() != null && uVO.getUserName() != null && !"".equals(uVO.getUserName())) {
                    Intent intent = new Intent();
                    intent.putExtra("userName", uVO.getUserName());
                    intent.putExtra("userID", uVO.getUserId());
                    // The coupons home screen receives the name and id under "userName" and
                    // "userID".
                    intent.setClass(context, MyCouponsHomeActivity.class);
                    context.startActivity(intent);
                } else {
                    // Without a stored user the login screen is started with no extras.
                    Intent intent = new Intent(context, SocialLoginActivity.class);
                    context.startActivity(intent);
                }
            }
        });
        // Six cases, positions 0 to 5; a longer rank array leaves later pages with the layout's
        // own text.
        if (position == 0) {
            txtrank.setText(Html
                    .fromHtml("Complete the signup process to get your own inbox where you can <u>pool</u> and <u>organize</u> your coupons and promotions from various sources. <br> <br> <br> Swipe to learn more."));
        } else if (position == 1) {
            txtrank.setText(Html
                    .fromHtml("Share your dedicated <u>AlvaVexTracker</u> email with all the stores, shopping avenues and online websites to receive their coupons, deals and promotions. More the coupons, more the <u>savings</u>. <br> <br> <br> Swipe to learn more."));
        } else if (position == 2) {
            txtrank.setText(Html
                    .fromHtml("Got shopping plans? You may create a coupon request ahead of time using <u>Create Coupon Request</u> module under 'Manage Coupons' tab. You may avail any coupons shared wiht you as a response to your request by the users in the community. <br> <br> <br> Swipe to learn more."));
        } else if (position == 3) {
            txtrank.setText(Html
                    .fromHtml("Have a coupon that someone is in need of? You may respond to a coupon request under <u>Public Coupon Requests</u> by sharing your coupons. <br> <br> <br> Swipe to learn more."));
        } else if (position == 4) {
            txtrank.setText(Html
                    .fromHtml("Help the community by marking your personal coupons as <u>Public </u> thus enabling other users in the community to access those coupons> <br> <br> Swipe to learn more."));
        } else if (position == 5) {
            txtrank.setText(Html
                    .fromHtml("Here is a snapshot of your coupons. They are organized based on the expiry date with a quick summary thus making the coupon managment simply and easy. <br> <br> Save <u>time</u> and <u>money</u> by entering into a new organized coupon world."));
        }

        // Capture position and set to the TextViews
        txtcountry.setText(country[position]);
        // For position 0 of six pages this shows "Tip 1 of 6".
        txtCnterLabel.setText("Tip " + (position + 1) + " of " + rank.length);

        // Capture position and set to the ImageView
        imgflag = (ImageView) itemView.findViewById(R.id.flag);
        // Throws if flag has fewer entries than rank.
        imgflag.setImageResource(flag[position]);

        // Add viewpager_item_inner.xml to ViewPager
        ((ViewPager) container).addView(itemView);

        // The returned view is the key later given to isViewFromObject and destroyItem.
        return itemView;
    }

    /**
     * Detaches the page view once the pager no longer needs it.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove viewpager_item_inner.xml from ViewPager
        ((ViewPager) container).removeView((RelativeLayout) object);

    }
}
