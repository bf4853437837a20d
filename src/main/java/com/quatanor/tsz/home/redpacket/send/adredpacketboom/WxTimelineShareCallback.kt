/*
 * Takes the ShareModel from a Handler message and sends its URL, title, content and thumbnail to
 * the WeChat timeline (WXSceneTimeline) through WXShareHelper. Apart from that scene, it works
 * like the chat-share callback; the result goes to a WxTimelineShareResponseListener bound to this
 * callback.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import android.os.Message
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.wxapi.WXShareHelper
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

class WxTimelineShareCallback(val activity: SendRedPacketStepThreeActivity) : Handler.Callback {
    override fun handleMessage(msg: Message): Boolean {
        val model = msg.obj as ShareModel
        WXShareHelper.getInstance().sendToWX(model.shareUrl,
                model.title, model.content, SendMessageToWX.Req.WXSceneTimeline,
                model.thumb, WxTimelineShareResponseListener(this))
        return true
    }
}
