/*
 * Runs a WeChat payment for a caller that launches this activity with a URI carrying partnerId and
 * prepayId, and returns an error code in the result intent. checkIntent reads both query
 * parameters. The first onResume hands them to WXPayHelper and sets flag, so any later resume arms
 * a one-second timeout that the payment callback cancels. Either path ends in setResult with
 * RESULT_OK and finish.
 */
package com.quatanor.tsz.openapi

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message

import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.opensdk.ErrorCode
import com.quatanor.tsz.wxapi.WXPayHelper
import com.tencent.mm.sdk.modelbase.BaseResp

class TszOpenWXPaymentActivity : RootActivity() {

    /**
     * False until the first onResume has sent the payment request; true afterwards marks a return
     * from the payment app.
     */
    private var flag = false
    private var timeoutHandler: Handler? = null
    private var partnerId = ""
    private var prepayId = ""

    companion object {
        private const val PARAM_PARTNER_ID_STRING = "partnerId"
        private const val PARAM_PREPAY_ID_STRING = "prepayId"
    }

    override fun onResume() {
        super.onResume()
        val handler = Handler(Handler.Callback {
            setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_RESULT_TIME_OUT))
            finish()
            true
        })
        // Drops a timeout still pending from an earlier resume, so only the newest handler can
        // fire.
        timeoutHandler?.removeMessages(200)
        timeoutHandler = handler
        if (flag) {
            // Resumed again without a WeChat callback: report a timeout unless the response arrives within a second
            handler.sendEmptyMessageDelayed(200, 1000)
        } else {
            if (partnerId != "" && prepayId != "") {
                WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, object : WXPayHelper.OnWXPayResponseListener {
                    override fun onWXPayResponse(resp: BaseResp) {
                        timeoutHandler?.removeMessages(200)
                        // Maps the WeChat result to this SDK's codes; any code other than success
                        // or user cancel becomes ERROR_FAILED.
                        val errorCode = when (resp.errCode) {
                            BaseResp.ErrCode.ERR_OK -> ErrorCode.ERROR_OK
                            BaseResp.ErrCode.ERR_USER_CANCEL -> ErrorCode.ERROR_USER_CANCEL
                            else -> ErrorCode.ERROR_FAILED
                        }
                        setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, errorCode))
                        finish()
                    }

                })
            }
            flag = true
        }
    }

    override fun checkIntent(intent: Intent): Boolean {
        partnerId = intent.data.getQueryParameter(PARAM_PARTNER_ID_STRING) ?: ""
        prepayId = intent.data.getQueryParameter(PARAM_PREPAY_ID_STRING) ?: ""
        // Both parameters must be non-empty; a missing one reads as empty through the elvis
        // default.
        return partnerId != "" && prepayId != ""
    }
}
