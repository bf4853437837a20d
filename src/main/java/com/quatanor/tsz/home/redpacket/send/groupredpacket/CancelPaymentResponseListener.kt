/*
 * Finishes the cancel request: a toast confirms success, and the progress dialog shown by
 * CancelPaymentDialogListener is dismissed either way.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import org.json.JSONObject

internal class CancelPaymentResponseListener(private val owner: CancelPaymentDialogListener) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        // A missing or false success flag skips the toast without any message.
        if (response.optBoolean("success", false)) {
            Toast.makeText(owner.owner.owner.activity, R.string.cancel_payment_success, Toast.LENGTH_SHORT).show()
        }
        owner.owner.owner.activity.progress!!.dismiss()
    }
}
