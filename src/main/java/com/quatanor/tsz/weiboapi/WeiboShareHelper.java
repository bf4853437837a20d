/*
 * Singleton that sends shares to Weibo through WeiboShareHelperActivity and asks Weibo's API for
 * short links. The byte-array sendToWeibo stores the listener under a unique transaction key and
 * starts the activity with the share data as extras. The activity takes the listener back through
 * getOnWeiboShareResponseListener, which removes it. The URL and resource overloads first build a
 * 90x90 PNG thumbnail on a background thread, then call the byte-array overload on the main
 * thread.
 */
package com.quatanor.tsz.weiboapi;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.sina.weibo.sdk.api.share.BaseResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeiboShareHelper {

    private static final WeiboShareHelper INSTANCE = new WeiboShareHelper();
    /**
     * Maps transaction keys to listeners that are waiting for the share activity; each is removed
     * when it is read.
     */
    private Map<String, OnWeiboShareResponseListener> shareRequestQueue;

    private WeiboShareHelper() {
        this.shareRequestQueue = new HashMap<>();
    }

    /**
     * Returns null for an unknown key or one already taken.
     */
    public OnWeiboShareResponseListener getOnWeiboShareResponseListener(String transaction) {
        return shareRequestQueue.remove(transaction);
    }

    public static WeiboShareHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 转发到微博
     *
     * @param actionUrl 跳转到哪的actionUrl
     * @param title     分享到微博的标题
     * @param text      分享到微薄的内容
     * @param thumb     分享到微博的缩略图
     * @param listener  分享后回调函数
     */
    public void sendToWeibo(String actionUrl, String title, String text, byte[] thumb,
                            WeiboShareHelper.OnWeiboShareResponseListener listener) {
        // Package name plus current milliseconds; two shares in the same millisecond share a key,
        // and the later listener replaces the earlier one.
        String transaction = TszApplication.getInstance().getPackageName() + ".WeiboShareHelper.time=" + System.currentTimeMillis();
        shareRequestQueue.put(transaction, listener);

        // These extra names are plain string literals, and the reading activity must use the same
        // ones.
        TszApplication.getInstance().startActivity(
                new Intent(TszApplication.getInstance(), WeiboShareHelperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("actionUrl", actionUrl)
                        .putExtra("title", title)
                        .putExtra("text", text)
                        .putExtra("thumb", thumb)
                        .putExtra("transaction", transaction)
        );
    }

    /**
     *
     * @param title    微博标题
     * @param text     微博内容
     * @param thumb    缩略图
     * @param listener 监听器
     */
    private void send(String actionUrl,String title,String text,byte[] thumb,OnWeiboShareResponseListener listener) {

        String transaction = TszApplication.getInstance().getPackageName() + ".WeiboShareHelper.time=" + System.currentTimeMillis();
        shareRequestQueue.put(transaction,listener);

        TszApplication.getInstance().startActivity(
                new Intent(TszApplication.getInstance(),WeiboShareHelperActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("actionUrl", actionUrl)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("thumb", thumb)
                .putExtra("transaction", transaction)
        );

    }


    /**
     * Downloads the thumbnail from thumbUrl off the main thread, then shares through the
     * byte-array overload.
     */
    public void sendToWeibo(String actionUrl, final String title, final String text,String thumbUrl,final OnWeiboShareResponseListener listener) {

        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {
                byte[] bytes;

                try {

                    URL url = new URL(thumbUrl);
                    InputStream inputStream = url.openConnection().getInputStream();
                    Bitmap bmp;
                    try {
                        // The finally block closes the stream even if decoding throws.
                        bmp = BitmapFactory.decodeStream(inputStream);
                    } finally {
                        inputStream.close();
                    }

                    // Scales to exactly 90x90, so images that are not square are stretched.
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, 90, 90, true);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value of 100 has no effect on the bytes.
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    bytes = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    bytes = null;
                }
                return bytes;
            }

            @Override
            protected void onPostExecute(byte[] result) {
                // onPostExecute runs on the main thread; because result is a byte[], this resolves
                // to the overload that stores the listener and starts the activity.
                WeiboShareHelper.this.sendToWeibo(actionUrl,title,text,result,listener);
            }
        }.execute();

    }

    //使用图片资源id进行分享
    public void sendToWeibo(String actionUrl,final String title, final String text,final int thumbResId, final OnWeiboShareResponseListener listener) {
        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {
                byte[] bytes;

                try {
                    Bitmap bmp = BitmapFactory.decodeResource(TszApplication.getInstance().getResources(), thumbResId);
                    Bitmap resizedBitmap = Bitmap.createScaledBitmap(bmp, 90, 90, true);
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    resizedBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    bytes = byteArrayOutputStream.toByteArray();
                    byteArrayOutputStream.close();
                } catch (Exception e) {
                    bytes = null;
                }
                return bytes;
            }
            @Override
            protected void onPostExecute(byte[] result) {
                WeiboShareHelper.this.sendToWeibo(actionUrl,title,text,result,listener);
            }
        }.execute();

    }

    /**
     * 通过微博提供的API接口 获取长链接的短链方法
     * @param longUrl 要转换的链接
     * @param handler 返回的结果，若成功，那么可从msg.obj中获取到转换后的短链，失败就为null
     */
    public void getWeiboShortUrl(String longUrl, final Handler handler){
        // With a null handler, no request is made.
        if(handler == null){
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("source", "YOUR_WEIBO_APP_KEY");
        params.put("url_long", longUrl);
        // Request code 0 is passed back unchanged to onResponse.
        TszApplication.getInstance().addRequest("https://api.weibo.com/2/short_url/shorten.json", params, 0x000, new RequestQueue.OnResponseListener() {

            @Override
            public void onResponse(JSONObject response, int requestCode) {
                // Success needs a non-empty "urls" array whose first item has "result" true; then
                // 200 is sent with "url_short" in obj, and every other case sends 0.
                JSONArray jsonArray = response.optJSONArray("urls");
                if (jsonArray == null || jsonArray.length() == 0) {
                    handler.sendEmptyMessage(0);
                } else {
                    JSONObject data_item = jsonArray.optJSONObject(0);
                    if (data_item != null && data_item.optBoolean("result", false)) {
                        String url_short = data_item.optString("url_short");
                        handler.sendMessage(handler.obtainMessage(200,url_short));
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * Implemented by callers and stored per transaction until the share activity takes it to
     * report the SDK's BaseResponse.
     */
    public interface OnWeiboShareResponseListener {

        void onWeiboShareResponse(BaseResponse baseResp);

    }

}
