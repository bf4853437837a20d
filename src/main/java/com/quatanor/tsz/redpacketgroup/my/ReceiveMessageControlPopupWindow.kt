/*
 * Shows a full-screen popup menu of actions for a message, with a fading background and a panel
 * that scales open from a point near the pressed message. show chooses which buttons and divider
 * lines are visible from the message type and send status. It then computes that point with
 * calcStartXY and starts the opening animations. close plays the reverse around the same stored
 * point and dismisses the window once it ends. Back and every tap go through close, and button
 * taps are reported to the registered listener as a Button value.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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

class ReceiveMessageControlPopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    private val bgShowAnimation: AlphaAnimation
    private val bgHideAnimation: AlphaAnimation
    internal val bgView: View
    private val ctView: View
    private val copyView: View
    private val deleteView: View
    private val reportView: View
    private val resendView: View
    private val line2: View
    private val line3: View
    private val line4: View
    private var startX: Int = 0
    private var startY: Int = 0

    /**
     * createTime must match this pattern or parse throws a ParseException; it is read in the
     * device's default time zone.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)

    enum class MessageType {
        TYPE_TEXT_MESSAGE,
        TYPE_IMAGE_MESSAGE
    }

    enum class Button {
        BUTTON_DELETE, BUTTON_COPY, BUTTON_CANCEL, BUTTON_RESEND, BUTTON_COMLAIN, BUTTON_REPORT
    }

    interface OnClickListener {
        fun onClick(button: Button)
    }

    private var listener: OnClickListener? = null

    init {

        // The window fills the screen so bgView can cover everything behind the menu and take taps
        // outside it.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        // Focus lets the content view receive key events, so Back runs the animated close instead
        // of an instant dismiss.
        setFocusable(true)
        setAnimationStyle(0)

        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_receive_message_control, null)
        this.setContentView(contentView)

        setClippingEnabled(false)
        contentView.setFocusableInTouchMode(true)
        contentView.setFocusable(true)
        contentView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {

                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    close()
                    return true
                }
                return false
            }
        })

        // On KitKat and newer an explicit pixel height equal to the display height replaces
        // MATCH_PARENT.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            val displayMetrics = context.getResources().getDisplayMetrics()
            setHeight(displayMetrics.heightPixels)
        }

        bgView = contentView.findViewById(R.id.bg)
        bgView.setOnClickListener(this)
        ctView = contentView.findViewById(R.id.content_view)

        bgShowAnimation = AlphaAnimation(0f, 1f)
        bgShowAnimation.setDuration(200)
        bgShowAnimation.setInterpolator(AccelerateInterpolator())

        bgHideAnimation = AlphaAnimation(1f, 0f)
        bgHideAnimation.setDuration(200)
        bgHideAnimation.setInterpolator(AccelerateInterpolator())

        copyView = contentView.findViewById(R.id.copy)
        copyView.setOnClickListener(this)

        deleteView = contentView.findViewById(R.id.delete)
        deleteView.setOnClickListener(this)

        resendView = contentView.findViewById(R.id.resend)
        resendView.setOnClickListener(this)

        reportView = contentView.findViewById(R.id.report)
        reportView.setOnClickListener(this)

        line2 = contentView.findViewById(R.id.line2)
        line3 = contentView.findViewById(R.id.line3)
        line4 = contentView.findViewById(R.id.line4)

    }

    fun show(targetView: View, messageType: ReceiveMessageControlPopupWindow.MessageType, createTime: String, sendStatus: Int) {
        // For statuses other than 2, line2 is hidden and line3 shown. Text messages show copy,
        // delete and report with top, middle and bottom rounded backgrounds. Image messages drop
        // copy, so delete takes the top-rounded background.
        if (sendStatus != 2) {
            resendView.setVisibility(View.GONE)
            line3.setVisibility(View.VISIBLE)
            line2.setVisibility(View.GONE)

            when (messageType) {
                ReceiveMessageControlPopupWindow.MessageType.TYPE_TEXT_MESSAGE -> {
                    copyView.setVisibility(View.VISIBLE)
                    deleteView.setVisibility(View.VISIBLE)
                    reportView.setVisibility(View.VISIBLE)
                    line4.setVisibility(View.VISIBLE)

                    copyView.setBackgroundResource(R.drawable.list_item_top_round_selector)
                    deleteView.setBackgroundResource(R.drawable.list_item_selector)
                    reportView.setBackgroundResource(R.drawable.list_item_bottom_round_selector)
                }

                ReceiveMessageControlPopupWindow.MessageType.TYPE_IMAGE_MESSAGE -> {
                    copyView.setVisibility(View.GONE)
                    deleteView.setVisibility(View.VISIBLE)
                    reportView.setVisibility(View.VISIBLE)
                    line4.setVisibility(View.VISIBLE)
                    deleteView.setBackgroundResource(R.drawable.list_item_top_round_selector)
                    reportView.setBackgroundResource(R.drawable.list_item_bottom_round_selector)
                }
            }
        } else {
            // With status 2, only copy, resend and line3 are set here; delete, report, line2 and
            // line4 keep the visibility that an earlier call or the layout gave them.
            resendView.setVisibility(View.GONE)
            line3.setVisibility(View.GONE)

            when (messageType) {
                ReceiveMessageControlPopupWindow.MessageType.TYPE_TEXT_MESSAGE -> {
                    copyView.setVisibility(View.VISIBLE)
                }

                ReceiveMessageControlPopupWindow.MessageType.TYPE_IMAGE_MESSAGE -> {
                    copyView.setVisibility(View.GONE)
                }
            }

            // line3 stays visible only for messages created within the last two minutes
            val createMillis = format.parse(createTime).getTime()
            val systemMillis = System.currentTimeMillis()
            // For example, a message created 3 minutes ago gives 180000 > 120000 ms, so line3 is
            // hidden.
            if (systemMillis - createMillis > 2 * 60 * 1000) {
                line3.setVisibility(View.GONE)
            } else {
                line3.setVisibility(View.VISIBLE)
            }

        }

        // If the popup is already showing, a second call only updates the buttons; the pivot and
        // animations are not redone.
        if (!isShowing()) {
            contentView.setVisibility(View.VISIBLE)
            showAtLocation(ctView, Gravity.NO_GRAVITY, 0, 0)
            // calcStartXY must run before either animation, because both open and close scale
            // around startX and startY.
            calcStartXY(targetView)
            bgView.startAnimation(bgShowAnimation)
            bgView.setVisibility(View.VISIBLE)

            val animationSet = AnimationSet(true)
            animationSet.setDuration(200)
            animationSet.setInterpolator(AccelerateInterpolator())

            // Scales from 0 to full size around an absolute pivot in ctView's pixel coordinates
            // while fading from half to full opacity; both run for 200 ms as one set.
            animationSet.addAnimation(ScaleAnimation(0f, 1f, 0f, 1f, Animation.ABSOLUTE, startX.toFloat(), Animation.ABSOLUTE, startY.toFloat()))
            animationSet.addAnimation(AlphaAnimation(0.5f, 1f))

            ctView.startAnimation(animationSet)
            ctView.setVisibility(View.VISIBLE)
        }
    }

    fun close() {

        bgView.startAnimation(bgHideAnimation)

        val animationSet = AnimationSet(true)
        animationSet.setDuration(200)
        animationSet.setInterpolator(AccelerateInterpolator())

        // Mirrors the opening animation around the same pivot, so close depends on show having set
        // startX and startY.
        animationSet.addAnimation(ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, startX.toFloat(), Animation.ABSOLUTE, startY.toFloat()))
        animationSet.addAnimation(AlphaAnimation(1f, 0.5f))
        animationSet.setAnimationListener(object : Animation.AnimationListener {

            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                bgView.setVisibility(View.GONE)
                // contentView here is the popup's inflated root; it is hidden so nothing reappears
                // before the window is dismissed.
                contentView.setVisibility(View.GONE)
                // dismiss is posted to the current thread's looper so it runs after this animation
                // callback returns; Handler() needs that thread to have a looper.
                Handler().post(object : Runnable {
                    override fun run() {
                        dismiss()
                    }
                })
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        ctView.startAnimation(animationSet)
    }

    private fun calcStartXY(targetView: View) {
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)

        // Horizontal centre of the target minus margin_max_size; e.g. left 100, width 400 and
        // margin 30 give 100 + 200 - 30 = 270.
        startX = location[0] + targetView.getWidth() / 2 - context.getResources().getDimensionPixelSize(R.dimen.margin_max_size)
        val displayMetrics = context.getResources().getDisplayMetrics()
        // Half of the screen height left after two max margins, four large margins and two large
        // text sizes. For example, 1920, 30, 20 and 40 give (1920 - 60 - 80 - 80) / 2 = 850, so
        // the pivot sits 850 pixels above the target's top.
        val childHeight = ((displayMetrics.heightPixels - 2 * contentView.getResources().getDimensionPixelSize(R.dimen.margin_max_size) - 4 * contentView
                .getResources().getDimensionPixelSize(R.dimen.margin_large_size)) - 2 * context.getResources().getDimensionPixelSize(R.dimen.text_large_size)) / 2
        startY = location[1] - childHeight
    }

    fun setOnClickListener(listener: ReceiveMessageControlPopupWindow.OnClickListener) {
        this.listener = listener
    }

    /**
     * Every tap closes the menu first, then maps the view id to a Button. The background matches
     * no branch, so tapping it only closes the menu, and with no listener set nothing is reported.
     */
    override fun onClick(v: View) {
        close()
        when (v.getId()) {
            R.id.cancel -> if (listener != null) {
                listener!!.onClick(ReceiveMessageControlPopupWindow.Button.BUTTON_CANCEL)
            }

            R.id.delete -> if (listener != null) {
                listener!!.onClick(ReceiveMessageControlPopupWindow.Button.BUTTON_DELETE)
            }

            R.id.copy -> if (listener != null) {
                listener!!.onClick(ReceiveMessageControlPopupWindow.Button.BUTTON_COPY)
            }

            R.id.report -> if (listener != null) {
                listener!!.onClick(ReceiveMessageControlPopupWindow.Button.BUTTON_REPORT)
            }
        }
    }
}
