package com.quatanor.tsz.model

import org.json.JSONObject
import java.io.Serializable

/**
 *
shareChannel : 最近一笔分享赠送类型
1 微信朋友圈 2 微信好友 3 QQ 空间 4 QQ 群 5 QQ 好友 6 微博
showFlag : 活动类型 0:报名活动 1:评论活动 2.生日活动 3:优惠券赠送活动  4：营销活动  5：无发布项目  6：已过期
templateId : 模板类型 0 无模板 1 模板1 2 模板2 3 模板3 4模板4
redType : 0 即是为普通红包  1 为品牌红包 统一配置为此品牌红包
brandContent:
品牌红包文字和链接信息
    "brandId": 品牌赞助ID 已有无用
    "brandText":"文案信息"
    "brandUrl": "链接地址"

 */
class SentRedPacketModel constructor(
        json: JSONObject?
) : Serializable {

    var batchId: Int = json?.optInt("batchId", 0) ?: 0
    var redAmount: Double = json?.optDouble("redAmount", 0.0) ?: 0.0
    var dateTime: String = json?.optString("dateTime", "") ?: ""
    var surplusAmount: Double = json?.optDouble("surplusAmount", 0.0) ?: 0.0
    var auditStatus: Int = json?.optInt("auditStatus", 0) ?: 0//审核状态（0审核不成功 1审核成功）
    var redNumber: Int = json?.optInt("redNumber", 0) ?: 0
    /**
     * Zero when absent, so a zero end time can mean the field was never sent.
     */
    var endTime: Long = json?.optLong("endTime", 0) ?: 0L
    var redState: Int = json?.optInt("redState", 0) ?: 0
    var shareChannel: String = json?.optString("shareChannel", "") ?: ""
    /**
     * With no JSON this is -1, but a JSON object without "showFlag" gives 0, because optInt
     * without a default returns 0.
     */
    var showFlag: Int = json?.optInt("showFlag") ?: -1
    /**
     * A missing key or a null JSON both give 0, which the header reads as no template.
     */
    var templateId: Int = json?.optInt("templateId") ?: 0
    var redType: Int = json?.optInt("redType") ?: 0
    var brandContent: String = json?.optString("brandContent", "") ?: ""

    constructor() : this(null)
}
