/*
 * Holds one system message parsed from JSON, where absent keys become 0, empty strings or false.
 * It also carries a view flag that the parser never sets.
 */
package com.quatanor.tsz.model

import org.json.JSONObject
import java.io.Serializable

/*
 *   Class: [SystemMsgModel]
 *  Description: 系统消息模型
 */


class SystemMsgModel constructor(
        json: JSONObject?
) : Serializable {

    var id: Int = json?.optInt("id", 0) ?: 0
    var title: String = json?.optString("title", "") ?: ""
    var contact: String = json?.optString("contact", "") ?: ""
    var createTime: String = json?.optString("createTime", "") ?: ""
    /**
     * Only an isOpen value of 1 gives true, and an absent key reads as 0.
     */
    var isOpen: Boolean = (json?.optInt("isOpen") ?: 0) == 1
    var link: String = json?.optString("link", "") ?: ""
    var isShowAllContent = false

    constructor() : this(null)
}
