/*
 * Inflates the same layout and ids as PersonalMenuPopupWindow and mirrors its behaviour: a
 * full-screen popup whose background fades in while a menu expands downward from a caller-given
 * offset. Taps on the remark and move-in-blacklist rows are reported as MenuItem values to one
 * registered listener, without closing the popup. Pressing back or tapping the background starts
 * hide(); the end of the background fade sets both views GONE and calls dismiss().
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

/**
 * 点击更多弹窗的实现类.
 */
class PersonalMoveInBlackPopupWindow(private val context: Context) : PopupWindow(context, null, 0), View.OnClickListener {

    /** 全屏背景布局，点击后隐藏弹窗.  */
    private val contentLayout: View
    /** 菜单布局.  */
    private val moreView: View
    /** 点击事件监听的回调.  */
    private var listener: OnMenuItemSelectedListener? = null
    /** 背景淡入动画.  */
    private val contentLayoutShowAnimation: Animation
    /** 背景淡出动画.  */
    private val contentLayoutHideAnimation: Animation

    /** 菜单展开动画.  */
    private val moreViewShowAniamtion: Animation
    /** 菜单收缩动画.  */
    private val moreViewHideAnimaitin: Animation

    init {
        // 0 means no window animation, so entrance and exit come only from the view animations.
        this.animationStyle = 0
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.popupwindow_personal_menu, null)
        this.contentView = view
        contentLayout = view.findViewById(R.id.content_layout)
        contentLayout.isFocusable = true
        contentLayout.isFocusableInTouchMode = true
        // Fires only while the background holds focus; a back press on ACTION_UP hides and is
        // consumed, and everything else returns false.
        contentLayout.setOnKeyListener { v, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_UP) {
                    hide()
                    return@setOnKeyListener true
                }
            }
            false
        }
        val metrics = context.resources.displayMetrics
        this.width = metrics.widthPixels
        this.height = metrics.heightPixels
        // With the window sized to the display, turning clipping off lets it lie over the full
        // screen.
        this.isClippingEnabled = false
        // A focusable window receives key events, which the back-key listener needs.
        this.isFocusable = true
        moreView = view.findViewById(R.id.more_view)
        view.findViewById<View>(R.id.remark_username_label).setOnClickListener(this)
        view.findViewById<View>(R.id.move_in_blacklist).setOnClickListener(this)
        contentLayout.setOnClickListener(this)

        // 初始化动画.
        contentLayoutShowAnimation = AlphaAnimation(0f, 1f)
        contentLayoutShowAnimation.duration = 200
        contentLayoutHideAnimation = AlphaAnimation(1f, 0f)
        contentLayoutHideAnimation.duration = 200
        // The GONE states and dismiss() wait for the fade to finish, so the exit animation is seen
        // before the window closes.
        contentLayoutHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                contentLayout.visibility = View.GONE
                moreView.visibility = View.GONE
                dismiss()
            }
        })

        // Pivot values here are pixels: (0.5, 0) keeps the top edge fixed while height scales from
        // 0 to 1, so the menu drops open; width never changes.
        moreViewShowAniamtion = ScaleAnimation(1f, 1f, 0f, 1f, 0.5f, 0f)
        moreViewShowAniamtion.duration = 200
        moreViewHideAnimaitin = ScaleAnimation(1f, 1f, 1f, 0f, 0.5f, 0f)
        moreViewHideAnimaitin.duration = 200
    }

    override fun onClick(v: View?) {
        // A null view yields a null id, and no branch runs.
        val id = v?.id

        if (id == R.id.content_layout) {
            hide()
        } else if (id == R.id.remark_username_label) {//设置备注
            // With no listener set, the tap is dropped.
            if (listener != null) {
                listener!!.onMenuItemSelected(MenuItem.ITEM_SET_PERSONAL_TAG)
            }
        } else if (id == R.id.move_in_blacklist) {//移入黑名单
            if (listener != null) {
                listener!!.onMenuItemSelected(MenuItem.ITEM_MOVE_IN_BLACK_LIST)
            }
        }
    }

    /**
     * 显示菜单弹窗.
     */
    fun show(top: Int) {
        var top = top
        // Only before KitKat: for top 120 and a status bar of 40, the menu's top margin becomes
        // 160.
        if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            top += TszApplication.getInstance().statusBarHeight
        }
        (moreView.layoutParams as RelativeLayout.LayoutParams).topMargin = top

        // Shows at the window's top-left; the animations start after the window is up.
        this.showAtLocation(contentLayout, Gravity.NO_GRAVITY, 0, 0)
        contentLayout.startAnimation(contentLayoutShowAnimation)
        contentLayout.visibility = View.VISIBLE
        contentLayout.requestFocus()
        moreView.startAnimation(moreViewShowAniamtion)
        moreView.visibility = View.VISIBLE
    }

    /**
     * 设置点击事件回调监听器.
     *
     * @param listener 菜单点击事件监听器
     */
    fun setOnMenuItemSelectedListener(listener: OnMenuItemSelectedListener) {
        this.listener = listener
    }

    /**
     * 隐藏动画.
     */
    private fun hide() {
        // Only starts the animations; the listener on the fade performs the dismiss.
        contentLayout.startAnimation(contentLayoutHideAnimation)
        moreView.startAnimation(moreViewHideAnimaitin)
    }

    /**
     * 菜单选项回调点击枚举类.
     */
    enum class MenuItem {
        ITEM_SET_PERSONAL_TAG,//设置备注
        ITEM_MOVE_IN_BLACK_LIST//移入黑名单
    }

    /**
     * 菜单点击监听器.
     */
    interface OnMenuItemSelectedListener {
        /**
         * 菜单点击事件.
         *
         * @param item 被点击的菜单
         */
        fun onMenuItemSelected(item: MenuItem)
    }
}
