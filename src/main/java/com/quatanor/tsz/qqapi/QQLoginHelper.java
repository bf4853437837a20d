/*
 * Adapts the Tencent SDK to the OtherAccountLoginHelper contract through a single shared instance.
 * login stores the caller's callback in listen and restores saved credentials into the shared
 * Tencent object. It then launches QQLoginHelpActivity, which does the interactive work and
 * reports back through listen. isLogin drops a stored token saved under a different app user, then
 * asks the server whether a valid QQ binding exists. Both classes use one preference file, with
 * the keys defined on QQLoginHelpActivity.
 */
package com.quatanor.tsz.qqapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQLoginHelper  extends OtherAccountLoginHelper{
     /**
      * Package-private so QQLoginHelpActivity uses this same Tencent instance and sees the token
      * set here.
      */
     Tencent tencent;
     private SharedPreferences preferences;
     private String accessToken;
     /**
      * Each login call overwrites listen, so only the latest caller is notified, and the value
      * stays set after the flow ends.
      */
     public OnLoginCallback listen;
     /**
      * Created when the class loads, so TszApplication.getInstance() must already return the
      * application at that point.
      */
     private static final QQLoginHelper INSTANCE = new QQLoginHelper();
     public QQLoginHelper(){
          tencent = Tencent.createInstance("YOUR_QQ_APP_ID", TszApplication.getInstance().getApplicationContext());
          preferences = TszApplication.getInstance().getSharedPreferences(QQLoginHelpActivity.QQISLOGIN, Context.MODE_PRIVATE);
     }

     public static QQLoginHelper getInstance(){
          return INSTANCE;
     }

     @Override
     public void login(OnLoginCallback callback) {
          listen = callback;
          accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
          String expriresIn = preferences.getString(QQLoginHelpActivity.QQEXPRIRES_IN, null);
          String openID = preferences.getString(QQLoginHelpActivity.QQISLOGINOPENID, null);
          // Values missing from preferences are passed to the SDK as null.
          tencent.setAccessToken(accessToken,expriresIn );
          tencent.setOpenId(openID);
          if (!isInstallQQ()){
               Toast.makeText(TszApplication.getInstance(), R.string.not_install_qq, Toast.LENGTH_SHORT).show();
               // When QQ is missing, the callback runs synchronously and no activity is started.
               callback.onLogin(LoginError.ERROR_NOT_INSTALL_APP, null);
          }else {
               // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
               // application context, not from an activity.
               TszApplication.getInstance().startActivity(new Intent(TszApplication.getInstance(),QQLoginHelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }

     }

     @Override
     public void isLogin(final CheckLoginCallback callback) {
          // A null callback makes this method do nothing, including the stale-token cleanup below.
          if (callback != null) {
               // The default "" makes a missing owner id differ from a non-empty current id.
               // Example: a token is stored with no owner and the current id is "42", so
               // "42".equals("") is false and the token is removed.
               String qqLoginUserId = preferences.getString(QQLoginHelpActivity.QQ_LOGIN_USER_ID, "");

               if( preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null)!=null && !TszApplication.getInstance().getLoginModel().id.equals(qqLoginUserId)) {
                    // Only the token key is removed; openid, expiry and owner id stay in the file.
                    preferences.edit().remove(QQLoginHelpActivity.QQISLOGITAGSTRING).commit();
               }

               accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
               // Asks the server for the user's third-party bindings.
               TszApplication.getInstance().addRequest(Url.GET_USER_THIRD_INFO, null, 0, new RequestQueue.OnResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, int requestCode) {
                         // A missing or false success flag is reported as not bound.
                         if (response.optBoolean("success", false)) {
                              JSONObject dataJson;
                              JSONArray jsonArray = response.optJSONArray("data");
                              if (jsonArray != null) {
                                   for (int i = 0; i < jsonArray.length(); i++) {
                                        dataJson = jsonArray.optJSONObject(i);
                                        // The account counts as bound only when some entry has
                                        // channel 2 (QQ) and isValid 1. The first matching
                                        // entry answers and ends the scan.
                                        if (dataJson != null && dataJson.optInt("channel") == 2 && dataJson.optInt("isValid") == 1) {
                                             callback.isLogin(true);
                                             return;
                                        }
                                   }
                              }
                              callback.isLogin(false);
                         } else {
                              callback.isLogin(false);
                         }
                    }
               });
          }

     }

     /**
      * getPackageInfo throws when the package is not installed, and the empty catch turns that
      * into false.
      */
     private boolean isInstallQQ() {
          PackageInfo packageInfo = null;
          try {
               packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
          } catch (Exception e) {

          }
          return packageInfo != null;
     }
}
