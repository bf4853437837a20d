/*
 * A popup menu of group settings that covers the whole screen: stick or unstick the group, delete
 * it, or edit remarks. It fades in a backdrop and unfolds a menu panel from the top. init builds
 * the views, the animations and the key and click handlers. show positions the panel and starts
 * the show animations. hide starts the hide animations, and the window is only dismissed when the
 * backdrop's fade-out ends. Tapping the backdrop or pressing back closes the menu. Choosing an
 * item only notifies the listener and leaves the menu open.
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
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.TszApplication

import extra.view.animation.AnimationListener

class SetMenuPopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    private val contentLayoutShowAnimation: Animation
    private val contentLayoutHideAnimation: Animation
    private val moreViewShowAniamtion: Animation
    private val moreViewHideAnimaitin: Animation
    private var contentLayout: View
    private var moreView: View
    private var listener: OnMenuItemSelectedListener? = null
    private var stickGroupView: TextView

    init {
        // Style 0 turns off the window's own transitions, so only the view animations below run.
        setAnimationStyle(0)
        val view = LayoutInflater.from(context).inflate(R.layout.popupwindow_set_menu, null)
        setContentView(view)

        contentLayout = view.findViewById(R.id.content_layout)
        // The backdrop must be able to take focus so that the back key reaches this OnKeyListener.
        contentLayout.setFocusable(true)
        contentLayout.setFocusableInTouchMode(true)
        contentLayout.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, keyEvent: KeyEvent?): Boolean {
                // Only the key-up of back is consumed. The key-down returns false, and keyEvent is
                // asserted non-null.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent!!.action == KeyEvent.ACTION_UP) {
                    hide()
                    return true
                }
                return false
            }
        })

        // The window is as large as the whole display and is not clipped, so the backdrop can
        // cover the full screen. Making it focusable lets the popup receive key events.
        width = context.getResources().getDisplayMetrics().widthPixels
        height = context.getResources().getDisplayMetrics().heightPixels
        isClippingEnabled = false
        isFocusable = true

        moreView = view.findViewById(R.id.more_view)
        stickGroupView = view.findViewById(R.id.stick_group)
        view.findViewById<View>(R.id.stick_group).setOnClickListener(this)
        view.findViewById<View>(R.id.set_group_delete).setOnClickListener(this)
        view.findViewById<View>(R.id.set_group_remarks).setOnClickListener(this)
        // A tap on the backdrop itself hides the menu. The item views have their own click
        // handlers.
        contentLayout.setOnClickListener(this)

        contentLayoutShowAnimation = AlphaAnimation(0.0f, 1.0f)
        contentLayoutShowAnimation.setDuration(200)
        contentLayoutHideAnimation = AlphaAnimation(1.0f, 0.0f)
        contentLayoutHideAnimation.setDuration(200)
        // The popup is dismissed only here, so closing the menu depends on this animation running
        // to its end.
        contentLayoutHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                contentLayout.setVisibility(View.GONE)
                moreView.setVisibility(View.GONE)
                dismiss()
            }
        })
        // Scales only the height from 0 to full size, with the pivot y at 0 pixels on the top
        // edge, so the panel unfolds downward. The hide animation below reverses this.
        moreViewShowAniamtion = ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, 0.5f, 0.0f)
        moreViewShowAniamtion.setDuration(200)
        moreViewHideAnimaitin = ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, 0.5f, 0.0f)
        moreViewHideAnimaitin.setDuration(200)
    }

    fun show(topMargin: Int, isTop: Int) {
        var topMargin = topMargin
        // Below KitKat the status bar height is added. For example, a topMargin of 100 with a
        // 50-pixel status bar becomes 150.
        if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            topMargin += TszApplication.getInstance().getStatusBarHeight()
        }
        // The panel's layout params are changed in place before showAtLocation, so the margin
        // takes effect when the popup is laid out.
        val lp = moreView.getLayoutParams() as RelativeLayout.LayoutParams
        lp.topMargin = topMargin
        // The popup is shown at 0,0 with no gravity, so the full-screen window starts at the
        // top-left corner. contentLayout only provides the window token.
        showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, 0)
        contentLayout.startAnimation(contentLayoutShowAnimation)
        contentLayout.setVisibility(View.VISIBLE)
        // Focus is requested so that the back key is delivered to the backdrop's OnKeyListener.
        contentLayout.requestFocus()
        moreView.startAnimation(moreViewShowAniamtion)
        moreView.setVisibility(View.VISIBLE)

        // An isTop of 0 shows the "stick this group" label, and any other value shows the "cancel"
        // label.
        if (isTop == 0) {
            stickGroupView.setText(context.getString(R.string.stick_this_group))
        } else {
            stickGroupView.setText(context.getString(R.string.cancel_place_top))
        }
    }

    fun setOnMenuItemSelectedListener(listener: OnMenuItemSelectedListener) {
        this.listener = listener
    }

    /**
     * This only starts the animations. The popup stays showing until the backdrop's hide animation
     * ends.
     */
    private fun hide() {
        contentLayout.startAnimation(contentLayoutHideAnimation)
        moreView.startAnimation(moreViewHideAnimaitin)
    }

    override fun onClick(v: View?) {
        // id is null when v is null, so none of the branches below match.
        val id = v?.id
        if (id == R.id.content_layout) {
            hide()
        } else if (id == R.id.stick_group) {
            // If no listener is set, the selection is ignored and the menu stays open.
            if (listener != null) {
                listener!!.onMenuItemSelected(SetMenuPopupWindow.MenuItem.ITEM_STICKY_THIS_PACKET_GROUP)
            }
        } else if (id == R.id.set_group_delete) {
            if (listener != null) {
                listener!!.onMenuItemSelected(SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_DELETE)
            }
        } else if (id == R.id.set_group_remarks) {
            if (listener != null) {
                listener!!.onMenuItemSelected(SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_REMARKS)
            }
        }
    }

    enum class MenuItem {
        ITEM_STICKY_THIS_PACKET_GROUP, ITEM_SET_GROUP_REMARKS, ITEM_SET_GROUP_DELETE
    }

    interface OnMenuItemSelectedListener {
        fun onMenuItemSelected(item: SetMenuPopupWindow.MenuItem)
    }
}
