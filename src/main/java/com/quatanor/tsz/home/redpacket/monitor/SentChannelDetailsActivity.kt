/*
 * Shows one brand's red packet statistic (packets sent, users activated or ads viewed) with its
 * per-channel breakdown in a panel that scales open below a given screen position. checkIntent
 * fills type, brandModel, datas and startY from the intent extras, and initView and initData then
 * read those fields. initData picks the panel for the type, stores it in animationLayout and fills
 * its counts from the channel map. onAttachedToWindow places the content at startY and plays the
 * show animation. A tap outside or the back key plays the hide animation, and its end listener
 * finishes the activity.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.BrandModel

import extra.view.animation.AnimationListener

import java.io.Serializable

/**
 * 发出红包渠道详情
 */
class SentChannelDetailsActivity : RootActivity() {

    /**
     * Chooses which panel opens, which section gets the arrow, and how the keys of datas are
     * counted.
     */
    enum class Type {
        TYPE_USER_SEND_COUNT, TYPE_USER_DEED_COUNT, TYPE_LOOK_AD_COUNT
    }

    /**
     * Intent extra keys. The datas extra must be a HashMap, because checkIntent casts it with as?
     * and any other type leaves datas null and every count zero.
     */
    companion object {
        val PARAM_TYPE = "type"
        val PARAM_START_Y_INTEGER = "startY"
        val PARAM_BRAND_MODEL = "brandModel"
        val PARAM_DATAS_MAP = "datas"
    }

    private var type: Type? = null
    private var brandModel: BrandModel? = null
    /**
     * Keys are compared with the Int values 1 to 4, and values are parsed through
     * toString().toInt(), so a non-numeric value throws NumberFormatException.
     */
    private var datas: Map<*, *>? = null
    /**
     * Top margin in pixels for contentLayout, already reduced by the status bar height below API
     * 19.
     */
    private var startY: Int? = null

    private var contentLayout: View? = null
    private var sendCountLayout: View? = null
    private var receiveCountLayout: View? = null
    private var lookAdCountLayout: View? = null
    /**
     * Assigned only in initData. The click handlers, the back key and onAttachedToWindow all
     * animate this view, so they need initData to have run first.
     */
    private var animationLayout: View? = null
    //发出红包渠道 - 钱包发出红包数量
    private var channel1CountView: TextView? = null
    //发出红包渠道 - 平台激活用户总数
    private var channel2CountView: TextView? = null
    //用户激活行为数量 - 微信
    private var wxCountView: TextView? = null
    //用户激活行为数量 - QQ
    private var qqCountView: TextView? = null
    //用户激活行为数量 - 微博
    private var weiboCountView: TextView? = null
    //用户激活行为数量 - 官方app
    private var appCountView: TextView? = null

    /**
     * Both pivot types are 1 (Animation.RELATIVE_TO_SELF), with pivotX 0.5 and pivotY 0, so the
     * panel grows downward from its top edge.
     */
    private val showAnimation = ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0F).apply {
        duration = 200
    }
    /**
     * Reverse of showAnimation. Its listener is attached in onAttachedToWindow and ends the
     * activity.
     */
    private val hideAnimation = ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0F).apply {
        duration = 200
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val contentView = LayoutInflater.from(this).inflate(R.layout.activity_sent_channel_details, null)
        setContentView(contentView)

        // Dismisses through the hide animation instead of calling finish directly, so the panel
        // visibly collapses first.
        contentView.setOnClickListener { animationLayout!!.startAnimation(hideAnimation) }

        initView()
        initData()
    }

    /**
     * 初始化View
     */
    private fun initView() {
        contentLayout = findViewById(R.id.content_layout)
        channel1CountView = findViewById(R.id.channel_1_count)
        channel2CountView = findViewById(R.id.channel_2_count)
        sendCountLayout = findViewById(R.id.send_count_layout)
        receiveCountLayout = findViewById(R.id.receive_count_layout)
        lookAdCountLayout = findViewById(R.id.look_ad_count_layout)

        findViewById<View>(R.id.trans_layout).setOnClickListener { animationLayout!!.startAnimation(hideAnimation) }

        // A missing brandModel shows "0" for each total.
        findViewById<TextView>(R.id.sent_red_packet_count).text = getString(R.string._ge, brandModel?.countNumber ?: "0")
        findViewById<TextView>(R.id.receive_red_packet_count).text = getString(R.string._ge, brandModel?.countPersonNumber ?: "0")
        findViewById<TextView>(R.id.look_ad_count).text = getString(R.string._ci, brandModel?.browseNumber ?: "0")

        wxCountView = findViewById(R.id.wx_count)
        qqCountView = findViewById(R.id.qq_count)
        weiboCountView = findViewById(R.id.weibo_count)
        appCountView = findViewById(R.id.app_count)

        // post waits until layout has run, so sendCountLayout has a real height. Both panels get
        // the same offset, height - m - m/15; for example, height 120 and m 30 give 120 - 30 - 2 =
        // 88.
        contentLayout!!.post {
            (findViewById<View>(R.id.user_send_counts_layout).layoutParams as? RelativeLayout.LayoutParams)!!
                    .topMargin = sendCountLayout!!.height - resources.getDimensionPixelSize(R.dimen.margin_middle_size) - resources.getDimensionPixelSize(R.dimen.margin_middle_size) / 15
            (findViewById<View>(R.id.user_receive_counts_layout).layoutParams as? RelativeLayout.LayoutParams)!!
                    .topMargin = sendCountLayout!!.height - resources.getDimensionPixelSize(R.dimen.margin_middle_size) - resources.getDimensionPixelSize(R.dimen.margin_middle_size) / 15
        }
    }

    /**
     * 判断参数，初始化数据
     */
    @SuppressLint("SetTextI18n")
    private fun initData() {
        // setCompoundDrawables draws nothing until bounds are set, so the bounds are set here from
        // the drawable's minimum size.
        val drawable = ContextCompat.getDrawable(this, R.mipmap.arrow_top)!!
        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)

        if (type == Type.TYPE_USER_SEND_COUNT) {
            findViewById<View>(R.id.trans_1).visibility = View.INVISIBLE
            animationLayout = findViewById(R.id.user_send_counts_layout)
            sendCountLayout!!.findViewById<TextView>(R.id.send_count_title).setCompoundDrawables(null, null, drawable, null)

            var count1 = 0
            var count2 = 0
            // A null datas iterates an empty set, so both counts stay 0.
            for (o in datas?.keys ?: HashSet<Any>()) {
                // Keys 1 and 3 add into the first channel, key 2 alone fills the second, and key 4
                // is ignored. For example, {1:3, 2:7, 3:5} shows 8 and 7.
                if (o == 1) {
                    count1 += datas!![o].toString().toInt()
                } else if (o == 2) {
                    count2 = datas!![o].toString().toInt()
                } else if (o == 3) {
                    count1 += datas!![o].toString().toInt()
                }
            }
            channel1CountView!!.text = getString(R.string._ge, count1)
            channel2CountView!!.text = getString(R.string._ge, count2)
        } else if (type == Type.TYPE_USER_DEED_COUNT) {
            findViewById<View>(R.id.trans_2).visibility = View.INVISIBLE
            // The activation and ad-view types both animate user_receive_counts_layout. Only the
            // arrow image and the format string differ between them.
            animationLayout = findViewById(R.id.user_receive_counts_layout)
            animationLayout!!.findViewById<ImageView>(R.id.line_arrow).setImageResource(R.mipmap.user_receive_count_line_arrow)
            receiveCountLayout!!.findViewById<TextView>(R.id.receive_count_title).setCompoundDrawables(null, null, drawable, null)

            var wxCount = 0
            var qqCount = 0
            var weiboCount = 0
            var officialAppCount = 0
            for (o in datas?.keys ?: HashSet<Any>()) {
                if (o == 1) {
                    wxCount = datas!![o].toString().toInt()
                } else if (o == 2) {
                    qqCount = datas!![o].toString().toInt()
                } else if (o == 3) {
                    weiboCount = datas!![o].toString().toInt()
                } else if (o == 4) {
                    officialAppCount = datas!![o].toString().toInt()
                }
            }
            wxCountView!!.text = getString(R.string._ge, wxCount)
            qqCountView!!.text = getString(R.string._ge, qqCount)
            weiboCountView!!.text = getString(R.string._ge, weiboCount)
            appCountView!!.text = getString(R.string._ge, officialAppCount)
        } else {
            findViewById<View>(R.id.trans_3).visibility = View.INVISIBLE
            animationLayout = findViewById(R.id.user_receive_counts_layout)
            animationLayout!!.findViewById<ImageView>(R.id.line_arrow).setImageResource(R.mipmap.look_ad_count_line_arrow)
            lookAdCountLayout!!.findViewById<TextView>(R.id.look_ad_count_title).setCompoundDrawables(null, null, drawable, null)

            var wxCount = 0
            var qqCount = 0
            var weiboCount = 0
            var officialAppCount = 0
            for (o in datas?.keys ?: HashSet<Any>()) {
                if (o == 1) {
                    wxCount = datas!![o].toString().toInt()
                } else if (o == 2) {
                    qqCount = datas!![o].toString().toInt()
                } else if (o == 3) {
                    weiboCount = datas!![o].toString().toInt()
                } else if (o == 4) {
                    officialAppCount = datas!![o].toString().toInt()
                }
            }
            wxCountView!!.text = getString(R.string._ci, wxCount)
            qqCountView!!.text = getString(R.string._ci, qqCount)
            weiboCountView!!.text = getString(R.string._ci, weiboCount)
            appCountView!!.text = getString(R.string._ci, officialAppCount)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        (contentLayout!!.layoutParams as RelativeLayout.LayoutParams).topMargin = startY ?: 0
        // Assigning layoutParams back requests a new layout, so the changed margin takes effect.
        contentLayout!!.layoutParams = contentLayout!!.layoutParams

        // The show animation starts here rather than in onCreate, so it runs once the window is
        // attached.
        animationLayout!!.startAnimation(showAnimation)
        animationLayout!!.visibility = View.VISIBLE

        // When the hide animation ends, the panel is set to GONE and the activity closes.
        hideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                animationLayout!!.visibility = View.GONE
                finish()
            }
        })
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // The as? casts turn missing or mistyped extras into null instead of throwing.
        this.type = intent?.extras?.getSerializable(PARAM_TYPE) as? Type
        this.brandModel = intent?.extras?.getSerializable(PARAM_BRAND_MODEL) as? BrandModel
        this.datas = intent?.extras?.getSerializable(PARAM_DATAS_MAP) as? HashMap<*, *>
        this.startY = intent?.getIntExtra(PARAM_START_Y_INTEGER, 0) ?: 0

        // Below API 19 the status bar height is subtracted; for example, startY 300 with a 50 px
        // bar gives 250. A startY of 0 is left unchanged.
        if (this.startY != 0 && TszApplication.SDK_VERSION_CODE < android.os.Build.VERSION_CODES.KITKAT) {
            startY = startY!! - TszApplication.getInstance().statusBarHeight
        }

        // Only type is required. brandModel and datas may be absent and fall back to zeros.
        return this.type != null
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is handled on key-up and returns true so the default close does not run; the hide
        // animation's listener finishes the activity instead.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            animationLayout!!.startAnimation(hideAnimation)
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    override fun finish() {
        super.finish()
        // Turns off the window transition so that only the scale animation is seen.
        overridePendingTransition(0, 0)
    }

}
