package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepTwoActivity;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Normal and lucky red packets for the sender's own group: paid, then put into the group's feed. */
public class GroupRedPacketTest extends SendTestBase {

    @Test
    public void sendNormalRedPacketIntoOwnGroup() throws Exception {
        Accounts.User u = sender("13921000021");
        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.normal_red_packet_item).performClick();
        SendGroupRedPacketStepOneActivity one = next(chooser, SendGroupRedPacketStepOneActivity.class);
        // The title is left empty: the packet takes the default one.
        one.findViewById(R.id.to_bind_red).performClick();

        SendGroupRedPacketStepTwoActivity two = next(one, SendGroupRedPacketStepTwoActivity.class);
        type(two, R.id.redpacket_et_count, "3");
        type(two, R.id.redpacket_et_amount, "2"); // each share
        // The balance is ticked already.
        two.findViewById(R.id.send_red_packet).performClick();
        typePassword(PWD);

        SendRedPacketStepThreeActivity three = next(two, SendRedPacketStepThreeActivity.class);
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(RedPackets.NORMAL, p.type);
        assertEquals(600, p.amount);
        assertEquals(94_00, u.balance);
        Groups.Group g = groupOf(u);
        waitFor(() -> !((List<?>) field(three, "datas")).isEmpty());
        three.findViewById(R.id.red_packet_group).performClick();
        tapInDialog(R.id.send); // all labels
        waitFor(() -> !g.messages.isEmpty());
        Map<String, Object> m = g.messages.get(0);
        assertEquals(8, m.get("messageType"));
        assertEquals(p.id, m.get("batchId"));
        assertEquals("恭喜发财，大吉大利", m.get("groupMessage"));
    }
}
