/*
 * Turns the server's share-content response into a ShareModel, rewrites the user id in its URL,
 * shortens that URL for platform 1, and posts the model to the given handler as a message with
 * code 200, which the share callback for that platform handles. The loading dialog is dismissed
 * after every response, whether it succeeded or not, even though a short URL can arrive later.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler

import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.weiboapi.WeiboShareHelper

import org.json.JSONObject

internal class ShareFromServerResponseListener(private val activity: PreviewDrawRedPacketActivity, private val platform: Int, private val handler: Handler) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            val model = ShareModel(response.optJSONObject("data"))
            // The logged-in user's id is swapped for the packet owner's id. For example, with
            // login id 12 and activity.model.userId 34, "userId=12" becomes "userId=34". A URL
            // without that exact text is left unchanged.
            model.shareUrl = model.shareUrl!!.replace("userId=" + TszApplication.getInstance().loginModel!!.id, "userId=" + activity.model!!.userId.toString())
            if (platform == 1) {
                // For platform 1 the model is posted only when the short URL arrives with code
                // 200. Any other code ends the share without a message.
                WeiboShareHelper.getInstance().getWeiboShortUrl(model.shareUrl, Handler(Handler.Callback { msg ->
                    if (msg.what == 200) {
                        model.shareUrl = msg.obj.toString()
                        handler.sendMessage(handler.obtainMessage(200, model))
                    }
                    true
                }))
            } else {
                handler.sendMessage(handler.obtainMessage(200, model))
            }
        }
        activity.loadingDialog!!.dismiss()
    }
}
