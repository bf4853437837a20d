/*
 * Walks the ad red packet flow through the UI. Step one takes titles, content and a picture;
 * previewing and then binding saves them as a template on the server. Step two takes count and
 * total, pays from the balance with the password and hands the new pool id to the share step. The
 * second test creates and pays a packet directly on the server. It then tops up the same pool from
 * the sent-packets monitor and checks that pool and balance add up.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.PreviewRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity;
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketActivity;
import com.quatanor.tsz.view.AddImageGridView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import tszserver.Accounts;
import tszserver.RedPackets;

/** The ad red packet ("boom"): content with pictures saved as a template, paid from the balance; its pool topped up. */
public class AdRedPacketTest extends SendTestBase {

    @Test
    public void sendAdRedPacketFromHome() throws Exception {
        Accounts.User u = sender("13921000001");
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.ad_red_packet_item).performClick();
        SendRedPacketStepOneActivity one = next(chooser, SendRedPacketStepOneActivity.class);
        type(one, R.id.red_packet_title, "新店开业");
        type(one, R.id.extension_title, "好吃的面馆");
        type(one, R.id.extension_content, "全场八折");
        ((AddImageGridView) one.findViewById(R.id.photos)).setDatas(List.of(new AddImageGridView.ImageModel(picture("ad"))));
        // the preview, before the my tab has ever been opened, is headed by the login's nickname
        one.findViewById(R.id.preview).performClick();
        // The preview's group-name extra must carry the login's nickname, read from the intent the
        // preview click started.
        assertEquals(u.nickName, started(one).getStringExtra(PreviewRedPacketStepOneActivity.Companion.getPARAM_RED_GROUP_NAME_STRING()));
        one.findViewById(R.id.bind_red_packet).performClick();

        SendRedPacketStepTwoActivity two = next(one, SendRedPacketStepTwoActivity.class);
        // Binding in step one has already saved the template, so it can be read here; its first
        // picture path shows the upload landed under the server's files area.
        RedPackets.Template t = server.redPackets.templates(u.id, RedPackets.T_AD).get(0);
        assertEquals("好吃的面馆", t.brandContent);
        assertTrue(t.pics.get(0).startsWith(server.baseUrl() + "files/"));
        type(two, R.id.redpacket_et_count, "5");
        // Here the amount is the packet's total: 10 yuan over 5 shares becomes amount 1000 in
        // cents, as asserted below.
        type(two, R.id.redpacket_et_amount, "10");
        // Selects balance payment before sending, so the password entry follows.
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);

        Intent toShare = started(two);
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(SendRedPacketStepThreeActivity.class.getName(), toShare.getComponent().getClassName());
        assertEquals((int) p.id, toShare.getIntExtra("redPoolId", 0));
        assertEquals(RedPackets.AD, p.type);
        assertEquals(1000, p.amount);
        assertEquals(5, p.leftCount);
        assertEquals(t.pics, p.pics);
        // 90_00 is a 100_00 starting balance less the 1000-cent packet.
        assertEquals(90_00, u.balance);
    }

    @Test
    public void topUpAdPoolFromMonitor() throws Exception {
        Accounts.User u = sender("13921000002");
        RedPackets rp = server.redPackets;
        RedPackets.Packet p = rp.create(u.id, RedPackets.AD);
        p.brandContent = "好吃的面馆";
        // Pays 1000 cents for 5 shares straight on the server, bypassing the UI, so the monitor
        // has exactly one pool to top up.
        rp.pay(p, u, RedPackets.PAY_BALANCE, PWD, 1000, 5);

        SentRedPacketActivity monitor = Robolectric.buildActivity(SentRedPacketActivity.class).setup().get();
        ListView list = monitor.findViewById(R.id.list_view);
        // Waits until the adapter holds at least one row beyond its headers and footers.
        waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        // getView at the header count builds the first data row, whose top-up button opens step
        // two for this pool.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.continue_recharge).performClick();

        SendRedPacketStepTwoActivity two = next(monitor, SendRedPacketStepTwoActivity.class);
        type(two, R.id.redpacket_et_count, "3");
        type(two, R.id.redpacket_et_amount, "6");
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);
        Intent share = started(two);
        assertEquals(SendRedPacketStepThreeActivity.class.getName(), share.getComponent().getClassName());
        assertEquals((int) p.id, share.getIntExtra("redPoolId", 0));
        // A top-up adds to the pool: 1000 + 600 = 1600 left and 5 + 3 = 8 shares, while the
        // balance drops from 90_00 to 84_00.
        assertEquals(1600, p.left);
        assertEquals(8, p.leftCount);
        assertEquals(84_00, u.balance);
    }
}
