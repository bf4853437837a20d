package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Same shape as the received-packet record without user fields; a null object leaves everything
 * unset.
 */
public class TaSendRedPacketModel implements Serializable{

    public String createTime;
    public String dateTime;
    public int batchId;
    public String batchPic;
    public String extensionSub;
    public String brandContent;

    public TaSendRedPacketModel(JSONObject json) {
        if (json != null) {
            createTime = json.optString("createTime");
            dateTime = json.optString("dateTime");
            batchId = json.optInt("batchId", 0);
            batchPic = json.optString("batchPic");
            extensionSub = json.optString("extensionSub");
            brandContent = json.optString("brandContent");
        }
    }

}
