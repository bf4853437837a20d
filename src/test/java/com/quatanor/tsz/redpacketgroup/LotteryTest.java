/*
 * Tests the owner's lottery list screen against lotteries placed straight into the in-memory
 * server, each with a one-hour-ahead or already-passed end time. The screen is opened with the
 * group id as an int extra, and every check waits through until, which runs the main looper 20 ms
 * per poll so rows bind and countdowns tick. The first test checks that a drawn row carries a
 * winner list and that sharing a running one ends in the not-installed toast. The second shortens
 * one countdown to zero, then closes the screen and checks that another countdown no longer
 * changes.
 */
package com.quatanor.tsz.redpacketgroup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.DrawRedPacketModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** The owner's lottery packets: running ones to share on, drawn ones with their winners. */
public class LotteryTest extends RpgTestBase {

    /**
     * Sets the fields directly on the server's lottery rather than going through an app request.
     * The content is the product plus a fixed suffix, which is the exact text the tests search for
     * on screen: "咖啡机" becomes "咖啡机免费送". There is one winner, and endTime in epoch milliseconds is
     * set relative to now by each caller.
     */
    static RedPackets.Lottery lottery(Accounts.User owner, Groups.Group g, String product, long endTime) {
        RedPackets.Lottery l = server.redPackets.createLottery(owner.id, g.id);
        l.title = product;
        l.content = product + "免费送";
        l.winNum = 1;
        l.endTime = endTime;
        return l;
    }

    @Test
    public void ownerSeesRunningAndDrawnLotteriesAndSharesOne() throws Exception {
        Accounts.User owner = me("13930009001");
        Groups.Group g = group(owner, "抽奖群");
        Accounts.User fan = user("13930009002");
        join(g, fan);
        // 3_600_000 ms is one hour ahead, so this one is still running; the next one ended a
        // second ago.
        lottery(owner, g, "咖啡机", System.currentTimeMillis() + 3_600_000);
        RedPackets.Lottery drawn = lottery(owner, g, "电饭煲", System.currentTimeMillis() - 1000);
        // Adds the fan as a partaker of the ended lottery, keyed by and holding the fan's user id.
        drawn.partakers.put(fan.id, fan.id);

        // The group id is narrowed from long to int because the screen reads it under an Integer
        // extra.
        MyDrawRedPacketActivity list = Robolectric.buildActivity(MyDrawRedPacketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDrawRedPacketActivity.class)
                        .putExtra(MyDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, (int) g.id)).setup().get();
        // Waits for both rows to be on screen before looking inside them; inRow then climbs from
        // the text view to find the winner list in that row.
        until(() -> text(list, "咖啡机免费送") != null && text(list, "电饭煲免费送") != null);
        assertNotNull(inRow(text(list, "电饭煲免费送"), R.id.winner_list));

        inRow(text(list, "咖啡机免费送"), R.id.continue_share).performClick();
        // The share popup may show before its content is inflated, so the wait also requires the
        // wx_session view to exist.
        until(() -> popup() != null && popup().isShowing() && popup().getContentView().findViewById(R.id.wx_session) != null);
        popup().getContentView().findViewById(R.id.wx_session).performClick();
        // no WeChat account is bound, and signing in to WeChat finds no WeChat on the phone
        until(() -> list.getString(R.string.not_install_wx).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A running lottery's countdown runs down to 00, and the countdowns stop when the list is closed. */
    @Test
    public void runningLotteriesCountDownToZeroAndStopWithTheList() throws Exception {
        Accounts.User owner = me("13930009011");
        Groups.Group g = group(owner, "倒数群");
        // Two running lotteries: one is forced to zero, and the other serves as a control for the
        // check after the screen is closed.
        lottery(owner, g, "闹钟", System.currentTimeMillis() + 3_600_000);
        lottery(owner, g, "台灯", System.currentTimeMillis() + 3_600_000);

        ActivityController<MyDrawRedPacketActivity> screen = Robolectric.buildActivity(MyDrawRedPacketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyDrawRedPacketActivity.class)
                        .putExtra(MyDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, (int) g.id)).setup();
        MyDrawRedPacketActivity list = screen.get();
        until(() -> text(list, "闹钟免费送") != null && text(list, "台灯免费送") != null);
        // Each row's share button carries that row's model as its tag, so the test holds the same
        // objects the countdown updates.
        DrawRedPacketModel ending = (DrawRedPacketModel) inRow(text(list, "闹钟免费送"), R.id.continue_share).getTag();
        DrawRedPacketModel running = (DrawRedPacketModel) inRow(text(list, "台灯免费送"), R.id.continue_share).getTag();
        ending.setOverTime(2000); // two whole seconds left, as the countdown comes to them
        // Requires the model to have ticked below 2000 and both second digits of that row to read
        // "00" together, so the shown time follows the model.
        until(() -> ending.getOverTime() < 2000
                && "00".equals(((TextView) inRow(text(list, "闹钟免费送"), R.id.second1)).getText() + ""
                        + ((TextView) inRow(text(list, "闹钟免费送"), R.id.second2)).getText()));

        // Closes the screen in lifecycle order, then runs 20 ms of looper time so anything posted
        // during teardown is processed.
        screen.pause().stop().destroy();
        pass(20);
        // Records the control lottery's remaining time and waits 2.5 s of real time while until
        // keeps advancing the looper; an equal value afterwards means no countdown tick touched
        // it.
        long overTime = running.getOverTime(), end = System.currentTimeMillis() + 2500;
        until(() -> System.currentTimeMillis() > end);
        assertEquals(overTime, running.getOverTime());
    }
}
