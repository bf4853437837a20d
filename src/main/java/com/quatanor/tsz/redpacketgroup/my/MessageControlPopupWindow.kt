/*
 * Full-screen popup that offers copy, cancel, delete and resend actions for a chat message, grown
 * out of the tapped message with scale and fade animations. show() picks which actions and divider
 * lines are visible from the message type, send status and age, then animates in only if the popup
 * is not already showing. calcStartXY stores a pivot in startX and startY that both the show and
 * close animations scale around, so it must run before the first animation. Every click, including
 * the background and the back key, goes through close(), which dismisses only after the 200 ms
 * exit animation ends; the chosen action is forwarded to the optional listener.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.PopupWindow
import com.quatanor.tsz.R
import com.quatanor.tsz.application.TszApplication
import java.text.SimpleDateFormat
import java.util.Locale

class MessageControlPopupWindow(context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    /**
     * createTime passed to show() must be in this pattern, because it is parsed to measure the
     * message's age.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    private val context: Context
    internal val bgView: View
    private val ctView: View
    private val bgShowAnimation: Animation
    private val bgHideAnimation: Animation

    private val copyView: View
    private val cancelView: View
    private val deleteView: View
    private val resendView: View

    /**
     * Screen pixel pivot shared by the enter and exit scale animations; it is set only by
     * calcStartXY.
     */
    private var startX: Int = 0
    private var startY: Int = 0

    private var listener: OnClickListener? = null

    private val line1: View
    private val line2: View
    private val line3: View

    init {
        this.context = context
        this.width = WindowManager.LayoutParams.MATCH_PARENT
        this.height = WindowManager.LayoutParams.MATCH_PARENT
        // Being focusable lets the content view receive key events, which the back-key listener
        // below depends on.
        this.isFocusable = true
        this.animationStyle = 0
        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_message_control, null)
        this.contentView = contentView
        this.setClippingEnabled(false)
        contentView.isFocusableInTouchMode = true
        contentView.isFocusable = true
        // Only the release of the back key is handled, so the press and the release do not both
        // trigger close(); every other key is passed on by returning false.
        contentView.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
                return@OnKeyListener false
            }
            close()
            true
        })
        // On API 19 and later the height is set to the full display height in pixels instead of
        // MATCH_PARENT, and clipping is off so the popup can cover the whole screen.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            this.height = context.resources.displayMetrics.heightPixels
        }
        bgView = contentView.findViewById(R.id.bg)
        bgView.setOnClickListener(this)
        ctView = contentView.findViewById(R.id.content_view)

        bgShowAnimation = AlphaAnimation(0f, 1f)
        bgShowAnimation.duration = 200
        bgShowAnimation.interpolator = AccelerateInterpolator()
        bgHideAnimation = AlphaAnimation(1f, 0f)
        bgHideAnimation.duration = 200
        bgHideAnimation.interpolator = AccelerateInterpolator()

        copyView = contentView.findViewById(R.id.copy)
        copyView.setOnClickListener(this)
        cancelView = contentView.findViewById(R.id.cancel)
        cancelView.setOnClickListener(this)
        deleteView = contentView.findViewById(R.id.delete)
        deleteView.setOnClickListener(this)
        resendView = contentView.findViewById(R.id.resend)
        resendView.setOnClickListener(this)

        line1 = contentView.findViewById(R.id.line1)
        line2 = contentView.findViewById(R.id.line2)
        line3 = contentView.findViewById(R.id.line3)
    }

    fun show(targetView: View, messageType: MessageType, createTime: String, sendStatus: Int) {
        // A sendStatus of 2 offers resend and never cancel. For image messages copy is hidden as
        // well, so resend becomes the top item and gets the top-rounded background.
        if (sendStatus == 2) {
            // 发送失败
            resendView.visibility = View.VISIBLE
            line3.visibility = View.VISIBLE

            cancelView.visibility = View.GONE
            line2.visibility = View.GONE

            when (messageType) {
                MessageType.TYPE_TEXT_MESSAGE -> {
                    copyView.visibility = View.VISIBLE
                    line1.visibility = View.VISIBLE
                }
                MessageType.TYPE_IMAGE_MESSAGE -> {
                    copyView.visibility = View.GONE
                    line1.visibility = View.GONE
                    resendView.setBackgroundResource(R.drawable.list_item_top_round_selector)
                }
            }
        } else {
            // 消息已经发送
            resendView.visibility = View.GONE
            line3.visibility = View.GONE

            // Without copy, cancel becomes the first item and takes the top-rounded background;
            // with copy above it, it uses the plain item background.
            when (messageType) {
                MessageType.TYPE_TEXT_MESSAGE -> {
                    copyView.visibility = View.VISIBLE
                    line1.visibility = View.VISIBLE
                    cancelView.setBackgroundResource(R.drawable.list_item_selector)
                }
                MessageType.TYPE_IMAGE_MESSAGE -> {
                    copyView.visibility = View.GONE
                    line1.visibility = View.GONE
                    cancelView.setBackgroundResource(R.drawable.list_item_top_round_selector)
                }
            }

            // Age is the current time minus createTime in milliseconds, and cancel is offered only
            // up to 1000 * 60 * 2 = 120000 ms. For example, a message created 3 minutes ago gives
            // 180000 > 120000, so cancel and its line are hidden.
            if (System.currentTimeMillis() - format.parse(createTime).time > 1000 * 60 * 2) {
                // 时间已过两分钟
                cancelView.visibility = View.GONE
                line2.visibility = View.GONE
            } else {
                cancelView.visibility = View.VISIBLE
                line2.visibility = View.VISIBLE
            }

            // Delete is rounded only at the bottom when another item sits above it; if it is the
            // only item, it is rounded all round.
            if (cancelView.visibility == View.VISIBLE || copyView.visibility == View.VISIBLE) {
                deleteView.setBackgroundResource(R.drawable.list_item_bottom_round_selector)
            } else {
                deleteView.setBackgroundResource(R.drawable.list_item_round_selector)
            }
        }

        // When the popup is already showing, a repeat call only refreshes which items are visible
        // and does not replay the enter animation.
        if (!this.isShowing) {
            contentView.visibility = View.VISIBLE
            this.showAtLocation(ctView, 0, 0, 0)
            // The pivot must be computed before the scale animation below is built, because that
            // animation reads startX and startY.
            calcStartXY(targetView)
            bgView.startAnimation(bgShowAnimation)
            bgView.visibility = View.VISIBLE
            val animationSet = AnimationSet(true)
            animationSet.duration = 200
            animationSet.interpolator = AccelerateInterpolator()
            animationSet.addAnimation(ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, startX.toFloat(),
                    Animation.ABSOLUTE, startY.toFloat()))
            animationSet.addAnimation(AlphaAnimation(0.5f, 1f))
            ctView.startAnimation(animationSet)
            ctView.visibility = View.VISIBLE
        }
    }

    fun close() {
        // Runs the reverse of the enter animation around the same pivot, shrinking to zero and
        // fading to half alpha.
        bgView.startAnimation(bgHideAnimation)
        val animationSet = AnimationSet(true)
        animationSet.duration = 200
        animationSet.interpolator = AccelerateInterpolator()
        animationSet.addAnimation(ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, startX.toFloat(), Animation.ABSOLUTE, startY.toFloat()))
        animationSet.addAnimation(AlphaAnimation(1f, 0.5f))
        animationSet.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                bgView.visibility = View.GONE
                contentView.visibility = View.GONE
                // Dismiss is posted so it runs after this animation callback returns, not from
                // inside it.
                Handler().post { this@MessageControlPopupWindow.dismiss() }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        ctView.startAnimation(animationSet)
    }

    private fun calcStartXY(targetView: View) {
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)
        // The pivot x is the target's horizontal centre on screen, moved left by margin_max_size.
        startX = location[0] + targetView.width / 2 - context.resources
                .getDimensionPixelSize(R.dimen.margin_max_size)
        val screenHeight = context.resources.displayMetrics.heightPixels

        // The content's y offset is half of the screen height left after two max margins, four
        // large margins and two large text sizes. For example, with a screen of 1920 and values of
        // 40, 20 and 30 that is (1920 - (80 + 80 + 60)) / 2 = 850; a target at y 1000 then gives
        // startY 150.
        val mPopHeight = (screenHeight - (contentView.resources
                .getDimensionPixelSize(R.dimen.margin_max_size) * 2 + contentView
                .resources.getDimensionPixelSize(R.dimen.margin_large_size) * 4 + context
                .resources.getDimensionPixelSize(R.dimen.text_large_size) * 2)) / 2
        startY = location[1] - mPopHeight
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        // Every tap closes the popup first, so a tap on the background, which matches no id below,
        // only closes it.
        this.close()
        when (v.id) {
            R.id.copy -> if (listener != null) {
                listener!!.onClick(Button.BUTTON_COPY)
            }
            R.id.delete -> if (listener != null) {
                listener!!.onClick(Button.BUTTON_DELETE)
            }
            R.id.resend -> if (listener != null) {
                listener!!.onClick(Button.BUTTON_RESEND)
            }
            R.id.cancel -> if (listener != null) {
                listener!!.onClick(Button.BUTTON_CANCEL)
            }
        }
    }

    interface OnClickListener {
        fun onClick(button: Button)
    }

    enum class MessageType {
        TYPE_TEXT_MESSAGE, TYPE_IMAGE_MESSAGE
    }

    enum class Button {
        BUTTON_DELETE, BUTTON_COPY, BUTTON_CANCEL, BUTTON_RESEND
    }
}
