/*
 * Copies four values from one JSON object into public fields.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class RedMaxNumUserModel implements Serializable{
    public String nickname;
    public String headPic;
    public double redAmount;
    public int redNumber;
    /**
     * json must not be null, because the first optString call dereferences it; a missing redAmount
     * becomes NaN, not 0.
     */
    public RedMaxNumUserModel(JSONObject json) {
        nickname = json.optString("nickname");
        headPic = json.optString("headPic");
        redAmount = json.optDouble("redAmount");
        redNumber = json.optInt("redNumber");
    }

}
