package com.quatanor.tsz.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.constant.Url;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Helpers of the home tests: people, groups and packets on the server, screens started in turn. */
public abstract class HomeTestBase extends AppTestBase {

    protected static final String PWD = "123456";
    /** The city the location stand-in reports (Shanghai). */
    protected static final long CITY = 289;

    /** A user who signed in on the server (not in the app), with 100 yuan and a payment password. */
    protected static Accounts.User user(String phone) throws Exception {
        post(Url.SEND_MOBILE_CODE, "mobileNum", phone, "type", "1");
        post(Url.LOGIN, "phone", phone, "password", server.accounts.lastCode(phone));
        Accounts.User u = server.accounts.byPhone(phone);
        u.balance = 100_00;
        u.payPwd = PWD;
        return u;
    }

    /** Signs phone in to the app and returns the server's user. */
    protected static Accounts.User me(String phone) throws Exception {
        login(phone);
        return server.accounts.byPhone(phone);
    }

    protected static Groups.Group group(Accounts.User owner, String name) {
        Groups.Group g = server.groups.create(owner.id, name, 1, CITY);
        g.logoUrl = "http://127.0.0.1:1/logo.png";
        return g;
    }

    /** Posts as u, with u's session. */
    protected static JSONObject as(Accounts.User u, String url, String... kv) throws Exception {
        String[] all = new String[kv.length + 4];
        all[0] = "verifyUserId";
        all[1] = String.valueOf(u.id);
        all[2] = "verifyCode";
        all[3] = u.verifyCode;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return post(url, all);
    }

    /** Saves a template of templateType as u; its id. */
    protected static long template(Accounts.User u, int type, String title, long groupId) throws Exception {
        return as(u, Url.SAVE_TEMPLATE_INFO, "templateType", "" + type, "title", title, "brandContent", title,
                "extensionSub", title + "的广告", "picUrls", "http://127.0.0.1:1/" + title + ".png",
                "groupId", "" + groupId).getLong("data");
    }

    /** u pays an ad packet from a new template (balance) and puts all its shares into the city's platform pool. */
    protected static RedPackets.Packet adInPool(Accounts.User u, String brand, String yuan, int count) throws Exception {
        return adInPool(u, brand, yuan, count, CITY);
    }

    protected static RedPackets.Packet adInPool(Accounts.User u, String brand, String yuan, int count, long city) throws Exception {
        long t = template(u, RedPackets.T_AD, brand, 0);
        long id = as(u, Url.APPRENTICE_GET_ORDER, "amount", yuan, "count", "" + count, "payType", "3",
                "payPwd", PWD, "templateId", "" + t, "cityId", "" + city, "door", "1")
                .getJSONObject("data").getLong("redPoolId");
        as(u, Url.SHARE_TO_APP, "redPoolId", "" + id, "count", "" + count, "labelIds", "0", "lvl", "1", "channel", "2");
        return server.redPackets.packet(id);
    }

    /** Opens a grab round now (the timed grab's start times). */
    protected static void roundOpen() {
        System.setProperty("tsz.shootTimes", LocalTime.now().minusSeconds(5).format(DateTimeFormatter.ofPattern("HH:mm:ss")));
    }

    /** The screen a started next, once it has. */
    protected static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        // Main asks for its permissions on every start; that screen is not the one looked for.
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().endsWith("PermissionsActivity"));
        return next[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, started(from));
    }

    /** Lets the main looper's clock run on (animations, timers posted to the looper). */
    protected static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first shown view under root whose text contains s, or null. */
    protected static View text(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = text(g.getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }

    protected static View text(Activity a, String s) {
        return text(a.getWindow().getDecorView(), s);
    }

    /** Whether a row of list (as its adapter draws it) shows this text. */
    protected static boolean rows(ListView list, String name) {
        ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) if (shows(a.getView(i, null, list), name)) return true;
        return false;
    }

    protected static boolean shows(View v, String s) {
        if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), s)) return true;
        }
        return false;
    }
}
