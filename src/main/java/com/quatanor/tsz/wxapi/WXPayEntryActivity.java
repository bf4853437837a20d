/*
 * Receives WX payment results: onCreate passes the launching Intent to the SDK, which calls back
 * into onResp, and onResp hands the response to the WXPayHelper listener registered under the
 * response's prepayId before closing the activity.
 */
package com.quatanor.tsz.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Field;

public class WXPayEntryActivity extends RootActivity implements IWXAPIEventHandler {

    private static final String APP_SIGN = "YOUR_WX_APP_SIGN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(TszApplication.getInstance(), APP_SIGN, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    /**
     * getField finds only a public field named prepayId; a response type without one, or with a
     * null value, is dropped without notifying anyone, and finish runs on every path.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        Field prepayId = null;
        try {
            prepayId = baseResp.getClass().getField("prepayId");
        } catch (Exception e) {
        }
        if (prepayId != null) {
            prepayId.setAccessible(true);
            String prepayIdValue = null;
            try {
                prepayIdValue = (String) prepayId.get(baseResp);
            } catch (Exception e) {
            }
            if (prepayIdValue != null) {
                // Looking up by prepayId ties this reply to the payment that started it; a null
                // listener means none is registered for that id.
                WXPayHelper.OnWXPayResponseListener listener = WXPayHelper.getInstance().getOnWXPayResponseListener(prepayIdValue);
                if (listener != null) {
                    listener.onWXPayResponse(baseResp);
                }
            }
        }
        finish();
    }
}
