/*
 * Handler callback that shares to Weibo once the share data arrives. It takes a ShareModel from
 * the message and hands its URL, title, content and thumb to WeiboShareHelper. It then reacts to
 * the asynchronous result code: OK marks the share done on the activity, cancel shows a cancelled
 * toast, and any other code shows a failure toast.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants

class WeiboShareCallback(private val listener: GoShareSelectedListener) : Handler.Callback {

    override  fun handleMessage(msg: Message):Boolean {
        // msg.obj must be a ShareModel; anything else, null included, makes the cast throw.
        val shareModel = msg.obj as ShareModel
        WeiboShareHelper.getInstance().sendToWeibo(
                shareModel.shareUrl,
                shareModel.title,
                shareModel.content,
                shareModel.thumb,
                object : WeiboShareHelper.OnWeiboShareResponseListener {
                    override fun onWeiboShareResponse(baseResponse: BaseResponse) {
                        when (baseResponse.errCode) {
                            WBConstants.ErrorCode.ERR_OK -> {
                                listener.activity.successShare()
                            }

                            WBConstants.ErrorCode.ERR_CANCEL -> Toast.makeText(listener.activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                            else -> Toast.makeText(listener.activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
        // Returns as soon as the send is started; the outcome arrives later through
        // onWeiboShareResponse.
        return true
    }

}
