/*
 * Lets a host activity start payment or share flows by firing VIEW intents with custom URIs and
 * getting a numeric result back. paymentToWX and share store the request details and listener, set
 * a busy flag and call startActivityForResult. The host must forward its onActivityResult to
 * handleResult, which reports to the stored listener and clears the flag. The flags live in the
 * companion object, so each blocks a second request across all instances until handleResult or a
 * launch failure resets it.
 */
package com.quatanor.tsz.opensdk

import android.app.Activity
import android.content.Intent
import android.net.Uri

class TszOpenSDK(private val activity: Activity) {

    private var partnerId = ""
    private var prepayId = ""
    private var channel = 0
    private var onPaymentResponseListener: OnWXPaymentResponseListener? = null
    private var onShareResponseListener: OnShareResponseListener? = null

    companion object {
        /**
         * Request codes that handleResult uses to tell payment results from share results.
         */
        private const val WX_PAYMENT_REQUEST_CODE = 404
        private const val SHARE_REQUEST_CODE = 405
        private var isWXPaymenting = false
        private var isShareing = false
    }

    fun paymentToWX(partnerId: String, prepayId: String, listener: OnWXPaymentResponseListener?) {
        // A payment already in progress yields ERROR_COMPLICATING without touching the stored
        // state of the first request.
        if (isWXPaymenting) {
            listener?.onWXPaymentResponse(partnerId, prepayId, ErrorCode.ERROR_COMPLICATING)
        } else {
            // An empty id makes the call return with no callback at all.
            if (partnerId != "" && prepayId != "") {
                isWXPaymenting = true
                this.partnerId = partnerId
                this.prepayId = prepayId
                this.onPaymentResponseListener = listener
                val intent = Intent("android.intent.action.VIEW")
                intent.data = Uri.parse("tsz://open.example/wxPayment?partnerId=$partnerId&prepayId=$prepayId")
                try {
                    // If no activity handles the URI, isWXPaymenting is cleared and the listener
                    // gets ERROR_RESULT_TIME_OUT, as when no result arrives.
                    activity.startActivityForResult(intent, WX_PAYMENT_REQUEST_CODE)
                } catch (ignore: Exception) {
                    isWXPaymenting = false
                    listener?.onWXPaymentResponse(partnerId, prepayId, ErrorCode.ERROR_RESULT_TIME_OUT)
                }
            }
        }
    }

    fun share(channel: Int, url: String, title: String, content: String, thumbPath: String, listener: OnShareResponseListener?) {
        if (isShareing) {
            listener?.onShareResponse(channel, ErrorCode.ERROR_COMPLICATING)
            return
        }
        val selectChannel: Int
        // A channel outside 1..5, or any empty text field below, returns with no callback and
        // leaves isShareing false.
        if (channel in 1..5) {
            selectChannel = channel
        } else {
            return
        }
        if (url == "" || title == "" || content == "" || thumbPath == "") return
        isShareing = true
        this.channel = selectChannel
        this.onShareResponseListener = listener
        val intent = Intent("android.intent.action.VIEW")
        // Each text field is percent-encoded so characters such as & or = stay inside one query
        // value; the channel is a plain number.
        intent.data = Uri.parse("tsz://open.example/share?shareChannel=$selectChannel&url=${Uri.encode(url)}&title=${Uri.encode(title)}&content=${Uri.encode(content)}&thumbPath=${Uri.encode(thumbPath)}")
        try {
            activity.startActivityForResult(intent, SHARE_REQUEST_CODE)
        } catch (ignore: Exception) {
            ignore.printStackTrace()
            isShareing = false
            listener?.onShareResponse(selectChannel, ErrorCode.ERROR_RESULT_TIME_OUT)
        }
    }

    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            WX_PAYMENT_REQUEST_CODE -> {
                // A null intent, as when the target finishes without calling setResult, or a
                // missing extra both give ERROR_RESULT_TIME_OUT.
                val errorCode = if (data != null) data.getIntExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_RESULT_TIME_OUT) else ErrorCode.ERROR_RESULT_TIME_OUT
                onPaymentResponseListener?.onWXPaymentResponse(partnerId, prepayId, errorCode)
                // The flag is cleared after the callback, so a listener that starts another
                // payment from inside the callback gets ERROR_COMPLICATING.
                isWXPaymenting = false
            }
            SHARE_REQUEST_CODE -> {
                val errorCode = if (data != null) data.getIntExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_RESULT_TIME_OUT) else ErrorCode.ERROR_RESULT_TIME_OUT
                onShareResponseListener?.onShareResponse(channel, errorCode)
                isShareing = false
            }
        }
    }

    interface OnWXPaymentResponseListener {
        fun onWXPaymentResponse(partnerId: String, prepayId: String, errorCode: Int)
    }

    interface OnShareResponseListener {
        fun onShareResponse(channel: Int, errorCode: Int)
    }
}
