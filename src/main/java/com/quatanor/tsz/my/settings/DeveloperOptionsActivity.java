/*
 * Debug-only screen with one switch that turns request-link display on or off. The switch state is
 * stored in the developer_options preferences and drives ShowRequestLinkManager. The screen only
 * opens when the app's manifest meta-data sets IS_DEBUG to true.
 */
package com.quatanor.tsz.my.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;

import java.io.File;

public class DeveloperOptionsActivity extends BaseActivity{

    private ImageView isShowRequestLinkView;
    private SharedPreferences preferences;
    private boolean isShowRequestLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.developer_options);
        setContentView(R.layout.activity_developer_options);

        // initData must run before initView, because updateCheckStatus reads the isShowRequestLink
        // value that initData loads.
        initData();
        initView();
    }

    private void initData(){
        preferences=getSharedPreferences("developer_options", Context.MODE_PRIVATE);
        isShowRequestLink = preferences.getBoolean("isShowRequestLink",false);
    }

    private void initView(){
        isShowRequestLinkView=(ImageView)findViewById(R.id.is_show_request_link);
        updateCheckStatus();

    }

    private void updateCheckStatus(){
        if (isShowRequestLink){
            isShowRequestLinkView.setImageResource(R.mipmap.pay_checkbox_checked);
        }else {
            isShowRequestLinkView.setImageResource(R.mipmap.pay_checkbox_unchecked);
        }
    }

    /**
     * Flips the switch, then writes it synchronously with commit and starts or stops the manager
     * to match. Enabling it also shows a long toast with the path of tsz_log.txt in the external
     * storage root. The checkbox image is refreshed last in both branches.
     */
    @SuppressLint("CommitPrefEdits")
    public void showRequestLink(View v){
        if (isShowRequestLink){
            isShowRequestLink=false;
            preferences.edit().putBoolean("isShowRequestLink",isShowRequestLink).commit();
            ShowRequestLinkManager.getInstance().stop();
        }else {
            isShowRequestLink=true;
            preferences.edit().putBoolean("isShowRequestLink",isShowRequestLink).commit();
            ShowRequestLinkManager.getInstance().start();

            File logFile = new File(Environment.getExternalStorageDirectory(),"tsz_log.txt");
            Toast.makeText(DeveloperOptionsActivity.this, String.format(getString(R.string.show_request_link_status),logFile.getAbsolutePath()), Toast.LENGTH_LONG).show();
        }
        updateCheckStatus();
    }

    /**
     * If the application has no meta-data, metaData is null and getBoolean throws. That exception,
     * like any lookup failure, is caught and leaves isDebug false, which blocks the screen.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        boolean isDebug = false;
        try {
            ApplicationInfo appInfo = TszApplication.getInstance().getPackageManager().getApplicationInfo(TszApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
            isDebug = appInfo.metaData.getBoolean("IS_DEBUG", false);
        }catch (Exception e){
        }
        return isDebug;
    }
}
