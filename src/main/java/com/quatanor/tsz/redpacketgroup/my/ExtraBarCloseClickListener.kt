/*
 * Closes the extra input bar and brings back the secondary bottom bar. It hides the soft keyboard
 * for the edit field's window and sets the extra bar GONE at once. The main bottom bar then fades
 * out and slides down over 100 ms. In the end callback, bottomBar becomes INVISIBLE, bottomBar2
 * becomes visible, and bottomBar2 fades in while sliding up.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation

import extra.view.animation.AnimationListener

internal class ExtraBarCloseClickListener(val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(it: View?) {
        // imm and contentEdit must both be set, or the !! throws before any view changes. Flag 0
        // hides the keyboard however it was shown.
        activity.imm!!.hideSoftInputFromWindow(activity.contentEdit!!.applicationWindowToken, 0)
        // The extra bar disappears without animation. Only bottomBar animates out.
        activity.extraBar!!.visibility = View.GONE
        var animSet = AnimationSet(true)
        animSet.duration = 100

        var alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        animSet.addAnimation(alphaAnimation)

        // The Y offset is relative to the bar's own height. A value of 1.0 pushes it down one full
        // height while it fades out.
        var translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f)
        animSet.addAnimation(translateAnimation)

        animSet.interpolator = AccelerateDecelerateInterpolator()

        animSet.setAnimationListener(object: AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                // INVISIBLE keeps bottomBar's layout space, unlike the GONE that
                // BottomBar2ClickListener applies to bottomBar2.
                activity.bottomBar!!.visibility = View.INVISIBLE
                activity.bottomBar2!!.visibility = View.VISIBLE
                val animSet = AnimationSet(true)
                animSet.duration = 100

                val alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                animSet.addAnimation(alphaAnimation)

                // The entering bar starts one of its own heights below its place and slides up to
                // 0.
                val translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f)
                animSet.addAnimation(translateAnimation)

                animSet.interpolator = AccelerateInterpolator()
                activity.bottomBar2!!.startAnimation(animSet)
            }
        })
        // The exit animation runs on bottomBar, so bottomBar must be non-null when the close is
        // clicked.
        activity.bottomBar!!.startAnimation(animSet)
    }
}
