package tszhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.BufferedReader;
import java.io.File;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tszserver.TszServer;

/**
 * Runs the app by hand: starts the stand-in server, then the app under Robolectric from its
 * launcher activity, shows the current screen as text and takes commands from stdin:
 * tap <id|text>, hold <id|text>, type <id> <text>, enter <id>, back, wait <ms>, png <file>, quit.
 * A view is named by id, text or hint, name#2 for the second of that name, @3 for the third
 * unnamed button, list row or field as listed.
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
        // A touchscreen phone, with a few photos in its gallery.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        photos();
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        idle(3000);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" ", 3);
            long ms = 500;
            try {
                switch (w[0]) {
                    case "tap", "hold" -> touch(find(line.trim().substring(w[0].length()).trim()), w[0].equals("hold"));
                    case "type" -> {
                        EditText f = (EditText) find(w[1]);
                        f.requestFocus();
                        f.setText(w.length > 2 ? w[2] : "");
                    }
                    case "enter" -> {
                        TextView f = (TextView) find(w[1]);
                        f.onEditorAction(f.getImeOptions() & EditorInfo.IME_MASK_ACTION);
                    }
                    case "back" -> back();
                    case "wait" -> ms = Long.parseLong(w[1]);
                    case "png" -> png(w[1]);
                    case "quit" -> {
                        return;
                    }
                    default -> System.out.println("commands: tap <id|text>, hold <id|text>, type <id> <text>, enter <id>, back, wait <ms>, png <file>, quit");
                }
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            idle(ms);
        }
    }

    /** Three plain photos in the pictures folder, answered to MediaStore's image queries. */
    private static void photos() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        List<String> paths = new ArrayList<>();
        for (int colour : new int[] {Color.RED, Color.GREEN, Color.BLUE}) {
            File f = new File(dir, "IMG_" + (paths.size() + 1) + ".jpg");
            Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            b.eraseColor(colour);
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            paths.add(f.getAbsolutePath());
        }
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) return null;
                MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                for (String p : paths) c.addRow(new Object[] {p});
                return c;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).c.get();
    }

    /** Lets time pass (real and looper time together), following the activities the app starts and finishes. */
    private void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (View w : windows()) turn(w);
            Thread.sleep(50);
            follow();
        }
        show();
    }

    /** Keeps endless view animations turning, as a phone's screen does (Robolectric plays one turn of them). */
    private static void turn(View v) {
        Animation a = v.getAnimation();
        if (a != null && a.getRepeatCount() == Animation.INFINITE && !a.hasEnded()) {
            a.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) turn(g.getChildAt(i));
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
        else {
            c.start().postCreate(null).resume().visible();
            // Robolectric's Activity.getCurrentFocus() answers what it was told: tell it the window's focus.
            View decor = c.get().getWindow().getDecorView();
            shadowOf(c.get()).setCurrentFocus(decor.findFocus());
            decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(c.get()).setCurrentFocus(now));
        }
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
        List<View> unnamed = new ArrayList<>();
        for (View w : windows()) dump(w, sb, unnamed);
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

    /** Writes the shown views; buttons, rows and fields with neither id nor text get a number (@n) in unnamed. */
    private static void dump(View v, StringBuilder sb, List<View> unnamed) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = id(v) == null ? "" : "#" + id(v) + " ";
        // a list row takes a tap as a button does
        boolean tappable = (v.isClickable() || v.getParent() instanceof AdapterView) && !(v instanceof AdapterView);
        if (id.isEmpty() && (v instanceof EditText || tappable && !hasText(v) && v.getHeight() > 0)) {
            unnamed.add(v);
            id = "@" + unnamed.size() + " ";
        }
        if (v instanceof EditText e) {
            sb.append("field ").append(id).append('"').append(e.getText()).append("\" (").append(e.getHint()).append(")\n");
        } else if (v instanceof TextView t && t.getText().length() > 0) {
            sb.append(v.isClickable() ? "button " : "text ").append(id).append(t.getText()).append('\n');
        } else if (tappable && !id.isEmpty()) {
            sb.append("button ").append(id).append('\n');
        }
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb, unnamed);
        }
    }

    private static boolean hasText(View v) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView t) return t.getText().length() > 0;
        for (int i = 0; v instanceof ViewGroup g && i < g.getChildCount(); i++) {
            if (hasText(g.getChildAt(i))) return true;
        }
        return false;
    }

    /**
     * A shown view by its number (@n), else by the app's id, the framework's id, its text or hint, part
     * of its text or hint; overlays first. name#2 is the second view of that name.
     */
    private View find(String key) {
        List<View> found = new ArrayList<>();
        List<View> wins = windows();
        if (key.startsWith("@")) {
            for (View w : wins) dump(w, new StringBuilder(), found);
            return found.get(Integer.parseInt(key.substring(1)) - 1);
        }
        int n = 1;
        if (key.matches(".+#\\d+")) {
            n = Integer.parseInt(key.substring(key.lastIndexOf('#') + 1));
            key = key.substring(0, key.lastIndexOf('#'));
        }
        for (int pass = 0; pass < 4 && found.isEmpty(); pass++) {
            for (int i = wins.size() - 1; i >= 0; i--) find(wins.get(i), key, pass, found);
        }
        if (found.size() < n) throw new IllegalArgumentException("no view " + key + (n > 1 ? " #" + n : ""));
        return found.get(n - 1);
    }

    private static void find(View v, String key, int pass, List<View> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (pass < 2 ? key.equals(id(v)) && (pass == 1 || v.getId() >>> 24 == 0x7f)
                : v instanceof TextView t && (matches(t.getText(), key, pass) || matches(t.getHint(), key, pass))) found.add(v);
        if (v instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) find(g.getChildAt(i), key, pass, found);
        }
    }

    private static boolean matches(CharSequence s, String key, int pass) {
        return s != null && (pass == 2 ? s.toString().equals(key) : s.toString().contains(key));
    }

    /**
     * Taps (or holds) the view or its nearest ancestor that takes the touch; a list row gets an item
     * click (or long click). A disabled view takes the touch and does nothing.
     */
    private static void touch(View v, boolean hold) {
        for (View x = v; x != null; x = x.getParent() instanceof View p ? p : null) {
            if (x.isClickable() || x.isLongClickable()) {
                if (!x.isEnabled()) System.out.println("(" + (id(x) == null ? "it" : id(x)) + " is disabled)");
                else if (hold && x.isLongClickable()) x.performLongClick();
                else x.performClick();
                return;
            }
            if (x.getParent() instanceof AdapterView<?> list) {
                int pos = list.getPositionForView(x);
                AdapterView.OnItemLongClickListener held = list.getOnItemLongClickListener();
                if (!hold) list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                else if (held != null) held.onItemLongClick(list, x, pos, list.getItemIdAtPosition(pos));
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
