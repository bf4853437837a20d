package com.quatanor.tsz.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tszserver.Accounts;

/** Screens started as the system starts them, and what they show. */
public abstract class CoreTestBase extends AppTestBase {

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void freshStack() {
        // The app's activity stack is static: screens of earlier tests must not be its top.
        TszApplication.getInstance().getActivityStack().clear();
    }

    @After
    public void closeScreens() {
        // Destroyed screens cancel their requests, so no answer reaches the next test.
        for (int i = screens.size() - 1; i >= 0; i--) {
            try {
                screens.get(i).destroy();
            } catch (RuntimeException ignored) {
                // already destroyed
            }
        }
        screens.clear();
    }

    /** A user signed in on the server only (another phone). */
    public static Accounts.User user(String phone) throws Exception {
        post(Url.SEND_MOBILE_CODE, "mobileNum", phone, "type", "1");
        post(Url.LOGIN, "phone", phone, "password", server.accounts.lastCode(phone));
        return server.accounts.byPhone(phone);
    }

    /** Posts as u, with u's session. */
    public static JSONObject as(Accounts.User u, String url, String... kv) throws Exception {
        String[] all = new String[kv.length + 4];
        all[0] = "verifyUserId";
        all[1] = String.valueOf(u.id);
        all[2] = "verifyCode";
        all[3] = u.verifyCode;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return post(url, all);
    }

    /** Starts the screen the intent names; one that finishes in onCreate is not resumed, as on a device. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> c = Robolectric.buildActivity(type, intent).create();
            screens.add(c);
            if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
            return c;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return CoreTestBase.<T>launch(intent.setClassName(RuntimeEnvironment.getApplication(), type.getName())).get();
    }

    /** The next screen the app starts (from any of its contexts), letting the clock run until it does. */
    public static Intent started() {
        Intent[] next = new Intent[1];
        waitFor(() -> {
            pass(50);
            return (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
        });
        return next[0];
    }

    /** Waits until the app starts a screen of type, passing over others (e.g. the permission prompt). */
    public static Intent startedOf(Class<?> type) {
        Intent i;
        do {
            i = started();
        } while (i.getComponent() == null || !type.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Waits until the app asks the system for action (another app's screen), passing over its own screens. */
    public static Intent startedFor(String action) {
        Intent i;
        do {
            i = started();
        } while (!action.equals(i.getAction()));
        return i;
    }

    /** Waits until the app starts a screen of type and starts it. */
    public static <T extends Activity> T next(Class<T> type) {
        return CoreTestBase.<T>launch(startedOf(type)).get();
    }

    /** Lets the main looper's clock run on. */
    public static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialog shown last, once one shows. */
    public static Dialog dialog() {
        waitFor(() -> {
            pass(100);
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        return ShadowDialog.getLatestDialog();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first shown text view under root containing s, or null. */
    public static View find(View root, String s) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(s) && root.isShown()) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), s);
                if (v != null) return v;
            }
        }
        return null;
    }
}
