/*
 * Drives the settings screens under Robolectric against the test server and checks what each
 * action leaves behind on the server, in shared preferences, on disk or in toasts. A screen is
 * opened either with Robolectric.buildActivity or by clicking in an open screen and launching the
 * intent it recorded, using next and started from MyTabTest. Results go back to the caller through
 * returns. Each test signs in with its own phone number first. The payment-password tests read the
 * SMS code from server.accounts after asking for it, so no code is typed by hand.
 */
package com.quatanor.tsz.my;

import static com.quatanor.tsz.my.MyTabTest.next;
import static com.quatanor.tsz.my.MyTabTest.returns;
import static com.quatanor.tsz.my.MyTabTest.started;
import static com.quatanor.tsz.my.MyTabTest.tapRowOf;
import static com.quatanor.tsz.my.MyTabTest.text;
import static com.quatanor.tsz.my.MyRecordsTest.confirm;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.my.settings.BindOtherAccountActivity;
import com.quatanor.tsz.my.settings.DeveloperOptionsActivity;
import com.quatanor.tsz.my.settings.FeedBackActivity;
import com.quatanor.tsz.my.settings.ManageSpaceActivity;
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity;
import com.quatanor.tsz.my.settings.SettingsActivity;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings: version, logout, support, payment password, bound accounts, feedback, developer options, manage space. */
public class MySettingsTest extends AppTestBase {

    /**
     * setup() runs the whole create, start and resume sequence, so the returned screen already has
     * its views inflated and its first requests under way.
     */
    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Types six digits into a password box. */
    static void typePwd(View box, String digits) {
        ((EditText) box.findViewById(R.id.pwd_edit)).setText(digits);
    }

    /** Asks for the SMS code and waits until it was sent (the button counts down). */
    static void smsCode(PaymentAndWithdrawalPwdActivity a) {
        a.findViewById(R.id.get_mobile_code).performClick();
        // Only the first countdown label, R.string.seconds formatted with 60, counts as proof of
        // sending; callers then take the code from server.accounts.lastCode rather than from the
        // screen.
        waitFor(() -> text(a, R.id.get_mobile_code).equals(a.getString(R.string.seconds, 60)));
    }

    static PaymentAndWithdrawalPwdActivity pwdScreen(Intent intent) {
        PaymentAndWithdrawalPwdActivity a = Robolectric.buildActivity(PaymentAndWithdrawalPwdActivity.class, intent).setup().get();
        // The form, ok button included, can be missing right after setup, so callers get the
        // activity only once findViewById finds it.
        waitFor(() -> a.findViewById(R.id.ok) != null);
        return a;
    }

    @Test
    public void settingsShowsVersionCallsSupportAndLogsOut() throws Exception {
        login("13950010001");
        SettingsActivity s = settings();
        // The version check and the support number arrive from the server, so both texts are
        // polled instead of read at once.
        waitFor(() -> text(s, R.id.version_update).contains(s.getString(R.string.no_new_version)));
        waitFor(() -> text(s, R.id.custom_phone).contains("400-000-0000"));

        // With CALL_PHONE already granted, the permission screen still starts but finishes at
        // once, which the assertion on isFinishing checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        s.findViewById(R.id.custom_phone).performClick();
        PermissionsActivity ask = next(PermissionsActivity.class);
        assertTrue(ask.isFinishing());
        // The permission screen's result must reach the settings screen before it places the call.
        returns(s, ask);
        Intent call;
        // Other intents may have been recorded meanwhile, so the loop drops everything until the
        // first ACTION_CALL.
        do {
            call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        // The call goes to the number shown in custom_phone, as a tel: URI.
        assertEquals(Uri.parse("tel:400-000-0000"), call.getData());
        // Backing out of the permission screen grants nothing: no call, a toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CALL_PHONE);
        s.findViewById(R.id.custom_phone).performClick();
        PermissionsActivity backedOut = next(PermissionsActivity.class);
        // onBackPressed leaves the permission screen without granting, so the result handed back
        // carries no permission.
        backedOut.onBackPressed();
        returns(s, backedOut);
        // The toast is read right after returns, with no wait, so the refusal is shown
        // synchronously.
        assertEquals(s.getString(R.string.insufficient_permissions), ShadowToast.getTextOfLatestToast());

        s.findViewById(R.id.logout).performClick();
        // The logout asks first; MyRecordsTest.confirm answers that dialog.
        confirm();
        assertFalse(TszApplication.getInstance().isLogin());
        // started fails if no LoginActivity intent is queued after logout.
        started(LoginActivity.class);
    }

    @Test
    public void paymentPasswordIsSetWithAnSmsCode() throws Exception {
        String phone = "13950011001";
        login(phone);
        SettingsActivity s = settings();
        // The withdrawal password row opens the payment password screen, which started then finds
        // among the recorded intents.
        s.findViewById(R.id.setting_withdrawalpassword).performClick();
        PaymentAndWithdrawalPwdActivity a = pwdScreen(started(PaymentAndWithdrawalPwdActivity.class));
        // In this mode the first two boxes take the new password and its repeat; both get the same
        // six digits.
        typePwd(a.findViewById(R.id.pwd_input_1), "135790");
        typePwd(a.findViewById(R.id.pwd_input_2), "135790");
        // The screen fills in the signed-in phone, which is where the SMS code is sent.
        assertEquals(phone, text(a, R.id.phone_number));
        smsCode(a);
        ((EditText) a.findViewById(R.id.mobile_code)).setText(server.accounts.lastCode(phone));
        // ok must be enabled once both entries and the code are in; clicking a disabled button
        // would do nothing.
        assertTrue(a.findViewById(R.id.ok).isEnabled());
        a.findViewById(R.id.ok).performClick();
        waitFor(a::isFinishing);
        // Success is judged on the server record, not on the screen.
        assertEquals("135790", server.accounts.byPhone(phone).payPwd);
    }

    @Test
    public void paymentPasswordIsChangedWithTheOldOne() throws Exception {
        String phone = "13950012001";
        login(phone);
        // A stored payPwd before opening makes the screen ask for the old password too, which is
        // why the third box is awaited.
        server.accounts.byPhone(phone).payPwd = "111111";
        PaymentAndWithdrawalPwdActivity a = pwdScreen(new Intent(RuntimeEnvironment.getApplication(), PaymentAndWithdrawalPwdActivity.class));
        waitFor(() -> a.findViewById(R.id.pwd_input_3) != null);
        // a wrong old password is refused and nothing changes
        typePwd(a.findViewById(R.id.pwd_input_1), "999999");
        typePwd(a.findViewById(R.id.pwd_input_2), "222222");
        typePwd(a.findViewById(R.id.pwd_input_3), "222222");
        a.findViewById(R.id.ok).performClick();
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the screen stays open for another try.
        assertFalse(a.isFinishing());
        // Only the old password is corrected; boxes 2 and 3 keep 222222 from before.
        typePwd(a.findViewById(R.id.pwd_input_1), "111111");
        a.findViewById(R.id.ok).performClick();
        waitFor(a::isFinishing);
        assertEquals("222222", server.accounts.byPhone(phone).payPwd);
    }

    @Test
    public void forgottenPaymentPasswordIsResetAndEntriesMustMatch() throws Exception {
        String phone = "13950013001";
        login(phone);
        server.accounts.byPhone(phone).payPwd = "111111";
        // isForgetPassword switches to the reset form: two entries plus an SMS code, no old
        // password, even though payPwd is set.
        PaymentAndWithdrawalPwdActivity a = pwdScreen(new Intent(RuntimeEnvironment.getApplication(), PaymentAndWithdrawalPwdActivity.class)
                .putExtra("isForgetPassword", true));
        typePwd(a.findViewById(R.id.pwd_input_1), "246801");
        // The two entries differ in the last digit, so the first submit must fail.
        typePwd(a.findViewById(R.id.pwd_input_2), "246800");
        smsCode(a);
        ((EditText) a.findViewById(R.id.mobile_code)).setText(server.accounts.lastCode(phone));
        a.findViewById(R.id.ok).performClick();
        // The mismatch toast is read without waiting, so the check runs locally before any
        // request.
        assertEquals(a.getString(R.string.input_agin), ShadowToast.getTextOfLatestToast());
        typePwd(a.findViewById(R.id.pwd_input_1), "246801");
        typePwd(a.findViewById(R.id.pwd_input_2), "246801");
        a.findViewById(R.id.ok).performClick();
        waitFor(a::isFinishing);
        assertEquals("246801", server.accounts.byPhone(phone).payPwd);
    }

    @Test
    public void bindingWeChatEndsWhenWeChatIsNotThere() throws Exception {
        String phone = "13950014001";
        login(phone);
        SettingsActivity s = settings();
        s.findViewById(R.id.bind_other_account).performClick();
        BindOtherAccountActivity b = next(BindOtherAccountActivity.class);
        // The binding state loads from the server; it must read not bound before the tap.
        waitFor(() -> text(b, R.id.bind_wx_status).equals(b.getString(R.string.not_bind)));
        tapRowOf(b, R.id.bind_wx_status);
        // The client app is not installed under Robolectric, so binding stops with this toast.
        waitFor(() -> b.getString(R.string.not_install_wx).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(b.getString(R.string.not_bind), text(b, R.id.bind_wx_status));
        // No binding was stored under the user's id in server.mySettings.thirds.
        assertNull(server.mySettings.thirds.get(server.accounts.byPhone(phone).id));
    }

    @Test
    public void feedbackNeedsTenCharactersAndIsKept() throws Exception {
        String phone = "13950015001";
        login(phone);
        SettingsActivity s = settings();
        // Calling the click handler directly with a null view is what the layout's onClick would
        // do, minus the view.
        s.feedBack(null); // the feedback row's android:onClick
        FeedBackActivity f = next(FeedBackActivity.class);
        // The contact field is prefilled with the signed-in phone.
        assertEquals(phone, text(f, R.id.phone_or_email));
        RelativeLayout bar = f.getBaseActionBar();
        // The submit button is the action bar's last child; it has no id of its own to find.
        View commit = bar.getChildAt(bar.getChildCount() - 1);
        // The count before the test is kept because other tests may already have left feedback on
        // the server.
        int before = server.mySettings.feedback.size();
        ((EditText) f.findViewById(R.id.content)).setText("太短了");
        commit.performClick();
        // Read without waiting: a too-short text is rejected before any request.
        assertEquals(f.getString(R.string.feedback_content_not_null_hint2), ShadowToast.getTextOfLatestToast());
        ((EditText) f.findViewById(R.id.content)).setText("抢红包的时候页面有点卡，希望改进");
        commit.performClick();
        waitFor(f::isFinishing);
        assertEquals(before + 1, server.mySettings.feedback.size());
        // The new entry sits at index before, right after any earlier entries.
        assertEquals("抢红包的时候页面有点卡，希望改进", server.mySettings.feedback.get(before).content());
    }

    @Test
    public void developerOptionsShowRequestLinks() throws Exception {
        login("13950016001");
        SettingsActivity s = settings();
        s.findViewById(R.id.dev_opts).performClick();
        DeveloperOptionsActivity d = next(DeveloperOptionsActivity.class);
        tapRowOf(d, R.id.is_show_request_link);
        // The first tap turns the flag on in the developer_options preferences.
        assertTrue(d.getSharedPreferences("developer_options", 0).getBoolean("isShowRequestLink", false));
        tapRowOf(d, R.id.is_show_request_link);
        // The default here is true, so the assertion passes only if false was really stored, not
        // if the key vanished.
        assertFalse(d.getSharedPreferences("developer_options", 0).getBoolean("isShowRequestLink", true));
    }

    @Test
    public void manageSpaceCleansTheCheckedCachesThenEndsTheApp() throws Exception {
        login("13950017001");
        ManageSpaceActivity m = Robolectric.buildActivity(ManageSpaceActivity.class).setup().get();
        // The clean button is disabled until some cache is checked.
        assertFalse(m.findViewById(R.id.start_clean).isEnabled());
        File cached = new File(m.getCacheDir(), "thumb.jpg");
        assertTrue(cached.createNewFile());
        // commit writes synchronously, so the XML file exists when it is checked two steps later.
        m.getSharedPreferences("developer_options", 0).edit().putBoolean("isShowRequestLink", true).commit();
        // Shared preferences files live in shared_prefs beside the files directory, under the
        // app's data directory.
        File devPrefs = new File(new File(m.getFilesDir().getParent(), "shared_prefs"), "developer_options.xml");
        assertTrue(devPrefs.exists());
        tapRowOf(m, R.id.clean_app_cache_checkbox);
        tapRowOf(m, R.id.clean_user_checkbox);
        // Checking user data opens a dialog; its negative button leaves the checkbox checked.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick(); // keep: wipe the user too
        assertTrue(((CheckBox) m.findViewById(R.id.clean_user_checkbox)).isChecked());
        assertTrue(m.findViewById(R.id.start_clean).isEnabled());
        // the clean ends the process with System.exit: catch that here (JDKs after 17 refuse this)
        SecurityManager before = System.getSecurityManager();
        try {
            // checkPermission allows everything, so the only effect of this manager is on exit.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission p) {
                }

                @Override
                public void checkExit(int status) {
                    // Turning exit into an exception keeps the test JVM alive and lets the click
                    // return here.
                    throw new SecurityException("exit " + status);
                }
            });
        } catch (UnsupportedOperationException e) {
            // Where setSecurityManager throws UnsupportedOperationException, the test is skipped,
            // not failed.
            Assume.assumeNoException(e);
        }
        try {
            m.findViewById(R.id.start_clean).performClick();
            // Reaching this line means the click returned without calling exit.
            throw new AssertionError("the app did not end");
        } catch (SecurityException expected) {
            // ended
        } finally {
            // The previous manager is restored even on failure, so later tests run without the
            // exit trap.
            System.setSecurityManager(before);
        }
        // The files are checked only after the exit, so the wait covers deletion still under way
        // when exit was called.
        waitFor(() -> !cached.exists() && !devPrefs.exists());
        assertFalse(TszApplication.getInstance().isLogin());
    }
}
