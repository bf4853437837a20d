/*
 * Swaps the secondary bottom bar for the main one with two chained 100 ms animations. bottomBar2
 * first fades out and slides down by its own height. When that ends, bottomBar2 is set GONE,
 * bottomBar is made visible, and bottomBar fades in while sliding up into place.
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

internal class BottomBar2ClickListener(val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(it: View?) {
        // With true, every child animation uses the set's shared interpolator, set further down.
        val animSet = AnimationSet(true)
        animSet.duration = 100

        var alphaAnimation = AlphaAnimation(1.0f, 0.0f)
        animSet.addAnimation(alphaAnimation)

        // With RELATIVE_TO_SELF, a Y value of 1.0 is a full view height. On a 120 px tall bar, it
        // moves from 0 down to 120 px.
        var translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f)
        animSet.addAnimation(translateAnimation)

        animSet.interpolator = AccelerateDecelerateInterpolator()

        animSet.setAnimationListener(object: AnimationListener() {
            // The visibility swap waits for the end callback. Doing it earlier would hide
            // bottomBar2 before its exit animation could be seen.
            override fun onAnimationEnd(animation: Animation?) {
                activity.bottomBar2!!.visibility = View.GONE
                activity.bottomBar!!.visibility = View.VISIBLE
                var animSet = AnimationSet(true)
                animSet.duration = 100

                var alphaAnimation = AlphaAnimation(0.0f, 1.0f)
                animSet.addAnimation(alphaAnimation)

                // This reverses the exit: Y goes from one bar height below back to 0, so bottomBar
                // rises into place.
                var translateAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f)
                animSet.addAnimation(translateAnimation)

                // Accelerate-only easing makes the entry speed up throughout, unlike the exit's
                // smoother curve.
                animSet.interpolator = AccelerateInterpolator()
                activity.bottomBar!!.startAnimation(animSet)
            }
        })
        activity.bottomBar2!!.startAnimation(animSet)
    }
}
