/*
 * Runs the QQ sign-in flow inside a short-lived activity and reports the outcome through the
 * callback that QQLoginHelper keeps in its singleton. onCreate opens the shared preference file
 * and calls login. login either starts Tencent authorization or, when a token is already stored,
 * goes straight to fetching the profile. Authorization results arrive in onActivityResult, which
 * routes them to onComplete, onError or onCancel. A successful onComplete saves the openid, token,
 * expiry and owning user, then calls getUserInfo, which builds a UserBaseInfoModel, hands it to
 * the listener and finishes the activity.
 */
package com.quatanor.tsz.qqapi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQLoginHelpActivity extends RootActivity implements IUiListener{
     /**
      * accessToken, openid and expires_in hold either the stored values read in login or the
      * values parsed in onComplete, and openid is later copied into the model built by
      * getUserInfo.
      */
     private String accessToken;
     public static final String QQISLOGIN = "other_account_config";
     public static final String QQISLOGINOPENID = "qq_openId";
     public static final String QQISLOGITAGSTRING = "qq_access_token";
     public static final String QQEXPRIRES_IN = "qq_expires_in";
     public static final String QQ_LOGIN_USER_ID = "qq_login_userid";

     /**
      * The editor is created once in onCreate and reused by onComplete, so onComplete relies on
      * onCreate having run first.
      */
     private SharedPreferences.Editor edit;
     private String expires_in;
     private SharedPreferences preferences;
     String openid;

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // This is the same preference file QQLoginHelper reads, so keys written here are seen by
          // its login and isLogin.
          preferences = getSharedPreferences(QQISLOGIN, MODE_PRIVATE);
          edit = preferences.edit();

          login();
     }

     /**
      * A stored token of any value, even an empty string, skips authorization. With no stored
      * token and an already valid Tencent session, neither authorization nor getUserInfo is
      * started from here.
      */
     public void login() {
          accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
          openid = preferences.getString(QQISLOGINOPENID, null);
          expires_in = preferences.getString(QQEXPRIRES_IN, null);
          if (accessToken == null) {
               if (!QQLoginHelper.getInstance().tencent.isSessionValid()) {
                    // This activity is the listener, so the result comes back through
                    // onActivityResult to onComplete, onError or onCancel.
                    QQLoginHelper.getInstance().tencent.login(this, "all", this);
               }

          } else {
               //获取用户信息
               getUserInfo();
          }
     }

     @Override
     public boolean checkIntent(Intent intent) {
          return true;
     }

     @Override
     public void onComplete(Object o) {
          // optString returns an empty string for a missing key, so absent fields are stored as ""
          // rather than null, and the next login treats "" as a stored token.
          String authResult = o.toString();
          try {
               JSONObject jo = new JSONObject(authResult);
               openid = jo.optString("openid");
               accessToken = jo.optString("access_token");
               expires_in = jo.optString("expires_in");
               // The openid and token must be set on the shared Tencent instance before
               // getUserInfo, because UserInfo is built from tencent.getQQToken().
               QQLoginHelper.getInstance().tencent.setOpenId(openid);
               QQLoginHelper.getInstance().tencent.setAccessToken(accessToken,expires_in );
               edit.putString(QQLoginHelpActivity.QQISLOGITAGSTRING, accessToken);
               edit.putString(QQLoginHelpActivity.QQEXPRIRES_IN, expires_in);
               edit.putString(QQLoginHelpActivity.QQISLOGINOPENID, openid);
               // Records which app user owns this token. QQLoginHelper.isLogin compares it with the
               // current login and discards a mismatching token.
               edit.putString(QQLoginHelpActivity.QQ_LOGIN_USER_ID, TszApplication.getInstance().getLoginModel().id);
               // commit writes synchronously, so the keys are on disk before QQLoginHelper next
               // reads them.
               edit.commit();
               getUserInfo();
          } catch (JSONException e) {
               // On a parse failure nothing is saved, no listener is called and the activity is
               // not finished.
               e.printStackTrace();
          }

     }

     @Override
     public void onError(UiError uiError) {
          // listen is set only by QQLoginHelper.login. When the activity is opened another way,
          // there is nobody to notify.
          if (QQLoginHelper.getInstance().listen != null) {
               QQLoginHelper.getInstance().listen.onLogin(OtherAccountLoginHelper.LoginError.ERROR_AUTH_FAILED, null);
          }
          Toast.makeText(this, getString(R.string.qq_login_get_access_token_failed), Toast.LENGTH_SHORT).show();
          finish();
     }

     @Override
     public void onCancel() {
          if (QQLoginHelper.getInstance().listen != null) {
               QQLoginHelper.getInstance().listen.onLogin(OtherAccountLoginHelper.LoginError.ERROR_AUTH_USER_CANCEL, null);
          }
          Toast.makeText(this, getString(R.string.qq_login_auth_user_denied), Toast.LENGTH_SHORT).show();
          finish();
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          // Forwards the authorization result to the SDK so it can dispatch it to this activity's
          // onComplete, onError or onCancel.
          Tencent.onActivityResultData(requestCode,resultCode,data,this);
     }

     public void getUserInfo() {

          // The token comes from the shared Tencent instance, which holds either the values set in
          // onComplete or those QQLoginHelper.login restored from preferences.
          UserInfo info = new UserInfo(this, QQLoginHelper.getInstance().tencent.getQQToken());
          info.getUserInfo(new IUiListener() {
               @Override
               public void onComplete(Object o) {
                    JSONObject userInfo = null;
                    try {
                         userInfo = new JSONObject(o.toString());
                         String nickname = userInfo.optString("nickname");
                         // The figureurl_qq_1 field of the profile is taken as the thumbnail URL.
                         String thumb = userInfo.optString("figureurl_qq_1");
                          // The model's token is read from the Tencent instance rather than the
                          // accessToken field; after onComplete both hold the same value.
                          final OtherAccountLoginHelper.UserBaseInfoModel model = new OtherAccountLoginHelper.UserBaseInfoModel(openid ,nickname ,thumb, QQLoginHelper.getInstance().tencent.getQQToken().getAccessToken());
                         // The caller binds the account on the server itself.
                         if (QQLoginHelper.getInstance().listen != null) {
                              QQLoginHelper.getInstance().listen.onLogin(OtherAccountLoginHelper.LoginError.ERROR_OK, model);
                         }

                    } catch (JSONException e) {
                         e.printStackTrace();
                    }
                    // On a JSON parse failure it still finishes without notifying anyone.
                    finish();
               }

               @Override
               public void onError(UiError uiError) {
                    if (QQLoginHelper.getInstance().listen != null) {
                         QQLoginHelper.getInstance().listen.onLogin(OtherAccountLoginHelper.LoginError.ERROR_GET_USER_INFO_FAILED, null);
                    }
                    finish();
                    Toast.makeText(QQLoginHelpActivity.this, getString(R.string.qq_login_get_user_info_failed), Toast.LENGTH_SHORT).show();
               }

               @Override
               public void onCancel() {
                    if (QQLoginHelper.getInstance().listen != null) {
                         QQLoginHelper.getInstance().listen.onLogin(OtherAccountLoginHelper.LoginError.ERROR_AUTH_USER_CANCEL, null);
                    }
                    // A cancel during the profile fetch is reported with the same
                    // ERROR_AUTH_USER_CANCEL code as a cancelled authorization.
                    Toast.makeText(QQLoginHelpActivity.this, getString(R.string.wx_login_auth_user_cancel), Toast.LENGTH_SHORT).show();
                    finish();
               }
          });

     }
}
