/*
 * Shows a guide layout as a full-screen popup with a fade-in. It fades out and then dismisses when
 * its content is tapped or Back is released. show() places the popup and starts a 200 ms alpha
 * animation from 0 to 1. close() starts the reverse animation, and that animation's end listener
 * calls dismiss(), so the popup stays on screen until the fade finishes.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.PopupWindow

import com.quatanor.tsz.R

import extra.view.animation.AnimationListener

class GuidePopupWindow(context: Context) : PopupWindow(context, null, 0) {
    private val contentLayout: View
    private val showAnimation: Animation
    private val hideAnimaton: Animation

    init {

        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT

        contentView = LayoutInflater.from(context).inflate(R.layout.my_red_packet_group_guide, null)
        // The popup and its content view are made focusable so that the content view receives key
        // events, which lets the key listener catch Back.
        isFocusable = true
        contentView.isFocusableInTouchMode = true
        contentView.isFocusable = true
        contentView.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                // Only the key-up of Back is consumed; other keys, and the key-down of Back,
                // return false.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.action == KeyEvent.ACTION_UP) {
                    close()
                    return true
                }

                return false
            }
        })

        contentLayout = contentView.findViewById(R.id.content_layout)
        contentLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                close()
            }
        })

        showAnimation = AlphaAnimation(0f, 1f).apply {
            duration = 200
            interpolator = AccelerateInterpolator()
        }

        hideAnimaton = AlphaAnimation(1f, 0f).apply {
            duration = 200
            interpolator = DecelerateInterpolator()

            setAnimationListener(object : AnimationListener() {
                override fun onAnimationEnd(animation: Animation?) {
                    dismiss()
                }
            })
        }
    }

    fun close() {
        contentLayout.startAnimation(hideAnimaton)
    }

    fun show() {
        // Gravity 0 with offsets 0, 0, together with the MATCH_PARENT size, makes the popup cover
        // the window from its top-left; the fade-in starts right after.
        showAtLocation(contentLayout, 0, 0, 0)
        contentLayout.startAnimation(showAnimation)
    }
}
