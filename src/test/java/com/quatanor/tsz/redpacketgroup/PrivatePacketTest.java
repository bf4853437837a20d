/*
 * Covers a private red packet end to end. The owner sends a 6.6 yuan packet to the member through
 * the server endpoint, paid from balance with the payment password. The member opens it from the
 * chat through the grab popup, whose spinning button is animated frame by frame until the result
 * screen starts. The owner's chat is then opened directly with extras, and the packet's detail
 * screen must show the taker and the one-packet summary.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.fight.PrivateMsgRedPacketDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveNormalRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.fight.RecieveRedChatPopuwindow;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.junit.Test;

import tszserver.Accounts;
import tszserver.Groups;

/** A private red packet the owner sends a member: the member opens it, the owner sees it was taken. */
public class PrivatePacketTest extends RpgTestBase {

    @Test
    public void memberOpensItAndTheOwnerSeesWhoTookIt() throws Exception {
        Accounts.User owner = user("13930006001");
        Accounts.User me = me("13930006002");
        Groups.Group g = PrivateChatTest.chattyGroup(owner, "私信红包群", me);
        // The amount is sent in yuan as "6.6" with payType "3", the balance payment also used by
        // sendPacket, and acceptId names the member.
        long id = as(owner, Url.PRIVATE_MSG_REDPACKET_SEND, "amount", "6.6", "payType", "3", "payPwd", PWD,
                "content", "生日快乐", "groupId", "" + g.id, "acceptId", "" + me.id).getJSONObject("data").getLong("id");

        ChatActivity chat = PrivateChatTest.chatWithOwner("私信红包群");
        until(() -> text(chat, "生日快乐") != null);
        inRow(text(chat, "生日快乐"), R.id.receive_red_packet_content).performClick();
        until(() -> popup() instanceof RecieveRedChatPopuwindow && popup().isShowing());
        // Gives the popup 500 ms of looper time before its open button is looked up and tapped.
        pass(500);
        android.view.View open = popup().getContentView().findViewById(R.id.fighting);
        open.performClick();
        // startedSpinning keeps stepping the button's animation until the result screen's intent
        // appears. The balance is in cents, so 6.6 yuan reads 6_60.
        ReceiveNormalRedPacketActivity opened = start(ReceiveNormalRedPacketActivity.class, startedSpinning(chat, open));
        assertEquals(6_60, me.balance);

        login(owner.phone);
        // Opens the owner's side directly, with extra keys spelled as the chat screen reads them
        // and isGroup set to 1.
        ChatActivity ownerChat = start(ChatActivity.class, new android.content.Intent(chat, ChatActivity.class)
                .putExtra("persionalId", me.id).putExtra("personalName", me.nickName).putExtra("groupId", (int) g.id)
                .putExtra("isGroup", 1).putExtra("userThumb", me.headPic));
        until(() -> text(ownerChat, "生日快乐") != null);
        inRow(text(ownerChat, "生日快乐"), R.id.send_red_packet_content).performClick();
        PrivateMsgRedPacketDetailActivity sent = next(ownerChat, PrivateMsgRedPacketDetailActivity.class);
        until(() -> text(sent, me.nickName) != null);
        // The summary reads one packet totalling 6.60 yuan, the same amount sent as "6.6".
        assertEquals("1个红包共6.60元", ((TextView) sent.findViewById(R.id.red_status)).getText().toString());
    }
}
