/*
 * Pairs a picture URL with a content URL read from JSON. The no-argument constructor leaves both
 * null, while the JSON constructor gives an empty string for a missing key.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BannerModel implements Serializable{
	private static final long serialVersionUID = -7757173183023598093L;
	public String picUrl;
	public String contentUrl;
	
	public BannerModel(JSONObject json){
		if(json != null){
			picUrl = json.optString("picUrl");
			contentUrl = json.optString("contentUrl");
		}
	}
	public BannerModel(){}
	@Override
	public String toString() {
		return "BannerModel [picUrl=" + picUrl + ", contentUrl=" + contentUrl
				+ "]";
	}	
}
