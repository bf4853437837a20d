/*
 * A full-screen popup menu that fades in a backdrop and unrolls a menu panel downward from a given
 * vertical offset. show() places the panel, opens the window and starts both enter animations. A
 * tap on the contacts item or the backdrop, or a released Back key, calls hide(), which starts the
 * reverse animations. The window is dismissed only when the fade-out ends, so any listener
 * callback runs before the window closes.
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

import extra.view.animation.AnimationListener

class NoLoginMoreMenuPopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {
    private var contentLayout: View? = null
    private var moreView: View? = null
    private var listener: OnMenuItemSelectedListener? = null
    private val contentLayoutShowAnimation: Animation
    private val contentLayoutHideAnimation: Animation
    private val moreViewShowAniamtion: Animation
    private val moreViewHideAnimaitin: Animation

    init {
        // A style of 0 turns off the window's own transition, so only the view animations below
        // play.
        animationStyle = 0

        val contentView = LayoutInflater.from(this.context).inflate(R.layout.no_login_popupwindow_more_menu, null)
        setContentView(contentView)

        contentLayout = contentView.findViewById(R.id.content_layout)

        // The layout must be focusable to receive key events, and show() requests focus on it.
        contentLayout!!.isFocusable = true
        contentLayout!!.isFocusableInTouchMode = true
        contentLayout!!.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Acting only on ACTION_UP handles each Back press once, and returning true keeps
                // the window's default Back handling from dismissing it before the fade runs.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    hide()
                    return true
                }
                return false
            }
        })
        // Sizing the window to the whole display lets the backdrop catch every tap outside the
        // panel.
        width = this.context.resources.displayMetrics.widthPixels
        height = this.context.resources.displayMetrics.heightPixels

        isClippingEnabled = false
        isFocusable = true
        moreView = contentView.findViewById(R.id.more_view)

        contentView.findViewById<View>(R.id.contacts).setOnClickListener(this)
        contentLayout!!.setOnClickListener(this)

        contentLayoutShowAnimation = AlphaAnimation(0f, 1f)
        contentLayoutShowAnimation.duration = 200
        contentLayoutHideAnimation = AlphaAnimation(1f, 0f)
        contentLayoutHideAnimation.duration = 200
        // Both hide animations last 200 ms, so when this fade ends the panel has also collapsed
        // and the window can close.
        contentLayoutHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                contentLayout!!.visibility = View.GONE
                moreView!!.visibility = View.GONE
                dismiss()
            }
        })

        // The Y scale grows from 0 to 1 about pivot y = 0, so the panel grows downward from its
        // top edge.
        moreViewShowAniamtion = ScaleAnimation(1f, 1f, 0f, 1f, 0.5f, 0.0f)
        moreViewShowAniamtion.duration = 200

        moreViewHideAnimaitin = ScaleAnimation(1f, 1f, 1f, 0f, 0.5f, 0.0f)
        moreViewHideAnimaitin.duration = 200
    }

    fun show(topMargin: Int) {
        var margin = topMargin
        // Before KitKat the status bar height is not included in the passed offset
        if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            // For example, an offset of 120 px with a 50 px status bar gives a margin of 170 px.
            margin += TszApplication.getInstance().statusBarHeight
        }
        (moreView!!.layoutParams as RelativeLayout.LayoutParams).topMargin = margin
        showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, 0)
        contentLayout!!.startAnimation(contentLayoutShowAnimation)
        // The hide listener leaves these views GONE, so each show must make them visible again.
        contentLayout!!.visibility = View.VISIBLE
        contentLayout!!.requestFocus()
        moreView!!.startAnimation(moreViewShowAniamtion)
        moreView!!.visibility = View.VISIBLE
    }

    fun setOnMenuItemSelectedListener(listener: OnMenuItemSelectedListener) {
        this.listener = listener
    }

    /**
     * This only starts the animations, and dismissal waits for the fade-out's end callback.
     */
    private fun hide() {
        contentLayout!!.startAnimation(contentLayoutHideAnimation)
        moreView!!.startAnimation(moreViewHideAnimaitin)
    }

    /**
     * Every click hides the menu, and a contacts click notifies the listener first.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.contacts// 联系人
            -> if (listener != null) {
                listener!!.onMenuItemSelected(MenuItem.ITEM_CONTACTS)
            }
        }
        hide()
    }

    interface OnMenuItemSelectedListener {
        fun onMenuItemSelected(item: MenuItem)
    }

    enum class MenuItem {
        ITEM_CONTACTS
    }
}
