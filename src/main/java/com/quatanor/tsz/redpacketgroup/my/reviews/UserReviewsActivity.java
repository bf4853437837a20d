/*
 * Shows three review lists for one group in a swipeable pager, with three tab labels above and a
 * sliding indicator bar beneath them. The group id that checkIntent reads from the launching
 * intent goes into the arguments of each of the three UserReviewsFragment pages, which differ only
 * in their Type. Tapping a label only moves the pager, and the pager's page-selected callback does
 * the recoloring and sliding, so taps and swipes share one path through updateIndicatorPosition.
 * The indicator's target offsets are thirds of the screen width, set once the indicator has been
 * laid out, and a help icon in the action bar opens an explanation dialog.
 */
package com.quatanor.tsz.redpacketgroup.my.reviews;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;

import java.util.ArrayList;
import java.util.List;

public class UserReviewsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key whose int value checkIntent reads into groupId.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";      // int

    private TextView waitReviewView;
    private TextView myFavorableCommentView;
    private TextView notEnteredReviewsView;

    private RelativeLayout indicatorView;
    private ViewPager viewPager;
    private List<UserReviewsFragment> fragments;
    private int groupId;

    /**
     * X offset where the indicator currently rests and the start point of the next slide; it
     * begins at 0, which matches the first tab.
     */
    private int startX;
    /**
     * Target offsets for tabs 0, 1 and 2; they stay 0 until the posted layout callback in initView
     * fills them.
     */
    private int startX1;
    private int startX2;
    private int startX3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.user_review);
        setContentView(R.layout.activity_user_reviews);
        initActionBar();
        initView();

    }

    /**
     * Adds a help icon at the right of the base action bar, vertically centered, and padded on
     * both sides by the standard margin; tapping it opens a TransactionHelpDialog with the review
     * help title and text.
     */
    private void initActionBar() {

        int defaultMarginSize = getResources().getDimensionPixelSize(R.dimen.margin_size);

        ImageView helpView = new ImageView(this);
        helpView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        helpView.setClickable(true);
        helpView.setPadding(defaultMarginSize, 0, defaultMarginSize, 0);
        helpView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(helpView, params);

        helpView.setOnClickListener(v -> {
            TransactionHelpDialog dialog = new TransactionHelpDialog(UserReviewsActivity.this, getString(R.string.user_reviews_help_title), getString(R.string.user_reviews_help_content));
            dialog.show();
        });
    }

    private void initView() {

        waitReviewView = (TextView) findViewById(R.id.wait_review);
        waitReviewView.setOnClickListener(this);
        myFavorableCommentView = (TextView) findViewById(R.id.my_favorable_comment);
        myFavorableCommentView.setOnClickListener(this);
        notEnteredReviewsView = (TextView) findViewById(R.id.not_entered_reviews);
        notEnteredReviewsView.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With three pages, a limit of 3 keeps every page alive, so each list keeps its loaded
        // rows when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        indicatorView = (RelativeLayout) findViewById(R.id.indicator);
        // Posting defers the sizing until the indicator is attached and has layout params; on a
        // 1080 px wide screen the bar becomes 360 px wide, with tab offsets 0, 360 and 720.
        indicatorView.post(() -> {
            ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels / 3;
            indicatorView.setLayoutParams(params);
            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 3;
            startX3 = getResources().getDisplayMetrics().widthPixels * 2 / 3;

        });

        // Only page selection matters: it fires for swipes and for the setCurrentItem calls in
        // onClick alike.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicatorPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Fragment order must match the tab positions 0, 1 and 2 used in onClick and
        // updateIndicatorPosition.
        fragments = new ArrayList<>();
        UserReviewsFragment fragment1 = new UserReviewsFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable(UserReviewsFragment.PARAM_TYPE_ENUM, UserReviewsFragment.Type.TYPE_WAIT_REVIEW);
        bundle1.putInt(UserReviewsFragment.PARAM_GROUP_ID_INTEGER, groupId);
        fragment1.setArguments(bundle1);
        fragments.add(fragment1);
        UserReviewsFragment fragment2 = new UserReviewsFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putSerializable(UserReviewsFragment.PARAM_TYPE_ENUM, UserReviewsFragment.Type.TYPE_MY_FAVORABLE_COMMENT);
        bundle2.putInt(UserReviewsFragment.PARAM_GROUP_ID_INTEGER, groupId);
        fragment2.setArguments(bundle2);
        fragments.add(fragment2);
        UserReviewsFragment fragment3 = new UserReviewsFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putSerializable(UserReviewsFragment.PARAM_TYPE_ENUM, UserReviewsFragment.Type.TYPE_NOT_ENTERED_REVIEWS);
        bundle3.putInt(UserReviewsFragment.PARAM_GROUP_ID_INTEGER, groupId);
        fragment3.setArguments(bundle3);
        fragments.add(fragment3);
        // The adapter hands back the prebuilt fragments, and its hard-coded count of 3 has to
        // equal the size of the fragments list.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return 3;
            }
        });
    }

    /**
     * Highlights the selected label in the main color, greys the other two, and slides the
     * indicator from its current offset to the chosen tab's offset; any other position slides back
     * to the first offset without recoloring.
     */
    private void updateIndicatorPosition(int position) {

        int updateStartX;
        switch (position) {
            case 0:
                updateStartX = startX1;
                waitReviewView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                myFavorableCommentView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                notEnteredReviewsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                break;
            case 1:
                updateStartX = startX2;
                waitReviewView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                myFavorableCommentView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                notEnteredReviewsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                break;
            case 2:
                updateStartX = startX3;
                waitReviewView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                myFavorableCommentView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                notEnteredReviewsView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                break;
            default:
                updateStartX = startX1;
                break;
        }

        // The slide is horizontal only, from the absolute startX to the target, with y held at
        // zero; fillAfter keeps the bar drawn at the end point, because the animation does not
        // move the view's layout. For example, moving from tab 0 to tab 2 on a 1080 px screen
        // slides from 0 to 720 in 200 ms.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.ABSOLUTE, updateStartX, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        indicatorView.startAnimation(animation);
        // Remembering the end point lets the next slide start where this one stopped.
        startX = updateStartX;
    }

    @Override
    public boolean checkIntent(Intent intent) {

        // The current groupId serves as the default, so a missing extra leaves it unchanged; the
        // screen is accepted only when the resulting id is nonzero.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, groupId);

        return groupId != 0;
    }

    @Override
    public void onClick(View v) {
        // Each label selects its page with a smooth scroll, and the indicator then updates through
        // onPageSelected.
        switch (v.getId()) {
            case R.id.wait_review:
                viewPager.setCurrentItem(0, true);
                break;
            case R.id.my_favorable_comment:
                viewPager.setCurrentItem(1, true);
                break;
            case R.id.not_entered_reviews:
                viewPager.setCurrentItem(2, true);
                break;
        }
    }
}
