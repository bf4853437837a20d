/*
 * Fetches one Weibo user's profile by uid, asynchronously, through AbsOpenAPI's token-adding
 * request path.
 */
package com.quatanor.tsz.weiboapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * Weibo user API: reads one user's public profile (JSON with id, name, avatar_large...).
 */
public class UsersAPI extends AbsOpenAPI {

    private static final String SHOW_URL = "https://api.weibo.com/2/users/show.json";

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    public void show(long uid, RequestListener listener) {
        // The parameters carry the app key and the uid. requestAsync adds the access token before
        // sending, and the listener gets the response.
        WeiboParameters params = new WeiboParameters(mAppKey);
        params.put("uid", uid);
        requestAsync(SHOW_URL, params, "GET", listener);
    }
}
