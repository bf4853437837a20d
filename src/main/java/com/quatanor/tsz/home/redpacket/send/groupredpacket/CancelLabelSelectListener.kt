/*
 * When the label dialog's cancel button is pressed, hides that dialog and asks the user to confirm
 * cancelling the red packet; CancelPaymentDialogListener then either sends the cancel request or
 * shows the same dialog instance again, which is why it is dismissed and kept.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog

internal class CancelLabelSelectListener(val owner: RedPacketLabelResponseListener, val selectLabelDialog: SelectLabelDialog) : SelectLabelDialog.OnCancelButtonClickListener {

    override fun onCancelButtonClick() {
        selectLabelDialog.dismiss()
        LollipopDialog.Builder(owner.activity)
                .setContent(R.string.cancel_send_red_packet_hint)
                .setCancelable(true)
                .setPositiveButtonText(R.string.not_cancel)
                .setNegativeButtonText(R.string.ok_cancel)
                .setDialogListener(CancelPaymentDialogListener(this))
                .build().show()
    }
}
