// Stand-in for the Weibo SDK's open-API request runner (com.sina.weibo.sdk.net.AsyncWeiboRunner); the Weibo service is not rebuilt and not reachable from here, so every request fails.
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.exception.WeiboException;

public class AsyncWeiboRunner {
    public AsyncWeiboRunner(Context context) {
    }

    public void requestAsync(final String url, WeiboParameters params, String httpMethod, final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onWeiboException(new WeiboException("Weibo service not reachable: " + url)));
    }
}
