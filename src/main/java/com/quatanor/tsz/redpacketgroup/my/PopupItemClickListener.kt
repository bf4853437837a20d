/*
 * Decides what each TszHotPopupWindow item does for the group shown by MyRedPacketGroupActivity.
 * It reads redPacketGroupModel, productNumber and the logged-in user from that activity through
 * the PopupOnClickListener that created it. A tap opens the matching screen only when authType is
 * 2 or 3 and isAuth is true. In every other case it shows the same dialog, whose positive button
 * opens AuthHomeActivity for the group.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity
import com.quatanor.tsz.redpacketgroup.my.order.OrderActivity
import com.quatanor.tsz.redpacketgroup.my.reviews.UserReviewsActivity

internal class PopupItemClickListener(private val listener: PopupOnClickListener) : TszHotPopupWindow.OnClickListener {
    override fun onClick(button: TszHotPopupWindow.Button) {
        // redPacketGroupModel must already be set, since every branch reads it with !!. An
        // authType other than 2 or 3 goes straight to the dialog without looking at isAuth.
        if (listener.activity.redPacketGroupModel!!.authType == 2 || listener.activity.redPacketGroupModel!!.authType == 3) {
            if (listener.activity.redPacketGroupModel!!.isAuth) {
                when (button) {
                    // With no products, the empty-state screen gets the logged-in user's id.
                    // Otherwise the list gets the group's userId, or the logged-in id when userId
                    // is 0L: userId 0 with login id 42 passes 42.
                    TszHotPopupWindow.Button.BUTTON_MY_TSZ_HOT -> if (listener.activity.productNumber == 0) {
                        listener.activity.startActivity(Intent(listener.activity, NoTszHotActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id).putExtra("userId", TszApplication.getInstance().getLoginModel().id.toLong()))
                    } else {
                        listener.activity.startActivity(Intent(listener.activity, MyTszHotListActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id).putExtra("userId", if (listener.activity.redPacketGroupModel!!.userId == 0L) TszApplication.getInstance().getLoginModel().id.toLong() else listener.activity.redPacketGroupModel!!.userId))
                    }
                    TszHotPopupWindow.Button.BUTTON_SALE_ORDER -> listener.activity.startActivity(Intent(listener.activity, OrderActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                    TszHotPopupWindow.Button.BUTTON_USER_REVIEW -> listener.activity.startActivity(Intent(listener.activity, UserReviewsActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                }
            } else {
                // This is the same dialog as the outer else below. Only the positive button acts,
                // and other button ids do nothing in this listener.
                LollipopDialog.Builder(listener.activity).setCancelable(true).setContent(R.string.sotre_auth_hint).setPositiveButtonText(R.string.go_to_auth).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                        if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            listener.activity.startActivity(Intent(listener.activity, AuthHomeActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                        }
                    }
                }).build().show()
            }
        } else {
            LollipopDialog.Builder(listener.activity).setCancelable(true).setContent(R.string.sotre_auth_hint).setPositiveButtonText(R.string.go_to_auth).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                    if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        listener.activity.startActivity(Intent(listener.activity, AuthHomeActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                    }
                }
            }).build().show()
        }
    }
}
