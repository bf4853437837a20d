package com.quatanor.tsz.qqapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.tencent.tauth.Tencent;

import org.json.JSONArray;
import org.json.JSONObject;

public class QQLoginHelp  extends OtherAccountLoginHelper{
     Tencent tencent;
     private SharedPreferences preferences;
     private String accessToken;
     public OnLoginCallback listen;
     /**
      * Created eagerly when the class loads, so TszApplication.getInstance() must already return
      * the application instance by then.
      */
     private static final QQLoginHelp INSTANCE = new QQLoginHelp();
     public QQLoginHelp(){
          tencent = Tencent.createInstance("YOUR_QQ_APP_ID", TszApplication.getInstance().getApplicationContext());
          preferences = TszApplication.getInstance().getSharedPreferences(QQLoginHelpActivity.QQISLOGIN, Context.MODE_PRIVATE);
     }

     public static QQLoginHelp getInstance(){
          return INSTANCE;
     }

     @Override
     public void logout(final OnLogoutCallback callback) {
          accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
          if (accessToken == null) {
               if (callback != null) {
                    callback.onLogout(LogoutError.ERROR_OK);
               }
          } else {
               // Channel 2 with third argument 0 unbinds on the server. The activity binds with
               // the same channel and 1.
               uploadUserInfoToServer(null, 2, 0, new OnUploadResponseListener() {
                    @Override
                    public void onUploadResponse(int err_code) {
                         if (callback != null) {
                              if (0 == err_code) {
                                   // Local keys and the SDK session are cleared only after the
                                   // server returns 0, and only when a callback was supplied. On
                                   // any other code the stored token stays.
                                   preferences.edit().remove(QQLoginHelpActivity.QQISLOGITAGSTRING).remove(QQLoginHelpActivity.QQEXPRIRES_IN).remove(QQLoginHelpActivity.QQISLOGINOPENID).remove(QQLoginHelpActivity.QQ_LOGIN_USER_ID).commit();
                                   tencent.logout(TszApplication.getInstance().getApplicationContext());
                                   callback.onLogout(LogoutError.ERROR_OK);
                                   accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
                              } else {
                                   callback.onLogout(LogoutError.ERROR_FAILED);
                              }
                         }
                    }
               });
          }
     }

     @Override
     public void login(OnLoginCallback callback) {
          // Kept so QQLoginHelpActivity can report the outcome. Each call replaces the previous
          // listener.
          listen = callback;
          accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
          String expriresIn = preferences.getString(QQLoginHelpActivity.QQEXPRIRES_IN, null);
          String openID = preferences.getString(QQLoginHelpActivity.QQISLOGINOPENID, null);
          // Cached values go into the SDK first, so the activity can skip authorization when a
          // token is already stored.
          tencent.setAccessToken(accessToken,expriresIn );
          tencent.setOpenId(openID);
          if (!isInstallQQ()){
               Toast.makeText(TszApplication.getInstance(), R.string.not_install_qq, Toast.LENGTH_SHORT).show();
               callback.onLogin(LoginError.ERROR_NOT_INSTALL_APP, null);
          }else {
               // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
               // application context, not an Activity.
               TszApplication.getInstance().startActivity(new Intent(TszApplication.getInstance(),QQLoginHelpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          }

     }

     @Override
     public void isLogin(final CheckLoginCallback callback) {
          if (callback != null) {
               String qqLoginUserId = preferences.getString(QQLoginHelpActivity.QQ_LOGIN_USER_ID, "");

               // A stored token belongs to whichever app user id was saved with it. If the current
               // user's id differs, the token is dropped so it cannot carry over between accounts.
               // A token saved with no user id falls back to "" and matches only an empty id.
               if( preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null)!=null && !TszApplication.getInstance().getLoginModel().id.equals(qqLoginUserId)) {
                    preferences.edit().remove(QQLoginHelpActivity.QQISLOGITAGSTRING).commit();
               }

               accessToken = preferences.getString(QQLoginHelpActivity.QQISLOGITAGSTRING, null);
               checkLogin(new CheckLoginResponesListener() {
                    @Override
                    public void onCheckLoginResponse(JSONObject response) {
                         if (response.optBoolean("success", false)) {
                              JSONObject dataJson;
                              JSONArray jsonArray = response.optJSONArray("data");
                              if (jsonArray != null) {
                                   for (int i = 0; i < jsonArray.length(); i++) {
                                        dataJson = jsonArray.optJSONObject(i);
                                        // The account counts as bound only when some entry has
                                        // channel 2 and isValid 1. Channel 2 is the same value
                                        // passed to uploadUserInfoToServer. The first matching
                                        // entry answers and ends the scan.
                                        if (dataJson != null && dataJson.optInt("channel") == 2 && dataJson.optInt("isValid") == 1) {
                                             try {
                                                  callback.isLogin(true);
                                             } catch (Exception e) {
                                                  callback.isLogin(false);
                                             }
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

     private boolean isInstallQQ() {
          PackageInfo packageInfo = null;
          try {
               // A missing package throws, and any exception here counts as not installed.
               packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
          } catch (Exception e) {

          }
          return packageInfo != null;
     }
}
