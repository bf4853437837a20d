/*
 * Handles the relogin broadcast action: logs the user out and, if the app's activity stack is not
 * empty, opens LoginActivity from the top activity with the relogin flag set. On a successful
 * login, LoginActivity then returns to that stack instead of clearing it.
 */
package com.quatanor.tsz.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatanor.tsz.application.TszApplication;

/**
 * 重新登录的广播接收器
 */
public class ReloginReceiver extends BroadcastReceiver {
    private static final String RELOGIN = "com.quatanor.tsz.action.actionRelogin";
    @Override
    public void onReceive(Context context, Intent intent) {
        if(RELOGIN.equals(intent.getAction())){
            TszApplication.getInstance().logout();
            // With an empty stack there is no activity to start from, so only the logout happens.
            if(TszApplication.getInstance().getActivityStack().size() != 0){
                Intent loginIntent = new Intent(TszApplication.getInstance().getActivityStackTop(), LoginActivity.class).putExtra(LoginActivity.PARAM_IS_FROM_RELOGIN_BOOLEAN, true);
                TszApplication.getInstance().getActivityStackTop().startActivity(loginIntent);
            }
        }
    }

}
