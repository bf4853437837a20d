/*
 * Checks whether the user has a linked QQ, WeChat or Weibo account and, if not, can run that
 * platform's login through the shared OtherAccountLoginHelper interface, reporting the outcome
 * through one OnResultListener. A process-wide singleton keeps a private SharedPreferences file
 * with one boolean per platform, recording whether the binding prompt is still pending.
 * toBindingProcess chooses a helper and a preference key from the type and asks the helper whether
 * a login exists. It then reports success, starts the login directly in force mode, or in
 * non-forced mode shows a dialog on the first call, whose positive button starts the login.
 */
package com.quatanor.tsz.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.qqapi.QQLoginHelper;
import com.quatanor.tsz.weiboapi.WeiboLoginHelper;
import com.quatanor.tsz.wxapi.WXLoginHelper;

public class OtherAccountUtil {

    /**
     * Outcome handed to OnResultListener; ERROR_OK also covers a user who is already logged in,
     * and any non-forced call after the prompt has been shown once.
     */
    public enum ErrorCode {
        ERROR_OK,
        ERROR_FAILED
    }
    public enum Type {
        TYPE_QQ,
        TYPE_WX,
        TYPE_WEIBO
    }
    /**
     * Each branch of toBindingProcess that reaches the helper ends in one onResult call, made from
     * the helper's or the dialog's callback.
     */
    public interface OnResultListener {
        void onResult(ErrorCode error);
    }

    /**
     * Created eagerly when the class loads, so TszApplication.getInstance() must already return
     * the application at that point, because the constructor uses it.
     */
    private static final OtherAccountUtil INSTANCE = new OtherAccountUtil();
    /**
     * Stores, under the keys qq, wx and weibo, whether the first-time binding dialog is still
     * pending; a missing key reads as true.
     */
    private SharedPreferences preferences;
    private static final String CONFIG_NAME = "other_account_config";
    private static final String FIELD_QQ = "qq";
    private static final String FIELD_WX = "wx";
    private static final String FIELD_WEIBO = "weibo";

    private OtherAccountUtil(){
        preferences = TszApplication.getInstance().getSharedPreferences(CONFIG_NAME,
                Context.MODE_PRIVATE);
    }

    public static OtherAccountUtil getInstance() {
        return INSTANCE;
    }

    /**
     * apply a binding process for the given other account type
     * @param type which other account type to login
     * @param isForce
     *          true: login directly when not logged in,
     *          false: ask with a dialog only the first time, otherwise report ok
     * @param resultListener the binding process result callback
     */
    public void toBindingProcess(final Type type,final boolean isForce,
                                                final OnResultListener resultListener){
        // With no listener there is nobody to report to, so nothing happens at all, not even the
        // login check.
        if (resultListener == null){
            return;
        }
        // A null type is reported as a failure rather than ignored.
        if (type == null){
            resultListener.onResult(ErrorCode.ERROR_FAILED);
            return;
        }
        OtherAccountLoginHelper tempHelper= null;
        String tempFieldName=null;
        // Maps the type to its login helper and to its preference key; for example, TYPE_WX gives
        // WXLoginHelper and the key "wx".
        switch (type){
            case TYPE_QQ:
                tempHelper = QQLoginHelper.getInstance();
                TszApplication.getInstance().getString(R.string.qq_name);
                tempFieldName=FIELD_QQ;
                break;
            case TYPE_WX:
                tempHelper=WXLoginHelper.getInstance();
                TszApplication.getInstance().getString(R.string.wx_name);
                tempFieldName=FIELD_WX;
                break;
            case TYPE_WEIBO:
                tempHelper= WeiboLoginHelper.getInstance();
                TszApplication.getInstance().getString(R.string.weibo_name);
                tempFieldName=FIELD_WEIBO;
                break;
        }
        // Copied into final locals so the anonymous callbacks below can capture them.
        final OtherAccountLoginHelper helper=tempHelper;
        final String fieldName=tempFieldName;
        // If no helper was chosen, the method returns without invoking resultListener.
        if (helper==null){
            return;
        }
        // Force mode: an existing login is reported as ok; otherwise the login starts at once with
        // no prompt, and its LoginError is mapped to ERROR_OK or ERROR_FAILED.
        if (isForce){
            helper.isLogin(new OtherAccountLoginHelper.CheckLoginCallback() {
                @Override
                public void isLogin(boolean isLogin) {
                    if (isLogin){
                        //has login,all is ok
                        resultListener.onResult(ErrorCode.ERROR_OK);
                    } else {
                        //invoke the binding process
                        helper.login(new OtherAccountLoginHelper.OnLoginCallback() {
                            @Override
                            public void onLogin(OtherAccountLoginHelper.LoginError error,
                                                 OtherAccountLoginHelper.UserBaseInfoModel model) {
                                // Any LoginError other than ERROR_OK counts as a failed binding;
                                // the user info model is not used here.
                                if (error== OtherAccountLoginHelper.LoginError.ERROR_OK){
                                    //binding success
                                    resultListener.onResult(ErrorCode.ERROR_OK);
                                } else {
                                    //binding failed
                                    resultListener.onResult(ErrorCode.ERROR_FAILED);
                                }
                            }
                        });
                    }
                }
            });

        } else {
            // Non-forced mode checks the stored flag, so only the first unlinked call per platform
            // shows the prompt.
            helper.isLogin(new OtherAccountLoginHelper.CheckLoginCallback() {
                @Override
                public void isLogin(boolean isLogin) {
                    if (isLogin){
                        //has login,all is ok
                        resultListener.onResult(ErrorCode.ERROR_OK);
                    } else {
                        // Defaults to true, so a platform with no stored key counts as first. The
                        // flag is set to false before the dialog appears, so even if the user
                        // declines or the login fails, later non-forced calls skip the dialog.
                        // Trace for QQ: first call, not logged in, flag true, written false,
                        // dialog shown; second call, not logged in, flag false, ERROR_OK.
                        boolean isFirst = preferences.getBoolean(fieldName,true);
                        if (isFirst){
                            isFirst=false;
                            // commit() writes synchronously, so the flag is stored before the
                            // dialog is built.
                            preferences.edit().putBoolean(fieldName,isFirst).commit();
                        } else {
                            // After the one-time prompt, a missing login is no longer reported as
                            // an error in non-forced mode.
                            resultListener.onResult(ErrorCode.ERROR_OK);
                            return;
                        }
                        //show a dialog for the first time for binding process ,qq or weixin or weibo
                        LollipopDialog dialog = new LollipopDialog.Builder(TszApplication
                                .getInstance().getActivityStackTop())
                                .setTitle(R.string.app_name)
                                .setContent(TszApplication.getInstance().getString(
                                        R.string.binding_process_dialog_content))
                                .setNegativeButtonText(R.string.binding_process_negative_text)
                                .setPositiveButtonText(R.string.binding_process_positive_text)
                                .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                                    @Override
                                    public void onButtonClick(LollipopDialog.ButtonId which) {
                                        // Only the positive button starts a login; any other
                                        // button reports a failed binding to the listener.
                                        if (which== LollipopDialog.ButtonId.BUTTON_POSITIVE){
                                            // Accepting starts the same login as force mode and
                                            // maps LoginError to ErrorCode the same way.
                                            helper.login(new OtherAccountLoginHelper.OnLoginCallback() {
                                                @Override
                                                public void onLogin(OtherAccountLoginHelper
                                                        .LoginError error,
                                                        OtherAccountLoginHelper.UserBaseInfoModel model) {
                                                    if (error== OtherAccountLoginHelper.LoginError.ERROR_OK){
                                                        //binding success
                                                        resultListener.onResult(
                                                                ErrorCode.ERROR_OK);
                                                    } else {
                                                        //binding failed
                                                        resultListener.onResult(
                                                                ErrorCode.ERROR_FAILED);
                                                    }
                                                }
                                            });
                                        } else {
                                            //binding declined
                                            resultListener.onResult(ErrorCode.ERROR_FAILED);
                                        }
                                    }
                                }).build();
                        // The dialog uses the activity returned by getActivityStackTop(); the
                        // listener is told the result only after the user presses a button.
                        dialog.show();
                    }
                }
            });

        }
    }
}
