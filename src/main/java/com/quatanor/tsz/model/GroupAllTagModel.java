/*
 * One tag entry with its name, id, member names and channel id, read from JSON.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class GroupAllTagModel implements Serializable{
	public String labelName;//	标签名称
	public int id;//	标签编号
	public String userNames;//	标签好友昵称
	public String userNumber;//	人数
	public int groupId;//	频道编号
	 
	public GroupAllTagModel(JSONObject json){
		if(json != null){
			labelName = json.optString("labelName");
			id = json.optInt("id");
			userNames = json.optString("userNames");
			// userNumber is kept as a string. A count is therefore read as text, and a missing key
			// gives an empty string rather than 0.
			userNumber = json.optString("userNumber");
			groupId = json.optInt("groupId");
		}
	}
}
