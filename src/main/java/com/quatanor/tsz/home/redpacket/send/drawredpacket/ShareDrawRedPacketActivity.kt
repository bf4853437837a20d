/*
 * Lets the sender of a draw red packet share it, either into a red packet group or out to QQ,
 * Qzone, WeChat or Weibo. checkIntent stores the lottery id, group id and good name from the
 * intent. onAttachedToWindow sizes the packet button from the measured top background, flips the
 * content in, and wires the close button and the share channel view. A channel pick goes through
 * onSelected to shareToRedPacketGroup or shareToOpenPlatform. Both reach getShareFromServer2
 * through getShareUrlFromServer, sometimes after a third-party login and bindUserThirdInfo, and
 * the share data returns as a ShareModel in a Handler message. A confirmed share calls
 * showReShareView, which replaces the packet button with the close button.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Camera
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.Transformation
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.qqapi.QQShareHelper
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.OtherAccountLoginHelper
import com.quatanor.tsz.view.ShareChannelView
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.quatanor.tsz.wxapi.WXLoginHelper
import com.quatanor.tsz.wxapi.WXShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants
import com.tencent.mm.sdk.modelbase.BaseResp
import org.json.JSONArray
import org.json.JSONObject
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

/**
 * Implements ShareChannelView.OnSelectedListener so the channel view reports each tapped channel
 * to onSelected.
 */
class ShareDrawRedPacketActivity : RootActivity(), ShareChannelView.OnSelectedListener {

    /**
     * Built on the first back press and reused on every later one, so only one confirmation dialog
     * ever exists.
     */
    private var backDialog: LollipopDialog? = null

    /**
     * Read from the PARAM_LOTTERY_ID_INTEGER extra and must be nonzero for checkIntent to pass. It
     * is sent as lotteryId in the group share callback and as tranId in the share URL request.
     */
    private var drawRedPacketId: Int = 0
    /**
     * Read from the SHARE_DRAW_GROUP_ID_INTEGER extra and must be nonzero. It is sent with the
     * label lookup, the share URL request and the group share callback.
     */
    private var groupId: Int = 0
    private var lotteryId: Int = 0
    /**
     * Sent as the name parameter of the share URL request; it stays an empty string when the
     * intent has no PARAM_GOOD_NAME extra.
     */
    private var goodName: String = ""
    private var redPacketGroupLogo: String? = null

    /**
     * Only an explicit true keeps the QR_CODE channel enabled; both null and false disable it in
     * onAttachedToWindow.
     */
    private var isAgentStore: Boolean? = null


    private var shareRedPacketView: View? = null
    private var closeView: View? = null
    private var shareLayout: View? = null
    private var shareChannelView: ShareChannelView? = null
    private var loadingDialog: TszLoadingDialog? = null

    /**
     * Set by showReShareView once any share succeeds.
     */
    private var isShowReShareView = false
    /**
     * Set only after an open platform reports a successful share.
     */
    private var isSenddingToOpenPlatform = false

    /**
     * Scales Y from 0 to 1 around the horizontal centre and bottom edge, so the share layout grows
     * upward from its bottom while fading in over 200 ms. It is built once and restarted each time
     * showShareMenu reveals the layout.
     */
    private val shareLayoutShowAnimation = AnimationSet(true).apply {
        addAnimation(ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation
                .RELATIVE_TO_SELF, 1.0f))
        addAnimation(AlphaAnimation(0.0f, 1.0f))
        duration = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_draw_red_packet)

        // One non-cancelable dialog serves every request below. Each step sets its own hint before
        // showing it, so the text always names the step in progress.
        loadingDialog = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .build()
    }

    /**
     * View setup runs here rather than in onCreate, and the sizes it needs are read later in post
     * callbacks.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        shareRedPacketView = findViewById(R.id.share_red_packet)

        val redPacketBgTopView: View = findViewById(R.id.red_packet_bg_top)
        // Posting defers the sizing until after layout; before that the background's width and
        // height would still be zero.
        redPacketBgTopView.post {
            val shareRedPacketParams = shareRedPacketView?.layoutParams as RelativeLayout.LayoutParams
            // Worked example: a top background 470 px wide and 300 px high gives a button 160 by
            // 160. Then 160 / 5 * 3 is 96 in integer steps, so topMargin is 204 and the button
            // overlaps the background's bottom edge by three fifths of its own size.
            shareRedPacketParams.width = (redPacketBgTopView.width / 2.9375).toInt()
            shareRedPacketParams.height = shareRedPacketParams.width
            shareRedPacketParams.topMargin = redPacketBgTopView.height - shareRedPacketParams.width / 5 * 3
            shareRedPacketView?.layoutParams = shareRedPacketParams

            val contentLayout: View = findViewById(R.id.content_layout)
            // A second post waits for the content layout to be measured, since the flip reads its
            // width and height on every frame.
            contentLayout.post {
                // Flips the content in around the Y axis, pushing it away from the camera half way through
                val animation = object : Animation() {

                    // Created in initialize, so each run of the animation gets a fresh Camera
                    // before the first frame.
                    var camera: Camera? = null

                    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
                        super.initialize(width, height, parentWidth, parentHeight)

                        camera = Camera()
                    }

                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                        // The angle runs from 270 degrees at the start to 360 at the end, so the
                        // content starts edge-on and turns to face the viewer; at interpolatedTime
                        // 0.5 it is 315.
                        val rotationDegree = 270.0f + (360.0f - 270.0f) * interpolatedTime
                        // The depth forms a triangle: zero at both ends and a peak of width / 8
                        // halfway. For an 800 px wide layout the content is pushed 100 px away at
                        // interpolatedTime 0.5.
                        val travelDistance = (0.5f - Math.abs(interpolatedTime - 0.5f)) * contentLayout.width / 4
                        val matrix = t?.matrix

                        // save and restore keep each frame's translation and rotation from piling
                        // onto the previous frame's camera state.
                        camera?.save()
                        camera?.translate(0.0f, 0.0f, travelDistance)
                        camera?.rotateY(rotationDegree)
                        camera?.getMatrix(matrix)
                        camera?.restore()

                        // The pre and post translations move the pivot to the layout's centre, so
                        // it turns about its vertical centre line instead of its left edge.
                        matrix?.preTranslate(-contentLayout.width.toFloat() / 2, -contentLayout.height.toFloat() / 2)
                        matrix?.postTranslate(contentLayout.width.toFloat() / 2, contentLayout.height.toFloat() / 2)
                    }
                }

                animation.duration = 200
                animation.interpolator = AccelerateDecelerateInterpolator()
                contentLayout.startAnimation(animation)
                contentLayout.visibility = View.VISIBLE
            }
        }

        closeView = findViewById(R.id.close)
        // The close button never finishes directly; it always goes through the confirmation
        // dialog.
        closeView?.setOnClickListener {
            onBackButtonClicked()
        }

        shareRedPacketView?.setOnClickListener {
            showShareMenu()
        }

        shareLayout = findViewById(R.id.share_layout)
        shareChannelView = findViewById<View>(R.id.share_channel) as ShareChannelView
        shareChannelView!!.setOnSelectedListener(this)
        shareChannelView!!.hintChannels()
        // Any exception thrown by loadImage is swallowed, and failure, start and cancel callbacks
        // do nothing, so a missing logo only leaves the group icon unset.
        try {
            MediaUtil.loadImage(redPacketGroupLogo, object : MediaUtil.OnImageLoadListener {
                override fun onFailed() {
                }

                override fun onStart() {
                }

                override fun onCanceled() {
                }

                override fun onComplete(bitmap: Bitmap) {
                    shareChannelView!!.setRedPacketGroupIcon(bitmap)
                }
            })
        } catch (e: Exception) {
        }
        // An empty true branch means the code only acts when the flag is not true, disabling the
        // QR code channel.
        if (isAgentStore != null && isAgentStore as Boolean) {
        } else {
            shareChannelView?.disableChannels(ShareChannelView.Channel.QR_CODE)
        }
    }

    /**
     * Every close, including the one from the back dialog, fades this screen out instead of using
     * the default transition.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Acts only while the layout is INVISIBLE, so repeated taps on the packet do not restart the
     * animation. Making it focusable lets the revealed menu take focus and touch.
     */
    private fun showShareMenu() {
        if (shareLayout?.visibility == View.INVISIBLE) {
            shareLayout?.isFocusable = true
            shareLayout?.isFocusableInTouchMode = true
            shareLayout?.visibility = View.VISIBLE
            shareLayout?.startAnimation(shareLayoutShowAnimation)
        }
    }

    /**
     * Channels not listed here, such as QR_CODE, fall through the when and do nothing.
     */
    override fun onSelected(channel: ShareChannelView.Channel) {
        when (channel) {
            ShareChannelView.Channel.RED_PACKET_GROUP -> {
                shareToRedPacketGroup(null)
            }
            ShareChannelView.Channel.QQ, ShareChannelView.Channel.QQ_ZONE, ShareChannelView
            .Channel.WX_SESSION,
            ShareChannelView.Channel.WX_TIMELINE, ShareChannelView.Channel.WEIBO -> {
                shareToOpenPlatform(channel)
            }
            else -> {}
        }
    }

    /**
     * Fetches the group's labels, lets the user pick some in SelectLabelDialog, and then requests
     * share data with platform 9 and the picked ids. After that it reports the share to
     * SHARE_LOTTERY_CALLBACK. Only a successful callback shows the reshare view and broadcasts
     * ACTION_SEND_TO_GROUP_SUCCESS. The openPlatformChannel argument is not read.
     */
    private fun shareToRedPacketGroup(openPlatformChannel: ShareChannelView.Channel?) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = hashMapOf<String, String?>().apply {
            put("groupId", "$groupId")
        }
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val groupLabels = arrayListOf<GroupLabelModel>()
                    // A response without data becomes an empty array, so the range 0..-1 below is
                    // empty and the dialog opens with no labels.
                    val array = response.optJSONArray("data") ?: JSONArray()
                    for (i in 0..array.length() - 1) {
                        groupLabels.add(GroupLabelModel(array.optJSONObject(i)))
                    }

                    var selectLabelDialog = SelectLabelDialog(this@ShareDrawRedPacketActivity,
                            groupLabels,
                            object : SelectLabelDialog.OnSelectedListener {
                                override fun onSelected(selectedIds: String) {
                                    // Platform 9 is not among 1, 3, 4, 6 and 7, so
                                    // getShareUrlFromServer skips the account check and goes
                                    // straight to getShareFromServer2. This handler ignores the
                                    // ShareModel it receives and only sends the callback.
                                    getShareUrlFromServer(9, selectedIds, Handler(Handler.Callback { msg ->
                                        var params = hashMapOf<String, String>().apply {
                                            put("lotteryId", "${drawRedPacketId}")
                                            put("groupId", "${groupId}")
                                            put("labelId", selectedIds)
                                        }
                                        addRequest(Url.SHARE_LOTTERY_CALLBACK, params, 0, object : RequestQueue.OnResponseListener {

                                            override fun onResponse(response: JSONObject, requestCode: Int) {
                                                if (response.optBoolean("success", false)) {
                                                    showReShareView()
                                                    sendBroadcast(Intent(ACTION_SEND_TO_GROUP_SUCCESS))
                                                }
                                            }
                                        })
                                        // Returning true marks the message as handled, so the
                                        // Handler's own handleMessage is not called.
                                        true
                                    }))
                                }
                            })
                    // Cancelling only closes the label dialog; no share request is made.
                    selectLabelDialog?.setOnCancelButtonClickListener(object : SelectLabelDialog.OnCancelButtonClickListener {
                        override fun onCancelButtonClick() {
                            selectLabelDialog?.dismiss()
                        }
                    })
                    selectLabelDialog?.show()
                }
                // Dismissed whether the label request succeeded or not; a failed response shows no
                // message and leaves the screen as it was.
                loadingDialog!!.dismiss()
            }
        })
    }

    /**
     * Each channel requests share data with its own platform code and labelIds "0": WX_SESSION 3,
     * WX_TIMELINE 4, QQ 6, QQ_ZONE 7, WEIBO 1. It then sends the returned ShareModel through the
     * matching helper. Only a success code leads to showReShareView; a cancel or any other code
     * shows a toast.
     */
    private fun shareToOpenPlatform(channel: ShareChannelView.Channel) {
        when (channel) {
            ShareChannelView.Channel.WX_SESSION -> {
                getShareUrlFromServer(3, "0", Handler(Handler.Callback { msg ->
                    var share = msg.obj as ShareModel
                    var onWXShareResponseListener = object : WXShareHelper.OnWXShareResponseListener {
                        override fun onWXShareResponse(resp: BaseResp) {
                            // A cancel shows the cancel toast, ERR_OK counts as shared, and every
                            // other WeChat code shows the failure toast.
                            when (resp.errCode) {
                                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                BaseResp.ErrCode.ERR_OK -> {
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                else -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    // The two WeChat branches differ only in the platform code, 3 here and 4
                    // there, and in this argument: 0 here and 1 in WX_TIMELINE.
                    WXShareHelper.getInstance().sendToWX(
                            share?.shareUrl,
                            share?.title,
                            share?.content,
                            SendMessageToWX.Req.WXSceneSession,
                            share?.thumb,
                            onWXShareResponseListener)
                    true
                }))
            }
            ShareChannelView.Channel.WX_TIMELINE -> {
                getShareUrlFromServer(4, "0", Handler(Handler.Callback { msg ->
                    var share = msg.obj as ShareModel
                    var onWXShareResponseListener = object : WXShareHelper.OnWXShareResponseListener {
                        override fun onWXShareResponse(resp: BaseResp) {
                            when (resp.errCode) {
                                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                BaseResp.ErrCode.ERR_OK -> {
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                else -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    WXShareHelper.getInstance().sendToWX(
                            share?.shareUrl,
                            share?.title,
                            share?.content,
                            SendMessageToWX.Req.WXSceneTimeline,
                            share?.thumb,
                            onWXShareResponseListener)
                    true
                }))
            }
            ShareChannelView.Channel.QQ -> {
                (getShareUrlFromServer(6, "0", Handler(Handler.Callback { msg ->
                    var share = msg.obj as ShareModel
                    var onQQShareResponseListener = object : QQShareHelper.OnQQShareResponseListener {
                        override fun onShareResponse(transaction: String, errorCode: Int) {
                            // The QQ listener treats -1 as a user cancel and 0 as success; any
                            // other code is a failure.
                            when (errorCode) {
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                else -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }


                    QQShareHelper.getInstance().sendToQQ(
                            share?.shareUrl,
                            share?.title,
                            share?.content,
                            share?.thumb,
                            QQShareHelper.createTransaction(),
                            onQQShareResponseListener)
                    true
                })))
            }
            ShareChannelView.Channel.QQ_ZONE -> {
                (getShareUrlFromServer(7, "0", Handler(Handler.Callback { msg ->
                    var share = msg.obj as ShareModel
                    var onQQShareResponseListener = object : QQShareHelper.OnQQShareResponseListener {
                        override fun onShareResponse(transaction: String, errorCode: Int) {
                            when (errorCode) {
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                else -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }

                    // Same flow as QQ, but it calls sendToQQZone with platform code 7.
                    QQShareHelper.getInstance().sendToQQZone(
                            share?.shareUrl,
                            share?.title,
                            share?.content,
                            share?.thumb,
                            QQShareHelper.createTransaction(),
                            onQQShareResponseListener)
                    true
                })))
            }
            ShareChannelView.Channel.WEIBO -> {
                (getShareUrlFromServer(1, "0", Handler(Handler.Callback { msg ->
                    var share = msg.obj as ShareModel
                    var onWeiboShareResponseListener = object : WeiboShareHelper.OnWeiboShareResponseListener {
                        override fun onWeiboShareResponse(baseResponse: BaseResponse) {
                            // Weibo uses 0 for success and 1 for a user cancel; the order differs
                            // from the QQ branches.
                            when (baseResponse.errCode) {
                                WBConstants.ErrorCode.ERR_OK -> {
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                WBConstants.ErrorCode.ERR_CANCEL -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                else -> {
                                    Toast.makeText(this@ShareDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    WeiboShareHelper.getInstance().sendToWeibo(
                            share?.shareUrl,
                            share?.title,
                            share?.content,
                            share?.thumb,
                            onWeiboShareResponseListener)
                    true
                })))
            }
            else -> {}
        }
    }

    /**
     * Shows the success toast and reveals the close button and the second hint, and swaps the
     * third hint's text. Setting the packet button to GONE means the share menu can no longer be
     * opened by tapping it.
     */
    fun showReShareView() {
        Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show()
        isShowReShareView = true
        closeView?.visibility = View.VISIBLE
        (findViewById<TextView>(R.id.hint3)).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
        shareRedPacketView?.visibility = View.GONE
    }

    /**
     * The dialog cannot be cancelled by touch or back. Only BUTTON_NEGATIVE closes the screen; the
     * other button does nothing here.
     */
    private fun onBackButtonClicked() {
        backDialog = backDialog
                ?: LollipopDialog.Builder(this)
                        .setTitle(R.string.warmprompt)
                        .setCancelable(false)
                        .setContent(R.string.share_draw_red_packet_back_hint)
                        .setPositiveButtonText(R.string.lollipop_dialog_negative_default_text)
                        .setNegativeButtonText(R.string.lollipop_dialog_positive_default_text)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                                    // The broadcast goes out before finish so other screens
                                    // listening for this action can close as well.
                                    sendBroadcast(Intent("com.quatanor.tsz.Action/actionCloseSendDrawRedPacket"))
                                    finish()
                                }
                            }
                        })
                        .build()
        backDialog?.show()
    }

    /**
     * Platforms 1, 3, 4, 6 and 7 need a bound, valid third-party account before share data can be
     * fetched; every other code goes straight to getShareFromServer2. The bound accounts are
     * fetched and the matching channel is looked for. If it is missing, the matching helper is
     * used to log in and bindUserThirdInfo is called, which then continues to getShareFromServer2.
     */
    fun getShareUrlFromServer(platform: Int, labelIds: String, handler: Handler) {
        when (platform) {
            1, 3, 4, 6, 7 -> {
                loadingDialog!!.setHint(getString(R.string.please_wait))
                loadingDialog!!.show()
                addRequest(Url.GET_USER_THIRD_INFO, null, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        // Dismissed before the response is parsed, because the next step shows the
                        // dialog again with its own hint.
                        loadingDialog!!.dismiss()
                        if (response.optBoolean("success", false)) {
                            var isBind = false
                            val data = response.optJSONArray("data") ?: JSONArray()
                            for (i in 0..data.length() - 1) {
                                val channel = data.optJSONObject(i).optInt("channel", 0)
                                // Third-party account channel that belongs to the share platform
                                val expectedChannel = when (platform) {
                                    1 -> 3
                                    3, 4 -> 1
                                    6, 7 -> 2
                                    else -> 0
                                }
                                // The loop stops at the first valid match. Entries whose isValid
                                // is not 1 are ignored, so an invalid binding sends the user
                                // through login again.
                                if (channel == expectedChannel && data.optJSONObject(i).optInt("isValid", 0) == 1) {
                                    isBind = true
                                    break
                                }
                            }

                            if (isBind) {
                                getShareFromServer2(platform, labelIds, handler)
                            } else {
                                when (platform) {
                                    // A failed or cancelled login ends the chain here, and no
                                    // share request is made. The channel number passed to
                                    // bindUserThirdInfo equals the one this platform maps to
                                    // above.
                                    1 -> WeiboLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                bindUserThirdInfo(3, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        }
                                    })
                                    3, 4 -> WXLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                bindUserThirdInfo(1, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        }
                                    })
                                    6, 7 -> QQLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                        override fun onLogin(err: OtherAccountLoginHelper.LoginError, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                bindUserThirdInfo(2, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }
                })
            }
            else -> getShareFromServer2(platform, labelIds, handler)
        }
    }

    /**
     * Posts the logged-in account's name, avatar and open id with the current city id. On success
     * it overwrites the stored login's id and verifyCode from the response and logs in again. It
     * then continues to getShareFromServer2 with the original platform, labels and handler. A
     * failed response stops the chain after the dialog closes.
     */
    fun bindUserThirdInfo(channel: Int, belongName: String, belongThumb: String, openId: String,
                          platform: Int, labelIds: String, handler: Handler) {
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        val params = hashMapOf<String, String?>().apply {
            put("channel", channel.toString())
            put("belongName", "$belongName")
            put("belongThumb", "$belongThumb")
            put("openId", "$openId")
            put("cityId", TszApplication.getInstance().locationCityModel.id.toString())
        }
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadingDialog!!.dismiss()
                if (response.optBoolean("success", false)) {
                    // A response without data becomes an empty object, so the id falls back to ""
                    // and verifyCode to optString's empty default.
                    val data = response.optJSONObject("data") ?: JSONObject()
                    val loginModel = TszApplication.getInstance().loginModel
                    loginModel.id = data.optString("userId", "")
                    loginModel.verifyCode = data.optString("verifyCode")
                    TszApplication.getInstance().login(loginModel, false)
                    getShareFromServer2(platform, labelIds, handler)
                }
            }
        })
    }

    /**
     * Sends fixed shareType 30 and lvl 1 with the caller's platform and labels. On success it
     * posts what 200 with a ShareModel built from data to the handler, which runs the callback on
     * the thread whose looper the Handler was created on. On failure no message is sent, so that
     * share ends silently; the loading dialog closes in both cases.
     */
    fun getShareFromServer2(platform: Int, labelIds: String, handler: Handler) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = hashMapOf<String, String?>().apply {
            put("shareType", "30")
            put("platform", platform.toString())
            put("labelIds", labelIds)
            put("lvl", "1")
            put("groupId", "$groupId")
            put("name", goodName)
            put("tranId", drawRedPacketId.toString())
        }
        addRequest(Url.GET_SHARE_URL, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    handler.sendMessage(handler.obtainMessage(200, ShareModel(response.optJSONObject("data"))))
                }
                loadingDialog!!.dismiss()
            }
        })
    }

    /**
     * Missing extras fall back to 0 and "", so the method returns false whenever either id is
     * absent or zero.
     */
    override fun checkIntent(intent: Intent): Boolean {
        drawRedPacketId = intent.getIntExtra(PARAM_LOTTERY_ID_INTEGER, 0)
        groupId = intent.getIntExtra(SHARE_DRAW_GROUP_ID_INTEGER, 0)
        goodName = intent.getStringExtra(PARAM_GOOD_NAME) ?: ""
        redPacketGroupLogo = intent.getStringExtra(PARAM_BRAND_LOGO_STRING)
        return (drawRedPacketId != 0 && groupId != 0)
    }


    companion object {

        /**
         * Broadcast only after the group share callback reports success.
         */
        const val ACTION_SEND_TO_GROUP_SUCCESS = "com.quatanor.tsz.action/actionSendDarwRedPacketSuccess"

        /**
         * The lottery and group ids must be put as Int extras, since getIntExtra returns the 0
         * default for a key of any other type.
         */
        const val PARAM_LOTTERY_ID_INTEGER = "lotteryId"
        const val SHARE_DRAW_GROUP_ID_INTEGER = "shareDrawGroupId"
        const val PARAM_BRAND_LOGO_STRING = "brandLogo"
        const val PARAM_GOOD_NAME = "goodName"
    }


}
