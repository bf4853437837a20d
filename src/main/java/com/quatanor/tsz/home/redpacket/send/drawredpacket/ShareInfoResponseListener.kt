/*
 * Second stage of the share request. A successful lottery info reply refreshes the activity's draw
 * data, closes the loading dialog, broadcasts the success action and shows a success toast. A
 * failed reply only closes the dialog.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.model.DrawRedPacketModel

import org.json.JSONObject

class ShareInfoResponseListener(private val requestListener: ShareRequestListener) : RequestQueue.OnResponseListener {

    override  fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            val drawRedPacketModel = DrawRedPacketModel(response.optJSONObject("data"))

            requestListener.activity.getDrawDataFromServer()
            requestListener.dialog.dismiss()
            // Other screens listening for this action can update their draw status after the
            // share.
            requestListener.activity.sendBroadcast(Intent(PreviewDrawRedPacketActivity.ACTION_UPDATA_DRAW_RED_STATUS_SUCESS))
            Toast.makeText(requestListener.activity, R.string.share_success, Toast.LENGTH_SHORT).show()
        } else {
            requestListener.dialog.dismiss()
        }
    }
}
