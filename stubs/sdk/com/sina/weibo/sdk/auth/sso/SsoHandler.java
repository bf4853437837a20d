// Stand-in for the Weibo SDK's SSO authorization (com.sina.weibo.sdk.auth.sso.SsoHandler); Weibo is not rebuilt, so it answers as a user who backed out.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    public SsoHandler(Activity activity, AuthInfo authInfo) {
    }

    /** The user backs out of the authorization: onCancel arrives later on the main thread. */
    public void authorize(WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onCancel);
    }

    /** The stand-in answers through the listener directly, so there is no activity result to read. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
