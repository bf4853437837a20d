package com.quatanor.tsz.redpacketgroup.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.main.MainActivity;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.MyShop;

/** Helpers of the group-owner tests: people and a group on the server, the owner's screens in turn. */
public abstract class MyGroupTestBase extends AppTestBase {

    /** A user who signed in on the server only, with 100 yuan. */
    static Accounts.User user(String phone) throws Exception {
        post(Url.SEND_MOBILE_CODE, "mobileNum", phone, "type", "1");
        post(Url.LOGIN, "phone", phone, "password", server.accounts.lastCode(phone));
        Accounts.User u = server.accounts.byPhone(phone);
        u.balance = 100_00;
        return u;
    }

    /** Signs phone in to the app; the server's user. */
    static Accounts.User me(String phone) throws Exception {
        login(phone);
        return server.accounts.byPhone(phone);
    }

    /** A group of owner's (in Shanghai) that these users joined. */
    static Groups.Group group(Accounts.User owner, Accounts.User... members) throws Exception {
        Groups.Group g = server.groups.create(owner.id, "老弄堂面馆", 1, 289);
        for (Accounts.User m : members) as(m, Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id);
        return g;
    }

    /** Posts as u, with u's session. */
    static JSONObject as(Accounts.User u, String url, String... kv) throws Exception {
        String[] all = new String[kv.length + 4];
        all[0] = "verifyUserId";
        all[1] = String.valueOf(u.id);
        all[2] = "verifyCode";
        all[3] = u.verifyCode;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return post(url, all);
    }

    /** Makes g a certified entity store, as a store certification does. */
    static void certified(Groups.Group g) {
        g.authType = MyShop.ENTITY_STORE;
        g.isAuth = true;
    }

    /** Group tab > my group: the owner's chat screen of the (only) group the signed-in user owns. */
    static MyRedPacketGroupActivity openMyGroup() {
        return openGroupRow("MyRedGroupAdapter");
    }

    /** Group tab > the first row of the group list the named adapter shows. */
    static MyRedPacketGroupActivity openGroupRow(String adapter) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(300);
        // the start asks for location and storage permissions first
        started(main);
        main.findViewById(R.id.red_packet_group_tab).performClick();
        View[] row = new View[1];
        waitFor(() -> (row[0] = find(main.getWindow().getDecorView(), v -> v.getId() == R.id.content_layout
                && v.isShown() && v.getTag() != null && v.getTag().getClass().getName().contains(adapter))) != null);
        row[0].performClick();
        return next(main, MyRedPacketGroupActivity.class);
    }

    /** Starts what from started for a result, lets act finish it, and hands the result back. */
    static <T extends Activity> void forResult(Activity from, Class<T> type, java.util.function.Consumer<T> act) {
        Intent intent = started(from);
        T screen = start(type, intent);
        act.accept(screen);
        waitFor(screen::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** A picture for an image slot: tap, the gallery option, a photo picked, then cropped. */
    public static void pickPicture(Activity screen, View slot) throws Exception {
        slot.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gallery).performClick();
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Intent pick = started(screen);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("resultData", new ArrayList<>(List.of(photo.getAbsolutePath()))));
        Intent crop = started(screen);
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", new File(crop.getStringExtra("outputPath")));
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
    }

    /** The screen a started next, once it has. */
    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, started(from));
    }

    /** Lets the main looper's clock run on (animations, delays). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static View find(View root, Predicate<View> p) {
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), p);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The view id in the list row that shows text s. */
    static View inRow(View list, String s, int id) {
        View row = row(list, s);
        return row == null ? null : row.findViewById(id);
    }

    /** The list row that shows text s. */
    static View row(View list, String s) {
        ViewGroup rows = (ViewGroup) list;
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (text(rows.getChildAt(i), s) != null) return rows.getChildAt(i);
        }
        return null;
    }

    /** The first shown view whose text contains s, or null. */
    static View text(View root, String s) {
        return find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().contains(s) && v.isShown());
    }

    static View text(Activity a, String s) {
        return text(a.getWindow().getDecorView(), s);
    }

    /** The dialog shown last that holds view id, once it is showing. */
    static Dialog dialog(int id) {
        Dialog[] d = new Dialog[1];
        waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing() && d[0].findViewById(id) != null);
        return d[0];
    }

    /** Taps view id in the dialog that shows it. */
    static void tapInDialog(int id) {
        dialog(id).findViewById(id).performClick();
    }
}
