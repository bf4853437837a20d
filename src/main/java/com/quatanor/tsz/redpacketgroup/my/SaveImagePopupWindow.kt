/*
 * Shows a full-screen popup with a fading background and a panel that holds save and cancel
 * actions. show fades the background in and grows the panel from its centre. close plays the
 * reverse and dismisses the window only after the panel animation ends. Taps on the background,
 * save or cancel all close the popup, save and cancel are also reported through the
 * OnClickListener, and the back key closes it too.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.os.Build
import android.os.Handler
import android.view.Gravity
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

class SaveImagePopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    enum class Button {
        BUTTON_CANCEL,
        BUTTON_SAVE
    }

    /**
     * Receives the pressed button; it is called right after close starts, before the closing
     * animation ends.
     */
    interface OnClickListener {
        fun onClick(button: Button)
    }

    val bgView: View
    private val ctView: View
    private val bgShowAnimation: Animation
    private val bgHideAnimation: Animation
    private var listener: OnClickListener? = null
    private var startX: Int = 0
    private var startY: Int = 0
    private val saveView: View

    init {
        startX = 0
        startY = 0

        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT

        // Focusable so the content view below receives the back key through its key listener.
        isFocusable = true
        animationStyle = 0

        val contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_save_image, null)
        setContentView(contentView)
        // With clipping disabled the window may extend beyond the screen area, such as under the
        // status bar.
        isClippingEnabled = false

        contentView.isFocusableInTouchMode = true
        contentView.isFocusable = true
        contentView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                // Reacts to ACTION_UP only, so one back press closes the popup once rather than on
                // both down and up.
                return if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                    close()
                    true
                } else {
                    false
                }
            }
        })

        // On KitKat and later the height becomes the full display height in pixels instead of
        // MATCH_PARENT.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            height = context.resources.displayMetrics.heightPixels
        }

        bgView = contentView.findViewById(R.id.bg)
        bgView.setOnClickListener(this)
        ctView = contentView.findViewById(R.id.content_view)
        // Background animations are built once and reused on every show and close.
        bgShowAnimation = AlphaAnimation(0f, 1f)
        bgShowAnimation.duration = 200
        bgShowAnimation.interpolator = AccelerateInterpolator()

        bgHideAnimation = AlphaAnimation(1f, 0f)
        bgHideAnimation.duration = 200
        bgHideAnimation.interpolator = AccelerateInterpolator()

        saveView = contentView.findViewById(R.id.save)
        saveView.setOnClickListener(this)
        contentView.findViewById<View>(R.id.cancel).setOnClickListener(this)
    }

    fun show() {
        // Calls made while already showing are ignored, so the enter animations are not restarted.
        if (!isShowing) {
            // Shown at 0, 0 with no gravity; ctView only supplies the window token.
            contentView.visibility = View.VISIBLE
            showAtLocation(ctView, Gravity.NO_GRAVITY, 0, 0)
            bgView.startAnimation(bgShowAnimation)
            bgView.visibility = View.VISIBLE

            // The panel grows from zero around its own centre while fading from half to full
            // opacity, both over 200 ms.
            val animationSet = AnimationSet(true)
            animationSet.duration = 200
            animationSet.interpolator = AccelerateInterpolator()
            animationSet.addAnimation(ScaleAnimation(0f, 1f, 0f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f))
            animationSet.addAnimation(AlphaAnimation(0.5f, 1f))

            ctView.startAnimation(animationSet)
            ctView.visibility = View.VISIBLE
        }
    }

    fun close() {
        bgView.startAnimation(bgHideAnimation)

        val animationSet = AnimationSet(true)
        animationSet.duration = 200
        animationSet.interpolator = AccelerateInterpolator()
        animationSet.addAnimation(ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f))
        animationSet.addAnimation(AlphaAnimation(1f, 0.5f))
        animationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {

            }

            // Views are hidden first so the panel does not snap back to full size before the
            // window goes away; dismiss is posted to run after the animation callback returns.
            override fun onAnimationEnd(animation: Animation) {
                bgView.visibility = View.GONE
                contentView.visibility = View.GONE
                Handler().post(object : Runnable {
                    override fun run() {
                        this@SaveImagePopupWindow.dismiss()
                    }
                })
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        ctView.startAnimation(animationSet)
    }

    fun setOnClickListener(listener: OnClickListener) {
        this.listener = listener
    }

    override fun onClick(v: View) {
        // Every click closes first; the background's id matches neither branch, so tapping it
        // closes without notifying the listener.
        close()
        when (v.id) {
            R.id.save -> {
                listener?.onClick(Button.BUTTON_SAVE)
            }
            R.id.cancel -> {
                listener?.onClick(Button.BUTTON_CANCEL)
            }
        }
    }
}
