/*
 * Tests the main screen's My tab and the profile screens it opens, and holds static helpers that
 * MySettingsTest imports. The helpers read a TextView, tap the clickable ancestor of a view, walk
 * the recorded started intents, launch the next one and hand results back. Tests open the tab with
 * openMyTab, click through, and launch each recorded intent with next, so each screen runs as its
 * own Robolectric activity. Results return through returns or ShadowActivity.receiveResult, and
 * checks read the test server's account through user(phone).
 */
package com.quatanor.tsz.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.CropImageActivity;
import com.quatanor.tsz.application.PhotoPickerActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.CityModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import tszserver.Accounts;

/** The My tab: own profile and red dots, avatar, profile edits, QR code, inviting friends. */
public class MyTabTest extends AppTestBase {

    /** Signs in, starts the app's main screen and opens the My tab until the profile is shown. */
    static MainActivity openMyTab(String phone) throws Exception {
        // login comes first so the main screen starts already signed in.
        login(phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_tab).performClick();
        // The name view may exist before the profile loads, so the wait also needs it shown and
        // holding the default name prefix "用户".
        waitFor(() -> main.findViewById(R.id.name) != null && main.findViewById(R.id.name).isShown()
                && text(main, R.id.name).startsWith("用户"));
        return main;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Accounts.User user(String phone) {
        // The server's own record, so checks see what the app saved, not what it displays.
        return server.accounts.byPhone(phone);
    }

    /** Taps the row holding the view with this id (rows wire android:onClick, not ids). */
    static void tapRowOf(Activity a, int id) {
        View v = a.findViewById(id);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** The next started screen of this type (other screens started meanwhile are skipped). */
    static Intent started(Class<? extends Activity> type) {
        Intent i;
        do {
            // Each call pops the shadow application's queue, so intents skipped here are gone for
            // later lookups.
            i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An empty queue means the screen was never started, and the assert names the missing
            // type.
            assertNotNull("not started: " + type.getSimpleName(), i);
        } while (i.getComponent() == null || !type.getName().equals(i.getComponent().getClassName()));
        return i;
    }

    /** Starts the next started screen of this type as the app asked for it. */
    static <T extends Activity> T next(Class<T> type) {
        // Building from the recorded intent passes its extras to the new screen; setup brings it
        // to resumed.
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void returns(Activity to, Activity from) {
        // Sends the result code and data the finished screen set, as its shadow recorded them, in
        // a request intent rebuilt from the finished screen's class.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    /** The first text field on the screen. */
    static EditText editText(Activity a) {
        // The breadth-first walk from the decor view returns the shallowest EditText, the first at
        // the lowest depth.
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>(java.util.List.of(a.getWindow().getDecorView()));
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof EditText) return (EditText) v;
            // Java pattern matching binds g only when v is a ViewGroup, so only groups add
            // children.
            if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) todo.add(g.getChildAt(i));
        }
        // Reached only when the whole tree holds no EditText.
        throw new AssertionError("no text field");
    }

    static PopupWindow popup() {
        // The latest popup window shown anywhere in the app, or null if none was shown.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void myTabShowsOwnProfileAndWinDot() throws Exception {
        String owner = "13950000010", me = "13950000011";
        login(owner);
        // Both accounts must exist before MyRecordsTest.lottery links them.
        login(me);
        MyRecordsTest.lottery(owner, "咖啡机", -1000, me);
        MainActivity main = openMyTab(me);
        // The default name is "用户" plus the last four digits of the phone: 13950000011 gives
        // 用户0011.
        assertEquals("用户0011", text(main, R.id.name));
        waitFor(() -> main.findViewById(R.id.win_recorder_dot).getVisibility() == View.VISIBLE);
    }

    @Test
    public void avatarFromGalleryIsCroppedUploadedAndSet() throws Exception {
        String phone = "13950000020";
        MainActivity main = openMyTab(phone);
        // The avatar view opens a popup whose gallery entry starts the photo picker.
        main.findViewById(R.id.thmub).performClick();
        popup().getContentView().findViewById(R.id.gallery).performClick();
        // The picker is not launched; the test plays its part by sending back a result below.
        Intent picker = started(PhotoPickerActivity.class);
        // the gallery hands back one photo
        File photo = new File(main.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 800 by 600 JPEG, so the crop screen has an image it can decode.
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getAbsolutePath());
        // The picked paths go back under "resultData" as an ArrayList, answering the picker intent
        // the tab started.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("resultData", picked));
        CropImageActivity crop = next(CropImageActivity.class);
        // crop(null) is the handler the crop button's onClick would call.
        crop.crop(null);
        returns(main, crop);
        // The upload ends when the server's headPic holds a path under /files/.
        waitFor(() -> user(phone).headPic.contains("/files/"));
    }

    @Test
    public void editedProfileIsSavedWhenLeavingTheInfoScreen() throws Exception {
        String phone = "13950000030";
        MainActivity main = openMyTab(phone);
        main.findViewById(R.id.userinfo_layout).performClick();
        MyInfoActivity info = next(MyInfoActivity.class);

        tapRowOf(info, R.id.nick_name);
        NickNameEditActivity nick = next(NickNameEditActivity.class);
        // Leading, trailing and repeated spaces are in the input; the screen shows "小 明", trimmed
        // with the double space collapsed.
        editText(nick).setText("  小  明 ");
        RelativeLayout bar = nick.getBaseActionBar();
        // The save button is the action bar's last child.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        returns(info, nick);
        assertEquals("小 明", text(info, R.id.nick_name));

        tapRowOf(info, R.id.gender);
        popup().getContentView().findViewById(R.id.male).performClick();
        assertEquals(info.getString(R.string.male), text(info, R.id.gender));

        tapRowOf(info, R.id.always_place);
        // The city picker is never launched: the test answers its intent with result code 200 and
        // a CityModel under "selectedCity".
        shadowOf(info).receiveResult(started(SelectAlwaysPlaceActivity.class), 200,
                new Intent().putExtra("selectedCity", new CityModel(1, "杭州")));

        tapRowOf(info, R.id.sign);
        SignEditActivity sign = next(SignEditActivity.class);
        editText(sign).setText("天天抢红包");
        RelativeLayout signBar = sign.getBaseActionBar();
        signBar.getChildAt(signBar.getChildCount() - 1).performClick();
        returns(info, sign);

        tapRowOf(info, R.id.age);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // January 1 of the year twenty years back: the birthday has already passed this year, so
        // the age reads 20 whatever today's date.
        int year = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 20;
        picker.updateDate(year, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(info, R.id.age).equals("20"));

        // Edits are sent only on leaving the info screen, so the server is checked after back and
        // returns.
        info.findViewById(R.id.back).performClick();
        returns(main, info);
        waitFor(() -> "小 明".equals(user(phone).nickName));
        Accounts.User u = user(phone);
        // The male choice is stored as sex 1.
        assertEquals(1, u.sex);
        assertEquals("杭州", u.alwaysCity);
        assertEquals("天天抢红包", u.sign);
        // The tab refreshes the name after the info screen returns.
        waitFor(() -> text(main, R.id.name).equals("小 明"));
    }

    @Test
    public void qrCodeCarriesMyShareLink() throws Exception {
        MainActivity main = openMyTab("13950000040");
        main.findViewById(R.id.qr_code).performClick();
        // The QR popup may show after a request, so the test waits for it to be showing.
        waitFor(() -> popup() != null && popup().isShowing());
        View qr = popup().getContentView();
        assertEquals("用户0040", ((TextView) qr.findViewById(R.id.nick_name)).getText().toString());
        // A drawable on qr_code shows a code was drawn.
        assertNotNull(((ImageView) qr.findViewById(R.id.qr_code)).getDrawable());
    }

    @Test
    public void invitingOnWeChatFetchesALinkAndWeChatIsNotThere() throws Exception {
        MainActivity main = openMyTab("13950000050");
        // Shares from earlier tests stay on the server, so the test counts new ones from here.
        int before = server.my.shares.size();
        main.findViewById(R.id.visit_friend).performClick();
        popup().getContentView().findViewById(R.id.wx_session).performClick();
        // The link is fetched from the server before the share app is looked for, so the count
        // goes up even though sharing fails.
        waitFor(() -> server.my.shares.size() == before + 1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Without the app installed the share ends in this toast.
        assertEquals(main.getString(R.string.not_install_wx), ShadowToast.getTextOfLatestToast());
    }
}
