// Stand-in for the XG push SDK (com.tencent.android.tpush.XGPushManager): registering and tagging succeed, nothing is pushed; a host hands in a notification click through the started activity's intent.
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public final class XGPushManager {
    /** Intent extra (String, the click's custom content JSON) that the next onActivityStarted of that activity reports as a click. */
    public static final String EXTRA_CLICKED_CUSTOM_CONTENT = "tpush.clicked.customContent";

    private XGPushManager() {
    }

    public static void registerPush(Context context, String account) {
    }

    public static void unregisterPush(Context context) {
    }

    public static void setTag(Context context, String tag) {
    }

    public static void deleteTag(Context context, String tag) {
    }

    public static void setDefaultNotificationBuilder(Context context, XGCustomPushNotificationBuilder builder) {
    }

    /** Nothing is pushed, so the callback is never called. */
    public static void setNotifactionCallback(XGPushNotifactionCallback callback) {
    }

    /** Reports the click the host put on the activity's intent, once; null when there is none. */
    public static XGPushClickedResult onActivityStarted(Activity activity) {
        Intent intent = activity.getIntent();
        String customContent = intent == null ? null : intent.getStringExtra(EXTRA_CLICKED_CUSTOM_CONTENT);
        if (customContent == null) {
            return null;
        }
        intent.removeExtra(EXTRA_CLICKED_CUSTOM_CONTENT);
        return new XGPushClickedResult(customContent);
    }

    public static void onActivityStoped(Activity activity) {
    }
}
