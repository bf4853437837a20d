/*
 * Runs the final share step for a created red packet: the user picks a share channel, and each
 * pick becomes server requests that post the packet or return a share link. checkIntent reads the
 * pool id, amount, pay type and other extras before any view work. onCreate loads the user's red
 * packet groups into datas and registers a receiver. onAttachedToWindow sizes the layout and
 * disables channels based on those extras. ShareChannelView picks reach onSelected, which either
 * asks about also sharing to the red packet group or calls getShareUrlFromServer; that method ends
 * in getShareFromServer2, which hands a ShareModel to a per-channel Handler, after which the
 * screen enters the re-share state where closing needs confirmation.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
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
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.my.wallet.MyGroupListActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.view.ShareChannelView

import java.io.Serializable

import org.json.JSONArray
import org.json.JSONObject

class SendRedPacketStepThreeActivity : RootActivity(), ShareChannelView.OnSelectedListener {
    /**
     * Request code 1 lets onResponse pick out the group list reply; code 2 is passed to
     * startActivityForResult for MyGroupListActivity, though onActivityResult does not check it.
     */
    private var GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE = 1
    private var SHARE_TO_RED_GROUP_REQUEST_CODE = 2

    /**
     * These are filled from extras in checkIntent, which gives every one except activityFlag a
     * non-null default, so the later !! reads on amount, redPoolId and payType do not throw once
     * checkIntent has run.
     */
    private var isAgentStore: Boolean? = null
    private var brandContent: String? = null
    private var amount: Double? = null
    private var payType: Int? = null
    private var userType: Int? = null
    private var redPacketGroupLogo: String? = null
    private var isPhoneNum = false

    private var closeView: View? = null
    private var shareRedPacketView: View? = null
    private var shareLayout: View? = null

    internal var loadingDialog: TszLoadingDialog? = null

    private var shareChannelView: ShareChannelView? = null

    internal var channelId: Int? = null

    /**
     * checkIntent requires this to be above zero. It is sent as redPoolId to MyGroupListActivity
     * and SHARE_TO_APP, as tranId to GET_SHARE_URL, and to the QR code screen.
     */
    internal var redPoolId: Int? = null

    private var activityFlag: Int? = 0

    private var qrCodeDialog: LollipopDialog? = null

    /**
     * Holds the groups from MY_RED_PACKET_GROUP_INFO. Its size decides whether RED_PACKET_GROUP
     * opens a picker, and the first entry's userId2 is sent as groupId by both
     * shareToRedPacketGroup and getShareFromServer2.
     */
    internal val datas = ArrayList<RedPacketGroupModel>()

    /**
     * While false, choosing any open-platform channel first shows a dialog offering to share to
     * the red packet group as well; while true, the share goes straight to shareToOpenPlatform.
     */
    internal var isSenddingToOpenPlatform: Boolean = false

    private var backDialog: LollipopDialog? = null

    /**
     * Scales only vertically, from 0 to full height with the pivot at the view's bottom edge
     * (pivotY 1.0 relative to self), while fading in over 200 ms. The layout therefore grows
     * upward from its bottom, and showShareMenu reuses this one instance each time.
     */
    private val shareLayoutShowAnimation = AnimationSet(true).apply {
        addAnimation(ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f))
        addAnimation(AlphaAnimation(0.0f, 1.0f))
        duration = 200
    }

    /**
     * Assigned and registered in onCreate and unregistered in onDestroy, so the two calls stay
     * paired over the activity's life.
     */
    private lateinit var receiver: BroadcastReceiver

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_three)
        // The single non-cancelable loading dialog is shared by every request. Each request sets
        // its hint and shows it, and each response listener dismisses it.
        loadingDialog = TszLoadingDialog
                .Builder(this)
                .setCancelable(false)
                .build()

        // The group list is requested as soon as the activity is created, so datas is normally
        // filled before the user picks a channel.
        getMyRedPacketGroupFromServer()

        // Any ACTION_SHARE_NORMAL_RED_PACKET_SUCCESS broadcast switches the screen to the re-share
        // view while leaving all channels enabled.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                showReShareViewNormal()
            }
        }
        registerReceiver(receiver, IntentFilter(ACTION_SHARE_NORMAL_RED_PACKET_SUCCESS))
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        shareRedPacketView = findViewById(R.id.share_red_packet)
        val redPacketBgTopView = findViewById<View>(R.id.red_packet_bg_top)
        // Posting defers the sizing until redPacketBgTopView has been laid out and has a real
        // size. For example, with width 940 and height 600, the share button becomes 940 / 2.9375
        // = 320 square, and topMargin becomes 600 - 320 / 5 * 3 = 600 - 192 = 408 in integer math.
        redPacketBgTopView.post {
            val shareRedPacketParams = shareRedPacketView?.layoutParams as RelativeLayout.LayoutParams
            shareRedPacketParams.width = (redPacketBgTopView.width / 2.9375).toInt()
            shareRedPacketParams.height = shareRedPacketParams.width
            shareRedPacketParams.topMargin = redPacketBgTopView.height - shareRedPacketParams.width / 5 * 3
            shareRedPacketView?.setLayoutParams(shareRedPacketParams)
            //设置分享红包下面的提示
            val hintView = findViewById<View>(R.id.hint3)
            val hintViewLayoutParams = hintView.layoutParams as RelativeLayout.LayoutParams
            // The hint's top margin scales with the background height. A height of 1790 gives 1790
            // / 895.0 * 417 = 834.
            hintViewLayoutParams.topMargin = ((redPacketBgTopView.height / 895.0) * 417).toInt()
            hintView.layoutParams = hintViewLayoutParams

            val contentLayout = findViewById<View>(R.id.content_layout)
            contentLayout.post(ContentFlipRunnable(contentLayout))
        }

        closeView = findViewById(R.id.close)
        closeView?.setOnClickListener { onBackButtonClicked() }

        shareRedPacketView?.setOnClickListener { showShareMenu() }

        shareLayout = findViewById(R.id.share_layout)
        shareChannelView = findViewById<View>(R.id.share_channel) as ShareChannelView
        shareChannelView!!.setOnSelectedListener(this)

        // Any exception from loadImage is swallowed. Only onComplete acts, handing the loaded
        // bitmap to shareChannelView as the group icon.
        try {
            MediaUtil.loadImage(redPacketGroupLogo, object : MediaUtil.OnImageLoadListener {
                override fun onStart() {

                }

                override fun onComplete(bitmap: Bitmap) {
                    shareChannelView!!.setRedPacketGroupIcon(bitmap)
                }

                override fun onFailed() {

                }

                override fun onCanceled() {

                }
            })
        } catch (e: Exception) {
        }

        // When activityFlag is 1, the hint text changes and ShareChannelView disables its own
        // chosen set of channels.
        if (activityFlag == 1) {
            findViewById<TextView>(R.id.hint3).setText(R.string.red_packet_enveloped)
            shareChannelView!!.disableSpecifiedChannels()
        }


        // The QR_CODE channel is offered only when isAgentStore is true; a null value counts as
        // false.
        if (isAgentStore == null || !isAgentStore!!) {
            shareChannelView?.disableChannels(ShareChannelView.Channel.QR_CODE)
        }

        // When userType is 2 and payType is 3, both RED_PACKET_GROUP and APP are disabled.
        if (userType == 2 && payType == 3) {
            //--禁止分享到红包群，平台
            shareChannelView!!.disableChannels(ShareChannelView.Channel.RED_PACKET_GROUP, ShareChannelView.Channel.APP)
        }
    }

    /**
     * When the user is logged out, no request is sent and datas stays empty.
     */
    private fun getMyRedPacketGroupFromServer(){
        if(TszApplication.getInstance().isLogin){
            val params = HashMap<String, String>()
            params["userId"] = "" + TszApplication.getInstance().loginModel.id
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE)
        }
    }

    /**
     * Only a successful reply replaces datas; a failed one keeps the previous list. Every reply,
     * whatever its code, is still passed to super.onResponse.
     */
    override fun onResponse(response: JSONObject?, requestCode: Int) {
        if(requestCode == GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE){
            if(response!!.optBoolean("success", false)){
                datas.clear()
                var dataObject = response.optJSONObject("data") ?: JSONObject()
                val array = dataObject.optJSONArray("dataList") ?: JSONArray()
                // When the array is empty, 0..-1 is an empty range and nothing is added.
                for (index in 0..array.length() - 1) {
                    val node = array.getJSONObject(index)
                    val model = RedPacketGroupModel(node)
                    datas.add(model)
                }
            }
        }
        super.onResponse(response, requestCode)
    }

    /**
     * Any returning activity, whatever its request or result code, switches the screen to the
     * re-share view. This includes returning from MyGroupListActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        showReShareViewNormal()
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Shares the same view changes as showReShareView but leaves every share channel enabled.
     */
    internal fun showReShareViewNormal() {
        isShowReShareView = true
        closeView?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.hint3).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
        shareRedPacketView?.visibility = View.GONE
    }

    /**
     * Both callers shown set isDisableQRCode to true first, which disables only QR_CODE_INVISIBLE.
     * Otherwise every channel except QR_CODE is disabled, leaving the QR code as the only way to
     * share again.
     */
    internal fun showReShareView() {
        isShowReShareView = true
        closeView?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.hint3).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
        shareRedPacketView?.visibility = View.GONE

        if (isDisableQRCode) {
            shareChannelView?.disableChannels(ShareChannelView.Channel.QR_CODE_INVISIBLE)
        } else {
            shareChannelView?.disableChannels(
                    ShareChannelView.Channel.WX_TIMELINE,
                    ShareChannelView.Channel.WX_SESSION,
                    ShareChannelView.Channel.QQ,
                    ShareChannelView.Channel.QQ_ZONE,
                    ShareChannelView.Channel.WEIBO,
                    ShareChannelView.Channel.APP,
                    ShareChannelView.Channel.RED_PACKET_GROUP,
                    ShareChannelView.Channel.COPY_LINK
            )
        }
    }

    /**
     * Acts only when the layout is INVISIBLE, so taps while it is already visible do not restart
     * the animation.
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
     * Both the close view and the back key end up here. Before any share has switched on
     * isShowReShareView, nothing happens, so the screen cannot be left. The dialog is built once
     * and reused; its button labels are passed crosswise, and finish runs on BUTTON_NEGATIVE.
     */
    private fun onBackButtonClicked() {
        if (isShowReShareView) {
            backDialog = backDialog ?: LollipopDialog
                    .Builder(this)
                    .setTitle(R.string.warmprompt)
                    .setCancelable(false)
                    .setContent(R.string.share_red_packet_back_hint1)
                    .setPositiveButtonText(R.string.lollipop_dialog_negative_default_text)
                    .setNegativeButtonText(R.string.lollipop_dialog_positive_default_text)
                    .setDialogListener { buttonId ->
                        run {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                                finish()
                            }
                        }
                    }
                    .build()
            backDialog?.show()
        }
    }

    private var isShowReShareView: Boolean = false
    internal var isDisableQRCode: Boolean = false

    /**
     * Maps each open-platform channel to a platform id: WX_TIMELINE 4, WX_SESSION 3, QQ 6, QQ_ZONE
     * 7, WEIBO 1. Any other channel falls through and does nothing.
     */
    internal fun shareToOpenPlatform(channel: ShareChannelView.Channel) {
        when (channel) {
            (ShareChannelView.Channel.WX_TIMELINE) ->
                getShareUrlFromServer(4, "0", Handler(WxTimelineShareCallback(this)))
            (ShareChannelView.Channel.WX_SESSION) ->
                getShareUrlFromServer(3, "0", Handler(WxSessionShareCallback(this)))
            (ShareChannelView.Channel.QQ) ->
                getShareUrlFromServer(6, "0", Handler(QqShareCallback(this)))
            (ShareChannelView.Channel.QQ_ZONE) ->
                getShareUrlFromServer(7, "0", Handler(ShareToOpenPlatformQQHandler(this)))
            (ShareChannelView.Channel.WEIBO) ->
                getShareUrlFromServer(1, "0", Handler(ShareToOpenPlatformWeiboHandler(this)))
            else -> {}
        }
    }

    override fun onSelected(channel: ShareChannelView.Channel) {
        when (channel) {
            (ShareChannelView.Channel.QQ), (ShareChannelView.Channel.QQ_ZONE), (ShareChannelView.Channel.WX_SESSION), (ShareChannelView.Channel.WX_TIMELINE), (ShareChannelView.Channel.WEIBO) -> {
                if (!isSenddingToOpenPlatform) {
                        // A new dialog is built on each pick. The positive button shares to the
                        // red packet group and hands the channel to ShareToRedPacketGroupListener;
                        // any other button goes straight to shareToOpenPlatform.
                        LollipopDialog
                                .Builder(this)
                                .setTitle(R.string.warmprompt)
                                .setContent(R.string.send_red_packet_share_hint)
                                .setCancelable(false)
                                .setPositiveButtonText(R.string.need)
                                .setNegativeButtonText(R.string.not_need)
                                .setDialogListener { buttonId ->
                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                        shareToRedPacketGroup(channel)
                                    } else {
                                        shareToOpenPlatform(channel)
                                    }
                                }
                                .build()
                                .show()
                } else {
                    shareToOpenPlatform(channel)
                }
            }
            (ShareChannelView.Channel.RED_PACKET_GROUP) -> {
                // With more than one group, the user picks a group in MyGroupListActivity, and
                // returning triggers showReShareViewNormal through onActivityResult. Otherwise the
                // packet goes straight to datas[0] with no follow-up platform.
                if(datas.size > 1){
                    startActivityForResult(Intent(this, MyGroupListActivity::class.java)
                            .putExtra("activityFlag", 4)
                            .putExtra("amount", amount as Serializable?)
                            .putExtra("redPoolId", redPoolId as Serializable?)
                            .putExtra("channelId", channelId as Serializable?)
                            .putExtra("shareType", shareType as Serializable?),
                                    SHARE_TO_RED_GROUP_REQUEST_CODE)
                }else{
                    shareToRedPacketGroup(null)
                }
            }
            (ShareChannelView.Channel.APP) -> getShareUrlFromServer(8, "0", Handler(ShowRedPacketDialogCallback(this)))
            (ShareChannelView.Channel.COPY_LINK) -> getShareUrlFromServer(5, "0", Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    val model = msg.obj as ShareModel
                    val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cmb.setPrimaryClip(ClipData.newPlainText("redPacketLink", model.shareUrl))
                    Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.copy_link_success, Toast.LENGTH_SHORT).show()
                    isDisableQRCode = true
                    showReShareView()
                    return true
                }
            }))
            (ShareChannelView.Channel.QR_CODE) ->
                if (!isShowReShareView) {
                    // Before any share, the QR code is generated only after the user accepts this
                    // dialog, which is built once and reused. After a share, it is generated
                    // directly.
                    if (qrCodeDialog == null) {
                            qrCodeDialog = LollipopDialog
                                    .Builder(this)
                                    .setTitle(R.string.warmprompt)
                                    .setContent(R.string.qr_code_dialog_hint)
                                    .setCancelable(false)
                                    .setDialogListener { buttonId ->
                                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                            shareToQRCode()
                                        }
                                    }
                                    .build()
                    }
                    qrCodeDialog!!.show()
                } else {
                    shareToQRCode()
                }
            else -> {}
        }
    }

    /**
     * 分享到红包群
     */
    private fun shareToRedPacketGroup(openPlatformChannel: ShareChannelView.Channel?) {
        // Sends the first group's userId2 to GET_ALL_GROUP_LABEL. ShareToRedPacketGroupListener
        // receives the reply together with the optional open-platform channel.
        if (datas.isEmpty()) {
            openPlatformChannel?.let { shareToOpenPlatform(it) }
            return
        }
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = java.util.HashMap<String, String>()
        params["groupId"] = datas[0].userId2.toString()
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, ShareToRedPacketGroupListener(this, openPlatformChannel))
    }


    /**
     * 分享到平台
     */
    internal fun shareToApp(count: Int) {
        // The caller supplies count, while labelIds "0", lvl "1" and channel "2" are fixed. The
        // re-share view is shown only on success, but the loading dialog is dismissed either way.
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params["userId"] = "" + TszApplication.getInstance().loginModel.id
        params["redPoolId"] = redPoolId!!.toString()
        params["labelIds"] = "0"
        params["count"] = count.toString()
        params["lvl"] = "1"
        params["channel"] = "2"
        params["payType"] = payType.toString()
        addRequest(Url.SHARE_TO_APP, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    isDisableQRCode = true
                    showReShareView()
                }
                loadingDialog!!.dismiss()
            }
        })
    }

    /**
     * 生成二维码
     */
    private fun shareToQRCode() {
        // Platform 10 goes directly to getShareFromServer2. The handler finishes this activity
        // first, which also sends the success broadcasts in finish, and only then reads the
        // ShareModel.
        getShareUrlFromServer(10, "0", Handler(object : Handler.Callback {
            override fun handleMessage(msg: Message): Boolean {
                finish()
                val model = msg.obj as ShareModel
                if ("" != brandContent) {
                    startActivity(Intent(this@SendRedPacketStepThreeActivity, RedPacketQRCodeActivity::class.java)
                            .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_NAME_STRING, brandContent)
                            .putExtra(RedPacketQRCodeActivity.PARAM_LINK_STRING, model.shareUrl)
                            .putExtra(RedPacketQRCodeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId as Serializable?)
                            .putExtra(RedPacketQRCodeActivity.PARAM_IS_AUTO_SAVE_BOOLEAN, true)
                            .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_LOGO_STRING, redPacketGroupLogo))
                }
                return true
            }
        }))
    }

    /**
     * 从服务器获取分享的信息
     *
     * @param platformId 平台类型
     * @param labelIds   标签号
     */
    internal fun getShareUrlFromServer(platformId: Int, labelIds: String, handler: Handler) {
        // Ids 1, 3, 4, 6 and 7 are exactly the open-platform channels from shareToOpenPlatform,
        // and they first request GET_USER_THIRD_INFO through ShareUrlResponseListener. Ids 5,
        // 8 and 10 go straight to getShareFromServer2.
        when (platformId) {
            1, 3, 4, 6, 7 -> {
                loadingDialog!!.setHint(getString(R.string.please_wait))
                loadingDialog!!.show()
                addRequest(Url.GET_USER_THIRD_INFO, null, 0, ShareUrlResponseListener(this, platformId, labelIds, handler))
            }
            else -> getShareFromServer2(platformId, labelIds, handler)
        }
    }

    /**
     * 绑定第三方账号信息
     *
     * @param platformId 平台Id
     * @param labelIds   标签Id
     */
    internal fun bindUserThirdInfo(platformId: Int, userName: String, icon: String, openId: String, socialType: Int, labelIds: String, handler: Handler) {
        // platformId is sent as the bind channel, while socialType becomes the platform for the
        // later share request. On failure the dialog is dismissed and the handler is never called.
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params["channel"] = platformId.toString()
        params["belongName"] = userName
        params["belongThumb"] = icon
        params["openId"] = openId
        params["cityId"] = TszApplication.getInstance().locationCityModel.id.toString()
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadingDialog!!.dismiss()
                if (response.optBoolean("success", false)) {
                    val dataObject = response.optJSONObject("data") ?: JSONObject()
                    val loginModel = TszApplication.getInstance().loginModel
                    // On success the stored login id and verifyCode are overwritten and the user
                    // is logged in again before the share link is fetched. A missing userId leaves
                    // an empty id.
                    loginModel.id = dataObject.optString("userId", "")
                    loginModel.verifyCode = dataObject.optString("verifyCode")
                    TszApplication.getInstance().login(loginModel, false)
                    getShareFromServer2(socialType, labelIds, handler)
                }
            }
        })
    }

    /**
     * 从服务器获取分享信息
     *
     * @param platformId 要获取信息的平台ID
     * @param labelIds   标签Id
     */
    internal fun getShareFromServer2(platformId: Int, labelIds: String, handler: Handler) {
        // The handler receives a message with what 200 and a ShareModel built from data, only when
        // the reply succeeds. Every handler in this file casts msg.obj to ShareModel. The loading
        // dialog is dismissed either way.
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()

        params["shareType"] = shareType.toString()
        params["platform"] = platformId.toString()
        params["amount"] = amount!!.toString()
        params["tranId"] = redPoolId!!.toString()
        params["labelIds"] = labelIds
        params["lvl"] = "1"
        datas.firstOrNull()?.let { params["groupId"] = it.userId2.toString() }
        addRequest(Url.GET_SHARE_URL, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    handler.sendMessage(
                            handler.obtainMessage(
                                    200,
                                    ShareModel(response.optJSONObject("data"))
                            )
                    )
                }
                loadingDialog!!.dismiss()
            }
        })
    }


    /**
     * 点击返回
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The back key is always consumed. Outside the re-share state onBackButtonClicked does
        // nothing, so back never leaves the screen before a share.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonClicked()
            true
        } else {
            super.onKeyUp(keyCode, event)
        }
    }

    /**
     * Sends the spell-packet success broadcast before super.finish and the ad-packet success
     * broadcast after it, then replaces the exit transition with a fade. Both the back dialog and
     * the QR code handler end here.
     */
    override fun finish() {
        sendBroadcast(Intent(ACTION_SHARE_SPELL_RED_PACKET_SUCCESS))
        super.finish()
        sendBroadcast(Intent(ACTION_SHARE_AD_RED_PACKET_SUCCESS))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A logged-out user is sent to LoginActivity, but the extras are still read and the result
        // is still returned.
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        channelId = intent?.getIntExtra(PARAM_CHANNEL_ID_INTEGER, 0) ?: 0
        brandContent = intent?.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
        amount = intent?.getDoubleExtra(PARAM_AMOUNT_DOUBLE, 0.0) ?: 0.0
        redPacketGroupLogo = intent?.getStringExtra(PARAM_RED_GROUP_LOGO) ?: ""
        isAgentStore = intent?.getBooleanExtra(PARAM_IS_AGENTSTORE_BOOLEAN, false) ?: false
        userType = intent?.getIntExtra(PARAM_USER_TYPE_INTEGER, 0) ?: 0
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        payType = intent?.getIntExtra(PARAM_PAY_TYPE_INTEGER, -1) ?: -1
        // Unlike the other extras, this has no elvis default, so it is null when intent is null.
        activityFlag = intent?.getIntExtra(PARAM_START_ACTIVITY_FLAG_INTEGER, 0)
        isPhoneNum = intent?.getBooleanExtra(PARAM_IS_PHONE_NUM_BOOLEAN, false) ?: false

        shareType = intent?.getIntExtra(PARAM_RED_SHARE_TYPE_INT, 0) ?: 0

        // Returns false when redPoolId is 0 or less, or when payType is missing. For example, a
        // missing payType defaults to -1, and -1 >= 0 is false.
        return redPoolId!! > 0 && payType!! >= 0
    }

    private var groupId: Int = 0

    /**
     * Sent as shareType to GET_SHARE_URL and forwarded to MyGroupListActivity.
     */
    internal var shareType: Int? = 0

    /**
     * Holds the broadcast actions sent by finish and listened for in onCreate, plus the extra keys
     * read in checkIntent. Each extra must be put with the type its getter expects, or the
     * getter's default is used.
     */
    companion object {
        const val ACTION_SHARE_AD_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/shareAdPacketSuccess"
        const val ACTION_SHARE_NORMAL_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/shareNormalPacketSuccess"
        const val ACTION_SHARE_SPELL_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/shareSpellPacketSuccess"
        const val PARAM_AMOUNT_DOUBLE = "amount"
        const val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        const val PARAM_CHANNEL_ID_INTEGER = "channelId"
        const val PARAM_BRAND_CONTENT_STRING = "brandContent"
        const val PARAM_IS_AGENTSTORE_BOOLEAN = "isAgentStore"
        const val PARAM_USER_TYPE_INTEGER = "userType"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_RED_GROUP_LOGO = "redGroupLogo"
        const val PARAM_IS_PHONE_NUM_BOOLEAN = "isPhoneNum"
        const val PARAM_PAY_TYPE_INTEGER = "payType"
        const val PARAM_START_ACTIVITY_FLAG_INTEGER = "activityFlag"

        const val PARAM_RED_SHARE_TYPE_INT = "shareType"
    }
}
