/*
 * Handler callback for a label share. On any message it reports the lottery, group and chosen
 * label ids to the share-callback endpoint. It ignores the message contents.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler
import android.os.Message

import com.quatanor.tsz.constant.Url

import java.util.HashMap

class SelectLabelSelectedHandler(val labelListener: LabelSelectedListener, private val selectedIds: String) : Handler.Callback {

    override  fun handleMessage(msg: Message):Boolean {
        val params = HashMap<String, String?>()
        params.put("lotteryId", labelListener.groupListener.activity.lotteryId.toString() + "")
        params.put("groupId", labelListener.groupListener.groupId.toString() + "")
        params.put("labelId", selectedIds)
        labelListener.groupListener.activity.addRequest(Url.SHARE_LOTTERY_CALLBACK, params, 0, LotteryCallbackResponseListener(this))
        // Returning true marks the message as handled, so the Handler's own handleMessage is
        // skipped.
        return true
    }
}
