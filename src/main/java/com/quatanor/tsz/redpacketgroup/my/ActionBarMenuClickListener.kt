/*
 * Opens the group's settings popup under the action bar when the menu button is clicked, and
 * routes each chosen item to an action. The popup and the delete dialog are kept on the activity
 * and created on first use only, so later clicks reuse them. A fresh item listener is attached on
 * every click before the popup is shown. The delete item asks for confirmation, the remarks item
 * opens the remark screen for a result, and the sticky item pins the group.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.view.View

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.redpacketgroup.SetMenuPopupWindow

internal class ActionBarMenuClickListener(val activity: MyRedPacketGroupActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The height is stored on the activity and later passed to show as the popup's vertical
        // offset, so the popup opens just below the action bar.
        activity.height = activity.getActionBarHeight(activity)

        if (activity.setMenuPopupWindow == null) {
            activity.setMenuPopupWindow = SetMenuPopupWindow(activity)
        }
        // This replaces any earlier listener each time, so the callbacks always use this
        // listener's activity.
        activity.setMenuPopupWindow!!.setOnMenuItemSelectedListener(object : SetMenuPopupWindow.OnMenuItemSelectedListener {
            override fun onMenuItemSelected(item: SetMenuPopupWindow.MenuItem) {
                if (item == SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_DELETE) {
                    // The popup is closed before the dialog appears, so the two are never on
                    // screen together.
                    activity.setMenuPopupWindow!!.dismiss()
                    // The dialog and its button listener are built once and cached, so its title,
                    // text and callbacks are fixed on first use.
                    if (activity.deleteCollectionDialog == null) {
                        activity.deleteCollectionDialog = LollipopDialog.Builder(activity)
                                .setTitle(R.string.warmprompt)
                                .setContent(R.string.delete_promte)
                                .setPositiveButtonText(R.string.delete)
                                .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                        when (buttonId) {
                                            // The positive button only starts the server delete.
                                            // This listener does not dismiss the dialog on that
                                            // path.
                                            LollipopDialog.ButtonId.BUTTON_POSITIVE -> activity.getDeleteRedGroupFromServer()
                                            LollipopDialog.ButtonId.BUTTON_NEGATIVE -> activity.deleteCollectionDialog!!.dismiss()
                                            else -> {
                                            }
                                        }
                                    }
                                })
                                .build()
                    }
                    // Touching outside does not cancel the dialog, so it closes only through its
                    // buttons.
                    activity.deleteCollectionDialog!!.setCanceledOnTouchOutside(false)
                    activity.deleteCollectionDialog!!.show()
                } else if (item == SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_REMARKS) {
                    val intent = Intent(activity, RedGroupRemarkActivity::class.java)
                    // This needs redPacketGroupModel to be non-null. Otherwise the !! throws
                    // before the screen opens.
                    intent.putExtra("NickName", activity.redPacketGroupModel!!.brandContent)
                    intent.putExtra("groupId", activity.redPacketGroupModel!!.id)
                    // Android returns the remark screen's result to the activity under
                    // GROUP_NEW_REMARK_NAME_REQUEST_CODE.
                    activity.startActivityForResult(intent, activity.GROUP_NEW_REMARK_NAME_REQUEST_CODE)
                    activity.setMenuPopupWindow!!.dismiss()
                } else if (item == SetMenuPopupWindow.MenuItem.ITEM_STICKY_THIS_PACKET_GROUP) {
                    activity.stickyMyAttetionGroup()
                    activity.setMenuPopupWindow!!.dismiss()
                }
            }
        })
        activity.setMenuPopupWindow!!.show(activity.height, 0)
    }
}
