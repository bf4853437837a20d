/*
 * Holds a city record that can be built from a JSONObject, from JSON text, or from just an id and
 * a label, and written back to text by toJSONString. toJSONString writes the same six keys that
 * the string constructor reads, so the text can be stored and later turned back into a model.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class CityModel implements Serializable{
	private static final long serialVersionUID = 745740760448850337L;
	public long id;//城市编号
	public int operationType;//是否运营1.不运营（有商家）2.运营（有商家）3.不运营（无商家）
	public int isHot;//是否热门
	public String label;//城市名称
	public String baiduId;//城市百度编号
	public String capital;
	
	public CityModel(){}
	public CityModel(long idL,String label){
		this.id = idL;
		this.label = label;
	}
	/**
	 * Any exception, such as from a null or malformed string, is swallowed here and never leaves
	 * the constructor. Once the text parses, the opt reads do not throw. A failed parse therefore
	 * leaves every field at its default.
	 */
	public CityModel(String json){
		try {
			JSONObject dataJSON = new JSONObject(json);
			id = dataJSON.optLong("id");
			operationType = dataJSON.optInt("operationType");
			isHot = dataJSON.optInt("isHot");
			label = dataJSON.optString("label");
			// An empty label falls back to the name key. For example, {"id":1,"name":"Paris"} with
			// no label key gives label "Paris".
			if(label == null || "".equals(label)){
				label = dataJSON.optString("name","");
			}
			baiduId =  dataJSON.optString("baiduId");
			capital =  dataJSON.optString("capital");
		} catch (Exception e) {
				
		}
	}
	public CityModel(JSONObject json){
		if(json != null){
			id = json.optLong("id");
			operationType = json.optInt("operationType");
			isHot = json.optInt("isHot");
			label = json.optString("label");
			if(label == null || "".equals(label)){
				label = json.optString("name","");
			}
			baiduId =  json.optString("baiduId");
			capital =  json.optString("capital");
		}
	}
	/**
	 * Model转JSON
	 */
	public String toJSONString(){
		JSONObject json = new JSONObject();
		// Exceptions from put are swallowed. The method still returns the text of whatever keys
		// were added before the failure.
		try {
			json.put("id", id);
			json.put("operationType", operationType);
			json.put("isHot", isHot);
			json.put("label", label);
			json.put("baiduId", baiduId);
			json.put("capital", capital);
			
		} catch (Exception e) {
			
		}
		return json.toString();
	}
	
	@Override
	public String toString() {
		return "CityModel [id=" + id + ", operationType=" + operationType
				+ ", isHot=" + isHot + ", label=" + label + ", baiduId="
				+ baiduId + ", capital=" + capital + "]";
	}	
	
	
	
}
