/*
 * Holds a group label read from JSON, or built from given values through the secondary
 * constructors. Absent keys default to zero or an empty string.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class GroupLabelModel(json: JSONObject?) : Serializable {
    var groupId = json?.optInt("groupId", 0) ?: 0//群id
    var id = json?.optInt("id", 0) ?: 0//标签id
    var labelName = json?.optString("labelName", "") ?: ""//标签名称
    var userNumber = json?.optInt("userNumber", 0) ?: 0//用户数量
    var userNames = json?.optString("userNames", "") ?: ""//用户名称
    /**
     * Selection state that is never read from the JSON and always starts false.
     */
    var isChecked = false//是否选中

    /**
     * Goes through the null-JSON path first, so groupId and userNames keep their defaults.
     */
    constructor(id: Int, labelName: String) : this(null) {
        this.id = id
        this.labelName = labelName
    }

    /**
     * Same as the two-argument form, but also sets the member count.
     */
    constructor(id: Int, labelName: String, userNumber: Int) : this(null) {
        this.id = id
        this.labelName = labelName
        this.userNumber = userNumber
    }

    override fun toString(): String {
        return "GroupLabelModel(groupId=$groupId, id=$id, labelName='$labelName', userNumber=$userNumber, isChecked=$isChecked)"
    }

}
