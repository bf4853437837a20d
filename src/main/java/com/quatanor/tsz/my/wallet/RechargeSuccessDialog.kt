/*
 * Shows a modal dialog reporting a recharge amount and the resulting balance, both formatted with
 * TextFormat.formatMoney, that closes only through its confirm button.
 */
package com.quatanor.tsz.my.wallet

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.util.TextFormat

/**
 * 用于显示充值成功
 */
class RechargeSuccessDialog(context: Context, rechargeAmount: Double, accountBalance: Double) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {
    init {
        window.attributes.dimAmount = 0.5F
        // A transparent window background leaves only the layout visible, and setCancelable(false)
        // below stops the back key from dismissing it, so got_it is the only way out.
        window.setBackgroundDrawable(ColorDrawable(0))

        setCancelable(false)
        setContentView(R.layout.dialog_recharge)
        findViewById<TextView>(R.id.recharge_hint).text =
                context.getString(R.string.recharge_success_hint, TextFormat.formatMoney(rechargeAmount), TextFormat.formatMoney(accountBalance))
        findViewById<View>(R.id.got_it).setOnClickListener { dismiss() }
    }
}
