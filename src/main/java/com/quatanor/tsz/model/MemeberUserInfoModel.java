/*
 * Holds a user's numeric id, nickname and avatar read from JSON. A null json leaves userId 0 and
 * both strings null.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MemeberUserInfoModel implements Serializable{
	public long userId;
	public String nickname;//	昵称
	public String headPic;//	头像
	
	public MemeberUserInfoModel(JSONObject json){
		if(json != null){
			userId = json.optLong("userId");
			nickname = json.optString("nickname");
			headPic = json.optString("headPic");
		}
	}
}
