/*
 * Shows a non-cancelable dialog that asks the user to restart or exit after a crash, and sends the
 * crash text passed in the intent to the server. The text is taken in checkIntent, and the dialog
 * is built shortly after the window attaches. Any button in the dialog starts the upload through
 * addRequest. When the reply arrives, onResponse either relaunches SplashActivity and then kills
 * the process, or calls exit after a delay. Pressing Home skips the upload and ends the process
 * after a one-second sleep.
 */
package com.quatanor.tsz.application;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.quatanor.tsz.R;
import com.quatanor.tsz.SplashActivity;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExceptionUploadActivity extends RootActivity {

    /**
     * Intent extra key for the crash text. checkIntent rejects a null or empty value.
     */
    public final static String PARAM_EXCEPTION_STRING = "exception";
    /**
     * Request code passed to addRequest. onResponse matches it to recognise the upload reply.
     */
    private final static int UPLOAD_EXCEPTION_REQUEST_CODE = 1;
    private String exception;
    /**
     * Set only by the positive button. onResponse uses it to choose between restarting and
     * exiting.
     */
    private boolean isReboot;
    private LollipopDialog exceptionUploadDialog;
    /**
     * 系统home事件捕获
     */
    private HomeWatcher mHomeWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exception_upload);

        mHomeWatcher = new HomeWatcher(this);
        // Both a press and a long press of Home sleep 1000 ms on a new background thread and then
        // call exit, so no upload is sent on that path.
        mHomeWatcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                new Thread(() -> {
                    SystemClock.sleep(1000);
                    exit();
                }).start();
            }

            @Override
            public void onHomeLongPressed() {
                new Thread(() -> {
                    SystemClock.sleep(1000);
                    exit();
                }).start();
            }
        });
        mHomeWatcher.startWatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Home watching stops as soon as the activity pauses.
        mHomeWatcher.stopWatch();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The dialog is built in a runnable posted 150 ms later on exception_view. The null check
        // stops a repeated attach from creating a second dialog.
        findViewById(R.id.exception_view).postDelayed(() -> {
            if (exceptionUploadDialog == null) {
                exceptionUploadDialog = new LollipopDialog.Builder(ExceptionUploadActivity.this)
                        .setTitle(R.string.app_name)
                        .setContent(R.string.exception_upload_dialog_text)
                        .setCancelable(false)
                        .setPositiveButtonText(R.string.reboot)
                        .setNegativeButtonText(R.string.exit)
                        .setDialogListener(buttonId -> {
                            switch (buttonId) {
                                case BUTTON_POSITIVE:
                                    isReboot = true;
                                    uploadExceptionLog();
                                    break;
                                case BUTTON_NEGATIVE:
                                    uploadExceptionLog();
                                    break;
                                // BUTTON_CANCEL uploads the same way as the negative button and
                                // leaves isReboot false, so it ends in exit.
                                case BUTTON_CANCEL:
                                    uploadExceptionLog();
                                    break;
                            }
                        })
                        .build();
                exceptionUploadDialog.show();
            }
        }, 150);
    }

    private void uploadExceptionLog() {
        // Stays 0 when the login model id is missing or not a number, because the parse exception
        // is swallowed. The server then receives "0".
        long userId = 0;
        try {
            userId = Long.parseLong(TszApplication.getInstance().getLoginModel().id);
        } catch (Exception e) {
        }
        // 设备信息
        String model = Build.BRAND + " " + Build.MODEL;
        // 系统版本
        int systemVersion = Build.VERSION.SDK_INT;
        // App版本
        int appVersion = TszApplication.getInstance().getAppVersionCode();
        // 包名
        String packageName = getPackageName();

        // 请求服务器
        Map<String, String> params = new HashMap<>();
        // Every value is sent as a string. For example, an SDK_INT of 28 becomes "28" through
        // concatenation with "".
        params.put("mobileType", "1");
        params.put("model", model);
        params.put("systemVersion", "" + systemVersion);
        params.put("appVersion", "" + appVersion);
        params.put("exceptionContent", exception);
        params.put("userId", "" + userId);
        params.put("package", packageName);
        addRequest(Url.UPLOAD_EXCEPTION, params, UPLOAD_EXCEPTION_REQUEST_CODE);
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case UPLOAD_EXCEPTION_REQUEST_CODE:
                // The reboot path asks for SplashActivity first and kills the process 1000 ms
                // later. The other path waits the same 1000 ms and then calls exit.
                if (isReboot) {
                    reBoot();
                    new Handler().postDelayed(() -> {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }, 1000);
                } else {
                    new Handler().postDelayed(() -> {
                        exit();
                    }, 1000);
                }
                break;
        }
    }

    /**
     * Finishes this screen and then ends the whole process, not just this activity.
     */
    final void exit() {
        finish();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void reBoot() {
        // Other activities are finished first. Then SplashActivity is launched in a new task with
        // both the isRunning and isReboot extras set to true.
        TszApplication.getInstance().finishAllFromActivityStack();

        Intent intent = new Intent();
        ComponentName componentName = new ComponentName(this, SplashActivity.class);
        intent.setComponent(componentName);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("isRunning", true)
                .putExtra("isReboot", true);
        startActivity(intent);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Returns false for a null intent, a missing extra or an empty string.
        if (intent != null) {
            exception = intent.getStringExtra(PARAM_EXCEPTION_STRING);
            return exception != null && !"".equals(exception);
        }
        return false;
    }
}
