/*
 * Turns the share target picked in the invite popup into an action on the preview activity.
 * Choices 1 to 5 ask the server for a share URL with a channel code and "0" as the ids. Each gets
 * a Handler whose callback does the share once the result arrives. Choice 6 opens the group list
 * for a result instead.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.os.Handler

import com.quatanor.tsz.my.wallet.NewInviteFriendsPopupWindow
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity

class GoShareSelectedListener(val activity: PreviewDrawRedPacketActivity) : NewInviteFriendsPopupWindow.OnSelectedListener {

    override fun onSelected(selectId: Int) {
        // Any selectId outside 1 to 6 does nothing.
        when (selectId) {
            1 -> activity.getShareUrlFromServer(4, "0", Handler(WeChatTimelineShareHandler(activity)))
            2 -> activity.getShareUrlFromServer(3, "0",Handler(WeChatSessionShareHandler(activity)))
            // The Weibo callback gets this listener rather than the activity and reaches the
            // activity through it.
            3 -> activity.getShareUrlFromServer(1, "0",Handler( WeiboShareCallback(this)))
            4 -> activity.getShareUrlFromServer(6, "0",Handler(QQShareHandler(activity)))
            5 -> activity.getShareUrlFromServer(7, "0",Handler(QZoneShareHandler(activity)))
            // The group list's answer comes back through the activity's onActivityResult under
            // request code 291.
            6 -> activity.startActivityForResult(Intent(activity, SelectGroupListActivity::class.java), 291)
        }
    }
}
