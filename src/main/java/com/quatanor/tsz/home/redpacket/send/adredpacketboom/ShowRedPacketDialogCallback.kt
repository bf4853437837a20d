/*
 * Decides from a ShareModel in a Handler message whether red packets can still be sent. If
 * subCount is 0, a toast says the group has ended. Otherwise it opens a SendRedPacketDialog that
 * shows the model's title and content and caps the count at subCount. The dialog's send button
 * routes the chosen count through ShareToAppSendClickListener to the activity's shareToApp.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel

class ShowRedPacketDialogCallback(val activity: SendRedPacketStepThreeActivity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        if (model.subCount == 0){
            Toast.makeText(activity, R.string.send_red_packet_group_end, Toast.LENGTH_SHORT).show()
        } else {
            // title and content are force-unwrapped, so the model must carry both when subCount is
            // not 0.
            SendRedPacketDialog.Buidler(activity)
                    .setFirstTitle(activity.getString(R.string.send_to_red_pool))
                    .setSecondTitle(model.title!!)
                    .setContent(model.content!!)
                    .setIcon("")
                    .setRedPacketMaxCount(model.subCount)
                    .setOnSendButtonListener(ShareToAppSendClickListener(this))
                    .build()
                    .show()
        }
        // Returning true marks the message as handled, so the Handler does not run its own
        // handleMessage.
        return true
    }
}
