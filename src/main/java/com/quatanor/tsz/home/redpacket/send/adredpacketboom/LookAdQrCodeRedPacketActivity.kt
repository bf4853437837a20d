/*
 * Shows red-packet details on top of AbstractRedPacketDetailActivity and changes only the action
 * bar and the intent check. onCreate lets the base class build the screen first, then hides the
 * bar's own title and puts a centered white title in its place. checkIntent reads the red pool id
 * from the launching intent and rejects an id of zero.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity

class LookAdQrCodeRedPacketActivity : AbstractRedPacketDetailActivity() {
    companion object {
        val PARAM_CONTENT_STRING = "content"
        val PARAM_LINK_STRING = "link"
        val PARAM_IMAGES_ARRAYLIST = "images"
        val PARAM_BRAND_CONTENT_STRING = "brandContent"
        val PARAM_BRAND_LOGO_STRING = "brandLogo"
        val PARAM_RED_GROUP_NAME_STRING = "redGroupName"
        val PARAM_AD_TIME_INTEGER = "adTime"
    }

    private var redGroupName: String? = null
    private var brandLogo: String? = null

    /**
     * Slides the view down from one full height above its own place to that place, with no
     * horizontal movement.
     */
    private var topBarShowAnimation: Animation =
            TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                                      Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f)

    /**
     * The init block sets the timing after the property is built: the slide lasts 200 ms and waits
     * 200 ms before it starts.
     */
    init {
        topBarShowAnimation.run {
            duration = 200
            startOffset = 200
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs after super.onCreate so the layout holding action_bar is already in place,
        // because findViewById searches only the current content view.
        initActionBar()
    }

    override fun onCreateContentLayout(): Nothing? {
        return null
    }

    private fun initActionBar() {
        val actionBar = findViewById<RelativeLayout>(R.id.action_bar)
        // The bar's own title is hidden, not removed, and the new title is added on top of it.
        actionBar.findViewById<View>(R.id.title).visibility = View.GONE
        val aboveTitleLayout = RelativeLayout(this)
        aboveTitleLayout.gravity = Gravity.CENTER

        val titleView = TextView(this)
        titleView.run {
            setText(R.string.envelope_details)
            textSize = 16f
            setTextColor(ContextCompat.getColor(this@LookAdQrCodeRedPacketActivity, R.color.color_white))
            // Giving the TextView the id first_title lets other code find it by id inside the bar.
            id = R.id.first_title
        }

        val firstTitleHomeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        firstTitleHomeParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        aboveTitleLayout.addView(titleView, firstTitleHomeParams)

        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // The wrapper is centered in the whole bar, and the title is centered horizontally inside
        // the wrapper.
        actionBar.addView(aboveTitleLayout, params)
    }

    override fun checkIntent(data: Intent?): Boolean {
        // A missing extra falls back to 0, which makes the check return false.
        redPoolId = data?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0)
        return redPoolId != 0
    }

    private var nextView: TextView? = null

}
