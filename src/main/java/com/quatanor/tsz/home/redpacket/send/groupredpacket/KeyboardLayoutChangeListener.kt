/*
 * Infers the soft keyboard from changes in the root view's bottom edge, using the height saved by
 * BottomBarLayoutRunnable as the threshold. When it opens, the bar hides, bottomBarMajia shows and
 * the scroll position is saved; when it closes, the bar returns and the view scrolls back there.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.view.View

internal class KeyboardLayoutChangeListener(private val owner: BottomBarLayoutRunnable) : View.OnLayoutChangeListener {

    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // A pass where either bottom is 0, such as the first layout, is skipped.
        if (oldBottom != 0 && bottom != 0) {
            // Layout shrank by at least the bottom bar height: soft keyboard shown
            if (oldBottom - bottom >= owner.activity.bottomBarHeight) {
                owner.activity.keyBroadShowScrollY = owner.scrollView.scrollY
                owner.bottomBar.visibility = View.GONE
                owner.bottomBarMajia!!.visibility = View.VISIBLE
            } else if (bottom - oldBottom > owner.activity.bottomBarHeight) {
                owner.bottomBar.visibility = View.VISIBLE
                owner.bottomBarMajia!!.visibility = View.INVISIBLE
                owner.scrollView.smoothScrollTo(0, owner.activity.keyBroadShowScrollY)
            }
        }
    }
}
