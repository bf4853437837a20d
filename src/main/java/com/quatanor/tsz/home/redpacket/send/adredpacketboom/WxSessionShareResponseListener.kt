/*
 * Turns a WeChat chat-share response into a toast. A cancel or any unrecognized error code only
 * shows a message. On ERR_OK it also disables the QR code, shows the re-share view and flags the
 * open-platform send on the activity, as the QQ listener does.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.wxapi.WXShareHelper
import com.tencent.mm.sdk.modelbase.BaseResp

class WxSessionShareResponseListener(private val callback: WxSessionShareCallback)
    : WXShareHelper.OnWXShareResponseListener {

    override fun onWXShareResponse(resp: BaseResp) {
        when (resp.errCode){
            BaseResp.ErrCode.ERR_USER_CANCEL ->
                Toast.makeText(callback.activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
            BaseResp.ErrCode.ERR_OK -> {
                callback.activity.isDisableQRCode = true
                callback.activity.showReShareView()
                callback.activity.isSenddingToOpenPlatform = true
                Toast.makeText(callback.activity, R.string.share_success, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Every errCode other than cancel or OK falls here and is reported as a failure.
                Toast.makeText(callback.activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
