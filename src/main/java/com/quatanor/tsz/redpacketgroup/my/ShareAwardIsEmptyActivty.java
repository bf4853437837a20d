/*
 * Shows a resource-defined page, title and layout only, for when a shared red packet has already
 * been fully claimed. It accepts every intent, and back handling goes straight to the base class.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

/**
 * 分享打开页面被抢完的情况
 */
public class ShareAwardIsEmptyActivty extends BaseActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.activity_share_red_is_empty));
        setContentView(R.layout.activity_share_award_is_empty);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    protected void onBackButtonClicked(View backButton) {
        super.onBackButtonClicked(backButton);
    }
}
