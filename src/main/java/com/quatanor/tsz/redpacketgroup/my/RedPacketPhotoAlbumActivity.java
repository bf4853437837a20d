/*
 * Shows a person's received and sent red packets as two pager pages, with two tab labels and a
 * half-width indicator that slides under the active one. checkIntent reads the person id and name
 * and rejects an id of 0. onCreate uses the name in the title and builds the views. initViewPage
 * puts the received fragment at position 0 and the sent fragment at position 1, each given the id
 * under "personId". Each page selection runs updateIndicator, which recolours the labels and
 * animates the indicator from the last stored offset.
 */
package com.quatanor.tsz.redpacketgroup.my;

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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.personal.TaReceiveRedPacketFragment;
import com.quatanor.tsz.personal.TaSentRedPacketFragment;
import com.quatanor.tsz.view.MyViewPage;

import java.util.ArrayList;

public class RedPacketPhotoAlbumActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_PERSONAL_ID_LONG = "personalId";
    public static final String PARAM_PERSONAL_NAME_STRING = "userName";

    private TextView consumeTitleView; // ta发送红包 标示
    private TextView personalRedCollar;// ta收到 红包的 button
    public MyViewPage personViewPage;
    public LinearLayout tabBar;
    private RelativeLayout indicator;
    /**
     * startX1 and startX2 are the indicator's x offsets for pages 0 and 1; startX is where the
     * last animation ended.
     */
    private int startX1;
    private int startX2;
    private int startX;

    private ArrayList<Fragment> Fragments;
    private long personalId;
    private String userName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_album);
        setTitle(String.format(getString(R.string.user_photo_album_name), userName));
        initView();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // 获得用户的ID
        personalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0);
        userName = intent.getStringExtra(PARAM_PERSONAL_NAME_STRING);
        // A missing id reads as 0, so the check fails for it.
        return personalId != 0;
    }


    private void initView() {
        personViewPage = (MyViewPage) findViewById(R.id.person_viewpage);
        consumeTitleView = (TextView) findViewById(R.id.consume_title);
        consumeTitleView.setOnClickListener(this);
        personalRedCollar = (TextView) findViewById(R.id.personal_red_collar);
        personalRedCollar.setOnClickListener(this);


        indicator = (RelativeLayout) findViewById(R.id.indicator);
        // Posted so the view has been laid out before its params are changed. On a 1080 px screen
        // the indicator becomes 540 px wide and startX2 becomes 540.
        indicator.post(() -> {
            ViewGroup.LayoutParams layoutParams = indicator.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels / 2;
            indicator.setLayoutParams(layoutParams);
            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 2;
        });

        initViewPage();

        // 判断是否自己来赋值不同的标题
        if (("" + personalId).equals(TszApplication.getInstance().getLoginModel().id)) {
            consumeTitleView.setText(getString(R.string.i_comsume_));
            personalRedCollar.setText(getString(R.string.me_red));
        } else {
            consumeTitleView.setText(getString(R.string.ta_send_red_packet));
            personalRedCollar.setText(getString(R.string.ta_receive_red_pac));
        }
    }

    private void initViewPage() {
        Fragments = new ArrayList<>();
        TaSentRedPacketFragment taSentRedPacketFragment = new TaSentRedPacketFragment();
        Bundle taBundle = new Bundle();
        taBundle.putLong("personId", personalId);
        taSentRedPacketFragment.setArguments(taBundle);
        Fragment receviePerFragment = new TaReceiveRedPacketFragment();
        Bundle receiveBundle = new Bundle();
        receiveBundle.putLong("personId", personalId);
        receviePerFragment.setArguments(receiveBundle);
        // Order matters: position 0 is the received page, paired with personalRedCollar in
        // updateIndicator and onClick, and position 1 is the sent page, paired with
        // consumeTitleView.
        Fragments.add(receviePerFragment);
        Fragments.add(taSentRedPacketFragment);

        personViewPage.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // A limit of 2 keeps both pages alive, so switching tabs does not rebuild the other
        // fragment.
        personViewPage.setOffscreenPageLimit(2);
        personViewPage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        personViewPage.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return Fragments.get(position);
            }

            @Override
            public int getCount() {
                // Fixed at 2 to match the two fragments added above.
                return 2;
            }
        });
        personViewPage.setCurrentItem(0, false);
        // Called directly so the labels get their colours at start. The posted sizing may not have
        // run yet, but startX1 and startX are both still 0, so the indicator does not move.
        updateIndicator(0);
    }

    private void updateIndicator(int position) {
        // Any position other than 0 or 1 falls back to the page-0 offset.
        int toX = startX1;
        switch (position) {
            case 0:
                consumeTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                personalRedCollar.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                toX = startX1;
                break;
            case 1:
                consumeTitleView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                personalRedCollar.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX2;
                break;
        }
        // Moves only along x, from the previous offset to the target; for example, going to page 1
        // on a 1080 px screen animates from 0 to 540.
        TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.ABSOLUTE, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        // fillAfter keeps the indicator drawn at the end point while its layout position stays
        // put, which is why startX must hold the drawn offset for the next animation.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        indicator.startAnimation(animation);
        startX = toX;
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.personal_red_collar:
                // The tapped label is disabled and the other is enabled, so the active tab cannot
                // be tapped again.
                personViewPage.setCurrentItem(0, false);
                consumeTitleView.setEnabled(true);
                personalRedCollar.setEnabled(false);
                break;

            case R.id.consume_title:
                personViewPage.setCurrentItem(1, false);
                consumeTitleView.setEnabled(false);
                personalRedCollar.setEnabled(true);
                break;
        }

    }
}
