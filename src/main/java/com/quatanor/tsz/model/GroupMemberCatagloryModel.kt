/*
 * Holds a category id and name read from JSON, defaulting to 0 and "" when the key or the object
 * is missing.
 */
package com.quatanor.tsz.model

import java.io.Serializable

import org.json.JSONObject

class GroupMemberCatagloryModel(jsonObj: JSONObject?): Serializable {

    var id = jsonObj?.optInt("id",0) ?: 0
    var name = jsonObj?.optString("name","") ?: ""

    override fun toString(): String {
        return "GroupMemberCatagloryModel(id=$id, name='$name')"
    }
}
