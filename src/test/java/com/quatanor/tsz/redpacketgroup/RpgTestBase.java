package com.quatanor.tsz.redpacketgroup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.constant.Url;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;

import tszserver.Accounts;
import tszserver.Groups;
import tszserver.RedPackets;

/** Helpers of the group-tab tests: people and groups on the server, packets sent into a feed, screens in turn. */
public abstract class RpgTestBase extends AppTestBase {

    static final String PWD = "123456";

    /** A user who signed in on the server (not in the app), with 100 yuan and a payment password. */
    static Accounts.User user(String phone) throws Exception {
        post(Url.SEND_MOBILE_CODE, "mobileNum", phone, "type", "1");
        post(Url.LOGIN, "phone", phone, "password", server.accounts.lastCode(phone));
        Accounts.User u = server.accounts.byPhone(phone);
        u.balance = 100_00;
        u.payPwd = PWD;
        return u;
    }

    /** Signs phone in to the app and returns the server's user. */
    static Accounts.User me(String phone) throws Exception {
        login(phone);
        return server.accounts.byPhone(phone);
    }

    static Groups.Group group(Accounts.User owner, String name) {
        return server.groups.create(owner.id, name, 1, 289);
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

    static void join(Groups.Group g, Accounts.User u) throws Exception {
        as(u, Url.JOIN_TO_RED_PACKET_GROUP, "groupId", "" + g.id, "groupUserId", "" + g.ownerId);
    }

    /** The owner pays a normal (or lucky) packet from the balance and sends it into their group; its id. */
    static long sendPacket(Accounts.User owner, boolean lucky, String yuan, int count, String title) throws Exception {
        JSONObject paid = as(owner, lucky ? Url.SEND_FIGHT_LUCK_RED : Url.SEND_COMMON_RED, "amount", yuan,
                "redNumber", "" + count, "payType", "3", "payPwd", PWD, "brandContent", title);
        JSONObject data = paid.getJSONObject("data");
        Groups.Group g = null;
        for (Groups.Group x : server.groups.groups.values()) if (x.ownerId == owner.id) g = x;
        as(owner, lucky ? Url.SEND_FIGHT_LUCK_RED1 : Url.SEND_COMMON_RED1, "batchId", data.getString("batchId"),
                "channelId", data.getString("channelId"), "groupId", "" + g.id, "labelId", "0");
        return data.getLong("batchId");
    }

    /** An ad packet the owner paid and posted into g's feed (type 10), as the ad share to a group does. */
    static RedPackets.Packet adPacket(Accounts.User owner, Groups.Group g, String brand, long cents, int count) {
        RedPackets.Packet p = server.redPackets.create(owner.id, RedPackets.AD);
        p.brandContent = brand;
        p.content = brand + "的广告";
        p.extensionUrl = "http://shop.example/" + owner.id;
        p.groupId = g.id;
        p.channelId = p.id;
        server.redPackets.pay(p, owner, RedPackets.PAY_BALANCE, PWD, cents, count);
        server.groups.post(g, 10, brand, p.id, p.channelId, "0");
        return p;
    }

    /** The popup window shown last (the grab popup and the like). */
    static android.widget.PopupWindow popup() {
        return shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The list row view v is in. */
    static View row(View v) {
        while (!(v.getParent() instanceof android.widget.AbsListView)) v = (View) v.getParent();
        return v;
    }

    /** The view with this id in the same list row as view v. */
    static View inRow(View v, int id) {
        for (View p = v; p != null; p = (View) p.getParent()) {
            View found = p.findViewById(id);
            if (found != null) return found;
        }
        return null;
    }

    /** The app's main screen on the group tab (the location permission screen it asks for set aside). */
    static com.quatanor.tsz.main.MainActivity groupTab() {
        com.quatanor.tsz.main.MainActivity main = Robolectric.buildActivity(com.quatanor.tsz.main.MainActivity.class).setup().get();
        pass(300);
        shadowOf(main).getNextStartedActivity();
        main.findViewById(com.quatanor.tsz.R.id.red_packet_group_tab).performClick();
        return main;
    }

    /** A picture (a PNG the size given) uploaded as the app uploads files; its address. */
    static String uploadPng(int w, int h) throws Exception {
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        String boundary = "rpgboundary";
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"type\"\r\n\r\n9\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.png\"\r\nContent-Type: image/png\r\n\r\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        body.write(png.toByteArray());
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(Url.UPLOAD_FILE).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.getOutputStream().write(body.toByteArray());
        String reply = new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        return new JSONObject(reply).getJSONObject("data").getString("url");
    }

    /** The screen a started next, once it has. */
    static Intent started(Activity a) {
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * As started, while the view's animation runs frame by frame on the looper's clock (the grab
     * popup waits for its spinning button to come round before it shows the result).
     */
    static Intent startedSpinning(Activity a, View spinning) {
        Intent[] next = new Intent[1];
        until(() -> {
            spin(spinning);
            return (next[0] = shadowOf(a).getNextStartedActivity()) != null;
        });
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

    /** As waitFor, with the looper's clock running on, so the screens lay out, animate and post their runnables. */
    static void until(java.util.function.BooleanSupplier condition) {
        waitFor(() -> {
            pass(20);
            return condition.getAsBoolean();
        });
    }

    /** Lets the app run for about ms of real time (answers arriving), its clock running on too. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pass(20);
            Thread.sleep(10);
        }
    }

    /** Lets the main looper's clock run on (animations, timers posted to the looper). */
    static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first view under root showing exactly this text, or null. */
    static View text(View root, String s) {
        if (root instanceof TextView && s.equals(((TextView) root).getText().toString()) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = text(g.getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }

    static View text(Activity a, String s) {
        return text(a.getWindow().getDecorView(), s);
    }
}
