/*
 * Handles the upload reply for an image message. On success it saves the returned url through
 * Url.SAVE_GROUP_MESSAGE and chains SendImageSaveResponseListener. On failure it updates the local
 * record instead.
 */
package com.quatanor.tsz.redpacketgroup.my

import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupMessageModel

import org.json.JSONObject

internal class SendImageResponseListener(internal val activity: MyRedPacketGroupActivity, internal val labels: String, internal val tempModel: GroupMessageModel) : RequestQueue.OnResponseListener {
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            // A missing data object or url gives an empty string for groupMessage rather than an
            // exception.
            val data = response.optJSONObject("data") ?: JSONObject()
            val url = data.optString("url") ?: ""
            val pms = HashMap<String, String>()
            pms["groupId"] = activity.redPacketGroupModel!!.id.toString()
            pms["groupMessage"] = url
            pms["labelId"] = labels
            pms["messageType"] = "7"
            pms["sendTime"] = tempModel.sendTime.toString()
            activity.addRequest(Url.SAVE_GROUP_MESSAGE, pms, 0, SendImageSaveResponseListener(this))
        } else {
            // The local record is found by group id and the temp message's sendTime and set to
            // status 2. The list is then reloaded from the database with pageIndex reset to 0.
            activity.chatRecordDBHelper!!.updateMyGroupChatRecordSendStatus(activity.redPacketGroupModel!!.id, tempModel.sendTime, 2)
            activity.pageIndex = 0
            activity.getDataFromDataBase()
        }
    }
}
