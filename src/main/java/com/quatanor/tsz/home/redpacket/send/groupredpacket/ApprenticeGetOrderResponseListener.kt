/*
 * Handles the server's reply to the order request from SendGroupRedPacketStepTwoActivity and picks
 * the next step from data.code. Code 0 either completes a balance payment at once or passes the
 * prepay details to WXPayHelper, whose result goes to ApprenticeGetOrderPayListener. Code 4 shows
 * the server message and resends. Any other code shows a dialog handled by
 * ApprenticeGetOrderDialogListener. Every path dismisses the activity's progress dialog.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.wxapi.WXPayHelper
import org.json.JSONObject

internal class ApprenticeGetOrderResponseListener(val activity: SendGroupRedPacketStepTwoActivity) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (response.optBoolean("success", false)) {
            // A missing data object becomes an empty one, so code, batchId and channelId all read
            // as 0 and a successful reply without data takes the code 0 path.
            val data =response.optJSONObject("data") ?: JSONObject()
            val code= data.optInt("code")
            val batchId= data.optInt("batchId")
            val channelId= data.optInt("channelId")
            if (code == 0) {
                if (activity.accountPayCheckBox!!.isChecked) {
                    activity.paymentSuccess(batchId, channelId)
                    activity.progress!!.dismiss()
                } else {
                    val partnerId = data.optString("partnerId", "")
                    val prepayId = data.optString("prepayId", "")
                    val orderId = data.optString("orderId", "")
                    // redPoolId is the same batchId field read again with an explicit default, and
                    // it is passed to the pay listener under that name.
                    val redPoolId = data.optInt("batchId", 0)
                    WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, ApprenticeGetOrderPayListener(this, redPoolId, orderId, data))
                    activity.progress!!.dismiss()
                }
            } else if (code == 4) {
                activity.progress!!.dismiss()
                Toast.makeText(activity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                activity.sendRedPacket()
            } else {
                activity.progress!!.dismiss()
                LollipopDialog.Builder(activity).setCancelable(false)
                        .setContent(data.optString("msg", ""))
                        .setPositiveButtonText(R.string.forget_pwdd)
                        .setNegativeButtonText(R.string.retry)
                        .setDialogListener(ApprenticeGetOrderDialogListener(this))
                        .build().show()
            }
        } else {
            activity.progress!!.dismiss()
        }
    }
}
