/*
 * Holds one district entry with its own id and a parentId, read from JSON as longs, so values past
 * the int range fit.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BusinessDistrictModel implements Serializable{

	private static final long serialVersionUID = -8137038226854968109L;
	public long id;
	public long parentId;
	public String title;
	public int isHot;
	
	public BusinessDistrictModel(JSONObject json){
		if(json != null){
			id = json.optLong("id");
			parentId = json.optLong("parentId");
			title = json.optString("title");
			// isHot stays an int flag, and a missing key gives 0, the same as an explicit 0.
			isHot = json.optInt("isHot");
		}
	}
	public BusinessDistrictModel(){}
	
	@Override
	public String toString() {
		return "BusinessDistrictMode [id=" + id + ", parentId=" + parentId
				+ ", title=" + title + ", isHot=" + isHot + "]";
	}
	
}
