/*
 * Builds a serializable group record from an optional JSON object, copying each field with a zero,
 * false or empty default when the key is missing or the JSON is null. The nested "dtoList" array
 * becomes a list of RedPacketTemplateModel objects. For a few fields the init block tries a second
 * key name when the first yields zero, false or an empty string. The secondary constructor passes
 * null, so every field takes its default, and then it sets four display fields for a placeholder
 * entry.
 */
package com.quatanor.tsz.model

import java.io.Serializable
import org.json.JSONObject

class RedPacketGroupModel(json:JSONObject?):Serializable{
    var dtoList: MutableList<RedPacketTemplateModel> = mutableListOf()

    // 群id
    var id = 0
    var createTime = ""
    var logoURl = ""
    var groupState = 0
    var userId :Long= 0
    var groupUserId :Long=0
    // 发红包次数
    var countNumber = 0
    var isSendRed = 0
    var isRed = 0
    var redNumber = 0
    var bgURL = ""
    var brandContent = ""
    var batchId = 0
    var newMemberNumber = 0

    var industryId = 0
    var industryName = ""
    var isBlack = 0
    var isGroupBlack = false
    var shopLink  = ""
    var isRead = 0
    var remarks = ""

    var userId2:Long=0

    var nickName = ""
    var headPic = ""
    var templateNum = 0
    var authType = 0
    var isAuth = false

    var qrUrl = ""

    var busiId = ""

    // 群账号 0:为空  1: 账号正常 2: 账号欠款 3: 账号违规
    var groupAccount = 0
    // 总收益
    var earningsAmount = 0

    /**
     * Never read from JSON: only the secondary constructor sets it, so parsed groups keep false.
     */
    var isEmpty = false

    var redPoolId = 0
    //活动红包1（活动红包,活动红包空群第一次添加模板后需要去提交申请,不允许删除），2（常规红包）

    var redType =0
    var isAddAuth =0
    var auditState =""

    var isWaiter = false
    var isTop =0

    /**
     * The init block runs first with null JSON, leaving all defaults (createTime becomes
     * "1970-01-01"), and this body runs after it, so the four values passed in are the ones that
     * remain.
     */
    constructor(logoURl: String, brandContent: String, countNumber: Int, isEmpty: Boolean) : this(null) {
        this.brandContent = brandContent
        this.isEmpty = isEmpty
        this.logoURl = logoURl
        this.countNumber = countNumber
    }

    /**
     * Written out by hand, so a new field shows up here only if it is added to this string.
     */
    override fun toString(): String {
        return "RedPacketGroupModel(dtoList=$dtoList, id=$id, createTime='$createTime', logoURl='$logoURl', groupState=$groupState, userId=$userId, groupUserId=$groupUserId, countNumber=$countNumber, isSendRed=$isSendRed, isRed=$isRed, redNumber=$redNumber, bgURL='$bgURL', brandContent='$brandContent', nickName='$nickName', headPic='$headPic', batchId=$batchId, templateNum=$templateNum, newMemberNumber=$newMemberNumber, industryId=$industryId, industryName='$industryName', isBlack=$isBlack, isGroupBlack=$isGroupBlack, shopLink='$shopLink', remarks='$remarks', isRead=$isRead, userId2=$userId2, qrUrl='$qrUrl', authType=$authType, isAuth=$isAuth, busiId='$busiId', groupAccount=$groupAccount, earningsAmount=$earningsAmount, isEmpty=$isEmpty, redPoolId=$redPoolId, redType=$redType, isAddAuth=$isAddAuth, auditState='$auditState', isWaiter=$isWaiter, isTop=$isTop)"
    }


    init {
        val dtoListJson = json?.optJSONArray("dtoList")
        // A null JSON object or a missing or non-array "dtoList" yields length 0, so the list
        // stays empty; a non-object element reaches RedPacketTemplateModel as null.
        if (dtoListJson?.length() ?: 0 > 0) {
            for (i in 0..(dtoListJson?.length() ?: 0) - 1) {
                dtoList.add(RedPacketTemplateModel(dtoListJson?.optJSONObject(i)))
            }
        }
        this.groupUserId = json?.optLong("groupUserId",0) ?:0
        // "groupId" wins; when it is absent or really 0, "id" is used instead, so a record
        // carrying both keys keeps the group id.
        this.id = json?.optInt("groupId", 0) ?: 0
        if (this.id == 0) {
            this.id = json?.optInt("id", 0) ?: 0
        }
        // Reads the same "id" key as a Long, so without "groupId" both id and userId2 come from
        // one value.
        this.userId2 = json?.optLong("id", 0) ?: 0
        this.createTime = json?.optString("createTime", "1970-01-01") ?: "1970-01-01"
        this.logoURl=json?.optString("logoURl","") ?:""

        // Falls back to the "logoUrl" spelling only when "logoURl" is missing or empty.
        if(""==this.logoURl){
           this.logoURl=json?.optString("logoUrl","") ?:""
               }


        this.groupState = json?.optInt("groupState", 0) ?: 0
        this.userId = (json?.optLong("userId", 0) ?: 0)
        // 空列表的情况只有在这里会用到
        this.countNumber = json?.optInt("countNumber", 0) ?: 0
        this.isSendRed = json?.optInt("isSendRed", 0) ?: 0
        this.isRed = json?.optInt("isRed", 0) ?: 0
        this.redNumber = json?.optInt("redNumber", 0) ?: 0
        this.bgURL = json?.optString("bgURL", "") ?: ""
        this.brandContent = json?.optString("brandContent", "") ?: ""
        this.batchId = json?.optInt("batchId", 0) ?: 0
        this.newMemberNumber = json?.optInt("newMemberNumber", 0) ?:0

        this.industryId = json?.optInt("industryId", 0) ?: 0
        this.industryName = json?.optString("industryName","") ?:""
        this.isBlack = json?.optInt("isBlack",0) ?:0
        this.isGroupBlack = (json?.optInt("isGroupBlack",0) ?:0 != 0)
        this.shopLink = json?.optString("shopLink","") ?:""
        this.isRead = json?.optInt("isRead",0) ?:0
        // The one-argument optString returns an empty string for a missing key; the elvis only
        // covers null JSON.
        this.remarks = json?.optString("remarks") ?:""

        // The key is lower-case "nickname", unlike the property name.
        this.nickName = json?.optString("nickname", "") ?: ""
        this.headPic = json?.optString("head_pic", "") ?:""
        // "head_pic" is tried first, then "headPic".
        if(""==this.headPic){
            this.headPic= json?.optString("headPic", "") ?:""
        }
        this.templateNum = json?.optInt("templateNum", 0) ?: 0
        this.authType = json?.optInt("authType", 0) ?: 0
        // A numeric 1 or a boolean true both make isAuth true: the int reading is tried first and
        // the boolean reading only when it gave false.
        this.isAuth = (json?.optInt("isAuth", 0) ?: 0 != 0)
        if (!this.isAuth) {
            this.isAuth = (json?.optBoolean("isAuth", false) ?: false)
        }
        this.qrUrl = json?.optString("qrUrl", "") ?: ""
        this.busiId = json?.optString("busiId", "") ?: ""
        this.groupAccount = json?.optInt("groupAccount",0)?:0
        this.earningsAmount = json?.optInt("earningsAmount")?:0

        this.redPoolId =  json?.optInt("redPoolId",0)?:0
        this.redType =  json?.optInt("redType",0)?:0
        // 0未设置 1 已设置
        this.isAddAuth =  json?.optInt("isAddAuth",0)?:0
        this.auditState =  json?.optString("auditState","")?:""

        this.isWaiter =  json?.optBoolean("isWaiter",false)?:false
        this.isTop =  json?.optInt("isTop",0)?:0
    }


}
