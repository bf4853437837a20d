/*
 * Checks the third step of sending an ad red packet, entered directly with the extras the second
 * step would pass. A helper first creates and pays the packet on the test server, so the screen
 * starts with a packet of 1000 fen in 5 shares. The first test shares to the bound platforms, and
 * each one answers cancelled. It then fills the platform pool, copies the link and posts into the
 * sender's group. The second test, for a shop group, turns the packet into a QR code screen.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.RedPacketQRCodeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MySettings;
import tszserver.RedPackets;

/** Sharing a paid ad red packet from the third step: open platforms, the platform pool, link, QR code. */
public class ShareRedPacketTest extends SendTestBase {

    /** A paid ad packet of u (10 yuan in 5 shares) and the intent step two opens step three with. */
    static Intent paidAd(Accounts.User u) {
        RedPackets rp = server.redPackets;
        RedPackets.Packet p = rp.create(u.id, RedPackets.AD);
        p.brandContent = "好吃的面馆";
        p.title = "新店开业";
        // Paying 1000 fen in 5 shares takes the balance from 100_00 to 90_00.
        rp.pay(p, u, RedPackets.PAY_BALANCE, PWD, 1000, 5);
        // The group id, shop flag and logo are read from the sender's group here, so a test must
        // change those fields before it calls this helper.
        Groups.Group g = groupOf(u);
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SendRedPacketStepThreeActivity.class)
                .putExtra("groupId", (int) g.id).putExtra("payType", 3).putExtra("userType", 1)
                .putExtra("brandContent", p.brandContent).putExtra("redPoolId", (int) p.id)
                .putExtra("amount", 10.0).putExtra("shareType", 25).putExtra("isPhoneNum", true)
                .putExtra("isAgentStore", g.authType == 1).putExtra("redGroupLogo", g.logoUrl);
    }

    @Test
    public void shareAdRedPacket() throws Exception {
        Accounts.User u = sender("13921000011");
        // Binds third-party accounts of types 1, 2 and 3 and creates the user's map on first use.
        server.mySettings.thirds.computeIfAbsent(u.id, k -> new HashMap<>())
                .put(1, new MySettings.Third(1, "wx-open-1", "微信用户", ""));
        server.mySettings.thirds.get(u.id).put(2, new MySettings.Third(2, "qq-open-1", "QQ用户", ""));
        server.mySettings.thirds.get(u.id).put(3, new MySettings.Third(3, "wb-open-1", "微博用户", ""));
        Intent intent = paidAd(u);
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        SendRedPacketStepThreeActivity three = Robolectric.buildActivity(SendRedPacketStepThreeActivity.class, intent).setup().get();

        // WeChat friends without the group: the bound account shares through the stand-in, which answers cancelled
        install("com.tencent.mm");
        three.findViewById(R.id.wx_session).performClick();
        // The negative button is the choice that leaves the group out.
        tapInDialog(R.id.negative);
        answerArrives("WXEntryActivity");
        waitFor(() -> three.getString(R.string.user_cancel_share).equals(ShadowToast.getTextOfLatestToast()));
        // Even a cancelled share is recorded, and WeChat friends count as channel 3.
        assertTrue(p.channels.contains(3));
        // QQ, QQ zone and Weibo likewise (platforms 6, 7, 1)
        install("com.tencent.mobileqq");
        int[][] others = {{R.id.qq, 6}, {R.id.qq_zone, 7}, {R.id.weibo, 1}};
        for (int[] o : others) {
            // The toast is cleared each round, so the wait below sees this platform's answer and
            // not the previous one.
            ShadowToast.reset();
            three.findViewById(o[0]).performClick();
            tapInDialog(R.id.negative);
            if (o[1] == 1) {
                // Weibo answers the sharing screen with a new intent
                ActivityController<Activity> weibo = answerArrives("WeiboShareHelperActivity");
                // The Weibo helper starts one more screen and gets that screen's intent back as a
                // new intent.
                weibo.newIntent(started(weibo.get()));
            } else {
                answerArrives("QQShareHelperActivity");
            }
            waitFor(() -> three.getString(R.string.user_cancel_share).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(p.channels.contains(o[1]));
        }

        // the platform pool: the dialog offers the shares not yet placed, three go in
        three.findViewById(R.id.app).performClick();
        Dialog pool = dialog(R.id.count);
        ((EditText) pool.findViewById(R.id.count)).setText("3");
        pool.findViewById(R.id.positive).performClick();
        // Waits on the server's packet: three of the five shares now sit in the pool, and this
        // packet is the first entry of pool 0.
        waitFor(() -> p.poolCount == 3);
        assertEquals(p, server.redPackets.pool(0).get(0));

        // copy link: the server's share address lands on the clipboard
        three.findViewById(R.id.copy_link).performClick();
        ClipboardManager cb = (ClipboardManager) three.getSystemService(Context.CLIPBOARD_SERVICE);
        waitFor(() -> cb.getPrimaryClip() != null);
        assertTrue(cb.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server.baseUrl() + "share/"));

        // into my group for all its labels: the ad shows in the group's feed
        Groups.Group g = groupOf(u);
        // The screen's loaded group list must be non-empty before the group button is tapped.
        waitFor(() -> !((java.util.List<?>) field(three, "datas")).isEmpty());
        three.findViewById(R.id.red_packet_group).performClick();
        tapInDialog(R.id.send);
        waitFor(() -> !g.messages.isEmpty());
        // The group message has type 10 and carries the packet's id as its batch id.
        assertEquals(10, g.messages.get(0).get("messageType"));
        assertEquals(p.id, g.messages.get(0).get("batchId"));
    }

    @Test
    public void shopSharesAdAsQrCode() throws Exception {
        Accounts.User u = sender("13921000012");
        // Auth type 1 makes the group a shop, which the intent passes on as isAgentStore.
        groupOf(u).authType = 1;
        groupOf(u).logoUrl = server.baseUrl() + "files/logo.png";
        SendRedPacketStepThreeActivity three = Robolectric.buildActivity(SendRedPacketStepThreeActivity.class, paidAd(u)).setup().get();
        three.findViewById(R.id.qr_code).performClick();
        tapInDialog(R.id.positive);
        Intent qr = started(three);
        assertEquals(RedPacketQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertTrue(qr.getStringExtra("link").startsWith(server.baseUrl() + "share/"));
        // Opening the QR code screen also finishes step three.
        assertTrue(three.isFinishing());
    }
}
