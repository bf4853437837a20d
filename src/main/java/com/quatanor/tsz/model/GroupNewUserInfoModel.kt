/*
 * Reads a new user's profile fields from JSON, defaulting numbers to 0 and strings to "" when the
 * key or the object is missing. createTime is kept as an unparsed string.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class GroupNewUserInfoModel(jsonObj: JSONObject?):Serializable {
    var channelType = jsonObj?.optInt("channelType",0) ?: 0
    var headPic = jsonObj?.optString("headPic","") ?: ""
    var nickname = jsonObj?.optString("nickname","") ?: ""
    var pic = jsonObj?.optString("pic","") ?: ""
    var createTime = jsonObj?.optString("createTime","") ?: ""
    var userId = jsonObj?.optLong("userId",0) ?: 0
    var isAuth = jsonObj?.optInt("isAuth",0) ?: 0
    override fun toString(): String {
        return "GroupNewUserInfoModel(channelType=$channelType, headPic='$headPic', nickname='$nickname', pic='$pic', createTime='$createTime', userId=$userId, isAuth=$isAuth)"
    }
}
