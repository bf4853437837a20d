/*
 * Caches the input and account settings for sending a group red packet. It is built either empty
 * and filled field by field, or partly restored from a JSON object. The JSON constructor reads
 * only the text, the images, the count and the amount, converting the amount from hundredths.
 * Every nested UploadImageModel carries its own random string. equals and hashCode use the same
 * fifteen fields, which leave out redGroupName, rechargeAmount and groupId.
 */
package com.quatanor.tsz.model

import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.UUID

class SendExtensionCacheModel : Serializable {
    var redCount: Int = 0
    var redAmount: Double = 0.0
    var brandContent: String = ""
    var content: String = ""
    var extensionUrl: String = ""
    var uploadImages: MutableList<UploadImageModel> = mutableListOf()
    /**
     * Held as text, unlike the Double amounts; the JSON constructor never sets it.
     */
    var minimumAmount = "0"
    /**
     * 可用余额
     */
    var accountBalance = 0.0

    /**
     * 是否是代理商用户
     */
    var isAgentStore = false

    /**
     * 群红包类型
     */
    var type = 0

    /**
     * 扣费比例
     */
    var payRate = 0.0

    /**
     * 群红包设置权限
     */
    var isBlackList = 0

    /**
     * 群红包logo地址
     */
    var redGroupLogo = ""

    /**
     * 选择支付方式
     */
    var payMethod = 1

    /**
     * 群红包ID
     */
    var redPoolId = 0
    var redGroupName = ""

    /**
     * 本次充值金额
     */
    var rechargeAmount = 0.0


    /**
     * 群红包IDgroupId
     */
    var groupId = 0



    /**
     * Leaves every field at its default, for a cache built up in code.
     */
    constructor()

    constructor(json: JSONObject?) {
        // The text comes from the key context, not content; a null json or a missing key gives an
        // empty string.
        content = json?.optString("context", "") ?: ""
        extensionUrl = json?.optString("extensionUrl", "") ?: ""
        brandContent = json?.optString("brandContent", "") ?: ""

        // A null json or a missing array leaves uploadImages empty.
        val array = json?.optJSONArray("redPicUrlList") ?: JSONArray()

        for (i in 0 until array.length()) {
            // optJSONObject gives null for an entry that is not an object, and UploadImageModel
            // then keeps id 0 and an empty path instead of the entry being skipped.
            uploadImages.add(UploadImageModel(array.optJSONObject(i) ))
        }

        redCount = json?.optInt("redNumber", 0) ?: 0
        // redSumAmount is divided by 100, so 1250 becomes 12.5; a null json gives 0.0.
        redAmount = (json?.optDouble("redSumAmount", 0.0) ?: 0.0) / 100
    }

    /**
     * 上传的图片
     */
    class UploadImageModel : Serializable {
        var id: Int = 0
        var path: String = ""
        /**
         * Every instance, including one parsed from JSON, gets a fresh UUID, so two models parsed
         * from the same entry are never equal.
         */
        var randomStr = UUID.randomUUID().toString()

        constructor()

        constructor(json: JSONObject?) {
            id = json?.optInt("id", 0) ?: 0
            // The path is read from extensionPicUrl; a null json leaves id 0 and path empty.
            path = json?.optString("extensionPicUrl", "") ?: ""
        }

        override fun toString(): String {
            return "UploadImageModel(id=$id, path='$path', randomStr='$randomStr')"
        }

        /**
         * Equal only when id, path and randomStr all match, so equality depends on the random
         * string as well as on the image.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as UploadImageModel

            if (id != other.id) return false
            if (path != other.path) return false
            if (randomStr != other.randomStr) return false

            return true
        }

        /**
         * Combines the three fields that equals compares, so equal models hash alike; each step
         * works out to 32 * result + x, so id 1 followed by a path hash of 5 gives 37.
         */
        override fun hashCode(): Int {
            var result = id
            result += 31 * result + path.hashCode()
            result += 31 * result + randomStr.hashCode()
            return result
        }


    }

    /**
     * The three fields left out are not compared, so two caches that differ only in redGroupName,
     * rechargeAmount or groupId are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SendExtensionCacheModel

        if (redCount != other.redCount) return false
        if (redAmount != other.redAmount) return false
        if (brandContent != other.brandContent) return false
        if (content != other.content) return false
        if (extensionUrl != other.extensionUrl) return false
        // List equality compares the images pairwise in order, including their random strings, so
        // lists parsed separately from the same JSON never match.
        if (uploadImages != other.uploadImages) return false
        if (minimumAmount != other.minimumAmount) return false
        if (accountBalance != other.accountBalance) return false
        if (isAgentStore != other.isAgentStore) return false
        if (type != other.type) return false
        if (payRate != other.payRate) return false
        if (isBlackList != other.isBlackList) return false
        if (redGroupLogo != other.redGroupLogo) return false
        if (payMethod != other.payMethod) return false
        if (redPoolId != other.redPoolId) return false

        return true
    }

    /**
     * Folds the same fifteen fields as equals, in the same order, so equal caches hash alike; Int
     * overflow wraps without error.
     */
    override fun hashCode(): Int {
        var result = redCount
        result += 31 * result + redAmount.hashCode()
        result += 31 * result + brandContent.hashCode()
        result += 31 * result + content.hashCode()
        result += 31 * result + extensionUrl.hashCode()
        result += 31 * result + uploadImages.hashCode()
        result += 31 * result + minimumAmount.hashCode()
        result += 31 * result + accountBalance.hashCode()
        result += 31 * result + isAgentStore.hashCode()
        result += 31 * result + type
        result += 31 * result + payRate.hashCode()
        result += 31 * result + isBlackList.hashCode()
        result += 31 * result + redGroupLogo.hashCode()
        result += 31 * result + payMethod
        result += 31 * result + redPoolId
        return result
    }


    /**
     * Prints the same fifteen fields that equals compares.
     */
    override fun toString(): String {
        return "SendExtensionCacheModel(redCount=$redCount, redAmount=$redAmount, brandContent='$brandContent', content='$content', extensionUrl='$extensionUrl', uploadImages=$uploadImages, minimumAmount=$minimumAmount, accountBalance=$accountBalance, isAgentStore=$isAgentStore, type=$type, payRate=$payRate, isBlackList=$isBlackList, redGroupLogo='$redGroupLogo', payMethod=$payMethod, redPoolId=$redPoolId)"
    }
}
