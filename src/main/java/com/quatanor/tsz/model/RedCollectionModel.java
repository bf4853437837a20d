/*
 * Parses one collected red-packet entry from JSON into public fields. A null object leaves every
 * field null or 0, and any absent key gives "" for text fields and 0 for numeric ones.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 收藏的红包model
 */
public class RedCollectionModel implements Serializable {
    public int id;
    public long userId;
    public String nickName;
    public String headPic;
    public int batchId;
    public String brandContent;
    public String extensionSub;
    public String extensionUrl;
    public String updateTime;
    public String picUrl;

    public RedCollectionModel(JSONObject json) {
        if (json != null) {
            id = json.optInt("id");
            // userId is read as a long, so ids beyond the int range keep their value; optLong
            // gives 0 when the key is absent or not numeric.
            userId = json.optLong("userId", 0);
            nickName = json.optString("nickName");
            headPic = json.optString("headPic");
            batchId = json.optInt("batchId");
            brandContent = json.optString("brandContent");
            extensionSub = json.optString("extensionSub");
            extensionUrl = json.optString("extensionUrl");
            updateTime = json.optString("updateTime");
            picUrl = json.optString("picUrl");
        }
    }

}
