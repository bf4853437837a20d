/*
 * Holds a group's summary, brand and authentication details read from JSON. Each field falls back
 * to 0 or "" when the object is null or the key is missing.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class MoreRedPacketGroupModel(jsonObj: JSONObject?) : Serializable {
    //群组Id
    var groupId = jsonObj?.optInt("groupId",0) ?: 0

    var userId = jsonObj?.optLong("userId",0) ?: 0

    //群人数
    var countNumber = jsonObj?.optInt("countNumber",0) ?: 0

    //群logo
    var logoUrl = jsonObj?.optString("logoUrl","") ?: ""

    //是否成员列表直接发红包
    var isRed = jsonObj?.optInt("isRed",0) ?: 0

    //小众群列表数
    var personalNumber = jsonObj?.optInt("personalNumber",0) ?: 0

    //品牌广告内容
    var brandContent = jsonObj?.optString("brandContent","") ?: ""

    //品牌类型
    var authType = jsonObj?.optInt("authType",0) ?: 0

    var busiId = jsonObj?.optString("busiId","") ?: ""

    //品牌所在的城市
    var city = jsonObj?.optString("city") ?: ""

    //群是否认证
    var isAuth = jsonObj?.optInt("isAuth",0) ?: 0

    /**
     * optInt without a default gives 0 for a missing or non-numeric value, the same as the
     * explicit 0 used elsewhere.
     */
    var isAddAuth = jsonObj?.optInt("isAddAuth") ?: 0

    var authState = jsonObj?.optInt("authState") ?: 0

    //是否已审批
    var auditState = jsonObj?.optString("auditState","") ?: ""

    override fun toString(): String {
        return "MoreRedPacketGroupModel(groupId=$groupId, userId=$userId, countNumber=$countNumber, logoUrl='$logoUrl', isRed=$isRed, personalNumber=$personalNumber, brandContent='$brandContent', authType=$authType, busiId='$busiId', city='$city', isAuth=$isAuth, isAddAuth=$isAddAuth, authState=$authState, auditState='$auditState')"
    }


}
