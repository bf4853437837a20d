/*
 * A user's profile and relation flags, read from JSON. userId is kept as a string here, while
 * several other models in this package read it as a long.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PersonInfoModel implements Serializable {
	public String sign;/*个性签名*/
	public int sex;/*性别0未知1男2女*/
	public String alwaysCity;/*常在城市*/
	public String userId;/*用户编号*/
	public String headPic;/*头像*/
	public String batchPic;/*背景图*/
	public String nickname;/*昵称*/

	public int isGroup;/*是否频道号1否2是*/
	public int groupId;/*频道ID*/
	public int isAgentStore;/*是否是代言商家0.否 1.是*/
	public int isBlack;/*是否把对方加入黑名单0否1是*/
	public String tszNumber;/*太时账号*/
	public String remarks;

	public PersonInfoModel(JSONObject json) {
		if (json != null) {
			sign = json.optString("sign");
			// The 0 fallbacks match optInt's own default. Sex 0 therefore stands for unknown
			// whether the key is missing or sent as 0.
			sex = json.optInt("sex", 0);
			alwaysCity = json.optString("alwaysCity");
			userId = json.optString("userId");
			headPic = json.optString("headPic");
			batchPic = json.optString("batchPic");
			nickname = json.optString("nickname");

			isGroup = json.optInt("isGroup", 0);
			groupId = json.optInt("groupId");
			isAgentStore = json.optInt("isAgentStore", 0);
			// isBlack and groupId also default to 0 when absent, so a reply without isBlack reads
			// as not blacklisted.
			isBlack = json.optInt("isBlack");
			tszNumber = json.optString("tszNumber");
			remarks = json.optString("remarks");

		}
	}


}
