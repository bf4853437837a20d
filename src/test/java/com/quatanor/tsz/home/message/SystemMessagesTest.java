/*
 * Walks through system messages from the home tab. Two messages for the user light the badge, and
 * the list screen shows both. Clicking the one with a link opens the browser screen with that
 * link. A long press on the other, confirmed with the dialog's positive button, deletes it from
 * the list and from the server. Once the list screen finishes and its result is handed back to
 * main, the badge must be hidden.
 */
package com.quatanor.tsz.home.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tszserver.Accounts;
import tszserver.SysMessages;

/** System messages from the home tab: the badge, the list, opening one, deleting one by long press. */
public class SystemMessagesTest extends HomeTestBase {

    /** The row (content layout) showing this title. */
    static View row(MessageActivity a, String title) {
        // Climbs from the title's text view up to its content_layout row. The loop expects such an
        // ancestor to exist.
        View v = text(a, title);
        while (v.getId() != R.id.content_layout) v = (View) v.getParent();
        return v;
    }

    @Test
    public void listOpenAndDeleteThenTheBadgeIsGone() throws Exception {
        Accounts.User me = me("13910000401");
        server.sysMessages.add(me.id, "活动通知", "周末红包雨", "http://127.0.0.1:1/rain");
        SysMessages.Msg old = server.sysMessages.add(me.id, "旧通知", "可以删除", "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = main.findViewById(R.id.message_new);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.message).performClick();
        Intent open = started(main);
        MessageActivity messages = start(MessageActivity.class, open);
        waitFor(() -> text(messages, "活动通知") != null && text(messages, "旧通知") != null);

        row(messages, "活动通知").performClick();
        Intent link = started(messages);
        assertEquals(BrowserActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/rain", link.getStringExtra("link"));

        row(messages, "旧通知").performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The positive button confirms the delete.
        d.findViewById(R.id.positive).performClick();
        waitFor(() -> text(messages, "旧通知") == null);
        // The server must have dropped the very object that add returned.
        assertFalse(server.sysMessages.msgs.contains(old));

        messages.finish();
        // The list screen gives no data back. Main is expected to check the badge again on return.
        shadowOf(main).receiveResult(open, 0, null);
        waitFor(() -> badge.getVisibility() == View.GONE);
    }
}
