/*
 * Revokes the current Weibo OAuth authorization by sending an asynchronous POST to the revoke
 * endpoint, using the app key and token handed to the AbsOpenAPI base.
 */
package com.quatanor.tsz.weiboapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

public class LogoutAPI extends AbsOpenAPI {

    private static final String REVOKE_OAUTH_URL = "https://api.weibo.com/oauth2/revokeoauth2";

    /**
     * 构造函数
     *
     * @param context 应用程序上下文环境
     * @param appKey  应用程序 appKey
     */
    public LogoutAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * 退出
     */
    public void logout(RequestListener listener) {
        // Only the app key is put into the parameters here; the listener receives the result
        // asynchronously.
        WeiboParameters params = new WeiboParameters(mAppKey);
        this.requestAsync(REVOKE_OAUTH_URL, params, "POST", listener);
    }
}
