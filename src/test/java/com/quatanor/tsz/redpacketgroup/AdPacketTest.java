/*
 * Drives the app through grabbing packets whose share is only kept once the grabber shares it,
 * then checks the result on the server objects the test reads directly, such as p.leftCount and
 * me.balance. Each test seeds users, a group and a packet on the server, walks the chat, detail
 * and share screens, and reads back the packet's shares and the grabber's balance. The first two
 * tests set the system property tsz.occupySeconds to 2 so that a held share lapses within the
 * test, and they clear it in finally. The third test follows a praise packet from a product order
 * to sharing it into the buyer's own group.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedGroupChatDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.ShareRedBombActivity;
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ReceiveGoodsRedPopupWindow;
import com.quatanor.tsz.redpacketgroup.privatemsg.ReceiveGoodsRedPreviewActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ShareGoodsRedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;
import tszserver.RedPackets;

/** An ad packet in a group: the grab holds a share, which the grabber keeps only by sharing the ad in time. */
public class AdPacketTest extends RpgTestBase {

    /**
     * Five shares of 500 in all. The grab takes one (leftCount 5 → 4) but pays nothing. After a
     * failed share and the 2-second hold, the share comes back: leftCount is 5 again, no grab is
     * recorded for the member, and the balance is still 0.
     */
    @Test
    public void unsharedAdShareGoesBackToThePacket() throws Exception {
        Accounts.User owner = user("13930003001");
        Groups.Group g = group(owner, "广告红包群");
        Accounts.User me = me("13930003002");
        join(g, me);
        RedPackets.Packet p = adPacket(owner, g, "新店开张", 500, 5);
        // This is set before the chat opens so that the hold on the grabbed share lasts 2 seconds;
        // the finally block clears it even when an assertion fails.
        System.setProperty("tsz.occupySeconds", "2");
        try {
            ReceiveRedChatActivity chat = GroupChatTest.openChat("广告红包群");
            ReceiveRedGroupChatDetailActivity detail = start(ReceiveRedGroupChatDetailActivity.class, GroupChatTest.grab(chat, "新店开张"));
            // The share is held, not paid: one share is counted off the packet while the grabber's
            // balance stays at its starting 0.
            assertEquals(4, p.leftCount);
            assertEquals(0, me.balance);

            TextView next = detail.findViewById(R.id.next);
            // The button is clicked only once its label has changed to look_red_packet, which is
            // the state in which it leads on to the share screen.
            waitFor(() -> detail.getString(R.string.look_red_packet).equals(next.getText().toString()));
            next.performClick();
            ShareRedBombActivity share = next(detail, ShareRedBombActivity.class);
            share.findViewById(R.id.send_red).performClick();
            until(() -> popup() != null && popup().isShowing());
            // Tapping wx_session in the share popup is expected to end in the share_failed toast,
            // so the share never completes.
            popup().getContentView().findViewById(R.id.wx_session).performClick();
            waitFor(() -> share.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));

            TextView sendRed = share.findViewById(R.id.send_red);
            // The send button's label switching to share_time_out marks the end of the 2-second
            // hold.
            waitFor(() -> share.getString(R.string.share_time_out).equals(sendRed.getText().toString()));
            // This adds half a second of margin after the label changes, before the server state
            // is read.
            Thread.sleep(500);
            // the share is free again: the member may grab it once more
            assertEquals(0, as(me, com.quatanor.tsz.constant.Url.BATCHRED_ISEND, "batchId", "" + p.id)
                    .getJSONObject("data").getInt("isRob"));
            // The released share is back on the packet (4 → 5), with no grab recorded and nothing
            // paid.
            assertEquals(5, p.leftCount);
            assertNull(p.grabOf(me.id));
            assertEquals(0, me.balance);
        } finally {
            System.clearProperty("tsz.occupySeconds");
        }
    }

    /**
     * This is the same hold for a review packet built directly on the server. It has three shares
     * totalling 300; grabbing leaves 2, and after the failed share and a wait past the hold all 3
     * are back and nothing was paid.
     */
    @Test
    public void goodsReviewShareIsHeldForTheGrabberUntilShared() throws Exception {
        Accounts.User owner = user("13930003003");
        Groups.Group g = group(owner, "好评红包群");
        Accounts.User me = me("13930003004");
        join(g, me);
        RedPackets.Packet p = server.redPackets.create(owner.id, RedPackets.REVIEW);
        // The packet is tied to the group by hand, with its channel id set to its own id, before
        // it is paid for.
        p.groupId = g.id;
        p.channelId = p.id;
        // The packet is paid from the owner's balance with the test password: 300 spread over 3
        // shares.
        server.redPackets.pay(p, owner, RedPackets.PAY_BALANCE, PWD, 300, 3);
        // This posts the packet into the group's feed under the title the chat later finds.
        server.groups.post(g, 21, "晒单有礼", p.id, p.channelId, "0");
        System.setProperty("tsz.occupySeconds", "2");
        try {
            ReceiveRedChatActivity chat = GroupChatTest.openChat("好评红包群");
            ReceiveRedGroupChatDetailActivity detail = start(ReceiveRedGroupChatDetailActivity.class, GroupChatTest.grab(chat, "晒单有礼"));
            assertEquals(2, p.leftCount);
            assertEquals(0, me.balance);
            TextView next = detail.findViewById(R.id.next);
            waitFor(() -> detail.getString(R.string.look_red_packet).equals(next.getText().toString()));
            next.performClick();
            ShareGoodsRedActivity share = next(detail, ShareGoodsRedActivity.class);
            share.findViewById(R.id.send_red).performClick();
            // The extra check ensures the wx_session view can be found in the popup before it is
            // clicked.
            until(() -> popup() != null && popup().isShowing() && popup().getContentView().findViewById(R.id.wx_session) != null);
            popup().getContentView().findViewById(R.id.wx_session).performClick();
            waitFor(() -> share.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));

            // 2.5 seconds outlasts the 2-second hold, so the share has lapsed by the time the
            // server is queried.
            Thread.sleep(2500);
            assertEquals(0, as(me, com.quatanor.tsz.constant.Url.BATCHRED_ISEND, "batchId", "" + p.id)
                    .getJSONObject("data").getInt("isRob"));
            // All 3 shares are free again and the member got nothing.
            assertEquals(3, p.leftCount);
            assertEquals(0, me.balance);
        } finally {
            System.clearProperty("tsz.occupySeconds");
        }
    }

    /**
     * A praise packet reaches the buyer in the private chat with the shop owner only after a full
     * order: product saved with the packet, order paid, confirmed, signed for, reviewed, and the
     * review approved. Opening it and sharing it into the buyer's own group pays 2_00 to the buyer
     * and posts the product name and review text there.
     */
    @Test
    public void praisePacketInPrivateChatIsTheBuyersOnceSharedToTheirGroup() throws Exception {
        Accounts.User owner = user("13930003005");
        Accounts.User me = me("13930003006");
        Groups.Group shop = PrivateChatTest.chattyGroup(owner, "好评私信群", me);
        // The shop group is marked as an authenticated store before the product is saved.
        shop.authType = MyShop.ENTITY_STORE;
        shop.isAuth = true;
        // The product is saved with its praise packet switched on; its id, read from data.id, is
        // what the order pays for.
        long product = as(owner, Url.SAVE_EXPLOSION, "groupId", "" + shop.id, "productContent", "手工水饺", "productAmount", "20",
                "productPic", "http://127.0.0.1:1/p.png", "isPraiseRed", "1", "praiseRedType", "0", "praiseRedAmount", "10")
                .getJSONObject("data").getLong("id");
        me.payPwd = PWD;
        // The 10000 put on the buyer's balance covers the order, which is paid from the balance
        // with the payment password.
        me.balance = 100_00;
        long order = Long.parseLong(as(me, Url.HOT_GOODS_PAY, "productId", "" + product, "orderNum", "1", "payType", "3",
                "payPwd", PWD, "remarks", "").getJSONObject("data").getString("orderId"));
        // Each order step runs as the user whose role it is; the review id passed to the audit is
        // the order id.
        as(owner, Url.CONFIRM_EXPLOSION_ORDER, "groupId", "" + shop.id, "orderId", "" + order);
        as(me, Url.SURE_SIGN, "orderId", "" + order);
        as(me, Url.REVIEW_ORDER, "orderId", "" + order, "reviewSub", "皮薄馅大", "reviewPic", "");
        as(owner, Url.EXPLOSION_REVIEW_AUDIT, "groupId", "" + shop.id, "reviewId", "" + order, "isPraise", "1");
        // This is the balance after paying for the order; the final check measures the praise
        // payout from here, so the order's cost does not enter it.
        long paid = me.balance;
        Groups.Group mine = group(me, "我的小群");

        ChatActivity chat = PrivateChatTest.chatWithOwner("好评私信群");
        until(() -> text(chat, "手工水饺") != null);
        inRow(text(chat, "手工水饺"), R.id.receive_red_packet_content).performClick();
        until(() -> popup() instanceof ReceiveGoodsRedPopupWindow && popup().isShowing());
        pass(500);
        android.view.View open = popup().getContentView().findViewById(R.id.open);
        open.performClick();
        ReceiveGoodsRedPreviewActivity preview = start(ReceiveGoodsRedPreviewActivity.class, startedSpinning(chat, open));
        until(() -> text(preview, "皮薄馅大") != null);
        // The preview's next button is clicked only after its label reads receive_red_envelope.
        waitFor(() -> preview.getString(R.string.receive_red_envelope).equals(((TextView) preview.findViewById(R.id.next)).getText().toString()));
        preview.findViewById(R.id.next).performClick();
        ShareGoodsRedActivity share = next(preview, ShareGoodsRedActivity.class);
        share.findViewById(R.id.send_red).performClick();
        until(() -> popup() != null && popup().isShowing() && popup().getContentView().findViewById(R.id.my_red_packet_group) != null);
        popup().getContentView().findViewById(R.id.my_red_packet_group).performClick();
        // Picking my_red_packet_group starts SelectGroupListActivity for a result. The test starts
        // that activity itself from the recorded intent, waits for it to finish, and hands its
        // result to the share screen with code 200, because Robolectric does not deliver results
        // between activities by itself.
        Intent pick = started(share);
        SelectGroupListActivity groups = start(SelectGroupListActivity.class, pick);
        until(groups::isFinishing);
        shadowOf(share).receiveResult(pick, 200, shadowOf(groups).getResultIntent());
        // The share goes out through a confirm dialog, whose send button completes it.
        until(() -> android.app.Dialog.class.isInstance(org.robolectric.shadows.ShadowDialog.getLatestDialog())
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.send).performClick();

        // The buyer is paid 2_00 on top of the post-order balance, and the product name and
        // review, joined by a full-width colon, appear as a message in the buyer's group.
        waitFor(() -> me.balance == paid + 2_00);
        assertTrue(mine.messages.stream().anyMatch(m -> "手工水饺：皮薄馅大".equals(m.get("groupMessage"))));
    }
}
