/*
 * Covers the record screens under the My tab: lotteries joined, lotteries won, and collected
 * packets, all against the in-process server. lottery and packet build data on the server
 * directly, holding the server's lock. row and holds find list rows by their text among the views
 * on screen, and recordPage picks the LotteryRecordFragment whose "status" argument matches (the
 * tests use 0 for running and 1 for drawn). Each test builds the real activity with Robolectric,
 * waits for its rows, taps buttons, confirms dialogs through confirm(), and then checks both the
 * screen and the server's state. Each test uses its own phone numbers.
 */
package com.quatanor.tsz.my;

import static com.quatanor.tsz.my.MyTabTest.next;
import static com.quatanor.tsz.my.MyTabTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.DrawRedPacketModel;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import tszserver.RedPackets;

/** Lottery records, winning records and my collection. */
public class MyRecordsTest extends AppTestBase {

    /** A lottery by owner that the partakers joined, drawn after endsIn ms (negative: already over). */
    static RedPackets.Lottery lottery(String owner, String product, long endsIn, String... partakers) {
        // Holding the server's lock while building means every field is set before another thread
        // that takes the same lock reads the lottery.
        synchronized (server) {
            RedPackets.Lottery l = server.redPackets.createLottery(server.accounts.byPhone(owner).id, 0);
            l.title = product;
            l.content = product + "一台";
            l.winNum = 1;
            // The end is now plus endsIn; for example -1000 puts it a second in the past, which
            // puts the lottery on the drawn page, and lotteryTime formats the same instant.
            l.endTime = System.currentTimeMillis() + endsIn;
            l.lotteryTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(l.endTime));
            for (String p : partakers) l.partakers.put(server.accounts.byPhone(p).id, 0L);
            // Returned so that a test can adjust it afterwards, as one test does with winNum.
            return l;
        }
    }

    /** The list row (on screen) showing this text, or null. */
    static View row(ListView list, String text) {
        // Only the list's current children are searched, so rows scrolled out of view count as
        // absent.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean holds(View v, String text) {
        // The search is depth first and returns true at the first text view containing text;
        // unlike find, it ignores whether the view is shown.
        if (v instanceof TextView t && t.getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) if (holds(g.getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The records page with this status. */
    static LotteryRecordFragment recordPage(FragmentActivity a, int status) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Pages whose status argument differs are skipped; if none matches, the method throws
            // instead of returning null.
            if (f instanceof LotteryRecordFragment && f.getArguments().getInt("status") == status) {
                return (LotteryRecordFragment) f;
            }
        }
        throw new AssertionError("no page " + status);
    }

    /** The list of the records page with this status. */
    static ListView recordList(FragmentActivity a, int status) {
        // The page's view must already exist, so the activity has to be set up first.
        return recordPage(a, status).getView().findViewById(R.id.list_view);
    }

    /** Taps the positive button of the dialog on top. */
    static void confirm() {
        // Expects the latest dialog to have a positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
    }

    @Test
    public void lotteryRecordsSplitRunningFromDrawnAndDropDeletedOnes() throws Exception {
        String owner = "13950001000", me = "13950001001", other = "13950001002";
        login(owner);
        login(other);
        login(me);
        lottery(owner, "电饭煲", 3_600_000, me);
        // This lottery ended a second ago and has me and another partaker; with winNum set to 0
        // afterwards, its drawn row should hide the lucky mark.
        RedPackets.Lottery lost = lottery(owner, "扫地机", -1000, other, me);
        lost.winNum = 0;
        // setup() takes the screen through create, start and resume, so both pages start loading.
        LotteryRecordActivity a = Robolectric.buildActivity(LotteryRecordActivity.class).setup().get();
        ListView running = recordList(a, 0), drawn = recordList(a, 1);
        waitFor(() -> row(running, "电饭煲一台") != null && row(drawn, "扫地机一台") != null);
        // A lottery that has ended never appears among the running rows.
        assertNull(row(running, "扫地机一台"));
        assertEquals(View.VISIBLE, row(running, "电饭煲一台").findViewById(R.id.over_time_layout).getVisibility());
        assertEquals(View.GONE, row(drawn, "扫地机一台").findViewById(R.id.lucky).getVisibility());

        // Switches to the announced page before its row's delete button is tapped.
        a.findViewById(R.id.announced).performClick();
        row(drawn, "扫地机一台").findViewById(R.id.delete).performClick();
        confirm();
        waitFor(() -> row(drawn, "扫地机一台") == null);
        // The server's drawn list for me is empty, so the delete reached the server and did more
        // than clear the screen.
        assertEquals(0, post(Url.GET_MYLOTTERY_LIST, "userId", "" + server.accounts.byPhone(me).id,
                "verifyCode", server.accounts.byPhone(me).verifyCode, "status", "1")
                .getJSONObject("data").getJSONArray("dataList").length());
    }

    /** A running record whose time runs out says it is being drawn. */
    @Test
    public void runningRecordShowsTheDrawingNoticeWhenItsTimeRunsOut() throws Exception {
        String owner = "13950004000", me = "13950004001";
        login(owner);
        login(me);
        // A four-second lottery, so its time runs out while the test is waiting.
        lottery(owner, "烤面包机", 4000, me);
        LotteryRecordActivity a = Robolectric.buildActivity(LotteryRecordActivity.class).setup().get();
        ListView running = recordList(a, 0);
        waitFor(() -> row(running, "烤面包机一台") != null);
        // The drawing notice has to sit in the same row as the product.
        waitFor(() -> row(running, "烤面包机一台").findViewById(R.id.over_time).isShown()
                && row(running, "正在开奖中") == row(running, "烤面包机一台"));
    }

    /** Leaving the lottery records stops their countdowns. */
    @Test
    public void leavingLotteryRecordsStopsTheirCountdowns() throws Exception {
        String owner = "13950005000", me = "13950005001";
        login(owner);
        login(me);
        lottery(owner, "烤箱", 3_600_000, me);
        ActivityController<LotteryRecordActivity> screen = Robolectric.buildActivity(LotteryRecordActivity.class).setup();
        ListView running = recordList(screen.get(), 0);
        waitFor(() -> row(running, "烤箱一台") != null);
        // Reads the page's private datas list to keep hold of one record after the screen is gone.
        List<DrawRedPacketModel> rows = ReflectionHelpers.getField(recordPage(screen.get(), 0), "datas");
        DrawRedPacketModel record = rows.get(0);

        // Idling the looper after destroy runs any work still posted, so only a countdown that
        // survived destroy could change the record.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // About 2.5 seconds of real time pass; a countdown still running would have changed
        // overTime by then.
        long overTime = record.getOverTime(), end = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(overTime, record.getOverTime());
    }

    @Test
    public void winningRecordsLetTheWinnerComplainAndContactTheOwner() throws Exception {
        String owner = "13950002000", me = "13950002001";
        login(owner);
        login(me);
        // Ended a second ago, with me as the only partaker.
        RedPackets.Lottery won = lottery(owner, "自行车", -1000, me);
        WinningRecordActivity a = Robolectric.buildActivity(WinningRecordActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list_view);
        waitFor(() -> row(list, "自行车一台") != null);
        View r = row(list, "自行车一台");
        // seen: the My tab's win dot goes out
        assertEquals(0, post(Url.MY_REDDOT, "userId", "" + won.winners.get(0), "verifyCode",
                server.accounts.byPhone(me).verifyCode).getJSONObject("data").getInt("winRedDot"));
        // The winning row shows the bottom bar that holds the complaint and contact buttons.
        assertEquals(View.VISIBLE, r.findViewById(R.id.bottom_bar).getVisibility());

        r.findViewById(R.id.complaints).performClick();
        // The complaint dialog is taken to be the one the tap has just shown.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.content)).setText("奖品一直没有发货");
        d.findViewById(R.id.commit).performClick();
        waitFor(() -> a.getString(R.string.complaints_success).equals(ShadowToast.getTextOfLatestToast()));
        // The most recent complaint on the server carries the text that was typed.
        assertEquals("奖品一直没有发货", server.lotteryRecords.complaints.get(server.lotteryRecords.complaints.size() - 1).text());

        r.findViewById(R.id.contact).performClick();
        Intent chat = started(ChatActivity.class);
        // The chat's persionalId extra carries the lottery owner's id.
        assertEquals(won.ownerId, chat.getLongExtra("persionalId", 0));
    }

    @Test
    public void collectionListsSearchesOpensAndDeletesKeptPackets() throws Exception {
        String owner = "13950003000", me = "13950003001";
        login(owner);
        LoginModel m = login(me);
        long coffee = packet(owner, "咖啡馆开业"), books;
        synchronized (server) {
            // a group packet: the server keeps the title that the app sends as brandContent as its title
            RedPackets.Packet g = server.redPackets.create(server.accounts.byPhone(owner).id, RedPackets.LUCKY);
            g.title = "书店促销";
            g.paid = true;
            books = g.id;
        }
        // Both packets are favourited by posting the request directly as me, with my session.
        for (long batchId : new long[]{coffee, books}) {
            post(Url.REDFAV, "userId", m.id, "verifyCode", m.verifyCode, "batchId", "" + batchId);
        }
        RedCollectionActivity a = Robolectric.buildActivity(RedCollectionActivity.class).setup().get();
        ListView list = a.findViewById(R.id.collect_listview);
        waitFor(() -> row(list, "咖啡馆开业") != null && row(list, "书店促销") != null);

        a.findViewById(R.id.search_edit).performClick();
        SearchCollectionActivity search = next(SearchCollectionActivity.class);
        EditText kwd = search.findViewById(R.id.search_edit);
        kwd.setText("书店");
        // Sending the search action here starts the search just as the keyboard's search key
        // would.
        kwd.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView found = search.findViewById(R.id.collect_listview);
        waitFor(() -> row(found, "书店促销") != null);
        // The keyword filters out the other collected packet.
        assertNull(row(found, "咖啡馆开业"));
        assertFalse(row(found, "书店促销").performLongClick()); // nothing to delete from here

        row(list, "书店促销").performClick();
        CollectionRedDetailActivity detail = next(CollectionRedDetailActivity.class);
        // The detail screen gets the packet id as the int extra redPoolId.
        assertEquals(books, detail.getIntent().getIntExtra("redPoolId", 0));
        // The title is loaded from the server, so the test waits for it.
        waitFor(() -> "书店促销".contentEquals(detail.getTitle()));

        // A long press on the collection list, followed by the confirmation, removes the packet.
        row(list, "咖啡馆开业").performLongClick();
        confirm();
        waitFor(() -> row(list, "咖啡馆开业") == null);
        // Only the deleted packet leaves my favourites on the server; the other one stays.
        assertFalse(server.favourites.isFav(Long.parseLong(m.id), coffee));
        assertTrue(server.favourites.isFav(Long.parseLong(m.id), books));
    }

    /** A paid ad red packet by owner. */
    static long packet(String owner, String brand) {
        synchronized (server) {
            // A paid ad packet whose content is built from the brand, under the server's lock like
            // lottery.
            RedPackets.Packet p = server.redPackets.create(server.accounts.byPhone(owner).id, RedPackets.AD);
            p.brandContent = brand;
            p.content = brand + "，扫码领红包";
            p.paid = true;
            return p.id;
        }
    }
}
