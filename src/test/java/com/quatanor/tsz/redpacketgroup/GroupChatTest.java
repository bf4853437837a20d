/*
 * Tests a member's view of a group chat with packets, and holds three static helpers that other
 * test classes reuse. openChat walks from the group tab to a joined group's chat; grab taps a
 * packet and its open button and returns the next screen's intent; names reads grabber nicknames
 * from the luck list. Packets come from sendPacket with a lucky flag, an amount string and a share
 * count; the expected balances show that the normal packet's amount is per share and the lucky
 * ones' is the total. Tests check both the screens and the server's packet and user records.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveLuckyRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveNormalRedPacketActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedGroupChatDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.RecieveRedChatPopuwindow;
import com.quatanor.tsz.redpacketgroup.my.ReceiveLuckyRedPacketPopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** A member's group chat: the feed in order, grabbing a packet, the ad countdown, the result screens. */
public class GroupChatTest extends RpgTestBase {

    /** Tab > the joined group's row > its chat. */
    static ReceiveRedChatActivity openChat(String groupName) {
        // The row is found by the group's name once the list has loaded, and clicking its
        // content_layout starts the chat.
        MainActivity main = groupTab();
        until(() -> text(main, groupName) != null);
        inRow(text(main, groupName), R.id.content_layout).performClick();
        return next(main, ReceiveRedChatActivity.class);
    }

    /** Taps the packet's bubble, then the open button of the grab popup; the screen that follows. */
    static android.content.Intent grab(ReceiveRedChatActivity chat, String title) {
        until(() -> text(chat, title) != null);
        // The bubble must open the grab popup; a packet with no shares left opens a different
        // popup, as aLateMemberSeesEveryonesLuckFromTheAllGonePopup shows.
        inRow(text(chat, title), R.id.red_envelope_bubble).performClick();
        until(() -> popup() instanceof RecieveRedChatPopuwindow && popup().isShowing());
        pass(500); // the popup lays out and builds its opening animation
        View open = popup().getContentView().findViewById(R.id.fighting);
        open.performClick();
        // The returned intent is whatever the chat starts after the open tap: the detail screen on
        // a first grab, or the luck screen when the member already holds a share.
        return startedSpinning(chat, open);
    }

    /** The grabbers a luck list holds. */
    static java.util.List<String> names(android.widget.ListAdapter rows) {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Rows that are not EveryOneLuckyModel items are skipped, so only grabber nicknames are
        // collected.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof com.quatanor.tsz.model.EveryOneLuckyModel m) out.add(m.nickname);
        }
        return out;
    }

    @Test
    public void chatShowsTheFeedInOrder() throws Exception {
        Accounts.User owner = user("13930002001");
        Groups.Group g = group(owner, "群聊顺序群");
        Accounts.User me = me("13930002002");
        join(g, me);
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "欢迎大家", "messageType", "0");
        Thread.sleep(1000); // the feed is ordered by its times, to the second
        sendPacket(owner, false, "5", 5, "新年红包");

        ReceiveRedChatActivity chat = openChat("群聊顺序群");
        until(() -> text(chat, "新年红包") != null && text(chat, "欢迎大家") != null);
        // The y coordinate (index 1) of each view on screen decides the order: the welcome text
        // must sit higher.
        int[] welcomeAt = new int[2], packetAt = new int[2];
        text(chat, "欢迎大家").getLocationOnScreen(welcomeAt);
        text(chat, "新年红包").getLocationOnScreen(packetAt);
        assertTrue("the earlier message shows above", welcomeAt[1] < packetAt[1]);
    }

    /**
     * Four shares of 2.50 each. The member's first grab credits 250 cents at once, is the packet's
     * first grab record, and the result screen shows it as '2.50'.
     */
    @Test
    public void grabbingANormalPacketCountsDownTheAdThenShowsTheAmount() throws Exception {
        Accounts.User owner = user("13930002003");
        Groups.Group g = group(owner, "普通红包群");
        Accounts.User me = me("13930002004");
        join(g, me);
        long id = sendPacket(owner, false, "2.5", 4, "普通红包"); // 2.50 each

        ReceiveRedChatActivity chat = openChat("普通红包群");
        ReceiveRedGroupChatDetailActivity detail = start(ReceiveRedGroupChatDetailActivity.class, grab(chat, "普通红包"));
        // The balance is in cents and starts at 0 for the app user, so it equals the share.
        assertEquals(250, me.balance);
        assertEquals(me.id, server.redPackets.packet(id).grabs.get(0).userId);

        TextView next = detail.findViewById(R.id.next);
        waitFor(() -> detail.getString(R.string.look_red_packet).equals(next.getText().toString()));
        next.performClick();
        ReceiveNormalRedPacketActivity result = next(detail, ReceiveNormalRedPacketActivity.class);
        assertEquals("2.50", ((TextView) result.findViewById(R.id.amount)).getText().toString());
    }

    /**
     * Two lucky shares worth 3.00 in all. Another member grabs one through the API and the app
     * user takes the last, so leftCount is 0 and the two amounts sum to 300.
     */
    @Test
    public void luckyResultListsEveryonesLuck() throws Exception {
        Accounts.User owner = user("13930002005");
        Groups.Group g = group(owner, "拼手气群");
        Accounts.User other = user("13930002006");
        Accounts.User me = me("13930002007");
        join(g, other);
        join(g, me);
        long id = sendPacket(owner, true, "3", 2, "拼手气红包");
        as(other, Url.FIGHT_LUCKY_RED_PACKET, "batchId", "" + id, "channelId", "" + id, "groupId", "" + g.id);

        ReceiveRedChatActivity chat = openChat("拼手气群");
        ReceiveRedGroupChatDetailActivity detail = start(ReceiveRedGroupChatDetailActivity.class, grab(chat, "拼手气红包"));
        RedPackets.Packet p = server.redPackets.packet(id);
        assertEquals(0, p.leftCount);
        assertEquals(300, p.grabs.get(0).amount + p.grabs.get(1).amount);

        TextView next = detail.findViewById(R.id.next);
        waitFor(() -> detail.getString(R.string.look_red_packet).equals(next.getText().toString()));
        next.performClick();
        ReceiveLuckyRedPacketActivity luck = next(detail, ReceiveLuckyRedPacketActivity.class);
        assertFalse(luck.isFinishing());
        // The amount shown is the member's own grab in cents divided by 100 and formatted to two
        // decimals, e.g. 137 → '1.37'.
        assertEquals(String.format("%.2f", p.grabOf(me.id).amount / 100.0),
                ((TextView) luck.findViewById(R.id.amount)).getText().toString());
        android.widget.ListAdapter rows = ((android.widget.ListView) luck.findViewById(R.id.luck_listview)).getAdapter();
        // The luck list fills in after the screen opens, so it is polled until both grabbers are
        // listed.
        until(() -> names(rows).contains(other.nickName) && names(rows).contains(me.nickName));
        View status = luck.findViewById(R.id.red_status);
        // The status line begins with the share count and the total: 2 shares and 3.00.
        assertTrue(((TextView) status).getText().toString().startsWith("2个红包共3.00元"));
    }

    /**
     * The only share is taken before the member opens the chat. Tapping the bubble shows the
     * all-gone popup with come_so_later, and its look_every_luck leads to the luck list with the
     * grabber in it.
     */
    @Test
    public void aLateMemberSeesEveryonesLuckFromTheAllGonePopup() throws Exception {
        Accounts.User owner = user("13930002008");
        Groups.Group g = group(owner, "来晚了群");
        Accounts.User other = user("13930002009");
        Accounts.User me = me("13930002010");
        join(g, other);
        join(g, me);
        long id = sendPacket(owner, true, "1", 1, "一个红包");
        as(other, Url.FIGHT_LUCKY_RED_PACKET, "batchId", "" + id, "channelId", "" + id, "groupId", "" + g.id);

        ReceiveRedChatActivity chat = openChat("来晚了群");
        until(() -> text(chat, "一个红包") != null);
        inRow(text(chat, "一个红包"), R.id.red_envelope_bubble).performClick();
        until(() -> popup() instanceof ReceiveLuckyRedPacketPopupWindow && popup().isShowing());
        assertNotNull(text(popup().getContentView(), chat.getString(R.string.come_so_later)));
        popup().getContentView().findViewById(R.id.look_every_luck).performClick();
        ReceiveLuckyRedPacketActivity luck = next(chat, ReceiveLuckyRedPacketActivity.class);
        assertFalse(luck.isFinishing());
        android.widget.ListAdapter rows = ((android.widget.ListView) luck.findViewById(R.id.luck_listview)).getAdapter();
        until(() -> names(rows).contains(other.nickName));
    }

    /**
     * Four lucky shares. The first grab leads to the detail screen; grabbing the same packet again
     * leads to the luck screen showing the earlier amount, with no second share taken (leftCount
     * stays 3) and no second payout.
     */
    @Test
    public void tappingAGrabbedPacketWithSharesLeftShowsOnesShare() throws Exception {
        Accounts.User owner = user("13930002011");
        Groups.Group g = group(owner, "再点群");
        Accounts.User me = me("13930002012");
        join(g, me);
        long id = sendPacket(owner, true, "4", 4, "四个红包");

        ReceiveRedChatActivity chat = openChat("再点群");
        assertEquals(ReceiveRedGroupChatDetailActivity.class.getName(), grab(chat, "四个红包").getComponent().getClassName());
        // The grab popup must close before the bubble is tapped a second time.
        until(() -> !popup().isShowing());
        // The amount of the first grab is the reference for both the second screen and the
        // balance.
        long got = server.redPackets.packet(id).grabOf(me.id).amount;
        ReceiveLuckyRedPacketActivity luck = start(ReceiveLuckyRedPacketActivity.class, grab(chat, "四个红包"));
        assertFalse(luck.isFinishing());
        assertEquals(String.format("%.2f", got / 100.0), ((TextView) luck.findViewById(R.id.amount)).getText().toString());
        assertEquals(3, server.redPackets.packet(id).leftCount);
        assertEquals(got, me.balance);
    }
}
