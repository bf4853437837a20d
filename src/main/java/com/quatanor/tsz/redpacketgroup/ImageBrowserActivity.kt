/*
 * Shows one image full screen with a zoom-in from a thumbnail's on-screen rectangle and a zoom
 * back out on close. checkIntent reads the image URL and the thumbnail rectangle from the Intent.
 * onCreate turns that rectangle into start scales and a pivot for a square, screen-wide image
 * view. onAttachedToWindow plays the zoom-in and only then loads the full bitmap. A tap runs the
 * reverse animation and finishes. A long press offers to save the loaded bitmap.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.redpacketgroup.my.SaveImagePopupWindow
import com.quatanor.tsz.util.MediaUtil

import extra.view.animation.AnimationListener

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

class ImageBrowserActivity : RootActivity() {

    private var imageUrl: String = ""
    private var startX: Int = 0
    private var startY: Int = 0
    private var startWidth: Int = 0
    private var startHeight: Int = 0
    /**
     * Start scales relative to the square image view, whose side is the screen width; both the
     * show and the hide animations use them, so they must be set in onCreate before either runs.
     */
    private var fromXScale: Float = 0f
    private var fromYScale: Float = 0f
    /**
     * Vertical pivot of the zoom in the image view's own coordinates, derived from startY in
     * onCreate.
     */
    private var pivotYValue: Int = 0
    /**
     * Set on the first tap and never cleared, so repeated taps cannot restart the hide animation
     * while the activity is finishing.
     */
    private var isOnBackButtonClicked: Boolean = false

    private lateinit var bgView: RelativeLayout
    private lateinit var imageView: ImageView

    /**
     * Non-null only after the delayed load in onAttachedToWindow completes; until then saving does
     * nothing.
     */
    internal var bitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentView = RelativeLayout(this)
        contentView.isClickable = true
        contentView.setOnClickListener { onBackButtonClicked() }
        // Returning true consumes the long press, so the click listener does not also close the
        // browser.
        contentView.setOnLongClickListener {
            saveImage()
            true
        }

        bgView = RelativeLayout(this)
        bgView.isFocusable = false
        bgView.isFocusableInTouchMode = false
        bgView.setBackgroundColor(0xff000000.toInt())
        val bgParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        contentView.addView(bgView, bgParams)

        imageView = ImageView(this)
        imageView.isFocusable = false
        imageView.isFocusableInTouchMode = false
        imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // The image view is a square one screen-width wide, centred vertically; the scale and
        // pivot values below depend on this size.
        val logoParams = RelativeLayout.LayoutParams(resources.displayMetrics.widthPixels, resources.displayMetrics.widthPixels)
        logoParams.addRule(RelativeLayout.CENTER_VERTICAL)
        contentView.addView(imageView, logoParams)

        setContentView(contentView)
        // Shows whatever MediaUtil can display at once; the bitmap that can be saved arrives later
        // from loadImage.
        MediaUtil.displayImage(imageUrl, imageView)

        // A 270 px wide thumbnail on a 1080 px wide screen gives 270 / 1080 = 0.25. Height is
        // divided by the width too because the view is square.
        fromXScale = startWidth.toFloat() / resources.displayMetrics.widthPixels.toFloat()
        fromYScale = startHeight.toFloat() / resources.displayMetrics.widthPixels.toFloat()
        // The square's top lies (screen height − screen width) / 2 below the content top. With
        // 1920 and 1080 that is 420, so startY 600 becomes pivot 180 before the status bar
        // correction.
        pivotYValue = startY - (resources.displayMetrics.heightPixels - resources.displayMetrics.widthPixels) / 2
        // KitKat and later subtract only half the status bar height; older versions subtract all
        // of it.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            pivotYValue -= TszApplication.getInstance().getStatusBarHeight() / 2
        } else {
            pivotYValue -= TszApplication.getInstance().getStatusBarHeight()
        }
    }

    /**
     * 保存图片
     */
    private fun saveImage() {
        val popupWindow = SaveImagePopupWindow(this)
        popupWindow.setOnClickListener(object : SaveImagePopupWindow.OnClickListener {
            override fun onClick(button: SaveImagePopupWindow.Button) {
                val bitmap = bitmap
                if (button == SaveImagePopupWindow.Button.BUTTON_SAVE && bitmap != null) {
                    val baos = ByteArrayOutputStream()
                    // Encodes at JPEG quality 100 into memory, and the bytes are then written out
                    // in one call.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                    try {
                        val targetDir = File("/sdcard/DCIM/Camera")
                        if (!targetDir.exists()) {
                            targetDir.mkdirs()
                        }

                        // The millisecond timestamp gives each save a distinct file name.
                        val targetFile = File(targetDir, "tsz_" + System.currentTimeMillis() + ".jpg")

                        FileOutputStream(targetFile).use { it.write(baos.toByteArray()) }

                        // The media scanner broadcast makes the new file visible to gallery apps.
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                Uri.parse("file://" + targetFile.absolutePath)))

                        Toast.makeText(this@ImageBrowserActivity, R.string.save_to_phone_success, Toast.LENGTH_SHORT).show()
                    } catch (ignore: Exception) {
                        // On any failure the trace is only printed, and the success toast is
                        // skipped.
                        ignore.printStackTrace()
                    }

                    try {
                        baos.close()
                    } catch (ignore: Exception) {
                    }
                }
            }
        })
        popupWindow.show()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Grows from the thumbnail scale to full size around (startX, pivotYValue); fillAfter
        // keeps the final frame.
        val logoViewShowAnimation = ScaleAnimation(fromXScale, 1.0f, fromYScale, 1.0f, Animation.ABSOLUTE, startX.toFloat(), Animation.ABSOLUTE, pivotYValue.toFloat())
        logoViewShowAnimation.fillAfter = true
        logoViewShowAnimation.duration = 300
        logoViewShowAnimation.interpolator = DecelerateInterpolator()

        val bgViewShowAnimation = AlphaAnimation(0.0f, 1.0f)
        bgViewShowAnimation.fillAfter = true
        bgViewShowAnimation.duration = 300
        bgViewShowAnimation.interpolator = LinearInterpolator()

        bgView.startAnimation(bgViewShowAnimation)
        imageView.startAnimation(logoViewShowAnimation)
        // The 300 ms delay equals the show animation's duration, so the full image is loaded after
        // the zoom-in ends.
        imageView.postDelayed({
            MediaUtil.loadImage(imageUrl, object : MediaUtil.OnImageLoadListener {
                override fun onStart() {}

                override fun onCanceled() {}

                override fun onFailed() {}

                override fun onComplete(bitmap: Bitmap?) {
                    imageView.setImageBitmap(bitmap)
                    // Keeps the loaded bitmap for saveImage, even if it is null.
                    this@ImageBrowserActivity.bitmap = bitmap
                }
            })

        }, 300)
    }

    /**
     * Fills the fields that onCreate uses. A missing URL becomes an empty string, and missing
     * coordinates become 0.
     */
    override fun checkIntent(intent: Intent): Boolean {
        imageUrl = intent.getStringExtra(PARAM_IMAGE_URL_STRING) ?: ""
        startX = intent.getIntExtra(PARAM_START_X_INTEGER, 0)
        startY = intent.getIntExtra(PARAM_START_Y_INTEGER, 0)
        startWidth = intent.getIntExtra(PARAM_START_WIDTH_INTEGER, 0)
        startHeight = intent.getIntExtra(PARAM_START_HEIGHT_INTEGER, 0)

        // Accepts only a non-empty URL and a rectangle with no negative values; zero is allowed.
        return !"".equals(imageUrl) && startX >= 0 && startY >= 0 && startWidth >= 0 && startHeight >= 0
    }

    private fun onBackButtonClicked() {
        if (!isOnBackButtonClicked) {
            isOnBackButtonClicked = true
            val logoViewHideAnimation = ScaleAnimation(1.0f, fromXScale, 1.0f, fromYScale, Animation.ABSOLUTE, startX.toFloat(), Animation.ABSOLUTE, pivotYValue.toFloat())
            logoViewHideAnimation.fillAfter = true
            logoViewHideAnimation.duration = 300
            logoViewHideAnimation.interpolator = AccelerateInterpolator()

            val bgViewHideAnimation = AlphaAnimation(1.0f, 0.0f)
            bgViewHideAnimation.fillAfter = true
            bgViewHideAnimation.duration = 300
            bgViewHideAnimation.interpolator = AccelerateInterpolator()
            // Finishing waits for the background fade to end so the shrink animation is seen; the
            // hide animation has the same 300 ms duration.
            bgViewHideAnimation.setAnimationListener(object : AnimationListener() {
                override fun onAnimationEnd(paramAnimation: Animation?) {
                    finish()
                    // Passing zero resources turns off the window transition, so the view
                    // animations are the only exit effect.
                    overridePendingTransition(0, 0)
                }
            })
            bgView.startAnimation(bgViewHideAnimation)
            imageView.startAnimation(logoViewHideAnimation)
        }
    }

    /**
     * Intent extra keys. Callers must put the values under these exact constants for checkIntent
     * to find them.
     */
    companion object {
        /**
         * 图片地址 String
         */
        const val PARAM_IMAGE_URL_STRING = "imageUrl"
        /**
         * 初始X坐标 Integer
         */
        const val PARAM_START_X_INTEGER = "startX"
        /**
         * 初始Y坐标 Integer
         */
        const val PARAM_START_Y_INTEGER = "startY"
        /**
         * 初始宽度 Integer
         */
        const val PARAM_START_WIDTH_INTEGER = "startWidth"
        /**
         * 初始高度 Integer
         */
        const val PARAM_START_HEIGHT_INTEGER = "startHtight"
    }
}
