/*
 * Records the bottom bar's measured height on the activity, then attaches
 * KeyboardLayoutChangeListener to the root view; that order is required because the listener
 * compares each layout change against this height.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.view.View
import android.widget.ScrollView
import com.quatanor.tsz.R

internal class BottomBarLayoutRunnable(val activity: SendGroupRedPacketStepTwoActivity, val bottomBar: View, val scrollView: ScrollView, val bottomBarMajia: View?) : Runnable {

    override fun run() {
        activity.bottomBarHeight = bottomBar.height
        activity.findViewById<View>(R.id.activity_view).addOnLayoutChangeListener(KeyboardLayoutChangeListener(this))
    }
}
