package com.quatanor.tsz.home.redpacket.send;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.EditText;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.home.redpacket.SendRedPacketToChooseTypeActivity;
import com.quatanor.tsz.main.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import tszserver.Accounts;
import tszserver.Groups;

/** Helpers of the send tests: a sender with money and a group, the home door, screens started in turn. */
abstract class SendTestBase extends AppTestBase {

    static final String PWD = "123456";

    /** Signs in phone with 100 yuan, a payment password and an own group. */
    static Accounts.User sender(String phone) throws Exception {
        login(phone);
        Accounts.User u = server.accounts.byPhone(phone);
        u.balance = 100_00;
        u.payPwd = PWD;
        server.groups.create(u.id, "群" + phone.substring(7), 0, 0);
        return u;
    }

    /** A user who signs in on phone and joins group g through the server (the app stays signed in as before). */
    static Accounts.User member(String phone, Groups.Group g) throws Exception {
        LoginModel me = TszApplication.getInstance().getLoginModel();
        LoginModel m = login(phone);
        post(Url.JOIN_TO_RED_PACKET_GROUP, "userId", m.id, "verifyCode", m.verifyCode, "groupId", String.valueOf(g.id));
        TszApplication.getInstance().login(me, true);
        return server.accounts.byPhone(phone);
    }

    /** Posts to the server as user u (its own session), as u's app would. */
    static org.json.JSONObject as(Accounts.User u, String url, String... kv) throws Exception {
        String[] all = java.util.Arrays.copyOf(kv, kv.length + 4);
        all[kv.length] = "userId";
        all[kv.length + 1] = String.valueOf(u.id);
        all[kv.length + 2] = "verifyCode";
        all[kv.length + 3] = u.verifyCode;
        return post(url, all);
    }

    /** Taps row position of a list screen's list (the row's content_layout, as a finger would). */
    static void tapRow(android.widget.ListView list, int position) {
        android.view.View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.content_layout).performClick();
    }

    static Groups.Group groupOf(Accounts.User u) {
        for (Groups.Group g : server.groups.groups.values()) if (g.ownerId == u.id) return g;
        return null;
    }

    /** Home > send red packet: the type chooser, as the home tab opens it. */
    static SendRedPacketToChooseTypeActivity chooser() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.send_red_packet_layout).performClick();
        return start(SendRedPacketToChooseTypeActivity.class, started(main));
    }

    /** The next screen a started, once it has (the permission prompt the home tab posts aside). */
    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().equals(PermissionsActivity.class.getName()));
        return next[0];
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + " " + intent.getExtras());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        return start(type, started(from));
    }

    /**
     * A picker that from started for a result runs; its answer (a group it chose by itself when the
     * user has only one) goes back to from.
     */
    static void pickerAnswers(Activity from, Class<? extends Activity> picker) {
        Intent intent = started(from);
        Activity p = start(picker, intent);
        waitFor(p::isFinishing);
        shadowOf(from).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** An app on the device (WeChat com.tencent.mm, QQ com.tencent.mobileqq). */
    static void install(String packageName) {
        PackageInfo app = new PackageInfo();
        app.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
    }

    /**
     * The other app's answer reaches this one: the app's own screen that the SDK starts for it
     * (wxapi.WXEntryActivity, QQShareHelperActivity, WeiboShareHelperActivity...) runs.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<Activity> answerArrives(String screen) throws Exception {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().endsWith(screen));
        return Robolectric.buildActivity((Class<Activity>) Class.forName(next[0].getComponent().getClassName()), next[0]).setup();
    }

    /** Types the payment password into the password dialog now showing. */
    static void typePassword(String pwd) {
        ((EditText) dialog(R.id.pwd_edit).findViewById(R.id.pwd_edit)).setText(pwd);
    }

    /** Types text into a field, focused first as a finger does. */
    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        shadowOf(a).setCurrentFocus(e);
        e.setText(text);
    }

    /** A field of a screen, as it holds it now. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps view id of the dialog showing now. */
    static void tapInDialog(int id) {
        dialog(id).findViewById(id).performClick();
    }

    /** The dialog showing now that holds view id. */
    static Dialog dialog(int id) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A picture file on the device, as the gallery would give it. */
    static String picture(String name) throws Exception {
        File f = File.createTempFile("pic-" + name, ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getAbsolutePath();
    }
}
