/*
 * Holds one red packet template built from a nullable JSON object. Each property reads its own key
 * with an opt getter, so a missing key gives an empty string, 0 or false. A null object falls
 * through the elvis fallback to the same defaults. The init block then turns the picUrlList array
 * into image models. logoUrl and redType are never read from JSON and keep their defaults until a
 * caller assigns them.
 */
package com.quatanor.tsz.model

import com.quatanor.tsz.view.AddImageGridView
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class RedPacketTemplateModel(json: JSONObject?) : Serializable {
    /**
     * 背景图
     */
    var picUrl: String = json?.optString("picUrl", "") ?: ""

    /**
     * 扩展主题
     */
    var title: String = json?.optString("title", "") ?: ""

    /**
     * 更新时间
     */
    var updateTime: String = json?.optString("updateTime", "") ?: ""

    /**
     * 扩展内容
     */
    var content: String = json?.optString("content", "") ?: ""

    /**
     * 扩展内容-图片列表
     */
    var picUrlList = mutableListOf<AddImageGridView.ImageModel>()

    /**
     * 扩展内容-视频url
     */
    var videoUrl: String = json?.optString("videoUrl", "") ?: ""

    /**
     * 扩展发布的时间
     */
    var sendTime: String = json?.optString("sendTime", "") ?: ""

    /**
     * 扩展副标题
     */
    var extensionSub: String = json?.optString("extensionSub", "") ?: ""

    /**
     * 群单模板id
     */
    var id: Int = json?.optInt("id", 0) ?: 0

    /**
     * ”扩展“图片url
     */
    var extensionUrl: String = json?.optString("extensionUrl", "") ?: ""

    /**
     * 品牌主
     */
    var brandContent: String = json?.optString("brandContent", "") ?: ""

    /**
     * 投放时间
     */
    var time: String = json?.optString("time", "") ?: ""

    /**
     * 商家标识
     */
    var groupId: String = json?.optString("groupId", "") ?: ""

    /**
     * 二维码
     */
    var qrUrl: String = json?.optString("qrUrl", "") ?: ""

    /**
     * 最后一次发布红包的reviewId
     */
    var reviewId: Int = json?.optInt("reviewId", 0) ?: 0

    /**
     * 扩展发布的红包orderId
     */
    var orderId: String = json?.optString("orderId", "") ?: ""

    /**
     * 投放者的用户id
     */
    var reviewUserId: Long = json?.optLong("reviewUserId", 0) ?: 0

    /**
     * 是否上次转发的
     */
    var isUsing: Boolean = json?.optBoolean("isUsing", false) ?: false

    /**
     * 余额
     */
    var surplusAmount: String = json?.optString("surplusAmount", "") ?: ""

    /**
     * 合伙人提成至红包id
     */
    var redPoolId: Int = json?.optInt("redPoolId", 0) ?: 0

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below picUrlList, which it fills.
     */
    init {
        // A null json, or a key that is missing or not an array, falls back to an empty array, so
        // the loop adds nothing and picUrlList stays empty.
        val arr = json?.optJSONArray("picUrlList") ?: JSONArray()

        (0 until arr.length()).forEach {
            // Each entry is read as a string URL, so ["a.png", "b.png"] yields two image models in
            // the same order; an entry that cannot be read gives an empty string.
            picUrlList.add(AddImageGridView.ImageModel(arr.optString(it, "") ?: ""))
        }
    }
    /**
     * logo图片url
     */
    var logoUrl: String = ""

    /**
     * 红包类型
     */
    var redType: Int = 0
    
    /**
     * Prints the JSON-backed properties only; logoUrl and redType are not included.
     */
    override fun toString(): String {
        return "RedPacketTemplateModel(picUrl='$picUrl', title='$title', updateTime='$updateTime', content='$content', picUrlList=$picUrlList, videoUrl='$videoUrl', sendTime='$sendTime', extensionSub='$extensionSub', id=$id, extensionUrl='$extensionUrl', brandContent='$brandContent', time='$time', groupId='$groupId', qrUrl='$qrUrl', reviewId=$reviewId, orderId='$orderId', reviewUserId=$reviewUserId, isUsing=$isUsing, surplusAmount='$surplusAmount', redPoolId=$redPoolId)"
    }

}
