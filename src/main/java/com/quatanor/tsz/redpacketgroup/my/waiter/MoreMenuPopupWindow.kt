/*
 * Shows a full-screen popup with a dimmed backdrop and a drop-down panel that holds one
 * delete-waiter action. The constructor inflates the layout, sizes the window to the display and
 * builds four 200 ms animations. show() places the panel and plays the show animations. The back
 * key, a tap on the backdrop and a tap on the item all end in hide(). The window is dismissed only
 * when the backdrop's fade-out finishes.
 */
package com.quatanor.tsz.redpacketgroup.my.waiter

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

class MoreMenuPopupWindow(context: Context) : PopupWindow(context, null,0), View.OnClickListener {

    private var listener: OnMenuItemSelectedListener? = null

    enum class MenuItem{
        ITEM_DELETE_WAITER
    }

    interface OnMenuItemSelectedListener{
        fun onMenuItemSelected(item: MenuItem)
    }

    private val contentLayout: View
    private val moreView: View

    private val contentLayoutShowAnimation: Animation
    private val contentLayoutHideAnimation: Animation

    private val moreViewShowAniamtion: Animation
    private val moreViewHideAnimaitin: Animation

    init{
        // Zero turns off the window's own enter and exit animation, so only the view animations
        // started in show() and hide() are seen.
        animationStyle = 0
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_more_menu1, null)
        contentView = view

        contentLayout = view.findViewById(R.id.content_layout)
        // The backdrop must be able to take focus, because show() requests focus on it and its key
        // listener is what catches the back key.
        contentLayout.isFocusable = true
        contentLayout.isFocusableInTouchMode = true
        contentLayout.setOnKeyListener(object : View.OnKeyListener{
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Acting only on ACTION_UP handles a back press once rather than on both its down
                // and up events; returning true keeps the press from reaching the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK && event!!.action == KeyEvent.ACTION_UP){
                    hide()
                    return true
                }
                return false
            }
        })

        // Sizing the window to the whole display with clipping off lets the backdrop cover the
        // screen; focusable is needed for the window to receive the back key.
        width = context.resources.displayMetrics.widthPixels
        height = context.resources.displayMetrics.heightPixels
        isClippingEnabled = false
        isFocusable = true

        moreView = view.findViewById(R.id.more_view)
        view.findViewById<View>(R.id.delete_waiter).setOnClickListener(this)

        // A tap on the backdrop reaches onClick with an id that matches no item, so it only hides.
        contentLayout.setOnClickListener(this)

        contentLayoutShowAnimation = AlphaAnimation(0f, 1f)
        contentLayoutShowAnimation.duration = 200
        contentLayoutHideAnimation = AlphaAnimation(1f, 0f)
        contentLayoutHideAnimation.duration = 200
        // The panel's hide animation also lasts 200 ms, so both animations finish before dismiss()
        // runs here.
        contentLayoutHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                contentLayout.visibility = View.GONE
                moreView.visibility = View.GONE
                dismiss()
            }
        })

        // Only the vertical scale changes, with pivot y 0, so the panel unrolls downward from its
        // top edge; the hide animation runs from 1 back to 0.
        moreViewShowAniamtion = ScaleAnimation(1f, 1f, 0f, 1f, 0.5f, 0f)
        moreViewShowAniamtion.duration = 200
        moreViewHideAnimaitin = ScaleAnimation(1f, 1f, 1f, 0f, 0.5f, 0f)
        moreViewHideAnimaitin.duration = 200
    }

    fun show(topMargin: Int){
        var newTopMargin = topMargin
        // Below SDK 19 the status bar height is added, e.g. topMargin 120 with a 50 px status bar
        // places the panel 170 px from the window top.
        if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            newTopMargin += TszApplication.getInstance().statusBarHeight
        }
        (moreView.layoutParams as RelativeLayout.LayoutParams).topMargin = newTopMargin
        showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, 0)
        contentLayout.startAnimation(contentLayoutShowAnimation)
        contentLayout.visibility = View.VISIBLE
        contentLayout.requestFocus()
        moreView.startAnimation(moreViewShowAniamtion)
        moreView.visibility = View.VISIBLE
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    fun setOnMenuItemSelectedListener(listener: OnMenuItemSelectedListener): MoreMenuPopupWindow{
        this.listener = listener
        return this
    }

    private fun hide(){
        contentLayout.startAnimation(contentLayoutHideAnimation)
        moreView.startAnimation(moreViewHideAnimaitin)
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.delete_waiter -> {
                // The listener is optional; without one, a tap on the item only hides the popup.
                if(listener != null) listener!!.onMenuItemSelected(MenuItem.ITEM_DELETE_WAITER)
            }
        }
        hide()
    }
}
