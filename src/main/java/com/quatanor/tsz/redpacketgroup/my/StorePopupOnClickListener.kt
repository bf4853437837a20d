package com.quatanor.tsz.redpacketgroup.my

import android.view.View

import com.quatanor.tsz.application.TszApplication

internal class StorePopupOnClickListener(internal val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The group counts as the user's own when it has no owner id or the owner is the logged-in user
        MyStorePopupWindow(activity, activity.redPacketGroupModel!!.userId == 0L || activity.redPacketGroupModel!!.userId == TszApplication.getInstance().getLoginModel().id.toLong()).setOnClickListener(StorePopupItemClickListener(this)).show(v)
    }
}
