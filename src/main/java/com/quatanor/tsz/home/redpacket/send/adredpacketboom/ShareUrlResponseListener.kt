/*
 * Handles the server reply that lists the user's linked third-party accounts. If an account with
 * the channel for the chosen platform exists and is valid, it asks the activity for the share
 * content through getShareFromServer2. If not, it starts a login on that platform. The login
 * callback, built with this listener, then binds the account using the platform, labelIds and
 * handler stored here.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Handler
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.wxapi.WXLoginHelper
import org.json.JSONObject

class ShareUrlResponseListener(val activity: SendRedPacketStepThreeActivity,
                               val platform: Int,
                               val labelIds: String,
                               val handler: Handler)
    : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject?, requestCode: Int) {
        // The activity's loadingDialog must be set before the request is sent; if it is null, this
        // throws before anything else runs.
        if (activity.loadingDialog == null){
            throw NullPointerException()
        }

        activity.loadingDialog!!.dismiss()

        // Only a reply whose success is true goes further; otherwise the dialog is just dismissed.
        if (response!!.optBoolean("success", false)){
            val accountList = response.optJSONArray("data")

            var accountExist = false

            // If the data array is missing, the range is 0..-1 and the loop never runs, so
            // accountExist stays false and a login starts.
            for (i in 0..(accountList?.length() ?: 0)-1){
                val channel = accountList.optJSONObject(i).optInt("channel", 0)
                var needChannel = 0
                // Platform codes map to channels: 1 gives 3, 3 or 4 gives 1, and 6 or 7 gives 2.
                // For example, platform 6 matches an entry with channel 2 and isValid 1. Platforms
                // 0, 2 and 5 keep needChannel at 0.
                when (platform){
                    0 -> {}
                    1 -> { needChannel = 3}  //新浪
                    2 -> {}
                    3, 4 -> { needChannel = 1}  //微信
                    5 -> {}
                    6, 7 -> { needChannel = 2}  //QQ
                }
                // accountExist is overwritten on each pass, so the break on the first match keeps
                // a later entry from clearing it.
                accountExist = channel == needChannel && accountList.optJSONObject(i).optInt("isValid", 0) == 1
                if (accountExist) break
            }

            if (accountExist){
                activity.getShareFromServer2(platform, labelIds, handler)
            } else {
                // Platforms 0, 2 and 5 start no login, so when no account matches, the flow stops
                // here for them.
                when (platform){
                    0 -> {}
                    1 -> { WeiboLoginHelper.getInstance().login(ShareUrlWeiboLoginCallback(this))}  //新浪
                    2 -> {}
                    3, 4 -> { WXLoginHelper.getInstance().login(ShareUrlWxLoginCallback(this))}  //微信
                    5 -> {}
                    6, 7 -> { QQLoginHelper.getInstance().login(ShareUrlQqLoginCallback(this))}  //QQ
                }
            }
        }
    }
}
