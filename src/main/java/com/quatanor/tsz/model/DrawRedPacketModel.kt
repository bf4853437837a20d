/*
 * Carries one lucky-draw red packet record from JSON, including sender, group, product and
 * draw-state fields. Scalar fields default to zero or an empty string when their key is absent.
 * productPics is filled by the init block from a JSON array. isOverTimeFlag is not read from the
 * JSON, so it keeps its default until a caller sets it. toString reports most fields for logging,
 * but leaves out the group-member fields and isLottery.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

/**
 * 抽红包 model
 */
class DrawRedPacketModel(json: JSONObject?): Serializable {

	/**  头像 */
	var groupUserPic = json?.optString("groupUserPic", "") ?: ""
	var groupUserId = json?.optLong("groupUserId", 0) ?: 0 //群成员的爱施者ID
	var groupNickname = json?.optString("groupNickname", "") ?: "" //群成员的群昵称
	var headPic = json?.optString("headPic", "") ?: "" //头像
	var isSend = json?.optInt("isSend", 0) ?: 0 //是否已经发送
	/**
	 * The one-argument optString also yields an empty string when the key is absent, matching the
	 * other fields.
	 */
	var nickname = json?.optString("nickname") ?: "" //昵称
	var phoneNum = json?.optString("phoneNum", "") ?: "" //手机号
	var szNum = json?.optString("szNum", "") ?: "" //爱施号
	var isLogin = json?.optInt("isLogin", 0) ?: 0 //是否登录
	var groupId = json?.optInt("groupId", 0) ?: 0 //群id
	var groupName = json?.optString("groupName", "") ?: "" //群名
	var id = json?.optInt("id", 0) ?: 0 //红包ID
	var industry = json?.optString("industry", "") ?: "" //所在行业
	var lotteryTime = json?.optString("lotteryTime", "") ?: "" //	抽奖时间
	/**
	 * Stored as a Long, unlike lotteryTime, which is kept as the raw string.
	 */
	var overTime = json?.optLong("overTime", 0) ?: 0 //	结束时间戳
	var partakeNum = json?.optInt("partakeNum", 0) ?: 0 //	参与人数
	var productName = json?.optString("productName", "") ?: "" //品牌名称
	var productPic = json?.optString("productPic", "") ?: "" //品牌图片
	var productSub = json?.optString("productSub", "") ?: "" //品牌描述
	var status = json?.optInt("status", 0) ?: 0 //状态
	var userId = json?.optLong("userId", 0) ?: 0 //用户ID
	var videoUrl = json?.optString("videoUrl", "") ?: "" //视频链接
	var winNum = json?.optInt("winNum", 0) ?: 0 //	中奖人数
	/**
	 * Starts empty and is filled only by the init block below.
	 */
	var productPics = arrayListOf<String>()

	//产品链接
	var shopLink = json?.optString("shopLink", "") ?: ""
	//是否过期
	var isOverTimeFlag = true
	var isLottery = json?.optInt("isLottery", 0) ?: 0 //	是否已开奖

	init {
		// A missing or non-array "productPics" becomes an empty array, leaving the list empty
		// rather than failing.
		val jsonArray: JSONArray = json?.optJSONArray("productPics") ?: JSONArray()
		for (i in 0 until jsonArray.length()) {
			// Adds each element in array order as its string form.
			productPics.add(jsonArray.optString(i))
		}
	}

	override fun toString(): String {
		return "DrawRedPacketModel(headPic='$headPic', isSend=$isSend, nickname='$nickname', phoneNum='$phoneNum', szNum='$szNum', isLogin=$isLogin, groupId=$groupId, groupName='$groupName', id=$id, industry='$industry', lotteryTime='$lotteryTime', overTime=$overTime, partakeNum=$partakeNum, productName='$productName', productPic='$productPic', productPics=$productPics, productSub='$productSub', status=$status, userId=$userId, videoUrl='$videoUrl', winNum=$winNum, shopLink='$shopLink', isOverTimeFlag=$isOverTimeFlag)"
	}

}
