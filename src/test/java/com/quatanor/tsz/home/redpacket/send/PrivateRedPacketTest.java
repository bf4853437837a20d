/*
 * Drives a private-message red packet end to end through the app's screens against the test
 * server, then checks the server's records. The sender pays 5 yuan from a 100-yuan balance on the
 * writing screen. The share screen then asks first for a group and then for a member, and each
 * picker's result is handed back by hand. The chat screen opens last. The packet read at the
 * payment step is the same object whose receiver and group are checked at the end.
 */
package com.quatanor.tsz.home.redpacket.send;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SharePrivateRedActivity;
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity;
import com.quatanor.tsz.my.wallet.MyGroupListActivity;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** A private-message red packet: paid from the balance, then sent to one member of the sender's group. */
public class PrivateRedPacketTest extends SendTestBase {

    @Test
    public void sendPrivateRedPacketToGroupMember() throws Exception {
        // The sender owns one group and the friend joins it, so the member picker later has that
        // friend to offer.
        Accounts.User u = sender("13921000051");
        Groups.Group g = groupOf(u);
        Accounts.User friend = member("13921000052", g);

        SendRedPacketToChooseTypeActivity chooser = chooser();
        chooser.findViewById(R.id.private_msg_red_packet_item).performClick();
        PrivatemsgRedpacketActivity write = next(chooser, PrivatemsgRedpacketActivity.class);
        type(write, R.id.private_Redpacket_Title, "生日快乐");
        type(write, R.id.amount, "5");
        // Waits until the writing screen holds the loaded balance, 100_00 in fen, before payment
        // is opened.
        waitFor(() -> (int) field(write, "userResidue") == 100_00);
        write.findViewById(R.id.payment_method).performClick();
        // The payment choice is a popup window, not a dialog, so its content is taken from the
        // latest popup.
        View pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        pay.findViewById(R.id.account_balance_title).performClick();
        pay.findViewById(R.id.pay_click).performClick();
        typePassword(PWD);

        SharePrivateRedActivity share = next(write, SharePrivateRedActivity.class);
        RedPackets.Packet p = server.redPackets.sentBy(u.id).get(0);
        assertEquals(RedPackets.PRIVATE, p.type);
        // Amounts are in fen: typing 5 gives 500, and the balance drops from 100_00 to 95_00.
        assertEquals(500, p.amount);
        assertEquals("生日快乐", p.content);
        assertEquals(95_00, u.balance);

        share.findViewById(R.id.red_packet_group).performClick();
        Intent pickGroup = started(share);
        MyGroupListActivity groups = start(MyGroupListActivity.class, pickGroup);
        ListView groupList = groups.findViewById(R.id.list_view);
        // The count must exceed headers plus footers, so at least one real row has loaded before a
        // row is tapped.
        waitFor(() -> groupList.getAdapter().getCount() > groupList.getHeaderViewsCount() + groupList.getFooterViewsCount());
        tapRow(groupList, 0);
        waitFor(groups::isFinishing);
        // The picker was started for a result, so its result code and intent are passed back to
        // the share screen by hand.
        shadowOf(share).receiveResult(pickGroup, shadowOf(groups).getResultCode(), shadowOf(groups).getResultIntent());

        Intent pickMember = started(share);
        GroupMemberActivity members = start(GroupMemberActivity.class, pickMember);
        ListView memberList = members.findViewById(R.id.list_view);
        waitFor(() -> memberList.getAdapter().getCount() > memberList.getHeaderViewsCount() + memberList.getFooterViewsCount());
        tapRow(memberList, 0);
        tapInDialog(R.id.positive);
        waitFor(members::isFinishing);
        shadowOf(share).receiveResult(pickMember, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());

        Intent chat = started(share);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend.id, p.acceptId);
        assertEquals(g.id, p.groupId);
    }
}
