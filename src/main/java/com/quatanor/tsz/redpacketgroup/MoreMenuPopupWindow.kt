/*
 * Shows a full-screen popup menu over a dimmed layout, with two entries that report a choice to a
 * listener. The constructor inflates the layout, sizes the window to the display and builds four
 * animations that are reused. show places the menu and plays the fade-in and unfold. Every exit
 * path calls hide, and the popup is dismissed only when the fade-out ends.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.PopupWindow
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.application.TszApplication

/**
 * 更多菜单PopupWindow
 */
class MoreMenuPopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    private lateinit var contentLayout: View
    private lateinit var moreView: View

    private var listener: OnMenuItemSelectedListener? = null

    /**
     * Built once in init and reused on every show and hide, so each popup runs at most one
     * animation at a time.
     */
    private val contentLayoutShowAnimation: Animation
    private val contentLayoutHideAnimation: Animation
    private val moreViewShowAniamtion: Animation
    private val moreViewHideAnimaitin: Animation

    init {
        // Zero turns off the window's own animation, leaving only the view animations.
        animationStyle = 0

        val view = LayoutInflater.from(this.context).inflate(R.layout.popupwindow_more_menu, null)
        contentView = view

        contentLayout = view.findViewById(R.id.content_layout)
        contentLayout.isFocusable = true
        contentLayout.isFocusableInTouchMode = true
        // contentLayout takes focus in show, so it receives the back key; only the key-up is
        // handled, and it starts the hide animation.
        contentLayout.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                hide()
                true
            } else {
                false
            }
        }

        // Full display size with clipping off lets the layout cover the whole screen, including
        // behind the status bar.
        width = this.context.resources.displayMetrics.widthPixels
        height = this.context.resources.displayMetrics.heightPixels
        setClippingEnabled(false)
        isFocusable = true

        moreView = view.findViewById(R.id.more_view)

        view.findViewById<View>(R.id.more_red_packet_group)
                .setOnClickListener(this)
        view.findViewById<View>(R.id.contacts)
                .setOnClickListener(this)
        // A tap on the background reaches onClick with no matching id, so it only hides the menu.
        contentLayout.setOnClickListener(this)

        contentLayoutShowAnimation = AlphaAnimation(0f, 1f)
        with(contentLayoutShowAnimation) {
            duration = 200
        }

        contentLayoutHideAnimation = AlphaAnimation(1f, 0f)
        with(contentLayoutHideAnimation) {
            duration = 200
            setAnimationListener(object : extra.view.animation.AnimationListener() {
                override fun onAnimationEnd(paramAnimation: Animation?) {
                    // Views are set to GONE before dismiss, so the next show starts from a hidden
                    // state.
                    contentLayout.visibility = View.GONE
                    moreView.visibility = View.GONE
                    dismiss()
                }
            })
        }

        // Only Y is scaled, with an absolute pivot Y of 0, so the menu unfolds downward from its
        // top edge; the pivot X has no effect.
        moreViewShowAniamtion = ScaleAnimation(1f, 1f, 0f, 1f, 0.5f, 0f)
        with(moreViewShowAniamtion) {
            duration = 200
        }

        moreViewHideAnimaitin = ScaleAnimation(1f, 1f, 1f, 0f, 0.5f, 0f)
        with(moreViewHideAnimaitin) {
            duration = 200
        }

    }

    /**
     * topMargin places the menu's top within the full-screen window.
     */
    fun show(topMargin :Int) {
        var margin = 0
        // Below KitKat the status bar height is added to the margin.
        if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            margin += TszApplication.getInstance().getStatusBarHeight()
        }

        (moreView.layoutParams as RelativeLayout.LayoutParams).topMargin = topMargin + margin
        showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, 0)
        contentLayout.startAnimation(contentLayoutShowAnimation)
        contentLayout.visibility = View.VISIBLE
        // Focus is needed so the back-key listener on contentLayout receives events.
        contentLayout.requestFocus()
        moreView.startAnimation(moreViewShowAniamtion)
        moreView.visibility = View.VISIBLE
    }

    fun setOnMenuItemSelectedListener(listener: OnMenuItemSelectedListener) {
        this.listener = listener
    }

    private fun hide() {
        contentLayout.startAnimation(contentLayoutHideAnimation)
        moreView.startAnimation(moreViewHideAnimaitin)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.more_red_packet_group -> listener?.onMenuItemSelected(MenuItem.ITEM_RED_PACKET_GROUP)
            R.id.contacts -> listener?.onMenuItemSelected(MenuItem.ITEM_CONTACTS)
        }
        // The listener is called before the hide animation starts, so a choice is reported even
        // while the menu is still fading out.
        hide()
    }

    enum class MenuItem {
        ITEM_RED_PACKET_GROUP, ITEM_CONTACTS
    }

    interface OnMenuItemSelectedListener {
        fun onMenuItemSelected(item: MenuItem)
    }

}
