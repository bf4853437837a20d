package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A null object leaves strings null; otherwise missing keys become "".
 */
public class TaReceiveRedModel implements Serializable{

    public String createTime;
    public String dateTime;
    public String nickname;
    public String batchPic;
    public String extensionSub;
    public int batchId;
    public String headPic;
    public String brandContent;

    public TaReceiveRedModel(JSONObject json) {
        if (json != null) {
            createTime = json.optString("createTime");
            dateTime = json.optString("dateTime");
            nickname = json.optString("nickname");
            batchPic = json.optString("batchPic");
            extensionSub = json.optString("extensionSub");
            // A missing batchId gives 0.
            batchId = json.optInt("batchId", 0);
            headPic = json.optString("headPic");
            brandContent = json.optString("brandContent");
        }
    }

}
