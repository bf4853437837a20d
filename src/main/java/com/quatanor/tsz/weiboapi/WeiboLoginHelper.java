/*
 * Singleton that starts Weibo login through a helper activity. login() stores the callback under a
 * unique transaction key and starts WeiboLoginHelperActivity with that key. The activity later
 * takes the callback back with getOnLoginCallback, which removes it from the map.
 */
package com.quatanor.tsz.weiboapi;

import android.content.Intent;

import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.OtherAccountLoginHelper;

import java.util.HashMap;
import java.util.Map;

public class WeiboLoginHelper extends OtherAccountLoginHelper {

    private static final WeiboLoginHelper INSTANCE = new WeiboLoginHelper();
    private Map<String, OnLoginCallback> loginRequestQueue;

    private WeiboLoginHelper() {
        this.loginRequestQueue = new HashMap<>();
    }

    @Override
    public void login(OnLoginCallback callback) {
        // The key is the package name plus the current milliseconds; two logins in the same
        // millisecond share a key, and the later callback replaces the earlier one.
        String transaction = TszApplication.getInstance().getPackageName() + ".WeiboLoginHelper.login.time=" + System.currentTimeMillis();
        loginRequestQueue.put(transaction, callback);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        TszApplication.getInstance().startActivity(
                new Intent(TszApplication.getInstance(), WeiboLoginHelperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(WeiboLoginHelperActivity.PARAM_ACTION_INTEGER, WeiboLoginHelperActivity.ACTION_LOGIN)
                        .putExtra(WeiboLoginHelperActivity.PARAM_TRANSACTION_STRING, transaction)
        );
    }

    public static WeiboLoginHelper getInstance() {
        return INSTANCE;
    }

    public OnLoginCallback getOnLoginCallback(String transaction) {
        // Removing means each callback is handed out at most once; an unknown key returns null.
        return loginRequestQueue.remove(transaction);
    }

}
