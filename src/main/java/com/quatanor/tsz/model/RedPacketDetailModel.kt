/*
 * Turns a red packet detail JSON object into serializable fields plus two lists of nested Picture
 * objects. The primary constructor reads the shared keys and leaves the grab-related fields blank.
 * Both secondary constructors run it first and then rebuild pictures. One reads picList as plain
 * URL strings. The other, only when its flag is true, reads the grab data and takes pictures from
 * extensionPicList instead. A Picture comes either from a JSON object or from a bare URL, and the
 * bare-URL form leaves id at 0.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class RedPacketDetailModel(json: JSONObject?) : Serializable {
    var extensionUrl: String = ""
    var extensionSub: String = ""
    var videoUrl: String = ""          // 品牌视频Url
    var batchId: Int = 0
    var pictures: MutableList<Picture> = mutableListOf()
    var redNumber: Int = 0      //红包个数
    var redSumAmount: Double = 0.0
    var brandContent: String = ""
    var isFav: Boolean = false
    var auditStatus: Int = 0
    var defaultPic: MutableList<Picture> = mutableListOf()
    var defaultExtensionSub: String = ""
    var adTime: Int = 0

    var nickName: String = ""
    var headPic: String = ""
    var redAmount: Double = 0.0
    var isGrab: Int = 0 // 是否领取

    var templateId: Int = 0

    init {
        extensionUrl = json?.optString("extensionUrl", "") ?: ""
        extensionSub = json?.optString("extensionSub", "") ?: ""
        videoUrl = json?.optString("videoUrl", "") ?: ""
        batchId = json?.optInt("batchId", 0) ?: 0
        pictures = mutableListOf()
        // Entries here are read as objects. An entry that is not an object gives optJSONObject
        // null, and Picture still adds one with id 0 and an empty URL. So pictures always has the
        // same length as picList.
        val picList: JSONArray = json?.optJSONArray("picList") ?: JSONArray()
        for (i in 0 until picList.length()) {
            pictures.add(Picture(picList.optJSONObject(i)))
        }
        redNumber = json?.optInt("redNumber", 0) ?: 0
        redSumAmount = json?.optDouble("redSumAmount", 0.0) ?: 0.0
        brandContent = json?.optString("brandContent", "") ?: ""
        isFav = (json?.optInt("isFav", 0) ?: 0) != 0
        auditStatus = json?.optInt("auditStatus", 0) ?: 0
        defaultPic = mutableListOf()
        val defaultPicList: JSONArray = json?.optJSONArray("defaultPic") ?: JSONArray()
        for (i in 0 until defaultPicList.length()) {
            defaultPic.add(Picture(defaultPicList.optJSONObject(i)))
        }
        defaultExtensionSub = json?.optString("defaultExtensionSub", "") ?: ""
        // Unlike the other ints, adTime falls back to 5 rather than 0 when the key is missing.
        adTime = json?.optInt("adTime", 5) ?: 5

        // These four fields are not read in the primary constructor. They stay blank unless the
        // fight constructor is called with true.
        nickName = ""
        headPic = ""
        redAmount = 0.0
        isGrab = 0
        templateId = json?.optInt("templateId", 0) ?: 0

    }

    // picList 为图片地址字符串数组时使用
    constructor(flag: Boolean, json: JSONObject?) : this(json) {
        // The primary constructor has already filled pictures from this same picList as objects.
        // Clearing first stops the entries doubling, for example a two-element array would
        // otherwise leave four pictures. The flag argument is never read.
        pictures.clear()
        val picList: JSONArray = json?.optJSONArray("picList") ?: JSONArray()
        for (i in 0 until picList.length()) {
            pictures.add(Picture(picList.optString(i)))
        }
    }

    //这个构造函数为拼手气红包服务
    constructor(json: JSONObject?, isFightRedPacket: Boolean) : this(json) {
        // With false, the object is exactly what the primary constructor built.
        if (isFightRedPacket) {
            nickName = json?.optString("nickName", "") ?: ""
            headPic = json?.optString("headPic", "") ?: ""
            redAmount = json?.optDouble("redAmount", 0.0) ?: 0.0
            isGrab = json?.optInt("isGrab", 0) ?: 0
            val array: JSONArray = json?.optJSONArray("extensionPicList") ?: JSONArray()
            // The pictures taken from picList are dropped and replaced by the extensionPicList
            // strings. If that array is absent, pictures ends up empty.
            pictures.clear()
            for (i in 0 until array.length()) {
                pictures.add(Picture(array.optString(i)))
            }
        }
    }

    class Picture(json: JSONObject?) : Serializable {
        var id: Int = 0
        var extensionPicUrl: String = ""

        init {
            id = json?.optInt("id", 0) ?: 0
            extensionPicUrl = json?.optString("extensionPicUrl", "") ?: ""
        }

        /**
         * The primary constructor runs with null first, so id keeps 0, and the URL is set
         * afterwards.
         */
        constructor(extensionPicUrl: String) : this(null) {
            this.extensionPicUrl = extensionPicUrl
        }

        override fun toString(): String {
            return "Picture(id=$id, extensionPicUrl='$extensionPicUrl')"
        }
    }

    override fun toString(): String {
        return "RedPacketDetailModel(extensionUrl='$extensionUrl', extensionSub='$extensionSub', batchId=$batchId, redNumber=$redNumber, redSumAmount=$redSumAmount" +
                ", brandContent='$brandContent', isFav=$isFav, auditStatus=$auditStatus, defaultPic=$defaultPic" +
                ", defaultExtensionSub='$defaultExtensionSub', adTime=$adTime, pictures=$pictures" +
                ", nickName='$nickName', headPic='$headPic', redAmount=$redAmount, isGrab=$isGrab ,videoUrl=$videoUrl)"
    }
}
