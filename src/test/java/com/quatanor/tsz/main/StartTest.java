/*
 * Runs the splash from the launcher intent against the fake server and checks three things: the
 * gate for an old package, the update offer, and the first-run data load. fromLauncher launches
 * the launch intent, expects that splash to finish and restart itself with isRunning set, and then
 * launches the restart. The @After puts the server's latest version and force flag back to 0, so
 * an update offer set up in one test does not leak into the next. The tests act out system steps
 * by hand: removing a package, resuming after the uninstaller, and a day passing through the
 * version_info preference.
 */
package com.quatanor.tsz.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.SplashActivity;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.login.LoginActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The launcher's start, the old-package gate, the version check and the first-run sync. */
public class StartTest extends CoreTestBase {

    /** The launcher's intent: the splash restarts itself marked as running, as it does on a device. */
    static ActivityController<SplashActivity> fromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<SplashActivity> first = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The first splash finishes during onCreate, so launch leaves it unresumed.
        assertTrue(first.get().isFinishing());
        // started() runs the clock until the splash's relaunch is recorded.
        Intent again = started();
        assertTrue(again.getBooleanExtra("isRunning", false));
        // The relaunched splash is the one that does the start checks.
        return launch(again);
    }

    @After
    public void noNewerVersion() {
        // The server data is shared between tests, so a raised version would otherwise offer an
        // update in every later test.
        server.startData.latestVersion = 0;
        server.startData.forceUpdate = 0;
    }

    @Test
    public void oldPackageGateThenFirstRunSyncOpensLoginThenMain() {
        // A PackageInfo holding only the package name is enough for the package manager to report
        // that package as installed.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.Tsz";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
        ActivityController<SplashActivity> splash = fromLauncher();
        Dialog gate = dialog();
        assertEquals(splash.get().getString(R.string.uninstall_old_version_prompt), text(gate.getWindow().getDecorView(), R.id.content));
        gate.findViewById(R.id.positive).performClick();
        // startedFor skips the app's own screens until it finds the request to delete a package.
        Intent uninstall = startedFor(Intent.ACTION_DELETE);
        assertEquals(Uri.parse("package:com.Tsz"), uninstall.getData());

        // back from the system's uninstaller with the old package gone
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.Tsz");
        // Pausing and resuming stands in for the return from the system uninstaller; the splash
        // checks again and carries on.
        splash.pause().resume();
        next(LoginActivity.class);
        // The city label and general content read here come from the first-run sync that ran
        // before login opened.
        assertEquals("上海", TszLocalDataPrivider.getInstance().getCityModel("289").label);
        assertNotNull(TszLocalDataPrivider.getInstance().getGeneralContent(1003));

        // later starts go to the main screen
        fromLauncher();
        next(MainActivity.class);
    }

    @Test
    public void laterHidesTheUpdateForTheDay() {
        // The server's latest version is raised so the start check offers an update that is not
        // forced.
        server.startData.latestVersion = 9999;
        fromLauncher();
        Dialog update = dialog();
        View d = update.getWindow().getDecorView();
        assertEquals("发现新版本", text(d, R.id.title));
        // An update that is not forced shows the later button.
        assertEquals(View.VISIBLE, d.findViewById(R.id.negative).getVisibility());
        d.findViewById(R.id.negative).performClick();
        // After the later button, the start goes on to login.
        next(LoginActivity.class);

        // the same day: no offer, straight on
        int offers = ShadowDialog.getShownDialogs().size();
        fromLauncher();
        next(MainActivity.class);
        assertEquals(offers, ShadowDialog.getShownDialogs().size());

        // a day later it is offered again
        RuntimeEnvironment.getApplication().getSharedPreferences("version_info", 0).edit()
                .putLong("lastUpdate", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        // With lastUpdate moved a full day back in the version_info preferences, the next start
        // treats the day as over.
        fromLauncher();
        assertEquals("发现新版本", text(dialog().getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void forcedUpdateOnlyDownloadsAndInstalls() throws Exception {
        server.startData.latestVersion = 9999;
        server.startData.forceUpdate = 1;
        fromLauncher();
        View d = dialog().getWindow().getDecorView();
        // A forced update hides the later button, leaving update as the only way on.
        assertEquals(View.GONE, d.findViewById(R.id.negative).getVisibility());
        assertEquals("更新", text(d, R.id.positive));
        d.findViewById(R.id.positive).performClick();

        // The installer request comes only after the download has finished.
        Intent install = startedFor(Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(Environment.getExternalStorageDirectory(), "tsz.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        // Comparing bytes with the server's www/tsz.apk shows the whole file reached the APK path
        // the installer is given.
        assertArrayEquals(Files.readAllBytes(server.dataDir.resolve("www/tsz.apk")), Files.readAllBytes(apk.toPath()));
    }
}
