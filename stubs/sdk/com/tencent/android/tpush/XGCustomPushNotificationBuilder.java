// Stand-in for the XG push SDK's notification style (com.tencent.android.tpush.XGCustomPushNotificationBuilder); nothing is pushed, so nothing is drawn.
package com.tencent.android.tpush;

public class XGCustomPushNotificationBuilder {
    public XGCustomPushNotificationBuilder setIcon(Integer icon) {
        return this;
    }
}
