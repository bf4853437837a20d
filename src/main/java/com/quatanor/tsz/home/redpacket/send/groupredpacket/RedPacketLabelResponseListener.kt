/*
 * Handles the reply to a label query for a group red packet. On success it turns the returned
 * array into label models and shows a selection dialog. Picking labels sends an authorisation
 * request built from the channel and batch ids given here and the activity's group id. Every exit
 * path dismisses the activity's progress dialog, which must already be set.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.Intent
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import org.json.JSONArray
import org.json.JSONObject

/**
 * 拼手气红包和普通红包获取标签的结果回调。
 */
internal class RedPacketLabelResponseListener(val activity: SendGroupRedPacketStepTwoActivity,
                                        val channelId: Int,
                                        val batchId: Int) : RequestQueue.OnResponseListener {
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            val groupLabels = ArrayList<GroupLabelModel>()
            // A missing data field becomes an empty array, so the dialog still opens with no
            // labels.
            val dataArray = response.optJSONArray("data") ?: JSONArray()
            // With length 0 the range is 0..-1, so the loop body never runs.
            for (i in 0..dataArray.length() - 1) {
                groupLabels.add(GroupLabelModel(dataArray.optJSONObject(i)))
            }

            // 显示标签选择页面。
            val selectLabelDialog = SelectLabelDialog(activity, groupLabels, object : SelectLabelDialog.OnSelectedListener {
                override fun onSelected(selectedIds: String) {

                    // Only the general type uses the common endpoint; every other type goes to the
                    // luck endpoint.
                    val url =
                            /* 普通红包的接口 */
                            if (activity.redPacketType == SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_GENERAL_RED_PACKET) Url.SEND_COMMON_RED_AUTH
                            /* 其它红包使用拼手气红包的接口 */
                            else Url.SEND_FIGHT_LUCK_AUTH

                    val params = HashMap<String, String>()
                    params.put("channelId", channelId.toString())
                    params.put("batchId", batchId.toString())
                    params.put("groupId", activity.groupId.toString())
                    params.put("labelId", selectedIds)

                    /* 发送红包请求 */
                    activity.addRequest(url, params, 0, object : RequestQueue.OnResponseListener {
                        override fun onResponse(response: JSONObject, requestCode: Int) {
                            // Success dismisses progress, announces the send by broadcast and
                            // closes the activity; failure only dismisses progress and leaves the
                            // page open.
                            if (response.optBoolean("success", false)) {
                                activity.progress!!.dismiss()
                                Toast.makeText(activity, R.string.send_redpacket_success, Toast.LENGTH_SHORT).show()
                                activity.sendBroadcast(Intent(SendGroupRedPacketStepTwoActivity.ACTION_SEND_GROUP_RED_PACKET_SUCCESS))
                                activity.finish()
                            } else {
                                activity.progress!!.dismiss()
                            }
                        }
                    })
                }
            })
            // Cancelling asks whether to cancel the paid red packet; CancelLabelSelectListener
            // sends the cancel request or reopens this dialog.
            selectLabelDialog.setOnCancelButtonClickListener(CancelLabelSelectListener(this, selectLabelDialog))
            selectLabelDialog.show()
        } else {
            activity.progress!!.dismiss()
        }
    }
}
