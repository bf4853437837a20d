package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import tszserver.Accounts;
import tszserver.Groups;

/** The group tab, signed in (joined groups) and as a guest (groups of the city to browse). */
public class GroupTabTest extends RpgTestBase {

    @Test
    public void signedInTabListsJoinedGroups() throws Exception {
        Accounts.User owner = user("13930000001");
        Groups.Group joined = group(owner, "老街面馆群");
        group(owner, "没加入的群");
        Accounts.User me = me("13930000002");
        join(joined, me);

        MainActivity main = groupTab();
        until(() -> text(main, "老街面馆群") != null);
        assertNull(text(main, "没加入的群"));
    }
}
