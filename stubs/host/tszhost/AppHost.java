package tszhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tszserver.TszServer;

/**
 * Runs the app by hand: starts the stand-in server, then the app under Robolectric from its
 * launcher activity, shows the current screen as text and takes commands from stdin:
 * tap <id|text>, type <id> <text>, back, wait <ms>, png <file>, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) throws Exception {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        System.out.println("server " + TszServer.shared().baseUrl());
        Result result = JUnitCore.runClasses(AppHost.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** A started activity, the intent that started it and the activity that started it. */
    private static class Screen {
        final ActivityController<? extends Activity> c;
        final Intent intent;
        final Activity parent;
        boolean resumed = true;

        Screen(ActivityController<? extends Activity> c, Intent intent, Activity parent) {
            this.c = c;
            this.intent = intent;
            this.parent = parent;
        }

        void leave() {
            if (resumed) c.pause().stop();
            resumed = false;
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    private String lastToast;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The person at the device grants what the app asks for.
        String[] perms = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        if (perms != null) shadowOf(app).grantPermissions(perms);
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(3000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            long ms = 500;
            try {
                switch (w[0]) {
                    case "tap" -> tap(find(line.trim().substring(3).trim()));
                    case "type" -> ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                    case "back" -> back();
                    case "wait" -> ms = Long.parseLong(w[1]);
                    case "png" -> png(w[1]);
                    case "quit" -> {
                        return;
                    }
                    default -> System.out.println("commands: tap <id|text>, type <id> <text>, back, wait <ms>, png <file>, quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            idle(ms);
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Lets time pass (real and looper time together), following the activities the app starts and finishes. */
    private void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            follow();
        }
        show();
    }

    private void follow() throws Exception {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.c.get().isFinishing()) continue;
            stack.remove(i);
            s.leave();
            s.c.destroy();
            if (s.parent != null && !s.parent.isDestroyed()) {
                try {
                    shadowOf(s.parent).receiveResult(s.intent, shadowOf(s.c.get()).getResultCode(), shadowOf(s.c.get()).getResultIntent());
                } catch (RuntimeException notForResult) {
                    // started without a request code
                }
            }
        }
        if (!stack.isEmpty() && !stack.get(stack.size() - 1).resumed) {
            stack.get(stack.size() - 1).c.restart().start().resume();
            stack.get(stack.size() - 1).resumed = true;
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        if (intent.getComponent() == null) {
            System.out.println("(leaves the app: " + intent + ")");
            return;
        }
        Activity parent = top();
        if (parent != null) stack.get(stack.size() - 1).leave();
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
        Screen s = new Screen(c, intent, parent);
        // As on a device: a screen that finishes in onCreate is never started or resumed.
        if (c.get().isFinishing()) s.resumed = false;
        else c.start().postCreate(null).resume().visible();
        stack.add(s);
    }

    /** The top activity's window, then the dialogs and popups shown over it. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        if (top() != null) out.add(top().getWindow().getDecorView());
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            boolean activityWindow = false;
            for (Screen s : stack) activityWindow |= s.c.get().getWindow().getDecorView() == v;
            if (!activityWindow && v.isShown()) out.add(v);
        }
        return out;
    }

    private void show() {
        StringBuilder sb = new StringBuilder("== " + (top() == null ? "(no activity)" : top().getClass().getName()) + "\n");
        for (View w : windows()) dump(w, sb);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) sb.append("toast: ").append(toast).append('\n');
        lastToast = toast;
        System.out.print(sb);
    }

    private static String id(View v) {
        try {
            return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void dump(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = id(v) == null ? "" : "#" + id(v) + " ";
        if (v instanceof EditText e) {
            sb.append("field ").append(id).append('"').append(e.getText()).append("\" (").append(e.getHint()).append(")\n");
        } else if (v instanceof TextView t && t.getText().length() > 0) {
            sb.append(v.isClickable() ? "button " : "text ").append(id).append(t.getText()).append('\n');
        } else if (v.isClickable() && !id.isEmpty() && !(v instanceof AdapterView)) {
            sb.append("button ").append(id).append('\n');
        }
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
        }
    }

    /** A shown view by id, else by its text, else by part of its text; overlays first. */
    private View find(String key) {
        List<View> wins = windows();
        for (int pass = 0; pass < 3; pass++) {
            for (int i = wins.size() - 1; i >= 0; i--) {
                View v = find(wins.get(i), key, pass);
                if (v != null) return v;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private static View find(View v, String key, int pass) {
        if (v.getVisibility() != View.VISIBLE) return null;
        String text = v instanceof TextView t ? t.getText().toString() : null;
        if (pass == 0 ? key.equals(id(v)) : text != null && (pass == 1 ? text.equals(key) : text.contains(key))) return v;
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), key, pass);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable ancestor; a list row gets an item click. */
    private static void tap(View v) {
        for (View x = v; x != null; x = x.getParent() instanceof View p ? p : null) {
            if (x.isClickable()) {
                x.performClick();
                return;
            }
            if (x.getParent() instanceof AdapterView<?> list) {
                int pos = list.getPositionForView(x);
                list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        v.performClick();
    }

    /** Back closes the popup or dialog shown, else goes back in the top activity. */
    private void back() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Dialog d = ShadowDialog.getLatestDialog();
        if (p != null && p.isShowing()) {
            p.dismiss();
        } else if (d != null && d.isShowing()) {
            d.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
    }

    /** The screen as a PNG: the activity, with dialogs and popups drawn centred over it. */
    private void png(String file) throws Exception {
        View d = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        for (View w : windows()) {
            c.save();
            c.translate((d.getWidth() - w.getWidth()) / 2f, (d.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
            c.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + file);
    }
}
