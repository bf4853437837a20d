/*
 * Screen that performs one QQ share from intent extras and relays the SDK result to the listener
 * QQShareHelper stored. checkIntent reads the extras into fields, and onCreate builds the share
 * bundle from them and calls the Tencent SDK with this object as callback. onActivityResult
 * forwards the result to the SDK, which calls onComplete, onError or onCancel. Each callback takes
 * the listener out by transaction, reports a code and finishes.
 */
package com.quatanor.tsz.qqapi;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareHelperActivity extends RootActivity implements IUiListener {
    public static final int TYPE_SHARE_TO_QQ = 1;
    public static final int TYPE_SHARE_TO_QQ_ZONE = 2;

    public static final String PARAM_TITLE = "title";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_THUMB_URL = "thumbUrl";
    public static final String PARAM_TRANSACTION = "transaction";
    public static final String PARAM_ACTION_URL = "actionUrl";
    public static final String PARAM_SHARE_TYPE = "shareType";

    private Tencent tencent;

    private String title;
    private String text;
    private String thumbUrl;
    private String transaction;
    private String actionUrl;
    private int shareType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fields used in the bundle are set only in checkIntent; imageLocalUrl receives the
        // cached PNG path, which may be null.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", TszApplication.getInstance().getApplicationContext());
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("summary", text);
        bundle.putString("imageLocalUrl", thumbUrl);
        bundle.putString("targetUrl", actionUrl);

        // Both share types go through shareToQQ with the same bundle and differ only in the cflag
        // value.
        if (shareType == TYPE_SHARE_TO_QQ) {
            bundle.putInt("cflag", 2);
            tencent.shareToQQ(this, bundle, this);
        } else if (shareType == TYPE_SHARE_TO_QQ_ZONE) {
            bundle.putInt("cflag", 1);
            tencent.shareToQQ(this, bundle, this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the returned result to the SDK so it can invoke this activity's IUiListener
        // callbacks.
        Tencent.onActivityResultData(requestCode, resultCode, data, this);
    }

    @Override
    public void onComplete(Object o) {
        // Removes the listener from the helper's map, so a repeated callback finds nothing and
        // calls no one.
        QQShareHelper.OnQQShareResponseListener listener = QQShareHelper.getInstance().getOnQQShareResponseListener(transaction);
        if (listener != null) {
            listener.onShareResponse(transaction, QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK);
        }
        finish();
    }

    @Override
    public void onError(UiError uiError) {
        QQShareHelper.OnQQShareResponseListener listener = QQShareHelper.getInstance().getOnQQShareResponseListener(transaction);
        if (listener != null) {
            listener.onShareResponse(transaction, QQShareHelper.OnQQShareResponseListener.ERROR_CODE_ERROR);
        }
        finish();
    }

    @Override
    public void onCancel() {
        QQShareHelper.OnQQShareResponseListener listener = QQShareHelper.getInstance().getOnQQShareResponseListener(transaction);
        if (listener != null) {
            listener.onShareResponse(transaction, QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL);
        }
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        title = intent.getStringExtra(PARAM_TITLE);
        text = intent.getStringExtra(PARAM_TEXT);
        thumbUrl = intent.getStringExtra(PARAM_THUMB_URL);
        transaction = intent.getStringExtra(PARAM_TRANSACTION);
        actionUrl = intent.getStringExtra(PARAM_ACTION_URL);
        shareType = intent.getIntExtra(PARAM_SHARE_TYPE, 0);
        return shareType == TYPE_SHARE_TO_QQ || shareType == TYPE_SHARE_TO_QQ_ZONE;
    }
}
