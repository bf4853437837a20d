/*
 * Covers QR-code red packets in two ways. One test sends a packet from the home chooser through
 * the template list and both sending screens. The other tops up an existing packet on the second
 * screen, opened directly with the extras of a recharge from the monitor. Both tests pay from the
 * 100-yuan balance with the payment password and then read the packet from the test server. The
 * totals are arranged so both tests end with 800 fen left on the packet and a 92_00 balance.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.QrCodeTemplateDetailActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendQrRedPacketOneActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendQrRedPacketTwoActivity;
import com.quatanor.tsz.home.redpacket.template.QrCodeRedPacketTemplateListActivity;
import com.quatanor.tsz.model.RedPacketTemplateModel;
import com.quatanor.tsz.view.AddImageGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tszserver.Accounts;
import tszserver.RedPackets;

/** QR-code red packets: a group's QR pool sent from its template list, and topped up again from the monitor. */
public class QrRedPacketTest extends SendTestBase {

    @Test
    public void sendQrRedPacketFromHome() throws Exception {
        Accounts.User u = sender("13921000031");
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.qr_code_red_packet_item).performClick();
        QrCodeRedPacketTemplateListActivity list = next(chooser, QrCodeRedPacketTemplateListActivity.class);
        ExpandableListView groups = list.findViewById(R.id.list_view);
        // The new sender owns exactly one group, so once the data has loaded the expandable list
        // shows one group row.
        waitFor(() -> groups.getExpandableListAdapter().getGroupCount() == 1);
        ExpandableListAdapter a = groups.getExpandableListAdapter();
        // The group row is built straight from the adapter to reach its add button, without
        // scrolling or expanding the list.
        a.getGroupView(0, true, null, groups).findViewById(R.id.add_red_packet).performClick();

        SendQrRedPacketOneActivity one = next(list, SendQrRedPacketOneActivity.class);
        type(one, R.id.red_packet_title, "扫码领红包");
        type(one, R.id.extension_title, "好吃的面馆");
        ((AddImageGridView) one.findViewById(R.id.photos)).setDatas(List.of(new AddImageGridView.ImageModel(picture("qr"))));
        one.findViewById(R.id.immediate_use).performClick();

        SendQrRedPacketTwoActivity two = next(one, SendQrRedPacketTwoActivity.class);
        waitFor(() -> (boolean) field(two, "isSecurityPwd")); // the balance and password state have come in
        type(two, R.id.redpacket_et_count, "4");
        type(two, R.id.redpacket_et_amount, "8");
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);

        Intent detail = started(two);
        assertEquals(QrCodeTemplateDetailActivity.class.getName(), detail.getComponent().getClassName());
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(RedPackets.QR, p.type);
        // Four shares of 8 yuan in all leave 800 fen on the packet, and the balance goes from
        // 100_00 to 92_00.
        assertEquals(800, p.left);
        assertEquals("扫码领红包", p.title);
        // The detail screen gets the template model as a serializable extra, and its QR address
        // must match the packet's.
        RedPacketTemplateModel shown = (RedPacketTemplateModel) detail.getSerializableExtra(QrCodeTemplateDetailActivity.RED_PACKET_MODEL);
        assertEquals(p.qrUrl, shown.getQrUrl());
        assertEquals(92_00, u.balance);
    }

    @Test
    public void topUpQrRedPacketFromMonitor() throws Exception {
        Accounts.User u = sender("13921000032");
        RedPackets rp = server.redPackets;
        RedPackets.Packet p = rp.create(u.id, RedPackets.QR);
        // The packet starts already paid with 500 fen in 5 shares, which leaves the balance at
        // 95_00.
        rp.pay(p, u, RedPackets.PAY_BALANCE, PWD, 500, 5);
        // as the sent-packets monitor opens it for "recharge again"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendQrRedPacketTwoActivity.class)
                .putExtra(SendQrRedPacketTwoActivity.IS_RECHARGE_BOOLEAN, false)
                .putExtra(SendQrRedPacketTwoActivity.PARAM_RED_POOL_ID, (int) p.id)
                .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_ID_INTEGER, 0)
                .putExtra(SendQrRedPacketTwoActivity.IS_RED_PACKET_MONITOR_BOOLEAN, true);
        // Recharge is false and the monitor flag is true, and the pool id is the packet created
        // above, so the top-up lands on that packet.
        SendQrRedPacketTwoActivity two = Robolectric.buildActivity(SendQrRedPacketTwoActivity.class, intent).setup().get();
        waitFor(() -> (boolean) field(two, "isSecurityPwd")); // the balance and password state have come in
        type(two, R.id.redpacket_et_count, "2");
        type(two, R.id.redpacket_et_amount, "3");
        two.findViewById(R.id.account_balance_layout).performClick();
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);
        waitFor(two::isFinishing);
        // On this path success shows only as a toast and the screen finishing, so both are awaited
        // before the numbers are read.
        assertEquals(two.getString(R.string.send_red_packet_success), ShadowToast.getTextOfLatestToast());
        // Adding 3 yuan in 2 shares to 500 fen in 5 shares gives 800 fen and 7 shares, and 100_00
        // less 500 less 300 is 92_00.
        assertEquals(800, p.left);
        assertEquals(7, p.leftCount);
        assertEquals(92_00, u.balance);
    }
}
