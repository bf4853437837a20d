/*
 * Shows a share screen for a private red packet and lets the user share it to WeChat, QQ or Weibo,
 * or send it to one member of a group the user owns. checkIntent reads the launch extras. onCreate
 * loads the user's own groups and registers three receivers: one switches the screen to its
 * re-share state, one marks the group share as done, and one closes the activity.
 * onAttachedToWindow sizes views from the laid-out background, plays a flip-in animation and wires
 * the close button, the packet button and the channel view. An open-platform share runs
 * getShareUrlFromServer, then bindUserThirdInfo when the account is unbound, then
 * getShareFromServer2, a Handler and the platform share helper; a group share runs
 * MyGroupListActivity, GroupMemberActivity, a send request and ChatActivity.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Camera
import android.graphics.Matrix
import android.os.Bundle
import android.os.Handler
import android.os.Message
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
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.my.wallet.MyGroupListActivity
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.qqapi.QQShareHelper
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity
import com.quatanor.tsz.util.OtherAccountLoginHelper
import com.quatanor.tsz.view.PrivateRedShareChannelView
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.quatanor.tsz.wxapi.WXLoginHelper
import com.quatanor.tsz.wxapi.WXShareHelper
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants
import com.tencent.mm.sdk.modelbase.BaseResp

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

/**
 * 私密红包分享页面
 */
class SharePrivateRedActivity : RootActivity(),PrivateRedShareChannelView.OnSelectedListener {

    /**
     * Request codes. The first is matched in onResponse; the last two are matched in
     * onActivityResult to tell the two picker results apart, so the values must stay distinct.
     */
    private var GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE = 1
    private var SHARE_TO_RED_GROUP_REQUEST_CODE = 2
    private var SEND_PRIVATE_RED_PACKET_REQUEST_CODE = 3 //跳转到我建立的群，选择指定的群
    private var SEND_PRIVATE_RED_CHOOSE_PEOPLE_REQUEST_CODE = 4//跳转到选择指定人

    /**
     * Set from the group list result, then reused for the member picker, the send request and the
     * chat screen.
     */
    private var groupId: Int = 0
    /**
     * Read in checkIntent and only forwarded to ChatActivity as "door".
     */
    private var door: Int = 0
    /**
     * headPic, nickName and personalId are filled from the member picker result. The send request
     * goes out only when all three are non-empty or non-zero.
     */
    private var headPic: String = ""
    private var nickName: String = ""
    private var personalId: Long = 0


    /*******活动请求参数*******/
    private var redPoolId: Int? = null//红包池id
    private var brandContent: String? = null//品牌内容
    /**
     * checkIntent defaults this to 0.0, so it is never null afterwards. getShareFromServer2 relies
     * on that with !!, and the value is also passed to MyGroupListActivity.
     */
    private var amount: Double? = null//金额
    private var isAgentStore: Boolean? = null //是否是服务商
    /**
     * Defaults to -1 when the extra is absent, and checkIntent rejects any negative value.
     */
    private var payType: Int? = null //付款方式
    private var userType: Int? = null//角色
    /**
     * Set in checkIntent. It is sent as "id" in the private send request and passed as "redId" to
     * MyGroupListActivity.
     */
    private var redId: Int = 0

    companion object {
        /**
         * Broadcast actions. Intent filters match action strings exactly, so senders must use
         * these constants verbatim. sendPrivateRedPacketReceiver listens for
         * ACTION_SEND_PRIVATE_RED_PACKET and sharePrivatePacketReceiver for
         * ACTION_SHARE_PRIVATE_PACKET_SUCCESS; finish sends ACTION_SHARE_AD_RED_PACKET_SUCCESS.
         */
        @JvmField val ACTION_SHARE_PRIVATE_PACKET_SUCCESS = "com.quatanor.tsz.action/sharePrivatePacketSuccess"//私密红包分享成功
        @JvmField val ACTION_SEND_PRIVATE_RED_PACKET = "  com.quatanor.tsz.action.send/PrivateRedSuccess" //发送私密红包成功
        @JvmField val ACTION_SHARE_AD_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/shareAdPacketSuccess"//发送广告红包分享成功
        /**
         * Extra keys. checkIntent reads the launch ones, and onActivityResult reads group id,
         * personal id, nick name and head picture from the picker results.
         */
        @JvmField val PARAM_RED_POOL_ID_INTEGER = "redPoolId" //红包池id
        const val PARAM_RED_ID_INT = "id" //红包id
        const val PARAM_IS_GROUP_INT = "isGroup"
        @JvmField val PARAM_BRAND_CONTENT_STRING = "brandContent" //品牌内容
        @JvmField val PARAM_AMOUNT_DOUBLE = "amount" //金额
        @JvmField val PARAM_IS_AGENTSTORE_BOOLEAN = "isAgentStore" //是否是服务商
        @JvmField val PARAM_PAY_TYPE_INTEGER = "payType" //付款方式
        @JvmField val PARAM_USER_TYPE_INTEGER = "userType" // 角色
        @JvmField val PARAM_GROUP_ID_INTEGER = "groupId" // 群id
        @JvmField val PARAM_PERSONAL_ID_LONG = "personalId" // 用户id
        @JvmField val PARAM_NICK_NAME_STRING = "nickName" // 昵称
        @JvmField val PARAM_PERSONAL_THUMB_STRING = "headPic" // 头像
        @JvmField val PARAM_IN_DOOR_INT = "door" //通过哪个门进去的
    }

    /**
     * showShareMenu only acts when this layout is INVISIBLE, so a VISIBLE or GONE layout is left
     * as it is.
     */
    private var shareLayout: View? = null//分享渠道布局
    private var shareChannelView: PrivateRedShareChannelView? = null//分享渠道
    /**
     * Non-cancelable and built in onCreate. Every network method dereferences it with !!, so none
     * of them may run before onCreate.
     */
    var loadingDialog: TszLoadingDialog? = null//分享或者获取分享链接。。。
    private var shareRedPacketView: View? = null
    private var closeView: View? = null

    /**
     * @param hasSharedToRedPacket,是否分享到了红包群，已分享到了红包群就不能再分享到红包群
     * 1~已分享到红包群
     */
    private var hasSharedToRedPacket: Int = 0
    /**
     * @param isShare 已分享
     */
    private var isShare: Boolean? = false

    /**
     * Cleared and refilled on each successful group-info response; a failed response leaves the
     * previous contents.
     */
    private val datas = ArrayList<RedPacketGroupModel>()

    /**
     * @param isSenddingToOpenPlatform,这是分享到微信或微博，是否已经跳转到微信或微博
     */
    var isSenddingToOpenPlatform: Boolean = false


    /**
     * All three are registered in onCreate and unregistered in onDestroy, so each registration has
     * exactly one matching unregister.
     */
    private var memberShareSuccessReceiver: BroadcastReceiver? = null
    private var sharePrivatePacketReceiver: BroadcastReceiver? = null
    private var sendPrivateRedPacketReceiver: BroadcastReceiver? = null
    /**
     * @param isShowReShareView:是否显示了重新分享图
     */
    private var isShowReShareView: Boolean = false

    /**
     * @param isDisableQRCode:禁用二维码
     */
    var isDisableQRCode: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share_private_red)
        // Built before the first request is queued, so the request callbacks always find a dialog
        // to show or dismiss.
        loadingDialog = TszLoadingDialog.Builder(this).setCancelable(false).build()
        // Queued before the receivers are registered; the reply arrives in onResponse, matched by
        // GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE.
        getMyRedPacketGroupFromServer()
        memberShareSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Reacts to GroupMemberActivity's success broadcast. It does the same as
                // showReShareView, and additionally makes close clickable and sets isShare.
                isShowReShareView = true

                closeView!!.visibility = View.VISIBLE
                closeView!!.isClickable = true
                isShare = true
                (findViewById<View>(R.id.hint) as TextView).setText(R.string.share_red_packet_hint3)
                findViewById<View>(R.id.hint2).visibility = View.VISIBLE
                shareRedPacketView?.visibility = View.GONE

            }
        }
        sharePrivatePacketReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Once set to 1, picking RED_PACKET_GROUP disables that channel instead of opening
                // the group list again.
                hasSharedToRedPacket = 1
            }
        }
        sendPrivateRedPacketReceiver = object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                // finish also broadcasts ACTION_SHARE_AD_RED_PACKET_SUCCESS, so this path sends
                // that broadcast too.
                finish()
            }

        }
        registerReceiver(sendPrivateRedPacketReceiver, IntentFilter(ACTION_SEND_PRIVATE_RED_PACKET))
        registerReceiver(sharePrivatePacketReceiver, IntentFilter(ACTION_SHARE_PRIVATE_PACKET_SUCCESS))
        registerReceiver(memberShareSuccessReceiver, IntentFilter(GroupMemberActivity.ACTION_SHARE_PRIVATE_RED_SUCCESS))
    }

    //获取自己建立的群
    private fun getMyRedPacketGroupFromServer() {
        // When logged out, no request is made and datas stays empty; checkIntent has already
        // started the login screen in that case.
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params.put("userId", "" + TszApplication.getInstance().loginModel.id)
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE)
        }
    }

    /**
     * Only its own request code is handled. Other codes and failed responses leave datas
     * untouched, and every response is still forwarded to super.
     */
    override fun onResponse(response: JSONObject?, requestCode: Int) {
        if (requestCode == GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE) {
            if (response!!.optBoolean("success", false)) {
                datas.clear()
                // A missing "data" object or "dataList" array is treated as empty, so datas ends
                // empty rather than the parse throwing.
                val responseData = response.optJSONObject("data") ?: JSONObject()
                val jsonArray = responseData.optJSONArray("dataList") ?: JSONArray()
                // With length 0 the range 0..-1 is empty, so the loop body never runs.
                for (i in 0..jsonArray.length() - 1) {
                    datas.add(RedPacketGroupModel(jsonArray.getJSONObject(i)))
                }
            }
        }
        super.onResponse(response, requestCode)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        shareRedPacketView = findViewById<View>(R.id.share_red_packet)
        val redPacketBgTopView = findViewById<View>(R.id.red_packet_bg_top)
        // post runs after layout, so the width and height read here are the measured, non-zero
        // sizes.
        redPacketBgTopView.post {
            val shareRedPacketParams = shareRedPacketView?.layoutParams as RelativeLayout.LayoutParams
            // The button is square and scales with the background. For example, width 940 gives
            // 940 / 2.9375 = 320, and topMargin = height − 320/5*3 = height − 192 in integer math,
            // so the button overlaps the background's bottom edge by 192 px.
            shareRedPacketParams.width = (redPacketBgTopView.width / 2.9375).toInt()
            shareRedPacketParams.height = shareRedPacketParams.width
            shareRedPacketParams.topMargin = redPacketBgTopView.height - shareRedPacketParams.width / 5 * 3
            shareRedPacketView?.layoutParams = shareRedPacketParams

            val hintView = findViewById<View>(R.id.hint)
            var hintViewLayoutParams = hintView.layoutParams as RelativeLayout.LayoutParams
            // The hint's top sits at 417/895 of the background height; for example, height 1790
            // gives 834.
            hintViewLayoutParams.topMargin = (redPacketBgTopView.height.toDouble() / 895 * 417).toInt()
            hintView.layoutParams = hintViewLayoutParams

            val contentLayout = findViewById<View>(R.id.content_layout)
            // A second post waits for contentLayout's own layout, because the animation reads its
            // width and height.
            contentLayout.post {
                // 内容布局绕Y轴从270度翻转到360度
                val animation = object : Animation() {
                    var camera: Camera? = null
                    override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
                        super.initialize(width, height, parentWidth, parentHeight)
                        camera = Camera()
                    }

                    override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                        var fromDegrees = 270f
                        var toDegrees = 360f

                        // interpolatedTime 0 gives 270°, 0.5 gives 315° and 1 gives 360°. At 270°
                        // the layout is edge-on, so it appears to swing into view.
                        val degree = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime
                        // Depth is 0 at both ends and peaks at width/8 when interpolatedTime is
                        // 0.5. For example, width 800 gives a depth of 100 at the midpoint, so the
                        // view recedes during the turn.
                        val depth = (0.5f - Math.abs(interpolatedTime - 0.5f)) * contentLayout.width / 4

                        val matrix: Matrix? = t?.matrix
                        // save and restore keep the camera state from building up across frames,
                        // so each frame starts from the same base.
                        camera?.save()
                        camera?.translate(0f, 0f, depth)
                        camera?.rotateY(degree)
                        camera?.getMatrix(matrix)
                        camera?.restore()
                        // The pre- and post-translate move the pivot to the layout's centre, so
                        // the turn happens about the vertical centre line rather than the left
                        // edge.
                        matrix?.preTranslate(-contentLayout.width.toFloat() / 2, -contentLayout.height.toFloat() / 2)
                        matrix?.postTranslate(contentLayout.width.toFloat() / 2, contentLayout.height.toFloat() / 2)
                    }
                }
                animation.duration = 200
                animation.interpolator = AccelerateDecelerateInterpolator()
                contentLayout.startAnimation(animation)
                // Made visible right after starting the animation; the first animated frame draws
                // it edge-on, so it does not flash at full size.
                contentLayout.visibility = View.VISIBLE
            }
        }

        closeView = findViewById<View>(R.id.close)
        // Close and the back key both go to onBackButtonClicked, which does nothing until the
        // re-share state is reached.
        closeView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onBackButtonClicked()
            }
        })
        shareRedPacketView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showShareMenu()
            }
        })
        shareLayout = findViewById<View>(R.id.share_layout)

        shareChannelView = findViewById<View>(R.id.private_share_channel) as PrivateRedShareChannelView
        // This activity is the listener, so channel taps arrive in onSelected.
        shareChannelView!!.setOnSelectedListener(this)
    }

    /**
     * Called from the open-platform share success callbacks. Setting isShowReShareView makes the
     * back path show the exit dialog.
     */
    internal fun showReShareView() {
        isShowReShareView = true
        closeView?.visibility = View.VISIBLE
        (findViewById<View>(R.id.hint) as TextView).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
        shareRedPacketView?.visibility = View.GONE
    }

    /**
     * Each receiver is registered once in onCreate, so each is unregistered once here.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(memberShareSuccessReceiver)
        unregisterReceiver(sharePrivatePacketReceiver)
        unregisterReceiver(sendPrivateRedPacketReceiver)
    }

    /**
     * Updates the close button and the hints only; it neither hides the packet button nor changes
     * any flag.
     */
    private fun showShareSuccess() {
        closeView?.visibility = View.VISIBLE
        (findViewById<View>(R.id.hint) as TextView).setText(R.string.share_red_packet_hint3)
        findViewById<View>(R.id.hint2).visibility = View.VISIBLE
    }

    /**弹出"分享渠道界面"**/
    private fun showShareMenu() {
        // Focus is taken together with showing the layout, and the grow-and-fade animation plays
        // only on this INVISIBLE-to-VISIBLE change.
        if (shareLayout?.visibility == View.INVISIBLE) {
            shareLayout?.isFocusable = true
            shareLayout?.isFocusableInTouchMode = true
            shareLayout?.visibility = View.VISIBLE
            shareLayout?.startAnimation(shareLayoutShowAnimation)
        }
    }

    private fun onBackButtonClicked() {
        // Outside the re-share state this does nothing. The dialog is built once, on first use,
        // and then reused.
        if (isShowReShareView) {
            if (backDialog == null) {
                backDialog = LollipopDialog.Builder(this).setTitle(R.string.warmprompt).setCancelable(false)
                        .setContent(R.string.share_red_packet_back_hint1).setPositiveButtonText(R.string.lollipop_dialog_negative_default_text)
                        .setNegativeButtonText(R.string.lollipop_dialog_positive_default_text)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                // Either button leads to the broadcast and finish; only
                                // BUTTON_NEGATIVE clears isShowReShareView first.
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                                    isShowReShareView = false
                                }
                                // finish sends ACTION_SHARE_AD_RED_PACKET_SUCCESS as well, so both
                                // broadcasts go out when the dialog closes the screen.
                                sendBroadcast(Intent("com.quatanor.tsz.action.shareAdPacketSuccess"))
                                finish()
                            }
                        }).build()
            }
            backDialog?.show()
        }
    }

    private var backDialog: LollipopDialog? = null
    /**@param shareLayoutShowAnimation分享渠道弹出的动画.*/
    private var shareLayoutShowAnimation = AnimationSet(true).apply {
        // Y scales from 0 to 1 with the pivot at the bottom edge (RELATIVE_TO_SELF 1.0), so the
        // panel grows upward while fading in over 200 ms.
        addAnimation(ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f))
        addAnimation(AlphaAnimation(0.0f, 1.0f))
        duration = 200
    }

    internal fun shareToOpenPlatform(channel: PrivateRedShareChannelView.Channel) {
        // Each channel sends its platform code (WeChat 3, QQ 6, Weibo 1) with labelIds "0". The
        // Handler is built on the main thread and receives the ShareModel that getShareFromServer2
        // posts once the share link is fetched.
        when (channel) {
            PrivateRedShareChannelView.Channel.WX_SESSION -> getShareUrlFromServer(3, "0", Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    val shareModel = msg.obj as ShareModel
                    WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title,
                            shareModel.content, SendMessageToWX.Req.WXSceneSession, shareModel.thumb, WXShareHelper.OnWXShareResponseListener { resp ->
                        when (resp.errCode) {
                            // WeChat success: disable the QR code, switch to the re-share state
                            // and record that the user was sent to the other app.
                            BaseResp.ErrCode.ERR_OK -> {
                                isDisableQRCode = true
                                showReShareView()
                                isSenddingToOpenPlatform = true
                            }
                            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                Toast.makeText(this@SharePrivateRedActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                            }
                            else -> Toast.makeText(this@SharePrivateRedActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()

                        }
                    })
                    return true
                }
            }))
            PrivateRedShareChannelView.Channel.QQ -> getShareUrlFromServer(6, "0", Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    val shareModel = msg.obj as ShareModel
                    QQShareHelper.getInstance().sendToQQ(shareModel.shareUrl, shareModel.title, shareModel.content,
                            shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                        override fun onShareResponse(transaction: String?, errorCode: Int) {
                            when (errorCode) {
                                // The QQ listener reports 0 for success and -1 for a user cancel;
                                // any other code shows the generic failure toast.
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                    isDisableQRCode = true
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> {
                                    Toast.makeText(this@SharePrivateRedActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                }
                                else -> Toast.makeText(this@SharePrivateRedActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()

                            }

                        }
                    })
                    return true
                }
            }));
            PrivateRedShareChannelView.Channel.WEIBO -> getShareUrlFromServer(1, "0", Handler(object : Handler.Callback {
                override fun handleMessage(msg: Message): Boolean {
                    val shareModel = msg.obj as ShareModel
                    WeiboShareHelper.getInstance().sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content,
                            shareModel.thumb, object : WeiboShareHelper.OnWeiboShareResponseListener {
                        override fun onWeiboShareResponse(baseResponse: BaseResponse) {
                            when (baseResponse.errCode) {
                                // The Weibo response uses 0 for success and 1 for a user cancel;
                                // any other code shows the failure toast.
                                WBConstants.ErrorCode.ERR_OK -> {
                                    isDisableQRCode = true
                                    showReShareView()
                                    isSenddingToOpenPlatform = true
                                }
                                WBConstants.ErrorCode.ERR_CANCEL -> Toast.makeText(this@SharePrivateRedActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                else -> Toast.makeText(this@SharePrivateRedActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                            }

                        }
                    })
                    return true
                }
            }));
            else -> {}
        }
    }


    override fun onSelected(channel: PrivateRedShareChannelView.Channel) {
        when (channel) {
            // The three open-platform channels share one path, and getShareUrlFromServer tells
            // them apart by platform code.
            PrivateRedShareChannelView.Channel.QQ, PrivateRedShareChannelView.Channel.WX_SESSION, PrivateRedShareChannelView.Channel.WEIBO -> {//QQ,微信，微博
                shareToOpenPlatform(channel)
            }
            PrivateRedShareChannelView.Channel.RED_PACKET_GROUP -> {//分享到"我的红包群"
                // After sharePrivatePacketReceiver has marked the group share as done, the channel
                // is disabled instead of being offered again.
                if (hasSharedToRedPacket == 1) {
                    shareChannelView!!.disableMyGroupMember()
                } else {
                    // The chosen group returns in onActivityResult under
                    // SEND_PRIVATE_RED_PACKET_REQUEST_CODE, which then opens the member picker.
                    startActivityForResult(Intent(this, MyGroupListActivity::class.java)
                            .putExtra("activityFlag", 5)
                            .putExtra("amount", amount)
                            .putExtra("redId", redId)
                            .putExtra("redPoolId", redPoolId)
                            , SEND_PRIVATE_RED_PACKET_REQUEST_CODE)
                }

            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // A two-step chain: group pick, then member pick. Only the presence of data is checked,
        // not resultCode.
        if (requestCode == SEND_PRIVATE_RED_PACKET_REQUEST_CODE) {
            if (data != null) {
                // Defaults to 0 when the extra is missing, and this groupId is what the member
                // picker receives.
                groupId = data!!.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
                startActivityForResult(Intent(this, GroupMemberActivity::class.java)
                        .putExtra(GroupMemberActivity.PARAM_ACTIVITY_FLAG_INT, 5)
                        .putExtra(GroupMemberActivity.PARAM_GROUP_ID_INTEGER, groupId), SEND_PRIVATE_RED_CHOOSE_PEOPLE_REQUEST_CODE);
            }
        } else if (requestCode == SEND_PRIVATE_RED_CHOOSE_PEOPLE_REQUEST_CODE) {
            if (data != null) {
                personalId = data!!.getLongExtra(PARAM_PERSONAL_ID_LONG, 0)
                nickName = data!!.getStringExtra(PARAM_NICK_NAME_STRING)
                headPic = data!!.getStringExtra(PARAM_PERSONAL_THUMB_STRING)

                // All three member fields must be set before the packet is sent. For example,
                // personalId 0 stops the request.
                if ("" != nickName && "" != headPic && personalId != 0.toLong()) {
                    val params = HashMap<String, String>()
                    params.put("userId", TszApplication.getInstance().loginModel.id)
                    params.put("groupId", groupId.toString())
                    params.put("acceptId", personalId.toString())
                    params.put("id", redId.toString())
                    // Uses request code 0 with its own listener, so onResponse's code match does
                    // not apply here.
                    addRequest(Url.SEND_PRIVATE_RED_TO_USER, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
                        if (response.optBoolean("success", false)) {
                            // The chat opens only on success; a failed send gives no feedback on
                            // this path.
                            startActivity(Intent(this@SharePrivateRedActivity, ChatActivity::class.java)
                                    .putExtra("persionalId", personalId)
                                    .putExtra("groupId", groupId)
                                    .putExtra("door", door)
                                    .putExtra("userThumb", headPic)
                                    .putExtra("personalName", nickName))
                        }
                    })

                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Loads the labels of groupId and shows SelectLabelDialog. The chosen ids go to
     * getShareUrlFromServer with platform 9, which is not in 1, 3, 4, 6, 7, so the bind check is
     * skipped.
     */
    private fun shareToRedPacketGroup(openPlatformChannel: PrivateRedShareChannelView.Channel?) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()

        params.put("groupId", groupId.toString())
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            if (response.optBoolean("success", false)) {
                val dataList = ArrayList<GroupLabelModel>()
                val jsonArray = response.optJSONArray("data") ?:JSONArray()
                for (i in 0..jsonArray.length() - 1) {
                    dataList.add(GroupLabelModel(jsonArray.optJSONObject(i)))
                }
                val selectLabelDialog = SelectLabelDialog(this, dataList, object : SelectLabelDialog.OnSelectedListener {
                    override fun onSelected(selectedIds: String) {
                        getShareUrlFromServer(9, selectedIds, Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message): Boolean {
                                isDisableQRCode = true
                                // A given channel continues into an open-platform share, which
                                // fetches its own link; with no channel, the screen switches
                                // straight to the re-share state.
                                if (openPlatformChannel != null) {
                                    shareToOpenPlatform(openPlatformChannel);
                                } else {
                                    showReShareView()
                                }
                                return true
                            }
                        }))
                    }
                })
                selectLabelDialog.setOnCancelButtonClickListener(object : SelectLabelDialog.OnCancelButtonClickListener {
                    override fun onCancelButtonClick() {
                        selectLabelDialog.dismiss()
                    }
                })
                selectLabelDialog.show()
            }
            // Dismissed whether or not the label request succeeded, and before the user picks from
            // the dialog.
            loadingDialog!!.dismiss()
        })
    }

    /**
     * @param handler要求shareModel里面有url,content...
     * @param platform 分享平台：1新浪微博，3、4微信，6、7QQ
     */
    internal fun getShareUrlFromServer(platform: Int, labelIds: String, handler: Handler) {
        // Platform codes map to the channel numbers stored for linked accounts: 1 maps to 3, 3 and
        // 4 map to 1, and 6 and 7 map to 2. bindUserThirdInfo receives the same numbers. If the
        // platform login fails, nothing further runs and the handler is never called.
        when (platform) {
            1, 3, 4, 6, 7 -> {//微信，微博，qq，手机qq
                loadingDialog!!.setHint(resources.getString(R.string.please_wait))
                loadingDialog!!.show()
                addRequest(Url.GET_USER_THIRD_INFO, null, 0,
                        RequestQueue.OnResponseListener { response, requestCode ->
                            loadingDialog!!.dismiss()
                            if (response.optBoolean("success", false)) {

                                var isBind = false
                                val jsonArray = response.optJSONArray("data") ?: JSONArray()
                                for (j in 0..jsonArray.length() - 1) {
                                    val channel: Int
                                    // For example, platform 6 gives channel 2, and an entry
                                    // {"channel":2,"isValid":1} counts as bound.
                                    when (platform) {
                                        1 -> channel = 3
                                        3 -> channel = 1
                                        4 -> channel = 1
                                        6 -> channel = 2
                                        7 -> channel = 2
                                        else -> channel = 0
                                    }
                                    // A matching channel with isValid 0 does not end the loop; a
                                    // later entry may still match.
                                    if (jsonArray.optJSONObject(j).optInt("channel", 0) == channel) {
                                        if (jsonArray.optJSONObject(j).optInt("isValid", 0) == 1) {
                                            isBind = true
                                            break
                                        }
                                    }
                                }
                                if (isBind) {
                                    // When the account is already bound, the flow goes straight to
                                    // fetching the share link.
                                    getShareFromServer2(platform, labelIds, handler)
                                } else {
                                    when (platform) {
                                        // When unbound, the flow logs into the platform, binds
                                        // that account, then fetches the link; only ERROR_OK
                                        // continues.
                                        1 -> WeiboLoginHelper.getInstance().login(OtherAccountLoginHelper.OnLoginCallback { err, model ->
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                                bindUserThirdInfo(3, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        })
                                        3 -> WXLoginHelper.getInstance().login(OtherAccountLoginHelper.OnLoginCallback { err, model ->
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                                bindUserThirdInfo(1, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        })
                                        4 -> WXLoginHelper.getInstance().login(OtherAccountLoginHelper.OnLoginCallback { err, model ->
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                                bindUserThirdInfo(1, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        })
                                        6 -> QQLoginHelper.getInstance().login(OtherAccountLoginHelper.OnLoginCallback { err, model ->
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                                bindUserThirdInfo(2, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        })
                                        7 -> QQLoginHelper.getInstance().login(OtherAccountLoginHelper.OnLoginCallback { err, model ->
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK) {
                                                bindUserThirdInfo(2, model.name, model.thumb, model.id, platform, labelIds, handler)
                                            }
                                        })
                                    }
                                }
                            }
                        });
            }
            else -> {
                // Other platform codes, such as 9 from the label flow, need no linked account.
                getShareFromServer2(platform, labelIds, handler)
            }
        }
    }

    /**
     * Sends the platform identity together with the current city id. On success, the stored login
     * model is updated and the share fetch continues; on failure, only the dialog is dismissed.
     */
    internal fun bindUserThirdInfo(channel: Int, belongName: String, belongThumb: String, openId: String, platform: Int, labelIds: String, handler: Handler) {
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("channel", channel.toString())
        params.put("belongName", "" + belongName)
        params.put("belongThumb", "" + belongThumb)
        params.put("openId", "" + openId)
        params.put("cityId", TszApplication.getInstance().getLocationCityModel().id.toString())
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            loadingDialog!!.dismiss()
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                val loginModel = TszApplication.getInstance().getLoginModel()

                // A missing "userId" becomes an empty string in the login model.
                loginModel.id = data.optString("userId", "")
                loginModel.verifyCode = data.optString("verifyCode")
                // The updated model is passed to login before getShareFromServer2 runs, so the
                // share request follows the rebind.
                TszApplication.getInstance().login(loginModel, false)

                getShareFromServer2(platform, labelIds, handler)
            }
        })
    }

    /**
     * Relies on checkIntent having set amount and redPoolId, because both are dereferenced with
     * !!.
     */
    internal fun getShareFromServer2(platform: Int, labelIds: String, handler: Handler) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("shareType", "" + 28 + "")
        params.put("platform", "" + platform + "")
        params.put("amount", "" + amount!!.toString())
        params.put("tranId", "" + redPoolId!!.toString())
        params.put("labelIds", labelIds)
        params.put("lvl", "1")
        // Request code 0 with its own listener; the reply bypasses onResponse's code match.
        addRequest(Url.GET_SHARE_URL, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            if (response.optBoolean("success", false)) {
                // On success the handler receives what = 200 with a ShareModel in obj, which the
                // callbacks cast directly. On failure the handler is never called.
                handler.sendMessage(handler.obtainMessage(200, ShareModel(response.optJSONObject("data"))))
            }
            loadingDialog!!.dismiss()
        });
    }

    /**
     * Returning true consumes the back key. Back therefore never closes the screen directly; in
     * the re-share state it opens the exit dialog instead.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode== KeyEvent.KEYCODE_BACK) {
            onBackButtonClicked()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun finish() {
        // Every path that closes the screen, including sendPrivateRedPacketReceiver and the exit
        // dialog, sends this broadcast and uses a fade transition.
        super.finish()
        sendBroadcast(Intent(ACTION_SHARE_AD_RED_PACKET_SUCCESS));
        // Called after finish, so it sets the closing animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }


    override fun checkIntent(intent: Intent?): Boolean {
        // A logged-out user is sent to login, but the extras are still parsed and the result is
        // still returned.
        if (!TszApplication.getInstance().isLogin) {
            //未登录则跳转到登录页
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        // Every field gets a default, so the !! uses in getShareFromServer2 and on the return line
        // cannot fail after this method runs.
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        brandContent = intent?.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
        amount = intent?.getDoubleExtra(PARAM_AMOUNT_DOUBLE, 0.0) ?: 0.0
        isAgentStore = intent?.getBooleanExtra(PARAM_IS_AGENTSTORE_BOOLEAN, false) ?: false
        userType = intent?.getIntExtra(PARAM_USER_TYPE_INTEGER, 0) ?: 0
        payType = intent?.getIntExtra(PARAM_PAY_TYPE_INTEGER, -1) ?: -1
        redId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        door = intent?.getIntExtra(PARAM_IN_DOOR_INT, 0) ?: 0
        // For example, redPoolId 12 with payType 0 passes; a missing pay type becomes -1 and
        // fails.
        return redPoolId!! > 0 && payType!! >= 0
    }

}
