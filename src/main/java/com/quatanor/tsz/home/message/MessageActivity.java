/*
 * Shows a message screen with two tab headers above a ViewPager whose adapter supplies one
 * SystemMsgFragment. Selecting a page recolors the two titles and slides an indicator bar from its
 * last offset to the offset for that tab. startX keeps the indicator's current offset between
 * animations. Login events reach the fragment through onUserLogin, and checkIntent sends a
 * logged-out user to the login screen while still letting this screen open.
 */
package com.quatanor.tsz.home.message;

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
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;

/**
 * 消息界面（tab+viewpager）
 */
public class MessageActivity extends BaseActivity {

    /**
     * startX1 and startX2 are the indicator offsets for the first and second tab; startX is where
     * the last animation left it.
     */
    private int startX1, startX2, startX;
    private View indicator;
    private TextView storeMsgTitleView, redPacketThanksTitleView;
    private ViewPager viewPager;
    private SystemMsgFragment systemMsgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.message);
        setContentView(R.layout.activity_message);
        initData();
        initView();
    }

    @Override
    public void onUserLogin() {
        // The fragment exists from initData onward; the pager may replace it with a restored
        // instance in instantiateItem.
        if (systemMsgFragment != null) {
            systemMsgFragment.onUserLogin();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        systemMsgFragment = new SystemMsgFragment();
    }

    /**
     * 更新指示器
     */
    private void updateIndicator(int position) {
        // A position other than 0 or 1 keeps the first tab's offset and leaves the title colors
        // unchanged.
        int toX = startX1;
        switch (position) {
            case 0:
                storeMsgTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                redPacketThanksTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX1;
                break;
            case 1:
                storeMsgTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                redPacketThanksTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                toX = startX2;
                break;
        }
        // Moves only horizontally, in absolute pixels from startX to toX, with no vertical change.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.ABSOLUTE, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        // fillAfter holds the drawn bar at the end point while its layout stays put, so the next
        // animation must start from the recorded startX.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        indicator.startAnimation(animation);
        startX = toX;
    }

    /**
     * 初始化View
     */
    private void initView() {
        //店铺消息
        View storeMsgView = findViewById(R.id.store_msg);
        storeMsgTitleView = (TextView) findViewById(R.id.store_msg_title);
        storeMsgView.setOnClickListener(v -> viewPager.setCurrentItem(0, true));
        //红包谢谢
        View redPacketThanksView = findViewById(R.id.red_packet_thanks);
        redPacketThanksView.setOnClickListener(v -> viewPager.setCurrentItem(1, true));
        redPacketThanksTitleView = (TextView) findViewById(R.id.red_packet_thanks_title);

        indicator = findViewById(R.id.indicator);
        // Runs after layout, when the screen width is used for both the bar width and the second
        // tab's offset; at 1080px wide both are 540. Until then startX1 and startX2 are 0.
        indicator.post(() -> {
            ViewGroup.LayoutParams params = indicator.getLayoutParams();
            params.width = getResources().getDisplayMetrics().widthPixels / 2;
            indicator.setLayoutParams(params);
            //初始化指示器位置参数
            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 2;
        });

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // Keeps up to three pages on each side of the current one alive instead of destroying
        // them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Every position gets the same fragment instance.
                return systemMsgFragment;
            }

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // After a restore the pager hands back the fragment it kept, not the new field.
                Object item = super.instantiateItem(container, position);
                systemMsgFragment = (SystemMsgFragment) item;
                return item;
            }
        });
        viewPager.setCurrentItem(0, true);
        // Colors the titles and places the indicator for the first tab, since the pager's current
        // item is already 0.
        updateIndicator(0);
    }

    /**
     * 校验Intent
     */
    @Override
    public boolean checkIntent(Intent intent) {
        // A logged-out user gets the login screen marked as a relogin, but this activity still
        // accepts the intent by returning true.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        return true;
    }

}
