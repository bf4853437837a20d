/*
 * Hands a queued share off to Weibo and reports the outcome on the red packet step-three screen.
 * The Message's obj must be a ShareModel, whose URL, title, content and thumb go to
 * WeiboShareHelper. The listener maps the SDK error code to the same flags, re-share view and
 * toasts that the QQ handler uses.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants

internal class ShareToOpenPlatformWeiboHandler(private val activity: SendRedPacketStepThreeActivity) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        val shareModel = msg.obj as ShareModel
        WeiboShareHelper.getInstance()
                .sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, object : WeiboShareHelper.OnWeiboShareResponseListener {
                    override fun onWeiboShareResponse(baseResponse: BaseResponse?) {
                        // baseResponse is forced non-null, so a null response from the helper
                        // throws here instead of reaching the failure toast.
                        when (baseResponse!!.errCode) {
                            WBConstants.ErrorCode.ERR_OK -> {
                                // On success the QR code is disabled before the re-share view is
                                // shown and the open-platform flag is set.
                                activity.isDisableQRCode = true
                                activity.showReShareView()
                                activity.isSenddingToOpenPlatform = true
                                Toast.makeText(activity, R.string.share_success, Toast.LENGTH_SHORT).show()
                            }
                            WBConstants.ErrorCode.ERR_CANCEL -> Toast.makeText(activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                            else -> Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        // Returning true marks the message as handled, so the Handler does not fall back to its
        // own handleMessage.
        return true
    }
}
