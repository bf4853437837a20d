// Stand-in for the XG push SDK's arriving notification (com.tencent.android.tpush.XGNotifaction); the stand-in pushes none.
package com.tencent.android.tpush;

public class XGNotifaction {
    private String customContent;

    public String getCustomContent() {
        return customContent;
    }

    public void doNotify() {
    }
}
