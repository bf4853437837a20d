/*
 * Hands the save reply, together with the temp message kept by SendImageResponseListener, to the
 * activity's handleResponse, which ends the image send chain.
 */
package com.quatanor.tsz.redpacketgroup.my

import com.quatanor.tsz.application.RequestQueue

import org.json.JSONObject

internal class SendImageSaveResponseListener(private val listener: SendImageResponseListener) : RequestQueue.OnResponseListener {
    override fun onResponse(response: JSONObject, requestCode: Int) {
        listener.activity.handleResponse(response, listener.tempModel)
    }
}
