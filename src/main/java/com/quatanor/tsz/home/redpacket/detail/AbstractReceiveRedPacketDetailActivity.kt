/*
 * Shows the detail screen for a received red packet: it fills in the group logo, group name, brand
 * text and amount read from the launching intent, and leaves the bottom area to subclasses. The
 * intent check stores the extras in fields that onCreate and initView then read, so that check has
 * to have run before onCreate lays out the screen. Closing always plays a slide-out-to-top
 * animation and broadcasts ACTION_CLOSE so that other components can react.
 */
package com.quatanor.tsz.home.redpacket.detail

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

abstract class AbstractReceiveRedPacketDetailActivity : BaseActivity() {
    companion object {
        val PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo"
        val PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName"
        val PARAM_BRAND_CONTENT_STRING = "brandContent"
        val PARAM_RED_PACKET_AMOUNT_DOUBLE = "redPacketAmount"
        val PARAM_RED_SUM_AMOUNT_DOUBLE = "redSumAmount"

        val ACTION_CLOSE = "com.quatanor.tsz.redpacket.receiveDetail/close"
    }

    /**
     * Set only by checkIntent, where a missing extra becomes an empty string or 0.0 rather than
     * staying null.
     */
    private var redPacketGroupLogo: String? = null
    private var redPacketGroupName: String? = null
    private var brandContent: String? = null
    private var redPacketAmount: Double? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super<BaseActivity>.onCreate(savedInstanceState)

        setContentView(R.layout.activity_receive_red_packet_detail)
        setTitle(brandContent)
        initView()

        (findViewById<FrameLayout>(R.id.bottom_bar)).addView(
                onCreateContentLayout() ?: FrameLayout(this),
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Subclasses build the view placed in the bottom bar, filling it in both directions; returning
     * null puts an empty FrameLayout there, so the bar stays blank.
     */
    abstract fun onCreateContentLayout(): View?

    private fun initView() {
        setBackButtonEnabled(false)

        val closeView = ImageView(this)
        closeView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        val padding = getResources().getDimensionPixelSize(R.dimen.margin_size)
        // The right padding is twice the others, which gives the close icon extra room away from
        // the screen edge.
        closeView.setPadding(padding, padding, 2 * padding, padding)
        closeView.setImageResource(R.mipmap.close)
        closeView.setBackgroundResource(R.drawable.lollipop_button_selector)
        closeView.setClickable(true)
        closeView.setOnClickListener({ onBackButtonClicked(it) })
        val closeViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        getBaseActionBar().addView(closeView, closeViewParams)

        val logoView = findViewById<ImageView>(R.id.logo)
        // Center the logo vertically on the bottom edge of the cover
        logoView.post() {
            val logoViewParams = logoView.getLayoutParams() as RelativeLayout.LayoutParams
            logoViewParams.topMargin = findViewById<View>(R.id.cover).getHeight() - logoView.getHeight() / 2
            logoView.setLayoutParams(logoViewParams)
        }
        MediaUtil.displayImage(redPacketGroupLogo, logoView)
        (findViewById<TextView>(R.id.red_packet_group_name)).setText(redPacketGroupName)
        (findViewById<TextView>(R.id.brand_content)).setText(getString(R.string.receive_red_packet_hint2, brandContent))

        (findViewById<TextView>(R.id.amount)).setText(TextFormat.formatMoney(redPacketAmount ?: 0.0))
    }

    override fun finish() {
        super.finish()

        // The exit animation is set after super.finish() so that it replaces the default
        // transition.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_top)
        // The broadcast goes out on every call to finish, including the one made by the close
        // button through onBackButtonClicked.
        sendBroadcast(Intent(ACTION_CLOSE))
    }

    override fun checkIntent(intent: Intent?): Boolean {
        redPacketGroupLogo = intent?.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING) ?: ""
        redPacketGroupName = intent?.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING) ?: ""
        brandContent = intent?.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
        redPacketAmount = intent?.getDoubleExtra(PARAM_RED_PACKET_AMOUNT_DOUBLE, 0.0) ?: 0.0
        // The launch is rejected when any string extra is missing or empty, or when the amount is
        // missing or exactly 0.0, because getDoubleExtra falls back to 0.0.
        return brandContent != "" && redPacketGroupName != "" && redPacketGroupLogo != "" && redPacketAmount != 0.0
    }
}
