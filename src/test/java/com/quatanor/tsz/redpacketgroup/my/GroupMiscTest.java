/*
 * Groups several shorter flows around a red-packet group. These cover the packet buttons in the
 * group chat, the action-bar menu of a member who is a waiter and not the owner, picking one of
 * the owner's groups, and the share-award and album lists. Each test seeds the test server
 * directly, with groups, waiter rights and paid or grabbed packets, and then opens one activity
 * and checks either the intents it starts or what it lists. The lottery packet check also relies
 * on order: it only opens the send screen after certified(g) has run.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Sending packets from the group, the non-owner menu, picking a group, share awards, a person's album. */
public class GroupMiscTest extends MyGroupTestBase {

    @Test
    public void sendsGroupAndLotteryPackets() throws Exception {
        Accounts.User owner = me("13940000801");
        Groups.Group g = group(owner);
        // a touchscreen phone: + opens the bar of packets in a chat that has no messages yet
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        MyRedPacketGroupActivity chat = openMyGroup();
        // + shows the extra bar, and the packet buttons on that bar are then tapped.
        chat.findViewById(R.id.add).performClick();
        assertTrue(chat.findViewById(R.id.extra_bar).isShown());
        chat.findViewById(R.id.send_red_packet).performClick();
        // A chooser dialog appears first; the general group packet choice starts step one with
        // this group's id.
        tapInDialog(R.id.general_group_red);
        Intent general = started(chat);
        assertEquals(SendGroupRedPacketStepOneActivity.class.getName(), general.getComponent().getClassName());
        assertEquals(g.id, general.getIntExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, 0));

        chat.findViewById(R.id.send_draw_red_packet).performClick();
        // An uncertified group gets a prompt instead, and confirming it leads to the auth home.
        tapInDialog(R.id.positive);
        assertEquals(AuthHomeActivity.class.getName(), started(chat).getComponent().getClassName());
        certified(g);
        // Once certified, the same button starts the lottery packet screen directly with no
        // prompt.
        chat.findViewById(R.id.send_draw_red_packet).performClick();
        Intent draw = started(chat);
        assertEquals(SendDrawRedPacketActivity.class.getName(), draw.getComponent().getClassName());
        assertEquals(g.id, draw.getIntExtra(SendDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, 0));
    }

    @Test
    public void waiterRenamesPinsThenLeavesGroup() throws Exception {
        Accounts.User owner = user("13940000811");
        Accounts.User staff = me("13940000812");
        Groups.Group g = group(owner, staff);
        // Makes the member a waiter so that it can open the group through the group list and use
        // its menu.
        as(owner, Url.ADD_WAITER, "groupId", "" + g.id, "memberIds", "" + staff.id);
        MyRedPacketGroupActivity chat = openGroupRow("model.RedPacketGroupModel");
        ViewGroup bar = chat.getBaseActionBar();
        // The last child of the action bar opens the popup menu; each step below opens it again
        // because a pick closes it.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.set_group_remarks).performClick();
        forResult(chat, RedGroupRemarkActivity.class, remark -> {
            ((EditText) remark.findViewById(R.id.remark_group_name)).setText("面馆打工群");
            text(remark, "保存").performClick();
        });
        // The remark is stored on this member's own entry, not on the group, and the chat title
        // then starts with it.
        assertEquals("面馆打工群", g.members.get(staff.id).remarks);
        waitFor(() -> chat.getTitle().toString().startsWith("面馆打工群"));

        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.stick_group).performClick();
        waitFor(() -> g.members.get(staff.id).isTop == 1);

        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.set_group_delete).performClick();
        // Leaving asks for confirmation; afterwards the member is removed from both members and
        // waiters.
        tapInDialog(R.id.positive);
        waitFor(chat::isFinishing);
        assertFalse(g.members.containsKey(staff.id));
        assertFalse(g.waiters.contains(staff.id));
    }

    @Test
    public void picksOneOfMyGroups() throws Exception {
        Accounts.User owner = me("13940000821");
        group(owner);
        // A second group is created straight on the server so the picker lists more than one.
        Groups.Group second = server.groups.create(owner.id, "二店", 1, 289);
        SelectGroupListActivity pick = Robolectric.buildActivity(SelectGroupListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SelectGroupListActivity.class)).setup().get();
        waitFor(() -> text(pick, "二店") != null);
        inRow(pick.findViewById(R.id.list_view), "二店", R.id.content_layout).performClick();
        // Picking a row returns code 200 with the picked group's id as an int extra.
        assertEquals(200, shadowOf(pick).getResultCode());
        assertEquals(second.id, shadowOf(pick).getResultIntent().getIntExtra(SelectGroupListActivity.RESULT_GROUP_ID_INTEGER, 0));
    }

    @Test
    public void listsHeldShareAwards() throws Exception {
        Accounts.User owner = user("13940000831");
        // The pay password set here must match the one given to pay below.
        owner.payPwd = "123456";
        Accounts.User me = me("13940000832");
        Groups.Group g = group(owner, me);
        RedPackets.Packet ad = server.redPackets.create(owner.id, RedPackets.AD);
        ad.groupId = g.id;
        ad.brandContent = "面馆开业";
        ad.content = "转发领红包";
        // Paid from the owner's balance so the ad packet becomes live in the group.
        server.redPackets.pay(ad, owner, RedPackets.PAY_BALANCE, "123456", 300, 3);
        // The user grabs the ad packet through the API, which gives it an award to list.
        as(me, Url.ROB_ADVERTRED_REQUEST, "batchId", "" + ad.id, "groupId", "" + g.id);

        ShareAwardListActivity awards = Robolectric.buildActivity(ShareAwardListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareAwardListActivity.class)
                        .putExtra("groupUserId", owner.id).putExtra("groupId", (int) g.id)).setup().get();
        // The award row shows the packet's brand text and its content.
        waitFor(() -> text(awards, "面馆开业") != null && text(awards, "转发领红包") != null);
    }

    @Test
    public void showsPersonsRedPacketAlbum() throws Exception {
        Accounts.User sender = user("13940000841");
        sender.payPwd = "123456";
        Accounts.User fan = user("13940000842");
        me("13940000843");
        RedPackets.Packet p = server.redPackets.create(sender.id, RedPackets.NORMAL);
        p.brandContent = "周年庆红包";
        server.redPackets.pay(p, sender, RedPackets.PAY_BALANCE, "123456", 200, 2);
        // The fan grabs the packet, so it appears in the fan's album under its brand text.
        server.redPackets.grab(p, fan.id, 0);
        RedPacketPhotoAlbumActivity album = Robolectric.buildActivity(RedPacketPhotoAlbumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RedPacketPhotoAlbumActivity.class)
                        .putExtra("personalId", fan.id).putExtra("userName", fan.nickName)).setup().get();
        // The title is the passed nickname followed by "的相册".
        assertEquals(fan.nickName + "的相册", album.getTitle().toString());
        waitFor(() -> text(album, "周年庆红包") != null);
    }
}
