/*
 * One member or brand entry of a channel, read from JSON, with every yes/no and state value stored
 * as a raw int.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class GroupMemeberModel implements Serializable{
	public int id;//	款项主题编号
	public String logoURl;//	品牌图标URL
	public int groupState;//	分组权限//性质:0系统默认   11好友
	public long userId;//	用户编号
	public int countNumber;//	品牌号小时总金额
	public int redNumber;//	品牌号排行
	public int isSendRed;//	是否发红包 0.否   1.是
	public int isRed;//	是否领红包  0.否  1.是
	public String bgURL;//	品牌背景URL
	public String brandContent;//	品牌描述
	
	 
	public GroupMemeberModel(JSONObject json){
		if(json != null){
			id = json.optInt("id");
			// The key is spelled logoURl to match the field. JSON keys are case-sensitive, so a
			// reply using other casing would leave this empty.
			logoURl = json.optString("logoURl");
			// The explicit 0 fallback equals optInt's own default. A missing groupState and a sent
			// 0 therefore read alike.
			groupState = json.optInt("groupState",0);
			userId = json.optLong("userId");
			countNumber = json.optInt("countNumber");
			redNumber = json.optInt("redNumber");
			isSendRed = json.optInt("isSendRed");
			isRed = json.optInt("isRed");
			bgURL = json.optString("bgURL");
			brandContent = json.optString("brandContent");
		}
	}
}
