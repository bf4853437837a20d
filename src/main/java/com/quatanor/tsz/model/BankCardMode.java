/*
 * Describes one bank card entry built from a JSON object, with a no-argument constructor for
 * filling fields by hand and a toString that prints every field.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BankCardMode implements Serializable{
	
	public int id;
	public String title;
	public int isDefault;
	public String name;
	public String thumb;
	public String cardNum;
	public int bankId;
	
	public BankCardMode(){}
	/**
	 * isDefault is kept as a raw int, not a boolean, and a missing key reads as 0. A null json
	 * leaves all strings null rather than empty.
	 */
	public BankCardMode(JSONObject json){
		if(json != null){
			id = json.optInt("id");
			title = json.optString("title");
			isDefault= json.optInt("isDefault");
			name = json.optString("name");
			thumb = json.optString("thumb");
			cardNum = json.optString("cardNum");
			bankId = json.optInt("bankId");
		}
	}
	
	@Override
	public String toString() {
		return "BankCardMode [id=" + id + ", title=" + title + ", isDefault="
				+ isDefault + ", name=" + name + ", thumb=" + thumb
				+ ", cardNum=" + cardNum + ", bankId=" + bankId + "]";
	}
}
