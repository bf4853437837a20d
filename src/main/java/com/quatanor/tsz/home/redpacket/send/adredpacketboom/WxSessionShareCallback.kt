/*
 * Takes the ShareModel from a Handler message and sends its URL, title, content and thumbnail to a
 * WeChat chat (WXSceneSession) through WXShareHelper. The result goes to a
 * WxSessionShareResponseListener bound to this callback, which uses the activity.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.wxapi.WXShareHelper
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

class WxSessionShareCallback(val activity: SendRedPacketStepThreeActivity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        WXShareHelper.getInstance().sendToWX(model.shareUrl,
            model.title, model.content, SendMessageToWX.Req.WXSceneSession,
            model.thumb, WxSessionShareResponseListener(this))
        return true
    }
}
