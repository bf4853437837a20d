/*
 * Handles the buttons of the error dialog that ApprenticeGetOrderResponseListener shows for an
 * unrecognised order code: the positive button opens the password screen in forgot-password mode,
 * and any other button resends the red packet.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.Intent
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity

class ApprenticeGetOrderDialogListener internal constructor(private val owner: ApprenticeGetOrderResponseListener) : LollipopDialog.LollipopDialogListener {

    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
        if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
            // The screen is opened for a result, so its return comes back to the owning activity
            // tagged with SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE.
            owner.activity.startActivityForResult(Intent(owner.activity, PaymentAndWithdrawalPwdActivity::class.java)
                    .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true),
                    SendGroupRedPacketStepTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
        } else {
            owner.activity.sendRedPacket()
        }
    }
}
