package com.quatanor.tsz.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.CoreTestBase;
import com.quatanor.tsz.opensdk.ErrorCode;
import com.quatanor.tsz.opensdk.ShareChannel;
import com.quatanor.tsz.opensdk.TszOpenSDK;
import com.quatanor.tsz.qqapi.QQShareHelperActivity;
import com.quatanor.tsz.redpacketgame.PayBridgeActivity;
import com.quatanor.tsz.redpacketgame.ShareBridgeActivity;
import com.quatanor.tsz.wxapi.WXEntryActivity;
import com.quatanor.tsz.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import tszserver.Accounts;

/** The screens other apps start by an Intent, each answering its caller. */
public class OpenEntriesTest extends CoreTestBase {

    /**
     * Registers a package so the app's checks for WeChat or QQ find it installed.
     */
    static void installed(String pkg) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    /** Resolves another app's implicit intent through the manifest, as the system does, and starts that screen. */
    static <T extends Activity> T open(Intent implicit, Class<T> expected) {
        // Fails here if the manifest routes the intent to any other screen.
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(implicit, 0);
        assertEquals(expected.getName(), r.activityInfo.name);
        // Starts a copy, so the caller's intent stays as the record of the request.
        return start(expected, new Intent(implicit));
    }

    /** A partner app's screen holding the SDK; the SDK's request is started as the system starts it. */
    static Activity partner() {
        // A plain Activity hosts the SDK, and the test reads the intents it starts for a result.
        return launch(new Intent(RuntimeEnvironment.getApplication(), Activity.class)).get();
    }

    @Test
    public void partnerPaysThroughTheSdkAndHearsUnpaid() {
        installed("com.tencent.mm");
        Activity partner = partner();
        // A one-slot array lets the anonymous listener write a value that the test reads
        // afterwards.
        int[] heard = {1};
        TszOpenSDK sdk = new TszOpenSDK(partner);
        sdk.paymentToWX("1900000109", "wx2014102720093955", new TszOpenSDK.OnWXPaymentResponseListener() {
            @Override
            public void onWXPaymentResponse(String partnerId, String prepayId, int errorCode) {
                heard[0] = errorCode;
            }
        });
        // Holds both the intent and the request code, which handleResult needs to match the
        // answer.
        ShadowActivity.IntentForResult req = shadowOf(partner).getNextStartedActivityForResult();
        TszOpenWXPaymentActivity pay = open(req.intent, TszOpenWXPaymentActivity.class);
        // WeChat answers on the app's pay entry: the user backed out
        Intent answer = startedOf(WXPayEntryActivity.class);
        // The prepay id given to the SDK reaches WeChat's answer unchanged.
        assertEquals("wx2014102720093955", answer.getStringExtra("_wxapi_payresp_prepayid"));
        // Launching the answer delivers the cancel to the pay screen, which then finishes.
        launch(answer);
        waitFor(pay::isFinishing);
        // The pay screen's result goes to the SDK, which calls the listener.
        sdk.handleResult(req.requestCode, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals(ErrorCode.ERROR_USER_CANCEL, heard[0]);
    }

    @Test
    public void partnerSharesToBoundQqAndHearsCancel() throws Exception {
        Accounts.User me = server.accounts.byPhone(login("13900000101").phoneNumber);
        // Binds a QQ account to the logged-in user before the share is asked for.
        as(me, Url.BIND_USER_THIRD_INFO, "channel", "2", "openId", "QQ-OPENID-1", "belongName", "qq昵称", "belongThumb", "", "cityId", "289");
        installed("com.tencent.mobileqq");
        Activity partner = partner();
        // Two slots, for the channel and the error code the listener hears.
        int[] heard = {0, 1};
        TszOpenSDK sdk = new TszOpenSDK(partner);
        sdk.share(ShareChannel.QQ, "http://partner.example/a", "标题", "内容", "/sdcard/thumb.png", new TszOpenSDK.OnShareResponseListener() {
            @Override
            public void onShareResponse(int channel, int errorCode) {
                heard[0] = channel;
                heard[1] = errorCode;
            }
        });
        ShadowActivity.IntentForResult req = shadowOf(partner).getNextStartedActivityForResult();
        TszOpenShareActivity share = open(req.intent, TszOpenShareActivity.class);
        QQShareHelperActivity qq = next(QQShareHelperActivity.class);
        // The share screen hands the partner's URL to the QQ helper.
        assertEquals("http://partner.example/a", qq.getIntent().getStringExtra(QQShareHelperActivity.PARAM_ACTION_URL));
        // The helper's outcome ends the share screen with a cancel result.
        waitFor(share::isFinishing);
        sdk.handleResult(req.requestCode, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        assertEquals(ShareChannel.QQ, heard[0]);
        assertEquals(ErrorCode.ERROR_USER_CANCEL, heard[1]);
    }

    @Test
    public void gameBridgesAnswerTheGameWithWeChatsStatus() {
        installed("com.tencent.mm");
        // Share channel 3 and an empty buf extra travel with the link's url, title and content.
        ShareBridgeActivity share = open(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("tsz://open.example/gameShare?url=http%3A%2F%2Fgame.example%2F1&title=T&content=C"))
                        .putExtra("shareChannel", 3).putExtra("buf", new byte[0]), ShareBridgeActivity.class);
        // WeChat's answer on the entry activity ends the share bridge.
        launch(startedOf(WXEntryActivity.class));
        waitFor(share::isFinishing);
        // Both bridges answer with result code 200 and put WeChat's status in the status extra.
        // The 0 is only the fallback when that extra is missing.
        assertEquals(200, shadowOf(share).getResultCode());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, shadowOf(share).getResultIntent().getIntExtra("status", 0));

        PayBridgeActivity pay = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("tsz://open.example/gamePay?prepayId=wx2099&partnerId=1900000109")), PayBridgeActivity.class);
        Intent answer = startedOf(WXPayEntryActivity.class);
        // WeChat was asked to pay the game's order
        assertEquals("wx2099", answer.getStringExtra("_wxapi_payresp_prepayid"));
        launch(answer);
        // The pay bridge finishes as soon as the answer is launched, with no wait needed.
        assertTrue(pay.isFinishing());
        assertEquals(200, shadowOf(pay).getResultCode());
        assertEquals(BaseResp.ErrCode.ERR_USER_CANCEL, shadowOf(pay).getResultIntent().getIntExtra("status", 0));
    }
}
