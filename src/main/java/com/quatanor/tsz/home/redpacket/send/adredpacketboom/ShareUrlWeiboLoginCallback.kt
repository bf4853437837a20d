/*
 * After a Weibo login started by ShareUrlResponseListener, binds the account with type 3 through
 * bindUserThirdInfo. Type 3 is the same number as the channel checked for platform 1. It passes on
 * the listener's platform, labelIds and handler so the share can go on; a failed login or a null
 * model does nothing.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import com.quatanor.tsz.util.OtherAccountLoginHelper

class ShareUrlWeiboLoginCallback(private val listener: ShareUrlResponseListener) : OtherAccountLoginHelper.OnLoginCallback {

    override fun onLogin(err: OtherAccountLoginHelper.LoginError?, model: OtherAccountLoginHelper.UserBaseInfoModel?){
        if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null){
            listener.activity.bindUserThirdInfo(3, model.name, model.thumb, model.id, listener.platform, listener.labelIds, listener.handler)
        }
    }
}
