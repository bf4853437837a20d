/*
 * Hands a queued share off to QQ Zone and reports the result back on the red packet step-three
 * screen. A Handler built with this callback gets a Message carrying a ShareModel. Its URL, title,
 * content and thumb go to QQShareHelper together with a new transaction. The response listener
 * then maps the error code to activity flags, the re-share view and a toast.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.qqapi.QQShareHelper

internal class ShareToOpenPlatformQQHandler(private val activity: SendRedPacketStepThreeActivity) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        // The cast throws if obj is null or is not a ShareModel, so whoever sends the message must
        // attach one.
        val shareModel = msg.obj as ShareModel
        QQShareHelper.getInstance()
                .sendToQQZone(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                    override fun onShareResponse(transaction: String?, errorCode: Int) {
                        when (errorCode) {
                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                // Only a successful share disables the QR code, shows the re-share
                                // view and sets the open-platform sending flag; cancel and every
                                // other code just show a toast and leave these untouched.
                                activity.isDisableQRCode = true
                                activity.showReShareView()
                                activity.isSenddingToOpenPlatform = true
                                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show()
                            }
                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> Toast.makeText(activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                            else -> Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        return true
    }
}
