/*
 * Checks the group tab as seen without a signed-in user, the list of groups to join, search over
 * joined groups, and the two join paths. A group with no ad leads straight into its chat; a group
 * with an ad packet leads through the owner's ad screen first. Each join is checked through the
 * intent the app starts and the server group's members map.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.more.AddToRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;

/** Browsing the groups of the city, searching, joining straight away or after the owner's ad. */
public class BrowseJoinTest extends RpgTestBase {

    /**
     * No me(...) call is made here, so the tab is seen as a guest. The group made by group() is
     * listed, while the one made by server.groups.create with other arguments is not.
     */
    @Test
    public void guestTabListsGroupsAndShopsOfTheCity() throws Exception {
        Accounts.User owner = user("13930001001");
        group(owner, "弄堂小吃群");
        server.groups.create(owner.id, "北京烤鸭群", 1, 131);

        MainActivity main = groupTab();
        until(() -> text(main, "弄堂小吃群") != null);
        assertNull(text(main, "北京烤鸭群"));

        // the shops of the city nobody opened a group for yet are found by their names
        main.findViewById(R.id.no_login_search_edit).performClick();
        com.quatanor.tsz.redpacketgroup.more.SearchMoreRedPacketGroupActivity search =
                next(main, com.quatanor.tsz.redpacketgroup.more.SearchMoreRedPacketGroupActivity.class);
        EditText edit = search.findViewById(R.id.search_edit);
        // '面馆' matches the shop '老弄堂面馆', which no code in this test creates.
        edit.setText("面馆");
        // The search is triggered through the editor's search action.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> text(search, "老弄堂面馆") != null);
    }

    /**
     * Joining a group without an ad goes straight to its chat and adds the member on the server.
     */
    @Test
    public void moreGroupsJoinOpensTheGroupChat() throws Exception {
        Accounts.User owner = user("13930001002");
        Groups.Group g = group(owner, "加群测试群");
        Accounts.User me = me("13930001003");

        MoreRedPacketGroupActivity more = Robolectric.buildActivity(MoreRedPacketGroupActivity.class).setup().get();
        until(() -> text(more, "加群测试群") != null);
        inRow(text(more, "加群测试群"), R.id.add_red_packet_group).performClick();
        // started(more) reads the intent the list started; its target class shows that the join
        // led to the chat.
        Intent chat = started(more);
        assertEquals(ReceiveRedChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(g.members.containsKey(me.id));
    }

    @Test
    public void searchFindsJoinedGroupsByName() throws Exception {
        Accounts.User owner = user("13930001004");
        Groups.Group tea = group(owner, "搜索茶馆群");
        Groups.Group noodles = group(owner, "搜索面馆群");
        Accounts.User me = me("13930001005");
        join(tea, me);
        join(noodles, me);

        // Both groups are joined, and the keyword matches only one of the two names.
        SearchMyFightRedPacketGroupActivity search = Robolectric.buildActivity(SearchMyFightRedPacketGroupActivity.class).setup().get();
        EditText edit = search.findViewById(R.id.search_edit);
        edit.setText("茶馆");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        until(() -> text(search, "搜索茶馆群") != null);
        assertNull(text(search, "搜索面馆群"));
    }

    /**
     * With an ad packet in the group, the join button leads to the ad screen first. After its
     * countdown, the next button leads into the chat and the member is added.
     */
    @Test
    public void joiningAfterTheOwnersAdCountdown() throws Exception {
        Accounts.User owner = user("13930001006");
        Groups.Group g = group(owner, "广告加群群");
        adPacket(owner, g, "开业大吉", 1000, 10);
        Accounts.User me = me("13930001007");

        MoreRedPacketGroupActivity more = Robolectric.buildActivity(MoreRedPacketGroupActivity.class).setup().get();
        until(() -> text(more, "广告加群群") != null);
        inRow(text(more, "广告加群群"), R.id.add_red_packet_group).performClick();
        AddToRedPacketGroupActivity ad = next(more, AddToRedPacketGroupActivity.class);
        until(() -> text(ad, "开业大吉的广告") != null);
        // pass(6000) lets the countdown run out; the disabled overlay leaving view marks that the
        // next button can be used.
        pass(6000);
        until(() -> ad.findViewById(R.id.next_disable).getVisibility() != android.view.View.VISIBLE);
        ad.findViewById(R.id.next).performClick();
        Intent chat = started(ad);
        assertEquals(ReceiveRedChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(g.members.containsKey(me.id));
    }
}
