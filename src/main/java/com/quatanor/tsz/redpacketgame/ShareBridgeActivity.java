/*
 * Invisible bridge screen that starts a share on a channel chosen by the integer shareChannel
 * extra, taking url, title and content from the data URI's query parameters. Channels 1 and 2 go
 * through the QQ helper with a thumbnail string, 3 and 4 through the WX helper and 5 through the
 * Weibo helper, the last three with the bytes from the buf extra. Each callback stores the outcome
 * as the status extra under result code 200 and finishes; any other channel finishes at once.
 */
package com.quatanor.tsz.redpacketgame;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.quatanor.tsz.R;
import com.quatanor.tsz.qqapi.QQShareHelper;
import com.quatanor.tsz.weiboapi.WeiboShareHelper;
import com.quatanor.tsz.wxapi.WXShareHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * 分享桥接器，按渠道发起分享并回传结果
 *
 */
public class ShareBridgeActivity extends Activity {

    /**
     * Transaction id created in onCreate and passed to the QQ friend share on channel 1.
     */
    private String transaction;
    private String thumb;
    /**
     * Image bytes from the buf extra, read only for channels other than 1 and 2 and passed
     * unchanged to the WX and Weibo helpers.
     */
    private byte[] buf;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //透明且保持亮屏的桥接窗口
        Window window = this.getWindow();
        WindowManager.LayoutParams wl=window.getAttributes();
        // Plain assignment replaces every other flag in the attributes, leaving only
        // keep-screen-on; alpha 0 makes the window fully transparent.
        wl.flags= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        wl.alpha=0f;
        window.setAttributes(wl);
        setContentView(R.layout.activity_share_bridge);
        //生成事务id
        transaction=QQShareHelper.createTransaction();
        Intent intent=getIntent();
        Uri data=intent.getData();
        // A missing extra defaults to channel 1, the QQ friend share.
        int shareChannel = intent.getIntExtra("shareChannel",1);
        String url=data.getQueryParameter("url");
        String title=data.getQueryParameter("title");
        String content=data.getQueryParameter("content");

        // Which extra is read depends on the channel: QQ channels take a thumbnail string, the
        // rest take raw bytes, and the field not read stays null.
        if(shareChannel != 1 && shareChannel != 2) {
            buf=intent.getByteArrayExtra("buf");
            // Decoding is skipped for an empty array, so bitmap stays null then.
            if(buf.length !=0){
                bitmap = BitmapFactory.decodeByteArray(buf,0,buf.length);
            }
        }else {
            thumb = intent.getStringExtra("thumb");
        }

        switch (shareChannel) {
            case 1: QQShareHelper.getInstance().sendToQQ(url,title,content,thumb,transaction,(shareTransaction,errorCode)-> {
                        // Only codes -2, -1 and 0 set a result and finish; any other code leaves
                        // the activity open.
                        switch (errorCode){
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_ERROR:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_ERROR));
                                finish();
                                break;
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL));
                                finish();
                                break;
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK));
                                finish();
                                break;
                        }
                    });
                    break;
            // Unlike channel 1, this call creates a fresh transaction instead of passing the
            // stored field; the callback handles the same three codes.
            case 2: QQShareHelper.getInstance().sendToQQZone(url,title,content,thumb,QQShareHelper.createTransaction(),(shareTransaction,errorCode)-> {
                        switch (errorCode){
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_ERROR:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_ERROR));
                                finish();
                                break;
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL));
                                finish();
                                break;
                            case QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK:
                                setResult(200,new Intent().putExtra("status",QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK));
                                finish();
                                break;
                        }
                    });
                    break;
            case 3:
                // The fourth argument is the session scene here and the timeline scene on channel 4;
                // it is the only difference between the two WeChat channels.
                WXShareHelper.getInstance().sendToWX(url,title,content,SendMessageToWX.Req.WXSceneSession,buf, resp -> {
                    // The response's errCode goes back unchanged as the status extra, so the
                    // caller sees whatever code the WX SDK reports.
                    setResult(200,new Intent().putExtra("status",resp.errCode));
                    finish();
                });
                break;
            case 4:
                WXShareHelper.getInstance().sendToWX(url,title,content,SendMessageToWX.Req.WXSceneTimeline,buf, resp -> {
                    setResult(200,new Intent().putExtra("status",resp.errCode));
                    finish();
                });
                break;
            case 5:
                // The Weibo response's errCode becomes the status extra, as on the WX channels.
                WeiboShareHelper.getInstance().sendToWeibo(url, title, content, buf, baseResponse -> {
                    setResult(200, new Intent().putExtra("status", baseResponse.errCode));
                    finish();
                });
                break;
            // Channels outside 1 to 5 close without calling setResult.
            default:
                finish();
                break;
        }


    }



}
