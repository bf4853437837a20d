/*
 * Checks the rules of the timed grab from a city's pool, first on the server and then on the home
 * tab. grab posts a grab request for a city as a given user. Going by the asserts, the isGrab
 * field reads 0 when a share is taken and 1 when the same user tries again. It reads 2 for the
 * packet's own sender and once the pool is empty. The two screen tests cover the time before a
 * round, which sets the round two hours ahead and checks the home tab's times and prompt, and a
 * guest pressing the grab button while a round is open.
 */
package com.quatanor.tsz.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.PopupWindow;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import tszserver.Accounts;
import tszserver.RedPackets;

/** The rules of the timed grab from the platform pool, and the home tab before a round opens. */
public class TimedGrabRulesTest extends HomeTestBase {

    static JSONObject grab(Accounts.User u, long city) throws Exception {
        return as(u, Url.FIGHT_OR_GET_PACKET, "cityId", "" + city);
    }

    @Test
    public void sharesAreOneEachNeverOwnAndAddUpToTheAmount() throws Exception {
        // A city apart from CITY, so the grabs here meet only this test's packet.
        long chengdu = 75;
        roundOpen();
        Accounts.User sender = user("13910000801");
        RedPackets.Packet p = adInPool(sender, "规则", "1", 3, chengdu);
        // The sender cannot take a share of their own packet.
        assertEquals(2, grab(sender, chengdu).getJSONObject("data").getInt("isGrab"));

        long sum = 0;
        for (int i = 2; i <= 4; i++) {
            Accounts.User u = user("1391000080" + i);
            JSONObject got = grab(u, chengdu).getJSONObject("data");
            assertEquals(0, got.getInt("isGrab"));
            // redAmount is in yuan, and rounding to cents avoids floating error. For example, 0.33
            // becomes 33.
            long cents = Math.round(got.getDouble("redAmount") * 100);
            assertTrue(cents > 0);
            // user() sets each balance to 100_00 cents, so the rise in balance must equal the
            // share.
            assertEquals(cents, u.balance - 100_00);
            assertEquals(1, grab(u, chengdu).getJSONObject("data").getInt("isGrab"));
            sum += cents;
        }
        // 1 yuan over 3 shares must add up to exactly 100 cents, with nothing lost to rounding.
        assertEquals(100, sum);
        assertEquals(0, p.left);
        // A fourth grabber finds the pool empty.
        assertEquals(2, grab(user("13910000805"), chengdu).getJSONObject("data").getInt("isGrab"));
    }

    @Test
    public void beforeTheRoundHomeShowsTheTimesAndGrabsNothing() throws Exception {
        // The round opens two hours from now. The home tab shows only the HH:mm part of this time.
        String later = LocalTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("HH:mm:ss"));
        System.setProperty("tsz.shootTimes", later);
        Accounts.User me = me("13910000811");
        // Outside a round, the request fails outright.
        assertFalse(grab(me, CITY).getBoolean("success"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, "今日开抢时间：" + later.substring(0, 5)) != null);
        main.findViewById(R.id.fight).performClick();
        // The prompt is found as the latest popup window the application showed.
        PopupWindow prompt = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.fight_red_packet_prompt_hint3),
                ((android.widget.TextView) prompt.getContentView().findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void aGuestIsSentToSignInAndNothingSpins() throws Exception {
        roundOpen();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.over_time_layout).isShown());
        main.findViewById(R.id.fight).performClick();
        Intent next;
        // Main may start other screens first, so started intents are drained until the login
        // screen appears.
        do next = started(main); while (!LoginActivity.class.getName().equals(next.getComponent().getClassName()));
        // After a second of looper time the button must still be enabled, which means no spin
        // began for the guest.
        pass(1000);
        assertTrue(main.findViewById(R.id.fight).isEnabled());
    }
}
