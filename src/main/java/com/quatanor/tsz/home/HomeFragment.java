/*
 * Runs the home screen: it restores cached home-page data, fires a set of server requests, and
 * fills a carousel, a hot-ranking list with a champion header, and a red-packet grab button from
 * the replies. Replies come back either through onResponse, keyed by request code, or through
 * inline lambdas passed with request code 0. A 10-second polling loop on refreshHandler, plus two
 * Timers that post ticks to handler, keep the grab countdown and the over-time display current.
 * The grab button spins until onResponse stores the server reply, and the animation's repeat
 * callback then consumes it. Receivers registered in onActivityCreated are unregistered, and
 * timers and queued messages cleared, in onDestroy.
 */
package com.quatanor.tsz.home;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.city.SelectCityActivity;
import com.quatanor.tsz.home.drawplatform.TszDrawPlatformActivity;
import com.quatanor.tsz.home.message.MessageActivity;
import com.quatanor.tsz.home.redpacket.FightRedPacketPromptPopupWindow;
import com.quatanor.tsz.home.redpacket.GetRedEnvelopesNewActivity;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.model.DrawRedPacketModel;
import com.quatanor.tsz.model.MoreRedPacketGroupModel;
import com.quatanor.tsz.model.RedPacketDetailModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TimeModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.more.AddToRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.RedPacketNumberLayout;

import extra.view.HomeCarouselLayout;
import extra.view.animation.AnimationListener;
import extra.view.animation.RotateAnimation;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment itself is the request, click, page-change and touch listener, so one instance is
 * handed to addRequest, the ViewPager and the buttons, and each callback branches on a request
 * code or a view id.
 */
@SuppressLint("UseValueOf")
public class HomeFragment extends Fragment implements RequestQueue.OnResponseListener,
        View.OnClickListener, ViewPager.OnPageChangeListener, View.OnTouchListener {
    /**
     * SELECT_CITY, RECEIVE_MESSAGE and ONFRESH codes go to startActivityForResult and come back in
     * onActivityResult; the other codes go to addRequest and are matched in onResponse.
     */
    private static final int SELECT_CITY_REQUEST_CODE = 1;
    private static final int GET_ADLIST_REQUEST_CODE = 3;
    private static final int GET_USERHOMEPAGE_REQUEST_CODE = 4;
    private static final int FIGHT_RED_PACKET_REQUEST_CODE = 6;
    private static final int ONFRESH_RED_NUMBER_RESULE_CODE = 5;
    private static final int RECEIVE_MESSAGE_RESULT_CODE = 17;
    private static final int GET_YOUR_RED_PACKET_STATUS_REQUEST_CODE = 18; //获取自己发红包时的状态请求号
    private static final int GET_EXPLOSION_TOP_LIST_REQUEST_CODE = 19;//获取top--爆款榜单
    private static final int GET_TOP_LOTTERY_LIST_REQUEST_CODE = 20;//获取抢红包平台中轮播图列表（top100）
    private static final int GET_RED_PACKET_COUNTDOWN_REQUEST_CODE = 21;//抢红包倒计时

    /**
     * Keys inside the home_page_cache preferences file, where successful replies are stored as raw
     * JSON strings.
     */
    private static final String AD_LIST = "adList";
    private static final String USER_HOME_PAGE = "userHomePage";
    private static final String RED_PACKET_STATUS = "redPacketStatus";

    /**
     * Set in onCreateView from getActivity(); every request and receiver registration goes through
     * it, so the hosting activity must be a RootActivity.
     */
    private RootActivity activity;
    private View thisView;
    private TextView cityNameView;
    private ImageView fightRedPacketView;
    private RelativeLayout topLayout;
    private ViewPager viewPager;
    private LinearLayout bannerPagerDotLayout; // banner引导标签布局
    private LinearLayout.LayoutParams bannerDotParams; // banner点布局参数
    private XListView listView;
    /**
     * Each receiver is created and registered in registerReceiver and unregistered in onDestroy,
     * which ties the registrations to this fragment's lifetime.
     */
    private BroadcastReceiver cityChangeReceiver, loginOutReceiver, refreshChangeReceiver,sendRedPacketSuccessReceiver;
    private RedPacketNumberLayout redNumberView;
    /**
     * Wraps hotModelList; that list is cleared and refilled in place and the adapter notified, so
     * the list object must never be replaced.
     */
    private HotRankDetailAdapter rankDetailAdapter;
    private List<TszHotModel> hotModelList;
    /**
     * Replaced by a new instance in initCarouse each time carousel data arrives, and the ViewPager
     * is pointed at the new one.
     */
    private HomeDrawPlatformAdapter adapter; //首页轮播适配器
    /**
     * Shared with the carousel adapter and refilled in place by getCarouseDataFromServer;
     * updateBannerPagerDot sizes the dot row from it.
     */
    private List<DrawRedPacketModel> topDrawList;//顶部轮播图
    /**
     * pressAnimation is built in initData and used by onTouch; startFightAnimation is only built
     * once the grab button has been measured, inside initAnimation.
     */
    private Animation pressAnimation, startFightAnimation;
    /**
     * sendRedPacketCount is shown by redNumberView and starts at 0 until the GET_SEND_RED_COUNT
     * reply arrives.
     */
    private long redPacketCount = 0, sendRedPacketCount = 0; // 领取到的红包个数，发出的红包总数
    /**
     * Handshake between onResponse, which stores the grab reply here, and the spin animation's
     * repeat callback, which handles it and sets it back to null; null means no reply is waiting.
     */
    private JSONObject fightRedPacketResponse; // 抢红包请求到的数据
    private View fightBgView;
    private TextView timeHintView, goodsNameView, express, price, monthSalesVolume, goodAppraise;
    private TextView countdownView, overTimeView, redPacketNumberView; //分别是时间和本次小时内的抢红包人数
    private LinearLayout countDownLayout, tszPlatformLayoutHintLayout, overTimeLayout;
    private ImageView noDataTopView, noDataBottomView, goodsLogoView, championLogoView;// 顶部和底部没数据图片
    private LinearLayout championLayout;
    private TextView championTitleView, enterView;
    private View messageNewMessageView;

    /**
     * One HomeCarouselLayout per topDrawList entry, in the same order, rebuilt from scratch by
     * initCarouse.
     */
    private List<HomeCarouselLayout> viewList; // 滚动的内容
    /**
     * The current explosion champion, replaced on each ranking reply; the enter and champion
     * clicks and the champion group-state reply read its ids when they run.
     */
    private TszHotModel tszHotModel;
    /**
     * Milliseconds left in the over-time phase; the timer thread subtracts 1000 before each what-2
     * post.
     */
    private long longTime;
    private final static String CACHE_USER = "cacheUser";
    private final static String HOME_PAGE_CACHE_FILE = "home_page_cache";
    /**
     * Milliseconds until grabbing opens; fightRedPacket blocks grabs while it is above 0, and a
     * value of 0 switches fightRedPacketData into over-time mode.
     */
    private long countdown = 0; //倒计时时间
    /**
     * timer drives the over-time display with what-2 messages and countdownTimer drives the
     * countdown with what-3 messages; each is cancelled before being replaced.
     */
    private Timer timer,countdownTimer;//长时间
    /**
     * Created the first time a prompt is needed and reused for every later prompt.
     */
    private FightRedPacketPromptPopupWindow fightRedPacketPromptPopupWindow;//弹出框
    /**
     * Both codes ask the same GET_RED_GROUP_STATE endpoint; the code alone decides whether the
     * reply leads to the group chat or to the champion's product detail.
     */
    private static final int GET_RED_GROUP_STATE_REQUEST_CODE=22;
    private static final int GET_CHAMPION_GROUP_STATE_REQUEST_CODE=23;
    /**
     * Receives the Timer ticks on the Looper of the thread that builds the fragment, so the view
     * updates run there rather than on the Timer threads; what 2 refreshes the over-time text and
     * what 3 the countdown.
     */
    private Handler handler = new Handler(msg -> {
        if (msg.what==1){

        }else if (msg.what==2){
            // When the remaining time reaches zero or below, the ticking timer is stopped and the
            // countdown is polled again, so the next phase comes from the server rather than from
            // local state.
            overTimeView.setText(getString(R.string.over_time, opTime(longTime)));
            if (longTime<=0){
                timer.cancel();
                getFightRedPacketCountdownFromServer();
            }
        }else if (msg.what==3){
            // countdown is lowered by 1000 on the timer thread before each post. The check below
            // also matches a value that steps past 0: for example, 90500 steps to 500 and then
            // to -500.
            countdownView.setText(opTime(countdown).toString());
            if (countdown<=0){
                countdownTimer.cancel();
                getFightRedPacketCountdownFromServer();
            }
        }
        return true;
    });
    /**
     * Public so that other screens can broadcast it; refreshChangeReceiver listens for it and
     * reloads the carousel.
     */
    public static final String ACTION_SHARE_AD_RED_PACKET_SUCCESS="com.quatanor.tsz.action/refreshDataSuccess";
    private TextView districtView;
    /**
     * Any message here polls the countdown; fightRedPacketData queues message 200 ten seconds
     * ahead after every successful countdown reply, which makes the polling a loop. A reply
     * without success does not reach fightRedPacketData, so it queues no further poll.
     */
    private Handler refreshHandler = new Handler(msg -> {
        getFightRedPacketCountdownFromServer();
        return true;
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated root is kept in thisView because initView and onActivityCreated look up
        // every child view through it.
        super.onCreateView(inflater, container, savedInstanceState);
        thisView = inflater.inflate(R.layout.fragment_home, container, false);
        activity = (RootActivity) getActivity();
        // On KitKat and later, the status_bar placeholder view is given the status bar height
        // reported by the application.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT){
            thisView.findViewById(R.id.status_bar).getLayoutParams().height = TszApplication.getInstance().getStatusBarHeight();
        }
        return thisView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initData must run first because initView binds the adapters it creates, and
        // registerReceiver comes after initView because the city receiver writes to cityNameView.
        initData();
        initView();
        registerReceiver();
        // 读取界面缓存数据
        SharedPreferences pref = activity.getSharedPreferences(
                HOME_PAGE_CACHE_FILE, Context.MODE_PRIVATE);
        //手机本地存储user的id，判断当前用户不为空
        String cacheUserId = pref.getString(CACHE_USER, null);
        // Cached data is used only when it was saved for the user now logged in, so one account
        // never sees another's cached badge.
        if (cacheUserId != null
                && cacheUserId.equals(TszApplication.getInstance()
                .getLoginModel().id)) {
            JSONObject userHomePageResponse = null;
            try {
                // A missing entry or malformed JSON throws here, the exception is swallowed, and
                // the value stays null, so nothing is bound.
                userHomePageResponse = new JSONObject(
                        pref.getString(USER_HOME_PAGE, null));
            } catch (Exception e) {
            }
            if (userHomePageResponse != null) {
                bindUserHomePage(userHomePageResponse);
            }
            JSONObject redPacketStatusResponse = null;
            try {
                redPacketStatusResponse = new JSONObject(pref.getString(RED_PACKET_STATUS, null));
            } catch (Exception e) {}
        }
        // The selected city is reset to the location city before any request below reads its id,
        // so the countdown and grab requests start out using the location city.
        TszApplication.getInstance().setUserSelectedCityModel(
                TszApplication.getInstance().getLocationCityModel());
        // The requests below run in parallel, and their replies arrive through onResponse or
        // through their own lambdas.
        getYourRedPacketStatusFromServer();
        getUserHomePageFromServer();
        activity.addRequest(Url.GET_EXPLOSIONTOP_LIST,null,GET_EXPLOSION_TOP_LIST_REQUEST_CODE,this);
        getSendRedCountFromServer();//发出的红包总数
        getFightRedPacketCountdownFromServer();
        getCarouseDataFromServer();
        // Does nothing while topDrawList holds fewer than two entries; once the carousel reply
        // arrives, initCarouse calls it again.
        updateBannerPagerDot();//首页抢红包轮播小点
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // All four receivers were registered in registerReceiver, so unregistering each one here
        // keeps them balanced.
        activity.unregisterReceiver(cityChangeReceiver);
        activity.unregisterReceiver(loginOutReceiver);
        activity.unregisterReceiver(sendRedPacketSuccessReceiver);
        activity.unregisterReceiver(refreshChangeReceiver);
        // Timers are cancelled and the queued messages removed so that no tick or poll touches the
        // views after destruction; removing message 200 ends the ten-second countdown polling
        // loop.
        if (timer != null) timer.cancel();
        if (countdownTimer != null) countdownTimer.cancel();
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        refreshHandler.removeMessages(200);
        handler.removeMessages(-1);
    }

    // 初始化数据
    private void initData() {
        // Shrinks the pressed tile to 98 percent about its centre in 100 ms; fillAfter keeps it
        // shrunk until onTouch clears the animation on release or cancel.
        pressAnimation = new ScaleAnimation(1, 0.98f, 1, 0.98f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        pressAnimation.setDuration(100);
        pressAnimation.setFillAfter(true);
        hotModelList = new ArrayList<>();
        tszHotModel = new TszHotModel();
        topDrawList = new ArrayList<>();
        viewList = new ArrayList<>();
        // Created with the still-empty lists, so the ViewPager has an adapter before any carousel
        // data comes in.
        adapter = new HomeDrawPlatformAdapter(viewList,topDrawList);//首页轮播适配器
    }

    @SuppressLint("InflateParams")
    private void initView() {
        // 城市选择
        View selectCityView = thisView.findViewById(R.id.select_city);
        selectCityView.setOnClickListener(this);
        cityNameView = (TextView) thisView.findViewById(R.id.city_name);
        cityNameView.setText(TextFormat.formatCityName(TszApplication
                .getInstance().getUserSelectedCityModel().label));

        View messageView = thisView.findViewById(R.id.message);
        messageView.setOnClickListener(this);
        messageNewMessageView = thisView.findViewById(R.id.message_new);
        listView = (XListView) thisView.findViewById(R.id.list_view);
        // Only pull-to-refresh is used; each reply handler posts stopRefresh one second later,
        // which closes the refresh header.
        listView.setPullLoadEnable(false);
        listView.forcedEnablePullToRefresh(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the user data, the carousel and the ranking; the countdown is
                // refreshed by its own polling loop, and the sent-packet count is fetched only
                // once, in onActivityCreated.
                getYourRedPacketStatusFromServer();
                getUserHomePageFromServer();
                getCarouseDataFromServer();
                activity.addRequest(Url.GET_EXPLOSIONTOP_LIST,null,GET_EXPLOSION_TOP_LIST_REQUEST_CODE,HomeFragment.this);
            }
            @Override
            public void onLoadMore() {}
        });
        // banner的header
        View bannerHeaderView = LayoutInflater.from(activity).inflate(R.layout.home_layout, null);
        timeHintView = (TextView) bannerHeaderView.findViewById(R.id.text_hint);
        noDataTopView = (ImageView) bannerHeaderView.findViewById(R.id.top_no_data);
        // Tapping the top placeholder image, which is shown when the carousel has no data, opens
        // the draw platform screen.
        noDataTopView.setOnClickListener(v -> activity.startActivity(new Intent(activity,TszDrawPlatformActivity.class)));
        noDataBottomView = (ImageView) bannerHeaderView.findViewById(R.id.no_data_bottom);
        // 轮播图
        viewPager = (ViewPager) bannerHeaderView.findViewById(R.id.view_pager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(this);
        RelativeLayout.LayoutParams pms = (RelativeLayout.LayoutParams)viewPager.getLayoutParams();
        // 计算轮播图宽高比例
        pms.width = getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.margin_size) * 2;
        // The height keeps a 990:464 aspect ratio with the width; for example a 1080 px screen
        // with 30 px margins gives width 1020 and height (int)(1020 × 464 / 990) = 478.
        pms.height = (int) (pms.width * 464d / 990d);
        viewPager.setLayoutParams(pms);
        tszPlatformLayoutHintLayout = (LinearLayout) bannerHeaderView.findViewById(R.id.tsz_platform_layout_hint);
        // Once the hint layout has been measured, the pager width is set to match it. Only the
        // params field is changed, and a layout pass is asked for so the new width takes effect.
        tszPlatformLayoutHintLayout.post(() -> {
            viewPager.getLayoutParams().width = tszPlatformLayoutHintLayout.getWidth();
            viewPager.requestLayout();
        });
        topLayout = (RelativeLayout) bannerHeaderView.findViewById(R.id.top_layout);
        bannerPagerDotLayout = (LinearLayout) bannerHeaderView.findViewById(R.id.dot_layout);
        championLayout = (LinearLayout) bannerHeaderView.findViewById(R.id.champion_layout);
        championLogoView = (ImageView) bannerHeaderView.findViewById(R.id.champion_logo);
        championTitleView = (TextView) bannerHeaderView.findViewById(R.id.group_title);
        enterView = (TextView) bannerHeaderView.findViewById(R.id.enter);
        goodsLogoView = (ImageView) bannerHeaderView.findViewById(R.id.goods_logo);
        bannerHeaderView.findViewById(R.id.grand_champion_layout).setOnClickListener(this);
        goodsNameView = (TextView) bannerHeaderView.findViewById(R.id.goods_name);
        express = (TextView) bannerHeaderView.findViewById(R.id.express);
        districtView = (TextView) bannerHeaderView.findViewById(R.id.district);
        price = (TextView) bannerHeaderView.findViewById(R.id.price);
        monthSalesVolume = (TextView) bannerHeaderView.findViewById(R.id.month_sales_volume);
        goodAppraise = (TextView) bannerHeaderView.findViewById(R.id.good_appraise);

        countDownLayout = (LinearLayout) bannerHeaderView.findViewById(R.id.countdown_layout);
        countdownView = (TextView) bannerHeaderView.findViewById(R.id.countdown);
        fightRedPacketView = (ImageView) bannerHeaderView.findViewById(R.id.fight);
        // The round button and its surrounding tile both start a grab through fightRedPacket.
        fightRedPacketView.setOnClickListener(v -> fightRedPacket(v));
        redPacketNumberView = (TextView) bannerHeaderView.findViewById(R.id.grab_cash_red_packet_number);
        redNumberView = (RedPacketNumberLayout) bannerHeaderView
                .findViewById(R.id.red_number);
        RelativeLayout fightRedPacketLayout = (RelativeLayout) bannerHeaderView
                .findViewById(R.id.fight_red_packet_layout);
        RelativeLayout sendRedPacketLayout = (RelativeLayout) bannerHeaderView
                .findViewById(R.id.send_red_packet_layout);
        fightBgView = bannerHeaderView.findViewById(R.id.fight_bg);
        overTimeView = (TextView) bannerHeaderView.findViewById(R.id.over_time);
        overTimeLayout = (LinearLayout) bannerHeaderView.findViewById(R.id.over_time_layout);

        // 热爆榜
        rankDetailAdapter = new HotRankDetailAdapter(activity, hotModelList);

        // 设置抢红包的位置
        fightRedPacketView.post(() ->{
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fightRedPacketView
                    .getLayoutParams();
            params.topMargin = -fightRedPacketView.getHeight() / 3
                    - getResources().getDimensionPixelSize(R.dimen.margin_size);
            fightRedPacketView.setLayoutParams(params);
            initAnimation();
        });

        listView.addHeaderView(bannerHeaderView); // 添加热爆活动图片列表头
        listView.setAdapter(rankDetailAdapter); // 设置热爆活动列表适配器

        // Two square-ish tiles share the row with three gaps: (screen width − 3 × gap) / 2; for
        // example (1080 − 3 × 20) / 2 = 510 wide, and 510 / 510 × 420 = 420 high.
        int viewSize = (getResources().getDisplayMetrics().widthPixels
                - getResources().getDimensionPixelSize(R.dimen.margin_middle_size) * 3) / 2;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewSize, (int) (viewSize / 510d * 420d));
        fightRedPacketLayout.setLayoutParams(params);
        fightRedPacketLayout.setOnClickListener(v -> fightRedPacket(v));
        // Both tiles get the touch listener for the press effect; onTouch returns false, so their
        // click listeners still fire.
        fightRedPacketLayout.setOnTouchListener(HomeFragment.this);
        // Shows 0 until getSendRedCountFromServer stores the real count.
        redNumberView.setData(sendRedPacketCount + "");
        sendRedPacketLayout.setLayoutParams(params);
        sendRedPacketLayout.setOnClickListener(HomeFragment.this);
        sendRedPacketLayout.setOnTouchListener(HomeFragment.this);
    }

    /**
     * Copies the current champion's group and product fields into the header; called after each
     * ranking reply that carries data.
     */
    private void setChampionValues() {
        championTitleView.setText(tszHotModel.groupName);
        MediaUtil.displayImage(tszHotModel.logoUrl, championLogoView);
        goodsNameView.setText(tszHotModel.productContent);
        MediaUtil.displayImage(tszHotModel.productPic, goodsLogoView);
        // An isFree value of 0 shows the free-postage text, and any other value shows the postage
        // amount.
        if (tszHotModel.isFree == 0){
            express.setText(getResources().getString(R.string.is_free));
        }else {
            express.setText(getString(R.string.express, tszHotModel.postageAmount));
        }
        districtView.setText(tszHotModel.cityName);
        price.setText(getString(R.string.group_account_balance,tszHotModel.productAmount));
        monthSalesVolume.setText(getString(R.string.month_sales_volume,tszHotModel.saleNum));
        goodAppraise.setText(getString(R.string.good_appraise,tszHotModel.praiseNum));
        // The enter click is attached only once champion data has been bound, so it always has a
        // tszHotModel to read.
        enterView.setOnClickListener(this);
    }

    // 根据轮播图个数更新banner引导标签
    private void updateBannerPagerDot() {
        // With zero or one carousel entry, the method returns before touching the dot row.
        if (topDrawList.size() == 0 || topDrawList.size() == 1){
            return;
        }
        // The modulo maps any pager index onto 0..size−1; for example, pager item 7 with 3 entries
        // highlights dot 1.
        int position = viewPager.getCurrentItem() % topDrawList.size();
        int size = topDrawList.size();

        if (bannerDotParams == null) {
            // 获取设置小圆点大小
            int widthAndHeight = getResources().getDisplayMetrics().widthPixels / 48;
            bannerDotParams = new LinearLayout.LayoutParams(
                    widthAndHeight, widthAndHeight);
            bannerDotParams.leftMargin = widthAndHeight / 2 - 2;
            bannerDotParams.rightMargin = widthAndHeight / 2 - 2;
        }

        // Dots are added or removed until the child count equals the entry count, with removals
        // starting from the first child, so the row always ends up matching topDrawList.
        if (size > bannerPagerDotLayout.getChildCount()) {
            while (bannerPagerDotLayout.getChildCount() != size) {
                View view = new View(activity);
                bannerPagerDotLayout.addView(view, bannerDotParams);
            }
        } else if (size < bannerPagerDotLayout.getChildCount()) {
            while (bannerPagerDotLayout.getChildCount() != size) {
                bannerPagerDotLayout.removeViewAt(0);
            }
        }
        // Exactly one dot, the one at the current position, gets the highlight drawable, and all
        // others are reset to the normal one.
        for (int j = 0; j < bannerPagerDotLayout.getChildCount(); j++) {
            if (position == j) {
                bannerPagerDotLayout.getChildAt(j).setBackgroundResource(
                        R.drawable.guide_dot_highlight_shape);
            } else {
                bannerPagerDotLayout.getChildAt(j).setBackgroundResource(
                        R.drawable.banner_dot_normal_shape);
            }
        }
    }

    // 注册广播接收者
    private void registerReceiver() {
        // Only relabels the city; the countdown is fetched for the new city at the next poll,
        // since getFightRedPacketCountdownFromServer reads the selected city each time.
        cityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 选择的城市发生变化
                cityNameView.setText(TextFormat
                        .formatCityName(TszApplication.getInstance()
                                .getUserSelectedCityModel().label));
            }
        };
        activity.registerReceiver(cityChangeReceiver,
                new IntentFilter("com.quatanor.tsz.action_UserSelectedCityChangeed"));

        // Both login and logout reload the user-specific data; each of these requests is skipped
        // when no user is logged in.
        loginOutReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getYourRedPacketStatusFromServer();
                getUserHomePageFromServer();
            }
        };
        refreshChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getCarouseDataFromServer();
            }
        };
        activity.registerReceiver(refreshChangeReceiver, new IntentFilter(ACTION_SHARE_AD_RED_PACKET_SUCCESS));
        // 用户登录和注销
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quatanor.tsz.action_UserLogin");
        filter.addAction("com.quatanor.tsz.action_UserLogout");
        activity.registerReceiver(loginOutReceiver, filter);

        // Reloads only the user's sent-packet statistics after a share succeeds.
        sendRedPacketSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getYourRedPacketStatusFromServer();
            }
        };
        activity.registerReceiver(sendRedPacketSuccessReceiver,
                new IntentFilter("com.quatanor.tsz.action/shareAdPacketSuccess"));
    }

    /**
     * Codes here match those passed to startActivityForResult in onClick and in the spin
     * animation's repeat callback.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_CITY_REQUEST_CODE:
                // The chosen city is stored only when SelectCityActivity returns its own result
                // code with a non-null city; otherwise the current city stays.
                if (resultCode == SelectCityActivity.RESULT_CODE) {
                    CityModel selectedCity = (CityModel) data
                            .getSerializableExtra("selectedCity");
                    if (null != selectedCity) {
                        TszApplication.getInstance().setUserSelectedCityModel(selectedCity);
                    }
                }
                break;
            // Coming back from the message screen reloads the home page, which refreshes the
            // new-message badge.
            case RECEIVE_MESSAGE_RESULT_CODE:
                getUserHomePageFromServer();
                break;
            // Coming back from the red-packet result screen polls the countdown so that the grab
            // state is current.
            case ONFRESH_RED_NUMBER_RESULE_CODE:
                getFightRedPacketCountdownFromServer();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message: // 消息
                startActivityForResult(new Intent(activity, MessageActivity.class),
                        RECEIVE_MESSAGE_RESULT_CODE);
                activity.overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
                break;
            case R.id.select_city: // 城市选择
                startActivityForResult(new Intent(activity,
                        SelectCityActivity.class), SELECT_CITY_REQUEST_CODE);
                activity.overridePendingTransition(R.anim.slide_in_top, R.anim.no_animation);
                break;
            case R.id.send_red_packet_layout: // 发送红包
                activity.startActivity(new Intent(activity, SendRedPacketToChooseTypeActivity.class)
                    .putExtra("userId",TszApplication.getInstance().getLoginModel().id));
                break;
            case R.id.enter:
                // Unauthenticated users are sent to login first; otherwise a group-state request
                // is made whose reply goes through the GET_RED_GROUP_STATE branch of onResponse.
                if (!TszApplication.getInstance().getLoginModel().isLogin) {
                    startActivity(new Intent(activity,LoginActivity.class)
                            .putExtra("isFromRelogin",true));
                } else {
                    // The model is built from the champion only to fill the request parameters;
                    // the reply handler builds its own models from the server data.
                    MoreRedPacketGroupModel moreRedPacketGroupModel=new MoreRedPacketGroupModel(null);
                    moreRedPacketGroupModel.setBrandContent(tszHotModel.groupName);
                    moreRedPacketGroupModel.setGroupId(tszHotModel.groupId);
                    moreRedPacketGroupModel.setUserId(tszHotModel.userId);
                    moreRedPacketGroupModel.setLogoUrl(tszHotModel.logoUrl);
                    Map<String, String> params = new HashMap<>();
                    params.put("groupUserId", moreRedPacketGroupModel.getUserId() + "");
                    params.put("groupId", moreRedPacketGroupModel.getGroupId() + "");
                    ((MainActivity)getContext()).addRequest(Url.GET_RED_GROUP_STATE, params, GET_RED_GROUP_STATE_REQUEST_CODE, this);
                }
                break;
            case R.id.grand_champion_layout:
                if (!TszApplication.getInstance().getLoginModel().isLogin) {
                    startActivity(new Intent(activity,LoginActivity.class).putExtra("isFromRelogin",true));
                } else {
                    // Same endpoint and parameters as the enter button, but the champion code
                    // makes the reply open the product detail instead of the group chat.
                    Map<String, String> params1 = new HashMap<>();
                    params1.put("groupUserId", tszHotModel.userId + "");
                    params1.put("groupId", tszHotModel.groupId + "");
                    ((MainActivity) getContext()).addRequest(Url.GET_RED_GROUP_STATE, params1, GET_CHAMPION_GROUP_STATE_REQUEST_CODE, this);
                }
                break;
        }
    }

    // 抢红包启动动画初始化
    private void initAnimation() {
        // The animation pivots on the button's measured centre and repeats without end, every 300
        // ms, until it is cleared.
        startFightAnimation = new RotateAnimation(fightRedPacketView.getWidth() / 2,
                fightRedPacketView.getHeight() / 2, true);
        startFightAnimation.setDuration(300);
        startFightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startFightAnimation.setRepeatCount(-1);
        startFightAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
                // Each repeat checks for a stored grab reply, so the button always spins for at
                // least one 300 ms cycle and the result is handled at the first cycle boundary
                // after the reply arrives.
                if (fightRedPacketResponse != null) {
                    fightRedPacketView.clearAnimation();
                    if (fightRedPacketResponse.optBoolean("success",
                            false)) {
                        JSONObject data = fightRedPacketResponse.optJSONObject("data");
                        if (data != null) {
                            RedPacketDetailModel model = new RedPacketDetailModel(data,true);
                            // isGrab 2 and 1 show two different prompts, while 0 opens the result
                            // screen with a request code whose result triggers a countdown poll; a
                            // reply without success shows nothing.
                            if (model.isGrab()==2){
                                if (fightRedPacketPromptPopupWindow==null){
                                    fightRedPacketPromptPopupWindow=new FightRedPacketPromptPopupWindow(activity);
                                }
                                fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_FIGHT_END);
                            }else if (model.isGrab()==1){
                                if (fightRedPacketPromptPopupWindow==null){
                                    fightRedPacketPromptPopupWindow=new FightRedPacketPromptPopupWindow(activity);
                                }
                                fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_NOT_FIGHT);
                            }else if (model.isGrab()==0){
                                Intent intent = new Intent(activity, GetRedEnvelopesNewActivity.class);
                                intent.putExtra("redPacketDetailModel",model);
                                startActivityForResult(intent,ONFRESH_RED_NUMBER_RESULE_CODE);
                                activity.overridePendingTransition(R.anim.anima_filter_fade_in, R.anim.no_animation);
                            }
                        }
                    }
                    // Cleanup runs for every reply: it clears the handshake, polls the countdown
                    // and re-enables the button that fightRedPacket disabled.
                    fightRedPacketResponse = null;
                    getFightRedPacketCountdownFromServer();
                    fightRedPacketView.setEnabled(true);//可用点击
                }
            }
        });
    }

    // 抢红包
    final void fightRedPacket(View view) {
        // Logged-out users are sent to login and no request is sent.
        if(!TszApplication.getInstance().isLogin()){
            startActivity(new Intent(activity,LoginActivity.class)
                    .putExtra("isFromRelogin",true));
            return;
        }
        // Any positive countdown shows the not-open prompt; zero or negative values, including a
        // countdown that stepped past zero, go on to the grab request.
        if (countdown>0){
            if (fightRedPacketPromptPopupWindow==null){
                fightRedPacketPromptPopupWindow=new FightRedPacketPromptPopupWindow(activity);
            }
            fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_NOT_FIGHTING);
        }else {
            fightRedPacketView.startAnimation(startFightAnimation);
            // Disabling the button stops a second grab request until the animation callback
            // enables it again.
            fightRedPacketView.setEnabled(false);//不可点击
            Map<String,String>params=new HashMap<>();
            params.put("userId",TszApplication.getInstance().getLoginModel().id + "");
            params.put("verifyCode",TszApplication.getInstance().getLoginModel().verifyCode + "");
            params.put("cityId",TszApplication.getInstance().getUserSelectedCityModel().id + "");
            activity.addRequest(Url.FIGHT_OR_GET_PACKET, params, FIGHT_RED_PACKET_REQUEST_CODE, this);
        }
    }


    // 点击或滑动状态监听
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A press shows the shrink effect, and release or cancel clears it so that fillAfter does
        // not leave the tile shrunk.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.startAnimation(pressAnimation);
                break;
            case MotionEvent.ACTION_UP:
                v.clearAnimation();
                break;
            case MotionEvent.ACTION_CANCEL: // 如果点击事件被控件拦截掉，就会走此case
                v.clearAnimation();
                break;
        }
        // Returning false leaves the event unconsumed, so the click listener still runs.
        return false;
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_ADLIST_REQUEST_CODE: // 获取广告列表

                // Every request branch schedules stopRefresh one second later, so a
                // pull-to-refresh closes no matter which reply arrives.
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
                // The ad list is only cached here; nothing in this branch updates the screen.
                if (response.optBoolean("success", false)) {
                    SharedPreferences pref = activity.getSharedPreferences(
                            HOME_PAGE_CACHE_FILE, Context.MODE_PRIVATE);
                    pref.edit().putString(AD_LIST, response.toString()).apply();
                }
                break;
            case GET_USERHOMEPAGE_REQUEST_CODE:
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
                // The reply is cached together with the current user id, which the check in
                // onActivityCreated compares against; it is bound even on failure because
                // bindUserHomePage checks success itself.
                if (response.optBoolean("success", false)) {
                    SharedPreferences pref = activity.getSharedPreferences(
                            HOME_PAGE_CACHE_FILE, Context.MODE_PRIVATE);
                    pref.edit()
                            .putString(USER_HOME_PAGE, response.toString())
                            .putString(CACHE_USER,TszApplication.getInstance().getLoginModel().id)
                            .apply();
                }
                bindUserHomePage(response);
                break;
            case FIGHT_RED_PACKET_REQUEST_CODE://抢红包
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
                // Only stored; the spin animation's next repeat handles the reply and clears this
                // field.
                fightRedPacketResponse = response;
                break;
            case GET_YOUR_RED_PACKET_STATUS_REQUEST_CODE://获取你自己发送红包时的状态
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
                if (response.optBoolean("success", false)) {
                    SharedPreferences pref = activity.getSharedPreferences(
                            HOME_PAGE_CACHE_FILE, Context.MODE_PRIVATE);
                    pref.edit().putString(RED_PACKET_STATUS, response.toString())
                            .apply();
                }
                break;

            case GET_EXPLOSION_TOP_LIST_REQUEST_CODE:
                listView.postDelayed(() -> {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }, 1000);
                // The champion and the list are reset before parsing, so stale entries disappear
                // even when the reply fails.
                tszHotModel = new TszHotModel();
                hotModelList.clear();
                rankDetailAdapter.notifyDataSetChanged();
                if (response.optBoolean("success", false)) {
                    JSONObject jsonObject = response.optJSONObject("data");
                    if (jsonObject != null){
                        // The champion is read from data.variableMap.explosionChampion and bound
                        // before the list entries are parsed.
                        tszHotModel = new TszHotModel(jsonObject.optJSONObject("variableMap").optJSONObject("explosionChampion"));
                        setChampionValues();
                        JSONArray jsonArray = jsonObject.optJSONArray("dataList");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                hotModelList.add(new TszHotModel(jsonArray.optJSONObject(i)));
                            }
                            rankDetailAdapter.notifyDataSetChanged();
                        }else if ((tszHotModel == null || tszHotModel.groupId == 0) && hotModelList.size() == 0){
                            noDataBottomView.setVisibility(View.VISIBLE);
                            championLayout.setVisibility(View.GONE);
                        }
                    }
                }else if ((tszHotModel == null || tszHotModel.groupId == 0) && hotModelList.size() == 0){
                    noDataBottomView.setVisibility(View.VISIBLE);
                    championLayout.setVisibility(View.GONE);
                }

                break;

            case GET_RED_PACKET_COUNTDOWN_REQUEST_CODE://抢红包倒计时
                // Only a successful reply reaches fightRedPacketData, which also queues the next
                // poll.
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    fightRedPacketData(data);
                }
                break;
            case GET_RED_GROUP_STATE_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    JSONObject data1 = response.optJSONObject("data");
                    final RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(data1);
                    final MoreRedPacketGroupModel moreRedPacketGroupModel=new MoreRedPacketGroupModel(data1);
                    // The checks run in order and each ends onResponse with return: blacklisted
                    // shows a toast, already a member opens the chat, a pending request shows a
                    // toast, and authType 2 opens the shop screen with flag 5.
                    if (data1.optInt("isBlack") == 1) {
                        Toast.makeText(getContext(), "由于权限限制,无法加群~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data1.optInt("hasAdd") == 1) {
                        startActivity(new Intent(getContext(), ReceiveRedChatActivity.class)
                                .putExtra("redPacketGroupModel",redPacketGroupModel));
                        return;
                    }
                    if (data1.optInt("authState") > 0) {
                        Toast.makeText(getContext(), "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data1.optInt("authType") == 2) {
                        startActivity(new Intent(getContext(), CrawlerShopActivity.class)
                                .putExtra("moreRedPacketModel", moreRedPacketGroupModel).putExtra("activityFlag",5));
                        return;
                    }

                    // Otherwise a follow-up request asks whether the group owner has sent; a true
                    // data value opens the join screen, and any other value joins directly.
                    HashMap<String,String> param=new HashMap<>();
                    param.put("userId",data1.optLong("userId")+"");
                    // Follow-up requests use code 0 with their own lambda listeners, so their
                    // replies never reach this switch.
                    activity.addRequest(Url.GET_USER_IS_SEND,param,0,(response2, requestCode2)->{
                        if (response2.optBoolean("data")) {
                            startActivity(new Intent(activity, AddToRedPacketGroupActivity.class)
                                    .putExtra(AddToRedPacketGroupActivity.Companion.getPARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE(),moreRedPacketGroupModel));
                        }else {
                            HashMap<String, String> params2 = new HashMap<>();
                            params2.put("userId", TszApplication.getInstance().getLoginModel().id + "");
                            params2.put("groupId", data1.optInt("groupId") + "");
                            params2.put("groupUserId", data1.optLong("userId") + "");
                            // After a successful join, a group that needs no approval broadcasts a
                            // refresh of the group list and opens the chat with the model from the
                            // join reply; a group that needs approval shows the pending toast.
                            activity.addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params2, 0, (response1, requestCode1) -> {
                                if (!response1.optBoolean("success", false)) {
                                    return;
                                }
                                if (redPacketGroupModel.isAddAuth() != 1) {
                                    final RedPacketGroupModel redPacketGroupModel1=new RedPacketGroupModel(response1.optJSONObject("data"));
                                    getContext().sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                                    getContext().startActivity(new Intent(getContext(),ReceiveRedChatActivity.class)
                                        .putExtra("redPacketGroupModel",redPacketGroupModel1));
                                }else {
                                    Toast.makeText(getContext(),"已经发送加群请求,请等待通过审核~",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                }
                break;
            case GET_CHAMPION_GROUP_STATE_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    final RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(data);
                    final MoreRedPacketGroupModel moreRedPacketGroupModel1=new MoreRedPacketGroupModel(data);
                    // Same checks as the group branch without the authType shop case; membership
                    // opens the champion's product detail, using tszHotModel as it is when the
                    // reply arrives.
                    if (data.optInt("isBlack") == 1) {
                        Toast.makeText(getContext(), "由于权限限制,无法加群~", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (data.optInt("hasAdd") == 1) {
                        startActivity(new Intent(activity, TszHotDetailActivity.class)
                                .putExtra("productId", tszHotModel.id)
                                .putExtra("groupId", tszHotModel.groupId)
                                .putExtra("userId",tszHotModel.userId));
                        return;
                    }
                    if (data.optInt("authState") > 0) {
                        Toast.makeText(getContext(), "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    HashMap<String, String> params = new HashMap<>();
                    params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
                    params.put("groupId", data.optInt("groupId") + "");
                    params.put("groupUserId", data.optLong("userId") + "");
                    // A direct join follows, and on success the product detail opens when the
                    // group needs no approval, or a pending toast shows when it does.
                    activity.addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, (response1, requestCode1) -> {
                        if (!response1.optBoolean("success", false)) {
                            return;
                        }
                        if (redPacketGroupModel.isAddAuth() != 1) {
                            startActivity(new Intent(activity,TszHotDetailActivity.class).putExtra("productId", tszHotModel.id)
                                    .putExtra("groupId",tszHotModel.groupId).putExtra("userId",tszHotModel.userId));
                        }else {
                            Toast.makeText(getContext(),"已经发送加群请求,请等待通过审核~",Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageSelected(int arg0) {
        // Rehighlights the dot for the newly selected page.
        updateBannerPagerDot(); // banner引导标签
    }

    /**
     * 获取轮播数据
     */
    private void getCarouseDataFromServer() {
        // Uses code 0 with an inline listener, so the reply bypasses onResponse.
        activity.addRequest(Url.GET_TOP_LOTTERY_LIST, null,
                0, (response, requestCode) -> {
            listView.postDelayed(() -> {
                listView.stopRefresh();
                listView.stopLoadMore();
            }, 1000);
            if (response.optBoolean("success", false)) {
                // The shared list is refilled in place, so the adapter built in initCarouse sees
                // the new entries.
                topDrawList.clear();// 列表元素先清空再添加，不然新请求的数据会显示到以前的后面。
                JSONArray data = response.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) { // 运营活动的个数
                        topDrawList.add(new DrawRedPacketModel(
                                data.optJSONObject(i)));
                    }
                    initCarouse();
                }
            } else {
                // On failure the pager is hidden and the placeholder image shown.
                viewPager.setVisibility(View.GONE);
                noDataTopView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 初始化轮播图的控件
     */
    private void initCarouse() {
        // Views are rebuilt in step with topDrawList, so page i shows entry i.
        viewList.clear();
        if (topDrawList.size()>0){
            viewPager.setVisibility(View.VISIBLE);
            noDataTopView.setVisibility(View.GONE);
            tszPlatformLayoutHintLayout.setVisibility(View.VISIBLE);
            topLayout.setBackground(null);
            for (int i = 0; i < topDrawList.size(); i++) { // 添加滚动的显示内容
                HomeCarouselLayout view = new HomeCarouselLayout(activity);
                DrawRedPacketModel drawRedPacketModel = topDrawList.get(i);
                view.setControlsValue(drawRedPacketModel,activity);
                viewList.add(view);
            }
            // The old adapter's cancel() is called before it is replaced, and the new adapter
            // makes the ViewPager rebuild its pages from the fresh view list.
            if (adapter != null){
                adapter.cancel();
            }
            adapter = new HomeDrawPlatformAdapter(viewList,topDrawList);
            viewPager.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            updateBannerPagerDot(); // banner引导标签
        }else {
            viewPager.setVisibility(View.GONE);
            noDataTopView.setVisibility(View.VISIBLE);
            tszPlatformLayoutHintLayout.setVisibility(View.GONE);
            topLayout.setBackgroundResource(R.color.color_white);
        }
    }

    //将毫秒数换算成  天 时 分 秒
    private TimeModel opTime(Long detailTime){
        // Splits milliseconds into fields by division and remainder; for example 90061000 gives 1
        // day, 1 hour, 1 minute and 1 second. Java division truncates toward zero, so -500 gives
        // all zeros. The argument must be non-null because it is unboxed.
        long day = detailTime/ (24* 60* 60* 1000);
        long hour = detailTime%(24*60*60* 1000)/ (60* 60* 1000);
        long minute = detailTime%(60* 60* 1000)/  (60* 1000);
        long second = detailTime % (60*1000)/ 1000;
        TimeModel timeModel = new TimeModel();
        timeModel.setDay(day);
        timeModel.setHour(hour);
        timeModel.setMinute(minute);
        timeModel.setSecond(second);
        return timeModel;
    }

    /**
     * 抢红包数据
     */
    private void fightRedPacketData(JSONObject data) {
        // One of three states is chosen by countdown: exactly 0 shows the over-time ticker, more
        // than five minutes shows the list of grab times, and anything in between runs the live
        // countdown ticker.
        if (data != null){
            countdown = data.optLong("countdown");//倒计时
            if (countdown == 0){//倒计时为0的时候
                timeHintView.setVisibility(View.GONE);
                fightBgView.setVisibility(View.GONE);
                overTimeLayout.setVisibility(View.VISIBLE);
                countDownLayout.setVisibility(View.GONE);
                // A missing longTime gives 0, and the first tick then takes it to -1000, so the
                // timer stops and polls at once.
                longTime = data.optLong("longTime",0);
                if (timer!=null) timer.cancel();
                timer = new Timer();
                // The first tick runs immediately, so the first display is longTime − 1000; for
                // example 3000 shows 2000, 1000 and then 0, at which point the handler stops the
                // timer and polls.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        longTime = longTime-1000;
                        Message message = new Message();
                        message.what = 2;
                        handler.sendMessage(message);
                    }
                },0,1000);
            }else if (countdown > 5*60*1000){//剩余时间大于五分钟
                fightBgView.setVisibility(View.VISIBLE);
                countDownLayout.setVisibility(View.GONE);
                timeHintView.setVisibility(View.VISIBLE);
                overTimeLayout.setVisibility(View.GONE);
                StringBuilder shootTimes = new StringBuilder();
                for (int i=0;i<data.optJSONArray("shootTimes").length();i++){
                    String s = data.optJSONArray("shootTimes").optString(i);
                    // Each time loses its last three characters before the times are joined with
                    // commas, with no trailing comma; for example 12:30:00 becomes 12:30.
                    shootTimes.append(s.substring(0,s.length()-3));
                    if (i != data.optJSONArray("shootTimes").length()-1){
                        shootTimes.append(",");
                    }
                }
                timeHintView.setText(activity.getString(R.string.rob_red_packet_time, shootTimes.toString()));
            }else {// 小于五分钟实时刷新
                fightBgView.setVisibility(View.VISIBLE);
                countDownLayout.setVisibility(View.VISIBLE);
                timeHintView.setVisibility(View.GONE);
                // Cancelling the old countdownTimer keeps exactly one timer decrementing countdown per
                // second, even though this branch is re-entered on every poll.
                if (countdownTimer != null){
                    countdownTimer.cancel();
                }
                countdownTimer = new Timer();
                // Ticks start immediately, so 90000 shows 89000 first and the display counts down
                // one second per tick.
                countdownTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        countdown = countdown-1000;
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                    }
                },0,1000);
                overTimeLayout.setVisibility(View.GONE);
            }
            // 参与抢红包的用户数量
            if (data.optInt("redPacketCount") >= 10000){
                redPacketNumberView.setText(activity.getString(R.string.grab_cash_red_packet_number_hint));
            }else {
                redPacketNumberView.setText(activity.getResources()
                        .getString(R.string.grab_cash_red_packet_number, data.optInt("redPacketCount")));
            }
            redPacketNumberView.setPadding(0,0,0,15);
        }
        // Removing any pending poll before queuing the next keeps a single poll in flight, no
        // matter how many paths call this method; it runs even when data is null.
        refreshHandler.removeMessages(200);
        refreshHandler.sendEmptyMessageDelayed(200, 10000);
    }

    /**
     * 抢红包倒计时
     */
    private void getFightRedPacketCountdownFromServer() {
        // The countdown is per city and uses the currently selected city; the reply is handled by
        // the countdown branch of onResponse.
        Map<String,String> params=new HashMap<>();
        params.put("cityId",TszApplication.getInstance().getUserSelectedCityModel().id + "");
        activity.addRequest(Url.FIGHT_RED_COUNTDOWN, params, GET_RED_PACKET_COUNTDOWN_REQUEST_CODE, this);
    }

    /**
     * 获取首页用户的关注,领红包,发红包,消息
     */
    private void getUserHomePageFromServer() {
        // Skipped when nobody is logged in, which leaves the badge as last bound; sysType is
        // always sent as "1".
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("userHomeId", TszApplication.getInstance()
                    .getLoginModel().id
                    + "");
            requestParams.put("sysType", "1");
            activity.addRequest(Url.USER_HOME_PAGE, requestParams,
                    GET_USERHOMEPAGE_REQUEST_CODE, this);
        }
    }

    /**
     * 获取自己参与发送广告详情时的状态
     */
    private void getYourRedPacketStatusFromServer() {
        // Skipped when logged out; a successful reply is only cached under RED_PACKET_STATUS.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("userId", TszApplication.getInstance()
                    .getLoginModel().id
                    + "");
            activity.addRequest(Url.USER_GROUP_STATISTICS_INFO,
                    requestParams, GET_YOUR_RED_PACKET_STATUS_REQUEST_CODE,
                    this);
        }
    }

    /**
     * 获取发出的红包总数
     */
    private void getSendRedCountFromServer(){
        // Uses code 0 with an inline listener; a failed reply leaves the last count on screen.
        activity.addRequest(Url.GET_SEND_RED_COUNT, null, 0,
                (response, requestCode) -> {
                    listView.postDelayed(() -> {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }, 1000);
                    if (response.optBoolean("success", false)) {
                        sendRedPacketCount = response.optLong("data",0);
                        redNumberView.setData(sendRedPacketCount + "");
                    }
                });
    }


    // 绑定首页用户的消息数量
    private void bindUserHomePage(JSONObject response) {
        // Used both for the cached JSON and for live replies; the badge shows when messageCount is
        // above 0, and a reply without success or data leaves it unchanged.
        if (response.optBoolean("success", false)) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                if (data.optInt("messageCount") > 0) {
                    messageNewMessageView.setVisibility(View.VISIBLE);
                } else {
                    messageNewMessageView.setVisibility(View.GONE);
                }
            }
        }
    }
}
