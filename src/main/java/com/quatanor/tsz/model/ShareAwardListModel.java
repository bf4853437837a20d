/*
 * Maps one share-reward record from a JSON object onto public fields. A null object leaves all
 * fields at their Java defaults, and absent keys become "" or 0.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareAwardListModel implements Serializable{
    public double amout;
    public int batchId;
    public long belongId;
    public String brandContent;
    public String createTime;
    public String dataTime;
    public String extensionSub;
    public String headPic;
    public int redId;
    public int batchIndex;
    public long userId;
    public int redState;
    public int channelId;
    public int _id;

    public ShareAwardListModel(JSONObject json) {
        if (json != null) {
            // The field amout takes the key "amount"; the fallback of 0 keeps it from becoming NaN
            // when the key is absent.
            amout = json.optDouble("amount", 0);
            batchId = json.optInt("batchId", 0);
            belongId = json.optLong("belongId");
            brandContent = json.optString("brandContent");
            createTime = json.optString("createTime");
            dataTime = json.optString("dataTime");
            extensionSub = json.optString("extensionSub");
            headPic = json.optString("headPic");
            redId = json.optInt("redId");
            batchIndex = json.optInt("batchIndex");
            userId = json.optLong("userId");
            redState = json.optInt("redState");
            channelId = json.optInt("channelId", 0);

            // _id is never read from JSON and is 0 whichever branch runs, so any other value has
            // to be assigned after construction.
            _id = 0;
        }
    }

}
