/*
 * Holds one winning user parsed from JSON, with absent text fields as empty strings and absent
 * flags as 0. Unlike the other models here, it is not Serializable and has no no-arg constructor.
 */
package com.quatanor.tsz.model

import org.json.JSONObject

/***
 * [WinnerUserModel] 中奖用户信息
 *
 */
class WinnerUserModel constructor(
        json: JSONObject?
) {

    var headPic: String = json?.optString("headPic", "") ?: ""
    var isSend: Int = json?.optInt("isSend", 0) ?: 0
    var lotteryId: String = json?.optString("lotteryId", "") ?: ""
    var nickname: String = json?.optString("nickname", "") ?: ""
    var phoneNum: String = json?.optString("phoneNum", "") ?: ""
    var szNum: String = json?.optString("szNum", "") ?: ""
    var userId: String = json?.optString("userId", "") ?: ""
    var isLogin: Int = json?.optInt("isLogin", 0) ?: 0

    /**
     * Lists all eight fields in declaration order, quoting the text fields.
     */
    override fun toString(): String {
        return "WinnerUserModel(headPic='$headPic', isSend=$isSend, lotteryId='$lotteryId', nickname='$nickname', phoneNum='$phoneNum', szNum='$szNum', userId='$userId', isLogin=$isLogin)"
    }
}
