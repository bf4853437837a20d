/*
 * Acts on the cancel confirmation: the negative button asks the server to cancel the pending
 * payment, choosing the common or fight-luck URL by red packet type, and any other button reshows
 * the label dialog.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.constant.Url

internal class CancelPaymentDialogListener(val owner: CancelLabelSelectListener) : LollipopDialog.LollipopDialogListener {

    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
        if (buttonId === LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
            // The shared progress dialog is dismissed and shown again so that it displays the
            // cancelling hint.
            owner.owner.activity.progress!!.dismiss()
            owner.owner.activity.progress!!.setHint(owner.owner.activity.getString(R.string.cancel_payment_ing))
            owner.owner.activity.progress!!.show()
            val url = if (owner.owner.activity.redPacketType === SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_GENERAL_RED_PACKET) Url.CANCEL_SEND_COMMON_RED else Url.CANCEL_FIGHT_LUCK_RED
            val params = HashMap<String, String>()
            params.put("groupId", owner.owner.activity.groupId.toString())
            // batchId and channelId come from the RedPacketLabelResponseListener that opened the
            // label dialog.
            params.put("batchId", owner.owner.batchId.toString())
            params.put("channelId", owner.owner.channelId.toString())
            owner.owner.activity.addRequest(url, params, 0, CancelPaymentResponseListener(this))
        } else {
            owner.selectLabelDialog.show()
        }
    }
}
