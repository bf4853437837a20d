/*
 * Runs the last step of sending a red packet, where the user picks where to share the packet pool.
 * The step reads the pool's details from the intent in checkIntent. onAttachedToWindow either lays
 * out the share page or, in send-to-group mode, goes straight to group sharing. Every channel
 * first calls getShareUrlFromServer, which posts a ShareModel to a Handler built by the caller.
 * That callback then hands off to the WeChat, QQ or Weibo helpers, the group or app share
 * requests, the clipboard, or the QR code screen. A successful share sets isDisableQRCode and
 * calls showReShareView, which changes which channels stay available; in group mode it finishes
 * instead. All network steps share one progress popup, progres.
 */
package com.quatanor.tsz.home.redpacket.send

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Camera
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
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
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.qqapi.QQShareHelper
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.OtherAccountUtil
import com.quatanor.tsz.view.ShareChannelView
import com.quatanor.tsz.view.TszProgressPopupWindow
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.quatanor.tsz.wxapi.WXShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.tencent.mm.sdk.modelbase.BaseResp

import java.util.ArrayList
import java.util.HashMap

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ShareChannelView.OnSelectedListener so the channel list reports every tap to
 * onSelected.
 */
class SendRedPacketStepThreeActivity : RootActivity(), ShareChannelView.OnSelectedListener {

    private var qrCodeDialog: LollipopDialog? = null//二维码dialog
    private var shareLayout: View? = null //分享菜单的布局
    private var shareChannelView: ShareChannelView? = null //分享菜单列表,(头部)
    /**
     * Built once in init and replayed by showShareMenu each time the share layout is revealed.
     */
    private var shareLayoutShowAnimation = AnimationSet(true)

    /**
     * Set only after an open platform (WeChat, QQ or Weibo) reports success. Until then,
     * onSelected asks first whether to also share to a red packet group.
     */
    var isSenddingToOpenPlatform = false//是否已经分享到平台,通过回调;

    private var shareRedPacketView: View? = null//分享红包的按钮

    private var closeView: View? = null//关闭View

    /**
     * Set by showReShareView. It makes the back key and close button show the leave dialog, and
     * lets the QR code channel skip its confirm dialog.
     */
    private var isShowReShareView = false//是否显示再分享的界面

    init {

        // Grows the layout vertically from zero to full height, pivoting on its bottom edge, so
        // the menu rises from the bottom. It runs together with a 0-to-1 fade over 200 ms.
        shareLayoutShowAnimation.addAnimation(ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1f))
        shareLayoutShowAnimation.addAnimation(AlphaAnimation(0f, 1f))
        shareLayoutShowAnimation.duration = 200
    }

    private var isAgentStore: Boolean? = null
    private var redPacketGroupLogo: String? = null
    var redPoolId: Int? = null//生成的红包id
    var unitAmount: Int? = null//单个红包的金额
    var brandContent: String? = null//红包品牌描述

    var count: Int? = null//红包个数
    var amount: Double? = null//红包总金额
    var payType: Int? = null//支付方式
    var content: String? = null//祝福语



    /**
     * One popup is shared by every request. It is created lazily with focus off in three places,
     * and each request shows it with its own text and dismisses it when the response arrives.
     */
    var progres: TszProgressPopupWindow? = null

    /**
     * Decides which channel set showReShareView disables. Every success path here sets it to true
     * just before calling showReShareView.
     */
    var isDisableQRCode = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_three)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // In send-to-group mode none of the share page is wired up, and group sharing starts at
        // once in the else branch.
        if(!isSendToGroup){
        shareRedPacketView = findViewById(R.id.share_red_packet)
        shareRedPacketView = findViewById(R.id.share_red_packet)
        val redPacketBgTopView = findViewById<View>(R.id.red_packet_bg_top)
        //设置按钮的位置
        redPacketBgTopView.post {

            // Posted so the background's measured size is known. Example: a width of 940 gives a
            // button 940 / 2.9375 = 320 px square; with a height of 1000, the top margin is 1000 -
            // 320/5*3 = 1000 - 192 = 808. The button overlaps the background's lower edge by three
            // fifths of its size, and the integer division truncates before multiplying.
            val shareRedPacketParams = shareRedPacketView?.layoutParams as RelativeLayout.LayoutParams
            shareRedPacketParams.width = (redPacketBgTopView.width / 2.9375).toInt()
            shareRedPacketParams.height = shareRedPacketParams.width
            shareRedPacketParams.topMargin = redPacketBgTopView.height - shareRedPacketParams.width / 5 * 3
            shareRedPacketView?.layoutParams = shareRedPacketParams

            val hintViewLayoutParams = findViewById<View>(R.id.hint).layoutParams as RelativeLayout.LayoutParams
            // Places the hint at the same fraction of the background height on any screen. A
            // height of 1000 gives 1000 / 895 * 417 ≈ 465.9, truncated to 465.
            hintViewLayoutParams.topMargin = (redPacketBgTopView.height.toDouble() / 895 * 417).toInt()
            findViewById<View>(R.id.hint).layoutParams = hintViewLayoutParams

            val contentLayout = findViewById<View>(R.id.content_layout)
            //入场动画
            contentLayout.post {

                // A custom entry animation that spins the content layout about its vertical axis.
                // The Camera is created in initialize so that applyTransformation has one ready on
                // every frame.
                val animation = object:Animation(){
                    var camera: Camera? = null
                    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
                        super.initialize(width, height, parentWidth, parentHeight)
                        camera = Camera()
                    }
                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {

                        val fromDegrees = 270f
                        val toDegress = 360f
                        // The angle sweeps from 270 to 360 degrees. At 270 the layout is edge-on,
                        // and at 360 it faces the viewer, so the card turns into view. At
                        // interpolatedTime 0.5 the angle is 315.
                        val degrees = fromDegrees + (toDegress - fromDegrees) * interpolatedTime
                        val centerX = contentLayout.width / 2f
                        val centerY = contentLayout.height / 2f
                        // Depth peaks mid-turn and is zero at both ends. With a 400 px width, time
                        // 0.5 gives (0.5 - 0) * 400 / 4 = 50, while times 0 and 1 give 0. The card
                        // therefore recedes and returns while it turns.
                        val depthZ = (0.5f - abs(interpolatedTime - 0.5f)) * contentLayout.width / 4
                        val matrix = t?.matrix
                        camera?.save()
                        camera?.translate(0f, 0f, depthZ)
                        camera?.rotateY(degrees)
                        camera?.getMatrix(matrix)
                        camera?.restore()
                        // The camera matrix rotates about the origin. Shifting by minus the center
                        // before and by plus the center after makes the turn happen about the
                        // layout's middle.
                        matrix?.preTranslate(-centerX, -centerY)
                        matrix?.postTranslate(centerX, centerY)
                    }

                }.apply {
                    duration = 200
                    interpolator = AccelerateDecelerateInterpolator()
                }

                contentLayout.startAnimation(animation)
                // The layout becomes visible at the same moment its animation starts, which
                // suggests it is laid out hidden until then.
                contentLayout.visibility = View.VISIBLE
            }
        }
        closeView = findViewById(R.id.close)
        closeView?.setOnClickListener {

            onBackButtonClicked()

        }

        // shareRedPacketView is assigned only in the branch above. The share menu opens only when
        // the user taps this button.
        shareRedPacketView?.setOnClickListener { showShareMenu() }

        shareLayout = findViewById(R.id.share_layout)
        shareChannelView = findViewById(R.id.share_channel)
        // Must be set before any channel is tapped. Every selection from the list flows into
        // onSelected.
        shareChannelView!!.setOnSelectedListener(this@SendRedPacketStepThreeActivity)

        // The group logo, taken from the intent and possibly empty, is loaded for the group
        // channel's icon. Failure and cancel are ignored, so the icon simply stays unset.
        MediaUtil.loadImage(redPacketGroupLogo, object : MediaUtil.OnImageLoadListener {

            override fun onStart() {

            }

            override fun onFailed() {}
            override fun onComplete(bitmap: Bitmap) {
                shareChannelView!!.setRedPacketGroupIcon(bitmap)
            }

            override fun onCanceled() {}
        })

        // The QR code channel is offered only when the intent flagged an agent store. A missing
        // flag counts as false.
        if (isAgentStore != true) {
            shareChannelView?.disableChannels(ShareChannelView.Channel.QR_CODE)
        }
        //该用户类型与支付方式下,不能分享到红包群或应用
        if (userType == 2 && payType == 3) {
            // For this combination of the intent's userType and payType, both the group channel
            // and the app channel are removed before the menu is ever shown.
            shareChannelView!!.disableChannels(ShareChannelView.Channel.RED_PACKET_GROUP, ShareChannelView.Channel.APP)
        }
    }else{
        // Passing null means that after the group share succeeds, showReShareView runs instead of
        // an open platform share. In this mode that call finishes the activity.
        shareToRedPacketGroup(null)

        }
    }

    /**
     * Built on the first back press after a share and reused afterwards.
     */
    internal var backDialog:LollipopDialog?=null

    /**
     * Called after every successful share. On the normal page it switches to the "share again"
     * state: the close button and second hint appear, and the big share button is hidden. In
     * send-to-group mode it only finishes.
     */
    internal fun showReShareView() {
        //显示"继续分享红包"界面+其他界面
        if(!isSendToGroup){
        isShowReShareView = true

        closeView?.visibility = View.VISIBLE
        (findViewById<View>(R.id.hint) as TextView).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
        shareRedPacketView?.visibility = View.GONE

        // Disables a different channel set depending on isDisableQRCode. The else branch turns off
        // every channel except the QR code ones.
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
        }else{
            finish()
        }
    }

    /**
     * Opens the menu only when it is currently INVISIBLE. A second tap while it is visible does
     * nothing, and focus is taken so the layout receives key and touch input.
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
     * Ignored while a request's progress popup is showing. In send-to-group mode it finishes at
     * once. Otherwise, before any share has succeeded (isShowReShareView false), back and close do
     * nothing at all, so the user cannot leave this step early.
     */
    private fun onBackButtonClicked(){

        if(progres ==null || !progres!!.isShowing){

            if (isSendToGroup) {
                finish()
            } else if (isShowReShareView){
                // The button texts are assigned crosswise: the button reported as BUTTON_NEGATIVE
                // carries the positive default text. Only that button finishes the activity; the
                // dialog cannot be cancelled otherwise.
                backDialog = backDialog
                        ?: LollipopDialog.Builder(this@SendRedPacketStepThreeActivity).setTitle(R.string.warmprompt).setCancelable(false).setContent(R.string.share_red_packet_back_hint)
                        .setPositiveButtonText(R.string.lollipop_dialog_negative_default_text)
                        .setNegativeButtonText(R.string.lollipop_dialog_positive_default_text)
                        .setDialogListener { buttonId ->
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                                finish()
                            }
                        }.build()
                backDialog?.show()

            }
        }
    }

    /**
     * Each open platform branch follows the same three steps: ensure the matching account is
     * bound, fetch a share link for that platform code, then pass the ShareModel to the platform
     * helper. Only a success result marks the share done and switches to the share-again view.
     */
    internal fun shareToOpenPlatform(channel: ShareChannelView.Channel) {

        when (channel) {
            ShareChannelView.Channel.WX_TIMELINE -> {
                // The account binding must report ERROR_OK. Any other result ends the flow
                // silently, with no link request and no toast.
                OtherAccountUtil.getInstance().toBindingProcess(OtherAccountUtil.Type.TYPE_WX, true, object : OtherAccountUtil.OnResultListener {

                    override fun onResult(errorCode: OtherAccountUtil.ErrorCode?) {
                        if (errorCode == OtherAccountUtil.ErrorCode.ERROR_OK) {
                            // Platform code 4 is used for WX_TIMELINE. The 1 passed to sendToWX is
                            // the only difference from WX_SESSION, which passes 0.
                            getShareUrlFromServer(4, "0", Handler(Handler.Callback {

                                val shareModel = it.obj as ShareModel
                                WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, 1, shareModel.thumb, object : WXShareHelper.OnWXShareResponseListener {

                                    override fun onWXShareResponse(resp: BaseResp) {

                                        // Success disables the QR code and shows the share-again
                                        // view. A user cancel and any other error code each get
                                        // their own toast, and the page stays as it was.
                                        when (resp.errCode) {
                                            BaseResp.ErrCode.ERR_OK -> {
                                                isDisableQRCode = true
                                                showReShareView()
                                                //分享成功要做的事
                                                isSenddingToOpenPlatform = true
                                            }
                                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                                return@Callback true
                            }))
                        }
                    }
                })
            }
            ShareChannelView.Channel.WX_SESSION -> {

                OtherAccountUtil.getInstance().toBindingProcess(OtherAccountUtil.Type.TYPE_WX, true, object : OtherAccountUtil.OnResultListener {

                    override fun onResult(errorCode: OtherAccountUtil.ErrorCode?) {
                        if (errorCode == OtherAccountUtil.ErrorCode.ERROR_OK) {
                            getShareUrlFromServer(3, "0", Handler(Handler.Callback {

                                val shareModel = it.obj as ShareModel
                                // Same flow as WX_TIMELINE, but with platform code 3 and 0 as
                                // sendToWX's fourth argument.
                                WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, 0, shareModel.thumb, object : WXShareHelper.OnWXShareResponseListener {
                                    override fun onWXShareResponse(resp: BaseResp) {

                                        when (resp.errCode) {
                                            BaseResp.ErrCode.ERR_OK -> {
                                                isDisableQRCode = true
                                                showReShareView()
                                                //分享成功要做的事
                                                isSenddingToOpenPlatform = true
                                            }
                                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }

                                })
                                return@Callback true
                            }))
                        }

                    }
                })
            }

            ShareChannelView.Channel.QQ -> {

                OtherAccountUtil.getInstance().toBindingProcess(OtherAccountUtil.Type.TYPE_QQ, true, object : OtherAccountUtil.OnResultListener {
                    override fun onResult(errorCode: OtherAccountUtil.ErrorCode?) {
                        if (errorCode == OtherAccountUtil.ErrorCode.ERROR_OK) {
                            // Platform code 6. A fresh transaction id is created for each share
                            // and is passed back in onShareResponse.
                            getShareUrlFromServer(6, "0", Handler(Handler.Callback {
                                val shareModel = it.obj as ShareModel

                                QQShareHelper.getInstance().sendToQQ(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {

                                    override fun onShareResponse(transaction: String, errorCode: Int) {

                                        // The QQ helper reports 0 for success and -1 for a cancel;
                                        // any other value counts as a failure.
                                        when (errorCode) {
                                            0 -> {
                                                isDisableQRCode = true
                                                showReShareView()
                                                //分享成功要做的事
                                                isSenddingToOpenPlatform = true
                                            }
                                            -1 -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }

                                            else -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                                return@Callback true
                            }))
                        }
                    }
                })

            }

            ShareChannelView.Channel.QQ_ZONE -> {
                OtherAccountUtil.getInstance().toBindingProcess(OtherAccountUtil.Type.TYPE_QQ, true, object : OtherAccountUtil.OnResultListener {
                    override fun onResult(errorCode: OtherAccountUtil.ErrorCode?) {
                        if (errorCode == OtherAccountUtil.ErrorCode.ERROR_OK) {

                            // Same as QQ, but it uses platform code 7 and sendToQQZone.
                            getShareUrlFromServer(7, "0", Handler(Handler.Callback {
                                val shareModel = it.obj as ShareModel

                                QQShareHelper.getInstance().sendToQQZone(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                                    override fun onShareResponse(transaction: String, errorCode: Int) {

                                        when (errorCode) {
                                            0 -> {
                                                isDisableQRCode = true
                                                showReShareView()
                                                //分享成功要做的事
                                                isSenddingToOpenPlatform = true
                                            }
                                            -1 -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT)
                                                        .show()
                                            }

                                            else -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.share_failed, Toast.LENGTH_SHORT)
                                                        .show()
                                            }
                                        }
                                    }
                                })
                                return@Callback true
                            }))
                        }
                    }
                })
            }

            ShareChannelView.Channel.WEIBO -> {

                OtherAccountUtil.getInstance().toBindingProcess(OtherAccountUtil.Type.TYPE_WEIBO, true, object : OtherAccountUtil.OnResultListener {
                    override fun onResult(errorCode: OtherAccountUtil.ErrorCode?) {
                        if (errorCode == OtherAccountUtil.ErrorCode.ERROR_OK) {
                            // Platform code 1. The Weibo helper reports 0 for success and 1 for a
                            // cancel.
                            getShareUrlFromServer(1, "0", Handler(Handler.Callback {

                                val shareModel = it.obj as ShareModel

                                WeiboShareHelper.getInstance().sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, object : WeiboShareHelper.OnWeiboShareResponseListener {
                                    override fun onWeiboShareResponse(baseResponse: BaseResponse?) {
                                        // The response is force-unwrapped, so a null response from
                                        // the helper throws here.
                                        when (baseResponse!!.errCode) {
                                            0 -> {
                                                isDisableQRCode = true
                                                showReShareView()
                                                //分享成功要做的事
                                                isSenddingToOpenPlatform = true
                                            }
                                            1 -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                                Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }

                                    }
                                })

                                return@Callback true
                            }))
                        }
                    }
                })
            }

            else -> {
            }
        }
    }

    /**
     * Routes each channel tapped in ShareChannelView. Open platforms, the group, the app and
     * copy-link all start with a share-link request; the QR code starts with a confirm dialog
     * until the share-again view is showing.
     */
    override fun onSelected(channel: ShareChannelView.Channel) {
        when (channel) {
            ShareChannelView.Channel.QQ,
            ShareChannelView.Channel.QQ_ZONE,
            ShareChannelView.Channel.WX_SESSION,
            ShareChannelView.Channel.WX_TIMELINE,
            ShareChannelView.Channel.WEIBO -> {

                //如果没有分享到平台,就要显示dialog; 否则就直接分享
                if (!isSenddingToOpenPlatform) {

                    // The choice cannot be cancelled. "Need" shares to a group first and then
                    // continues to the chosen platform through the channel argument; "not need"
                    // goes straight to the platform.
                    LollipopDialog.Builder(this)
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
                            }.build().show()
                } else {
                    shareToOpenPlatform(channel)
                }
            }
            // A direct group share with no platform to follow, so it ends in showReShareView.
            ShareChannelView.Channel.RED_PACKET_GROUP -> shareToRedPacketGroup(null)
            ShareChannelView.Channel.APP -> {

                // Platform code 8. The returned model's subCount caps how many packets the send
                // dialog allows.
                getShareUrlFromServer(8, "0", Handler(Handler.Callback {

                    val shareModel = it.obj as ShareModel

                    // A subCount of 0 means nothing is left to split. A toast is shown and no
                    // dialog opens.
                    if (shareModel.subCount == 0) {
                        Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.send_red_packet_group_end, Toast.LENGTH_SHORT).show()

                    } else {
                        SendRedPacketDialog.Buidler(this@SendRedPacketStepThreeActivity).setFirstTitle(getString(R.string.send_to_red_pool)).setSecondTitle(shareModel.title)
                                .setContent(shareModel.content)
                                .setIcon("")
                                .setRedPacketMaxCount(shareModel.subCount)
                                .setOnSendButtonListener(object : SendRedPacketDialog.OnSendButtonClickListener {
                                    override fun onSendButtonClick(inputCount: Int) {
                                        // The count the user typed becomes the count sent by
                                        // shareToApp, replacing the count taken from the intent.
                                        shareToApp(inputCount)
                                    }
                                })
                                .build()
                                .show()
                    }
                    return@Callback true
                }))
            }

            ShareChannelView.Channel.COPY_LINK -> {

                // Platform code 5. The link is placed on the clipboard and counted as a successful
                // share with no further confirmation.
                getShareUrlFromServer(5, "0", Handler(Handler.Callback {

                    val shareModel = it.obj as ShareModel
                    val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("redPacketLink", shareModel.shareUrl))
                    Toast.makeText(this@SendRedPacketStepThreeActivity, R.string.copy_link_success, Toast.LENGTH_SHORT).show()
                    isDisableQRCode = true
                    showReShareView()
                    return@Callback true

                }))
            }

            // Before any share, a confirm dialog must be accepted. Once the share-again view is
            // showing, the QR screen opens directly.
            ShareChannelView.Channel.QR_CODE->{
                //未显示再分享界面时,先弹出确认对话框
                if (!isShowReShareView) {
                    // Built once and reused. Only the positive button continues to shareToQRCode.
                    if (qrCodeDialog == null) {
                        qrCodeDialog = LollipopDialog.Builder(this@SendRedPacketStepThreeActivity).setTitle(R.string.warmprompt).setContent(R.string.qr_code_dialog_hint).setCancelable(false).setDialogListener { buttonId ->
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                shareToQRCode()
                            }
                        }.build()
                    }
                    qrCodeDialog!!.show()
                }else{
                    shareToQRCode()
                }
            }

            else -> {
            }
        }
    }

    /**
     * Lists the group's labels, lets the user pick some, fetches a group share link with them,
     * then posts the share itself. The label ids chosen in SelectLabelDialog flow into both the
     * link request and the share request.
     */
    private fun shareToRedPacketGroup(openPlatformChannel: ShareChannelView.Channel?) {

        // The popup is created here if no earlier request built it, so it exists before show.
        if (progres == null) {
            progres = TszProgressPopupWindow(this@SendRedPacketStepThreeActivity)
                    .apply {
                        isFocusable = false
                    }
        }
        progres!!.show(R.string.loading)

        val params = HashMap<String, String>()
        params["groupId"] = "${groupId}"
        // The request code is 0. The groupId sent here comes from the intent; checkIntent rejects
        // an intent whose groupId is 0.
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {

                if (response.optBoolean("success", false)) {
                    val labels = ArrayList<GroupLabelModel>()
                    // A missing data array becomes an empty list, so the dialog still opens, with
                    // no labels in it.
                    val data = response.optJSONArray("data") ?: JSONArray()
                    for (i in 0 until data.length()) {
                        labels.add(GroupLabelModel(data.optJSONObject(i)))
                    }
                    SelectLabelDialog(this@SendRedPacketStepThreeActivity, labels, object : SelectLabelDialog.OnSelectedListener {

                        override fun onSelected(selectedIds: String) {

                            // Platform code 9, which getShareUrlFromServer maps to channel "3".
                            // The returned ShareModel is not read; the callback only uses the link
                            // request's completion as a cue to post the share.
                            getShareUrlFromServer(9, selectedIds, Handler(Handler.Callback {

                                val params = HashMap<String, String>()
                                params["userId"] = "${TszApplication.getInstance().getLoginModel().id}"
                                // These values are non-null after checkIntent, because each one is
                                // read with an empty or zero default. The count here is the
                                // intent's count.
                                params["redPoolId"] = "${redPoolId!!}"
                                params["uninAmount"] = "${unitAmount!!}"
                                params["payType"] = "${payType!!}"
                                params["brandContent"] = brandContent!!
                                params["context"] = content!!
                                params["labelIds"] = selectedIds
                                params["count"] = "$count"
                                params["lvl"] = "1"
                                params["channel"] = "1"

                                addRequest(Url.SHARE_TO_APP, params, 0, object : RequestQueue.OnResponseListener {
                                    override fun onResponse(response: JSONObject, requestCode: Int) {

                                        progres!!.dismiss()
                                        if (response.optBoolean("success", false)) {

                                            isDisableQRCode = true

                                            // On success, a pending open platform channel from
                                            // onSelected's "need" answer continues to that
                                            // platform; otherwise the share-again view appears. A
                                            // failed response only dismisses the popup.
                                            if (openPlatformChannel != null) {
                                                shareToOpenPlatform(openPlatformChannel)
                                            } else {
                                                showReShareView()
                                            }
                                        }
                                    }
                                })
                                return@Callback true
                            }))
                        }
                    })
                            .show()

                }
                // Runs after every label response, successful or not. The popup is hidden while
                // the label dialog is open.
                progres!!.dismiss()
            }
        })
    }

    /**
     * Posts the share to the app using the count the user entered in SendRedPacketDialog. The
     * fixed labelIds "0" and channel "2" set it apart from the group share.
     */
    internal fun shareToApp(count: Int) {
        if (progres == null) {
            progres = TszProgressPopupWindow(this@SendRedPacketStepThreeActivity).apply { isFocusable = false }
        }
        progres!!.show(R.string.shareing)

        val params = HashMap<String, String>()
        params["userId"] = "${TszApplication.getInstance().getLoginModel().id}"
        params["redPoolId"] = "${redPoolId!!}"
        params["uninAmount"] = "${unitAmount!!}"
        params["payType"] = "${payType!!}"
        params["brandContent"] = brandContent!!
        params["context"] = content!!
        // No labels are attached to an app share.
        params["labelIds"] = "0"
        params["count"] = "$count"
        params["lvl"] = "1"
        params["channel"] = "2"
        addRequest(Url.SHARE_TO_APP, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {

                progres!!.dismiss()
                if (response.optBoolean("success", false)) {
                    isDisableQRCode = true
                    showReShareView()
                }
            }
        })
    }

    /**
     * Platform code 10. The activity finishes, which also sends the success broadcast, and then
     * the QR screen is opened with the link, the brand text, the logo and the pool id.
     */
    private fun shareToQRCode() {

        getShareUrlFromServer(10, "0", Handler(Handler.Callback {
            // finish runs before startActivity, but the activity is still valid inside this
            // callback, so the new screen still launches.
            finish()
            val shareModel = it.obj as ShareModel
            startActivity(Intent(this@SendRedPacketStepThreeActivity, RedPacketQRCodeActivity::class.java)
                    .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_NAME_STRING, brandContent)
                    .putExtra(RedPacketQRCodeActivity.PARAM_LINK_STRING, shareModel.shareUrl)
                    .putExtra(RedPacketQRCodeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId)
                    .putExtra(RedPacketQRCodeActivity.PARAM_IS_AUTO_SAVE_BOOLEAN, true)
                    .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_LOGO_STRING,redPacketGroupLogo))
            return@Callback true
        }))
    }


    /**
     * Shared by every channel. It posts the pool's details with the platform code and label ids,
     * and on success sends one message to the caller's handler. Its what is 200 and its obj is the
     * ShareModel. On a failed response no message is sent, so the caller's next step never runs.
     */
    internal fun getShareUrlFromServer(platform: Int, labelIds: String, handler: Handler) {

        if (progres == null) {
            progres = TszProgressPopupWindow(this@SendRedPacketStepThreeActivity).apply { isFocusable = false }
        }
        progres!!.show(R.string.get_share_url)

        val params = HashMap<String, String>()


        // The share type is fixed for every request from this screen, whatever platform is chosen.
        params["shareType"] = "25"
        params["platform"] = platform.toString()

        params["name"] = brandContent!!
        params["brandContent"] = brandContent!!
        params["context"] = content!!
        params["amount"] = "${amount!!}"
        params["tranId"] = "${redPoolId!!}"//红包池id
        params["labelIds"] = labelIds
        params["count"] = "${count!!}" //拆分的的红包个数
        params["uninAmount"] = "${unitAmount!!}" //单个红包金额

        params["payType"] = "${payType!!}"

        //按分享平台设置 channel
        when (platform) {
            // Codes 1 to 7 (the open platforms and copy-link) send channel "1", 8 (app) sends "2",
            // 9 (group) sends "3" and 10 (QR code) sends "4". Any other code sends no channel at
            // all.
            1, 2, 3, 4, 5, 6, 7 -> params["channel"] = "1"
            8 -> params["channel"] = "2"
            9 -> params["channel"] = "3"
            10 -> params["channel"] = "4"
        }

        params["lvl"] = "1"

        addRequest(Url.GET_SHARE_URL, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {

                // The callbacks cast obj directly to ShareModel. They depend on this being the
                // only message sent to their handler.
                if (response.optBoolean("success", false)) {
                    val shareModel = ShareModel(response.optJSONObject("data"))
                    handler.sendMessage(handler.obtainMessage(200, shareModel))
                }
                // Dismissed after the message is queued. The callback then runs later, when the
                // handler processes it.
                progres!!.dismiss()
            }
        })
    }

    /**
     * The back key is always consumed. Whether leaving is allowed is decided entirely by
     * onBackButtonClicked.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackButtonClicked()
            true
        } else super.onKeyUp(keyCode, event)
    }

    /**
     * Every exit sends the success broadcast, whether through the back dialog, the QR code path or
     * send-to-group mode.
     */
    override fun finish() {
        super.finish()
        sendBroadcast(Intent(ACTION_SEND_RED_PACKET_SUCCESS))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Reads every field the share requests force-unwrap. Missing extras default to 0, 0.0, false
     * or empty.
     */
    override fun checkIntent(intent: Intent?): Boolean {

        // The login screen is started, but the extras are still read and the result below does not
        // depend on login.
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        unitAmount = intent?.getIntExtra(PARAM_UNIT_AMOUNT_INTEGER, 0) ?: 0
        brandContent = intent?.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
        amount = intent?.getDoubleExtra(PARAM_AMOUNT_DOUBLE,0.0) ?: 0.0
        count = intent?.getIntExtra(PARAM_COUNT_INTEGER,0) ?: 0
        payType =  intent?.getIntExtra(PARAM_PAY_TYPE_INTEGER,0) ?: 0
        redPacketGroupLogo = intent?.getStringExtra(PARAM_RED_GROUP_LOGO) ?: ""
        isAgentStore = intent?.getBooleanExtra(PARAM_IS_AGENTSTORE_BOOLEAN,false) ?: false
        content = intent?.getStringExtra(PARAM_CONTENT_STRING) ?: ""

        // This key is read through SendRedPacketStepOneActivity's companion. Both constants hold
        // the same text.
        isSendToGroup = intent?.getBooleanExtra(SendRedPacketStepOneActivity.Companion.PARAM_IS_SEND_TO_GROUP_BOOLEAN,false)?:false

        userType = intent?.getIntExtra(SendRedPacketStepThreeActivity.Companion.PARAM_USER_TYPE_INTEGER,0) ?: 0
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0

        // Fails when the pool id, unit amount, count, pay type or amount is not positive, when the
        // brand text is empty, or when groupId is 0. Example: an intent with no count extra gives
        // count 0 and returns false. The blessing text and the logo may be empty.
        return !(redPoolId!! <= 0 || unitAmount!! <= 0 || brandContent == "" || count!! <= 0|| payType!! <= 0 || amount!! <= 0 || groupId == 0 )
    }

    companion object {

        const val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        const val PARAM_UNIT_AMOUNT_INTEGER = "unitAmount"
        const val PARAM_BRAND_CONTENT_STRING = "brandContent"
        const val PARAM_COUNT_INTEGER = "count"
        const val PARAM_AMOUNT_DOUBLE = "amount"
        const val PARAM_PAY_TYPE_INTEGER = "payType"

        const val PARAM_CONTENT_STRING = "content"
        const val PARAM_IS_AGENTSTORE_BOOLEAN = "isAgentStore"
        const val PARAM_RED_GROUP_LOGO = "redGroupLogo"
        const val PARAM_IS_SEND_TO_GROUP_BOOLEAN = "isSendToGroup"

        const val PARAM_USER_TYPE_INTEGER = "userType"
        const val PARAM_GROUP_ID_INTEGER = "groupId"

        /**
         * Broadcast from finish so that other screens can learn that this step has ended.
         */
        const val ACTION_SEND_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/SendRedPacketSuccess"
    }

    /**
     * Set by checkIntent. It decides whether onAttachedToWindow builds the share page or goes
     * straight to group sharing, and whether showReShareView finishes.
     */
    private var isSendToGroup = false
    private var userType:Int? = null
    private var groupId = 0


}
