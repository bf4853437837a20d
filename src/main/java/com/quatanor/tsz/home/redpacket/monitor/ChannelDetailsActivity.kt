/*
 * Shows a small overlay that breaks down per-channel counts (QQ, Weibo, Weixin, app) for a sent
 * red packet, either as receivers or as browse views, depending on the Type passed in. checkIntent
 * reads the type, the map of UserDeedCountModel values and a start Y position. onCreate binds the
 * views and writes the text. onAttachedToWindow then positions the panel at that Y, unfolds it and
 * installs the listener that finishes the activity. Tapping the background or pressing back plays
 * the fold-up animation, and the activity only closes when that animation ends.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.UserDeedCountModel

import extra.view.animation.AnimationListener

class ChannelDetailsActivity : RootActivity() {
    companion object {
        val PARAM_TYPE: String = "type"
        val PARAM_USER_DEED_MAP: String = "userDeedMap"
        val PARAM_START_Y_INTEGER: String = "startY"
    }

    private var type: Type? = null
    /**
     * Keys are compared against the UserDeedCountModel TYPE_ constants, and values are expected to
     * be UserDeedCountModel.
     */
    private var userDeedMap: Map<*, *>? = null
    private var startY: Int? = null

    private var contentLayout: View? = null
    private var receiveView: TextView? = null
    private var browserView: TextView? = null
    private var arrowView: ImageView? = null

    private var weixinCountView: TextView? = null
    private var weiboCountView: TextView? = null
    private var qqCountView: TextView? = null
    private var appCountView: TextView? = null

    /**
     * The pivot is at the horizontal centre and the top edge (0.0), so the panel unfolds downward
     * from its top and folds back up to it. Only the Y scale changes, from 0 to 1 or the reverse.
     */
    private val showAnimation: ScaleAnimation = ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
    private val hideAnimation: ScaleAnimation = ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)

    init {
        showAnimation.duration = 200
        hideAnimation.duration = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<RootActivity>.onCreate(savedInstanceState)

        val view = LayoutInflater.from(this).inflate(R.layout.activity_channel_details, null)
        setContentView(view)
        // A tap anywhere on the root starts the hide animation instead of finishing at once, so
        // the panel visibly folds away first.
        view.setOnClickListener { contentLayout!!.startAnimation(hideAnimation) }

        initView()
        initData()
    }

    private fun initView() {
        contentLayout = findViewById(R.id.content_layout)
        receiveView = findViewById<TextView>(R.id.receive)
        browserView = findViewById<TextView>(R.id.browser)
        arrowView = findViewById<ImageView>(R.id.arrow)

        weixinCountView = findViewById<TextView>(R.id.weixin_count)
        weiboCountView = findViewById<TextView>(R.id.weibo_count)
        qqCountView = findViewById<TextView>(R.id.qq_count)
        appCountView = findViewById<TextView>(R.id.app)
    }

    private fun initData() {
        // Assigned in exactly one branch, so every per-channel label uses the same format: people
        // in receive mode, times in browse mode.
        val resId: Int
        var weixinCount = 0
        var weoboCount = 0
        var qqCount = 0
        var appCount = 0

        // Any type other than TYPE_RECEIVE_RED_PACKET, which in practice means TYPE_BROWSER_AD,
        // takes the browse branch below.
        if (type == ChannelDetailsActivity.Type.TYPE_RECEIVE_RED_PACKET) {
            var count = 0
            // The total adds userNumber over every entry, including keys that are not one of the
            // four channels, while each channel count keeps only its own entry. For example, QQ 3,
            // Weixin 5 and an unknown key 2 show a total of 10, with QQ 3, Weixin 5, and Weibo and
            // app 0. A value that is not a UserDeedCountModel adds 0.
            for (type in userDeedMap?.keys ?: HashSet<Any?>()) {
                val model = userDeedMap?.get(type) as? UserDeedCountModel
                count += model?.userNumber ?: 0

                when(type) {
                    UserDeedCountModel.TYPE_QQ -> qqCount = model?.userNumber ?: 0
                    UserDeedCountModel.TYPE_WEIBO -> weoboCount = model?.userNumber ?: 0
                    UserDeedCountModel.TYPE_WEIXIN -> weixinCount = model?.userNumber ?: 0
                    UserDeedCountModel.TYPE_APP -> appCount = model?.userNumber ?: 0
                    else -> {
                    }
                }
            }

            receiveView!!.setText(getString(R.string.sent_red_packet_monitor_receive_number, count))
            arrowView!!.setImageResource(R.mipmap.channel_detail_arrow_left)
            resId = R.string._ren
        } else {
            var count = 0
            for (type in userDeedMap?.keys ?: HashSet<Any?>()) {
                val model = userDeedMap?.get(type) as? UserDeedCountModel
                count += model?.browseNumber ?: 0

                when(type) {
                    UserDeedCountModel.TYPE_QQ -> qqCount = model?.browseNumber ?: 0
                    UserDeedCountModel.TYPE_WEIBO -> weoboCount = model?.browseNumber ?: 0
                    UserDeedCountModel.TYPE_WEIXIN -> weixinCount = model?.browseNumber ?: 0
                    UserDeedCountModel.TYPE_APP -> appCount = model?.browseNumber ?: 0
                    else -> {
                    }
                }
            }

            browserView!!.setText(getString(R.string.sent_red_packet_monitor_look_number, count))
            arrowView!!.setImageResource(R.mipmap.channel_detail_arrow_right)
            resId = R.string._ci
        }

        // Channels absent from the map are still shown, with a count of 0.
        qqCountView!!.setText(getString(resId, qqCount))
        weixinCountView!!.setText(getString(resId, weixinCount))
        weiboCountView!!.setText(getString(resId, weoboCount))
        appCountView!!.setText(getString(resId, appCount))
    }

    override fun onAttachedToWindow() {
        super<RootActivity>.onAttachedToWindow()

        val contentLayoutParams = contentLayout!!.getLayoutParams() as RelativeLayout.LayoutParams
        // Places the panel's top at the Y position the caller passed in, or at 0 when none was
        // given.
        contentLayoutParams.topMargin = startY ?: 0
        contentLayout!!.setLayoutParams(contentLayoutParams)
        contentLayout!!.setVisibility(View.VISIBLE)
        contentLayout!!.startAnimation(showAnimation)

        // The listener is installed only here, so a hide started before the window is attached
        // would not finish the activity.
        hideAnimation.setAnimationListener(object: AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                finish()
            }
        })
    }

    override fun checkIntent(intent: Intent?): Boolean {
        type = intent?.getExtras()?.getSerializable(ChannelDetailsActivity.Companion.PARAM_TYPE) as? ChannelDetailsActivity.Type
        userDeedMap = intent?.getExtras()?.getSerializable(ChannelDetailsActivity.Companion.PARAM_USER_DEED_MAP) as? MutableMap<*, *>
        startY = intent?.getIntExtra(ChannelDetailsActivity.Companion.PARAM_START_Y_INTEGER, 0) ?: 0

        // Before KitKat the window does not extend under the status bar
        if (startY != 0 && TszApplication.SDK_VERSION_CODE < android.os.Build.VERSION_CODES.KITKAT) {
            // A start Y of 0 is left alone. Otherwise the status bar height is subtracted so the
            // panel lines up with the same on-screen position.
            startY = startY!! - TszApplication.getInstance().statusBarHeight
        }

        // The start Y is optional; only the type and the map must be present.
        return type != null && userDeedMap != null
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed and routed through the hide animation, whose end calls finish.
            contentLayout!!.startAnimation(hideAnimation)
            return true
        }

        return super<RootActivity>.onKeyUp(keyCode, event)
    }

    override fun finish() {
        super<RootActivity>.finish()
        // Passing zero for both animations suppresses the window transition, since the panel has
        // already folded away.
        overridePendingTransition(0, 0)
    }

    public enum class Type {
        TYPE_RECEIVE_RED_PACKET,
        TYPE_BROWSER_AD
    }
}
