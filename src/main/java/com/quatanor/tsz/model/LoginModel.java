/*
 * Holds the login state and identity of the current user as public fields that are set directly,
 * because no constructor fills them. Being Serializable, the whole object can be written out and
 * read back.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

public class LoginModel implements Serializable{
	private static final long serialVersionUID = 8519743020613615622L;
	/**
	 * id, phoneNumber and verifyCode share one declaration, and all start null.
	 */
	public String id, phoneNumber, verifyCode;
	public boolean isLogin; // true:登录 false:未登录

	public String nickName; // 用户昵称
	public int channel; // 1.微信登录2.QQ3.手机
	public String belongName; // 所属代理名称
	public String belongThumb; // 所属代理头像地址
	public String openId; // 腾讯OPNEID

	public LoginModel() {
	}

	@Override
	public String toString() {
		return "LoginModel{" + "id='" + id + '\'' + ", phoneNumber='"
				+ phoneNumber + '\'' + ", verifyCode='" + verifyCode + '\''
				+ ", isLogin=" + isLogin + ", nickName='" + nickName + '\''
				+ ", channel=" + channel + ", belongName='" + belongName + '\''
				+ ", belongThumb='" + belongThumb + '\'' + ", openId='"
				+ openId + '\'' + '}';
	}
}
