/*
 * Represents one group message. It is filled from JSON with a default for each field and turned
 * into ContentValues keyed by the property names for a database write. The no-argument constructor
 * yields an all-default message, with createTime at the epoch string and labelIds at ",0,".
 */
package com.quatanor.tsz.model

import android.content.ContentValues

import java.io.Serializable

import org.json.JSONObject

class GroupMessageModel(jsonObj: JSONObject?) : Serializable {

    /**
     * Never read from JSON and never put by toContentValues, so it keeps 0 unless a caller assigns
     * it.
     */
    var _id: Int = 0
    var id: Int = 0
    var batchId: Int = 0
    var channelId: Int = 0
    var groupMessage: String = ""
    var messageType: Int = 0
    var redID: Int = 0
    var redState: Int = 0
    var createTime: String = "1970-01-01 00:00:00"

    /**
     * sendStatus and sendTime are not read from JSON. They stay 0 unless set afterwards, yet
     * toContentValues still writes them.
     */
    var sendStatus: Int = 0
    var batchIndex: Int = 0
    var groupId: Int = 0

    var sendTime:Long = 0
    var redAmount:Double = 0.0

    var labelIds = ",0,"
    init {
        id = jsonObj?.optInt("id",0) ?: 0
        batchId = jsonObj?.optInt("batchId",0) ?: 0
        channelId = jsonObj?.optInt("channelId",0) ?: 0
        groupMessage = jsonObj?.optString("groupMessage","") ?: ""
        messageType = jsonObj?.optInt("messageType",0) ?: 0
        redID = jsonObj?.optInt("redID",0) ?: 0
        redState = jsonObj?.optInt("redState",0) ?: 0
        createTime = jsonObj?.optString("createTime","1970-01-01 00:00:00") ?: "1970-01-01 00:00:00"
        batchIndex = jsonObj?.optInt("batchIndex",0) ?: 0
        groupId = jsonObj?.optInt("groupId",0) ?: 0
        labelIds = jsonObj?.optString("labelIds",",0,") ?: ",0,"
        redAmount = jsonObj?.optDouble("redAmount",0.0) ?: 0.0
    }

    constructor() : this(null)

    /**
     * Puts every property except _id, each under a key equal to its property name.
     */
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("id", id)
        values.put("batchId", batchId)
        values.put("channelId", channelId)
        values.put("groupMessage", groupMessage)
        values.put("messageType", messageType)
        values.put("redID", redID)
        values.put("redState", redState)
        values.put("createTime", createTime)
        values.put("sendStatus", sendStatus)
        values.put("batchIndex", batchIndex)
        values.put("groupId", groupId)
        values.put("sendTime", sendTime)
        values.put("labelIds", labelIds)
        values.put("redAmount", redAmount)
        return values
    }
    override fun toString(): String {
        return "GroupMessageModel(_id=$_id, id=$id, batchId=$batchId, channelId=$channelId, groupMessage='$groupMessage', messageType=$messageType, redID=$redID, redState=$redState, createTime='$createTime', sendStatus=$sendStatus, batchIndex=$batchIndex, groupId=$groupId, sendTime=$sendTime, redAmount=$redAmount,labelIds='$labelIds')"
    }


}
