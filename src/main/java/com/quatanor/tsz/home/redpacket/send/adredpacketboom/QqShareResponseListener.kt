/*
 * Turns the result code of a QQ share into user feedback. A cancel or a failure only shows a
 * toast. A success also updates the activity, reached through the callback that started the share:
 * it disables the QR code, shows the re-share view and flags that a send to the open platform is
 * under way. The WeChat share listeners do the same.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.qqapi.QQShareHelper

class QqShareResponseListener(private val callback: QqShareCallback)
    : QQShareHelper.OnQQShareResponseListener {

    override fun onShareResponse(transaction: String?, errorCode: Int) {
        when (errorCode){
            // -1: user cancelled, 0: success
            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL ->
                Toast.makeText(callback.activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                // These three steps on success match the WeChat listeners, so the activity ends in
                // the same state whichever platform was used.
                callback.activity.isDisableQRCode = true
                callback.activity.showReShareView()
                callback.activity.isSenddingToOpenPlatform = true
                Toast.makeText(callback.activity, R.string.share_success, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Any code other than cancel or OK, including unknown ones, is reported as a
                // failure.
                Toast.makeText(callback.activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
