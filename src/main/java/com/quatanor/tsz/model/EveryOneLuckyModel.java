/*
 * One entry in a red packet result list, read from JSON.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class EveryOneLuckyModel implements Serializable {
	public String nickname;
	public String userId;
	public String headPic;
	public double redAmount;/*红包金额*/
	public int redType;/*0.未领取1.已领取*/
	public int isAdvert;/*红包类型，1普通2广告*/

	/**
	 * There is no null check, so a null json throws a NullPointerException. A missing isAdvert
	 * defaults to 1, and a missing redAmount gives NaN.
	 */
	public EveryOneLuckyModel(JSONObject json) {
		nickname = json.optString("nickname");
		userId = json.optString("userId");
		headPic = json.optString("headPic");
		redAmount = json.optDouble("redAmount");
		redType = json.optInt("redType", 0);
		isAdvert =json.optInt("isAdvert",1);
	}

}
