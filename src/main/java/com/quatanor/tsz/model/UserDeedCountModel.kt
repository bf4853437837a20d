/*
 * Holds per-platform counts parsed from JSON, each set to 0 when its key is absent or json is
 * null.
 */
package com.quatanor.tsz.model

import org.json.JSONObject
import java.io.Serializable

/**
 * Class: [UserDeedCountModel]
 * Description: 用户体系信息
 */


class UserDeedCountModel constructor(
        json: JSONObject?
) : Serializable {

    var browseNumber: Int = json?.optInt("browseNumber", 0) ?: 0
    var platformType: Int = json?.optInt("platformType", 0) ?: 0
    var userNumber: Int = json?.optInt("userNumber", 0) ?: 0

    /**
     * These are plain vals, not const, so Java code reads them through Companion getters.
     */
    companion object {
        //微信类型1
        val TYPE_WEIXIN = 1

        //qq类型 2
        val TYPE_QQ = 2

        //微博类型 3
        val TYPE_WEIBO = 3

        //app类型 4
        val TYPE_APP = 4
    }
}
