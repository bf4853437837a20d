/*
 * Previews a red packet before sending by reusing the red packet detail screen. checkIntent builds
 * a detail model from the intent's content text, video URL and image list and gives it to the base
 * class. onCreateContentLayout then binds that preview data.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.model.RedPacketDetailModel

/**
 * 发红包的预览页面。
 */
public class SendRedPacketPreviewActivity : AbstractRedPacketDetailActivity() {
    companion object {
        public val PARAM_IMAGES_ARRAYLIST: String  = "images"
        public val PARAM_VIDEO_URL_STRING: String  = "videoUrl"
        public val PARAM_CONTENT_STRING: String = "content"
    }
    private var topBarShowAnimation: Animation
    init {
        // Y moves from -1.0 to 0.0 of the view's own height, so the view slides down from just
        // above its place into it.
        topBarShowAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f)
        topBarShowAnimation.setDuration(200)
        topBarShowAnimation.setStartOffset(200)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateContentLayout(): View? {
        redPreviewBindData()
        return null
    }

    override fun checkIntent(intent: Intent?): Boolean {
        redPoolId = 0
        val model = RedPacketDetailModel(null)



        // A missing image list is treated as empty.
        var list = intent?.getStringArrayListExtra(PARAM_IMAGES_ARRAYLIST) ?: ArrayList<String>()

        model.extensionSub = intent!!.getStringExtra(PARAM_CONTENT_STRING) ?: ""    // 内容
        model.videoUrl = intent.getStringExtra(PARAM_VIDEO_URL_STRING)              // 视频地址
        for (url in list) {
            model.pictures.add(RedPacketDetailModel.Picture(url))       // 图片列表
        }

        super.model = model

        // Returns true only when at least one image was passed.
        return list.size != 0
    }
}
