/*
 * One private message read from JSON whose key names differ from the field names. headPic fills
 * thumb, userId fills friendId and createTime fills newsDate, while content fills both newsContent
 * and content.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PrivateMsgModel implements Serializable {
	public String thumb;// 头像
	public long friendId;// 用户编号
	public int isRead;// 是否已读 0.未读1.已读
	public String newsContent;// 消息内容
	public String newsDate;// 消息日期
	public int type;// 消息类型
	public int flag;// 私信标识 1.系统私信2.用户私信
	public long dateTime;// 时间戳
	public int isLead;// 是否引导
	public int msgType;// 消息显示判断，1显示头像及时间
	public int redId;// 红包编号
	public int redState;// 红包状态 0：未抢 1：已抢
	public double amount;// 红包金额
	public String content;// 广告语

	public PrivateMsgModel() {
	}

	public PrivateMsgModel(JSONObject json) {
		if (json != null) {
			thumb = json.optString("headPic");
			friendId = json.optLong("userId");
			newsContent = json.optString("content");
			newsDate = json.optString("createTime");
			type = json.optInt("type");
			// flag falls back to 1 when absent, so an entry without a flag counts as a system
			// message.
			flag = json.optInt("flag", 1);
			// dateTime is read as a number, unlike newsDate, which keeps the createTime text.
			dateTime = json.optLong("dateTime");
			isLead = json.optInt("isLead");
			msgType = json.optInt("msgType");
			redId = json.optInt("redId");
			redState = json.optInt("redState");
			// A missing amount gives NaN rather than 0, because optDouble without a fallback
			// returns NaN.
			amount = json.optDouble("amount");
			content = json.optString("content");
		}
	}

	@Override
	public String toString() {
		return "PrivateMsgModel{" + "thumb='" + thumb + '\'' + ", friendId="
				+ friendId + ", isRead=" + isRead + ", newsContent='"
				+ newsContent + '\'' + ", newsDate='" + newsDate + '\''
				+ ", type=" + type + ", flag=" + flag + ", dateTime="
				+ dateTime + ", isLead=" + isLead + ", msgType=" + msgType
				+ ", redId=" + redId + ", redState=" + redState + ", amount="
				+ amount + '}';
	}
}
