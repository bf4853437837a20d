/*
 * Shows a non-cancelable payment password prompt that displays the amount twice and the available
 * balance. It also shows an icon and title chosen by payment type. The password input view drives
 * completion: when it reports a full entry, the dialog dismisses itself and hands the payment type
 * and password to the registered listener.
 */
package com.quatanor.tsz.app

import android.view.View
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.PassWordInputView

class PaymentPwdVerifyDialog(context: Context, hint: CharSequence, amount: Double, balance: Double, payType: PayType)
: Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {

    private var listener: OnInputSuccessListener? = null

    enum class PayType { TYPE_ACCOUNT_BALANCE, TYPE_TSZ_CARD }

    fun interface OnInputSuccessListener {
        fun onInputSuccess(payType: PayType, password: String)
    }

    init {
        window.attributes.dimAmount = 0.4f
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Back presses and outside touches cannot cancel it. Apart from completing the password,
        // the close button is the only way out, and it dismisses without notifying the listener.
        setCancelable(false)
        setContentView(R.layout.dialog_payment_pwd_verify)

        findViewById<View>(R.id.close).setOnClickListener { dismiss() }

        (findViewById<TextView>(R.id.hint)).text = hint
        (findViewById<TextView>(R.id.amount)).text = context.getString(R.string.rmb) + TextFormat.formatMoney(amount)
        (findViewById<TextView>(R.id.amount2)).text = context.getString(R.string.rmb) + TextFormat.formatMoney(amount)

        (findViewById<TextView>(R.id.account_balance)).text = context.getString(R.string.balance_, TextFormat.formatMoney(balance))

        val passwordInputView = findViewById<PassWordInputView>(R.id.pwd_input)
        passwordInputView.setOnFocusColor(Color.parseColor("#999999"))
        passwordInputView.setContentViewBackgroundResource(R.drawable.password_input_onfcous_shape2)
        // The dialog is dismissed before the listener runs. If no listener was set by then, the
        // entered password reaches no one.
        passwordInputView.setOnInputSuccessListener { passWordInputView, s ->
            dismiss()
            listener?.onInputSuccess(payType, s)
        }
        // Focus is requested 200 ms later through the view's message queue instead of inside the
        // constructor.
        passwordInputView.postDelayed({ passwordInputView.addFocus() }, 200)

        // PayType has only these two values, so one of the branches always sets the icon and
        // title.
        if (payType == PayType.TYPE_ACCOUNT_BALANCE) {
            (findViewById<View>(R.id.account_balance_icon)).setBackgroundResource(R.mipmap.shoutu2)
            (findViewById<TextView>(R.id.account_balance_title)).text = context.getString(R.string.account_balance)
        } else if (payType == PayType.TYPE_TSZ_CARD) {
            (findViewById<View>(R.id.account_balance_icon)).setBackgroundResource(R.mipmap.tsz_recharge_card)
            (findViewById<TextView>(R.id.account_balance_title)).text = context.getString(R.string.sz_card)
        }
    }

    /**
     * Returns the dialog for chaining. The listener must be set before the password is completed
     * in order to receive it.
     */
    fun setOnInputSuccessListener(listener: OnInputSuccessListener): PaymentPwdVerifyDialog {
        this.listener = listener
        return this
    }
}
