/*
 * Wraps the single numeric id read from a JSON reply; a null or id-less object leaves id at 0.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class AddNewTagModel implements Serializable{
	
	public long id;
	
	public AddNewTagModel(JSONObject json){
		if(json != null){
			id = json.optLong("id");	
		}
	}
}
