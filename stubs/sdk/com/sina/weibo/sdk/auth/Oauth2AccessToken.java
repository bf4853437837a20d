// Stand-in for the Weibo SDK's OAuth2 token (com.sina.weibo.sdk.auth.Oauth2AccessToken).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public class Oauth2AccessToken {
    private String uid;
    private String token;

    /**
     * Keeps uid and access_token only; the real SDK also reads expires_in.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null) {
            accessToken.uid = values.getString("uid");
            accessToken.token = values.getString("access_token");
        }
        return accessToken;
    }

    public boolean isSessionValid() {
        return token != null && !token.isEmpty();
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
