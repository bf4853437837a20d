/*
 * Sends a web-page share to WeChat through one shared IWXAPI, registered once at construction. The
 * String-thumb overload loads and shrinks the thumbnail on a background thread and then calls the
 * byte[] overload on the main thread. That overload builds the message, tags it with a transaction
 * id, queues the listener under that id and sends. getOnWXShareResponseListener removes the
 * listener when WXEntryActivity delivers the answer. When WeChat is missing, the listener is
 * answered at once with a send-failed response and nothing is queued.
 */
package com.quatanor.tsz.wxapi;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Shares a web page to a WeChat session (scene 0) or the timeline (scene 1). The listener is kept
 * under the request's transaction until WXEntryActivity hands it WeChat's answer.
 */
public class WXShareHelper {

    private static final WXShareHelper INSTANCE = new WXShareHelper();
    private static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private final Map<String, OnWXShareResponseListener> shareRequestQueue = new HashMap<>();
    private final IWXAPI iwxapi;

    private WXShareHelper() {
        iwxapi = WXAPIFactory.createWXAPI(TszApplication.getInstance(), WX_APP_ID, true);
        iwxapi.registerApp(WX_APP_ID);
    }

    public static WXShareHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the thumbnail (an http(s) URL or a local path) off the main thread, then shares with
     * its bytes; a thumbnail that cannot be loaded is left out.
     */
    public void sendToWX(final String url, final String title, final String content, final int scene,
                         final String thumb, final OnWXShareResponseListener listener) {
        new AsyncTask<Void, Void, byte[]>() {
            @Override
            protected byte[] doInBackground(Void... params) {
                try {
                    Bitmap bmp;
                    // Any text starting with "http" is read as a URL and anything else as a file
                    // path. A null thumb throws here and ends up as no thumbnail.
                    if (thumb.startsWith("http")) {
                        InputStream in = new URL(thumb).openStream();
                        try {
                            bmp = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                    } else {
                        bmp = BitmapFactory.decodeFile(thumb);
                    }
                    // WeChat takes thumbnails under 32 KB: 90x90 PNG like the other share helpers.
                    Bitmap resized = Bitmap.createScaledBitmap(bmp, 90, 90, true);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect.
                    resized.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    return bos.toByteArray();
                } catch (Exception e) {
                    // Any failure, whether network or decode, sends the share without a thumbnail
                    // instead of dropping it.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(byte[] result) {
                // Runs on the main thread once loading ends, whether or not it succeeded.
                sendToWX(url, title, content, scene, result, listener);
            }
        }.execute();
    }

    public void sendToWX(String url, String title, String content, int scene, byte[] thumb,
                         OnWXShareResponseListener listener) {
        if (!isInstallWX()) {
            Toast.makeText(TszApplication.getInstance(), R.string.not_install_wx, Toast.LENGTH_SHORT).show();
            if (listener != null) {
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.errCode = BaseResp.ErrCode.ERR_SENT_FAILED;
                listener.onWXShareResponse(resp);
            }
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage message = new WXMediaMessage(webpage);
        message.title = title;
        message.description = content;
        message.thumbData = thumb;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the package name plus the current time in milliseconds. WeChat
        // returns it in the answer, where WXEntryActivity uses it to find the listener.
        req.transaction = TszApplication.getInstance().getPackageName() + ".WXShareHelper.time=" + System.currentTimeMillis();
        req.message = message;
        req.scene = scene;
        if (listener != null) {
            // Without a listener nothing is queued, and WXEntryActivity finds nothing to call for
            // this answer.
            shareRequestQueue.put(req.transaction, listener);
        }
        iwxapi.sendReq(req);
    }

    /** Removes the listener while returning it, so each answer is delivered at most once. */
    public OnWXShareResponseListener getOnWXShareResponseListener(String transaction) {
        return shareRequestQueue.remove(transaction);
    }

    private boolean isInstallWX() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (Exception e) {
        }
        return packageInfo != null;
    }

    public interface OnWXShareResponseListener {
        void onWXShareResponse(BaseResp resp);
    }
}
