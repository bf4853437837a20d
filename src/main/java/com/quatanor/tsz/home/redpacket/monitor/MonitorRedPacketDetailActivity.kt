/*
 * Shows a red packet's monitor detail screen on top of the shared detail activity and adds a
 * centred resend button to its content area. checkIntent copies the QR flag, red packet type and
 * the review, group and template ids from the launching intent into fields. onCreateContentLayout
 * builds the button and hides it for QR packets. onResponse attaches the click handler only after
 * a successful detail request, and a click opens one of two send screens chosen by redType.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity
import com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom.SendFavorableCommentStepTwoActivity
import com.quatanor.tsz.model.RedPacketDetailModel

import org.json.JSONObject

/**
 * 红包监控详情界面
 */
class MonitorRedPacketDetailActivity : AbstractRedPacketDetailActivity() {

    /**
     * 红包类型
     */
    private var redType = 0
    /**
     * 重发按钮
     */
    private var resendView: TextView? = null
    /**
     * 评论Id
     */
    private var reviewId = 0
    /**
     * 模板Id
     */
    private var templateId = 0
    /**
     * 分组ID
     */
    private var groupId = 0
    /**
     * 是否二维码红包
     */
    private var isQrCodeFlag = false

    override fun onCreateContentLayout(): View? {
        val contentViewLayout = RelativeLayout(this)

        resendView = TextView(this)
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        resendView!!.setPadding(padding, padding, padding, padding)

        resendView!!.textSize = 16F
        resendView!!.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        resendView!!.gravity = Gravity.CENTER
        resendView!!.setBackgroundResource(R.drawable.red_round_button_selector)
        resendView!!.isClickable = true
        resendView!!.setText(R.string.resend)
        // isQrCodeFlag is read here, so the button is hidden only if checkIntent has already set
        // the flag; otherwise the field is still false and the button shows.
        if (!isQrCodeFlag) {
            resendView!!.visibility = View.VISIBLE
        } else {
            resendView!!.visibility = View.GONE
        }
        // Width scales 500 px against a 1080 px-wide screen, so a 720 px screen gives 720 / 1080 ×
        // 500 = 333.3, truncated to 333 px.
        val layoutParams = RelativeLayout.LayoutParams(
                (resources.displayMetrics.widthPixels / 1080.0 * 500.0).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        contentViewLayout.addView(resendView, layoutParams)

        return contentViewLayout
    }

    public override fun onResponse(jsonObject: JSONObject, requestCode: Int) {
        super.onResponse(jsonObject, requestCode)
        // Until a successful detail response arrives, the button is clickable but has no listener,
        // so taps do nothing.
        if (requestCode == GET_RED_PACKET_DETAIL_REQUEST_CODE) {
            if (jsonObject.optBoolean("success", false)) {
                // The lambda captures this response, and each later successful response replaces
                // the listener. The model is built from the "data" object only when the button is
                // tapped.
                resendView!!.setOnClickListener {
                    resend(RedPacketDetailModel(jsonObject.optJSONObject("data")))
                }
            }
        }
    }

    /**
     * Only redType 34 and 39 open a screen. Any other value, including the default 0, makes a tap
     * do nothing.
     */
    private fun resend(redPacketDetailModel: RedPacketDetailModel) {
        // 按红包类型进入对应的重发界面
        if (redType == 34) {
            // This branch uses the batch id from the response, while the 39 branch uses only the
            // ids taken from the intent.
            startActivity(Intent(this, SendRedPacketStepTwoActivity::class.java)
                    .putExtra(SendRedPacketStepTwoActivity.PARAM_DOOR_INTEGER, 2)
                    .putExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, redPacketDetailModel.batchId))
        } else if (redType == 39) {
            // 评论红包重发
            startActivity(Intent(this, SendFavorableCommentStepTwoActivity::class.java)
                    .putExtra(SendFavorableCommentStepTwoActivity.PARAM_REVIEW_ID_INTEGER, reviewId)
                    .putExtra(SendFavorableCommentStepTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra(SendFavorableCommentStepTwoActivity.PARAM_TEMPLATE_ID_INTEGER, templateId))
        }
    }

    override fun checkIntent(intent: Intent?): Boolean {
        super.checkIntent(intent)
        // A null intent or a missing extra leaves each field at false or 0. getIntExtra and
        // getBooleanExtra also return the default when an extra is stored under another type.
        isQrCodeFlag = intent?.getBooleanExtra(IS_QR_CODE_RED_PACKET_BOOLEAN, false) ?: false
        redType = intent?.getIntExtra(PARAM_RED_TYPE_INTEGER, 0) ?: 0
        templateId = intent?.getIntExtra(PARAM_TEMPLATE_ID_INTEGER, 0) ?: 0
        reviewId = intent?.getIntExtra(PARAM_REVIEW_ID_INTEGER, 0) ?: 0
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        // Returns true whatever the parent's check returned.
        return true
    }

    /**
     * These are the extra keys checkIntent reads, so a launcher must put values under these names
     * with the matching Int or Boolean type.
     */
    companion object {
        /**
         * 二维码红包标识
         */
        const val IS_QR_CODE_RED_PACKET_BOOLEAN = "isQrCodeFlag"
        /**
         * 红包类型
         */
        const val PARAM_RED_TYPE_INTEGER = "redType"
        /**
         * 分组ID
         */
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        /**
         * 评论Id
         */
        const val PARAM_REVIEW_ID_INTEGER = "reviewId"
        /**
         * 模板Id
         */
        const val PARAM_TEMPLATE_ID_INTEGER = "templateId"
    }
}
