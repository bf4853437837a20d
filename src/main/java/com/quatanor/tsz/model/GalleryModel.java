/*
 * Pairs an image description with a pic string, built empty, from two given values, or from JSON.
 */
package com.quatanor.tsz.model;

import java.io.Serializable;

import org.json.JSONObject;

public class GalleryModel implements Serializable {

	public String title;// 图片描述
	public String pic;// [Img,Img,Img,Img]

	public GalleryModel() {
	}
	
	public GalleryModel(String title, String pic) {
		this.title = title;
		this.pic = pic;
	}

	public GalleryModel(JSONObject json) {
		if (json != null) {
			title = json.optString("title");
			// pic is kept as one string exactly as received; nothing here splits it into separate
			// images.
			pic = json.optString("pic");
		}
	}

	@Override
	public String toString() {
		return "GalleryModel{" + "title='" + title + '\'' + ", pic='" + pic
				+ '\'' + '}';
	}
}
