/*
 * Passes the count entered in the send dialog to the activity's shareToApp, reaching the activity
 * through ShowRedPacketDialogCallback.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

class ShareToAppSendClickListener(private val callback: ShowRedPacketDialogCallback) : SendRedPacketDialog.OnSendButtonClickListener {
    override fun onSendButtonClick(inputCount: Int) {
        callback.activity.shareToApp(inputCount)
    }
}
