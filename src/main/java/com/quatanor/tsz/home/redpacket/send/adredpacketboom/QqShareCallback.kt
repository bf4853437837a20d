/*
 * Takes the ShareModel carried in a Handler message and passes its URL, title, content and
 * thumbnail to QQShareHelper with a new transaction. A QqShareResponseListener bound to this
 * callback reports the result back to the same activity.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.qqapi.QQShareHelper

class QqShareCallback(val activity: SendRedPacketStepThreeActivity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        QQShareHelper.getInstance().sendToQQ(model.shareUrl, model.title, model.content,
                model.thumb, QQShareHelper.createTransaction(), QqShareResponseListener(this))
        // Returning true marks the message as handled, so the Handler does not run its own
        // handleMessage.
        return true
    }
}
