/*
 * One row of a private message list, read from JSON and printed field by field by toString.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class PrivateLetterListModel implements Serializable{
	/*私信列表数据*/
	public String content;/*消息内容*/
	public String createTime;/*创建时间*/
	public int groupId;/*私信房间号*/
	public String dateTime;/*创建时间*/
	public String nickname;/*用户昵称*/
	public long userId;/*用户id*/
	public String headPic;/*用户头像*/
	public int isRead;/*已经读完消息为2未读1 */
	public int  isWaiter;/*0普通用户  1服务号*/

	public PrivateLetterListModel(JSONObject json){
		if(json != null){
			content = json.optString("content");
			// createTime and dateTime both stay as the strings received; nothing here parses or
			// compares them.
			createTime = json.optString("createTime");
			groupId = json.optInt("groupId");
			dateTime = json.optString("dateTime");
			nickname = json.optString("nickname");
			// userId is read as a long, so ids beyond the int range fit.
			userId = json.optLong("userId");
			headPic = json.optString("headPic");
			// isRead keeps the server's values 1 and 2. A missing key gives 0, which is neither of
			// them.
			isRead = json.optInt("isRead");
			isWaiter = json.optInt("isWaiter");
		}
	}

	@Override
	public String toString() {
		return "PrivateLetterListModel{" +
				"content='" + content + '\'' +
				", createTime='" + createTime + '\'' +
				", groupId=" + groupId +
				", dateTime='" + dateTime + '\'' +
				", nickname='" + nickname + '\'' +
				", userId=" + userId +
				", headPic='" + headPic + '\'' +
				", isRead=" + isRead +
				", isWaiter=" + isWaiter +
				'}';
	}
}
