/*
 * Lets the user pick which kinds of stored data to wipe, then deletes them and ends the app's
 * process. All four checkboxes report to onCheckedChanged. It enables the clean button only while
 * at least one box is checked, and asks for confirmation when the user-data box is ticked.
 * startClean reads the boxes and deletes the matching cache directories and shared-preference XML
 * files through deleteFileOrDirectory. It then closes every activity and the process.
 */
package com.quatanor.tsz.my.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.util.MediaUtil;

import java.io.File;

public class ManageSpaceActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
	private CheckBox cleanAppCacheCheckBox;
	private CheckBox cleanUserCacheCheckBox;
	private CheckBox cleanPageCacheCheckBox;
	private CheckBox cleanThumbCacheCheckBox;
	private View cleanButton;
	/**
	 * Confirmation for the user-data box, built the first time it is needed in onCheckedChanged
	 * and reused after that.
	 */
	private LollipopDialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.manage_space);
		setContentView(R.layout.activity_manage_space);
		initView();
	}

	private void initView(){
		cleanThumbCacheCheckBox = (CheckBox)findViewById(R.id.clean_thumb_checkbox);
		cleanThumbCacheCheckBox.setOnCheckedChangeListener(this);
		cleanAppCacheCheckBox = (CheckBox)findViewById(R.id.clean_app_cache_checkbox);
		cleanAppCacheCheckBox.setOnCheckedChangeListener(this);
		cleanPageCacheCheckBox = (CheckBox)findViewById(R.id.clean_page_cache_checkbox);
		cleanPageCacheCheckBox.setOnCheckedChangeListener(this);
		cleanUserCacheCheckBox = (CheckBox)findViewById(R.id.clean_user_checkbox);
		cleanUserCacheCheckBox.setOnCheckedChangeListener(this);
		
		cleanButton = findViewById(R.id.start_clean);
		cleanButton.setOnClickListener(view -> startClean(view));
	}

	/**
	 * The boxes are independent. With both page and user checked, my_info_cache.xml is removed
	 * twice, and the second rm -rf finds nothing.
	 */
	final void startClean(View view){
		if(cleanThumbCacheCheckBox.isChecked()){
			MediaUtil.cleanCache();
		}
		if(cleanAppCacheCheckBox.isChecked()){
			deleteFileOrDirectory(getCacheDir());
			// getExternalCacheDir returns null when shared storage is unavailable. The
			// NullPointerException from getAbsolutePath then happens inside the try of
			// deleteFileOrDirectory and is only printed.
			deleteFileOrDirectory(getExternalCacheDir());
		}
		if(cleanPageCacheCheckBox.isChecked()){
			// getFilesDir().getParent() is the app's data directory. A files dir of
			// /data/data/app/files therefore yields
			// /data/data/app/shared_prefs/home_page_cache.xml, the file behind a SharedPreferences
			// of that name.
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "home_page_cache.xml"));
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "my_info_cache.xml"));
		}
		if(cleanUserCacheCheckBox.isChecked()){
			TszApplication.getInstance().logout();
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "login_model.xml"));
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "developer_options.xml"));
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "last_upload_time.xml"));
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "other_account_config.xml"));
			deleteFileOrDirectory(new File(new File(getFilesDir().getParent(), "shared_prefs"), "my_info_cache.xml"));
		}
		// After deleting, this activity, every activity on the app's stack and then the process
		// are ended. No in-memory data read from the removed files stays in use.
		finish();
		TszApplication.getInstance().finishAllFromActivityStack();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	/**
	 * Removes recursively through a shell "rm -rf". Waits for the command to finish but ignores
	 * its exit status, so a failed delete goes unnoticed. Exceptions from starting or waiting for
	 * the command are caught and printed.
	 */
	private void deleteFileOrDirectory(File file){
		try{
			Runtime.getRuntime().exec("rm -rf " + file.getAbsolutePath()).waitFor();
		}catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	@Override
	public boolean checkIntent(Intent intent) {
		return true;
	}

	/**
	 * Flips the box. setChecked fires onCheckedChanged, so the button state and the user-data
	 * dialog follow the same path as a direct tap. The three methods below work the same way.
	 */
	public void checkCleanThumb(View view){
		if(cleanThumbCacheCheckBox.isChecked()){
			cleanThumbCacheCheckBox.setChecked(false);
		}else{
			cleanThumbCacheCheckBox.setChecked(true);
		}
	}

	public void checkCleanAppCache(View view){
		if(cleanAppCacheCheckBox.isChecked()){
			cleanAppCacheCheckBox.setChecked(false);
		}else{
			cleanAppCacheCheckBox.setChecked(true);
		}
	}

	public void checkCleanPageCache(View view){
		if(cleanPageCacheCheckBox.isChecked()){
			cleanPageCacheCheckBox.setChecked(false);
		}else{
			cleanPageCacheCheckBox.setChecked(true);
		}
	}

	public void checkCleanUserCache(View view){
		if(cleanUserCacheCheckBox.isChecked()){
			cleanUserCacheCheckBox.setChecked(false);
		}else{
			cleanUserCacheCheckBox.setChecked(true);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The dialog opens only when the user box turns on, never when it turns off.
		if(buttonView.getId() == cleanUserCacheCheckBox.getId() && isChecked){
			if(dialog == null) {
				dialog = new LollipopDialog.Builder(this).setTitle(R.string.app_name)
						.setContent(R.string.clean_user_cache_hint)
						.setCancelable(false)
						.setPositiveButtonText(R.string.lollipop_dialog_negative_default_text)
						.setNegativeButtonText(R.string.lollipop_dialog_positive_default_text)
						.setDialogListener(buttonId -> {
							// Unchecking here re-enters onCheckedChanged with isChecked false,
							// which updates the clean button. The other button leaves the box
							// checked.
							if(buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
								cleanUserCacheCheckBox.setChecked(false);
							}
						}).build();
			}
			dialog.show();
		}
		// For example, unchecking the last checked box disables the button.
		if(cleanAppCacheCheckBox.isChecked() || cleanThumbCacheCheckBox.isChecked() || cleanPageCacheCheckBox.isChecked() || cleanUserCacheCheckBox.isChecked()){
			cleanButton.setEnabled(true);
		}else{
			cleanButton.setEnabled(false);
		}
	}
}
