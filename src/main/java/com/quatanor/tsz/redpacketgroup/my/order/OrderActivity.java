/*
 * Shows a group's sales orders as five swipeable pages, each listing one order state, with a
 * sliding indicator under the tab labels and red dots on tabs that have pending items. checkIntent
 * reads the group id from the launching intent, and that id is passed to every page and to the dot
 * request. Both swipes and tab clicks end in the pager's onPageSelected, which recolours the
 * labels and animates the indicator. A broadcast receiver reloads the dot states whenever a page
 * reports an order state change or a pull refresh, and it is unregistered in onDestroy.
 */
package com.quatanor.tsz.redpacketgroup.my.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.quatanor.tsz.constant.Url;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OrderActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Intent extra key read by checkIntent; a missing or zero value makes checkIntent return
     * false.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";

    private TextView allOrderView;
    private TextView waitDeliverView;
    private TextView waitTakeView;
    private TextView completedView;
    private TextView chargebackView;

    private ViewPager viewPager;
    private RelativeLayout indicatorView;

    /**
     * Left offsets in pixels of the five tab slots, filled only after the indicator has been laid
     * out; until then they are all zero.
     */
    private int startX1;
    private int startX2;
    private int startX3;
    private int startX4;
    private int startX5;
    /**
     * Slot where the indicator currently rests, used as the start point of the next slide
     * animation.
     */
    private int startX;

    /**
     * Index i in this list is page i of the pager and tab i of the indicator colouring.
     */
    private List<OrderFragment> orderFragments;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
     */
    private BroadcastReceiver receiver;

    private int groupId;

    private View waitDeliverDotView;// 待发货红点
    private View waitTakeDotView;// 待取货红点
    private View completedDotView;// 已完成的红点
    private View chargebackDotView;// 已退款的红点

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.sale_order);
        setContentView(R.layout.activity_sales_order);

        // initView must run before getDotDataFromServer, because the response handler writes to
        // the dot views that initView binds.
        initView();

        getDotDataFromServer();

        // Any state change or list refresh reported by a page can change which states have pending
        // items, so either action reloads the dots.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDotDataFromServer();
            }
        };
        IntentFilter filter = new IntentFilter(OrderFragment.ACTION_ORDER_STATE_CHANGED);
        filter.addAction(OrderFragment.ACTION_REFRESH_DATA);
        registerReceiver(receiver, filter);
    }

    /**
     * Asks the server which order states of this group have pending items and sets one red dot per
     * state. The data object is keyed by order state as a string: "1" wait deliver, "2" wait take,
     * "3" chargeback, "4" completed. A missing or zero value hides the dot and any other value
     * shows it, so data {"1":2,"4":0} shows the wait-deliver dot and hides the other three. If
     * success is false or data is absent, every dot keeps its current visibility.
     */
    private void getDotDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        addRequest(Url.GET_EXPLOSIONORDER_REDDOT, params, 0, (JSONObject response, int requestCode) -> {
            boolean success = response.optBoolean("success", false);
            if (success) {
                JSONObject responseData = response.optJSONObject("data");
                if (responseData != null) {
                    if (responseData.optInt("1", 0) == 0) {
                        waitDeliverDotView.setVisibility(View.GONE);
                    } else {
                        waitDeliverDotView.setVisibility(View.VISIBLE);
                    }
                    if (responseData.optInt("2", 0) == 0) {
                        waitTakeDotView.setVisibility(View.GONE);
                    } else {
                        waitTakeDotView.setVisibility(View.VISIBLE);
                    }
                    if (responseData.optInt("3", 0) == 0) {
                        chargebackDotView.setVisibility(View.GONE);
                    } else {
                        chargebackDotView.setVisibility(View.VISIBLE);
                    }
                    if (responseData.optInt("4", 0) == 0) {
                        completedDotView.setVisibility(View.GONE);
                    } else {
                        completedDotView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void initView() {
        waitDeliverDotView = findViewById(R.id.wait_deliver_dot);
        waitTakeDotView = findViewById(R.id.wait_take_dot);
        chargebackDotView = findViewById(R.id.chargeback_dot);
        completedDotView = findViewById(R.id.completed_dot);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With five pages, a limit of five keeps every page alive during tab switches. No page is
        // torn down and rebuilt, so each keeps its loaded list and its registered receiver.
        viewPager.setOffscreenPageLimit(5);
        allOrderView = (TextView) findViewById(R.id.all_order_view);
        allOrderView.setOnClickListener(this);
        waitDeliverView = (TextView) findViewById(R.id.wait_deliver_view);
        waitDeliverView.setOnClickListener(this);
        waitTakeView = (TextView) findViewById(R.id.wait_take_view);
        waitTakeView.setOnClickListener(this);
        completedView = (TextView) findViewById(R.id.completed);
        completedView.setOnClickListener(this);
        chargebackView = (TextView) findViewById(R.id.chargeback);
        chargebackView.setOnClickListener(this);

        indicatorView = (RelativeLayout) findViewById(R.id.indicator);
        indicatorView.post(() -> {// 这里写post的意思是获取该view完成布局后再执行
            ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
            // The indicator is one fifth of the screen wide and slot k starts at k fifths. On a
            // 1080-pixel screen that gives a width of 216 and slots at 0, 216, 432, 648 and 864.
            // Integer division truncates, so on widths not divisible by five the offsets round
            // down.
            params.width = getResources().getDisplayMetrics().widthPixels / 5;
            indicatorView.setLayoutParams(params);

            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 5;
            startX3 = getResources().getDisplayMetrics().widthPixels * 2 / 5;
            startX4 = getResources().getDisplayMetrics().widthPixels * 3 / 5;
            startX5 = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        });

        // Only page selection is handled, because both swiping and tab clicks end in
        // onPageSelected.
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

        // The page order is all, wait deliver, wait take, chargeback (state 3), then completed
        // (state 4), as the tabs stand. This must match the click handler and the colouring in
        // updateIndicatorPosition.
        orderFragments = new ArrayList<>();
        OrderFragment allFragment = new OrderFragment();
        // Each page gets its order state and the group id through arguments, which the fragment
        // reads back in onCreateView.
        Bundle bundle = new Bundle();
        bundle.putInt(OrderFragment.PARAM_ORDER_STATE_INTEGER, 0);
        bundle.putInt(OrderFragment.PARAM_GROUP_ID_INTEGER, groupId);
        allFragment.setArguments(bundle);
        orderFragments.add(allFragment);

        OrderFragment waitDeliverFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putInt(OrderFragment.PARAM_ORDER_STATE_INTEGER, 1);
        bundle.putInt(OrderFragment.PARAM_GROUP_ID_INTEGER, groupId);
        waitDeliverFragment.setArguments(bundle);
        orderFragments.add(waitDeliverFragment);

        OrderFragment waitTakeFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putInt(OrderFragment.PARAM_ORDER_STATE_INTEGER, 2);
        bundle.putInt(OrderFragment.PARAM_GROUP_ID_INTEGER, groupId);
        waitTakeFragment.setArguments(bundle);
        orderFragments.add(waitTakeFragment);

        OrderFragment completedFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putInt(OrderFragment.PARAM_ORDER_STATE_INTEGER, 4);
        bundle.putInt(OrderFragment.PARAM_GROUP_ID_INTEGER, groupId);
        completedFragment.setArguments(bundle);
        orderFragments.add(completedFragment);

        OrderFragment chargebackFragment = new OrderFragment();
        bundle = new Bundle();
        bundle.putInt(OrderFragment.PARAM_ORDER_STATE_INTEGER, 3);
        bundle.putInt(OrderFragment.PARAM_GROUP_ID_INTEGER, groupId);
        chargebackFragment.setArguments(bundle);
        // Inserting at index 3 pushes the completed page, which was added just before, to index 4.
        orderFragments.add(3, chargebackFragment);

        // The adapter serves the prebuilt pages by index; its count of five gives onPageSelected
        // the positions 0 to 4.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return orderFragments.get(position);
            }

            @Override
            public int getCount() {
                return orderFragments.size();
            }
        });

        // Highlights the first tab at start. This runs before the posted sizing, so every slot
        // offset is still zero and the indicator stays at x 0, which is the first slot anyway.
        updateIndicatorPosition(0);
    }

    /**
     * Colours the tab for index with the main colour and the other four grey, then slides the
     * indicator from its current slot to the slot for index. Index 3 selects the chargeback tab
     * and slot four, and index 4 selects the completed tab and slot five. An index outside 0 to 4
     * leaves the colours unchanged and slides the indicator back to the first slot.
     */
    private void updateIndicatorPosition(int index) {
        int toX = startX1;
        switch (index) {
            case 0:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                chargebackView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                completedView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                toX = startX1;
                break;
            case 1:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                chargebackView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                completedView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                toX = startX2;
                break;
            case 2:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                chargebackView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                completedView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                toX = startX3;
                break;
            case 3:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                chargebackView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                completedView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                toX = startX4;
                break;
            case 4:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                chargebackView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                completedView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                toX = startX5;
                break;
        }

        //设置动画
        Animation mTranslateAnimation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.ABSOLUTE, toX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        mTranslateAnimation.setFillAfter(true); // 设置一个动画效果执行完毕后，View对象保留在终止的位置。
        mTranslateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        mTranslateAnimation.setDuration(200);
        // The translation only moves the drawing, and fillAfter holds it there. On a 1080-pixel
        // screen, going from tab 0 to tab 3 slides the indicator from 0 to 648 over 200 ms.
        indicatorView.startAnimation(mTranslateAnimation);
        // Recording the end point makes the next animation start where this one left the
        // indicator.
        startX = toX;
    }

    /**
     * Reads the group id from the launching intent and reports whether it is usable; an absent
     * extra defaults to 0 and gives false.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        return groupId != 0;
    }

    /**
     * Only moves the pager, with a smooth scroll; the pager's onPageSelected then recolours the
     * tabs and moves the indicator, so this handler does not call updateIndicatorPosition itself.
     */
    @Override
    public void onClick(View v) {
        boolean smooth = true;
        switch (v.getId()) {
            case R.id.all_order_view:
                viewPager.setCurrentItem(0, smooth);
                break;
            case R.id.wait_deliver_view:
                viewPager.setCurrentItem(1, smooth);
                break;
            case R.id.wait_take_view:
                viewPager.setCurrentItem(2, smooth);
                break;
            // The chargeback tab is page 3 and the completed tab is page 4, matching both the
            // fragment list order and the tab order of the views.
            case R.id.chargeback:
                viewPager.setCurrentItem(3, smooth);
                break;
            case R.id.completed:
                viewPager.setCurrentItem(4, smooth);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }
}
