/*
 * Sets the title and layout, then reads the installed package's versionName and shows it after a
 * fixed label in the version view.
 */
package com.quatanor.tsz.my.settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

/**
 * "About" page of the settings: the app's icon, name and installed version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关于");
        setContentView(R.layout.activity_about);

        // Starts empty so the label can still be set if the lookup throws.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            // our own package is always installed
        }
        ((TextView) findViewById(R.id.version)).setText("版本 " + versionName);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Accepts any intent, because this page reads no extras.
        return true;
    }
}
