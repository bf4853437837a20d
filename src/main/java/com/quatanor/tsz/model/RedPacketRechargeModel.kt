/*
 * Copies nine fields of a recharge channel from an optional JSON object into a serializable
 * record, using 0, 0.0 or an empty string when the key is missing or the JSON is null.
 */
package com.quatanor.tsz.model

import java.io.Serializable
import org.json.JSONObject

class RedPacketRechargeModel(json: JSONObject?): Serializable {

    var id = 0 //免费充值渠道id
    var firstPicUrl = "" // 渠道中群二维码
    var surplusAmount = 0.0 // 充值剩余金额,单位元
    var qrChannelId = 0 //渠道二维码id
    var extensionSub = "" //渠道码名称,显示在群名称后面,备注名
    var brandContent = "" // 渠道群介绍
    var qrUrl = "" //第三方二维码
    var groupPicUrl = ""//第三方群二维码
    var templateId = 0 //	选择的推广模板id

    init {
        id = (json?.optInt("id",0)?:0)
        firstPicUrl = (json?.optString("firstPicUrl","")?:"")
        // The amount comes from the "surplusAmountShow" key, not "surplusAmount"; a missing or
        // non-numeric value gives 0.0.
        surplusAmount = (json?.optDouble("surplusAmountShow",0.0)?:0.0)
        qrChannelId = (json?.optInt("qrChannelId",0)?:0)
        extensionSub = (json?.optString("extensionSub","")?:"")
        brandContent = (json?.optString("brandContent","")?:"")
        qrUrl = (json?.optString("qrUrl","")?:"")
        groupPicUrl = (json?.optString("groupPicUrl","")?:"")
        templateId = (json?.optInt("templateId",0)?:0)

    }
}
