/*
 * Carries app update information: notes, a title, a version number, a forced-update flag and a
 * store link. It is read from JSON or left empty through the no-arg constructor.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 版本更新的model
 */
public class VersionModel implements Serializable {

    /**
     * 升级内容.
     */
    public String content;

    /**
     * 标题
     */
    public String title;


    /**
     * 当前版本号 .
     */
    public int curVersion;

    /**
     * 是否强制升级 1 强制 ; 0 非强制 .
     */
    public int forceUpdate;

    /**
     * 第三方应用商店下载地址 .
     */
    public String url;

    private static final long serialVersionUID = -2444119500899664260L;


    public VersionModel() {
    }

    public VersionModel(JSONObject json) {
        if (json != null) {
            content = json.optString("content", "");
            title = json.optString("title", "");
            // curVersion becomes 0 when the key is missing or not numeric, so it compares lower
            // than any positive version number.
            curVersion = json.optInt("curVersion");
            // A missing forceUpdate reads as 0, the non-forced case.
            forceUpdate = json.optInt("forceUpdate", 0);
            url = json.optString("url", "");
        }
    }

    @Override
    public String toString() {
        return "VersionModel [content=" + content + ", title=" + title + ", curVersion=" + curVersion + ", forceUpdate="
                + forceUpdate + ", url=" + url + "]";
    }
}
