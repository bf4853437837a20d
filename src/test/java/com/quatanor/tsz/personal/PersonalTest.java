/*
 * Tests another user's profile page from a viewer's side. It covers the page header, the groups it
 * leads to, the album of packets the user grabbed or sent, and the owner's remark, tag and
 * blacklist actions from the action bar menu. Each test seeds users, groups and packets on the
 * server directly, logs in as the viewer, and opens the page through page with the extras a chat
 * or member list would pass. It then waits on both screen text and server state. Results from
 * child screens are handed back by hand, and the local popup and text helpers reach the app-wide
 * latest popup and the whole window.
 */
package com.quatanor.tsz.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.CoreTestBase;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.my.CollectionRedDetailActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.my.DivideGroupLabelActivity;
import com.quatanor.tsz.redpacketgroup.my.RedPacketPhotoAlbumActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Another user's page, their groups, their packets, the viewer's remark and black list. */
public class PersonalTest extends CoreTestBase {

    /** The page as a chat avatar or a member list opens it. */
    static PersonalActivity page(Accounts.User who, long groupId, boolean master) {
        // groupId is cast to fit the int extra. Tests pass 0 when the page is not opened from a
        // group, and pass true for master only in the owner tests.
        return start(PersonalActivity.class, new Intent().putExtra(PersonalActivity.PARAM_PERSONAL_ID_LONG, who.id)
                .putExtra(PersonalActivity.PARAM_GROUP_ID_INT, (int) groupId).putExtra("personalName", who.nickName)
                .putExtra(PersonalActivity.PARAM_GROUPMASTER_BOOLEAN, master));
    }

    /** A paid packet from sender with one share grabbed by each grabber. */
    static RedPackets.Packet packet(Accounts.User sender, String brand, Accounts.User... grabbers) {
        RedPackets.Packet p = server.redPackets.create(sender.id, RedPackets.AD);
        p.brandContent = brand;
        p.content = brand + "的广告";
        // Adds exactly the 500 that the payment takes, so the sender always has the funds.
        sender.balance += 500;
        sender.payPwd = "123456";
        assertEquals(RedPackets.PAID, server.redPackets.pay(p, sender, RedPackets.PAY_BALANCE, "123456", 500, 5));
        // Every grabber must get a share, or the helper fails.
        for (Accounts.User g : grabbers) assertNotNull(server.redPackets.grab(p, g.id, 0));
        return p;
    }

    @Test
    public void profileThenJoinOneOfTheirGroups() throws Exception {
        Accounts.User owner = user("13900000061");
        // Two groups, so the test has to pick the right one by name.
        server.groups.create(owner.id, "面馆群", 1, 289);
        Groups.Group tea = server.groups.create(owner.id, "茶馆群", 1, 289);
        Accounts.User me = server.accounts.byPhone(login("13900000062").phoneNumber);

        PersonalActivity page = page(owner, 0, false);
        // The page fills in after its load, and the nickname shows that the load has arrived.
        waitFor(() -> owner.nickName.equals(text(page, R.id.nick_name)));
        assertEquals(String.valueOf(owner.id), text(page, R.id.tsz_id_num));
        assertTrue(page.getTitle().toString().contains(owner.nickName));
        View groups = page.findViewById(R.id.redpacket_group);
        // The groups row gets its click listener only after the load, and performClick does
        // nothing without one.
        waitFor(groups::hasOnClickListeners);
        groups.performClick();

        AddPersonalGroupActivity pick = next(AddPersonalGroupActivity.class);
        ListView list = pick.findViewById(R.id.list_view);
        waitFor(() -> find(list, "茶馆群") != null);
        View row = find(list, "茶馆群");
        while (row.findViewById(R.id.add_red_packet_group) == null) row = (View) row.getParent();
        row.findViewById(R.id.add_red_packet_group).performClick();
        Intent chat = startedOf(ReceiveRedChatActivity.class);
        // The chat opens with the tea group's model, and the server now counts the viewer as a
        // member.
        assertEquals(tea.id, ((RedPacketGroupModel) chat.getSerializableExtra("redPacketGroupModel")).getId());
        assertTrue(tea.members.containsKey(me.id));
    }

    @Test
    public void theirSentAndGrabbedPackets() throws Exception {
        Accounts.User them = user("13900000071");
        Accounts.User other = user("13900000072");
        // them sends the 面馆 packet, which nobody grabs.
        packet(them, "面馆");
        // them grabs one share of other's 书店 packet.
        packet(other, "书店", them);
        login("13900000073");

        PersonalActivity page = page(them, 0, false);
        waitFor(() -> them.nickName.equals(text(page, R.id.nick_name)));
        page.findViewById(R.id.red_photo_album).performClick();
        RedPacketPhotoAlbumActivity album = next(RedPacketPhotoAlbumActivity.class);
        View root = album.getWindow().getDecorView();
        // Each poll advances the clock 100 ms so loads and posted work go on.
        waitFor(() -> {
            pass(100);
            // The album opens on the packets they grabbed, so 书店 shows first.
            return find(root, "书店") != null;
        });
        // the album's other page: what they sent
        album.findViewById(R.id.consume_title).performClick();
        waitFor(() -> {
            pass(100);
            // 面馆 is the packet they sent.
            return find(root, "面馆") != null;
        });
    }

    /** A finger's tap on one of the packets they grabbed opens that packet. */
    @Test
    public void tapOnAPacketTheyGrabbedOpensIt() throws Exception {
        Accounts.User them = user("13900000074");
        RedPackets.Packet flowers = packet(user("13900000075"), "花店", them);
        login("13900000076");

        PersonalActivity page = page(them, 0, false);
        waitFor(() -> them.nickName.equals(text(page, R.id.nick_name)));
        page.findViewById(R.id.red_photo_album).performClick();
        RedPacketPhotoAlbumActivity album = next(RedPacketPhotoAlbumActivity.class);
        View root = album.getWindow().getDecorView();
        waitFor(() -> {
            pass(100);
            // A height above zero means layout has run, so the coordinates below are real.
            return find(root, "花店") != null && find(root, "花店").getHeight() > 0;
        });
        View row = find(root, "花店");
        while (!(row.getParent() instanceof PersonalXListView)) row = (View) row.getParent();
        View list = (View) row.getParent();
        int[] at = new int[2];
        int[] origin = new int[2];
        row.getLocationOnScreen(at);
        list.getLocationOnScreen(origin);
        // Coordinates are relative to the list. For example, a row at screen y 300 with height
        // 200, under a list at y 100, gives y = 300 − 100 + 100 = 300.
        float x = at[0] - origin[0] + row.getWidth() / 2f;
        float y = at[1] - origin[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // A real down and up through the list's own touch handling, 50 ms apart, so the list's own
        // tap handling decides.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent detail = startedOf(CollectionRedDetailActivity.class);
        // The detail screen receives the packet's id as redPoolId.
        assertEquals(flowers.id, detail.getIntExtra("redPoolId", 0));
    }

    @Test
    public void ownerRemarksAMemberThenBlacklistsThem() throws Exception {
        Accounts.User member = user("13900000081");
        Accounts.User me = server.accounts.byPhone(login("13900000082").phoneNumber);
        Groups.Group g = server.groups.create(me.id, "我的群", 1, 289);
        // The member joins the owner's group through the app's own endpoint.
        as(member, com.quatanor.tsz.constant.Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);

        // from the group's member list
        PersonalActivity page = page(member, g.id, true);
        waitFor(() -> member.nickName.equals(text(page, R.id.nick_name)));
        ViewGroup bar = page.getBaseActionBar();
        // The menu is the action bar's last child, and it must be visible on this owner-opened
        // page.
        View menu = bar.getChildAt(bar.getChildCount() - 1);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        popup().getContentView().findViewById(R.id.remark_username_label).performClick();
        EditRemarkActivity edit = next(EditRemarkActivity.class);
        ((EditText) edit.findViewById(R.id.remark_user_name)).setText("老顾客");
        ViewGroup editBar = edit.getBaseActionBar();
        // The edit bar's last child saves the remark and finishes the screen.
        editBar.getChildAt(editBar.getChildCount() - 1).performClick();
        assertTrue(edit.isFinishing());
        // Robolectric does not deliver results by itself, so the edit screen's own intent is
        // passed as the request.
        shadowOf(page).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The remark replaces the shown name at once, before any save.
        assertEquals("老顾客", text(page, R.id.nick_name));
        // leaving the page saves the remark
        page.findViewById(R.id.back).performClick();
        // The remark reaches the server only once the page is left.
        waitFor(() -> "老顾客".equals(server.personal.remark(me.id, g.id, member.id)));

        PersonalActivity again = page(member, g.id, true);
        waitFor(() -> "老顾客".equals(text(again, R.id.nick_name)));
        ViewGroup bar2 = again.getBaseActionBar();
        bar2.getChildAt(bar2.getChildCount() - 1).performClick();
        popup().getContentView().findViewById(R.id.move_in_blacklist).performClick();
        // Blacklisting asks for confirmation first.
        dialog().findViewById(R.id.positive).performClick();
        waitFor(() -> g.black.contains(member.id));
        // Blacklisting also removes the user from the group's members.
        assertTrue(!g.members.containsKey(member.id));
    }

    /** Leaving a member's page saves their long remark whole, not as the shortened name shown. */
    @Test
    public void leavingAMembersPageKeepsTheirLongRemarkWhole() throws Exception {
        Accounts.User member = user("13900000085");
        Accounts.User me = server.accounts.byPhone(login("13900000086").phoneNumber);
        Groups.Group g = server.groups.create(me.id, "果园群", 1, 289);
        as(member, com.quatanor.tsz.constant.Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);
        String remark = "隔壁水果店老王家的大儿子";
        String[] named = {"userId", "" + member.id, "groupId", "" + g.id, "remarks", remark};
        as(me, com.quatanor.tsz.constant.Url.CHANGE_GROUP_MEMBER_REMARK, named);

        PersonalActivity page = page(member, g.id, true);
        // The 12-character remark is shown as its first 7 characters plus "...".
        waitFor(() -> "隔壁水果店老王...".equals(text(page, R.id.nick_name)));
        // cleared from elsewhere first, so that the save on leaving shows
        named[5] = "";
        // Clears the server's remark, so a non-empty value afterwards can only come from the page.
        as(me, com.quatanor.tsz.constant.Url.CHANGE_GROUP_MEMBER_REMARK, named);
        page.findViewById(R.id.back).performClick();
        waitFor(() -> !server.personal.remark(me.id, g.id, member.id).isEmpty());
        // The whole remark is saved, not the shortened label.
        assertEquals(remark, server.personal.remark(me.id, g.id, member.id));
    }

    /** The owner types a new tag for a member, keeps it with the keyboard's Done key and saves. */
    @Test
    public void ownerTagsAMemberWithATagTypedInTheLabelEditor() throws Exception {
        Accounts.User member = user("13900000083");
        Accounts.User me = server.accounts.byPhone(login("13900000084").phoneNumber);
        Groups.Group g = server.groups.create(me.id, "花园群", 1, 289);
        as(member, com.quatanor.tsz.constant.Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);

        PersonalActivity page = page(member, g.id, true);
        waitFor(() -> member.nickName.equals(text(page, R.id.nick_name)));
        ViewGroup bar = page.getBaseActionBar();
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        popup().getContentView().findViewById(R.id.remark_username_label).performClick();
        EditRemarkActivity edit = next(EditRemarkActivity.class);
        edit.findViewById(R.id.label_name).performClick();
        DivideGroupLabelActivity tags = next(DivideGroupLabelActivity.class);
        EditText field = tags.findViewById(R.id.add_edit);
        field.setText("常客");
        // Done adds the typed tag and empties the field.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("", field.getText().toString());
        ViewGroup tagsBar = tags.getBaseActionBar();
        // Saving finishes the tag screen and sends the tags to the server.
        tagsBar.getChildAt(tagsBar.getChildCount() - 1).performClick();
        assertTrue(tags.isFinishing());
        waitFor(() -> server.myGroup.labelsOf(g.id).stream()
                .anyMatch(l -> "常客".equals(l.name) && l.members.contains(member.id)));
        // The groupLabel text sent back must not contain the text null.
        assertFalse(shadowOf(tags).getResultIntent().getStringExtra("groupLabel").contains("null"));
    }

    /**
     * Waits until the newest popup exists and is showing, then reads it again.
     */
    static PopupWindow popup() {
        waitFor(() -> {
            PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return p != null && p.isShowing();
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String text(PersonalActivity a, int id) {
        // Searches the activity's whole window for the view.
        return CoreTestBase.text(a.getWindow().getDecorView(), id);
    }
}
