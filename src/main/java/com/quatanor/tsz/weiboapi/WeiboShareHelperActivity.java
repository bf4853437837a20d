package com.quatanor.tsz.weiboapi;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.application.RootActivity;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;

/**
 * Transparent bridge activity that runs one Weibo share, relays Weibo's answer to the listener
 * kept under its transaction, and then finishes.
 */
public class WeiboShareHelperActivity extends RootActivity implements IWeiboHandler.Response {

    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    private IWeiboShareAPI weiboShareAPI;
    private String actionUrl;
    private String title;
    private String text;
    private byte[] thumb;
    private String transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        weiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);
        weiboShareAPI.registerApp();
        if (isFinishing()) {
            // checkIntent found no transaction.
            return;
        }
        if (savedInstanceState != null) {
            // The request was already sent before the activity was recreated.
            weiboShareAPI.handleWeiboResponse(getIntent(), this);
            return;
        }
        WebpageObject webpage = new WebpageObject();
        webpage.identify = transaction;
        webpage.title = title;
        webpage.description = text;
        webpage.defaultText = text;
        webpage.actionUrl = actionUrl;
        webpage.thumbData = thumb;
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = webpage;
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = transaction;
        request.multiMessage = message;
        weiboShareAPI.sendRequest(this, request);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo answers with a new intent to this activity.
        weiboShareAPI.handleWeiboResponse(intent, this);
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        // The listener is taken out of the queue, so only one answer reaches the caller.
        WeiboShareHelper.OnWeiboShareResponseListener listener = WeiboShareHelper.getInstance().getOnWeiboShareResponseListener(transaction);
        if (listener != null) {
            listener.onWeiboShareResponse(baseResponse);
        }
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        actionUrl = intent.getStringExtra("actionUrl");
        title = intent.getStringExtra("title");
        text = intent.getStringExtra("text");
        thumb = intent.getByteArrayExtra("thumb");
        transaction = intent.getStringExtra("transaction");
        return transaction != null;
    }
}
