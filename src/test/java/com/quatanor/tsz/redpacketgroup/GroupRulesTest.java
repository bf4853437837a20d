/*
 * Checks group rules through the app's API calls and one screen. A group needing approval keeps a
 * join as pending, a blacklisted user can neither join nor grab, a member grabs a share only once,
 * and a message aimed at a label shows only in its members' feeds. The static feed helper reads
 * the texts of a user's feed for a group, in the order the server returns them.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;

/** The rules joining, grabbing and reading a feed rest on. */
public class GroupRulesTest extends RpgTestBase {

    @Test
    public void joiningAGroupThatNeedsApprovalWaitsForTheOwner() throws Exception {
        Accounts.User owner = user("13930011001");
        Groups.Group g = group(owner, "审核加群群");
        // Setting isAddAuth to 1 makes the join a request the owner must approve.
        g.isAddAuth = 1;
        Accounts.User me = me("13930011002");

        MoreRedPacketGroupActivity more = Robolectric.buildActivity(MoreRedPacketGroupActivity.class).setup().get();
        until(() -> text(more, "审核加群群") != null);
        inRow(text(more, "审核加群群"), R.id.add_red_packet_group).performClick();
        // The join lands in pending, not in members, and the row's wait_verify mark becomes
        // visible.
        waitFor(() -> g.pending.containsKey(me.id));
        assertFalse(g.members.containsKey(me.id));
        until(() -> inRow(text(more, "审核加群群"), R.id.wait_verify).isShown());
    }

    @Test
    public void blacklistedUsersCannotJoinAndOnlyMembersGrabOnce() throws Exception {
        Accounts.User owner = user("13930011003");
        Groups.Group g = group(owner, "规则群");
        Accounts.User member = user("13930011004");
        Accounts.User outsider = user("13930011005");
        join(g, member);
        g.black.add(outsider.id);
        // A blacklisted user's join is refused with success false.
        assertFalse(as(outsider, Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id).getBoolean("success"));

        long id = sendPacket(owner, false, "1", 3, "规则红包");
        String[] grab = {"batchId", "" + id, "channelId", "" + id, "groupId", "" + g.id};
        // The first grab answers isRob 0 and pays; a second by the same member answers 2 and pays
        // nothing, so the balance ends at 10000 plus a single 100.
        assertEquals(0, as(member, Url.FIGHT_NORMAL_RED_PARCKET, grab).getJSONObject("data").getInt("isRob"));
        assertEquals(2, as(member, Url.FIGHT_NORMAL_RED_PARCKET, grab).getJSONObject("data").getInt("isRob"));
        // The outsider is not a member and is refused.
        assertFalse(as(outsider, Url.FIGHT_NORMAL_RED_PARCKET, grab).getBoolean("success"));
        assertEquals(100_00 + 1_00, member.balance);
    }

    @Test
    public void aMessageToALabelReachesOnlyItsMembers() throws Exception {
        Accounts.User owner = user("13930011006");
        Groups.Group g = group(owner, "标签群");
        Accounts.User vip = user("13930011007");
        Accounts.User other = user("13930011008");
        join(g, vip);
        join(g, other);
        // The label holds only vip; its id, read from data.id, addresses the first message.
        long label = as(owner, Url.ADD_DIVIDE_GROUP_LABEL, "groupId", "" + g.id, "labelName", "VIP",
                "memberIds", "" + vip.id).getJSONObject("data").getLong("id");
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "VIP专享", "messageType", "0",
                "labelId", "" + label);
        as(owner, Url.SAVE_GROUP_MESSAGE, "groupId", "" + g.id, "groupMessage", "大家好", "messageType", "0");

        // vip gets both messages and other only the unlabelled one; the expected lists also set
        // the order the feed must return.
        assertEquals("[大家好, VIP专享]", feed(vip, g).toString());
        assertEquals("[大家好]", feed(other, g).toString());
    }

    static java.util.List<String> feed(Accounts.User u, Groups.Group g) throws Exception {
        // The messages sit in the data array inside the response's data object.
        JSONArray rows = as(u, Url.GAT_MY_ATTETION_GROUP_MESSAGE, "groupId", "" + g.id).getJSONObject("data").getJSONArray("data");
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < rows.length(); i++) out.add(((JSONObject) rows.get(i)).getString("groupMessage"));
        return out;
    }
}
