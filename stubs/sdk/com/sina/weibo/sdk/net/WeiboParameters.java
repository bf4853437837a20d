// Stand-in for the Weibo SDK's request parameters (com.sina.weibo.sdk.net.WeiboParameters); the stand-in runner sends nothing, so nothing is kept.
package com.sina.weibo.sdk.net;

public class WeiboParameters {
    public WeiboParameters(String appKey) {
    }

    public void put(String key, Object value) {
    }
}
