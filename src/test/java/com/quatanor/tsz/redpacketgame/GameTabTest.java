package com.quatanor.tsz.redpacketgame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.main.CoreTestBase;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.LoginModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The game tab's list, a web game, and a native game downloaded or handed its link. */
public class GameTabTest extends CoreTestBase {

    @Test
    public void webGameOpensWithTheSessionAndNativeGameDownloadsThenLaunches() throws Exception {
        LoginModel me = login("13900000091");
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.game_tab).performClick();
        pass(100);
        // The tab's list lives in the fragment tagged gameFragment.
        ListView list = main.getSupportFragmentManager().findFragmentByTag("gameFragment").getView().findViewById(R.id.list_view);
        waitFor(() -> find(list, "红包消消乐") != null);

        row(list, "猜数字").performClick();
        GameBrowserActivity web = next(GameBrowserActivity.class);
        // Gives the browser 600 ms to add its WebView and start loading.
        pass(600);
        // The WebView is the first child of its holder layout.
        WebView view = (WebView) ((ViewGroup) web.findViewById(R.id.web_view_layout)).getChildAt(0);
        assertEquals(server.baseUrl() + "www/guess.html?userId=" + me.id + "&verifyCode=" + me.verifyCode + "&clientType=1",
                shadowOf(view).getLastLoadedUrl());

        // not installed: the package comes from the server, then the installer opens
        row(list, "红包消消乐").performClick();
        // The apk is written to external storage, and the install intent points at that file.
        Intent install = startedFor(Intent.ACTION_VIEW);
        File apk = new File(Environment.getExternalStorageDirectory(), "tszgame.apk");
        assertEquals(Uri.fromFile(apk), install.getData());
        // The saved file must match the server's copy byte for byte.
        assertArrayEquals(Files.readAllBytes(server.dataDir.resolve("www/tszgame.apk")), Files.readAllBytes(apk.toPath()));

        // installed: the game is started with the session
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.tszgame";
        game.versionCode = 3;
        // With the package present, the same row launches the game instead of downloading it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        row(list, "红包消消乐").performClick();
        Intent launch = startedFor(Intent.ACTION_VIEW);
        // The link carries the user id and verify code.
        assertEquals(Uri.parse("tsz://tszgame.example.com?userId=" + me.id + "&verifyCode=" + me.verifyCode), launch.getData());
    }

    /** The clickable body of the list row showing name. */
    static View row(ListView list, String name) {
        View v = find(list, name);
        while (v.getId() != R.id.content_layout) v = (View) v.getParent();
        return v;
    }
}
