/*
 * Zooms a logo out of a thumbnail's on-screen rectangle to full screen, then reverses the zoom
 * before finishing. checkIntent stores the thumbnail's position, size, URL and optional offset
 * from the intent extras. onCreate turns them into start scales and a vertical pivot for a square,
 * vertically centred ImageView over a black background. onAttachedToWindow plays the fade and
 * zoom, and a tap or the back key runs onBackButtonClicked, which plays them backwards and then
 * finishes.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.graphics.Bitmap
import android.graphics.Color
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout

import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.util.MediaUtil

import extra.view.animation.AnimationListener

class RedPacketGroupLogoActivity : RootActivity() {

    private var bgView: RelativeLayout? = null
    private var contentView: RelativeLayout? = null
    private var startX: Int = -1
    private var startY: Int = -1
    var logoUrl: String = ""
    private var startWdith: Int = -1
    private var startHeight: Int = -1
    private var fromXScale: Float = 0.toFloat()
    private var fromYScale: Float = 0.toFloat()
    private var pivotYValue: Int = 0
    var logoView: ImageView? = null
    private var offset: Int = 0
    /**
     * Set on the first close request, so repeated taps or back presses during the 300 ms exit
     * animation do not restart it.
     */
    private var isOnBackButtonClicked: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        contentView = RelativeLayout(this)
        // The root is clickable so a tap anywhere, including on the logo, starts the closing
        // animation.
        contentView!!.isClickable = true
        contentView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                this@RedPacketGroupLogoActivity.onBackButtonClicked()
            }
        })

        bgView = RelativeLayout(this)
        bgView!!.isFocusable = false
        bgView!!.isFocusableInTouchMode = false
        // Opaque black, faded in and out by the background animations.
        bgView!!.setBackgroundColor(Color.BLACK)
        val bgParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT)
        contentView!!.addView(bgView, bgParams)

        logoView = ImageView(this)
        logoView!!.isFocusable = false
        logoView!!.isFocusableInTouchMode = false
        logoView!!.scaleType = ImageView.ScaleType.CENTER_CROP
        // Square of screen width by screen width, so both start scales below divide by
        // widthPixels.
        val logoParams = RelativeLayout.LayoutParams(resources.displayMetrics.widthPixels,
                resources.displayMetrics.widthPixels)
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL)
        contentView!!.addView(logoView, logoParams)

        setContentView(contentView)

        MediaUtil.displayImage(logoUrl, logoView)
        // Start scale is thumbnail size over displayed size: a 270 px thumbnail on a 1080 px wide
        // screen gives 0.25.
        fromXScale = startWdith.toFloat() / resources.displayMetrics.widthPixels
        fromYScale = startHeight.toFloat() / resources.displayMetrics.widthPixels
        // Pivot relative to the vertically centered logo, corrected for the status bar
        pivotYValue = startY - (resources.displayMetrics.heightPixels - resources.displayMetrics.widthPixels) / 2
        // Example: startY 900 on a 1080 x 1920 screen gives 900 - 420 = 480; with a 72 px status
        // bar this becomes 444 on SDK 19 and up, where only half the bar is subtracted, and 408
        // below.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            pivotYValue -= TszApplication.getInstance().getStatusBarHeight() / 2
        } else {
            pivotYValue -= TszApplication.getInstance().getStatusBarHeight()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Grows from the thumbnail factors to full size around an absolute pivot in the logo's own
        // coordinates, so the image seems to expand out of the thumbnail's location; fillAfter
        // keeps the full-size frame and offset shifts both pivot coordinates equally.
        val logoViewShowAnimation = ScaleAnimation(fromXScale, 1f, fromYScale, 1f,
                Animation.ABSOLUTE, startX.toFloat() + offset.toFloat(),
                Animation.ABSOLUTE, pivotYValue.toFloat() + offset.toFloat())
        logoViewShowAnimation.fillAfter = true
        logoViewShowAnimation.duration = 300
        logoViewShowAnimation.interpolator = DecelerateInterpolator()

        val bgViewShowAnimation = AlphaAnimation(0f, 1f)
        bgViewShowAnimation.fillAfter = true
        bgViewShowAnimation.duration = 300
        bgViewShowAnimation.interpolator = LinearInterpolator()

        bgView!!.startAnimation(bgViewShowAnimation)
        logoView!!.startAnimation(logoViewShowAnimation)
        // The delay matches the 300 ms animations, so the image is reloaded only after the zoom
        // ends; start, failure and cancel are ignored, leaving the image from displayImage in
        // place.
        logoView!!.postDelayed(object : Runnable {
            override fun run() {
                MediaUtil.loadImage(logoUrl, object : MediaUtil.OnImageLoadListener {
                    override fun onStart() {

                    }

                    override fun onFailed() {

                    }

                    override fun onComplete(bitmap: Bitmap?) {
                        logoView!!.setImageBitmap(bitmap)
                    }

                    override fun onCanceled() {

                    }
                })
            }
        }, 300)
    }

    private fun onBackButtonClicked() {
        if (isOnBackButtonClicked) {
            return
        }
        isOnBackButtonClicked = true
        // Mirror of the show animation, using the same pivot and scaling back down to the
        // thumbnail factors.
        val logoViewHideAnimation = ScaleAnimation(1f, fromXScale, 1f, fromYScale,
                Animation.ABSOLUTE, startX.toFloat() + offset.toFloat(),
                Animation.ABSOLUTE, pivotYValue.toFloat() + offset.toFloat())
        logoViewHideAnimation.fillAfter = true
        logoViewHideAnimation.duration = 300
        logoViewHideAnimation.interpolator = AccelerateInterpolator()

        val bgViewHideAnimation = AlphaAnimation(1f, 0f)
        bgViewHideAnimation.fillAfter = true
        bgViewHideAnimation.duration = 300
        bgViewHideAnimation.interpolator = AccelerateInterpolator()
        // Only the background fade finishes the activity; both animations last 300 ms, so the logo
        // has shrunk by then. Passing 0, 0 suppresses the window transition, leaving the zoom as
        // the only exit effect.
        bgViewHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                this@RedPacketGroupLogoActivity.finish()
                this@RedPacketGroupLogoActivity.overridePendingTransition(0, 0)
            }
        })
        bgView!!.startAnimation(bgViewHideAnimation)
        logoView!!.startAnimation(logoViewHideAnimation)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A null intent or a missing extra leaves the -1 sentinel, which fails the check below;
        // offset alone defaults to 0.
        startX = intent?.getIntExtra(PARAM_START_X_INTEGER, -1) ?: -1
        startY = intent?.getIntExtra(PARAM_START_Y_INTEGER, -1) ?: -1
        logoUrl = intent?.getStringExtra(PARAM_LOGO_URL_STRING) ?: ""
        startWdith = intent?.getIntExtra(PARAM_START_WIDTH_INTEGER, -1) ?: -1
        startHeight = intent?.getIntExtra(PARAM_START_HEIGHT_INTEGER, -1) ?: -1
        offset = intent?.getIntExtra(PARAM_OFFSET_INTEGER, 0) ?: 0

        // False when any position or size is negative or the URL is empty; offset is not checked.
        return !(startX < 0 || startY < 0 || logoUrl.toString() == "" || startWdith < 0 || startHeight < 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key on release instead of passing it to super, whose default handling
        // would finish the activity without the reverse animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonClicked()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    companion object {

        val PARAM_START_X_INTEGER = "startX"
        val PARAM_START_Y_INTEGER = "startY"
        val PARAM_START_WIDTH_INTEGER = "startWidth"
        val PARAM_START_HEIGHT_INTEGER = "startHeight"
        val PARAM_LOGO_URL_STRING = "logoUrl"
        val PARAM_OFFSET_INTEGER = "offset"
    }
}
