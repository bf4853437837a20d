/*
 * Runs a WX sign-in as a singleton. It checks that the WX app is installed and sends an
 * authorization request keyed by a transaction string. It then chains three HTTPS calls: it
 * exchanges the returned code for an access token, verifies that token and fetches the user
 * profile, then reports a LoginError and user model to the caller. Each stage reports back through
 * an Android Handler with a numeric what code, 200 for success and 0 or a negative code for
 * failure, and the next stage starts only inside the previous stage's handler. Pending
 * authorization listeners stay in a map keyed by transaction until getOnWXLoginResponseListener
 * removes them, and the latest token is kept in accessTokenModel.
 */
package com.quatanor.tsz.wxapi;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WXLoginHelper extends OtherAccountLoginHelper {

    /**
     * Created eagerly when the class loads, so the constructor's SDK setup and app registration
     * run once per class load.
     */
    private static final WXLoginHelper INSTANCE = new WXLoginHelper();
    /**
     * Maps each outstanding request's transaction string to the listener waiting for its reply;
     * entries are added by the private login and removed only by getOnWXLoginResponseListener, so
     * a reply that never arrives leaves its entry in place.
     */
    private Map<String, OnWXLoginResponseListener> loginRequestQueue;
    /**
     * Token from the latest successful exchange; the nested handlers in login(OnLoginCallback)
     * assign it and then read it back for the verification and profile calls.
     */
    private AccessTokenModel accessTokenModel;
    private static final String APP_SECRET = "YOUR_WX_APP_SECRET";
    private static final String APP_SIGN = "YOUR_WX_APP_SIGN";
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String CONFIG_NAME = "other_account_config";
    private IWXAPI iwxapi;

    /**
     * Holds the fields of the access-token endpoint's JSON reply; the constructor uses optString
     * and optInt, so a missing key becomes an empty string or 0 instead of throwing.
     */
    private class AccessTokenModel implements Serializable {

        public String accessToken;
        public int expiresIn;
        public String refreshToken;
        public String openId;
        public String scope;
        public String unionId;

        public AccessTokenModel(JSONObject jsonObject) {
            accessToken = jsonObject.optString("access_token");
            expiresIn = jsonObject.optInt("expires_in");
            refreshToken = jsonObject.optString("refresh_token");
            openId = jsonObject.optString("openid");
            scope = jsonObject.optString("scope");
            unionId = jsonObject.optString("unionid");
        }

        public String toJSONString() {
            // Builds JSON by string concatenation with the same keys the constructor reads;
            // expires_in is written unquoted as a number, and every other value is inserted
            // verbatim between quotes.
            return "{\"access_token\":" + "\"" + accessToken + "\"" +
                    ",\"expires_in\":" + expiresIn +
                    ",\"refresh_token\":" + "\"" + refreshToken + "\"" +
                    ",\"openid\":" + "\"" + openId + "\"" +
                    ",\"scope\":" + "\"" + scope + "\"" +
                    ",\"unionid\":" + "\"" + unionId + "\"" +
                    "}";
        }

        @Override
        public String toString() {
            return "AccessTokenModel{" +
                    "accessToken='" + accessToken + '\'' +
                    ", expiresIn=" + expiresIn +
                    ", refreshToken='" + refreshToken + '\'' +
                    ", openId='" + openId + '\'' +
                    ", scope='" + scope + '\'' +
                    ", unionId='" + unionId + '\'' +
                    '}';
        }
    }

    private WXLoginHelper() {
        iwxapi = WXAPIFactory.createWXAPI(TszApplication.getInstance(), APP_SIGN, true);
        iwxapi.registerApp(WX_APP_ID);
        loginRequestQueue = new HashMap<>();
    }

    public static WXLoginHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the authorization step and always answers the listener one way or the other: if the
     * WX app is absent it replies at once with ERR_SENT_FAILED, which getAccessToken's default
     * branch turns into -103.
     */
    private void login(OnWXLoginResponseListener listener) {

        if (!isInstallWX()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_wx, Toast.LENGTH_SHORT).show();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
            listener.onWXLoginResponse(resp);
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Key unique per millisecond, e.g. <package>.WXLoginHelper.time=1700000000000; the
            // same string becomes the map key so the reply carrying it can find its listener, and
            // two calls in the same millisecond share a key, with the second put replacing the
            // first listener.
            String transaction = TszApplication.getInstance().getPackageName() + "." + WXLoginHelper.class.getSimpleName() + ".time=" + System.currentTimeMillis();
            req.transaction = transaction;
            req.scope = "snsapi_userinfo";
            // Registered before sendReq so the entry already exists when the reply is looked up.
            loginRequestQueue.put(transaction, resp -> listener.onWXLoginResponse(resp));
            iwxapi.sendReq(req);
        }
    }

    /**
     * Checks a token and openid pair against the auth endpoint and signals 200 when the reply has
     * no errcode or errcode 0, otherwise 0; with a null handler no request is made.
     */
    private void authAccessToken(String accessToken, String openId, Handler handler) {
        if (null != handler) {
            Map<String, String> bodys = new HashMap<>();
            // Appending an empty string turns a null value into the text null rather than putting
            // null into the body map.
            bodys.put("access_token", accessToken + "");
            bodys.put("openid", openId + "");
            TszApplication.getInstance().addRequest(
                    "https://api.weixin.qq.com/sns/auth",
                    bodys,
                    0,
                    (data, requestCode) -> {
                        if (data.optInt("errcode", 0) == 0) {
                            handler.sendEmptyMessage(200);
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
            );
        }
    }

    /**
     * Translates the authorization reply into Handler codes: -101 cancelled, -100 denied, -102 any
     * other error while WX is installed, -103 when it is not; on ERR_OK it exchanges the code for
     * a token and sends 200 with an AccessTokenModel, or 0 if the endpoint returns a non-zero
     * errcode.
     */
    private void getAccessToken(Handler handler) {

        if (handler != null) {
            login(resp -> {
                switch (resp.errCode) {
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        handler.sendEmptyMessage(-101);
                        break;
                    case BaseResp.ErrCode.ERR_AUTH_DENIED:
                        handler.sendEmptyMessage(-100);
                        break;
                    case BaseResp.ErrCode.ERR_OK:
                        Map<String, String> bodys = new HashMap<>();
                        bodys.put("appid", WX_APP_ID);
                        bodys.put("secret", APP_SECRET);
                        // The authorization code comes from the SendAuth response; a null code is
                        // sent as the text null.
                        bodys.put("code", ((SendAuth.Resp) resp).code + "");
                        bodys.put("grant_type", "authorization_code");
                        TszApplication.getInstance().addRequest(
                                "https://api.weixin.qq.com/sns/oauth2/access_token",
                                bodys,
                                0,
                                (data, requestCode) -> {
                                    if (data.optInt("errcode", 0) == 0) {
                                        handler.sendMessage(handler.obtainMessage(200, new AccessTokenModel(data)));
                                    } else {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                        );
                        break;
                    default:
                        // Installation is checked again here because the not-installed path in the
                        // private login arrives with ERR_SENT_FAILED, which falls into this
                        // default.
                        if (!isInstallWX()) {
                            handler.sendEmptyMessage(-103);
                        } else {
                            handler.sendEmptyMessage(-102);
                        }
                        break;
                }
            });
        }
    }

    /**
     * Fetches the profile for a verified token and packs city, openid, unionid, nickname and
     * avatar URL, together with the access token passed in, into a UserBaseInfoModel sent with
     * code 200; a non-zero errcode sends 0.
     */
    private void getUserInfo(String accessToken, String openId, Handler handler) {
        if (null != handler) {
            Map<String, String> bodys = new HashMap<>();
            bodys.put("access_token", accessToken + "");
            bodys.put("openid", openId + "");
            bodys.put("lang", "zh_CN");
            TszApplication.getInstance().addRequest(
                    "https://api.weixin.qq.com/sns/userinfo",
                    bodys,
                    0,
                    (data, requestCode) -> {
                        if (data.optInt("errcode", 0) == 0) {
                            UserBaseInfoModel user = new UserBaseInfoModel(
                                    data.optString("city"),
                                    data.optString("openid"),
                                    data.optString("unionid"),
                                    data.optString("nickname"),
                                    data.optString("headimgurl"),
                                    accessToken
                            );
                            handler.sendMessage(handler.obtainMessage(200, user));
                        } else {
                            handler.sendEmptyMessage(0);
                        }
                    }
            );
        }
    }

    /**
     * Entry point; with a null callback it does nothing. Stages run strictly in order: token from
     * getAccessToken, verification by authAccessToken, then profile from getUserInfo, each started
     * inside the previous handler, and each path ends in one callback call with either ERROR_OK
     * and the user or an error code and null.
     */
    @Override
    public void login(OnLoginCallback callback) {
        if (null != callback) {
            getAccessToken(new Handler(msg -> {
                switch (msg.what) {
                    case 200:
                        accessTokenModel = (AccessTokenModel) msg.obj;
                        authAccessToken(accessTokenModel.accessToken, accessTokenModel.openId, new Handler(accessTokenMsg -> {
                            // authAccessToken sends only 200 or 0, so any non-zero code means the
                            // token was accepted.
                            if (0 != accessTokenMsg.what) {
                                getUserInfo(accessTokenModel.accessToken, accessTokenModel.openId, new Handler(userInfoMsg -> {
                                    if (userInfoMsg.what == 200) {
                                        UserBaseInfoModel userBaseInfoModel = (UserBaseInfoModel) userInfoMsg.obj;
                                        callback.onLogin(LoginError.ERROR_OK, userBaseInfoModel);
                                    } else {
                                        Toast.makeText(TszApplication.getInstance(), R.string.wx_login_get_user_info_failed, Toast.LENGTH_SHORT).show();
                                        callback.onLogin(LoginError.ERROR_GET_USER_INFO_FAILED, null);
                                    }
                                    return true;
                                }));
                            } else {
                                Toast.makeText(TszApplication.getInstance(), R.string.wx_login_get_access_token_failed, Toast.LENGTH_SHORT).show();
                                callback.onLogin(LoginError.ERROR_GET_ACCESS_TOKEN_FAILED, null);
                            }
                            return true;
                        }));
                        break;
                    // No toast here; on the path where the private login finds WX missing, it has
                    // already shown one.
                    case -103:
                        callback.onLogin(LoginError.ERROR_NOT_INSTALL_APP, null);
                        break;
                    case -102:
                        Toast.makeText(TszApplication.getInstance(), R.string.wx_login_auth_user_failed, Toast.LENGTH_SHORT).show();
                        callback.onLogin(LoginError.ERROR_AUTH_FAILED, null);
                        break;
                    case -101:
                        Toast.makeText(TszApplication.getInstance(), R.string.wx_login_auth_user_cancel, Toast.LENGTH_SHORT).show();
                        callback.onLogin(LoginError.ERROR_AUTH_USER_CANCEL, null);
                        break;
                    case -100:
                        Toast.makeText(TszApplication.getInstance(), R.string.wx_login_auth_user_denied, Toast.LENGTH_SHORT).show();
                        callback.onLogin(LoginError.ERROR_AUTH_USER_DENIED, null);
                        break;
                    // Code 0 from a failed token exchange lands here and is reported the same way
                    // as a failed verification.
                    default:
                        Toast.makeText(TszApplication.getInstance(), R.string.wx_login_get_access_token_failed, Toast.LENGTH_SHORT).show();
                        callback.onLogin(LoginError.ERROR_GET_ACCESS_TOKEN_FAILED, null);
                        break;
                }
                return true;
            }));
        }
    }

    /**
     * Removes as well as returns, so each listener can be fetched once; an unknown or already used
     * transaction yields null.
     */
    public OnWXLoginResponseListener getOnWXLoginResponseListener(String transaction) {
        return loginRequestQueue.remove(transaction);
    }

    /**
     * Treats WX as installed when the package manager knows the package com.tencent.mm; any
     * exception from the lookup, such as NameNotFoundException, counts as not installed.
     */
    private boolean isInstallWX() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    public interface OnWXLoginResponseListener {
        void onWXLoginResponse(BaseResp resp);
    }
}
