/*
 * Drives the sent-packets monitor end to end against the test server. sentAndGrabbed sets up one
 * branded ad packet in a city pool and has a second user grab from it. sentList walks from the
 * main screen's My tab to the monitor list, and shown reads a TextView's text by id. The first
 * test checks the list's brand totals, the channel breakdown and the refund of what is left. The
 * second opens one packet's monitor, its grab channels, its ad and the resend path. Each test uses
 * its own phones and city, so its pool holds only its own packet.
 */
package com.quatanor.tsz.home.redpacket.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tszserver.Accounts;
import tszserver.RedPackets;

/** Following the ad packets one sent: the list with brand totals, a packet's grabs, its ad, the channel breakdowns. */
public class SentPacketsTest extends HomeTestBase {

    /**
     * Signs phone in with a branded group and an ad packet in the pool of city (one of its own, so
     * only this packet is there) that grabber took a share of.
     */
    static RedPackets.Packet sentAndGrabbed(String phone, String grabber, long city) throws Exception {
        roundOpen();
        Accounts.User me = me(phone);
        me.balance = 100_00;
        me.payPwd = PWD;
        // substring(9) keeps the phone's last two digits, so the first test's group ends in 01 and
        // the second test's ad is 品牌广告11, the strings the tests later wait for.
        group(me, "我的品牌" + phone.substring(9));
        RedPackets.Packet p = adInPool(me, "品牌广告" + phone.substring(9), "2", 2, city);
        // The grab runs as the grabber against the same city id the pool was placed in; this
        // single grab is what the later one-grab counts reflect.
        as(user(grabber), Url.FIGHT_OR_GET_PACKET, "cityId", "" + city);
        return p;
    }

    /** Main > My > red packet monitor. */
    static SentRedPacketActivity sentList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_tab).performClick();
        // The monitor entry may not exist right after the tab click, so the test waits before
        // clicking it.
        waitFor(() -> main.findViewById(R.id.red_packet_monitor) != null);
        main.findViewById(R.id.red_packet_monitor).performClick();
        return next(main, SentRedPacketActivity.class);
    }

    /**
     * Assumes the id names a TextView; any other view type fails the cast.
     */
    static String shown(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sentListTotalsRefundAndPerChannel() throws Exception {
        RedPackets.Packet p = sentAndGrabbed("13910000601", "13910000602", 179);
        // sentAndGrabbed returns only the packet, so the sender is looked up on the server by
        // senderId; the balance is read after the grab so the final check measures only the
        // refund.
        Accounts.User me = server.accounts.users.get(p.senderId);
        long balance = me.balance;

        SentRedPacketActivity list = sentList();
        // The brand header text shows the list has loaded, so the counts are read only after it
        // appears.
        waitFor(() -> text(list, "我的品牌01共发出") != null);
        assertEquals("1个", shown(list, R.id.sent_red_packet_count));
        assertEquals("1个", shown(list, R.id.receive_red_packet_count));
        assertEquals("1次", shown(list, R.id.look_ad_count));

        list.findViewById(R.id.send_red_packet_count_layout).performClick();
        SentChannelDetailsActivity channels = next(list, SentChannelDetailsActivity.class);
        assertEquals("0个", shown(channels, R.id.channel_1_count));
        assertEquals("1个", shown(channels, R.id.channel_2_count));

        // The refund button is waited for until it is both present and shown, since the row
        // holding it is filled in after loading.
        waitFor(() -> list.findViewById(R.id.back_left_money) != null && list.findViewById(R.id.back_left_money).isShown());
        list.findViewById(R.id.back_left_money).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Confirming the dialog triggers the refund: the row then reads 已过期, the pool is emptied
        // and the refunded amount is added back to the captured balance.
        d.findViewById(R.id.positive).performClick();
        waitFor(() -> text(list, "已过期") != null);
        assertEquals(0, p.left);
        assertTrue(p.refunded > 0);
        assertEquals(balance + p.refunded, me.balance);
    }

    @Test
    public void monitorOnePacketItsAdAndResend() throws Exception {
        RedPackets.Packet p = sentAndGrabbed("13910000611", "13910000612", 315);

        SentRedPacketActivity list = sentList();
        waitFor(() -> list.findViewById(R.id.back_left_money) != null);
        View row = list.findViewById(R.id.back_left_money);
        while (!(row.getParent() instanceof ListView)) row = (View) row.getParent();
        row.performClick();
        SentRedPacketMonitorActivity monitor = next(list, SentRedPacketMonitorActivity.class);
        ListView grabs = monitor.findViewById(R.id.list_view);
        // Waits for the grab list to hold the grabber's entry, whose name ends in the last four
        // digits of the grabber's phone.
        waitFor(() -> rows(grabs, "用户0612"));
        // 1/2 is one grab out of the packet's two shares.
        assertTrue(text(monitor, "已领取1/2个") != null);
        assertEquals("领取1人", shown(monitor, R.id.receive_red_packet_count_detail));

        monitor.findViewById(R.id.receive_red_packet_count_detail_layout).performClick();
        ChannelDetailsActivity channels = next(monitor, ChannelDetailsActivity.class);
        assertEquals("1人", shown(channels, R.id.app));

        monitor.findViewById(R.id.look_ad).performClick();
        MonitorRedPacketDetailActivity ad = next(monitor, MonitorRedPacketDetailActivity.class);
        waitFor(() -> text(ad, "品牌广告11的广告") != null);
        // Resend starts step two of the ad send flow; the started intent is checked instead of
        // running that activity.
        text(ad, ad.getString(R.string.resend)).performClick();
        Intent resend = started(ad);
        assertEquals(SendRedPacketStepTwoActivity.class.getName(), resend.getComponent().getClassName());
        // The pool id travels as an int extra, so the long id is cast to compare.
        assertEquals((int) p.id, resend.getIntExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, 0));
    }
}
