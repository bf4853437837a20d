/*
 * Hides the activity's extraBar, which must be non-null, then opens SelectSendGroupRedTypeDialog
 * wired to RedTypeDialogClickListener.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.view.View

internal class RedTypeOnClickListener(internal val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.extraBar!!.setVisibility(View.GONE)
        SelectSendGroupRedTypeDialog(activity).setOnClickListener(RedTypeDialogClickListener(this)).show()
    }
}
