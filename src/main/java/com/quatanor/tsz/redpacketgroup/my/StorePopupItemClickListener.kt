/*
 * Decides what each MyStorePopupWindow item does, using the group model of the
 * MyRedPacketGroupActivity held by StorePopupOnClickListener. Each choice depends on authType and
 * isAuth. It leads either to a screen for the group or to a dialog whose positive button opens
 * AuthHomeActivity. The gating differs per item, so changing one branch does not change the
 * others.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.redpacketgroup.MyDrawRedPacketActivity
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity
import com.quatanor.tsz.redpacketgroup.my.waiter.WaiterListActivity

internal class StorePopupItemClickListener(private val listener: StorePopupOnClickListener) : MyStorePopupWindow.OnClickListener {
    /**
     * redPacketGroupModel must be set before any tap, as every branch reads it with !!.
     */
    override fun onClick(button: MyStorePopupWindow.Button) {
        when (button) {
            // authType 2 with isAuth true opens the native store with the activity title, busiId
            // and group id. authType 3 with isAuth true opens shopLink in the browser. Anything
            // else, such as authType 2 with isAuth false, opens the group info screen with the
            // current shopLink and the edit-store-link flag set to true.
            MyStorePopupWindow.Button.BUTTON_MY_STORE -> if (listener.activity.redPacketGroupModel!!.authType == 2 && listener.activity.redPacketGroupModel!!.isAuth) {
                listener.activity.startActivity(Intent(listener.activity, MyStoreActivity::class.java).putExtra("groupName", listener.activity.getTitle()).putExtra("busiId", listener.activity.redPacketGroupModel!!.busiId).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
            } else if (listener.activity.redPacketGroupModel!!.authType == 3 && listener.activity.redPacketGroupModel!!.isAuth) {
                listener.activity.startActivity(Intent(listener.activity, BrowserActivity::class.java).putExtra("link", listener.activity.redPacketGroupModel!!.shopLink))
            } else {
                listener.activity.startActivity(Intent(listener.activity, MyRedPacketGroupInfoActivity::class.java).putExtra(MyRedPacketGroupInfoActivity.PARAM_STORE_LINK_STRING, listener.activity.redPacketGroupModel!!.shopLink).putExtra(MyRedPacketGroupInfoActivity.PARAM_IS_TO_EDIT_STORE_LINK_ACTIVITY_BOOLEAN, true).putExtra(MyRedPacketGroupInfoActivity.PARAM_GROUP_ID_INT, listener.activity.redPacketGroupModel!!.id))
            }
            // This uses the same gating as the hot-product popup: authType 2 or 3 with isAuth true
            // opens the waiter list, and every other case shows the store auth dialog.
            MyStorePopupWindow.Button.BUTTON_WAITER -> if (listener.activity.redPacketGroupModel!!.authType == 2 || listener.activity.redPacketGroupModel!!.authType == 3) {
                if (listener.activity.redPacketGroupModel!!.isAuth) {
                    listener.activity.startActivity(Intent(listener.activity, WaiterListActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                } else {
                    // Identical to the dialog in the outer else; only BUTTON_POSITIVE opens
                    // AuthHomeActivity.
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
            // Certification has no check and opens AuthHomeActivity for any authType or isAuth
            // value.
            MyStorePopupWindow.Button.BUTTON_CERTIFICATION -> listener.activity.startActivity(Intent(listener.activity, AuthHomeActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
            // Any non-zero authType qualifies here, unlike the 2-or-3 rule of the waiter item:
            // authType 1 with isAuth true opens the draw screen.
            MyStorePopupWindow.Button.BUTTON_LOTTERY_RED -> if (listener.activity.redPacketGroupModel!!.authType != 0 && listener.activity.redPacketGroupModel!!.isAuth) {
                listener.activity.startActivity(Intent(listener.activity, MyDrawRedPacketActivity::class.java).putExtra(MyDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, listener.activity.redPacketGroupModel!!.id))
            } else {
                // This dialog uses personal_auth_hint instead of sotre_auth_hint, but its positive
                // button leads to the same AuthHomeActivity.
                LollipopDialog.Builder(listener.activity).setCancelable(true).setContent(R.string.personal_auth_hint).setPositiveButtonText(R.string.go_to_auth).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                        if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            listener.activity.startActivity(Intent(listener.activity, AuthHomeActivity::class.java).putExtra("groupId", listener.activity.redPacketGroupModel!!.id))
                        }
                    }
                }).build().show()
            }
        }
    }
}
