/*
 * Shows the splash image, then gates entry to the app through a chain of checks that starts on
 * each resume. First it offers to uninstall the package com.Tsz if it is installed. Otherwise it
 * asks the server for a version update, and the reply either shows an update dialog or calls
 * updateData. On first run, updateData waits for broadcasts from three local data tables, and
 * otherwise jumps at once. jump opens LoginActivity or MainActivity after a short delay. The
 * shared preferences file "version_info" holds the last stored version code and the time the user
 * last declined an update.
 */
package com.quatanor.tsz;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.main.MainActivity;
import com.quatanor.tsz.model.VersionModel;
import com.quatanor.tsz.my.settings.ShowRequestLinkManager;
import com.quatanor.tsz.version.DownloadDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashActivity extends RootActivity {


    /**
     * Request code passed to addRequest and matched in onResponse to recognise the version check
     * reply.
     */
    private static final int CHECK_VERSION_UPDATE_REQUEST_CODE = 1;
    private Bitmap splashBitmap;
    private ImageView splashImageView;
    private LollipopDialog checkVersionUpdateDialog;
    private int currentVersionCode;
    /**
     * Guard set before the version request is sent and never cleared here, so later resumes send
     * no second request.
     */
    private boolean isCheckVersionUpdateing;
    /**
     * Holds "versionCode", the version last recorded by jump, and "lastUpdate", the time in
     * milliseconds when the user last declined an update.
     */
    private SharedPreferences versionInfoPreferences;
    /**
     * Created lazily in checkIntent and reused, so repeated SMS-share intents share one handler.
     */
    private Handler isFromSMSShareHandler;
    LollipopDialog initDataFailedDialog;
    private LollipopDialog uninstallOldVersionDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        ShowRequestLinkManager.getInstance().start();
        //获取展示图片
        splashImageView = (ImageView) findViewById(R.id.splash);

        // Kept in a field so onDestroy can recycle it after detaching it from the view.
        splashBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.splash);
        splashImageView.setImageBitmap(splashBitmap);
        versionInfoPreferences = getSharedPreferences("version_info", MODE_PRIVATE);

        //获取当前软件版本
        try {
            // If the lookup throws, currentVersionCode stays 0, so the comparisons in updateData
            // and jump never see a newer version.
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the uninstall screen checks again whether
        // com.Tsz is still installed.
        uninstallOldVersion();
    }

    private void uninstallOldVersion() {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws when the package is absent, which leaves packageInfo null and
            // sends control to the version check.
            packageInfo = getPackageManager().getPackageInfo("com.Tsz", 0);
        } catch (Exception e) {
        }
        if (packageInfo != null) {
            if (uninstallOldVersionDialog == null) {
                uninstallOldVersionDialog = new LollipopDialog.Builder(this)
                        .setTitle(R.string.prompt)
                        .setContent(R.string.uninstall_old_version_prompt)
                        .setStyle(LollipopDialog.Style.STYLE_PROMPT)
                        .setDialogListener(dialogButtonId -> {
                            if (dialogButtonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                // Opens the system uninstall screen for com.Tsz. Declining only
                                // closes the dialog, so the next resume prompts again.
                                startActivity(new Intent(Intent.ACTION_DELETE).setData(Uri.parse("package:com.Tsz")));
                            }
                        })
                        .build();
            }
            // Posting to the image view defers show() until the UI thread's queue reaches it,
            // after the current lifecycle callback.
            splashImageView.post(() -> uninstallOldVersionDialog.show());
        } else {
            checkVersionUpdate();
        }
    }

    //去检查是否有版本更新
    private void checkVersionUpdate() {
        if (!isCheckVersionUpdateing) {
            isCheckVersionUpdateing = true;
            Map<String, String> mParam = new HashMap<>();
            mParam.put("deviceSrc", "2");
            mParam.put("version", currentVersionCode + "");
            addRequest(Url.CHECK_VERSION_UPDATE, mParam, CHECK_VERSION_UPDATE_REQUEST_CODE);
        }
    }

    //解析检查更新的结果
    @Override
    public void onResponse(JSONObject data, int requestCode) {
        switch (requestCode) {
            case CHECK_VERSION_UPDATE_REQUEST_CODE:
                // A missing or false "success" flag, or a missing "data" object, falls through to
                // updateData with no dialog.
                if (data.optBoolean("success", false)) {
                    JSONObject jsonObject = data.optJSONObject("data");
                    if (jsonObject != null) {
                        VersionModel latestVersionModel = new VersionModel(jsonObject);
                        // With no stored value the default 0 is used, and that instant never falls
                        // on today, so the dialog is shown.
                        long lastUpdate = versionInfoPreferences.getLong("lastUpdate", 0);
                        Calendar update = Calendar.getInstance();
                        update.setTimeInMillis(lastUpdate);
                        Calendar calendar = Calendar.getInstance();

                        // If the user declined an update earlier on the same calendar day, the
                        // dialog is skipped and startup goes on.
                        if (update.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH) && update.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && update.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)) {
                            updateData();
                            return;
                        }
                        showVersionUpdateDialog(latestVersionModel);
                        return;
                    }
                }
                updateData();
                break;
        }
    }

    private void showVersionUpdateDialog(VersionModel latestVersionModel) {
        if (checkVersionUpdateDialog == null) {
            LollipopDialog.Builder builder = new LollipopDialog.Builder(this);
            // The dialog style depends on forceUpdate: any non-zero value selects STYLE_PROMPT and
            // 0 selects STYLE_SELECT.
            if (latestVersionModel.forceUpdate != 0) {
                builder.setStyle(LollipopDialog.Style.STYLE_PROMPT);
            } else {
                builder.setStyle(LollipopDialog.Style.STYLE_SELECT);
            }
            builder.setPositiveButtonText(R.string.update)
                    .setTitle(latestVersionModel.title)
                    .setCancelable(false)
                    .setContent(latestVersionModel.content)
                    .setDialogListener(dialogButtonId -> {
                        if (dialogButtonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {

                            // Choosing update starts the download and does not call updateData, so
                            // the splash stays until the download dialog moves things on.
                            new DownloadDialog(SplashActivity.this, latestVersionModel).download();
                        } else if (dialogButtonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                            // Stores the decline time so that onResponse skips the prompt for the
                            // rest of the day, then continues startup.
                            versionInfoPreferences.edit().putLong("lastUpdate", System.currentTimeMillis()).commit();
                            updateData();
                        }
                    });
            checkVersionUpdateDialog = builder.build();
        }
        splashImageView.post(() -> checkVersionUpdateDialog.show());
    }

    private void updateData() {
        // 0 means jump has never stored a version, which the code treats as the first run that
        // must wait for local data.
        int prevVersionCode = versionInfoPreferences.getInt("versionCode", 0);
        if (prevVersionCode == 0) {
            isUpdateCityListSuccess = false;
            isUpdateGeneralContentSuccess = false;
            isUpdateCategoriesSuccess = false;
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String tableName = intent.getStringExtra("tableName");
                    // Broadcasts for other table names are ignored. Only these three tables decide
                    // the outcome.
                    if ("city_list".equals(tableName) || "general_content".equals(tableName) || "categories".equals(tableName)) {
                        int status = intent.getIntExtra("status", 0);
                        // A failure for any one of the three tables stops listening and shows a
                        // restart dialog that cannot be cancelled.
                        if (status == TszLocalDataPrivider.STATUS_FAILED) {
                            unregisterReceiver(this);
                            broadcastReceiver = null;
                            if (initDataFailedDialog == null) {
                                initDataFailedDialog = new LollipopDialog.Builder(SplashActivity.this)
                                        .setTitle(R.string.init_data_failed)
                                        .setContent(R.string.init_data_failed_content)
                                        .setPositiveButtonText(R.string.reboot)
                                        .setStyle(LollipopDialog.Style.STYLE_PROMPT)
                                        .setCancelable(false)
                                        .setDialogListener(dialogButtonId -> {
                                            if (dialogButtonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                Intent i = new Intent();
                                                // 相当于杀死加载页
                                                finish();
                                                ComponentName cn = new ComponentName(SplashActivity.this, SplashActivity.class);
                                                i.setComponent(cn);
                                                i.setAction(Intent.ACTION_MAIN);
                                                i.addCategory(Intent.CATEGORY_LAUNCHER);
                                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                                // The restarted splash carries isRunning so
                                                // checkIntent accepts it, and isReboot marks it as a
                                                // restart.
                                                i.putExtra("isRunning", true).putExtra("isReboot", true);
                                                SplashActivity.this.startActivity(i);
                                            }
                                        }).build();
                            }
                            initDataFailedDialog.show();
                        } else {
                            if ("city_list".equals(tableName)) {
                                isUpdateCityListSuccess = true;
                            } else if ("categories".equals(tableName)) {
                                isUpdateCategoriesSuccess = true;
                            } else if ("general_content".equals(tableName)) {
                                isUpdateGeneralContentSuccess = true;
                            }
                            // Each table sets its own flag, so the jump happens only after all
                            // three report something other than failure, in any order.
                            if (isUpdateCityListSuccess && isUpdateGeneralContentSuccess && isUpdateCategoriesSuccess) {
                                unregisterReceiver(this);
                                broadcastReceiver = null;
                                TszApplication.getInstance().updateLocation();
                                jump();
                            }
                        }

                    }
                }
            };
            // The receiver is registered before initData is called below, so status broadcasts
            // sent during initialisation are not missed.
            registerReceiver(broadcastReceiver, new IntentFilter("com.quatanor.tsz.aciton_updateDataStatus"));
        } else {
            // On later runs no broadcasts are awaited, and the location update and jump start at
            // once.
            TszApplication.getInstance().updateLocation();
            jump();
        }
        // Runs on both branches. On first run its broadcasts drive the receiver above.
        TszLocalDataPrivider.getInstance().initData();
        // Clears the logged-in user's group chat records only when moving up from an older stored
        // version to version code 2501.
        if (prevVersionCode < currentVersionCode && currentVersionCode == 2501) {
            new ChatRecordDBHelper(this, TszApplication.getInstance().getLoginModel().id + "").clearMyGroupChatRecord();
        }
    }

    boolean isUpdateCityListSuccess;
    boolean isUpdateGeneralContentSuccess;
    boolean isUpdateCategoriesSuccess;
    private BroadcastReceiver broadcastReceiver;

    //跳转
    final void jump() {
        // The 500 ms delay keeps the splash visible briefly before the next screen opens. This
        // activity is not finished here.
        splashImageView.postDelayed(() -> {
            int prevVersionCode = versionInfoPreferences.getInt("versionCode", 0);
            // Example: a stored 0 and a current 2501 store 2501 and open LoginActivity. A stored
            // 2400 opens MainActivity, and equal codes open MainActivity without a write.
            if (prevVersionCode < currentVersionCode) {
                versionInfoPreferences.edit().putInt("versionCode", currentVersionCode).commit();
                if (prevVersionCode == 0) {
                    startActivity(new Intent(this, LoginActivity.class));
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                }
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
        }, 500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters a receiver that is still waiting for table results, because it is set to
        // null once it unregisters itself.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        // The bitmap is detached from the view before recycle, so the view does not draw a
        // recycled bitmap.
        splashImageView.setImageBitmap(null);
        splashBitmap.recycle();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so that later getIntent calls, such as the one in
        // checkIntent, see the newest intent.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        boolean handle = false;
        Uri uri = intent.getData();
        if (uri != null) {
            // The query parameter is read from getIntent(), the activity's current intent, while
            // the null check above tests the intent passed in.
            String isFromSMSShare = getIntent().getData().getQueryParameter("isFromSMSShare");
            if ("true".equals(isFromSMSShare)) {
                sendBroadcast(new Intent("rednumberbroadcast"));
                if (isFromSMSShareHandler == null) {
                    // The handler sends message 200 to itself every 500 ms while the top activity
                    // is the splash or the login screen, and stops once another screen is on top.
                    isFromSMSShareHandler = new Handler(message -> {
                        RootActivity rootActivity = (RootActivity) TszApplication.getInstance().getActivityStackTop();
                        if (rootActivity instanceof SplashActivity || rootActivity instanceof LoginActivity) {
                            isFromSMSShareHandler.sendEmptyMessageDelayed(200, 500);
                        }
                        return true;
                    });
                }
                isFromSMSShareHandler.sendEmptyMessageDelayed(200, 500);
            }
        }
        // Intents without isRunning are not handled directly. The splash finishes and relaunches
        // itself as a launcher start with isRunning set, and returns false.
        boolean isRunning = intent.getBooleanExtra("isRunning", false);
        if (isRunning == false) {
            Intent i = new Intent();
            ComponentName cn = new ComponentName(this, SplashActivity.class);
            i.setComponent(cn);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            i.putExtra("isRunning", true);
            // 相当于杀死加载页
            finish();
            startActivity(i);
        } else {
            handle = true;
        }
        return handle;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Back finishes every activity in the application's stack and consumes the key.
                // Other keys go to the superclass.
                TszApplication.getInstance().finishAllFromActivityStack();
                handle = true;

                break;
            default:
                handle = super.onKeyUp(keyCode, event);
                break;
        }
        return handle;
    }
}
