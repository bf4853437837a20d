/*
 * A category node with id, parentId and a display title, built from JSON.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CatagloryModel implements Serializable{
	
	private static final long serialVersionUID = -425352822754647943L;
	public long id;
	public long parentId;
	public String title;
	public CatagloryModel(){}
	public CatagloryModel(JSONObject json){
		if(json != null){
			id = json.optLong("id");
			parentId = json.optLong("parentId");
			// title falls back to the name key when title is missing or empty, and ends as an
			// empty string if both are absent. Because a null json also sets "", title is never
			// null after this constructor.
			title = json.optString("title","");	
			if("".equals(title)){
				title = json.optString("name","");
			}
		}else{
			title = "";
		}
	}
	@Override
	public String toString() {
		return "CatagloryMode [id=" + id + ", parentId=" + parentId
				+ ", title=" + title + "]";
	}
	
}
