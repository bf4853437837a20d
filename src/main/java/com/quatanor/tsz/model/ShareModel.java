/*
 * Carries share data: a link, an id, text, a title, a thumbnail and two counts. It is built either
 * empty or from a JSON object whose missing keys become "" or 0. toString lists all seven fields
 * and puts the string values in quotes.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareModel implements Serializable{

    public String shareUrl;
    public long id;
    public String content;
    public String title;
    public String thumb;
    public int count;
    public int subCount;

    public ShareModel() {
    }

    public ShareModel(JSONObject json) {
        if (json != null) {
            shareUrl = json.optString("shareUrl");
            // id is read as a long, so a JSON id above the int range keeps its value; an absent id
            // gives 0.
            id = json.optLong("id");
            content = json.optString("content");
            title = json.optString("title");
            thumb = json.optString("thumb");
            count = json.optInt("count");
            subCount = json.optInt("subCount");
        }
    }

    @Override
    public String toString() {
        return "ShareModel{" +
                "shareUrl='" + shareUrl + '\'' +
                ", id=" + id +
                ", content='" + content + '\'' +
                ", title='" + title + '\'' +
                ", thumb='" + thumb + '\'' +
                ", count=" + count +
                ", subCount=" + subCount +
                '}';
    }
}
