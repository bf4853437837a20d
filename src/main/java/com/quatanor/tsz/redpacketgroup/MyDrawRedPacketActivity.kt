/*
 * Shows the signed-in user's draw red packet records as a paged pull-to-refresh list and lets the
 * user share one record to outside platforms or to a red packet group. getDataFromServer fills
 * drawList one page at a time, using startIndex as the cursor, and the adapter renders that list;
 * a Handler counts the rows' remaining times down. A share starts in share(), which stores the
 * chosen record in model and opens a platform picker. For an outside platform,
 * getShareUrlFromServer first checks the third-party binding and may log in and call
 * bindUserThirdInfo. It then calls getShareFromServer2, whose ShareModel goes to a per-platform
 * Handler that calls the SDK helper. The group route runs through SelectGroupListActivity,
 * onActivityResult, shareToRedPacketGroup and a label dialog, then ends in a share callback
 * request. A broadcast for a successful group send reloads the list from the first page.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity
import com.quatanor.tsz.home.redpacket.send.drawredpacket.ShareDrawRedPacketActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.ShareModel
import com.quatanor.tsz.my.wallet.NewInviteFriendsPopupWindow
import com.quatanor.tsz.qqapi.QQLoginHelper
import com.quatanor.tsz.qqapi.QQShareHelper
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity
import com.quatanor.tsz.redpacketgroup.my.SelectLabelDialog
import com.quatanor.tsz.util.OtherAccountLoginHelper
import com.quatanor.tsz.weiboapi.WeiboLoginHelper
import com.quatanor.tsz.weiboapi.WeiboShareHelper
import com.quatanor.tsz.wxapi.WXLoginHelper
import com.quatanor.tsz.wxapi.WXShareHelper
import com.tencent.mm.sdk.modelbase.BaseResp
import com.sina.weibo.sdk.api.share.BaseResponse
import com.sina.weibo.sdk.constant.WBConstants
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject
import com.tencent.mm.sdk.modelmsg.SendMessageToWX

/**
 * 我的抽奖明细
 */
class MyDrawRedPacketActivity : BaseActivity() {

    /**
     * Non-cancelable progress dialog shared by every network step; each step sets its own hint
     * before show(), so only one message is visible at a time.
     */
    private var loadingDialog: TszLoadingDialog? = null

    private var listView: XListView? = null
    private var adapter: MyDrawRedPacketAdapter? = null
    /**
     * Backing list handed to the adapter by reference. It is cleared only when a first-page
     * response arrives, so later pages are appended to it.
     */
    private val drawList = ArrayList<DrawRedPacketModel>()
    /**
     * Paging cursor sent as "startIndex". 0 means the first page; after each response it is
     * replaced by the server's "nextStartIndex".
     */
    private var startIndex = 0

    /**
     * The record being shared, set in share() and read later by getShareFromServer2 and the group
     * share callback, which both dereference it with !!.
     */
    private var model: DrawRedPacketModel? = null

    /**
     * Group id taken from the launch intent in checkIntent (0 when absent). It is passed to the
     * adapter once and read again on every click of the action bar button.
     */
    private var groupId = 0

    private var receiver: BroadcastReceiver? = null

    /**
     * initView must run before registerReceiver, because the receiver dereferences adapter with
     * !!. The adapter takes groupId at construction, so groupId has to be set before initView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_group_draw_recorder)
        setTitle(R.string.draw_red_packet_type)
        initActionBar()
        initView()
        registerReceiver()
    }

    /**
     * Adds a right-aligned, vertically centred text button to the base action bar that opens the
     * send screen for this groupId.
     */
    private fun initActionBar() {
        val sendDrawRedPacketView = TextView(this)
        sendDrawRedPacketView.text = getString(R.string.send_draw_red_packet_boom)
        sendDrawRedPacketView.setTextColor(resources.getColor(R.color.color_white))
        sendDrawRedPacketView.setBackgroundResource(R.drawable.lollipop_button_selector)
        sendDrawRedPacketView.isClickable = true
        sendDrawRedPacketView.setOnClickListener {
            startActivity(Intent(this@MyDrawRedPacketActivity, SendDrawRedPacketActivity::class.java)
                    .putExtra(SendDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, groupId))
        }
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        // Left padding is twice the margin while the other three sides use one margin.
        sendDrawRedPacketView.setPadding(padding * 2, padding, padding, padding)

        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        baseActionBar.addView(sendDrawRedPacketView, layoutParams)
    }

    /**
     * Listens for the broadcast sent after a draw is sent to a group and reloads the list.
     * startIndex is reset to 0 so the next response clears drawList instead of appending to it.
     */
    private fun registerReceiver() {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startIndex = 0
                adapter!!.notifyDataSetChanged()
                getDataFromServer()
            }
        }
        registerReceiver(receiver, IntentFilter(ShareDrawRedPacketActivity.ACTION_SEND_TO_GROUP_SUCCESS))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate; the receiver is registered exactly once per
        // activity instance.
        unregisterReceiver(receiver)
        // The adapter's countdown timer stops with the screen.
        adapter?.timer?.cancel()
    }

    /**
     * Sends a logged-out user to LoginActivity but still returns true, so this screen carries on
     * starting. A missing extra or null intent leaves groupId at 0.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        //check login, if not, directly goto login screen
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        return true
    }

    private fun initView() {
        // The dialog is built once here; every later method assumes it exists and dereferences it
        // with !!.
        loadingDialog = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .build()

        // The adapter is given the countdown handler, which acts on what == 1 messages to tick the
        // rows' remaining times.
        adapter = MyDrawRedPacketAdapter(drawList, this, handler, groupId)
        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off until a response reports a usable nextStartIndex.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            // Refresh is load-more from cursor 0, so both gestures share one request path and
            // differ only in startIndex.
            override fun onRefresh() {
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.loading()
        listView!!.adapter = adapter
    }

    /**
     * Requests the page at the current startIndex. On success it replaces or appends to drawList,
     * moves the cursor and toggles load-more. Failed responses change nothing but stop the list's
     * spinners.
     */
    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("startIndex", "" + startIndex)
        addRequest(Url.GET_LOTTERY_LIST, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                // First-page responses stop the refresh and load-more indicators after a 1000 ms
                // delay; later pages stop load-more at once.
                if (startIndex == 0) {
                    listView!!.postDelayed(object : Runnable {
                        override fun run() {
                            listView!!.stopRefresh()
                            listView!!.stopLoadMore()
                        }
                    }, 1000)
                } else {
                    listView!!.stopLoadMore()
                }

                if (response.optBoolean("success", false)) {
                    val data = response.optJSONObject("data")
                    if (data != null) {
                        // A first page replaces the list; any other page is appended after the
                        // existing rows.
                        if (startIndex == 0) {
                            drawList.clear()
                        }
                        val dataList = data.optJSONArray("dataList")
                        if (dataList != null) {
                            // The do/while walks indices 0..len inclusive; for an empty array len
                            // is -1, so the body never runs. Records whose status is 1 are
                            // dropped, so a page of 10 with 3 such rows adds 7.
                            run {
                                var i = 0
                                val len = dataList.length() - 1
                                if (0 <= len) do {
                                    val model = DrawRedPacketModel(dataList.optJSONObject(i))
                                    if (model.status != 1) {
                                        drawList.add(model)
                                    }
                                } while (i++ != len)
                            }

                            // The new cursor comes from the response and defaults to 0. Example:
                            // nextStartIndex 20 turns load-more on and the next request sends
                            // startIndex=20. A value of -1 or 0 means there are no more pages, so
                            // load-more is turned off.
                            startIndex = data.optInt("nextStartIndex", 0)
                            if (startIndex == -1 || startIndex == 0) {
                                listView!!.setPullLoadEnable(false)
                            } else {
                                listView!!.setPullLoadEnable(true)
                            }
                        }
                        adapter!!.notifyDataSetChanged()
                    }
                    // Only when the adapter holds 20 or fewer rows does it post a setSelection
                    // call, which runs after the pending layout pass.
                    if (adapter!!.count <= 20) {
                        listView!!.post(object : Runnable {
                            override fun run() {
                                listView!!.setSelection(0)
                            }
                        })
                    }

                    listView!!.updateStatus()
                }
            }
        })
    }

    // 倒计时消息(what == 1): 每秒递减剩余时间
    var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            when (msg?.what) {
                1 -> {
                    for (i in 0..drawList.size - 1) {
                        if (adapter!!.getItem(i).overTime - 1000 > 0) {
                            adapter!!.getItem(i).overTime -= 1000
                        } else {
                            adapter!!.getItem(i).overTime = 0
                            adapter!!.getItem(i).isOverTimeFlag = false
                        }
                    }
                    // One notify per tick redraws every row after all of them have been updated.
                    adapter!!.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Entry point for sharing a record. It stores the record in model before the picker opens,
     * because every later step reads model. Picker ids 1 to 5 map to platform codes 4, 3, 1, 6 and
     * 7 with label ids "0". Id 6 opens the group picker instead.
     */
    fun share(model: DrawRedPacketModel) {
        this.model = model
        NewInviteFriendsPopupWindow(this, object : NewInviteFriendsPopupWindow.OnSelectedListener {
            override fun onSelected(selectId: Int) {
                when (selectId) {
                    1 -> {//微信朋友圈
                        // The Handler callback runs when getShareFromServer2 succeeds; msg.obj
                        // holds the ShareModel it built. The fourth sendToWX argument is 1 here
                        // and 0 in the friend branch below.
                        getShareUrlFromServer(4, "0", Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message?): Boolean {
                                val shareModel = msg?.obj as ShareModel
                                WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneTimeline, shareModel.thumb, object : WXShareHelper.OnWXShareResponseListener {
                                    override fun onWXShareResponse(resp: BaseResp?) {
                                        when (resp?.errCode) {
                                            BaseResp.ErrCode.ERR_OK -> {// 分享成功
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                            BaseResp.ErrCode.ERR_USER_CANCEL -> {// 用户取消分享
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {// 分享失败
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })

                                return true
                            }
                        }))
                    }
                    // Same flow as the branch above, with platform code 3 and the WeChat helper.
                    2 -> {//微信好友
                        getShareUrlFromServer(3, "0", Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message?): Boolean {
                                val shareModel = msg?.obj as ShareModel
                                WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneSession, shareModel.thumb, object : WXShareHelper.OnWXShareResponseListener {
                                    override fun onWXShareResponse(resp: BaseResp?) {
                                        when (resp?.errCode) {
                                            BaseResp.ErrCode.ERR_OK -> { // 分享成功
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                            BaseResp.ErrCode.ERR_USER_CANCEL -> {// 用户取消分享
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {// 分享失败
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })
                                return true
                            }
                        }))
                    }
                    // Platform code 1 takes the Weibo path; the result codes are checked against
                    // the Weibo SDK constants instead of the WeChat ones.
                    3 -> {//微博
                        getShareUrlFromServer(1, "0", Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message?): Boolean {
                                val shareModel = msg?.obj as ShareModel
                                WeiboShareHelper.getInstance().sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, object : WeiboShareHelper.OnWeiboShareResponseListener {
                                    override fun onWeiboShareResponse(baseResponse: BaseResponse?) {
                                        when (baseResponse?.errCode) {
                                            WBConstants.ErrorCode.ERR_OK -> {// 分享成功
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                            WBConstants.ErrorCode.ERR_CANCEL -> {// 用户取消分享
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {// 分享失败
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }
                                })

                                return true
                            }
                        }))
                    }
                    // Platform code 6 takes the QQ path. Each share gets a fresh transaction id,
                    // and the listener treats 0 as success and -1 as cancel.
                    4 -> {//QQ好友
                        getShareUrlFromServer(6, "0", Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message?): Boolean {

                                val shareModel = msg?.obj as ShareModel
                                QQShareHelper.getInstance().sendToQQ(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                                    override fun onShareResponse(transaction: String, errorCode: Int) {
                                        when (errorCode) {
                                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    }

                                })
                                return true
                            }
                        }))
                    }
                    // Platform code 7 uses the same QQ binding path as code 6 but calls
                    // sendToQQZone.
                    5 -> {//QQ空间
                        getShareUrlFromServer(7, "0", Handler(object : Handler.Callback {
                            override fun handleMessage(msg: Message?): Boolean {
                                val shareModel = msg?.obj as ShareModel
                                QQShareHelper.getInstance().sendToQQZone(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), object : QQShareHelper.OnQQShareResponseListener {
                                    override fun onShareResponse(transaction: String, errorCode: Int) {
                                        when (errorCode) {
                                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_OK -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                            QQShareHelper.OnQQShareResponseListener.ERROR_CODE_CANCEL -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.user_cancel_share, Toast.LENGTH_SHORT).show()
                                            }
                                            else -> {
                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_failed, Toast.LENGTH_SHORT).show()
                                            }

                                        }

                                    }

                                })
                                return true
                            }
                        }))
                    }
                    // Request code 291 is the only one onActivityResult acts on.
                    6 -> {//群
                        startActivityForResult(Intent(this@MyDrawRedPacketActivity, SelectGroupListActivity::class.java), 291)
                    }
                }
            }

        }).show(true, 1)
    }

    /**
     * Handles any result code as long as data is present. The local groupId shadows the field and
     * leaves it unchanged; a missing "resultGroupId" yields 0.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 291 && data != null) {
            val groupId = data.getIntExtra("resultGroupId", 0)
            shareToRedPacketGroup(groupId)
        }
    }

    /**
     * Loads the labels of the picked group and shows them in SelectLabelDialog. The chosen label
     * ids go into a platform 9 share and then a share callback request. The dialog is dismissed on
     * every response, including failures, and no label dialog is shown on failure.
     */
    private fun shareToRedPacketGroup(groupId: Int) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("groupId", "" + groupId)
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val groupLabels = ArrayList<GroupLabelModel>()
                    // A missing "data" array is treated as empty, so the label dialog still opens
                    // with no labels.
                    var data = response.optJSONArray("data")
                    if (data == null) {
                        data = JSONArray()
                    }
                    run {
                        var i = 0
                        val len = data.length() - 1
                        if (0 <= len) do {
                            groupLabels.add(GroupLabelModel(data.optJSONObject(i)))
                        } while (i++ != len)
                    }


                    val selectLabelDialog = SelectLabelDialog(this@MyDrawRedPacketActivity, groupLabels, object : SelectLabelDialog.OnSelectedListener {
                        override fun onSelected(selectedIds: String) {
                            // Platform 9 is not one of the binding-check codes in
                            // getShareUrlFromServer, so it goes straight to getShareFromServer2.
                            // The ShareModel in msg is not read; the message only signals that the
                            // share URL request succeeded.
                            getShareUrlFromServer(9, selectedIds, Handler(object : Handler.Callback {
                                override fun handleMessage(msg: Message?): Boolean {

                                    val pms = HashMap<String, String>()
                                    pms.put("lotteryId", String.format("%s", model!!.id))
                                    // The callback sends model's id and the group picked in
                                    // SelectGroupListActivity, whose labels were chosen.
                                    pms.put("groupId", String.format("%s", groupId))
                                    pms.put("labelId", selectedIds)
                                    addRequest(Url.SHARE_LOTTERY_CALLBACK, pms, 0, object : RequestQueue.OnResponseListener {
                                        override fun onResponse(response: JSONObject, requestCode: Int) {
                                            // Only a success toast exists; a failed callback gives
                                            // no feedback.
                                            if (response.optBoolean("success", false)) {

                                                Toast.makeText(this@MyDrawRedPacketActivity, R.string.share_success, Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    })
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
                loadingDialog!!.dismiss()
            }
        })
    }

    /**
     * 获取分享地址信息
     */
    private fun getShareUrlFromServer(platform: Int, labelIds: String, handler: Handler) {
        //分享之前, 判断需要上传用户信息的, 需要判断是否绑定过第三方
        when (platform) {
            1,
            3,
            4,
            6, 7 -> {
                loadingDialog!!.setHint(getString(R.string.please_wait))
                loadingDialog!!.show()
                // The dialog is dismissed as soon as this response arrives. A later bind or share
                // step shows it again with its own hint.
                addRequest(Url.GET_USER_THIRD_INFO, null, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        loadingDialog!!.dismiss()
                        if (response.optBoolean("success", false)) {

                            val data = response.optJSONArray("data") ?: JSONArray()
                            var hasValidBinding = false
                            run {
                                var i = 0
                                val len = data.length() - 1
                                if (0 <= len) do {
                                    // A missing channel reads as 0, which matches none of the
                                    // cases below.
                                    val channel = data.optJSONObject(i).optInt("channel", 0)
                                    // 分享平台对应的绑定渠道: 微博 3, 微信 1, QQ 2
                                    when (platform) {
                                        // The inner return@run only leaves the innermost run
                                        // block, so hasValidBinding alone carries the result out.
                                        1 -> run {
                                            if (channel == 3) {
                                                run {
                                                    if (data.optJSONObject(i).optInt("isValid", 0) == 1) {

                                                        hasValidBinding = true
                                                        return@run
                                                    }
                                                }

                                            }
                                        }
                                        3, 4 -> run {
                                            if (channel == 1) {
                                                run {
                                                    if (data.optJSONObject(i).optInt("isValid", 0) == 1) {

                                                        hasValidBinding = true
                                                        return@run
                                                    }
                                                }

                                            }
                                        }
                                        6, 7 -> run {
                                            if (channel == 2) {
                                                run {
                                                    if (data.optJSONObject(i).optInt("isValid", 0) == 1) {

                                                        hasValidBinding = true
                                                        return@run
                                                    }
                                                }

                                            }
                                        }
                                    }

                                    // Once a valid binding is found, this return@run leaves the
                                    // outer run block and so ends the scan early.
                                    if (hasValidBinding) {
                                        return@run
                                    }
                                } while (i++ != len)
                            }
                            if (hasValidBinding) {
                                getShareFromServer2(platform, labelIds, handler)
                            } else {
                                // 未绑定时先进行第三方登录, 再上传用户信息
                                when (platform) {
                                    // A login with any error other than ERROR_OK ends the share
                                    // there with no message.
                                    1 ->
                                        WeiboLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {

                                            override fun onLogin(err: OtherAccountLoginHelper.LoginError?, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                                if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                    val name = model.name
                                                    val thumb = model.thumb
                                                    val openId = model.id

                                                    // Channel 3 is used for the Weibo login, as the
                                                    // comment on the channel check states.
                                                    bindUserThirdInfo(3, name, thumb, openId, platform, labelIds, handler)
                                                }
                                            }
                                        })
                                    3, 4 -> WXLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                        override fun onLogin(err: OtherAccountLoginHelper.LoginError?, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                val name = model.name
                                                val thumb = model.thumb
                                                val openId = model.id

                                                // Channel 1 is used for the WeChat login, matching
                                                // the check for platform codes 3 and 4.
                                                bindUserThirdInfo(1, name, thumb, openId, platform, labelIds, handler)
                                            }
                                        }
                                    })
                                    6, 7 -> QQLoginHelper.getInstance().login(object : OtherAccountLoginHelper.OnLoginCallback {
                                        override fun onLogin(err: OtherAccountLoginHelper.LoginError?, model: OtherAccountLoginHelper.UserBaseInfoModel?) {
                                            if (err == OtherAccountLoginHelper.LoginError.ERROR_OK && model != null) {
                                                val name = model.name
                                                val thumb = model.thumb
                                                val openId = model.id

                                                // Channel 2 is used for the QQ login, matching the
                                                // check for platform codes 6 and 7.
                                                bindUserThirdInfo(2, name, thumb, openId, platform, labelIds, handler)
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
     * 上传第三方账号信息
     * @param channel
     * @param belongName
     * @param belongThumb
     * @param openId
     */
    private fun bindUserThirdInfo(channel: Int, belongName: String, belongThumb: String, openId: String, platform: Int, labelIds: String, handler: Handler) {
        // Uploads the third-party profile returned by the SDK login, then continues to
        // getShareFromServer2 with the same platform, label ids and handler. The cityId sent comes
        // from the application's current location city.
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("channel", String.format("%s", channel))
        params.put("belongName", "" + belongName)
        params.put("belongThumb", "" + belongThumb)
        params.put("openId", "" + openId)
        params.put("cityId", String.format("%s", TszApplication.getInstance().locationCityModel.id))
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadingDialog!!.dismiss()
                if (response.optBoolean("success", false)) {

                    // A missing "data" object becomes an empty one, so the userId read below falls
                    // back to "".
                    var data: JSONObject? = response.optJSONObject("data")
                    if (data == null) {
                        data = JSONObject()
                    }
                    // The shared login model is updated in place with the returned userId and
                    // verifyCode and then saved through login(loginModel, false) before the share
                    // goes on.
                    val loginModel = TszApplication.getInstance().loginModel
                    loginModel.id = data.optString("userId", "")
                    loginModel.verifyCode = data.optString("verifyCode")
                    TszApplication.getInstance().login(loginModel, false)
                    // Runs only on success; a failed bind dismisses the dialog and the share
                    // stops.
                    getShareFromServer2(platform, labelIds, handler)
                }
            }
        })
    }

    /**
     * 动态获取分享地址信息
     */
    private fun getShareFromServer2(platform: Int, labelIds: String, handler: Handler) {
        // Last request in every share chain. It needs model to be set, because it reads the
        // record's groupId, productName and id. On success it posts what == 200 with a ShareModel
        // to the given handler; on failure the handler never runs and only the dialog is
        // dismissed.
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("shareType", "30")
        params.put("platform", String.format("%s", platform))//分享的平台ID
        // "0" is passed for all outside platforms; the group route passes the label ids chosen in
        // SelectLabelDialog.
        params.put("labelIds", labelIds)//分享的群标签ID
        params.put("lvl", "" + "1")
        params.put("groupId", "" + model!!.groupId)
        params.put("name", model!!.productName)
        // tranId is the record's id, formatted as a string.
        params.put("tranId", String.format("%s", model!!.id))
        addRequest(Url.GET_SHARE_URL, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // The message is delivered through the handler's looper, so the share SDK call
                    // runs on that thread after this response callback returns.
                    handler.sendMessage(handler.obtainMessage(200, ShareModel(response.optJSONObject("data"))))
                }
                // Dismissed whether or not the request succeeded.
                loadingDialog!!.dismiss()
            }
        })
    }

    companion object {
        /**
         * Intent extra key read by checkIntent; an absent extra gives groupId 0.
         */
        const val PARAM_GROUP_ID_INTEGER = "groupId"
    }

}
