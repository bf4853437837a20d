/*
 * Turns a JSON object into a serializable group record, with base info read from
 * "redGroupBaseInfo" and members from the "userInfos" array. Each nested class reads its own
 * sub-object, and a null object or a missing key leaves the defaults of 0, empty string or false.
 * The outer constructor passes each sub-object down, so building one RedPacketGroupInfoModel
 * parses the whole tree.
 */
package com.quatanor.tsz.model

import java.io.Serializable
import org.json.JSONArray
import org.json.JSONObject

/**
 * The nested models are Serializable too, so the whole graph can be serialized together.
 */
class RedPacketGroupInfoModel(json: JSONObject?) : Serializable {

    /**
     * optJSONObject yields null when the key is absent or not an object, and GroupBaseInfoModel
     * then keeps every default, so baseInfo is never null.
     */
    var baseInfo: GroupBaseInfoModel = GroupBaseInfoModel(json?.optJSONObject("redGroupBaseInfo"))
    /**
     * Property initializers and init blocks run in declaration order, so this empty list is
     * replaced by the one built below.
     */
    var userInfos: MutableList<UserInfoModel> = mutableListOf()

    init {
        // A missing array becomes an empty one, so length is 0 and the range 0..-1 runs no
        // iterations.
        val jsonArray = json?.optJSONArray("userInfos") ?: JSONArray()
        userInfos = mutableListOf<UserInfoModel>().apply {
            for (i in 0..(jsonArray.length() - 1)) {
                // A non-object element gives null here and still adds a default UserInfoModel, so
                // the list is as long as the array.
                add(UserInfoModel(jsonArray.optJSONObject(i)))
            }
        }
    }

    override fun toString(): String {
        return "RedPacketGroupInfoModel(baseInfo=$baseInfo, userInfos=$userInfos)"
    }

    class GroupBaseInfoModel(json: JSONObject?) : Serializable {

        var id: Int = 0
        var logoURl: String = ""
        var createTime: String = ""
        var groupState: Int = 0
        var userId: Long = 0
        var countNumber: Int = 0
        var redNumber: Int = 0
        var isSendRed: Int = 0
        var isRed: Int = 0
        var bgURL: String = ""
        var brandContent: String = ""
        var newMemberNumber: Int = 0
        /** 行业id*/
        var industryId: Int = 0
        /** 行业名称 */
        var industryName: String = ""
        /** 单群禁言 */
        var isBlack: Int = 0
        /** 全群禁言 */
        var isGroupBlack: Boolean = false
        /** 店铺链接 */
        var shopLink: String = ""
        /** 户主头像 */
        var headPic: String = ""

        /**
         * 户主名称
         */
        var nickName: String = ""
        var authType: Int = 0
        var busiId: String = ""
        var isAuth: Boolean = false
        var isAddAuth: Boolean = false

        init {
            id = json?.optInt("id", 0) ?: 0
            logoURl = json?.optString("logoURl", "") ?: ""
            createTime = json?.optString("createTime", "") ?: ""
            groupState = json?.optInt("groupState", 0) ?: 0
            userId = json?.optLong("userId", 0) ?: 0
            countNumber = json?.optInt("countNumber", 0) ?: 0
            redNumber = json?.optInt("redNumber", 0) ?: 0
            isSendRed = json?.optInt("isSendRed", 0) ?: 0
            isRed = json?.optInt("isRed", 0) ?: 0
            bgURL = json?.optString("bgURL", "") ?: ""
            brandContent = json?.optString("brandContent", "") ?: ""
            newMemberNumber = json?.optInt("newMemberNumber", 0) ?: 0
            industryId = json?.optInt("industryId", 0) ?: 0
            industryName = json?.optString("industryName", "") ?: ""
            isBlack = json?.optInt("isBlack", 0) ?: 0
            // Elvis binds tighter than !=, so this reads (value ?: 0) != 0: a value of 2 gives
            // true, and 0 or absent gives false.
            isGroupBlack = json?.optInt("isGroupBlack", 0) ?: 0 != 0
            shopLink = json?.optString("shopLink", "") ?: ""
            headPic = json?.optString("headPic", "") ?: ""
            // The JSON key is "nickname" in lowercase, unlike the property name.
            nickName = json?.optString("nickname", "") ?: ""
            authType = json?.optInt("authType", 0) ?: 0
            busiId = json?.optString("busiId", "") ?: ""
            isAuth = json?.optInt("isAuth", 0) ?: 0 != 0
            isAddAuth = json?.optInt("isAddAuth", 0) ?: 0 != 0
        }

        override fun toString(): String {
            return "GroupBaseInfoModel(id=$id, logoURl='$logoURl', createTime='$createTime', groupState=$groupState, userId=$userId, countNumber=$countNumber, redNumber=$redNumber, isSendRed=$isSendRed, isRed=$isRed, bgURL='$bgURL', brandContent='$brandContent', newMemberNumber=$newMemberNumber, industryId=$industryId, industryName='$industryName', isBlack=$isBlack, isGroupBlack=$isGroupBlack, shopLink='$shopLink', headPic='$headPic')"
        }

    }

    class UserInfoModel(json: JSONObject?) : Serializable {
        var nickName: String = ""
        var userId: Long = 0
        var headPic: String = ""

        init {
            // Same lowercase "nickname" key as the group's owner name.
            nickName = json?.optString("nickname", "") ?: ""
            userId = json?.optLong("userId", 0) ?: 0
            headPic = json?.optString("headPic", "") ?: ""
        }

        override fun toString(): String {
            return "UserInfoModel(nickName='$nickName', userId=$userId, headPic='$headPic')"
        }
    }
}
