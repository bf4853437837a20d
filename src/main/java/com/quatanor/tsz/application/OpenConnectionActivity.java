/*
 * Shows an overlay that asks the user to turn on Wi-Fi or mobile data, and closes itself once a
 * connection is available. onCreate builds the fade and scale animations, fades the backdrop and
 * panel in after a short delay, and registers a connectivity receiver. The buttons try to enable
 * Wi-Fi through WifiManager, or mobile data through reflection, and show a running icon animation
 * while they do. The overlay closes when the receiver sees an available Wi-Fi or mobile network,
 * or when close is called. The hide animation's end listener finishes the activity, and onDestroy
 * unregisters the receiver.
 */
package com.quatanor.tsz.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.quatanor.tsz.R;

import java.lang.reflect.Method;

public class OpenConnectionActivity extends RootActivity {

    /**
     * bgLayout is the backdrop and contentView is the panel. Both are animated separately.
     */
    private View bgLayout, contentView;
    private Animation bgShowAnimation, bgHideAnimation;
    private AnimationSet contentShowAnimation, contentHideAnimation;
    private BroadcastReceiver receiver;
    private ImageView mobileDataImageView, wifiImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_connection);
        // Entry runs without a window transition, matching the exit done in the hide listener.
        overridePendingTransition(R.anim.no_animation, R.anim.no_animation);

        initData();
        initView();
        // The receiver is registered last because it can call close, which needs the views from
        // initView and the animations from initData.
        registerReceiver();
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver reads the active network when a broadcast arrives, not from the
                // broadcast's extras. Only an available Wi-Fi or mobile network closes the screen.
                // Any other type, or no network at all, leaves it open.
                ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo network = conManager.getActiveNetworkInfo();
                if (network != null && network.isAvailable()) {
                    if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                        // WIFI
                        Toast.makeText(OpenConnectionActivity.this, R.string.wifi_is_opened, Toast.LENGTH_SHORT).show();
                        // close ignores its argument, so null is passed.
                        close(null);
                    } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                        // 流量
                        Toast.makeText(OpenConnectionActivity.this, R.string.mobile_data_is_opened, Toast.LENGTH_SHORT).show();
                        close(null);
                    }
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void initData() {
        // Every show and hide animation runs for 150 ms.
        bgShowAnimation = new AlphaAnimation(0, 1);
        bgShowAnimation.setDuration(150);

        bgHideAnimation = new AlphaAnimation(1, 0);
        bgHideAnimation.setDuration(150);

        // AnimationSet(true) gives the fade and the scale one shared interpolator. The duration
        // set on the set applies to both. The scale grows from half size to full size around the
        // centre, because both pivots are 0.5 relative to the view.
        contentShowAnimation = new AnimationSet(true);
        contentShowAnimation.setDuration(150);
        contentShowAnimation.addAnimation(new AlphaAnimation(0, 1));
        contentShowAnimation.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));

        contentHideAnimation = new AnimationSet(true);
        contentHideAnimation.setDuration(150);
        contentHideAnimation.addAnimation(new AlphaAnimation(1, 0));
        contentHideAnimation.addAnimation(new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));

        // Only the panel's hide animation has a listener. When it ends, it hides both views and
        // finishes without a transition. The backdrop fade runs alongside it with the same
        // duration.
        contentHideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                contentView.setVisibility(View.GONE);
                bgLayout.setVisibility(View.GONE);
                finish();
                overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void initView() {
        bgLayout = findViewById(R.id.bg);
        contentView = findViewById(R.id.content_layout);
        // After 150 ms, both views start their show animations and are made visible in the same
        // step.
        contentView.postDelayed(() -> {
            bgLayout.startAnimation(bgShowAnimation);
            contentView.startAnimation(contentShowAnimation);

            bgLayout.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.VISIBLE);
        }, 150);

        mobileDataImageView = (ImageView) findViewById(R.id.mobile_data_icon);
        wifiImageView = (ImageView) findViewById(R.id.wifi_icon);
    }

    public void openWifi(View view) {
        // The cast requires open_wifi_anim to be an AnimationDrawable. On success the animation
        // keeps running until the receiver closes the screen.
        wifiImageView.setImageResource(R.drawable.open_wifi_anim);
        AnimationDrawable drawable = (AnimationDrawable) wifiImageView.getDrawable();
        drawable.start();

        WifiManager wifiManager = (WifiManager) TszApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
        // A false return stops the animation and shows a toast. A true return only means the
        // request was accepted. Closing still waits for the receiver.
        if (!wifiManager.setWifiEnabled(true)) {
            drawable.stop();
            Toast.makeText(this, R.string.wifi_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void openNetWork(View view) {
        mobileDataImageView.setImageResource(R.drawable.open_mobile_data_anim);
        AnimationDrawable drawable = (AnimationDrawable) mobileDataImageView.getDrawable();
        drawable.start();

        // Follows the same pattern as openWifi. Success is confirmed only through the connectivity
        // receiver.
        ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class<?> conMgrClass;
        try {
            conMgrClass = conMgr.getClass();
            // setMobileDataEnabled is looked up by reflection because it is not public API. If the
            // call fails, the animation stops and the user is told that data was not enabled.
            Method setMobileDataEnabledMethod = conMgrClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(conMgr, true);
        } catch (Exception e) {
            // Catches any failure, including a missing method, denied access or an exception
            // thrown during invoke.
            e.printStackTrace();
            drawable.stop();
            Toast.makeText(this, R.string.mobile_data_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void close(View view) {
        // Both hide animations start together. Finishing is left to the panel animation's
        // listener.
        contentView.startAnimation(contentHideAnimation);
        bgLayout.startAnimation(bgHideAnimation);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Release of the Back key is consumed here rather than passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration done in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // The screen needs no intent extras.
        return true;
    }
}
