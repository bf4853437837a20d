package com.quatanor.tsz.my.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanor.tsz.AppTestBase;
import com.quatanor.tsz.R;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import tszserver.Accounts;

/** Helpers of the wallet and shopping tests: users, finding views by text, dialogs, next screens. */
public abstract class WalletTestBase extends AppTestBase {

    /** Signs in (the session goes to the app) and returns the server's user. */
    protected static Accounts.User user(String phone) throws Exception {
        login(phone);
        return server.accounts.byPhone(phone);
    }

    /** Posts as the signed-in app user (userId and verifyCode added, as RequestQueue does). */
    protected static JSONObject postAsApp(String url, String... kv) throws Exception {
        String[] all = new String[kv.length + 4];
        System.arraycopy(kv, 0, all, 0, kv.length);
        all[kv.length] = "userId";
        all[kv.length + 1] = TszApplication.getInstance().getLoginModel().id;
        all[kv.length + 2] = "verifyCode";
        all[kv.length + 3] = TszApplication.getInstance().getLoginModel().verifyCode;
        return post(url, all);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first TextView under root that shows exactly s, or null. */
    protected static TextView find(View root, String s) {
        if (root instanceof TextView t && t.getText().toString().equals(s)) return t;
        if (root instanceof ViewGroup g) {
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = find(g.getChildAt(i), s);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The child of list (a row, or a header) that shows s, or null. */
    protected static View row(ViewGroup list, String s) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), s) != null) return list.getChildAt(i);
        }
        return null;
    }

    protected static boolean shows(Activity a, String s) {
        return find(a.getWindow().getDecorView(), s) != null;
    }

    protected static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    /** Builds (create, start, resume) the activity the given one started last. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || !type.getName().equals(i.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + i);
        }
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Taps a view as a person can: only when it is enabled. */
    protected static void tap(View v) {
        if (!v.isEnabled()) throw new AssertionError("view is disabled: " + v);
        v.performClick();
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types the payment password into the open PaymentPwdVerifyDialog. */
    protected static void enterPayPwd(String pwd) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.pwd_edit) != null);
        ((EditText) dialog().findViewById(R.id.pwd_edit)).setText(pwd);
    }

    /** Taps the positive button of the open LollipopDialog. */
    protected static void confirm() {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(R.id.positive) != null);
        dialog().findViewById(R.id.positive).performClick();
    }

    protected static String addCard(String cardNum, int bankId, int isDefault) throws Exception {
        return postAsApp(Url.ADDBANKCARD, "name", "张三", "cardNum", cardNum,
                "depositBankId", "" + bankId, "isDefault", "" + isDefault).optString("errorstr");
    }
}
