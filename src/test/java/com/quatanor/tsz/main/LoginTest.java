/*
 * Drives the login screen through the fake server's code-and-login flow and checks the app's
 * session and the screens that stay open afterwards. loginScreen starts LoginActivity directly,
 * and signIn types the phone, taps for a code, waits for the button's countdown text, then types
 * the code the server recorded for that phone and taps login. The tests cover three cases: a
 * refused code followed by the right one, a guest who closes login and later signs in from the
 * game tab while the main screen stays open, and a session ended from elsewhere that leads to a
 * relogin dialog. Each test uses its own phone number, so accounts on the shared server do not
 * mix.
 */
package com.quatanor.tsz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.redpacketgroup.NoLoginRedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tszserver.Accounts;

/** Phone login, the guest's way in and out, and the session that ends under the user. */
public class LoginTest extends CoreTestBase {

    /** The login screen as the splash opens it on a first run. */
    static LoginActivity loginScreen() {
        // An empty intent, whose class name start() fills in, so the screen sees no extras such as
        // the relogin flag.
        return start(LoginActivity.class, new Intent());
    }

    /** Asks for a code and logs in with it, as the person at the phone does. */
    static void signIn(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        login.findViewById(R.id.get_mobile_code).performClick();
        // the countdown starts once the server has sent the code
        waitFor(() -> text(login.getWindow().getDecorView(), R.id.get_mobile_code).contains("秒"));
        ((EditText) login.findViewById(R.id.mobile_code)).setText(server.accounts.lastCode(phone));
        // The tap returns at once; callers wait for the outcome themselves, through
        // next(MainActivity.class) or login.isFinishing().
        login.findViewById(R.id.login).performClick();
    }

    @Test
    public void wrongCodeIsRefusedThenTheRightOneLogsIn() {
        LoginActivity login = loginScreen();
        String phone = "13900000011";
        ((EditText) login.findViewById(R.id.phone_number)).setText(phone);
        // With only a phone number typed, login stays disabled.
        assertFalse(login.findViewById(R.id.login).isEnabled());
        login.findViewById(R.id.get_mobile_code).performClick();
        // Waits on the server's record rather than the countdown, because the test needs the
        // code's value to choose a different one.
        waitFor(() -> server.accounts.lastCode(phone) != null);
        String code = server.accounts.lastCode(phone);
        ((EditText) login.findViewById(R.id.mobile_code)).setText(code.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.login).performClick();
        // The refusal shows only as a toast, so waiting for its text lets the reply arrive before
        // the checks run.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TszApplication.getInstance().isLogin());
        // After a refusal the button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.login).isEnabled());

        ((EditText) login.findViewById(R.id.mobile_code)).setText(code);
        login.findViewById(R.id.login).performClick();
        // next waits until the app starts MainActivity and then launches it, which proves the
        // accepted code led on to the main screen.
        next(MainActivity.class);
        Accounts.User u = server.accounts.byPhone(phone);
        assertTrue(TszApplication.getInstance().isLogin());
        // The app's stored id and verifyCode must match the server's record for this phone, so
        // that later requests run under this session.
        assertEquals(String.valueOf(u.id), TszApplication.getInstance().getLoginModel().id);
        assertEquals(u.verifyCode, TszApplication.getInstance().getLoginModel().verifyCode);
        // the main screen takes the Android push from here on
        waitFor(() -> "android".equals(u.pushDevice));
    }

    @Test
    public void guestClosesLoginThenGameTabLogsInAndTheOpenTabsFollow() {
        LoginActivity first = loginScreen();
        // the close button in the action bar: the guest goes to the main screen
        ViewGroup bar = first.getBaseActionBar();
        // The close button is taken to be the last child of the login screen's action bar.
        bar.getChildAt(bar.getChildCount() - 1).performClick();
        assertTrue(first.isFinishing());
        MainActivity main = next(MainActivity.class);
        // Tab taps run fragment transactions on the main looper; letting 100 ms pass lets them
        // finish before the test checks which fragment shows.
        pass(100);
        main.findViewById(R.id.red_packet_group_tab).performClick();
        pass(100);
        // A guest sees the no-login variant of the group tab.
        assertTrue(shown(main) instanceof NoLoginRedPacketGroupFragment);
        main.findViewById(R.id.my_tab).performClick();
        pass(100);
        assertTrue(main.findViewById(R.id.no_login_item).isShown());

        main.findViewById(R.id.game_tab).performClick();
        // For a guest, the game tab opens login flagged as a relogin, which the next line checks.
        LoginActivity login = next(LoginActivity.class);
        assertTrue(login.getIntent().getBooleanExtra(LoginActivity.PARAM_IS_FROM_RELOGIN_BOOLEAN, false));
        signIn(login, "13900000021");
        waitFor(login::isFinishing);
        // Login hands result code 200 back to the screen that started it.
        assertEquals(200, shadowOf(login).getResultCode());
        // the login broadcast reached the open screen: the game list loads
        ListView games = main.getSupportFragmentManager().findFragmentByTag("gameFragment").getView().findViewById(R.id.list_view);
        // The adapter's count includes header and footer rows, so this waits for at least one real
        // game row.
        waitFor(() -> games.getAdapter() != null && games.getAdapter().getCount() > games.getHeaderViewsCount() + games.getFooterViewsCount());
        // find matches only text views that are shown, so the game row must actually be visible.
        assertNotNull(find(games, "猜数字"));
        main.findViewById(R.id.red_packet_group_tab).performClick();
        pass(100);
        // The same main screen, never restarted, now shows the logged-in group fragment.
        assertTrue(shown(main) instanceof RedPacketGroupFragment);
        main.findViewById(R.id.my_tab).performClick();
        pass(100);
        assertFalse(main.findViewById(R.id.no_login_item).isShown());
    }

    @Test
    public void endedSessionLogsOutAndReloginReturnsToTheScreen() throws Exception {
        login("13900000031");
        MainActivity main = start(MainActivity.class, new Intent());
        // Lets the main screen's startup requests finish under the first session.
        pass(300);
        // the same number signs in on another phone: this session ends
        String before = TszApplication.getInstance().getLoginModel().verifyCode;
        // The second login replaces the stored session; putting the old verifyCode back makes the
        // app send the ended one, as the phone whose session ended would.
        login("13900000031");
        TszApplication.getInstance().getLoginModel().verifyCode = before;
        main.findViewById(R.id.red_packet_group_tab).performClick();
        // The tab tap sends a request under the ended session; dialog() waits until the relogin
        // dialog shows.
        Dialog relogin = dialog();
        // the other replies under the ended session come in and are dropped before signing in again
        Thread.sleep(500);
        pass(600);
        assertFalse(TszApplication.getInstance().isLogin());
        assertEquals("登录已失效，请重新登录", text(relogin.getWindow().getDecorView(), R.id.content));
        relogin.findViewById(R.id.positive).performClick();
        LoginActivity login = next(LoginActivity.class);
        signIn(login, "13900000031");
        waitFor(login::isFinishing);
        // Relogin brings the user back to the same main screen, still on the app's stack and not
        // finishing, instead of opening a new one.
        assertTrue(TszApplication.getInstance().getActivityStack().contains(main));
        assertFalse(main.isFinishing());
        assertTrue(TszApplication.getInstance().isLogin());
    }

    /**
     * Returns the first non-null fragment that is visible, which is the current tab when the
     * others are hidden, or null if none is visible.
     */
    static android.support.v4.app.Fragment shown(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible()) return f;
        }
        return null;
    }
}
