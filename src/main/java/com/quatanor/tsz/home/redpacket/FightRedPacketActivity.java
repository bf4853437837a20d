/*
 * Runs the timed red-packet grabbing screen. It loads the session schedule and countdown, the
 * available packet count and the help text from the server, then lets the user tap to grab once a
 * session is open. Every reply arrives in onResponse, keyed by request code, and the countdown
 * reply goes to bindData. bindData styles the three session slots and starts a one-second ticker
 * thread that redraws the clock through a main-thread Handler and fetches a fresh schedule when it
 * reaches zero. An open session also starts a thread that re-asks for the packet count every ten
 * seconds. A grab spins the button, and the spin's repeat callback consumes the stored reply.
 * Background threads stop when onDestroy sets isDestroy.
 */
package com.quatanor.tsz.home.redpacket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.RedPacketDetailModel;

import extra.view.animation.AnimationListener;
import extra.view.animation.RotateAnimation;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen state is shared between the main thread and the ticker, count and decode threads through
 * plain fields.
 */
public class FightRedPacketActivity extends BaseActivity {

    private ImageView bgView, fightRedPacketView;
    private TextView redCountView , redCountLayout;
    private int grabRedCount;
    /**
     * Available packet count from the latest count reply; it stays 0 until that reply succeeds.
     */
    private long redCount;//可抢节
    private FightRedPacketPromptPopupWindow fightRedPacketPromptPopupWindow;
    private LinearLayout redFightNoView, redPacketYes;
    private View helpTitleView;
    private TextView helpView;
    private TextView firstTimeView, secondTimeView, lastTimeView;
    private TextView currentTimeView, currentStatusView;
    private View currentTimeLayout;
    private TextView firstTimeStatusView, secondTimeStatusView, lastTimeStatusView;
    /**
     * The four request codes tell apart the replies that reach onResponse.
     */
    private static final int GET_RED_COUNT_REQUEST_CODE = 1;
    private static final int GET_HELP_TEXT_REQUEST_CODE = 2;
    private static final int FIGHT_RED_PACKET_REQUEST_CODE = 3;
    private static final int GET_RED_PACKET_COUNTDOWN_REQUEST_CODE = 4;
    private Handler updateRedCountHandler;
    private Animation startFightAnimation;
    private boolean updateRedCountThreadIsRunning;
    /**
     * Holds the grab reply from onResponse until the spin animation's next repeat reads it and
     * resets it to null.
     */
    private JSONObject fightRedPacketResponse;
    private Bitmap bgViewBitmap;
    private Handler decodeBitmapSuccessHandler;
    private String shootTime;
    private ScrollView scrollView;
    private boolean isFirstFighting;
    /**
     * Handoff flag between ticker threads: it is set when the countdown crosses below one second
     * and cleared by the ticker that then exits.
     */
    private boolean isFighting;
    private boolean isDestroy;
    /**
     * Guards against starting a second ticker thread; the ticker clears it when it requests a new
     * schedule.
     */
    private boolean isRefresh;
    /**
     * Milliseconds shown by the clock views and decremented by the ticker.
     */
    private long time;
    private Handler handler;
    private DecimalFormat format;
    private TextView timeView1, timeView2, timeView3, timeView4, timeView5;
    /**
     * Milliseconds until the session opens, from the countdown reply; 0 means a session is open
     * and grabbing is allowed.
     */
    private long countdown;
    private TextView timeStatus;
    private TextView everyBodyLuckView;
    /**
     * Activity request code for GetRedEnvelopesNewActivity, checked in onActivityResult.
     */
    private static final int ONFRESH_RED_NUMBER_RESULE_CODE = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView and the requests, because the count and decode paths
        // post to the handlers it creates.
        super.onCreate(savedInstanceState);
        setTitle(R.string.fight_friend_red);
        setContentView(R.layout.activity_fight_redpacket);
        initData();
        initView();
        getFightRedPacketCountdownFromServer();
        getHelpTextFromServer();
        updateRedCountHandler.sendEmptyMessage(0);
        decodeBitmap();
    }

    /**
     * Decodes the large background image off the main thread and hands it to
     * decodeBitmapSuccessHandler, which fades it in on the main thread. RGB_565 uses two bytes per
     * pixel instead of four. On OutOfMemoryError it requests garbage collection, starts a fresh
     * decode thread and ends this one.
     */
    private void decodeBitmap() {
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            try {
                bgViewBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.fight_redpacket_bg, options);
            } catch (OutOfMemoryError error) {
                System.gc();
                decodeBitmap();
                return;
            }
            // The handler ignores the message contents, so the 200 only triggers the fade-in.
            decodeBitmapSuccessHandler.sendEmptyMessage(200);
        }).start();
    }

    @Override
    protected void onResume() {
        // Stops any grab spin still running and makes the button tappable again, for example on
        // return from the packet screen.
        super.onResume();
        fightRedPacketView.clearAnimation();
        fightRedPacketView.setClickable(true);
    }

    private void initData() {
        isRefresh = false;
        // Created on the main thread, so count requests posted from UpdateRedCountThread run
        // there.
        updateRedCountHandler = new Handler(msg -> {
            getRedCountFromServer();
            return true;
        });
        // Pads clock parts to two digits, so 7 shows as "07".
        format = new DecimalFormat("00");
        decodeBitmapSuccessHandler = new Handler(msg -> {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(100);
            bgView.startAnimation(alphaAnimation);
            bgView.setImageBitmap(bgViewBitmap);
            return true;
        });
    }

    private void initView() {
        //背景图
        bgView = findViewById(R.id.bg);
        // Fills the screen width and sets the height to width × 1.25555556; a 1080-pixel-wide
        // screen gives 1356.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bgView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        layoutParams.height = (int) (layoutParams.width * 1.25555556);
        bgView.setLayoutParams(layoutParams);
        fightRedPacketView = findViewById(R.id.fight);
//      初始化不能点击抢
        fightRedPacketView.setEnabled(false);
        redCountLayout =  findViewById(R.id.red_count_layout);
        // Runs after layout so the button's measured size is known. The negative top margin lifts
        // it by half its height plus margin_size: a height of 200 with a margin of 16 gives -116.
        // initAnimation also needs that size for its rotation centre.
        fightRedPacketView.post(() -> {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fightRedPacketView.getLayoutParams();
            params.topMargin = -fightRedPacketView.getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.margin_size);
            fightRedPacketView.setLayoutParams(params);
            initAnimation();
        });
        fightRedPacketView.setOnClickListener(view -> {
            fightRedPacket(view);
        });
        redCountView = findViewById(R.id.red_count);
        helpTitleView = findViewById(R.id.help_title);
        helpView = findViewById(R.id.help);

        //抢红包时间段
        firstTimeView = findViewById(R.id.first_time);
        secondTimeView = findViewById(R.id.second_time);
        lastTimeView = findViewById(R.id.last_time);
        firstTimeStatusView = findViewById(R.id.first_time_status);
        secondTimeStatusView = findViewById(R.id.second_time_status);
        lastTimeStatusView = findViewById(R.id.last_time_status);
        currentTimeLayout = findViewById(R.id.fight_time_layout);
        currentTimeView = findViewById(R.id.current_time);
        currentStatusView = findViewById(R.id.status);

        timeView1 = findViewById(R.id.time1);
        timeView2 = findViewById(R.id.time2);
        timeView3 = findViewById(R.id.time3);
        timeView4 = findViewById(R.id.time4);
        timeView5 = findViewById(R.id.time5);
        scrollView = findViewById(R.id.scroll_view);
        //时间状态
        timeStatus = findViewById(R.id.time_status);

        // Renders `time` as hours:minutes:seconds. The GMT calendar makes the millis read as a
        // duration with no local offset: 3,725,000 ms shows 01:02:05.
        handler = new Handler(msg -> {
            Calendar c = Calendar.getInstance();
            c.setTimeZone(TimeZone.getTimeZone("GMT"));
            c.setTimeInMillis(time);
            timeView1.setText(format.format(c.get(Calendar.HOUR_OF_DAY)));
            timeView2.setText(":");
            timeView3.setText(Html.fromHtml((format.format(c.get(Calendar.MINUTE)))));
            timeView4.setText(":");
            timeView5.setText(Html.fromHtml((format.format(c.get(Calendar.SECOND)))));
            return true;
        });

        //没有节显示
        redFightNoView = findViewById(R.id.red_fight_no);
        //有节显示
        redPacketYes = findViewById(R.id.red_packet_yes);
        //哈哈，大家手气不错
        everyBodyLuckView = findViewById(R.id.everybody_luck);
        // Passes the first eight characters of shootTime, which is set only by bindData.
        everyBodyLuckView.setOnClickListener(view -> startActivity(new Intent(FightRedPacketActivity.this, EverybodyLuckActivity.class).putExtra("starttime", shootTime.substring(0, 8))));

    }



    /**
     * Builds the endless 300 ms spin that plays while a grab request is pending. Each count reply
     * calls this again and replaces the object, but a spin already running keeps its old one,
     * whose listener behaves the same. The spin lasts at least one cycle. At each repeat the
     * listener checks for a stored grab reply and, once one exists, stops the spin, refreshes the
     * count, re-enables the button and routes the result. An unsuccessful reply, or one without
     * data, just stops the spin with no prompt.
     */
    private void initAnimation() {
        startFightAnimation = new RotateAnimation(fightRedPacketView.getWidth() / 2, fightRedPacketView.getHeight() / 2, true);
        startFightAnimation.setDuration(300);
        startFightAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        startFightAnimation.setRepeatCount(Animation.INFINITE);
        startFightAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationRepeat(Animation animation) {
                if (fightRedPacketResponse != null) {
                    updateRedCountHandler.sendEmptyMessage(0);
                    fightRedPacketView.clearAnimation();
                    fightRedPacketView.setClickable(true);
                    if (fightRedPacketResponse.optBoolean("success", false)) {
                        JSONObject object = fightRedPacketResponse.optJSONObject("data");
                        if (object != null) {
                            RedPacketDetailModel model = new RedPacketDetailModel(object, true);
                            //没有红包
                            if (grabRedCount == 0 && redCount == 0) {//没有节
                                // The prompt window is created lazily once and reused for every
                                // prompt type.
                                if (fightRedPacketPromptPopupWindow == null)
                                    fightRedPacketPromptPopupWindow = new FightRedPacketPromptPopupWindow(FightRedPacketActivity.this);
                                fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_NO_REDPACKET);
                            } else if (model.isGrab() == 2) {//砸光的提示
                                if (fightRedPacketPromptPopupWindow == null)
                                    fightRedPacketPromptPopupWindow = new FightRedPacketPromptPopupWindow(FightRedPacketActivity.this);
                                fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_FIGHT_END);
                            } else if (model.isGrab() == 1) {//已经砸到红包的提示
                                if (fightRedPacketPromptPopupWindow == null)
                                    fightRedPacketPromptPopupWindow = new FightRedPacketPromptPopupWindow(FightRedPacketActivity.this);
                                fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_NOT_FIGHT);
                            } else if (model.isGrab() == 0) {//砸红包
                                Intent intent = new Intent(FightRedPacketActivity.this, GetRedEnvelopesNewActivity.class);
                                intent.putExtra("redPacketDetailModel", model);
                                startActivityForResult(intent, ONFRESH_RED_NUMBER_RESULE_CODE);
                                overridePendingTransition(R.anim.anima_filter_fade_in, R.anim.no_animation);
                            }
                        }
                    }
                    // Cleared so later repeats of a new spin do not replay this reply.
                    fightRedPacketResponse = null;
                }
            }
        });
    }

    /**
     * Tap handler for the grab button. It opens the login screen when no user is logged in. While
     * a countdown is still running it scrolls to the top and shows the not-yet-open prompt.
     * Otherwise it starts the spin, blocks further taps and sends the grab request with the user
     * id, verify code and city id. The reply is only stored by onResponse and handled by the spin
     * listener.
     */
    final void fightRedPacket(View view) {
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(FightRedPacketActivity.this, LoginActivity.class).putExtra("isFromRelogin", true));
            return;
        }
        if (countdown != 0) {
            scrollView.scrollTo(0, 0);
            if (fightRedPacketPromptPopupWindow == null) {
                fightRedPacketPromptPopupWindow = new FightRedPacketPromptPopupWindow(this);
            }
            fightRedPacketPromptPopupWindow.show(FightRedPacketPromptPopupWindow.Type.TYPE_NOT_FIGHTING);
        } else {
            fightRedPacketView.startAnimation(startFightAnimation);
            fightRedPacketView.setClickable(false);
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("verifyCode", "" + TszApplication.getInstance().getLoginModel().verifyCode);
            params.put("cityId", "" + TszApplication.getInstance().getLocationCityModel().id);
            addRequest(Url.FIGHT_OR_GET_PACKET, params, FIGHT_RED_PACKET_REQUEST_CODE);
        }
    }

    /**
     * Called through updateRedCountHandler, from onCreate, the count thread, the spin listener and
     * onActivityResult.
     */
    private void getRedCountFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getLocationCityModel().id);
        addRequest(Url.RED_PACKET_COUNT, params, GET_RED_COUNT_REQUEST_CODE);
    }

    private void getHelpTextFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("id", "32");
        addRequest(Url.TUTORIALS_ONE, params, GET_HELP_TEXT_REQUEST_CODE);
    }

    private void getFightRedPacketCountdownFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("cityId", "" + TszApplication.getInstance().getLocationCityModel().id);
        addRequest(Url.FIGHT_RED_COUNTDOWN, params, GET_RED_PACKET_COUNTDOWN_REQUEST_CODE);
    }

    /**
     * Dispatches server replies by request code. The UI work for the grab reply is deferred to the
     * spin listener.
     */
    @Override
    public void onResponse(JSONObject jsonObject, int requestCode) {
        switch (requestCode) {
            case GET_RED_COUNT_REQUEST_CODE:
                // The button is enabled by the first count reply even if it fails, since initView
                // disabled it.
                fightRedPacketView.setEnabled(true);
                if (jsonObject.optBoolean("success", false)) {
                    redCount = jsonObject.optLong("data", 0);
                    // The exhausted view applies only when a session is open (countdown 0) and the
                    // schedule has already arrived. Example: data 0 with grabRedCount 3 shows the
                    // no-packet view and disables the button. Data 0 with grabRedCount 0 shows "0"
                    // with the button enabled, and a tap then leads to the no-packet prompt.
                    if (countdown == 0 && isFirstFighting) {
                        if (redCount > 0) {
                            redCountView.setText(String.valueOf(redCount));
                            redCountLayout.setText(getString(R.string.red_packet_count));
                            findViewById(R.id.red_count_ge).setVisibility(View.VISIBLE);
                            redFightNoView.setVisibility(View.GONE);
                            redPacketYes.setVisibility(View.VISIBLE);
                            everyBodyLuckView.setVisibility(View.GONE);
                            fightRedPacketView.setImageResource(R.mipmap.fight);
                        } else {
                            if (grabRedCount > 0) {
                                redPacketYes.setVisibility(View.GONE);
                                redFightNoView.setVisibility(View.VISIBLE);
                                everyBodyLuckView.setVisibility(View.VISIBLE);
                                fightRedPacketView.setEnabled(false);
                                fightRedPacketView.setImageResource(R.mipmap.fight_no);
                            } else {
                                redCountView.setText(String.valueOf(redCount));
                                redCountLayout.setText(getString(R.string.red_packet_count));
                                findViewById(R.id.red_count_ge).setVisibility(View.VISIBLE);
                                redFightNoView.setVisibility(View.GONE);
                                redPacketYes.setVisibility(View.VISIBLE);
                                everyBodyLuckView.setVisibility(View.GONE);
                                fightRedPacketView.setImageResource(R.mipmap.fight);
                            }
                        }
                    } else {
                        redCountLayout.setText(getString(R.string.red_packet_count));
                        redCountView.setText(String.valueOf(redCount));
                        findViewById(R.id.red_count_ge).setVisibility(View.VISIBLE);
                        redFightNoView.setVisibility(View.GONE);
                        redPacketYes.setVisibility(View.VISIBLE);
                        everyBodyLuckView.setVisibility(View.GONE);
                        fightRedPacketView.setImageResource(R.mipmap.fight);
                    }
                    // Repeats the margin and animation setup after the layout pass, because the
                    // button image may have just changed.
                    fightRedPacketView.post(() -> {
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fightRedPacketView.getLayoutParams();
                        params.topMargin = -fightRedPacketView.getHeight() / 2 - getResources().getDimensionPixelSize(R.dimen.margin_size);
                        fightRedPacketView.setLayoutParams(params);
                        initAnimation();
                    });
                }
                break;
            case GET_RED_PACKET_COUNTDOWN_REQUEST_CODE:
                // Marks that countdown and grabRedCount now hold server values, which the count
                // branch above relies on.
                isFirstFighting = true;
                bindData(jsonObject);
                break;
            case GET_HELP_TEXT_REQUEST_CODE:
                // Help title and body stay hidden unless a non-empty content string arrives.
                if (jsonObject.optBoolean("success", false)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    if (data != null) {
                        String content = data.optString("content");
                        if (content != null && !"".equals(content)) {
                            helpView.setText(content);
                            helpTitleView.setVisibility(View.VISIBLE);
                            helpView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case FIGHT_RED_PACKET_REQUEST_CODE:
                fightRedPacketResponse = jsonObject;
                break;
        }
    }

    /**
     * Applies the schedule reply. It shows the first five characters of each of the three session
     * times, stores shootTime, countdown and grabRedCount, and sets the open or waiting style. It
     * then highlights the current slot and moves the marker under it.
     */
    private void bindData(JSONObject jsonObject) {
        if (jsonObject.optBoolean("success", false)) {
            JSONObject data = jsonObject.optJSONObject("data");
            if (data != null) {
                String shootEndTime = data.optString("shootEndTime");
                JSONArray shootTimes = data.optJSONArray("shootTimes");
                firstTimeView.setText(shootTimes.optString(0).substring(0, 5));
                secondTimeView.setText(shootTimes.optString(1).substring(0, 5));
                lastTimeView.setText(shootTimes.optString(2).substring(0, 5));

                shootTime = data.optString("shootTime");
                currentTimeView.setText(shootTime.substring(0, 5));
                countdown = data.optLong("countdown");
                grabRedCount = data.optInt("grabRedCount", 0);
                // Open session: the clock shows longTime, and the count polling thread is started.
                // Its running flag lets only one polling loop exist.
                if (countdown == 0) {
                    if (!shootEndTime.equals("")) {
                        timeStatus.setText(getString(R.string.red_end, shootEndTime.substring(0, 5)));
                    }
                    currentTimeView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                    currentTimeLayout.setBackgroundResource(R.mipmap.getredpacket_13);
                    currentStatusView.setText(R.string.fight_redpacket_status2);
                    currentStatusView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                    time = data.optLong("longTime");
                    if (!isRefresh) {
                        isRefresh = true;
                        new Thread(mRunnable).start();
                    }
                    new UpdateRedCountThread().start();
                } else {
                    currentTimeView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
                    currentTimeLayout.setBackgroundResource(R.mipmap.fighting_redpacket_bg);
                    timeStatus.setText(getString(R.string.red_start, shootTime.substring(0, 5)));
                    currentStatusView.setText(R.string.fight_redpacket_status4);
                    currentStatusView.setTextColor(ContextCompat.getColor(this, R.color.color_orange));
                    //时分秒
                    time = countdown;
                    //开启倒计时
                    if (!isRefresh) {
                        isRefresh = true;
                        new Thread(mRunnable).start();
                    }

                }

//              如果第一个时间区间等于当前打节时间，三个打节时间都标红，且状态为可以砸
                if (shootTimes.optString(0).equals(shootTime)) {
                    firstTimeView.setTextColor(Color.parseColor("#FF5050"));
                    secondTimeView.setTextColor(Color.parseColor("#FF5050"));
                    lastTimeView.setTextColor(Color.parseColor("#FF5050"));

                    firstTimeStatusView.setText(R.string.fight_redpacket_status1);
                    secondTimeStatusView.setText(R.string.fight_redpacket_status1);
                    lastTimeStatusView.setText(R.string.fight_redpacket_status1);
                    firstTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    secondTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    lastTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentTimeLayout.getLayoutParams();
                    params.leftMargin = 0;
                    currentTimeLayout.setLayoutParams(params);
                } else if (shootTimes.optString(1).equals(shootTime)) {
                    firstTimeView.setTextColor(Color.parseColor("#999999"));
                    secondTimeView.setTextColor(Color.parseColor("#FF5050"));
                    lastTimeView.setTextColor(Color.parseColor("#FF5050"));

                    firstTimeStatusView.setText(R.string.fight_redpacket_status3);
                    secondTimeStatusView.setText(R.string.fight_redpacket_status1);
                    lastTimeStatusView.setText(R.string.fight_redpacket_status1);
                    firstTimeStatusView.setTextColor(Color.parseColor("#999999"));
                    secondTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    lastTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentTimeLayout.getLayoutParams();
                    params.leftMargin = getResources().getDisplayMetrics().widthPixels / 3;
                    currentTimeLayout.setLayoutParams(params);
                } else {
                    firstTimeView.setTextColor(Color.parseColor("#999999"));
                    secondTimeView.setTextColor(Color.parseColor("#999999"));
                    lastTimeView.setTextColor(Color.parseColor("#FF5050"));

                    firstTimeStatusView.setText(R.string.fight_redpacket_status3);
                    secondTimeStatusView.setText(R.string.fight_redpacket_status3);
                    lastTimeStatusView.setText(R.string.fight_redpacket_status1);
                    firstTimeStatusView.setTextColor(Color.parseColor("#999999"));
                    secondTimeStatusView.setTextColor(Color.parseColor("#999999"));
                    lastTimeStatusView.setTextColor(Color.parseColor("#FF5050"));
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currentTimeLayout.getLayoutParams();
                    params.leftMargin = getResources().getDisplayMetrics().widthPixels / 3 * 2;
                    currentTimeLayout.setLayoutParams(params);
                }
                currentTimeLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ticker thread: it subtracts one second per loop and posts a redraw to `handler`. When the
     * remainder falls below one second it requests a new schedule, clears isRefresh so bindData
     * starts a fresh ticker, and sets isFighting. Example: time 2500 → 1500 (shows 00:00:01) → 500
     * (shows 00:00:00, refresh requested). Once a new time of at least a second arrives, the first
     * ticker to see isFighting clears it and exits, leaving one ticker running. It also exits when
     * the activity is destroyed.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            while (true) {
                try {
                    // 剩余时间不足一秒时一直等待，直到服务器返回新的时间
                    if (time - 1000 >= 0) {
                        if (!isDestroy) {
//                            是否打节
                            if (!isFighting) {
                                time = time - 1000;
                                if (time < 1000) {
                                    getFightRedPacketCountdownFromServer();
                                    isRefresh = false;
                                    isFighting = true;
                                }
                                handler.sendMessage(handler.obtainMessage());
                                Thread.sleep(1000);
                                continue;
                            }
                            isFighting = false;
                        }
                        return;
                    }
                    if (isDestroy) {
                        return;
                    }
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    };

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Signals the ticker and count threads to stop; the count thread notices within about a
        // second.
        isDestroy = true;
        if (bgViewBitmap != null) {
            // Detached from the view before recycling so the view never draws a recycled bitmap.
            bgView.setImageBitmap(null);
            bgViewBitmap.recycle();
        }
    }

    @Override
    protected void onBackButtonClicked(View v) {
        super.onBackButtonClicked(v);
        // Sends an action-only broadcast named rednumberbroadcast when the screen is left through
        // this back button.
        sendBroadcast(new Intent("rednumberbroadcast"));
    }


    /**
     * 每10秒请求一次红包个数，页面销毁时停止。
     */
    private class UpdateRedCountThread extends Thread {
        @Override
        public void run() {
            this.setName("UpdateRedCountThread");
            if (!updateRedCountThreadIsRunning) {
                updateRedCountThreadIsRunning = true;
                while (true) {
                    updateRedCountHandler.sendEmptyMessage(0);
                    for (int i = 0; i < 10; i++) {
                        // Checked every second, so the loop ends within about a second of
                        // onDestroy and clears the flag.
                        if (isDestroy) {
                            updateRedCountThreadIsRunning = false;
                            return;
                        }
                        SystemClock.sleep(1000);
                    }
                }
            }

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Refreshes the count and the schedule after the packet screen closes, whatever its
            // result code; falling through to default has no effect.
            case ONFRESH_RED_NUMBER_RESULE_CODE:
                updateRedCountHandler.sendEmptyMessage(0);
                getFightRedPacketCountdownFromServer();
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);

    }
}
