/*
 * Covers the contacts screen, reached from the group tab's more menu, and the member picker that a
 * private packet's share screen opens. Contacts are drawn from the groups the app user is in,
 * excluding the user, and a keyword narrows them. The member picker returns the chosen member's id
 * to its caller with result code 200, relaying what its own search screen picked.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SharePrivateRedActivity;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.member.SearchGroupMemberActivity;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tszserver.Accounts;
import tszserver.Groups;

/** The address book of everyone in one's groups, and a group's member list with search and picking. */
public class ContactsMembersTest extends RpgTestBase {

    /**
     * The stranger owns a group the user is not in, so is not a contact; the user is not listed
     * among their own contacts.
     */
    @Test
    public void contactsListAndSearchEveryoneInMyGroups() throws Exception {
        Accounts.User owner = user("13930007001");
        Accounts.User other = user("13930007002");
        Accounts.User stranger = user("13930007003");
        Groups.Group g = group(owner, "通讯录群");
        group(stranger, "别人的群");
        join(g, other);
        Accounts.User me = me("13930007004");
        join(g, me);

        MainActivity main = groupTab();
        until(() -> text(main, "通讯录群") != null);
        main.findViewById(R.id.more).performClick();
        until(() -> popup() instanceof MoreMenuPopupWindow && popup().isShowing());
        popup().getContentView().findViewById(R.id.contacts).performClick();
        ContactsActivity contacts = next(main, ContactsActivity.class);
        until(() -> text(contacts, owner.nickName) != null && text(contacts, other.nickName) != null);
        assertNull(text(contacts, stranger.nickName));
        assertNull(text(contacts, me.nickName));

        contacts.findViewById(R.id.search_edit).performClick();
        SearchContactsActivity search = next(contacts, SearchContactsActivity.class);
        ((EditText) search.findViewById(R.id.search_edit)).setText("7002");
        // '7002' is part of other's phone number and of none of the other three, and the list
        // narrows from the typed text alone, with no search action.
        until(() -> text(search, other.nickName) != null);
        assertNull(text(search, owner.nickName));
    }

    /**
     * The owner, as the app user, opens the member list in pick mode, searches for b, confirms the
     * pick, and expects b's id back.
     */
    @Test
    public void ownerPicksTheReceiverOfAPrivatePacketBySearch() throws Exception {
        Accounts.User owner = me("13930007005");
        Groups.Group g = group(owner, "成员群");
        Accounts.User a = user("13930007006");
        Accounts.User b = user("13930007007");
        join(g, a);
        join(g, b);

        // as the private packet's share screen opens it: pick one member (flag 5)
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GroupMemberActivity.class)
                        .putExtra(GroupMemberActivity.PARAM_ACTIVITY_FLAG_INT, 5)
                        .putExtra(GroupMemberActivity.PARAM_GROUP_ID_INTEGER, (int) g.id))
                .setup().get();
        until(() -> text(members, a.nickName) != null && text(members, b.nickName) != null);
        // With a and b joined, the title is expected to show the count 2.
        assertEquals(members.getString(R.string.group_member_, 2), members.getTitle().toString());

        members.findViewById(R.id.search_edit).performClick();
        // The search screen is started from the recorded intent so that its result can later be
        // fed back with that same intent.
        Intent toSearch = started(members);
        SearchGroupMemberActivity search = start(SearchGroupMemberActivity.class, toSearch);
        EditText kwd = search.findViewById(R.id.search_edit);
        kwd.setText("7007");
        kwd.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        until(() -> text(search, b.nickName) != null);
        assertNull(text(search, a.nickName));
        inRow(text(search, b.nickName), R.id.content_layout).performClick();
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Confirming the dialog finishes the search screen with its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertTrue(search.isFinishing());

        // Robolectric does not hand a finished activity's result to its caller on its own, so the
        // search's code and intent are passed to the member list here.
        ShadowActivity shadow = Shadows.shadowOf(members);
        shadow.receiveResult(toSearch, Shadows.shadowOf(search).getResultCode(), Shadows.shadowOf(search).getResultIntent());
        assertTrue(members.isFinishing());
        // The member list passes the pick on and closes: result 200, with b's id under the private
        // packet screen's personal id key.
        assertEquals(200, shadow.getResultCode());
        assertEquals(b.id, shadow.getResultIntent().getLongExtra(SharePrivateRedActivity.PARAM_PERSONAL_ID_LONG, 0));
    }
}
