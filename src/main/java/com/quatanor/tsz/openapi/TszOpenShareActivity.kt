/*
 * Runs a share request from a URI whose query carries the channel, link, title, text and thumbnail
 * path, and reports the outcome to the caller as an errorCode extra. checkIntent fills the fields
 * first; the first onResume then asks the server which third-party accounts are bound, and either
 * shares at once or logs in through the matching helper, binds that account with
 * bindUserThirdInfo, then shares. Each share callback cancels the pending timeout message, maps
 * the platform code to an ErrorCode value and finishes. The flag, isLogining and isLoginResponse
 * fields decide what later onResume calls do when the user returns from another app.
 */
package com.quatanor.tsz.openapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.qqapi.QQShareHelper
import com.quatanor.tsz.util.OtherAccountLoginHelper
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.quatanor.tsz.wxapi.WXLoginHelper
import com.quatanor.tsz.wxapi.WXShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

import org.json.JSONArray
import org.json.JSONObject
import android.net.Uri
import java.io.File
import java.io.IOException

class TszOpenShareActivity : RootActivity() {

    /**
     * Set by checkIntent from the query; one of the ShareChannel values, or 0 when the parameter
     * is absent.
     */
    private var shareChannel = 0

    /**
     * Share data copied from the query by checkIntent; share() does nothing unless all four are
     * non-empty.
     */
    private var url = ""
    private var title = ""
    private var content = ""
    private var thumbPath = ""

    private lateinit var contentView: RelativeLayout

    private var loadingDialog: TszLoadingDialog? = null
    /**
     * Its only message, what 200, ends the activity with ERROR_RESULT_TIME_OUT unless a share
     * callback removes it first.
     */
    private var handler: Handler? = null
    /**
     * Set once the account lookup has been started, so later onResume calls do not repeat it.
     */
    private var flag = false

    /**
     * isLogining marks that a third-party login was started and isLoginResponse that a login
     * callback has arrived; onResume uses them to decide whether to wait or finish.
     */
    private var isLogining = false
    private var isLoginResponse = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contentView = RelativeLayout(this)
        setContentView(contentView)

        // Any message posted here is treated as a timeout; like every result, it is reported with
        // RESULT_OK and the actual code is carried only in the extra.
        handler = Handler(Handler.Callback {
            setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_RESULT_TIME_OUT))
            finish()
            true
        })

        loadingDialog = TszLoadingDialog.Builder(this).build()
    }


    override fun onResume() {
        super.onResume()

        // Only the first resume queries bindings; returning from another app reaches the other
        // branches.
        if (!flag) {
            loadingDialog!!.setHint(getString(R.string.please_wait))
            loadingDialog!!.show()
            addRequest(Url.GET_USER_THIRD_INFO, null, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    loadingDialog!!.dismiss()
                    if (response.optBoolean("success", false)) {
                        var isBind = false
                        var jsonArray = response.optJSONArray("data") ?: JSONArray()
                        // Maps the share channel to the server's account channel numbers: Weibo 3,
                        // WeChat 1, QQ 2, anything else 0. For example QQ_ZONE (4) gives 2, so an
                        // entry with channel 2 and isValid 1 counts as bound.
                        var channelValue = when {
                            shareChannel == ShareChannel.WEIBO -> 3
                            shareChannel == ShareChannel.WX_TIMELINE
                                    || shareChannel == ShareChannel.WX_SESSION -> 1
                            shareChannel == ShareChannel.QQ
                                    || shareChannel == ShareChannel.QQ_ZONE -> 2
                            else -> 0
                        }
                        // 0..length-1 is empty for an empty array, leaving isBind false so a login
                        // is started.
                        for (i in 0..jsonArray.length() - 1) {
                            var jsonObject = jsonArray.optJSONObject(i)
                            if (channelValue == jsonObject.optInt("channel", 0) &&
                                    1 == jsonObject.optInt("isValid", 0)) {
                                isBind = true
                                break
                            }
                        }
                        if (isBind) {
                            share()
                        } else {
                            // Set before the login helper opens the other app, so the onResume
                            // that follows posts the timeout instead of finishing. If the channel
                            // matches none of the branches below, no login is started.
                            isLogining = true
                            if (shareChannel == ShareChannel.WEIBO) {
                                WeiboLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                    override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                        isLoginResponse = true
                                        // A successful login binds with channel 3, matching
                                        // channelValue above; a failed one finishes without
                                        // setting a result, as the WeChat and QQ branches do with
                                        // 1 and 2.
                                        if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                            bindUserThirdInfo(3, model!!.name, model.thumb, model.id)
                                        }else{
                                            finish()
                                        }
                                    }
                                })
                            } else if (shareChannel == ShareChannel.WX_TIMELINE || shareChannel == ShareChannel.WX_SESSION) {
                                WXLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                    override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                        isLoginResponse = true
                                        if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                            bindUserThirdInfo(1, model!!.name, model.thumb, model.id)
                                        }else{
                                            finish()
                                        }
                                    }
                                })
                            } else if (shareChannel == ShareChannel.QQ || shareChannel == ShareChannel.QQ_ZONE) {
                                QQLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                    override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                        isLoginResponse = true
                                        if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                            bindUserThirdInfo(2, model!!.name, model.thumb, model.id)
                                        }else{
                                            finish()
                                        }
                                    }
                                })
                            } else {
                                finish()
                            }
                        }
                    } else {
                        // A failed lookup finishes without setting a result.
                        finish()
                    }
                }
            })
            flag = true
        } else if (isLogining) {
            // Back from the login app: unless a share callback removes message 200 within one
            // second, the handler reports a timeout.
            handler!!.sendEmptyMessageDelayed(200, 1000)
        } else {
            // isLoginResponse only changes inside login callbacks, which exist only after
            // isLogining becomes true, so this branch, reached after a direct share, always
            // finishes.
            if (!isLoginResponse) {
                finish()
            }
        }
    }

    /**
     * 绑定第三方用户信息
     */
    fun bindUserThirdInfo(channel: Int, belongName: String, belongThumb: String, openId: String) {
        handler!!.removeMessages(200)
        isLogining = false
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        var params = HashMap<String, String>()
        params.put("channel", channel.toString())
        params.put("belongName", "" + belongName)
        params.put("belongThumb", "" + belongThumb)
        params.put("openId", "" + openId)
        // The current location city id is sent along with the account data.
        params.put("cityId", "${TszApplication.getInstance().locationCityModel.id}")
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadingDialog!!.dismiss()
                // Only on success do the returned userId and verifyCode replace those in the
                // stored login model, the app logs in with it and the share proceeds; otherwise
                // the screen closes without a result.
                if (response.optBoolean("success", false)) {
                    // A missing data object becomes an empty one, so userId and verifyCode fall
                    // back to empty strings.
                    var data = response.optJSONObject("data") ?: JSONObject()
                    var loginModel = TszApplication.getInstance().loginModel
                    loginModel.id = data.optString("userId", "")
                    loginModel.verifyCode = data.optString("verifyCode")
                    TszApplication.getInstance().login(loginModel, false)
                    isLogining = true
                    share()
                } else {
                    finish()
                }
            }
        })
    }

    /**
     * Dispatches to the helper for shareChannel; each callback reports a result and finishes, and
     * nothing happens if any share field is empty or the channel is unknown.
     */
    fun share() {
        if (url != "" && title != "" && content != "" && thumbPath != "") {
            if (shareChannel == ShareChannel.WX_TIMELINE) {
                // The WeChat helper gets 1 for the timeline and 0 for a session.
                WXShareHelper.getInstance().sendToWX(url, title, content, SendMessageToWX.Req.WXSceneTimeline, thumbPath, object : WXShareHelper.OnWXShareResponseListener {
                    override fun onWXShareResponse(resp: com.tencent.mm.sdk.modelbase.BaseResp) {
                        handleWXErrorCode(resp)
                    }
                })
            } else if (shareChannel == ShareChannel.WX_SESSION) {
                WXShareHelper.getInstance().sendToWX(url, title, content, SendMessageToWX.Req.WXSceneSession, thumbPath, object : WXShareHelper.OnWXShareResponseListener {
                    override fun onWXShareResponse(resp: com.tencent.mm.sdk.modelbase.BaseResp) {
                        handleWXErrorCode(resp)
                    }
                })
            } else if (shareChannel == ShareChannel.QQ) {
                // Each QQ share gets a fresh transaction from createTransaction.
                QQShareHelper.getInstance().sendToQQ(url, title, content, thumbPath, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                    override fun onShareResponse(transaction: String, errorCode: Int) {
                        handleQQErrorCode(errorCode)
                    }
                })
            } else if (shareChannel == ShareChannel.QQ_ZONE) {
                QQShareHelper.getInstance().sendToQQZone(url, title, content, thumbPath, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                    override fun onShareResponse(transaction: String, errorCode: Int) {
                        handleQQErrorCode(errorCode)
                    }
                })
            } else if (shareChannel == ShareChannel.WEIBO) {
                WeiboShareHelper.getInstance().sendToWeibo(url, title, content, thumbPath, object : WeiboShareHelper.OnWeiboShareResponseListener {
                    override fun onWeiboShareResponse(baseResp: BaseResponse) {
                        // Cancels the pending timeout so it cannot replace this result.
                        handler!!.removeMessages(200)
                        // Weibo codes: 0 success, 1 user cancel, anything else failure.
                        when (baseResp.errCode) {
                            WBConstants.ErrorCode.ERR_OK -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_OK))

                            WBConstants.ErrorCode.ERR_CANCEL -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_USER_CANCEL))

                            else -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_FAILED))
                        }
                        finish()
                    }
                })
            }
        }
    }

    /**
     * 处理微信回调
     */
    private fun handleWXErrorCode(resp: com.tencent.mm.sdk.modelbase.BaseResp) {
        // Same shape as the Weibo and QQ handlers: cancel the timeout, map the code, finish.
        handler!!.removeMessages(200)
        when (resp.errCode) {
            com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_OK -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_OK))

            com.tencent.mm.sdk.modelbase.BaseResp.ErrCode.ERR_USER_CANCEL -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_USER_CANCEL))

            else -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_FAILED))
        }
        finish()
    }

    private fun handleQQErrorCode(errorCode: Int) {
        handler!!.removeMessages(200)
        // QQ reports 0 for success and -1 for cancel; other values become ERROR_FAILED.
        when (errorCode) {
            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_OK))
            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_USER_CANCEL))
            else -> setResult(Activity.RESULT_OK, Intent().putExtra(ErrorCode.RESULT_ERROR_CODE, ErrorCode.ERROR_FAILED))
        }
        finish()
    }

    /**
     * Reads the request from the intent's URI query; returning false rejects it. A missing
     * shareChannel parses as 0, while a non-numeric one such as "abc" throws and returns false.
     */
    override fun checkIntent(intent: Intent): Boolean {
        try {
            shareChannel = (intent.data.getQueryParameter(PARAM_SHARE_CHANNEL_INTEGER) ?: "0").toInt()
        } catch (e: Exception) {
            return false
        }
        url = intent.data.getQueryParameter(PARAM_URL_STRING) ?: ""
        title = intent.data.getQueryParameter(PARAM_TITLE_STRING) ?: ""
        content = intent.data.getQueryParameter(PARAM_CONTENT_STRING) ?: ""
        thumbPath = intent.data.getQueryParameter(PARAM_THUMB_PATH) ?: ""
        // All four strings must be non-empty, and the thumbnail must not lie inside this app's
        // data directory.
        return url != "" && title != "" && content != "" && thumbPath != "" && !isInAppDataDir(thumbPath)
    }

    /**
     * A file: URI is reduced to its path via Uri.parse, then both paths are compared in canonical
     * form so .. segments and symbolic links are resolved first.
     */
    private fun isInAppDataDir(path: String): Boolean {
        val file = if (path.startsWith("file:")) File(Uri.parse(path).path ?: "") else File(path)
        return try {
            // The trailing separator keeps a sibling such as /d/app2 from matching base /d/app/.
            // For example /d/app/../app/files/a.png canonicalizes to /d/app/files/a.png and
            // returns true.
            val base = File(applicationInfo.dataDir).canonicalPath + File.separator
            file.canonicalPath.startsWith(base)
        } catch (e: IOException) {
            // A path that cannot be resolved counts as inside, which makes checkIntent reject it.
            true
        }
    }

    /**
     * Query parameter names read by checkIntent.
     */
    companion object {
        private val PARAM_SHARE_CHANNEL_INTEGER = "shareChannel"

        private val PARAM_URL_STRING = "url"
        private val PARAM_TITLE_STRING = "title"
        private val PARAM_CONTENT_STRING = "content"
        private val PARAM_THUMB_PATH = "thumbPath"
    }
}
