/*
 * Shows the user's lottery records in two ViewPager pages, "processing" (status 0) and "announced"
 * (status 1), each a LotteryRecordFragment. A half-width indicator bar under the two tab labels
 * slides to the selected page. Tab clicks and swipes both end in onPageSelected, which recolors
 * the labels and moves the bar. Login state is checked when the intent arrives, and a later login
 * is forwarded to both fragments.
 */
package com.quatanor.tsz.my;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;

/**
 * 我的中奖记录页
 */
public class LotteryRecordActivity extends BaseActivity implements View.OnClickListener {
    // 我的中奖记录
    private TextView processingView, announcedView;
    private RelativeLayout indicatorView;
    private ViewPager viewPager;
    /**
     * The indicator's current x in pixels, used as the start of the next slide; it starts at 0
     * (first tab).
     */
    private int startX;
    /**
     * Target x for the first and second tab; startX2 is only known after layout, when the screen
     * width is read.
     */
    private int startX1, startX2;
    private LotteryRecordFragment processingFragment, announcedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.draw_recorder);
        setContentView(R.layout.activity_lottery_record);
        initView();
    }

    private void initView() {
        processingFragment = new LotteryRecordFragment();
        // Each fragment gets its own Bundle with a "status" argument: 0 for the processing page, 1
        // for announced.
        Bundle bundle = new Bundle();
        bundle.putInt("status", 0);
        processingFragment.setArguments(bundle);
        announcedFragment = new LotteryRecordFragment();
        bundle = new Bundle();
        bundle.putInt("status", 1);
        announcedFragment.setArguments(bundle);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With two pages, a limit of 2 keeps both fragments alive, so switching tabs does not
        // recreate them.
        viewPager.setOffscreenPageLimit(2);// 预加载两个
        processingView = (TextView) findViewById(R.id.processing);
        processingView.setOnClickListener(this);
        announcedView = (TextView) findViewById(R.id.announced);
        announcedView.setOnClickListener(this);

        indicatorView = (RelativeLayout) findViewById(R.id.indicator);
        // Posted so that it runs after the view is laid out; the bar is then sized to half the
        // screen and the second tab's x is that same half width, e.g. 540 on a 1080-pixel screen.
        indicatorView.post(() -> {
            ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels / 2;
            indicatorView.setLayoutParams(params);
            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 2;
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int
                    positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicatorPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? processingFragment : announcedFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            // The fragment manager may return an existing fragment instead of calling getItem, for
            // example after the activity is recreated, so the fields are updated to the instance
            // actually shown and onUserLogin reaches it.
            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                Object item = super.instantiateItem(container, position);
                if (position == 0) {
                    processingFragment = (LotteryRecordFragment) item;
                } else {
                    announcedFragment = (LotteryRecordFragment) item;
                }
                return item;
            }
        });
        // Sets the initial label colors; at this point startX and the target are both 0, so the
        // bar does not move.
        updateIndicatorPosition(0);
    }

    /**
     * Recolors the labels and slides the bar from startX to the chosen tab's x. Example with a
     * 1080-pixel screen: choosing page 1 animates 0 to 540 and stores 540; going back animates 540
     * to 0.
     */
    private void updateIndicatorPosition(int position) {
        int startX1 = this.startX1;
        switch (position) {
            case 0: {
                processingView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                announcedView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                break;
            }
            case 1: {
                processingView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                announcedView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                startX1 = startX2;
                break;
            }
        }
        // Only X moves, in absolute pixels; Y stays at 0.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation
                .ABSOLUTE, startX1, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        // Fill-after keeps the bar at its end x, because an animation does not change the view's
        // real position.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        indicatorView.startAnimation(animation);
        startX = startX1;
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
        processingFragment.onUserLogin();
        announcedFragment.onUserLogin();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra(
                    "isFromRelogin", true));
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.processing: {
                viewPager.setCurrentItem(0, true);
                break;
            }
            case R.id.announced: {
                viewPager.setCurrentItem(1, true);
                break;
            }
        }
    }
}
