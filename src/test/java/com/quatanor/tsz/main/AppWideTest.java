/*
 * Checks four app-wide behaviours against the test server. These are the agreement text, the
 * prompt to connect when a request fails offline, the crash report followed by a restart, and the
 * located city reaching the login and main screens. The offline and city tests change shared
 * state, namely the server and system properties. Each of them restores that state in a finally
 * block, so later tests start as before.
 */
package com.quatanor.tsz.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.SplashActivity;
import com.quatanor.tsz.application.ExceptionUploadActivity;
import com.quatanor.tsz.application.OpenConnectionActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.login.UserAgreementActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The agreement, the offline prompt, the crash report, the located city. */
public class AppWideTest extends CoreTestBase {

    @Test
    public void agreementShowsTheServersText() {
        LoginActivity login = start(LoginActivity.class, new Intent());
        login.findViewById(R.id.user_agreement).performClick();
        UserAgreementActivity agreement = next(UserAgreementActivity.class);
        // The agreement body comes from the server, so the wait ends once its text has loaded.
        waitFor(() -> text(agreement.getWindow().getDecorView(), R.id.content).startsWith("红包群用户协议"));
    }

    @Test
    public void offlineRequestAsksToConnectAndSeesWifiComeOn() throws Exception {
        LoginActivity login = start(LoginActivity.class, new Intent());
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        // The port is kept so the server can be started again on the same address in finally, even
        // if the steps in between fail.
        int port = server.port();
        server.stop();
        try {
            ((EditText) login.findViewById(R.id.phone_number)).setText("13900000121");
            login.findViewById(R.id.get_mobile_code).performClick();
            // With no network, the failed request opens the screen that asks to connect.
            next(OpenConnectionActivity.class);
        } finally {
            server.start(port);
        }
        // the person turns Wi-Fi on; the system announces the connection
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Setting the network info sends no broadcast by itself, so the connectivity change is
        // announced here by hand.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> "WiFi已打开".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void crashIsReportedThenTheAppRestarts() {
        // what the default handler does with an exception nobody caught
        TszApplication.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom in test"));
        ExceptionUploadActivity report = next(ExceptionUploadActivity.class);
        // Confirming the report dialog restarts the app at the splash screen with isRunning set.
        dialog().findViewById(R.id.positive).performClick();
        Intent restart = startedOf(SplashActivity.class);
        assertTrue(restart.getBooleanExtra("isRunning", false));
        // The newest crash on the server holds the exception's class and message.
        Map<String, Object> last = server.startData.crashes.get(server.startData.crashes.size() - 1);
        assertTrue(((String) last.get("exceptionContent")).contains("IllegalStateException: boom in test"));
        assertTrue(report.isFinishing());
    }

    @Test
    public void locatedCityReachesTheOpenScreens() {
        try {
            where("北京", "131");
            StartTest.fromLauncher();
            next(LoginActivity.class);
            // After launch, the city with code 131 is both the located city and the selected city.
            assertEquals(131, TszApplication.getInstance().getLocationCityModel().id);
            assertEquals("北京", TszApplication.getInstance().getUserSelectedCityModel().label);

            StartTest.fromLauncher();
            MainActivity main = next(MainActivity.class);
            pass(100);
            waitFor(() -> text(main.getWindow().getDecorView(), R.id.city_name).equals("北京"));
            // the next fix is in another city (the city picker asks for one the same way)
            where("深圳", "340");
            TszApplication.getInstance().updateLocation();
            // The new code, 340, reaches the cached tag before the city name on the main screen
            // changes.
            waitFor(() -> main.getSharedPreferences("xg_tag_cache", Context.MODE_PRIVATE).getLong("tag", 0) == 340);
            waitFor(() -> text(main.getWindow().getDecorView(), R.id.city_name).equals("深圳"));
        } finally {
            System.clearProperty("tsz.location.city");
            System.clearProperty("tsz.location.cityCode");
        }
    }

    /**
     * Sets the location city and code as system properties, and locatedCityReachesTheOpenScreens
     * clears both in its finally block.
     */
    static void where(String city, String code) {
        System.setProperty("tsz.location.city", city);
        System.setProperty("tsz.location.cityCode", code);
    }
}
