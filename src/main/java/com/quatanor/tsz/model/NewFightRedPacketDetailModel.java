/*
 * Details of one grab from a red packet batch, read from JSON, including a list of extension
 * picture URLs. The constructor needs a non-null json, and it always leaves extensionPicList
 * non-null, so readers can iterate the list without a check.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewFightRedPacketDetailModel implements Serializable {
	/*红包详情*/
    public String nickname;/*用户昵称*/
	public long userId;/*用户ID*/
	public int isGrab;/*是否抢到*/
	public double redAmount;/*抢到的金额*/
	public String extensionUrl;/*连接上地址*/
	public String extensionSub;/*连接上文字*/
	public int batchId;/*红包批次*/
	public ArrayList<String> extensionPicList;/*图片地址列表*/
	public String headPic;/*用户头像*/
	public String brandContent ;/*品牌介绍*/
	/**
	 * There is no null check: a null json throws a NullPointerException on the first read.
	 */
	public NewFightRedPacketDetailModel(JSONObject json) {
		nickname = json.optString("nickname");
		userId = json.optLong("userId", 0);
		isGrab = json.optInt("isGrab", 0);
		redAmount = json.optDouble("redAmount", 0);
		extensionUrl = json.optString("extensionUrl");
		extensionSub = json.optString("extensionSub");
		batchId = json.optInt("batchId", 0);
		// optJSONArray gives null when the key is absent or holds no array. Because the list is
		// created before the check, that case yields an empty list; an array of three elements
		// yields a list of three.
		JSONArray jsonArray = json.optJSONArray("extensionPicList");
		extensionPicList = new ArrayList<String>();
		if(jsonArray != null){
			for (int i=0;i<jsonArray.length();i++){
				// Elements are read as strings, so a number element 5 becomes "5".
				extensionPicList.add(jsonArray.optString(i));
			}
		}
		headPic = json.optString("headPic");
		brandContent = json.optString("brandContent");
	}

	@Override
	public String toString() {
		return "NewFightRedPacketDetailModel{" +
				"nickname='" + nickname + '\'' +
				", userId=" + userId +
				", isGrab=" + isGrab +
				", redAmount=" + redAmount +
				", extensionUrl='" + extensionUrl + '\'' +
				", extensionSub='" + extensionSub + '\'' +
				", extensionPicList=" + extensionPicList +
				", headPic='" + headPic + '\'' +
				", brandContent='" + brandContent + '\'' +
				'}';
	}
}
