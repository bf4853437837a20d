/*
 * Last step of the label share chain. A successful callback reply marks the share done on the
 * activity; a missing or false "success" shows a failure toast.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue

import org.json.JSONObject

class LotteryCallbackResponseListener(private val handler: SelectLabelSelectedHandler) : RequestQueue.OnResponseListener {

    override  fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            // The activity is reached through the handler, then the label listener, then the group
            // listener.
            handler.labelListener.groupListener.activity.successShare()
        } else {
            Toast.makeText(handler.labelListener.groupListener.activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
