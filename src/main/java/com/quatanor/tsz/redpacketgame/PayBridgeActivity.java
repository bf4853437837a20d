/*
 * Invisible, title-less screen opened with a data URI carrying prepayId and partnerId query
 * parameters; it hands both to WXPayHelper and, when the helper calls back, returns the response's
 * errCode as the status extra under result code 200 and closes.
 */
package com.quatanor.tsz.redpacketgame;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.quatanor.tsz.R;
import com.quatanor.tsz.wxapi.WXPayHelper;

public class PayBridgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //透明且保持亮屏的桥接窗口
        Window window = this.getWindow();
        WindowManager.LayoutParams wl=window.getAttributes();
        // Plain assignment clears every other window flag, keeping only keep-screen-on.
        wl.flags= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wl.alpha=0f;
        window.setAttributes(wl);
        setContentView(R.layout.activity_pay_bridge);
        Intent data=getIntent();
        Uri uri=data.getData();
        Log.i("==","data:"+uri);
        final String prepayId=uri.getQueryParameter("prepayId");
        final String partnerId=uri.getQueryParameter("partnerId");
        // If either parameter is missing, nothing is sent and the activity finishes without
        // setting a result.
        if(prepayId!=null&&partnerId!=null) {
            WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, resp -> {
                setResult(200,new Intent().putExtra("status",resp.errCode));
                finish();
            });
        }else{
            finish();
        }
    }


}
