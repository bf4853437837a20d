/*
 * Hosts one lottery-record fragment, created with status 2, and forwards login events to it.
 */
package com.quatanor.tsz.my;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.login.LoginActivity;

public class WinningRecordActivity extends BaseActivity {
	
	private LotteryRecordFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.win_recorder);
		setContentView(R.layout.activity_winning_record);
		fragment = new LotteryRecordFragment();
		Bundle args = new Bundle();
		args.putInt("status", 2);
		fragment.setArguments(args);
		// Replaces whatever occupies R.id.fragment, so a second onCreate swaps in a fresh fragment
		// instead of stacking one.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
	}
	
	@Override
	public void onUserLogin() {
		fragment.onUserLogin();
	}
	
	@Override
	public boolean checkIntent(Intent intent) {
		// Starts login if needed, yet still returns true, so the record screen opens either way.
		if (!TszApplication.getInstance().isLogin()) {
			startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
		}
		return true;
	}
}
