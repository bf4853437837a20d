// Stand-in for the QQ Connect SDK entry point (com.tencent.tauth.Tencent); QQ is not rebuilt, so login and share answer as a user who backed out.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

public class Tencent {
    private String accessToken;
    private String openId;

    private Tencent() {
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        this.accessToken = accessToken;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && !accessToken.isEmpty() && openId != null && !openId.isEmpty();
    }

    public QQToken getQQToken() {
        return new QQToken(accessToken);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        answerCancel(listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answerCancel(listener);
    }

    /** The stand-in answers through the listener directly, so there is no activity result to read. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    /** The user backs out in QQ: onCancel arrives later on the main thread. */
    private static void answerCancel(IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onCancel);
    }
}
