/*
 * Checks whether the user has a valid third-party account bound for the chosen share platform
 * before share content is fetched. On success it scans the data array for a record whose channel
 * matches the platform and whose isValid is 1. If one is found it calls
 * activity.getShareFromServer2. Otherwise it starts that platform's login, and a successful login
 * calls activity.bindUserThirdInfo with the same channel. platform, labelIds and handler are
 * passed along so the share can continue after the account is bound.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.os.Handler

import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.util.OtherAccountLoginHelper
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.wxapi.WXLoginHelper

import org.json.JSONArray
import org.json.JSONObject

internal class ShareUrlResponseListener(private val activity: PreviewDrawRedPacketActivity, private val platform: Int, private val labelIds: String, private val handler: Handler) : RequestQueue.OnResponseListener {

    override fun onResponse(response: JSONObject, requestCode: Int) {
        // The dialog is dismissed first, so it closes even when the response reports failure or a
        // login starts next.
        activity.loadingDialog!!.dismiss()
        if (response.optBoolean("success", false)) {
            // A missing data array counts as empty, which leads to the login branch.
            val data = response.optJSONArray("data") ?: JSONArray()
            var bound = false
            // The loop stops at the first valid match. For example, for platform 6 an entry with
            // channel 2 and isValid 1 sets bound, while channel 2 with isValid 0 is skipped.
            for (i in 0..data.length() - 1) {
                val channel = data.optJSONObject(i).optInt("channel", 0)
                // Channel of the bound account that matches the share platform
                val expectedChannel: Int
                when (platform) {
                    1 -> expectedChannel = 3
                    3, 4 -> expectedChannel = 1
                    6, 7 -> expectedChannel = 2
                    else -> expectedChannel = 0
                }
                if (channel == expectedChannel && data.optJSONObject(i).optInt("isValid", 0) == 1) {
                    bound = true
                    break
                }
            }
            if (bound) {
                activity.getShareFromServer2(platform, labelIds, handler)
            } else {
                // Platforms other than 1, 3, 4, 6 and 7 take no action here. A failed or cancelled
                // login also does nothing, so no share follows.
                when (platform) {
                    1 -> WeiboLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {

                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                activity.bindUserThirdInfo(3, model!!.name, model.thumb, model.id!!, platform, labelIds, handler)
                            }
                        }
                    })
                    3, 4 -> WXLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {

                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                activity.bindUserThirdInfo(1, model!!.name, model.thumb, model.id!!, platform, labelIds, handler)
                            }
                        }
                    })
                    6, 7 -> QQLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {

                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                activity.bindUserThirdInfo(2, model!!.name, model.thumb, model.id!!, platform, labelIds, handler)
                            }
                        }
                    })
                }
            }
        }
    }
}
