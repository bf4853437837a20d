/*
 * Tests lotteries on the home tab's carousel and on the draw platform screen. lottery saves a
 * lottery template for a group and sends a lottery with one winner, drawn a number of minutes from
 * now. Each joiner then takes part through the partake endpoint. Every test gives its goods names
 * a prefix, so shown and rowOf can pick out this test's rows among any others. The countdown tests
 * set a model's remaining time to two seconds and wait for the shown seconds to reach 00. The sort
 * test reads the order of the lotteries under each tab.
 */
package com.quatanor.tsz.home.drawplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.HomeDrawPlatformAdapter;
import com.quatanor.tsz.home.HomeTestBase;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.DrawRedPacketModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import extra.view.HomeCarouselLayout;
import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Lotteries on the home tab: the carousel and the platform's four sort tabs. */
public class DrawPlatformTest extends HomeTestBase {

    /** owner's group draws one winner in minutes; joiners take part. Its id. */
    static long lottery(Accounts.User owner, Groups.Group g, String goods, int minutes, Accounts.User... joiners) throws Exception {
        long t = template(owner, RedPackets.T_LOTTERY, goods, g.id);
        // The server takes the draw time as a local date-time string, for example 60 minutes after
        // now.
        String at = LocalDateTime.now().plusMinutes(minutes).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        long id = as(owner, Url.SEND_LOTTERY, "groupId", "" + g.id, "templateId", "" + t, "winNum", "1",
                "lotteryTime", at).getLong("data");
        // Each joiner takes part through the owner as the sharing user.
        for (Accounts.User j : joiners) as(j, Url.LOTTERY_PARTAKE, "lotteryId", "" + id, "shareUserId", "" + owner.id);
        return id;
    }

    @Test
    public void carouselShowsARunningLotteryAndOpensIt() throws Exception {
        Accounts.User owner = user("13910000201");
        long id = lottery(owner, group(owner, "抽奖茶社"), "紫砂壶", 60, user("13910000202"), user("13910000203"));
        me("13910000204");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(main, "抽奖茶社") != null);
        // The carousel card is two levels above the group name's text view.
        View card = (View) text(main, "抽奖茶社").getParent().getParent();
        // One winner to draw and two joiners so far, written with two spaces between them.
        assertTrue(shows(card, "抽取1人  2人已参与"));
        card.performClick();
        // The lottery id reaches the preview screen as an int extra.
        assertEquals(id, next(main, PreviewDrawRedPacketActivity.class).getIntent()
                .getIntExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, 0));
    }

    /** The carousel's countdown of a lottery in its last two seconds runs down to 00. */
    @Test
    public void carouselCountdownRunsDownToZero() throws Exception {
        Accounts.User owner = user("13910000221");
        lottery(owner, group(owner, "倒数茶社"), "铁观音", 60);
        me("13910000222");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeDrawPlatformAdapter carousel = (HomeDrawPlatformAdapter) ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter();
        // The adapter keeps its lotteries and pages in two lists that run in parallel, both read
        // by reflection.
        List<DrawRedPacketModel> draws = ReflectionHelpers.getField(carousel, "topDrawList");
        List<HomeCarouselLayout> pages = ReflectionHelpers.getField(carousel, "viewList");
        waitFor(() -> !draws.isEmpty());
        DrawRedPacketModel draw = draws.stream().filter(d -> "倒数茶社".equals(d.getGroupName())).findFirst().get();
        HomeCarouselLayout page = pages.get(draws.indexOf(draw));
        draw.setOverTime(2000); // two whole seconds left, as the countdown comes to them
        // overTime dropping below 2000 shows the countdown has ticked, and 00 in both seconds
        // digits shows it reached zero.
        waitFor(() -> draw.getOverTime() < 2000
                && "00".equals(page.second1View.getText() + "" + page.second2View.getText()));
    }

    /** A platform row's countdown in its last two seconds runs down to 00. */
    @Test
    public void platformCountdownRunsDownToZero() throws Exception {
        Accounts.User owner = user("13910000241");
        lottery(owner, group(owner, "秒表群"), "秒X", 60);
        me("13910000242");

        TszDrawPlatformActivity a = Robolectric.buildActivity(TszDrawPlatformActivity.class).setup().get();
        // Wait until exactly this test's lottery is listed, which also makes sure rowOf below
        // finds a row.
        waitFor(() -> shown(a, "秒").equals(List.of("X")));
        ListView list = a.findViewById(R.id.list_view);
        ListAdapter rows = list.getAdapter();
        // rowOf has no bound of its own and relies on the wait above.
        int row = rowOf(rows, "秒");
        DrawRedPacketModel draw = (DrawRedPacketModel) rows.getItem(row);
        draw.setOverTime(2000); // two whole seconds left, as the countdown comes to them
        waitFor(() -> {
            // A fresh view on each try, so the adapter's current binding of the row is read.
            View v = rows.getView(row, null, list);
            return draw.getOverTime() < 2000 && "00".equals(((TextView) v.findViewById(R.id.second1)).getText() + ""
                    + ((TextView) v.findViewById(R.id.second2)).getText());
        });
    }

    /** The goods of this test's lotteries as the list shows them, in order. */
    static List<String> shown(TszDrawPlatformActivity a, String mark) {
        ListView list = a.findViewById(R.id.list_view);
        ListAdapter ad = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            Object o = ad.getItem(i);
            if (o instanceof DrawRedPacketModel && ((DrawRedPacketModel) o).getProductSub().startsWith(mark)) {
                // Takes the one character after the prefix. For example, 排A gives A.
                out.add(((DrawRedPacketModel) o).getProductSub().substring(mark.length(), mark.length() + 1));
            }
        }
        return out;
    }

    /** Where the list holds this test's lottery. */
    static int rowOf(ListAdapter rows, String mark) {
        int at = 0;
        while (!(rows.getItem(at) instanceof DrawRedPacketModel d && d.getProductSub().startsWith(mark))) at++;
        return at;
    }

    static void tab(TszDrawPlatformActivity a, int id, String mark, String order) {
        a.findViewById(id).performClick();
        // The click reloads the list, so the wait lasts until the order under the new tab is
        // shown.
        waitFor(() -> String.join("", shown(a, mark)).equals(order));
    }

    @Test
    public void platformTabsSortTheLotteries() throws Exception {
        Accounts.User owner = user("13910000211");
        Groups.Group g = group(owner, "平台群");
        Accounts.User j1 = user("13910000212"), j2 = user("13910000213");
        // A: 30 minutes left, 1 joiner. B: 90 minutes, 2 joiners. C: 60 minutes, none. D: 60
        // minutes, 1 joiner.
        lottery(owner, g, "排A", 30, j1);
        lottery(owner, g, "排B", 90, j1, j2);
        lottery(owner, g, "排C", 60);
        long d = lottery(owner, g, "排D", 60, j2);
        // D's end time is moved a second into the past so that it counts as already drawn.
        server.redPackets.lottery(d).endTime = System.currentTimeMillis() - 1000;
        me("13910000214");

        TszDrawPlatformActivity a = Robolectric.buildActivity(TszDrawPlatformActivity.class).setup().get();
        // The default tab orders by joiners: B (2), A (1), C (0). D has ended and is not listed.
        waitFor(() -> String.join("", shown(a, "排")).equals("BAC"));
        // By time left: A (30), C (60), B (90).
        tab(a, R.id.now_announce_layout, "排", "ACB");
        // Newest first: C was sent after B, which was sent after A.
        tab(a, R.id.newest_release_layout, "排", "CBA");
        // Only the lottery that has ended appears under the announced tab.
        tab(a, R.id.announced_layout, "排", "D");
    }

    /** Switching the platform's tab stops the countdowns of the list it leaves. */
    @Test
    public void switchingTabsStopsTheLeftListsCountdowns() throws Exception {
        Accounts.User owner = user("13910000231");
        lottery(owner, group(owner, "换页群"), "换X", 60);
        me("13910000232");

        TszDrawPlatformActivity a = Robolectric.buildActivity(TszDrawPlatformActivity.class).setup().get();
        waitFor(() -> shown(a, "换").equals(List.of("X")));
        ListAdapter rows = ((ListView) a.findViewById(R.id.list_view)).getAdapter();
        DrawRedPacketModel left = (DrawRedPacketModel) rows.getItem(rowOf(rows, "换"));
        tab(a, R.id.now_announce_layout, "换", "X");
        // The remaining time is recorded, together with a wall-clock moment 2.5 seconds later.
        long overTime = left.getOverTime(), end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        // If the value is unchanged after more than two seconds, the left list's countdown no
        // longer ticks.
        assertEquals(overTime, left.getOverTime());
    }
}
