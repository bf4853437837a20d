/*
 * Holds one brand's display and statistics fields from a JSON object. Any missing key, or a null
 * object, leaves the field at zero or an empty string.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class BrandModel(json: JSONObject?) : Serializable {

	var groupId = json?.optInt("groupId", 0) ?: 0
	var logoURl = json?.optString("logoURl", "") ?: ""
	var brandContent = json?.optString("brandContent", "") ?: ""

	//支持金额
	var countAmount = json?.optDouble("countAmount", 0.0) ?: 0.0

	//人气
	var countNumber = json?.optInt("countNumber", 0) ?: 0

	//支持人数
	var countPersonNumber = json?.optInt("countPersonNumber", 0) ?: 0

	//浏览次数
	var browseNumber = json?.optInt("browseNumber", 0) ?: 0

	/**
	 * Builds an all-default instance by taking the null-JSON path.
	 */
	constructor() : this(null) {
	}
}
