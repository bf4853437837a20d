/*
 * Shows a buyer's orders split into five tabs: all, awaiting delivery, awaiting receipt, awaiting
 * comment and refund. Each tab is a fragment in a ViewPager. Clicking a tab label moves the pager.
 * The pager's page-selected callback then recolours the labels and slides a one-fifth-width
 * indicator under the chosen label. Separately, a server request reports per-category counts that
 * show or hide a dot beside four of the labels. The group id read from the launching intent is
 * passed both to that request and to every fragment.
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
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.my.shoppingorder.AllOrdersFragment;
import com.quatanor.tsz.my.shoppingorder.CommentGoodsFragment;
import com.quatanor.tsz.my.shoppingorder.RefundMoneyFragment;
import com.quatanor.tsz.my.shoppingorder.WaitDeliverFragment;
import com.quatanor.tsz.my.shoppingorder.WaitTakeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ShoppingOrderDetialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Used as the key for the intent extra, for the red-dot request parameter and for each
     * fragment's arguments bundle, so all three must agree.
     */
    private static final String PARAM_GROUP_ID_INT = "groupId";

    private TextView allOrderView, waitDeliverView, waitTakeView, commenGoodsView, refundMoneyView;
    private View waitDeliverDotView, waitTakeDotView, commentGoodsDot, refundMoneyDot;
    private RelativeLayout indicatorView;
    private ViewPager orderPagerView;
    private ArrayList<Fragment> fragmentsList;
    /**
     * startX is the indicator's current animated offset from its laid-out position. startX1 to
     * startX5 are the left edges of the five equal tab slots, filled in once the indicator view's
     * posted runnable runs.
     */
    private int startX, startX1, startX2, startX3, startX4, startX5;

    /**
     * Holds the value checkIntent reads from the intent, or the int default 0 until then.
     */
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.buyer_order));
        setContentView(R.layout.activity_shopping_order_activity);

        // initView runs first because the request callback in getDotDataFromServer writes to the
        // dot views that initView looks up.
        initView();
        getDotDataFromServer();
    }

    private void initView() {
        waitDeliverDotView = findViewById(R.id.wait_deliver_dot);
        waitTakeDotView = findViewById(R.id.wait_take_dot);
        commentGoodsDot = findViewById(R.id.comment_goods_dot);
        refundMoneyDot = findViewById(R.id.refund_money_dot);

        orderPagerView = (ViewPager) findViewById(R.id.order_viewpage);
        orderPagerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        // A limit of 5 covers the other four pages, so every order fragment stays alive while the
        // user moves between tabs.
        orderPagerView.setOffscreenPageLimit(5);
        allOrderView = (TextView) findViewById(R.id.all_order_view);
        allOrderView.setOnClickListener(this);
        waitDeliverView = (TextView) findViewById(R.id.wait_deliver_view);
        waitDeliverView.setOnClickListener(this);
        waitTakeView = (TextView) findViewById(R.id.wait_take_view);
        waitTakeView.setOnClickListener(this);
        commenGoodsView = (TextView) findViewById(R.id.comment_goods_view);
        commenGoodsView.setOnClickListener(this);
        refundMoneyView = (TextView) findViewById(R.id.refund_money_view);
        refundMoneyView.setOnClickListener(this);
        indicatorView = (RelativeLayout) findViewById(R.id.indicator);
        // Runs later on the UI thread's message queue, so startX2 to startX5 stay 0 until it has
        // run. startX1 is 0 either way.
        indicatorView.post(() -> {
            ViewGroup.LayoutParams params = indicatorView.getLayoutParams();
            // Example: on a 1080 px wide screen the indicator is 216 px wide, and the slot edges
            // are 0, 216, 432, 648 and 864. Each product is taken before the division, so 1081 * 2
            // / 5 gives 432.
            params.width = getResources().getDisplayMetrics().widthPixels / 5;
            indicatorView.setLayoutParams(params);

            startX1 = 0;
            startX2 = getResources().getDisplayMetrics().widthPixels / 5;
            startX3 = getResources().getDisplayMetrics().widthPixels * 2 / 5;
            startX4 = getResources().getDisplayMetrics().widthPixels * 3 / 5;
            startX5 = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        });
        initViewPage();
    }

    /**
     * Asks the server which categories have orders and shows a dot only where the reported count
     * is nonzero. If success is false or data is absent, no dot is changed.
     */
    private void getDotDataFromServer() {

        Map<String, String> params = new HashMap<>();
        // The int is sent as its decimal string, so the default group id goes out as "0".
        params.put(PARAM_GROUP_ID_INT,"" + groupId);
        addRequest(Url.GET_MYORDER_REDDOT,params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // Key "1" drives the awaiting-delivery dot. A missing key reads as 0 and hides
                    // the dot, the same as a zero count.
                    if (data.optInt("1", 0) == 0) {
                        waitDeliverDotView.setVisibility(View.GONE);
                    }else{
                        waitDeliverDotView.setVisibility(View.VISIBLE);
                    }
                    if (data.optInt("2", 0) == 0) { //待收货数
                        waitTakeDotView.setVisibility(View.GONE);
                    }else{
                        waitTakeDotView.setVisibility(View.VISIBLE);
                    }
                    if (data.optInt("3", 0) == 0) { //待评价数
                        commentGoodsDot.setVisibility(View.GONE);
                    }else{
                        commentGoodsDot.setVisibility(View.VISIBLE);
                    }
                    // Key "4" drives the refund dot. All-orders has no dot.
                    if (data.optInt("4", 0) == 0) {
                        refundMoneyDot.setVisibility(View.GONE);
                    }else{
                        refundMoneyDot.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }

    /**
     * Colours the label at position with the main colour and the other four dark grey, then
     * animates the indicator to that slot. A position outside 0 to 4 matches no case, so it leaves
     * the colours alone and sends the indicator back to slot 0.
     */
    private void updateIndicatorPosition(int position) {
        int toX = startX1;
        switch (position) {
            case 0:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                commenGoodsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                refundMoneyView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX1;
                break;

            case 1:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                commenGoodsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                refundMoneyView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX2;
                break;

            case 2:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                commenGoodsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                refundMoneyView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX3;
                break;

            case 3:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                commenGoodsView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                refundMoneyView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                toX = startX4;
                break;

            case 4:
                allOrderView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitDeliverView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                waitTakeView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                commenGoodsView.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey));
                refundMoneyView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                toX = startX5;
                break;
        }

        // Both ends are absolute offsets from the indicator's laid-out position, which never
        // changes. Starting from startX makes each slide begin where the last one ended, for
        // example from 216 to 648 when jumping from tab 1 to tab 3 on a 1080 px screen.
        Animation animation = new TranslateAnimation(Animation.ABSOLUTE, startX, Animation.ABSOLUTE, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        // Without fill-after, the indicator would snap back to its laid-out position once the 200
        // ms animation ends.
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setDuration(200);
        indicatorView.startAnimation(animation);
        // Must be recorded after the animation starts, because the next call reads it as its
        // starting point.
        startX = toX;
    }

    /**
     * Builds the five fragments in tab order. Each gets the group id, and all except the comment
     * fragment also get the logged-in user's id.
     */
    private void initViewPage() {
        String personalId = TszApplication.getInstance().getLoginModel().id;
        fragmentsList = new ArrayList<Fragment>();
        AllOrdersFragment allOrdersFragment = new AllOrdersFragment();
        Bundle allOrdersArg = new Bundle();
        allOrdersArg.putString("personalId", personalId);
        allOrdersArg.putInt(PARAM_GROUP_ID_INT, groupId);
        allOrdersFragment.setArguments(allOrdersArg);

        WaitDeliverFragment waitDeliverFragment = new WaitDeliverFragment();
        Bundle waitDeliverArg = new Bundle();
        waitDeliverArg.putString("personalId", personalId);
        waitDeliverArg.putInt(PARAM_GROUP_ID_INT, groupId);
        waitDeliverFragment.setArguments(waitDeliverArg);

        WaitTakeFragment waitTakeFragment = new WaitTakeFragment();
        Bundle waitTakeArg = new Bundle();
        waitTakeArg.putString("personalId", personalId);
        waitTakeArg.putInt(PARAM_GROUP_ID_INT, groupId);
        waitTakeFragment.setArguments(waitTakeArg);

        CommentGoodsFragment commenGoodsFragment = new CommentGoodsFragment();
        Bundle goodsArg = new Bundle();
        goodsArg.putInt(PARAM_GROUP_ID_INT, groupId);
        // The comment-goods fragment receives only the group id, with no personalId entry.
        commenGoodsFragment.setArguments(goodsArg);

        RefundMoneyFragment refundMoneyFragment = new RefundMoneyFragment();
        Bundle moneyArg = new Bundle();
        moneyArg.putString("personalId", personalId);
        moneyArg.putInt(PARAM_GROUP_ID_INT, groupId);
        refundMoneyFragment.setArguments(moneyArg);

        // The order of these adds is the page index that updateIndicatorPosition and onClick rely
        // on: 0 all, 1 deliver, 2 take, 3 comment, 4 refund.
        fragmentsList.add(allOrdersFragment);
        fragmentsList.add(waitDeliverFragment);
        fragmentsList.add(waitTakeFragment);
        fragmentsList.add(commenGoodsFragment);
        fragmentsList.add(refundMoneyFragment);
        orderPagerView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator and label colours are driven only from here, so swipes and tab
                // clicks update them the same way.
                updateIndicatorPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        orderPagerView.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragmentsList.get(position);
            }

            @Override
            public int getCount() {
                // Fixed at 5, so it must stay in step with the number of fragments added to
                // fragmentsList, or getItem would index past the list.
                return 5;
            }
        });
        // Page 0 is already current on a fresh adapter, so the explicit updateIndicatorPosition
        // call is what colours the first label. It works before the posted runnable because
        // startX1 is 0 either way.
        orderPagerView.setCurrentItem(0, false);
        updateIndicatorPosition(0);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Opens the login screen when no user is logged in, but still returns true, so this
        // activity carries on loading.
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each branch jumps without animation and disables only the clicked label so it cannot be
        // clicked again. The indicator then follows through onPageSelected when the page actually
        // changes.
        switch (view.getId()) {
            case R.id.all_order_view:
                orderPagerView.setCurrentItem(0, false);
                allOrderView.setEnabled(false);
                waitDeliverView.setEnabled(true);
                waitTakeView.setEnabled(true);
                commenGoodsView.setEnabled(true);
                refundMoneyView.setEnabled(true);
                break;

            case R.id.wait_deliver_view:
                orderPagerView.setCurrentItem(1, false);
                allOrderView.setEnabled(true);
                waitDeliverView.setEnabled(false);
                waitTakeView.setEnabled(true);
                commenGoodsView.setEnabled(true);
                refundMoneyView.setEnabled(true);
                break;

            case R.id.wait_take_view:
                orderPagerView.setCurrentItem(2, false);
                allOrderView.setEnabled(true);
                waitDeliverView.setEnabled(true);
                waitTakeView.setEnabled(false);
                commenGoodsView.setEnabled(true);
                refundMoneyView.setEnabled(true);
                break;

            case R.id.comment_goods_view:
                orderPagerView.setCurrentItem(3, false);
                allOrderView.setEnabled(true);
                waitDeliverView.setEnabled(true);
                waitTakeView.setEnabled(true);
                commenGoodsView.setEnabled(false);
                refundMoneyView.setEnabled(true);
                break;

            case R.id.refund_money_view:
                orderPagerView.setCurrentItem(4, false);
                allOrderView.setEnabled(true);
                waitDeliverView.setEnabled(true);
                waitTakeView.setEnabled(true);
                commenGoodsView.setEnabled(true);
                refundMoneyView.setEnabled(false);
                break;
        }
    }
}
