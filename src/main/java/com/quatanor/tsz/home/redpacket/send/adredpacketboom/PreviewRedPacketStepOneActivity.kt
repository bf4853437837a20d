/*
 * Shows the first step of an ad red packet preview, built from intent extras instead of a server
 * record. checkIntent builds a RedPacketDetailModel from the extras and returns false unless
 * images, brand content and a group name are present. onCreateContentLayout inflates the countdown
 * layout, and onAttachedToWindow queues one message per second counting down from adTime. When the
 * count reaches 0, the next button is uncovered; tapping it closes this page and opens
 * PreviewRedPacketStepTwoActivity with a fixed amount, the brand content, the group name and the
 * logo.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.model.RedPacketDetailModel

/**
 * 广告红包预览页面。
 */
class PreviewRedPacketStepOneActivity : AbstractRedPacketDetailActivity(){

    /**
     * Both are read in checkIntent and passed to step two unchanged; neither is shown on this
     * page.
     */
    private var redGroupName: String? = null
    private var brandLogo: String? = null
    /**
     * Assigned in onCreateContentLayout and written to by the countdown handler, so the layout
     * must be created before the first message arrives.
     */
    private var nextView: TextView? = null
    /**
     * The countdown handler, kept so its pending messages can be removed when the page is
     * destroyed.
     */
    private var countdownHandler: Handler? = null

    /**
     * Moves a view from one of its own heights above its place down to its place, over 200 ms
     * after a 200 ms delay.
     */
    private var topBarShowAnimation: Animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f).apply {
        duration = 200
        startOffset = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActionBar()
    }


    /**
     * Hides the base action bar title and puts a centred two-line title in its place: "preview"
     * over a smaller hint, both in white.
     */
    private fun initActionBar() {
        val actionBar = (findViewById<View>(R.id.action_bar) as RelativeLayout).apply {
            findViewById<View>(R.id.title).visibility = View.GONE
        }
        val titleLayout = RelativeLayout(this).apply {
            gravity = Gravity.CENTER
        }
        val textView = TextView(this).apply {
            setText(R.string.preview)
            textSize = 16f
            setTextColor(ContextCompat.getColor(this@PreviewRedPacketStepOneActivity, R.color.color_white))
            // The id lets the hint's BELOW rule find this view inside titleLayout.
            id = R.id.first_title
        }
        titleLayout.addView(textView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        })

        TextView(this).apply {
            setText(R.string.preview_hint)
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@PreviewRedPacketStepOneActivity, R.color.color_white))
        }.run {
            titleLayout.addView(this, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.BELOW, R.id.first_title)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            })
        }
        actionBar.addView(titleLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
    }

    override fun onCreateContentLayout(): View? {
        val rootView = LayoutInflater.from(this).inflate(R.layout.preview_red_packet_countdown_layout, null)
        nextView = (rootView.findViewById<View>(R.id.next) as TextView).apply {
            // 按屏幕宽度缩放按钮宽度（以 1080 宽为基准 500）
            val lp = layoutParams
            // Scales the button width to the screen, with 500 px at 1080 px wide; a 720 px screen
            // gives 720 / 1080 * 500 = 333.
            lp.width = (resources.displayMetrics.widthPixels.toDouble() / 1080f * 500).toInt()
            layoutParams = lp

            // Finishes this page before starting step two, so Back from step two skips this step.
            setOnClickListener({
                //点击的时候直接结束当前Activity
                finish()
                // 页面跳转的时候在第二级页面里。显示的是二级页面的内容
                startActivity(Intent(this@PreviewRedPacketStepOneActivity, PreviewRedPacketStepTwoActivity::class.java).apply {
                    //第一级的广告拆红包直接模拟一次拆红包的击事件
                    putExtra(AbstractReceiveRedPacketDetailActivity.PARAM_RED_PACKET_AMOUNT_DOUBLE,0.96)
                    // model is always set by checkIntent, so the non-null assertion holds once the
                    // intent has passed its check.
                    putExtra(AbstractReceiveRedPacketDetailActivity.PARAM_BRAND_CONTENT_STRING,model!!.brandContent)
                    putExtra(AbstractReceiveRedPacketDetailActivity.PARAM_RED_PACKET_GROUP_NAME_STRING, redGroupName)
                    putExtra(AbstractReceiveRedPacketDetailActivity.PARAM_RED_PACKET_GROUP_LOGO_STRING, brandLogo)
                })
                // Called right after startActivity so that step two slides in from the bottom.
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation)
            })
        }
        bindData()
        return rootView
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each message's what field is the number of seconds left. 0 changes the label to the
        // receive text and hides the next_disable cover; any other value shows it in the countdown
        // text.
        val handler = Handler(Handler.Callback {
            when (it.what) {
                0 -> {
                    nextView!!.text = getString(R.string.receive_red_envelope)
                    findViewById<View>(R.id.next_disable).visibility = View.GONE
                }
                else -> nextView!!.text = getString(R.string.preview_count_down, it.what)
            }
            true
        })
        // 倒计时：每秒发送一次剩余秒数
        for (i in (model?.adTime ?: 5) downTo 0) {
            // Message i is sent (adTime − i) seconds from now. With adTime 5, message 5 arrives at
            // 0 ms, 4 at 1000 ms, and so on, and 0 at 5000 ms.
            handler.sendEmptyMessageDelayed(i, ((model?.adTime ?: 5).toLong() - i) * 1000)
        }
        countdownHandler = handler
    }

    override fun onDestroy() {
        countdownHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // The preview has no pool, so redPoolId is fixed at 0.
        redPoolId = 0
        brandLogo = intent?.getStringExtra(PARAM_BRAND_LOGO_STRING) ?: ""
        redGroupName = intent?.getStringExtra(PARAM_RED_GROUP_NAME_STRING) ?: ""
        // 传输的是一个完整红包的
        val model = RedPacketDetailModel(null).apply {
            brandContent = intent?.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
            extensionSub = intent?.getStringExtra(PARAM_CONTENT_STRING) ?: ""
            extensionUrl = intent?.getStringExtra(PARAM_LINK_STRING) ?: ""
            // adTime falls back to 5 seconds when the extra or the intent is missing.
            adTime = intent?.getIntExtra(PARAM_AD_TIME_INTEGER, 5) ?: 5
        }
        // Each image string becomes one Picture; a missing list gives no pictures.
        val list: ArrayList<String> = intent?.getStringArrayListExtra(PARAM_IMAGES_ARRAYLIST) ?: arrayListOf()
        for (s in list) {
            model.pictures.add(RedPacketDetailModel.Picture(s))
        }
        super.model = model
        // Returns true only when there is at least one picture, brand content is non-empty and the
        // group name is non-empty. The model is still set on the base class either way.
        return model.pictures.size != 0 && model.brandContent != "" && redGroupName != ""
    }

    /**
     * Extra keys that callers must use when starting this activity.
     */
    companion object {
        val PARAM_IMAGES_ARRAYLIST: String = "images"
        val PARAM_BRAND_LOGO_STRING: String = "brandLogo"
        val PARAM_CONTENT_STRING: String = "content"
        val PARAM_LINK_STRING: String = "link"
        val PARAM_BRAND_CONTENT_STRING: String = "brandContent"
        val PARAM_RED_GROUP_NAME_STRING: String = "redGroupName"
        val PARAM_AD_TIME_INTEGER: String = "adTime"
    }
}
