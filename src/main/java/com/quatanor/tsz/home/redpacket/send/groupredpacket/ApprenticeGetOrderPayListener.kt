/*
 * Receives the WeChat pay result for an order created by ApprenticeGetOrderResponseListener and,
 * on success, reports the order back to the server through the activity; a cancel or any other
 * failure only shows a toast.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.wxapi.WXPayHelper
import com.tencent.mm.sdk.modelbase.BaseResp
import org.json.JSONObject

internal class ApprenticeGetOrderPayListener(private val owner: ApprenticeGetOrderResponseListener, private val redPoolId: Int, private val orderId: String, private val data: JSONObject) : WXPayHelper.OnWXPayResponseListener {

    override fun onWXPayResponse(resp: BaseResp) {
        when (resp.errCode) {
            // An errCode of 0 is success; channelId and batchId come from the original order data
            // and default to 0 when absent.
            0 -> owner.activity.orderReturnFromServer(redPoolId, orderId, data.optInt("channelId", 0), data.optInt("batchId", 0))
            BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(owner.activity, R.string.not_pay, Toast.LENGTH_SHORT).show()
            else -> Toast.makeText(owner.activity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
        }

    }
}
