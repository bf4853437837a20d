/*
 * Covers the owner's group-info page and the screens it opens: the group name, join approval,
 * logo, store link, category, approving pending members and the black list. Each test builds a
 * group on the test server, opens the info page through openInfo, acts through the UI and then
 * waits until both the server's Groups.Group fields and the views show the change. Child editors
 * are either run through forResult or started by hand, with their result passed back through
 * receiveResult.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;

import org.junit.Test;

import tszserver.Accounts;
import tszserver.Groups;

/** Group info: name, join approval, member grid; new members; the black list. */
public class GroupInfoTest extends MyGroupTestBase {

    /**
     * Opens the info page from the group screen's member entry and returns it once the group name
     * "老弄堂面馆" is shown, which means the info has loaded.
     */
    static MyRedPacketGroupInfoActivity openInfo() {
        MyRedPacketGroupActivity chat = openMyGroup();
        chat.findViewById(R.id.my_red_packet_group_member).performClick();
        MyRedPacketGroupInfoActivity info = next(chat, MyRedPacketGroupInfoActivity.class);
        waitFor(() -> text(info, "老弄堂面馆") != null);
        return info;
    }

    @Test
    public void renamesGroupAndTurnsOnApproval() throws Exception {
        Accounts.User fan = user("13940000102");
        Groups.Group g = group(me("13940000101"), fan);
        MyRedPacketGroupInfoActivity info = openInfo();
        // A group created with one extra member, fan, shows a count of 1, and fan then appears in
        // the member grid.
        assertEquals("全部成员（1）", ((TextView) info.findViewById(R.id.all_member_list)).getText().toString());
        waitFor(() -> text(info.findViewById(R.id.member_list), fan.nickName) != null);

        info.findViewById(R.id.edit_group_name_layout).performClick();
        Intent edit = started(info);
        EditGroupNameActivity editor = start(EditGroupNameActivity.class, edit);
        ((EditText) find(editor.getWindow().getDecorView(), v -> v instanceof EditText)).setText("  面馆  二店 ");
        text(editor, "保存").performClick();
        // Save finishes the editor at once, before any result is delivered.
        assertTrue(editor.isFinishing());
        shadowOf(info).receiveResult(edit, 200, shadowOf(editor).getResultIntent());
        // Worked example: "  面馆  二店 " is saved as "面馆 二店", with the outer spaces trimmed and the
        // inner run collapsed to one space, on both the server and the page.
        waitFor(() -> "面馆 二店".equals(g.brandContent)
                && "面馆 二店".equals(((TextView) info.findViewById(R.id.edit_group_name)).getText().toString()));

        // The approval box starts checked; tapping its row sets isAddAuth to 1 on the server and
        // unchecks it.
        assertTrue(((android.widget.CheckBox) info.findViewById(R.id.add_auth)).isChecked());
        info.findViewById(R.id.add_auth_majia).performClick();
        waitFor(() -> g.isAddAuth == 1 && !((android.widget.CheckBox) info.findViewById(R.id.add_auth)).isChecked());
    }

    @Test
    public void changesLogoStoreLinkAndCategory() throws Exception {
        Groups.Group g = group(me("13940000131"));
        MyRedPacketGroupInfoActivity info = openInfo();
        pickPicture(info, info.findViewById(R.id.edit_group_logo_layout));
        // The picked picture is uploaded, and the logo then points under the server's files/ path.
        waitFor(() -> g.logoUrl.startsWith(server.baseUrl() + "files/"));

        info.findViewById(R.id.edit_store_link_layout).performClick();
        forResult(info, EditStoreLinkActivity.class, link -> {
            ((EditText) find(link.getWindow().getDecorView(), v -> v instanceof EditText)).setText("https://shop.example/noodles");
            text(link, "保存").performClick();
        });
        waitFor(() -> "https://shop.example/noodles".equals(server.myGroup.shopLink(g.id)));

        info.findViewById(R.id.edit_cataglory_layout).performClick();
        forResult(info, SelectCatagloryActivity.class, pick -> {
            waitFor(() -> text(pick, "休闲娱乐") != null);
            text(pick, "休闲娱乐").performClick();
        });
        // Picking "休闲娱乐" stores industryId 2 and shows the name on the info page.
        waitFor(() -> g.industryId == 2 && text(info.findViewById(R.id.cataglory), "休闲娱乐") != null);
    }

    @Test
    public void approvesNewMember() throws Exception {
        Accounts.User owner = me("13940000111");
        Groups.Group g = group(owner);
        // Approval is switched on directly on the server so that the join below is held as pending
        // instead of admitted.
        g.isAddAuth = 1;
        Accounts.User asker = user("13940000112");
        as(asker, Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);
        MyRedPacketGroupInfoActivity info = openInfo();
        info.findViewById(R.id.new_member_list).performClick();
        MyRedPacketGroupNewMemberActivity list = next(info, MyRedPacketGroupNewMemberActivity.class);
        waitFor(() -> text(list, asker.nickName) != null);
        // Taps the first visible accept button; only the asker's request is pending.
        find(list.getWindow().getDecorView(), v -> v.getId() == R.id.accept && v.isShown()).performClick();
        waitFor(() -> g.members.containsKey(asker.id));
        // Accepting moves the asker from pending into members.
        assertFalse(g.pending.containsKey(asker.id));
    }

    @Test
    public void takesMemberOffBlackList() throws Exception {
        Accounts.User troll = user("13940000122");
        Accounts.User owner = me("13940000121");
        Groups.Group g = group(owner, troll);
        // Blacklisting through the API removes the member from the group, as the next line checks.
        as(owner, Url.ADD_OR_REMOVE_BLACK_LIST, "groupId", "" + g.id, "userId", "" + troll.id, "isBlack", "1");
        assertFalse(g.members.containsKey(troll.id));
        MyRedPacketGroupInfoActivity info = openInfo();
        // The black list entry shows its count, 1 here, once loaded.
        waitFor(() -> "黑名单（1）".equals(((TextView) info.findViewById(R.id.black_list)).getText().toString()));
        info.findViewById(R.id.black_list).performClick();
        BlackListActivity list = next(info, BlackListActivity.class);
        waitFor(() -> text(list, troll.nickName) != null);
        find(list.getWindow().getDecorView(), v -> v.getId() == R.id.remove && v.isShown()).performClick();
        // Removal asks for confirmation before the server is called.
        tapInDialog(R.id.positive);
        // Done when the server's black list is empty and the row has left the list.
        waitFor(() -> g.black.isEmpty() && text(list, troll.nickName) == null);
    }
}
