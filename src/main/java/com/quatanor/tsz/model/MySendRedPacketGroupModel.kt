/*
 * Builds a serializable record of a sent grouped red packet from a JSONObject that may be null.
 * Each field is read with an opt call, so a missing key gives the listed fallback instead of
 * throwing. With a null json the ints, longs and doubles stay zero, the strings stay empty and
 * isLeadEnd stays false. The exceptions are createTime and dateTime, which both get the fixed
 * timestamp text.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class MySendRedPacketGroupModel(json: JSONObject?) : Serializable {
    var surplusAmount: Double = 0.0//剩余红包金额
    var nickname: String = ""
    var belongId: Long = 0
    var userId: Long = 0
    var redAmount: Double = 0.0
    var extensionSub: String = ""    //图文内容
    var batchId: Int = 0//分组红包id
    var headPic: String = ""
    var redNumber: Int = 0      //红包数量
    var endTime: Long = 0
    var messagesType: Int = 0
    var brandContent: String = ""       //标题
    var isLeadEnd: Boolean = false
    var dateTime: String = ""
    var createTime: String = ""

    init {
        surplusAmount = json?.optDouble("surplusAmount", 0.0) ?: 0.0
        nickname = json?.optString("nickname", "") ?: ""
        belongId = json?.optLong("belongId", 0) ?: 0
        userId = json?.optLong("userId", 0) ?: 0
        redAmount = json?.optDouble("redAmount", 0.0) ?: 0.0
        extensionSub = json?.optString("extensionSub", "") ?: ""
        batchId = json?.optInt("batchId", 0) ?: 0
        headPic = json?.optString("headPic", "") ?: ""
        redNumber = json?.optInt("redNumber", 0) ?: 0
        endTime = json?.optLong("endTime", 0) ?: 0
        messagesType = json?.optInt("messagesType", 0) ?: 0
        brandContent = json?.optString("brandContent", "") ?: ""
        // The JSON holds this flag as an integer, and any nonzero value such as 1 or -1 gives
        // true. An absent key falls back to 0, which gives false.
        isLeadEnd = (json?.optInt("isLeadEnd", 0) ?: 0) != 0
        createTime = json?.optString("createTime", "1970-01-01 00:00:00") ?: "1970-01-01 00:00:00"
        // dateTime is never read from the JSON. It copies createTime after the fallback has been
        // applied, so the two always hold the same text when construction ends.
        dateTime = createTime
    }

    override fun toString(): String {
        return "MySendRedPacketGroupModel(surplusAmount=$surplusAmount, nickname='$nickname', belongId=$belongId, userId=$userId, redAmount=$redAmount, extensionSub='$extensionSub', batchId=$batchId, headPic='$headPic', redNumber=$redNumber, endTime=$endTime, messagesType=$messagesType, brandContent='$brandContent', isLeadEnd=$isLeadEnd, dateTime='$dateTime', createTime='$createTime')"
    }


}
