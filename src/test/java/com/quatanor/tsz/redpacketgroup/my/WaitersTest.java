/*
 * Covers a group's waiters from the owner's management screens and from a member's side.
 * managesWaiter takes one waiter through its whole life in order: picked from the members, given a
 * remark and a picture, shown a member's chat, taken off duty, then deleted. Each step waits for
 * the server state before the next, because later steps depend on it. The other tests call
 * endpoints directly or build a single activity with its extras.
 */
package com.quatanor.tsz.redpacketgroup.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.EditActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.GroupWaiterListActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.ManageWaiterActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.WaiterChatListActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.WaiterListActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;

/** Waiters of a store group: add, rename, avatar, chats, off duty, delete; a member writing to one. */
public class WaitersTest extends MyGroupTestBase {

    @Test
    public void managesWaiter() throws Exception {
        Accounts.User owner = me("13940000601");
        Accounts.User staff = user("13940000602"), guest = user("13940000603");
        Groups.Group g = group(owner, staff, guest);
        certified(g);
        MyRedPacketGroupActivity chat = openMyGroup();
        // The waiter list is reached from the store popup, which is present only after this tap.
        chat.findViewById(R.id.my_store_).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.my_waiter).performClick();
        WaiterListActivity list = next(chat, WaiterListActivity.class);
        // The list shows the owner before anyone is added.
        waitFor(() -> text(list, owner.nickName) != null);

        // Several rows share the content_layout id; the one that holds the add text is picked.
        find(list.getWindow().getDecorView(), v -> v.getId() == R.id.content_layout && text(v, "添加客服") != null).performClick();
        // The member picker runs for a result; choosing staff and confirming must reach both the
        // server's waiter set and the list.
        forResult(list, GroupMemberActivity.class, pick -> {
            waitFor(() -> text(pick, staff.nickName) != null);
            inRow(pick.findViewById(R.id.list_view), staff.nickName, R.id.content_layout).performClick();
            text(pick, "确定").performClick();
        });
        waitFor(() -> g.waiters.contains(staff.id) && text(list, staff.nickName) != null);
        // A guest's message to staff gives the waiter's chat list an entry to show later.
        as(guest, Url.SEND_PRIVATE_MSG, "acceptId", "" + staff.id, "groupId", "" + g.id, "isGroup", "1",
                "type", "0", "content", "有包间吗");

        inRow(list.findViewById(R.id.list_view), staff.nickName, R.id.content_layout).performClick();
        // The manage screen is built from the intent the list started, which carries the chosen
        // waiter.
        Intent manageIntent = started(list);
        ManageWaiterActivity manage = start(ManageWaiterActivity.class, manageIntent);
        waitFor(() -> text(manage, staff.nickName) != null);
        manage.findViewById(R.id.remark_layout).performClick();
        forResult(manage, EditActivity.class, edit -> {
            ((EditText) find(edit.getWindow().getDecorView(), v -> v instanceof EditText)).setText("小王");
            text(edit, "保存").performClick();
        });
        pickPicture(manage, manage.findViewById(R.id.head_pic_layout));
        // Both the remark and the uploaded picture must reach the server; the picture counts as
        // uploaded once its path is a URL.
        waitFor(() -> text(manage, "小王") != null && server.myGroup.waiter(g, staff.id).pic.startsWith("http"));
        assertEquals("小王", server.myGroup.waiter(g, staff.id).name);

        manage.findViewById(R.id.waiter_chat_layout).performClick();
        WaiterChatListActivity chats = next(manage, WaiterChatListActivity.class);
        waitFor(() -> text(chats, guest.nickName) != null);

        // This switch takes the waiter off duty, which drops staff from the group's waiter set.
        manage.findViewById(R.id.enable_or_disable_waiter).performClick();
        waitFor(() -> !g.waiters.contains(staff.id));
        android.view.ViewGroup bar = manage.getBaseActionBar();
        // The last child of the action bar opens the menu that holds delete.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.delete_waiter).performClick();
        // Deletion needs confirmation, after which the manage screen finishes.
        tapInDialog(R.id.positive);
        waitFor(manage::isFinishing);
        // Once deleted, staff is unknown to the server as a waiter but stays a member of the
        // group.
        assertFalse(as(owner, Url.WAITER_INFO, "groupId", "" + g.id, "memberId", "" + staff.id).getBoolean("success"));
        assertTrue(g.members.containsKey(staff.id));
    }

    @Test
    public void lastWaiterOnDutyStaysOn() throws Exception {
        Accounts.User owner = user("13940000611");
        Groups.Group g = group(owner);
        // With the owner as the group's only waiter, switching off answers with code 1.
        JSONObject off = as(owner, Url.SWITCH_WAITER, "groupId", "" + g.id, "memberId", "" + owner.id, "isWaiter", "0")
                .getJSONObject("data");
        assertEquals(1, off.getInt("code"));
        // Deleting the only waiter is refused as well.
        assertFalse(as(owner, Url.DELETE_WAITER, "groupId", "" + g.id, "memberId", "" + owner.id).getBoolean("success"));
    }

    @Test
    public void memberWritesToGroupWaiter() throws Exception {
        Accounts.User owner = user("13940000621"), staff = user("13940000622"), other = user("13940000624");
        Accounts.User me = me("13940000623");
        Groups.Group g = group(owner, staff, other, me);
        // Waiters are added as a comma-separated list of ids.
        as(owner, Url.ADD_WAITER, "groupId", "" + g.id, "memberIds", staff.id + "," + other.id);
        // The member's waiter list is opened directly, with the group id as an int extra plus the
        // owner's id and the group name.
        GroupWaiterListActivity waiters = Robolectric.buildActivity(GroupWaiterListActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), GroupWaiterListActivity.class).putExtra("groupId", (int) g.id)
                .putExtra("groupUserId", owner.id).putExtra("groupName", g.brandContent)).setup().get();
        waitFor(() -> text(waiters, staff.nickName) != null);
        row(waiters.findViewById(R.id.list_view), staff.nickName).performClick();
        Intent talk = started(waiters);
        // Tapping a waiter starts a private chat.
        assertEquals(ChatActivity.class.getName(), talk.getComponent().getClassName());
    }
}
