/*
 * One channel message read from JSON. toContentVaues turns it into Android ContentValues, the
 * key-value form Android uses for database and content provider rows.
 */
package com.quatanor.tsz.model;

import android.content.ContentValues;

import java.io.Serializable;

import org.json.JSONObject;

public class MyAttetionGroupMsgModel implements Serializable{
	public int batchId;//	频道批次人id
	public int channelId;//	频道的ID
	public int id;//	id
	public String createTime;//	创建时间
	public int messageType;//	消息类型 0：发送商家信息   1：发送红包
	public String groupMessage;//	频道消息 用于发送商家的信息
	public int redState;//	红包状态 如果消息类型是发红包 0：未领取 1：已领取 2：已领完
	public int redId;//	普通红包ID
	public int batchIndex;//	红包批次
	 
	/**
	 * A null json leaves the ints at 0 and the strings null. Missing keys give 0 or an empty
	 * string.
	 */
	public MyAttetionGroupMsgModel(JSONObject json){
		if(json != null){
			batchId = json.optInt("batchId");
			channelId = json.optInt("channelId");
			id = json.optInt("id");
			createTime = json.optString("createTime");
			messageType = json.optInt("messageType");
			groupMessage = json.optString("groupMessage");
			redState =json.optInt("redState");
			redId = json.optInt("redId");
			batchIndex = json.optInt("batchIndex");
		}
	}
	
	/**
	 * Each key put here matches the JSON key of its field, so a stored row uses the same names as
	 * the server reply. A null groupMessage or createTime is put as a null value rather than
	 * skipped.
	 */
	public ContentValues toContentVaues(){
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("batchId", batchId);
		values.put("channelId", channelId);
		values.put("groupMessage", groupMessage);
		values.put("messageType", messageType);
		values.put("redState", redState);
		values.put("createTime", createTime);
		values.put("batchIndex", batchIndex);
		return values;
	}
}
