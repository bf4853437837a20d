/*
 * After a WeChat login started by ShareUrlResponseListener, binds the account with type 1 through
 * bindUserThirdInfo. Type 1 is the same number as the channel checked for platforms 3 and 4. It
 * passes on the listener's platform, labelIds and handler so the share can go on; a failed login
 * or a null model does nothing.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import com.quatanor.tsz.util.OtherAccountLoginHelper

class ShareUrlWxLoginCallback(private val listener: ShareUrlResponseListener) : OtherAccountLoginHelper.OnLoginCallback {

    override fun onLogin(err: OtherAccountLoginHelper.LoginError?, model: OtherAccountLoginHelper.UserBaseInfoModel?){
        if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null){
            listener.activity.bindUserThirdInfo(1, model.name, model.thumb, model.id, listener.platform, listener.labelIds, listener.handler)
        }
    }
}
