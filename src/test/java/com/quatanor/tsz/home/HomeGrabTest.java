package com.quatanor.tsz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.util.ReflectionHelpers;

import tszserver.Accounts;
import tszserver.RedPackets;

/** The home tab's grab, in a JVM of its own: it needs the city's pool to itself. */
public class HomeGrabTest extends HomeTestBase {

    @Test
    public void grabFromHomeThenKeepTheAd() throws Exception {
        roundOpen();
        Accounts.User sender = user("13910000011");
        adInPool(sender, "茶馆", "1", 1);
        Accounts.User me = me("13910000012");
        long before = me.balance;

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.over_time_layout).isShown());
        fight(main);
        GetRedEnvelopesNewActivity ad = next(main, GetRedEnvelopesNewActivity.class);
        // one share of one pool packet, credited to the balance
        RedPackets.Grab grab = null;
        RedPackets.Packet from = null;
        for (RedPackets.Packet q : server.redPackets.packets.values()) {
            if (q.grabOf(me.id) != null) {
                assertNull(grab);
                grab = q.grabOf(me.id);
                from = q;
            }
        }
        assertEquals(before + grab.amount, me.balance);
        // a second try in the same round only tells so
        fight(main);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HomeFragment).findFirst().get();
        PopupWindow w = ReflectionHelpers.getField(home, "fightRedPacketPromptPopupWindow");
        assertTrue(w.isShowing());

        ad.findViewById(R.id.collection_layout).performClick();
        long kept = from.id;
        waitFor(() -> server.favourites.isFav(me.id, kept));
        waitFor(() -> ad.findViewById(R.id.next_disable).getVisibility() == View.GONE);
        ad.findViewById(R.id.next).performClick();
        ReceiveRedEnvelopeActivity got = next(ad, ReceiveRedEnvelopeActivity.class);
        assertEquals(TextFormat.formatMoney(grab.amount / 100.0), ((TextView) got.findViewById(R.id.amout)).getText().toString());
    }

    /** Taps the grab button and lets it spin until the answer is handled (the button is enabled again). */
    private static void fight(MainActivity main) {
        View fight = main.findViewById(R.id.fight);
        fight.performClick();
        waitFor(() -> {
            pass(300);
            spin(fight);
            return fight.isEnabled();
        });
    }

}
