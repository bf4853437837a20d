/*
 * Shares a ShareModel to QZone when a message reaches this Handler callback, then reports the
 * result: a toast on cancel or failure, or activity.successShare on success. msg.obj must be a
 * ShareModel, as in the messages ShareFromServerResponseListener posts, and the message's what
 * code is never checked.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.qqapi.QQShareHelper

internal class QZoneShareHandler(private val activity: PreviewDrawRedPacketActivity) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        QQShareHelper.getInstance().sendToQQZone(model.shareUrl, model.title, model.content, model.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {

            override fun onShareResponse(transaction: String?, errorCode: Int) {
                when (errorCode) {
                    QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> Toast.makeText(activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                    QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> activity.successShare()
                    else -> Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Returning true tells the Handler that the message was consumed.
        return true
    }
}
