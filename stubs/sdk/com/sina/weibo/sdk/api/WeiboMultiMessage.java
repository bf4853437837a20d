// Stand-in for the Weibo SDK's shared message (com.sina.weibo.sdk.api.WeiboMultiMessage).
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public WebpageObject mediaObject;
}
