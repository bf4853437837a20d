// Stand-in for the XG push SDK's notification callback (com.tencent.android.tpush.XGPushNotifactionCallback).
package com.tencent.android.tpush;

public interface XGPushNotifactionCallback {
    void handleNotify(XGNotifaction notification);
}
