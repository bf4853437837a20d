/*
 * Hosts a four-tab screen (home, red-packet group, game, my) over one container, creating each
 * tab's fragment on first use and switching tabs by hiding every fragment and then showing the
 * chosen one. Each resume reads jump parameters from the current intent to pick a tab and hand the
 * rest to that tab's fragment. It also processes a push-notification click, checks whether a
 * logged-in user must see the other-account binding screen, and asks the server whether the
 * red-group dot should show. Server replies come back through onResponse, matched by request code.
 * Two broadcast receivers registered in onCreate retag push by city and toggle the "my" tab dot,
 * and onDestroy unregisters both.
 */
package com.quatanor.tsz.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.HomeFragment;
import com.quatanor.tsz.my.MyFragment;
import com.quatanor.tsz.my.settings.BindOtherAccountActivity;
import com.quatanor.tsz.redpacketgame.RedPacketGameFragment;
import com.quatanor.tsz.redpacketgroup.NoLoginRedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.tencent.android.tpush.XGCustomPushNotificationBuilder;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends RootActivity implements View.OnClickListener {
    /**
     * Intent extra key. When true, checkIntent opens the binding screen straight away instead of
     * waiting for the server check.
     */
    public static final String PARAM_IS_NEW_USER_BOOLEAN = "isNewUser";
    /**
     * Intent extra key for an ArrayList<Integer>. The first element picks the tab (0 home, 1
     * red-packet group, 2 game, 3 my), and the remaining elements go into that tab's fragment
     * arguments under the same key.
     */
    public static final String PARAM_JUMP_PARAMS_INTEGER_ARRAY = "jumpParams";
    public static final String RED_PACKET_BRAODCAST = "redpacketbroadcast";
    public static final String RED_NUMBER_BROADCAST = "rednumberbroadcast";
    /**
     * Key in the xg_tag_cache preferences that holds the city id last set as the push tag, so a
     * later city change can delete that tag first.
     */
    private static final String XG_TAG = "tag";
    private static final String XG_TAG_CACHE_FILE_NAME = "xg_tag_cache";
    private static final String OTHER_ACCOUNT_CONFIG_FILE_NAME = "other_account_config";
    /**
     * Key in other_account_config that holds the id of the last user whose old-user status was
     * settled, so the server is not asked again for that user.
     */
    private static final String CACHE_USER_ID = "cache_user_id";
    /**
     * Request code that routes the is-old-user reply to its own case in onResponse.
     */
    private static final int GET_IS_OLD_USER_REQUEST_CODE = 3;

    /**
     * Time of the last back press in milliseconds. It starts at 0, so the first press always shows
     * the exit toast.
     */
    private long prevPressTime;
    private FragmentManager fragmentManager;
    private BroadcastReceiver locationChangeReceiver;
    private BroadcastReceiver redPacketReceive;
    private BroadcastReceiver myDotReceiver;
    /**
     * Assigned only in checkIntent; checkOtherAccountBind, onResponse and showOtherAccountBinder
     * all read it and rely on that having run.
     */
    private SharedPreferences otherAccountConfigPreferences;

    private View homeTabView;
    private ImageView homeTabImageView;
    private TextView homeTabTextView;
    private Fragment homeFragment;
    private View redPacketGroupTabView;
    private NoLoginRedPacketGroupFragment noLoginRedPacketGroupFragment;
    private Fragment redPacketGroupFragment;
    private ImageView redPacketGroupTabImageView;
    private TextView redPacketGroupTabTextView;
    private View gameTabView;
    private Fragment gameFragment;
    private ImageView gameTabImageView;
    private TextView gameTabTextView;
    private View myTabView;
    private Fragment myFragment;
    private ImageView myTabImageView;
    private TextView myTabTextView;
    private View redgroupRedDotView;
    private View myDotView;
    /**
     * The fragment now shown. replaceFragment compares against it to skip a switch to the same
     * fragment; it is null until the first switch.
     */
    private Fragment currentFragment;
    /**
     * Set once the binding screen was opened or the user was found not to be old. It blocks
     * further server checks for the life of this activity.
     */
    private boolean isShowOtherAccountBinder;
    private static final int RED_GROUP_REDDOT_REQUST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before registerReceiver because the dot receiver touches myDotView,
        // and initData must run before the restore block because that block uses fragmentManager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //初始化数据
        initData();
        // 初始化视图
        initView();
        //注册信鸽推送
        registerXG();
        //注册接受位置改变的广播
        registerReceiver();
        // 恢复已存在的Fragment
        if (savedInstanceState != null) {
            // After recreation the fragment manager has already re-added the tagged fragments.
            // Rebinding the fields by tag stops onClick from adding a second copy of each.
            homeFragment = fragmentManager.findFragmentByTag("homeFragment");
            noLoginRedPacketGroupFragment = (NoLoginRedPacketGroupFragment) fragmentManager.findFragmentByTag("noLoginRedPacketGroupFragment");
            redPacketGroupFragment = fragmentManager.findFragmentByTag("redPacketGroupFragment");
            gameFragment = fragmentManager.findFragmentByTag("gameFragment");
            myFragment = fragmentManager.findFragmentByTag("myFragment");
            // The restored my fragment is removed and its field cleared, so it is built fresh the
            // next time its tab is selected.
            if (myFragment != null) {
                fragmentManager.beginTransaction().remove(myFragment).commitAllowingStateLoss();
                myFragment = null;
            }
        }
        // 完善开始状态
        onClick(homeTabView);
        //申请定位权限和文件读写权限
        homeTabView.postDelayed(() -> startActivity(new Intent(this, PermissionsActivity.class)
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.read_location)))
                , 200);
    }

    @SuppressLint("CommitPrefEdits")
    private void checkOtherAccountBind() {
        if (TszApplication.getInstance().isLogin() && !isShowOtherAccountBinder) {
            String cacheUserId = otherAccountConfigPreferences.getString(CACHE_USER_ID, "");
            if (!cacheUserId.equals(TszApplication.getInstance().getLoginModel().id)) {
                Map<String, String> params = new HashMap<>();
                params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
                addRequest(Url.IS_OLD_USER, params, GET_IS_OLD_USER_REQUEST_CODE);
            }
        }
    }

    /**
     * The action strings must match the senders' actions exactly, or the receivers never fire.
     */
    private void registerReceiver() {
        //注册通知城市改变的广播
        locationChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // With no cached tag the stored value is 0, so the first city change deletes
                    // tag "0". Any exception abandons the retag, and because the cache write comes
                    // last the cache keeps its previous value.
                    long prevCityId = getSharedPreferences(XG_TAG_CACHE_FILE_NAME, MODE_PRIVATE).getLong(XG_TAG, 0);
                    XGPushManager.deleteTag(MainActivity.this, "" + prevCityId);
                    long cityId = TszApplication.getInstance().getLocationCityModel().id;
                    XGPushManager.setTag(MainActivity.this, "" + cityId);
                    // Caches the new tag so that the next city change can delete it.
                    getSharedPreferences(XG_TAG_CACHE_FILE_NAME, MODE_PRIVATE).edit().putLong(XG_TAG, cityId).commit();
                } catch (Exception e) {
                }
            }
        };
        registerReceiver(locationChangeReceiver, new IntentFilter("com.quatanor.tsz.action_LocationCityChangeed"));
        //注册对红点的广播监听
        myDotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    // A broadcast without the extra reads false and hides the dot.
                    boolean isShowDot = intent.getBooleanExtra("isShowDot", false);
                    if (isShowDot) {
                        myDotView.setVisibility(View.VISIBLE);
                    } else {
                        myDotView.setVisibility(View.GONE);
                    }
                }

            }
        };
        registerReceiver(myDotReceiver, new IntentFilter("com.quatanor.tsz.action/actionMyTabDot"));

    }


    @Override
    public void onUserLogin() {
        super.onUserLogin();
        if (currentFragment.equals(noLoginRedPacketGroupFragment)) {
            if (redPacketGroupFragment == null) {
                redPacketGroupFragment = new RedPacketGroupFragment();
                redPacketGroupFragment.setArguments(new Bundle());
                fragmentManager.beginTransaction().add(R.id.fragment, redPacketGroupFragment, "redPacketGroupFragment").commitAllowingStateLoss();
            }
            replaceFragment(redPacketGroupFragment);
        }
    }

    private void getRedGroupRedDotFromServer() {
        // Sent only for logged-in users. The reply reaches onResponse under
        // RED_GROUP_REDDOT_REQUST_CODE.
        if (TszApplication.getInstance().isLogin()) {
            addRequest(Url.RED_GROUP_REDDOT_, null, RED_GROUP_REDDOT_REQUST_CODE, this);
        }
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case RED_GROUP_REDDOT_REQUST_CODE:
                // The dot shows when the count is above 0. An unsuccessful reply leaves its
                // visibility unchanged.
                if (response.optBoolean("success")) {
                    int data = response.optInt("data");
                    if (data > 0) {
                        redgroupRedDotView.setVisibility(View.VISIBLE);
                    } else {
                        redgroupRedDotView.setVisibility(View.GONE);
                    }
                }
                break;
            case GET_IS_OLD_USER_REQUEST_CODE:
                // A data value of 1 opens the binding screen, and showOtherAccountBinder records
                // the id itself. Any other value, including a missing one read as 0, marks the
                // check done and caches the id, so later resumes skip the request for this user. A
                // failed reply caches nothing, so the next resume asks again.
                if (response.optBoolean("success", false)) {
                    int isOldUser = response.optInt("data", 0);
                    if (isOldUser == 1) {
                        showOtherAccountBinder();
                    } else {
                        isShowOtherAccountBinder = true;
                        otherAccountConfigPreferences.edit().putString(CACHE_USER_ID, TszApplication.getInstance().getLoginModel().id).commit();
                    }
                }
                break;
        }

        // Every reply, including ones with unmatched codes such as 0, is also passed to the
        // superclass after the handling here.
        super.onResponse(response, requestCode);
    }

    //app销毁的时候注销广播，清除缓存
    @Override
    protected void onDestroy() {
        // Unregisters the two receivers registered in onCreate. Then, on a background thread so
        // the UI thread is not blocked, it deletes the internal and external cache directories
        // with a shell rm, ignoring any error.
        super.onDestroy();
        unregisterReceiver(locationChangeReceiver);
        unregisterReceiver(myDotReceiver);
        new Thread(() -> {
            try {
                Runtime.getRuntime().exec("rm -rf " + this.getCacheDir().getAbsolutePath());
                File file = this.getExternalCacheDir();
                if (file != null) {
                    Runtime.getRuntime().exec("rm -rf " + file.getAbsolutePath());
                }
            } catch (Exception e) {
            }
        }).start();
    }

    private void registerXG() {
        // Runs only for logged-in users. It registers push with the phone number as the account,
        // tags the device with the current city, caches that tag, sets the notification icon and
        // then tells the server to unregister the iOS push receiver for this user.
        if (TszApplication.getInstance().isLogin()) {
            //信鸽推送日志是否开启
            XGPushConfig.enableDebug(getApplicationContext(), false);
            //信鸽账户设定
            XGPushManager.registerPush(getApplicationContext(), TszApplication.getInstance().getLoginModel().phoneNumber);
            //信鸽客户端消息推送的定制
            try {
                // If the location city cannot be read, the exception skips only the tagging. The
                // notification setup and the unregister request still run.
                long cityId = TszApplication.getInstance().getLocationCityModel().id;
                XGPushManager.setTag(this, "" + cityId);
                getSharedPreferences(XG_TAG_CACHE_FILE_NAME, MODE_PRIVATE).edit().putLong(XG_TAG, cityId).commit();
            } catch (Exception e) {
            }
            XGPushManager.setDefaultNotificationBuilder(getApplicationContext(), (new XGCustomPushNotificationBuilder()).setIcon(R.mipmap.ic_launcher));
            //注销iOS端接收推送信息
            unregisterIOSPushReceiver();
        }
    }

    private void unregisterIOSPushReceiver() {
        // Request code 0 matches no case in onResponse, so only the superclass sees the reply.
        Map<String, String> param = new HashMap<>();
        param.put("userId", TszApplication.getInstance().getLoginModel().id + "");
        addRequest(Url.UNREGISTER_IOS_PUSH_RECEIVER, param, 0);
    }

    private void initData() {
        // Assigned before the restore block in onCreate, which looks fragments up through it.
        fragmentManager = getSupportFragmentManager();
    }
    //初始化视图

    private void initView() {
        // The tv_number view acts as the dot on the my tab, and myDotReceiver shows or hides it.
        myDotView = findViewById(R.id.tv_number);
        homeTabView = findViewById(R.id.home_tab);
        homeTabView.setOnClickListener(this);
        homeTabImageView = (ImageView) homeTabView.findViewById(R.id.home_tab_icon);
        homeTabTextView = (TextView) homeTabView.findViewById(R.id.home_tab_text);
        redPacketGroupTabView = findViewById(R.id.red_packet_group_tab);
        redPacketGroupTabView.setOnClickListener(this);
        redPacketGroupTabImageView = (ImageView) redPacketGroupTabView.findViewById(R.id.red_packet_group_tab_icon);
        redPacketGroupTabTextView = (TextView) redPacketGroupTabView.findViewById(R.id.red_packet_group_tab_text);
        gameTabView = findViewById(R.id.game_tab);
        gameTabView.setOnClickListener(this);
        gameTabImageView = (ImageView) gameTabView.findViewById(R.id.game_tab_icon);
        gameTabTextView = (TextView) gameTabView.findViewById(R.id.game_tab_text);
        myTabView = findViewById(R.id.my_tab);
        myTabView.setOnClickListener(this);
        myTabImageView = (ImageView) myTabView.findViewById(R.id.my_tab_icon);
        myTabTextView = (TextView) myTabView.findViewById(R.id.my_tab_text);
        redgroupRedDotView = findViewById(R.id.redgroup_red_dot);
        // Hidden until a red-group dot reply reports a count above 0.
        redgroupRedDotView.setVisibility(View.GONE);
    }

    //Activity接收到一个新的 Intent 之后，需要完成跳转
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so handleJump in the following onResume reads the new jump
        // parameters instead of those from the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        // Jumps are handled before the account and dot checks. Because onClick posts its work, the
        // tab switch itself runs after onResume returns.
        super.onResume();
        // 查看是否需要跳转

        handleJump();
        // 处理信鸽推送事件
        handleXGEvent();
        //检查是否需要绑定第三方账号
        checkOtherAccountBind();
        getRedGroupRedDotFromServer();
    }

    @Override
    protected void onPause() {
        // Pairs with the onActivityStarted call in handleXGEvent on each resume.
        super.onPause();
        //通知信鸽Activity已停止
        XGPushManager.onActivityStoped(this);
    }

    private void handleXGEvent() {
        // A non-null result means the push SDK has a notification click for this activity, and it
        // is passed to HandleXGEvent for processing.
        XGPushClickedResult click = XGPushManager.onActivityStarted(this);
        if (click != null) {
            HandleXGEvent.getInstance(this).handle(click);
        }
    }

    private void handleJump() {
        // Example: jump params [2, 5, 7]. Index 2 selects the game tab and [5, 7] is stored in
        // gameFragment's arguments. An index outside 0 to 3 does nothing. If the target field is
        // still null, or (for index 1 when logged out) the placeholder is shown instead, the
        // exception is swallowed and the remaining params are dropped.
        Intent intent = getIntent();
        if (intent != null) {
            ArrayList<Integer> jumpParams = intent.getIntegerArrayListExtra(MainActivity.PARAM_JUMP_PARAMS_INTEGER_ARRAY);
            if (jumpParams != null && jumpParams.size() != 0) {
                // Taking the head off the list leaves only the parameters meant for the fragment,
                // so the fragment receives no tab index.
                int jumpIndex = jumpParams.remove(0);
                switch (jumpIndex) {
                    // 主界面
                    case 0:
                        onClick(homeTabView);
                        new Handler().post(() -> {
                            try {
                                homeFragment.getArguments().putIntegerArrayList(MainActivity.PARAM_JUMP_PARAMS_INTEGER_ARRAY, jumpParams);
                            } catch (Exception e) {
                            }
                        });
                        break;
                    // 红包圈
                    case 1:
                        onClick(redPacketGroupTabView);
                        new Handler().post(() -> {
                            try {
                                redPacketGroupFragment.getArguments().putIntegerArrayList(MainActivity.PARAM_JUMP_PARAMS_INTEGER_ARRAY, jumpParams);
                            } catch (Exception e) {
                            }
                        });
                        break;
                    // 抢红包
                    case 2:
                        onClick(gameTabView);
                        new Handler().post(() -> {
                            try {
                                gameFragment.getArguments().putIntegerArrayList(MainActivity.PARAM_JUMP_PARAMS_INTEGER_ARRAY, jumpParams);
                            } catch (Exception e) {
                            }
                        });
                        break;
                    // 我的
                    case 3:
                        onClick(myTabView);
                        new Handler().post(() -> {
                            try {
                                myFragment.getArguments().putIntegerArrayList(MainActivity.PARAM_JUMP_PARAMS_INTEGER_ARRAY, jumpParams);
                            } catch (Exception e) {
                            }
                        });
                        break;
                }
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // 检查是否需要绑定之前的账户
        otherAccountConfigPreferences = getSharedPreferences(OTHER_ACCOUNT_CONFIG_FILE_NAME, Context.MODE_PRIVATE);
        boolean isNewUser = intent.getBooleanExtra(MainActivity.PARAM_IS_NEW_USER_BOOLEAN, false);
        if (isNewUser) {
            showOtherAccountBinder();
        }
        return true;
    }

    @SuppressLint("CommitPrefEdits")
    private void showOtherAccountBinder() {
        isShowOtherAccountBinder = true;
        otherAccountConfigPreferences.edit().putString(CACHE_USER_ID, TszApplication.getInstance().getLoginModel().id).commit();
        startActivity(new Intent(this, BindOtherAccountActivity.class));
        overridePendingTransition(R.anim.slide_in_top, R.anim.no_animation);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        // Tab switching is posted to the main looper rather than run inline, so fragment
        // transactions start after the current frame or lifecycle call returns. A caller such as
        // handleJump therefore posts its writes into a fragment's arguments after onClick, so
        // they run once the field has been set.
        new Handler().post(() -> {
            // 切换底部导航栏
            updateTabBar(v.getId());
            // Each tab's fragment is created once, with an empty Bundle as arguments so handleJump
            // can write into it, and added under the tag that onCreate uses to restore it.
            switch (v.getId()) {
                // 进入首页
                case R.id.home_tab:
                    if (homeFragment == null) {
                        homeFragment = new HomeFragment();
                        homeFragment.setArguments(new Bundle());
                        fragmentManager.beginTransaction().add(R.id.fragment, homeFragment, "homeFragment").commitAllowingStateLoss();
                    }
                    replaceFragment(homeFragment);
                    break;
                // 进入红包圈
                case R.id.red_packet_group_tab:
                    // Logged-out users get the placeholder fragment, and the break inside this
                    // branch skips the real fragment. onUserLogin swaps it out after login.
                    if (!TszApplication.getInstance().isLogin()) {
                        if (noLoginRedPacketGroupFragment == null) {
                            noLoginRedPacketGroupFragment = new NoLoginRedPacketGroupFragment();
                            noLoginRedPacketGroupFragment.setArguments(new Bundle());
                            fragmentManager.beginTransaction().add(R.id.fragment, noLoginRedPacketGroupFragment, "noLoginRedPacketGroupFragment").commitAllowingStateLoss();
                        }
                        replaceFragment(noLoginRedPacketGroupFragment);
                        break;
                    }
                    if (redPacketGroupFragment == null) {
                        redPacketGroupFragment = new RedPacketGroupFragment();
                        redPacketGroupFragment.setArguments(new Bundle());
                        fragmentManager.beginTransaction().add(R.id.fragment, redPacketGroupFragment, "redPacketGroupFragment").commitAllowingStateLoss();
                    }
                    replaceFragment(redPacketGroupFragment);
                    break;
                // 进入游戏
                case R.id.game_tab:
                    if (gameFragment == null) {
                        gameFragment = new RedPacketGameFragment();
                        gameFragment.setArguments(new Bundle());
                        fragmentManager.beginTransaction().add(R.id.fragment, gameFragment, "gameFragment").commitAllowingStateLoss();
                    }
                    replaceFragment(gameFragment);
                    break;
                // 进入我的页面
                case R.id.my_tab:
                    if (myFragment == null) {
                        myFragment = new MyFragment();
                        myFragment.setArguments(new Bundle());
                        fragmentManager.beginTransaction().add(R.id.fragment, myFragment, "myFragment").commitAllowingStateLoss();
                    }
                    replaceFragment(myFragment);
                    break;
            }
        });
    }
    // 更新标签栏

    private void updateTabBar(int id) {
        switch (id) {
            case R.id.home_tab:
                redPacketGroupTabImageView.setImageResource(R.mipmap.red_packet_group_tab_normal);
                redPacketGroupTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                gameTabImageView.setImageResource(R.mipmap.red_packet_game_normal);
                gameTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                myTabImageView.setImageResource(R.mipmap.my_tab_normal);
                myTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                homeTabImageView.setImageResource(R.mipmap.home_tab_selected);
                homeTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                break;
            case R.id.red_packet_group_tab:
                homeTabImageView.setImageResource(R.mipmap.home_tab_normal);
                homeTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                gameTabImageView.setImageResource(R.mipmap.red_packet_game_normal);
                gameTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                myTabImageView.setImageResource(R.mipmap.my_tab_normal);
                myTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                redPacketGroupTabImageView.setImageResource(R.mipmap.red_packet_group_tab_selected);
                redPacketGroupTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                break;
            case R.id.game_tab:
                homeTabImageView.setImageResource(R.mipmap.home_tab_normal);
                homeTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                redPacketGroupTabImageView.setImageResource(R.mipmap.red_packet_group_tab_normal);
                redPacketGroupTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                myTabImageView.setImageResource(R.mipmap.my_tab_normal);
                myTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                gameTabImageView.setImageResource(R.mipmap.red_packet_game_selected);
                gameTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                break;
            case R.id.my_tab:
                homeTabImageView.setImageResource(R.mipmap.home_tab_normal);
                homeTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                redPacketGroupTabImageView.setImageResource(R.mipmap.red_packet_group_tab_normal);
                redPacketGroupTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                gameTabImageView.setImageResource(R.mipmap.red_packet_game_normal);
                gameTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_grey));
                myTabImageView.setImageResource(R.mipmap.my_tab_selected);
                myTabTextView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
                break;
        }
    }
    // 切换Fragment

    private void replaceFragment(Fragment current) {
        if (!current.equals(currentFragment)) {
            if (homeFragment != null) {
                fragmentManager.beginTransaction().hide(homeFragment).commitAllowingStateLoss();
            }
            if (noLoginRedPacketGroupFragment != null) {
                fragmentManager.beginTransaction().hide(noLoginRedPacketGroupFragment).commitAllowingStateLoss();
            }
            if (redPacketGroupFragment != null) {
                fragmentManager.beginTransaction().hide(redPacketGroupFragment).commitAllowingStateLoss();
            }
            if (gameFragment != null) {
                fragmentManager.beginTransaction().hide(gameFragment).commitAllowingStateLoss();
            }
            if (myFragment != null) {
                fragmentManager.beginTransaction().hide(myFragment).commitAllowingStateLoss();
            }
            fragmentManager.beginTransaction().show(current).commitAllowingStateLoss();
            currentFragment = current;
        }
    }
    //安卓手机返回键逻辑的拦截，两秒双击关闭程序

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // Returning true for the back key consumes it, so the default back handling never finishes
        // the activity; other keys go to the superclass.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            long current = System.currentTimeMillis();
            // Example: the previous press was at 0 and the user presses at 10000, which is more
            // than 2000 ms later, so the toast shows and 10000 is stored. A press at 11500 (1500
            // ms later) finishes every activity and ends the process. A press at 13000 (3000 ms
            // later) would show the toast again.
            if (current - prevPressTime > 2000) {
                Toast.makeText(this, R.string.exit_app_toast, Toast.LENGTH_SHORT).show();
                prevPressTime = current;
            } else {
                TszApplication.getInstance().finishAllFromActivityStack();
                System.exit(0);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }
}
