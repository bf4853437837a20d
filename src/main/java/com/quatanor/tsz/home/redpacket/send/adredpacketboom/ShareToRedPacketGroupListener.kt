/*
 * Handles the server's group-label list for the red packet step-three screen. It turns each entry
 * into a label model and lets the user pick labels in a dialog. It then sends or shares according
 * to the activity's share type. Types 26 and 27 post the same parameters to different send URLs;
 * on success they optionally share to the open-platform channel given at construction, then show
 * the normal re-share view. Type 25 instead fetches a share URL with the chosen labels. The
 * loading dialog is dismissed after every response, successful or not.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message

import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import com.quatanor.tsz.view.ShareChannelView

import org.json.JSONArray
import org.json.JSONObject

internal class ShareToRedPacketGroupListener(private val activity: SendRedPacketStepThreeActivity, private val openPlatformChannel: ShareChannelView.Channel?) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        // A response without a true "success" opens no dialog; only the loading dialog below is
        // closed.
        if (response.optBoolean("success", false)) {
            val groupLabels = mutableListOf<GroupLabelModel>()
            // A missing data array is treated as empty, so the dialog still opens, with no labels
            // to choose from.
            val data = response.optJSONArray("data") ?: JSONArray()
            for (i in 0 until data.length()) {
                groupLabels.add(GroupLabelModel(data.optJSONObject(i)))
            }
            val selectLabelDialog = SelectLabelDialog(activity, groupLabels,
                    object : SelectLabelDialog.OnSelectedListener {
                        // selectedIds is passed on unchanged, as labelId or to
                        // getShareUrlFromServer; any share type other than 25, 26 or 27 ignores
                        // the selection.
                        override fun onSelected(selectedIds: String) {
                            if (activity.shareType == 26) {
                                val param = HashMap<String, String>()
                                param.put("userId", TszApplication.getInstance().loginModel.id)
                                // This expects datas to hold at least one group; an empty list
                                // throws.
                                param.put("groupId", activity.datas[0].id.toString())
                                param.put("batchId", activity.redPoolId.toString())
                                param.put("channelId", activity.channelId.toString())
                                param.put("labelId", selectedIds)
                                activity.addRequest(Url.SEND_COMMON_RED1, param, 0, object : RequestQueue.OnResponseListener {
                                    // Runs the follow-up share and the re-share view only when the
                                    // send response reports "success".
                                    override fun onResponse(response: JSONObject, requestCode: Int) {
                                        if (!response.optBoolean("success", false)) {
                                            return
                                        }
                                        // With no channel given, the user goes straight to the
                                        // normal re-share view after a successful send.
                                        if (openPlatformChannel != null) {
                                            activity.shareToOpenPlatform(openPlatformChannel)
                                        }
                                        activity.showReShareViewNormal()
                                    }
                                })
                            } else if (activity.shareType == 27) {
                                val param = HashMap<String, String>()
                                param.put("userId", TszApplication.getInstance().loginModel.id)
                                param.put("groupId", activity.datas[0].id.toString())
                                param.put("batchId", activity.redPoolId.toString())
                                param.put("channelId", activity.channelId.toString())
                                param.put("labelId", selectedIds)
                                // Same parameters as the type-26 branch, but posted to
                                // SEND_FIGHT_LUCK_RED1 with request code 1; a failed response
                                // likewise does nothing.
                                activity.addRequest(Url.SEND_FIGHT_LUCK_RED1, param, 1, object : RequestQueue.OnResponseListener {
                                    override fun onResponse(response: JSONObject, requestCode: Int) {
                                        if (!response.optBoolean("success", false)) {
                                            return
                                        }
                                        if (openPlatformChannel != null) {
                                            activity.shareToOpenPlatform(openPlatformChannel)
                                        }
                                        activity.showReShareViewNormal()
                                    }
                                })
                            } else if (activity.shareType == 25) {
                                // When getShareUrlFromServer delivers a message, this callback
                                // disables the QR code. It then either shares to the chosen
                                // channel or shows the re-share view, never both.
                                activity.getShareUrlFromServer(9, selectedIds, Handler(object: Handler.Callback {
                                    override fun handleMessage(msg: Message): Boolean {
                                        activity.isDisableQRCode = true
                                        if (openPlatformChannel != null) {
                                            activity.shareToOpenPlatform(openPlatformChannel)
                                        } else {
                                            activity.showReShareView()
                                        }
                                        return true
                                    }
                                }))
                            }
                        }
                    })
            // Cancel only closes the dialog; no request is sent.
            selectLabelDialog.setOnCancelButtonClickListener(object : SelectLabelDialog.OnCancelButtonClickListener {
                override fun onCancelButtonClick() {
                    selectLabelDialog.dismiss()
                }
            })
            selectLabelDialog.show()
        }
        // This also runs for failed responses and throws if loadingDialog is null. It closes only
        // the loading dialog, while the label dialog stays open for the user.
        activity.loadingDialog!!.dismiss()
    }
}
