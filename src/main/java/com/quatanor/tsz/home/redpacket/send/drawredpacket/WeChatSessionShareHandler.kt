/*
 * Shares a ShareModel to a WeChat chat when a message reaches this Handler callback. The WeChat
 * response code decides the result: user cancel shows a toast, success calls
 * activity.successShare, and any other code shows a failure toast. msg.obj must be a ShareModel,
 * and the message's what code is ignored.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler
import android.os.Message
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.wxapi.WXShareHelper
import com.tencent.mm.sdk.modelbase.BaseResp
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

internal class WeChatSessionShareHandler(private val activity: PreviewDrawRedPacketActivity) : Handler.Callback {

    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        // Scene 0 selects a chat, unlike 1 used for the timeline handler.
        WXShareHelper.getInstance().sendToWX(model.shareUrl, model.title, model.content, SendMessageToWX.Req.WXSceneSession, model.thumb, object : WXShareHelper.OnWXShareResponseListener {

            override fun onWXShareResponse(resp: BaseResp) {
                when (resp.errCode) {
                    BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(activity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                    BaseResp.ErrCode.ERR_OK -> activity.successShare()
                    else -> Toast.makeText(activity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                }
            }
        })
        // Returning true tells the Handler that the message was consumed.
        return true
    }
}
