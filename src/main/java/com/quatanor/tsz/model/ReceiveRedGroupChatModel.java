/*
 * Holds one red-packet record parsed from a JSON object, copying each known key into a public
 * field. The JSONObject constructor is the only way to build one. A null object leaves every field
 * at its Java default: null strings and zero numbers. For a non-null object, any absent key gives
 * "" for strings and 0 for numbers.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class ReceiveRedGroupChatModel implements Serializable{
    public String surplusAmount;
    public String nickname;
    public long belongId;
    public long userId;
    public double redAmount;
    public String extensionSub;
    public int batchId;
    public String headPic;
    public int redNumber;
    public long endTime;
    public int messagesType;
    public int redState;
    public int redId;
    public String brandContent;
    public String createTime;
    public int channelId;
    public double amout;
    public int isLeadEnd;
    public ReceiveRedGroupChatModel(JSONObject json) {
        if (json != null) {
            surplusAmount = json.optString("surplusAmount");
            nickname = json.optString("nickname");
            belongId = json.optLong("belongId");
            userId = json.optLong("userId");
            // An explicit fallback of 0 is passed because optDouble with no fallback yields NaN
            // for a missing or non-numeric key.
            redAmount = json.optDouble("redAmount", 0);
            extensionSub = json.optString("extensionSub");
            batchId = json.optInt("batchId", 0);
            headPic = json.optString("headPic");
            redNumber = json.optInt("redNumber", 0);
            endTime = json.optLong("endTime", 0);
            messagesType = json.optInt("messagesType", 0);
            redState = json.optInt("redState", 0);
            redId = json.optInt("redId");
            brandContent = json.optString("brandContent");
            createTime = json.optString("createTime");
            channelId = json.optInt("channelId", 0);
            // The field amout is filled from the key "amount", a value separate from "redAmount",
            // so renaming either side breaks the mapping.
            amout = json.optDouble("amount", 0);
            isLeadEnd = json.optInt("isLeadEnd", 0);
        }
    }

}
