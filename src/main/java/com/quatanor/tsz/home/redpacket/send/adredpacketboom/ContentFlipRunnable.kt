/*
 * When run, plays a 200 ms 3D flip on the given view and makes the view visible. An anonymous
 * Animation creates its Camera in initialize, which the framework calls before the first frame.
 * Each applyTransformation call then turns the interpolated time into a rotation about the
 * vertical axis plus a push away from the viewer. The rotation goes from 270 to 360 degrees, so
 * the view starts edge-on and turns to face the viewer.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.graphics.Camera
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.Transformation

class ContentFlipRunnable(private val contentLayout: View) : Runnable {
    override fun run() {
        val animation = object : Animation() {
            var camera: Camera? = null

            override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
                super.initialize(width, height, parentWidth, parentHeight)
                camera = Camera()
            }

            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                val startDegree = 270f
                val endDegree = 360f
                // Maps progress linearly onto 270..360 degrees; for example, at interpolatedTime
                // 0.5 the angle is 270 + 90 * 0.5 = 315.
                val degree = startDegree + (endDegree - startDegree) * interpolatedTime
                // Depth is a triangle that is 0 at both ends and peaks at the midpoint; for a 400
                // px wide view it is 0.5 * 400 / 4 = 50 at t = 0.5, so the view recedes while it
                // turns.
                val depth = ((0.5f - Math.abs(interpolatedTime - 0.5f))
                        * contentLayout.width / 4)
                val matrix = t?.matrix
                camera?.save()
                // 应用depth translate
                camera?.translate(0f, 0f, depth)
                camera?.rotateY(degree)
                camera?.getMatrix(matrix)
                camera?.restore()

                // 将旋转中心移到视图中心

                matrix?.preTranslate((-contentLayout.width).toFloat() / 2, (-contentLayout.height).toFloat() / 2)
                // Together with the preTranslate above, this moves the pivot to the view's center,
                // so it spins in place instead of around its top-left corner.
                matrix?.postTranslate(contentLayout.width.toFloat() / 2, contentLayout.height.toFloat() / 2)
            }
        }
        animation.duration = 200
        animation.interpolator = AccelerateDecelerateInterpolator()
        contentLayout.startAnimation(animation)
        // The view is made visible after the animation is attached, so the flip runs as soon as
        // the view is drawn.
        contentLayout.visibility = View.VISIBLE
    }

}
