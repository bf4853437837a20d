/*
 * Checks the home tab's header and its polling against the test server. The first test sets up the
 * data on the server: a paid ad packet and a system message. It then starts the main screen and
 * waits for three things: the new-message badge, the sent-packet counter and the grab-count text.
 * The second test checks that the home fragment's refresh handler has no polling message queued
 * once the activity is paused, stopped and destroyed. Each check waits with waitFor, because the
 * screen fills in asynchronously.
 */
package com.quatanor.tsz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.GetRedEnvelopesNewActivity;
import com.quatanor.tsz.home.redpacket.ReceiveRedEnvelopeActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.util.TextFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tszserver.Accounts;
import tszserver.RedPackets;

/** The home tab's header: new-message badge, sent-packet counter, the timed grab's count. */
public class HomeTabTest extends HomeTestBase {

    @Test
    public void headerShowsBadgeCounterAndGrabbers() throws Exception {
        Accounts.User sender = user("13910000001");
        adInPool(sender, "面馆", "3", 3);
        Accounts.User me = me("13910000002");
        server.sysMessages.add(me.id, "欢迎", "欢迎使用", "");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = main.findViewById(R.id.message_new);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        long sent = 0;
        // The expected counter is the sum of share counts over every paid packet on the server. If
        // the ad above is the only paid packet, this gives 3.
        for (var p : server.redPackets.packets.values()) if (p.paid) sent += p.count;
        String shown = String.valueOf(sent);
        // The counter view keeps its value in a field named data, which is read by reflection
        // instead of from text.
        waitFor(() -> shown.equals(ReflectionHelpers.getField(main.findViewById(R.id.red_number), "data")));
        TextView grabbers = main.findViewById(R.id.grab_cash_red_packet_number);
        // Only the form of the text is checked, because the number is not fixed by this test.
        waitFor(() -> grabbers.getText().toString().matches("已有\\d+人抢到现金红包"));
    }

    @Test
    public void leavingHomeStopsThePolling() throws Exception {
        me("13910000021");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Handler poll = ReflectionHelpers.getField(ReflectionHelpers.getField(c.get(), "homeFragment"), "refreshHandler");
        // Waiting for message 200 on the refresh handler proves that polling has started before
        // the teardown, so the final assert means something.
        waitFor(() -> poll.hasMessages(200));
        c.pause().stop().destroy();
        // After destroy, no poll may still be queued, or the fragment would keep polling with no
        // screen.
        assertFalse(poll.hasMessages(200));
    }
}
