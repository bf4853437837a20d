// Stand-in for the WeChat SDK's factory (com.tencent.mm.sdk.openapi.WXAPIFactory); WeChat is not rebuilt, so every request is answered as a user who backed out.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";
    private static final String EXTRA_PREPAY_ID = "_wxapi_payresp_prepayid";
    private static final int TYPE_AUTH = 1;
    private static final int TYPE_SHARE = 2;
    private static final int TYPE_PAY = 5;

    private WXAPIFactory() {
    }

    /** WeChat answers the app that runs now (a test host runs a new Application per test; the app's helpers keep their first handle). */
    private static Context running(Context made) {
        try {
            Context now = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return now != null ? now : made;
        } catch (ReflectiveOperationException e) {
            return made;
        }
    }

    /**
     * The appId and checkSignature arguments are ignored here, whereas the real factory keeps
     * appId for its requests.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        final Context made = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            /**
             * Answers the way WeChat does: it starts the app's wxapi.WXEntryActivity
             * (WXPayEntryActivity for pay) with the response, here the user's cancel.
             */
            @Override
            public boolean sendReq(BaseReq req) {
                // No checkArgs validation is done here; the real sendReq returns false for a
                // request whose arguments fail it.
                int type = req instanceof SendAuth.Req ? TYPE_AUTH : req instanceof PayReq ? TYPE_PAY : TYPE_SHARE;
                String entry = type == TYPE_PAY ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity";
                Context app = running(made);
                Intent answer = new Intent().setClassName(app, app.getPackageName() + entry)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_TYPE, type)
                        .putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL)
                        .putExtra(EXTRA_TRANSACTION, req.transaction);
                if (type == TYPE_PAY) {
                    answer.putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                }
                app.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                int type = intent == null ? 0 : intent.getIntExtra(EXTRA_TYPE, 0);
                BaseResp resp;
                if (type == TYPE_AUTH) {
                    resp = new SendAuth.Resp();
                } else if (type == TYPE_SHARE) {
                    resp = new SendMessageToWX.Resp();
                } else if (type == TYPE_PAY) {
                    PayResp payResp = new PayResp();
                    payResp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                    resp = payResp;
                } else {
                    return false;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_COMM);
                resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
                // Only responses are delivered here and onReq is never called, unlike the real
                // handle, which passes requests that WeChat sends to onReq.
                handler.onResp(resp);
                return true;
            }
        };
    }
}
