/*
 * Opens help for the current red packet type: the general and round types each show a
 * non-cancelable loading dialog and request Url.GET_AD_RED_PACKET_HELP with a type parameter,
 * handing the dialog to a listener that dismisses it. Any other type does nothing.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.view.View
import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.constant.Url

internal class HelpClickListener(val activity: SendGroupRedPacketStepTwoActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        when (activity.redPacketType) {
            SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_GENERAL_RED_PACKET -> {
                val progress = TszLoadingDialog.Builder(activity).setCancelable(false)
                        .setHint(R.string.please_wait).build()
                progress.show()
                val params = HashMap<String, String>()
                // The general type sends type 4, and its reply goes to
                // GeneralHelpResponseListener.
                params.put("type", "4")
                activity.addRequest(Url.GET_AD_RED_PACKET_HELP, params, 0, GeneralHelpResponseListener(this, progress))
            }

            SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_ROUND_RED_PACKET -> {
                val progress = TszLoadingDialog.Builder(activity).setCancelable(false)
                        .setHint(R.string.please_wait).build()
                progress.show()
                val params = HashMap<String, String>()
                // The round type sends type 3 and uses RoundHelpResponseListener, which treats the
                // reply the same way.
                params.put("type", "3")
                activity.addRequest(Url.GET_AD_RED_PACKET_HELP, params, 0, RoundHelpResponseListener(this, progress))
            }
            else -> {
            }
        }
    }
}
