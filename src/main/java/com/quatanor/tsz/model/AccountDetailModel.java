/*
 * Holds one money record of an account, filled from a JSON object or left at Java defaults by the
 * no-argument constructor, and printed by toString. It is Serializable with a fixed
 * serialVersionUID, so a stored form stays readable while the fields keep their names and types.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AccountDetailModel implements Serializable{

	private static final long serialVersionUID = 4736058372997856279L;
	public double amount;//	金额
	public String nick;//	交易方昵称
	public String storeCityId;//	门店城市
	public String moneyDate;//	时间
	public int withdrawStatus;//	提现状态 1.提现中2.未通过3.已到账
	public String storeId;//	门店ID
	public String thumb;//	交易方头像
	public int moneyType;//	提现类型1.门店入账  2.余额入账3.大红包入账 4.奖学金入账 5.提现支出
	
	public AccountDetailModel(){}
	/**
	 * A null json leaves every field at its default: 0 for numbers and null for strings. An absent
	 * key gives 0 for the ints and an empty string for the strings. A missing amount gives NaN,
	 * because optDouble without a fallback returns NaN.
	 */
	public AccountDetailModel(JSONObject json) {
		if(json != null){
			amount = json.optDouble("amount");
			nick = json.optString("nick");
			storeCityId = json.optString("storeCityId");
			moneyDate = json.optString("moneyDate");
			withdrawStatus = json.optInt("withdrawStatus");
			storeId =  json.optString("storeId");
			thumb =  json.optString("thumb");
			moneyType = json.optInt("moneyType");
		}
	}
	
	@Override
	public String toString() {
		return "AccounDetailModel [amount=" + amount + ", nick=" + nick
				+ ", storeCityId=" + storeCityId + ", moneyDate=" + moneyDate
				+ ", withdrawStatus=" + withdrawStatus + ", storeId=" + storeId
				+ ", thumb=" + thumb + ", moneyType=" + moneyType + "]";
	}
	
	
	
	
	 
}
