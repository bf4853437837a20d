/*
 * Builds and signs a WeChat Pay request for a prepay id supplied by the caller and sends it
 * through one shared IWXAPI, registered once at construction. The listener is stored in
 * payRequestQueue under the prepay id and taken out by getOnWXPayResponseListener, so each id gets
 * at most one answer. When WeChat is missing, the listener is told at once with a send-failed
 * response and nothing is queued.
 */
package com.quatanor.tsz.wxapi;

import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends a server-made prepay order to WeChat Pay. The listener is kept under the prepay id until
 * WXPayEntryActivity hands it WeChat's answer.
 */
public class WXPayHelper {

    private static final WXPayHelper INSTANCE = new WXPayHelper();
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    /** API key of the merchant account, used to sign the request. */
    private static final String PAY_KEY = "YOUR_WX_PAY_KEY";
    private final Map<String, OnWXPayResponseListener> payRequestQueue = new HashMap<>();
    private final IWXAPI iwxapi;

    private WXPayHelper() {
        iwxapi = WXAPIFactory.createWXAPI(TszApplication.getInstance(), WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
    }

    public static WXPayHelper getInstance() {
        return INSTANCE;
    }

    public void sendPayToWX(String partnerId, String prepayId, OnWXPayResponseListener listener) {
        // Without WeChat nothing is sent, and a made-up PayResp carrying the prepay id and
        // ERR_SENT_FAILED goes to the listener synchronously.
        if (!isInstallWX()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_wx, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                PayResp resp = new PayResp();
                resp.prepayId = prepayId;
                resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                listener.onWXPayResponse(resp);
            }
            return;
        }
        PayReq req = new PayReq();
        req.appId = WX_APP_ID;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        req.packageValue = "Sign=WXPay";
        // A random UUID without its dashes gives a 32-character hex nonce.
        req.nonceStr = UUID.randomUUID().toString().replace("-", "");
        // Seconds since the epoch, hence the division by 1000.
        req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        // WeChat's app-pay signature: MD5 of the fields in name order plus the key, upper case.
        req.sign = md5("appid=" + req.appId + "&noncestr=" + req.nonceStr + "&package=" + req.packageValue
                + "&partnerid=" + req.partnerId + "&prepayid=" + req.prepayId + "&timestamp=" + req.timeStamp
                + "&key=" + PAY_KEY).toUpperCase();
        if (listener != null) {
            // The listener is queued before sendReq so it is present when the answer arrives. A
            // second order with the same prepay id replaces the earlier listener.
            payRequestQueue.put(prepayId, listener);
        }
        iwxapi.sendReq(req);
    }

    /** Removes the listener while returning it, so each answer is delivered at most once. */
    public OnWXPayResponseListener getOnWXPayResponseListener(String prepayId) {
        return payRequestQueue.remove(prepayId);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            // BigInteger(1, ...) reads the bytes as positive, and %032x pads with leading zeros,
            // so a digest starting with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Java platforms provide both MD5 and UTF-8, so this only wraps checked exceptions
            // that are not expected.
            throw new IllegalStateException(e);
        }
    }

    private boolean isInstallWX() {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws when the package is absent, and the empty catch leaves
            // packageInfo null, which means not installed.
            packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
        }
        return packageInfo != null;
    }

    public interface OnWXPayResponseListener {
        void onWXPayResponse(BaseResp resp);
    }
}
