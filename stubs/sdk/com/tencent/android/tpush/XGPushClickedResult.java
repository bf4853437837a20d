// Stand-in for the XG push SDK's notification click (com.tencent.android.tpush.XGPushClickedResult).
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String customContent;

    XGPushClickedResult(String customContent) {
        this.customContent = customContent;
    }

    public String getCustomContent() {
        return customContent;
    }
}
