/*
 * Shows a non-cancelable, dimmed dialog for an insufficient balance with cancel, send and
 * recharge-help buttons, and reports each tap to the listener as a Button value. The dialog does
 * not dismiss itself; the listener gets the dialog instance and decides what to do with it.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.quatanor.tsz.R

class InsufficientBalanceDialog(context: Context, private val listener: OnClickListener): Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar),
    View.OnClickListener {

    init {
        // Back and outside touches do nothing, so the listener's response to a button is the only
        // way the dialog reacts.
        setCancelable(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.setDimAmount(0.4f)
        setContentView(R.layout.dialog_insufficient_blance)
        //总余额不足
        val cancelBt = findViewById<View>(R.id.cancel)
        // Posting defers this until after layout, so cancelBt.height is measured and the line3
        // divider can be sized to match it.
        cancelBt.post{
            val lineView = findViewById<View>(R.id.line3)
            lineView.layoutParams.height = cancelBt.height
            lineView.requestLayout()
        }
        cancelBt.setOnClickListener(this)
        findViewById<View>(R.id.send).setOnClickListener(this)
        findViewById<View>(R.id.recharge_help).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Taps on any other view match no branch and are ignored.
        when (v.id) {
            R.id.send ->{
                listener.onClick(this@InsufficientBalanceDialog, Button.BUTTON_RECHARGE)
            }
            R.id.cancel ->{
                listener.onClick(this@InsufficientBalanceDialog, Button.BUTTON_CANCEL)
            }
            R.id.recharge_help ->{
                listener.onClick(this@InsufficientBalanceDialog, Button.BUTTON_HELP)
            }
        }
    }

    public enum class Button {
        BUTTON_HELP, BUTTON_CANCEL, BUTTON_RECHARGE
    }

    public interface OnClickListener {
        fun onClick(dialog: InsufficientBalanceDialog, button: Button)
    }

}
