/*
 * Receives WeChat's callback intent. onCreate passes it to the WeChat API, which calls onResp with
 * the answer, and onResp sends it by type to the login or share helper's listener and then
 * finishes. An intent the API cannot handle closes the screen at once.
 */
package com.quatanor.tsz.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * The screen WeChat opens with its answer to a login or a share. It hands the answer to the
 * listener kept under the request's transaction, then finishes.
 */
public class WXEntryActivity extends RootActivity implements IWXAPIEventHandler {

    private static final String APP_SIGN = "YOUR_WX_APP_SIGN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(TszApplication.getInstance(), APP_SIGN, true);
        // If handleIntent rejects the intent, nothing will call onResp, so the screen closes here.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Accepts any intent, because handleIntent in onCreate decides whether it can be used.
        return true;
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Login answers arrive as SendAuth.Resp, and every other answer type is treated as a share
        // answer.
        if (baseResp instanceof SendAuth.Resp) {
            WXLoginHelper.OnWXLoginResponseListener listener = WXLoginHelper.getInstance().getOnWXLoginResponseListener(baseResp.transaction);
            if (listener != null) {
                listener.onWXLoginResponse(baseResp);
            }
        } else {
            WXShareHelper.OnWXShareResponseListener listener = WXShareHelper.getInstance().getOnWXShareResponseListener(baseResp.transaction);
            if (listener != null) {
                listener.onWXShareResponse(baseResp);
            }
        }
        // Finishes after any answer, even when no listener was found.
        finish();
    }
}
