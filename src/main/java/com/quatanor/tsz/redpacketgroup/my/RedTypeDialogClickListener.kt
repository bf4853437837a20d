/*
 * Passes the button picked in SelectSendGroupRedTypeDialog straight to the activity's
 * hasRedPacketTemplate.
 */
package com.quatanor.tsz.redpacketgroup.my

internal class RedTypeDialogClickListener(private val listener: RedTypeOnClickListener) : SelectSendGroupRedTypeDialog.OnClickListener {
    override fun onClick(buttonId: SelectSendGroupRedTypeDialog.ButtonId) {
        listener.activity.hasRedPacketTemplate(buttonId)
    }
}
