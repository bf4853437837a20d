/*
 * Shows the settings screen: contact email and phone from local data, a version check against the
 * server, logout, and links to other settings screens. UpdateDataTask reads the contact values on
 * a background thread and stores them in email and phone. updateSuccessHandler then shows them,
 * unless onDestroy has already set isDestroy. A receiver registered in onCreate and unregistered
 * in onDestroy re-runs that task when the general_content table reports status 200. onResponse
 * decides whether the new-version marker appears and fills versionModel for showNewVersionDialog.
 */
package com.quatanor.tsz.my.settings;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GeneralContentModel;
import com.quatanor.tsz.model.VersionModel;
import com.quatanor.tsz.version.DownloadDialog;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
	private TextView cooperationView;
	private TextView customPhoneView;
	/**
	 * 检查新版本标志
	 */
	private static final int CHECK_VERSION_UPDATE_REQUEST_CODE = 1;
	/**
	 * 申请权限
	 */
	private static final int PERMISSION_REQUEST_CODE = 2;
	private TextView versionUpdateView;
	private String email;
	private String phone;
	private TextView logoutView;
	/**
	 * Created in initData on the thread running onCreate, so its callback touches the views on
	 * that thread. It must exist before any UpdateDataTask runs.
	 */
	private Handler updateSuccessHandler;
	private LollipopDialog logoutDialog;
	/**
	 * Set in onDestroy so a late result from UpdateDataTask does not write to the views of a
	 * finished activity.
	 */
	private boolean isDestroy;
	private BroadcastReceiver receiver;
	private LollipopDialog newVersionDialog;
	private LollipopDialog noNewVersionDialog;
	/**
	 * Non-null only after a successful check that returned data. showNewVersionDialog depends on
	 * it.
	 */
	private VersionModel versionModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
		setContentView(R.layout.activity_settings);
		initView();
		// initData runs before the receiver is registered, so the handler exists before a
		// broadcast can start another UpdateDataTask.
		initData();
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing status defaults to 0 and is ignored, as is any other table name.
				if("general_content".equals(intent.getStringExtra("tableName"))
						&& intent.getIntExtra("status", 0) == 200){
					new UpdateDataTask().execute();
				}
			}
		};
		registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.aciton_updateDataStatus"));
		//检查是否有新版本,获取最新版本信息
		checkVersionUpdate();
	}

	private void initData() {
		updateSuccessHandler = new Handler(msg -> {
			if(!isDestroy){
				cooperationView.setText(String.format(getString(R.string.cooperation), email));
				customPhoneView.setText(String.format(getString(R.string.custom_phone), phone));
			}
			return true;
		});
		new UpdateDataTask().execute();
	}

	private void initView() {
		cooperationView = (TextView)findViewById(R.id.cooperation);
		customPhoneView = (TextView)findViewById(R.id.custom_phone);
		versionUpdateView = (TextView)findViewById(R.id.version_update);
		findViewById(R.id.bind_other_account).setOnClickListener(this);
		logoutView = (TextView)findViewById(R.id.logout);
		// Starts with an empty version part, which onResponse later fills in or hides.
		versionUpdateView.setText(String.format(getString(R.string.version_update), ""));
		TextView settingWithDrawalPassword = (TextView) findViewById(R.id.setting_withdrawalpassword);
		settingWithDrawalPassword.setOnClickListener(this);
		boolean isDebug = false;
		try {
			// Any failure here, including a missing meta-data bundle, leaves isDebug false and the
			// developer options hidden.
			isDebug = TszApplication.getInstance().getPackageManager().getApplicationInfo(TszApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("IS_DEBUG", false);
		} catch (Exception ignore) {}
		if(isDebug) {
			findViewById(R.id.dev_opts).setVisibility(View.VISIBLE);
			findViewById(R.id.dev_opts_line).setVisibility(View.VISIBLE);
		}
		if(TszApplication.getInstance().isLogin()){
			logoutView.setVisibility(View.VISIBLE);
		}else{
			logoutView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onUserLogin() {
		super.onUserLogin();
		// Keeps the logout entry in step with a login that happens while this screen is open.
		logoutView.setVisibility(View.VISIBLE);
	}

    private void checkVersionUpdate() {
        Map<String, String> params = new HashMap<>();
        params.put("deviceSrc", "2");
        try {
            // If the package lookup fails, the version parameter is left out and the request goes
            // out with deviceSrc alone.
            params.put("version", "" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (Exception ignore) {}
        addRequest(Url.CHECK_VERSION_UPDATE, params, CHECK_VERSION_UPDATE_REQUEST_CODE);
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		switch (requestCode) {
			case CHECK_VERSION_UPDATE_REQUEST_CODE:
				// A false success flag and a missing data object both show the same no-new-version
				// text. Only present data builds versionModel.
				if(response.optBoolean("success", false)) {
					JSONObject data = response.optJSONObject("data");
					if(data != null){
						versionModel = new VersionModel(data);
						versionUpdateView.setVisibility(View.GONE);
						findViewById(R.id.is_new).setVisibility(View.VISIBLE);
					}else{
						versionUpdateView.setText(String.format(getString(R.string.version_update), getString(R.string.no_new_version)));
						versionUpdateView.setEnabled(true);
					}
				} else {
					versionUpdateView.setText(String.format(getString(R.string.version_update), getString(R.string.no_new_version)));
					versionUpdateView.setEnabled(true);
				}
				break;
		}
	}

	@Override
	public boolean checkIntent(Intent intent) {
		return true;
	}

	public void logout(View view){
		if(logoutDialog == null) {
			logoutDialog = new LollipopDialog.Builder(this).setTitle(R.string.app_name)
					.setContent(R.string.logout_dialog_hint)
					.setPositiveButtonText(R.string.logout)
					.setDialogListener(buttonId -> {
						// Logout and the move to LoginActivity happen only on the positive button.
						// Other choices just close the dialog.
						if(buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
							TszApplication.getInstance().logout();
							startActivity(new Intent(this, LoginActivity.class));
						}
					}).build();
		}
		logoutDialog.show();
	}

	/**
	 * The call itself is placed in onActivityResult under PERMISSION_REQUEST_CODE once
	 * PermissionsActivity reports the result.
	 */
	public void customPhone(View view) {
		startActivityForResult(new Intent(this, PermissionsActivity.class)
				.putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest.permission.CALL_PHONE})
				.putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.call_phone)), PERMISSION_REQUEST_CODE);
	}

	public void about(View view){
		startActivity(new Intent(this, AboutActivity.class));
	}

	public void developerOptions(View view){
		startActivity(new Intent(this, DeveloperOptionsActivity.class));
	}

	public void feedBack(View view){
		startActivity(new Intent(this, FeedBackActivity.class));
	}

	public void showNewVersionDialog(View view){
		if(newVersionDialog == null) {
			// Built once from the versionModel current at the first call, so title and content are
			// not refreshed later. Style and cancelability below are reset on every call.
			newVersionDialog = new LollipopDialog.Builder(this).setTitle(versionModel.title + "").setContent(versionModel.content + "")
					.setPositiveButtonText(R.string.update)
					.setDialogListener(buttonId -> {
						if(buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
							new DownloadDialog(this, versionModel).download();
						}
					}).build();
		}
		// A nonzero forceUpdate gives a prompt-style dialog that cannot be dismissed. Zero gives a
		// select-style dialog that can.
		if(versionModel.forceUpdate != 0){
			newVersionDialog.setStyle(LollipopDialog.Style.STYLE_PROMPT);
			newVersionDialog.setCancelable(false);
		}else{
			newVersionDialog.setStyle(LollipopDialog.Style.STYLE_SELECT);
			newVersionDialog.setCancelable(true);
		}
		newVersionDialog.show();
	}

	public void showNoNewVersionDialog(View view){
		if(noNewVersionDialog == null) {
			noNewVersionDialog = new LollipopDialog.Builder(this).setCancelable(true)
					.setStyle(LollipopDialog.Style.STYLE_PROMPT)
					.setTitle(R.string.app_name).setContent(R.string.no_new_version2).build();
		}
		noNewVersionDialog.show();
	}

	@Override
	public void onClick(View v) {
		// Only these two rows are routed here. The other entries have their own public handler
		// methods.
		switch (v.getId()) {
			case R.id.setting_withdrawalpassword:
				startActivity(new Intent(this, PaymentAndWithdrawalPwdActivity.class));
				break;
			case R.id.bind_other_account:
				startActivity(new Intent(this, BindOtherAccountActivity.class));
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE:
				if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
					// phone is the value last stored by UpdateDataTask. A label of 12345 dials
					// tel:12345, and an empty label gives tel: with no number.
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
						intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
					}
					startActivity(intent);
				} else {
					Toast.makeText(this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isDestroy = true;
		// Pairs with registerReceiver in onCreate, so each activity instance registers and
		// unregisters one receiver.
		unregisterReceiver(receiver);
	}

	/**
	 * A plain Thread that runs once per instance, so each refresh creates a new one.
	 */
	private class UpdateDataTask extends Thread {
		@Override
		public void run() {
			// Record 1001 supplies the email and 1002 the phone. A missing record yields an empty
			// string rather than null.
			GeneralContentModel generalContent = TszLocalDataPrivider.getInstance().getGeneralContent(1001);
			if(generalContent != null){
				email = generalContent.label;
			}else{
				email = "";
			}
			generalContent = TszLocalDataPrivider.getInstance().getGeneralContent(1002);
			if(generalContent != null){
				phone = generalContent.label;
			}else{
				phone = "";
			}

			// The handler ignores the message code; any message triggers the view update.
			updateSuccessHandler.sendEmptyMessage(HttpURLConnection.HTTP_OK);
		}

		public void execute(){
			start();
		}
	}
}
