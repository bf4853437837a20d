package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedGroupChatDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.ShareRedBombActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ShareGoodsRedActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** An ad packet in a group: the grab holds a share, which the grabber keeps only by sharing the ad in time. */
public class AdPacketTest extends RpgTestBase {

    @Test
    public void unsharedAdShareGoesBackToThePacket() throws Exception {
        Accounts.User owner = user("13930003001");
        Groups.Group g = group(owner, "广告红包群");
        Accounts.User me = me("13930003002");
        join(g, me);
        RedPackets.Packet p = adPacket(owner, g, "新店开张", 500, 5);
        System.setProperty("tsz.occupySeconds", "2");
        try {
            ReceiveRedChatActivity chat = GroupChatTest.openChat("广告红包群");
            ReceiveRedGroupChatDetailActivity detail = start(ReceiveRedGroupChatDetailActivity.class, GroupChatTest.grab(chat, "新店开张"));
            assertEquals(4, p.leftCount);
            assertEquals(0, me.balance);

            TextView next = detail.findViewById(R.id.next);
            waitFor(() -> detail.getString(R.string.look_red_packet).equals(next.getText().toString()));
            next.performClick();
            ShareRedBombActivity share = next(detail, ShareRedBombActivity.class);
            share.findViewById(R.id.send_red).performClick();
            until(() -> popup() != null && popup().isShowing());
            popup().getContentView().findViewById(R.id.wx_session).performClick();
            waitFor(() -> share.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));

            TextView sendRed = share.findViewById(R.id.send_red);
            waitFor(() -> share.getString(R.string.share_time_out).equals(sendRed.getText().toString()));
            Thread.sleep(500);
            // the share is free again: the member may grab it once more
            assertEquals(0, as(me, com.quatanor.tsz.constant.Url.BATCHRED_ISEND, "batchId", "" + p.id)
                    .getJSONObject("data").getInt("isRob"));
            assertEquals(5, p.leftCount);
            assertNull(p.grabOf(me.id));
            assertEquals(0, me.balance);
        } finally {
            System.clearProperty("tsz.occupySeconds");
        }
    }

    @Test
    public void goodsReviewShareIsHeldForTheGrabberUntilShared() throws Exception {
        Accounts.User owner = user("13930003003");
        Groups.Group g = group(owner, "好评红包群");
        Accounts.User me = me("13930003004");
        join(g, me);
        RedPackets.Packet p = server.redPackets.create(owner.id, RedPackets.REVIEW);
        p.groupId = g.id;
        p.channelId = p.id;
        server.redPackets.pay(p, owner, RedPackets.PAY_BALANCE, PWD, 300, 3);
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
            until(() -> popup() != null && popup().isShowing() && popup().getContentView().findViewById(R.id.wx_session) != null);
            popup().getContentView().findViewById(R.id.wx_session).performClick();
            waitFor(() -> share.getString(R.string.share_failed).equals(ShadowToast.getTextOfLatestToast()));

            Thread.sleep(2500);
            assertEquals(0, as(me, com.quatanor.tsz.constant.Url.BATCHRED_ISEND, "batchId", "" + p.id)
                    .getJSONObject("data").getInt("isRob"));
            assertEquals(3, p.leftCount);
            assertEquals(0, me.balance);
        } finally {
            System.clearProperty("tsz.occupySeconds");
        }
    }
}
