/*
 * Maps a game entry from JSON into a serializable model, renaming keys along the way: picUrl
 * becomes logo, title becomes name, context becomes introduction and packaged becomes packageName.
 * The downloader field is never set from the JSON and starts as null.
 */
package com.quatanor.tsz.model

import com.quatanor.tsz.util.Downloader

import java.io.Serializable

import org.json.JSONObject

class RedPacketGameModel(json: JSONObject?) : Serializable {
    var downloader: Downloader? = null
    var logo: String = ""
    var name: String = ""
    var introduction: String = ""
    var type: Int = 0
    var packageName: String = ""
    var versionCode: Int = 0
    var address: String = ""

    init {
        logo = json?.optString("picUrl", "") ?: ""
        name = json?.optString("title", "") ?: ""
        // This read has no explicit fallback, but org.json optString returns an empty string for a
        // missing key, the same as the other fields.
        introduction = json?.optString("context") ?: ""
        type = json?.optInt("type", 0) ?: 0
        packageName = json?.optString("packaged", "") ?: ""
        versionCode = json?.optInt("versionCode", 0) ?: 0
        address = json?.optString("address", "") ?: ""
    }

    override fun toString(): String {
        return "RedPacketGameModel(logo='$logo', name='$name', introduction='$introduction', type=$type"+ ", packageName='$packageName', versionCode=$versionCode, address='$address')"
    }

}
