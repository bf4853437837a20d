/*
 * First stage of the share request. On success it asks for the lottery info with the same params
 * and passes itself to the next listener, so the activity and dialog stay reachable. The loading
 * dialog stays open across both stages and is closed here only on failure.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url

import java.util.HashMap

import org.json.JSONObject

class ShareRequestListener(val activity: PreviewDrawRedPacketActivity, private val params: HashMap<String, String>, val dialog: TszLoadingDialog) : RequestQueue.OnResponseListener {

    override  fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            activity.addRequest(Url.GET_LOTTERY_INFO, params, 0, ShareInfoResponseListener(this))
        } else {
            dialog.dismiss()
        }
    }
}
