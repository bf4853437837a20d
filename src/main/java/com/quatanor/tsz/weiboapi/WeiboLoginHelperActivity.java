/*
 * Runs the Weibo login flow inside a short-lived activity. checkIntent reads the transaction and
 * action, and for a login takes the stored callback from WeiboLoginHelper. onCreate then starts
 * SSO authorization. Results travel through Handler messages: 200 with a payload in obj, -1 for
 * cancel, anything else for failure. A valid token leads to a user-info request, and each outcome
 * calls the callback once and finishes the activity.
 */
package com.quatanor.tsz.weiboapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONObject;

/**
 * 微博登录帮助类Activity
 */
public class WeiboLoginHelperActivity extends RootActivity {

    /**
     * Intent extra keys, shared with WeiboLoginHelper, which fills them.
     */
    public static final String PARAM_ACTION_INTEGER = "action";
    public static final String PARAM_TRANSACTION_STRING = "transaction";

    public static final int ACTION_LOGIN = 0x01;
    public static final int ACTION_LOGOUT = 0x02;

    /**
     * 微博开放平台应用申请的App key
     */
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    /**
     * 微博开放平台应用申请的回调地址
     */
    private static final String REDIRECT_URI = "http://www.redirect.example";
    /**
     * 授权时申请的权限列表
     */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    /**
     * Set by checkIntent from the intent; it is 0 when the extra is missing.
     */
    private int action;
    /**
     * Non-null whenever action is ACTION_LOGIN and checkIntent passed.
     */
    private OtherAccountLoginHelper.OnLoginCallback loginCallback;
    /**
     * Kept in a field so onActivityResult can hand the SSO result back to it.
     */
    private SsoHandler ssoHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This depends on checkIntent having set action and loginCallback first; with their
        // default values, no login starts.
        if (action == ACTION_LOGIN) {
            if (loginCallback != null) {
                getUserInfo();
            }
        }

    }

    /**
     * 第一步:调用WeiboLoginHelperActivity中的getUserInfo()方法
     */
    private void getUserInfo() {
        //第二步：用得到的access_token获取用户的信息
        getAccessToken(new Handler(msg ->{
            // 200 carries an Oauth2AccessToken in obj, -1 means the user cancelled, and every
            // other code is an authorization failure.
            switch (msg.what) {
                case 200:
                    //把token传到下一层获取用户的信息
                    Oauth2AccessToken oauth2AccessToken = (Oauth2AccessToken) msg.obj;
                    // A second handler waits for the profile request; 200 carries a
                    // UserBaseInfoModel, and any other code means the lookup failed.
                    getWeiboLoginUserInfo(oauth2AccessToken, new Handler(message ->{
                        if (message.what == 200) {
                            OtherAccountLoginHelper.UserBaseInfoModel userBaseInfo = (OtherAccountLoginHelper.UserBaseInfoModel) message.obj;
                            loginCallback.onLogin(OtherAccountLoginHelper.LoginError.ERROR_OK, userBaseInfo);
                        } else {
                            Toast.makeText(WeiboLoginHelperActivity.this, R.string.wx_login_auth_user_failed, Toast.LENGTH_SHORT)
                                    .show();
                            loginCallback.onLogin(OtherAccountLoginHelper.LoginError.ERROR_GET_USER_INFO_FAILED, null);
                        }
                        // Finishing after the callback in both branches closes the helper activity
                        // whatever the outcome.
                        finish();
                        return true;
                    }));
                    break;
                case -1:
                    Toast.makeText(WeiboLoginHelperActivity.this, R.string.wx_login_auth_user_cancel, Toast.LENGTH_SHORT)
                            .show();
                    loginCallback.onLogin(OtherAccountLoginHelper.LoginError.ERROR_AUTH_USER_CANCEL, null);
                    finish();
                    break;
                default:
                    Toast.makeText(WeiboLoginHelperActivity.this, R.string.wx_login_auth_user_failed, Toast.LENGTH_SHORT)
                            .show();
                    loginCallback.onLogin(OtherAccountLoginHelper.LoginError.ERROR_AUTH_FAILED, null);
                    finish();
                    break;
            }
            // Returning true tells Handler the message was handled.
            return true;
        }));
    }

    /**
     * 得到授权用户的access_token
     */
    private void getAccessToken(final Handler handler) {
        if (handler == null) {
            return;
        }
        // The key, redirect address and scope must match the app's registration on the Weibo
        // platform.
        AuthInfo authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URI, SCOPE);
        // 创建SsoHandler并调用authorize发起授权
        ssoHandler = new SsoHandler(this, authInfo);
        ssoHandler.authorize(new WeiboAuthListener() {
            //授权完成后回调
            @Override
            public void onComplete(Bundle bundle) {
                Oauth2AccessToken oauth2AccessToken = Oauth2AccessToken.parseAccessToken(bundle);
                // A token that parses but has no valid session is reported as code 0 and takes the
                // failure branch.
                if (oauth2AccessToken.isSessionValid()) {
                    handler.sendMessage(handler.obtainMessage(200, oauth2AccessToken));
                } else {
                    handler.sendEmptyMessage(0);
                }
            }

            //授权错误回调
            @Override
            public void onWeiboException(WeiboException e) {
                handler.sendEmptyMessage(0);
            }

            //授权被取消回调
            @Override
            public void onCancel() {
                handler.sendEmptyMessage(-1);
            }

        });

    }

    /**
     * 获取用户信息,通过UsersAPI.show()查询指定uid的用户,结果以json串返回
     */
    private void getWeiboLoginUserInfo(final Oauth2AccessToken oauth2AccessToken, final Handler handler) {
        // With a null token or handler, it returns without sending any message, so the caller's
        // handler is never called.
        if (oauth2AccessToken == null) {
            return;
        }
        if (handler == null) {
            return;
        }
        UsersAPI usersAPI = new UsersAPI(this, APP_KEY, oauth2AccessToken);
        // 第一个参数是查询用户的ID,第二个参数是RequestListener回调接口
        usersAPI.show(Long.parseLong(oauth2AccessToken.getUid()), new RequestListener() {

            @Override
            public void onComplete(String response) {
                if (response == null) {
                    handler.sendEmptyMessage(0);
                } else {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Builds the profile from the "id", "name" and "avatar_large" fields plus
                        // the access token; org.json's optString gives an empty string for a
                        // missing key.
                        handler.sendMessage(handler.obtainMessage(200, new OtherAccountLoginHelper.UserBaseInfoModel(obj.optString("id"), obj
                                .optString("name"), obj.optString("avatar_large"), oauth2AccessToken.getToken())));
                    } catch (Exception e) {
                        handler.sendEmptyMessage(0);
                    }
                }

            }

            @Override
            public void onWeiboException(WeiboException e) {
                handler.sendEmptyMessage(0);
            }
        });

    }

    /**
     * SSO 授权回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // SSO 授权回调
        if (ssoHandler != null) {
            // Passes the result of the SSO activity on, so SsoHandler can call the
            // WeiboAuthListener that authorize() registered.
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        String transaction = intent.getStringExtra(PARAM_TRANSACTION_STRING);
        // A missing or empty transaction rejects the intent.
        if (transaction == null || "".equals(transaction)) {
            return false;
        }
        // The default 0 matches neither action, so an intent without this extra is rejected.
        action = intent.getIntExtra(PARAM_ACTION_INTEGER, 0);
        boolean pass = (action == ACTION_LOGIN || action == ACTION_LOGOUT);
        if (pass) {
            // 确保loginCallback不为null
            if (action == ACTION_LOGIN) {
                // This removes the callback from the helper's map, so a second activity with the
                // same transaction gets null and fails the check.
                loginCallback = WeiboLoginHelper.getInstance().getOnLoginCallback(transaction);
                pass = (loginCallback != null);
            }
        }
        return pass;
    }

}
