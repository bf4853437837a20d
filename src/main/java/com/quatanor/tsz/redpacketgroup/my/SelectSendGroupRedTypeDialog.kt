/*
 * Offers three kinds of group red packet as buttons. Each button dismisses the dialog and then
 * passes the matching ButtonId to the listener registered through setOnClickListener. With no
 * listener set, the buttons only close the dialog. The window is dimmed to 0.4 and has a
 * transparent background, so only the layout's own shapes show.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.view.View
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import com.quatanor.tsz.R

class SelectSendGroupRedTypeDialog constructor(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {
    private var listener: OnClickListener? = null

    enum class ButtonId {
        BUTTON_AD_RED,
        BUTTON_GENERAL_RED,
        BUTTON_RANDOM_RED
    }

    init {
        window!!.attributes.dimAmount = 0.4f
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_select_send_group_red_type)
        findViewById<View>(R.id.red_packet_boom).setOnClickListener {
            dismiss()
            listener?.onClick(ButtonId.BUTTON_AD_RED)
        }
        findViewById<View>(R.id.general_group_red).setOnClickListener {
            dismiss()
            listener?.onClick(ButtonId.BUTTON_GENERAL_RED)
        }
        findViewById<View>(R.id.random_group_red).setOnClickListener {
            dismiss()
            listener?.onClick(ButtonId.BUTTON_RANDOM_RED)
        }
    }

    /**
     * Returns the dialog so that setup calls can be chained.
     */
    fun setOnClickListener(listener: OnClickListener): SelectSendGroupRedTypeDialog {
        this.listener = listener
        return this
    }

    interface OnClickListener {
        fun onClick(buttonId: ButtonId)
    }
}
