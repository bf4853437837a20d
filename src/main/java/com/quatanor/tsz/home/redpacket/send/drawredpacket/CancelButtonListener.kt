/*
 * Dismisses the label selection dialog it was built with when that dialog's cancel button is
 * pressed.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog

class CancelButtonListener(private val selectLabelDialog: SelectLabelDialog) : SelectLabelDialog.OnCancelButtonClickListener {

    override fun onCancelButtonClick() {
        selectLabelDialog.dismiss()
    }
}
