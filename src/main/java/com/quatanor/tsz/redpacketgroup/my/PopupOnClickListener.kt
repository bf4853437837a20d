/*
 * Opens a TszHotPopupWindow for the tapped view with the activity's review and order counts, and
 * hands item taps to PopupItemClickListener.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.view.View

class PopupOnClickListener internal constructor(internal val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        TszHotPopupWindow(activity).setOnClickListener(PopupItemClickListener(this)).show(v, activity.reviewNumber, activity.orderNumber)
    }
}
