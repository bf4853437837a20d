/*
 * Shows an ad screen for a red packet group and lets the user join that group after a countdown.
 * checkIntent must supply a MoreRedPacketGroupModel, which then gives the title, the ids sent in
 * each request and whether joining needs approval. getDataFromServer records the ad view. Its
 * reply reads batchId and sends one handler message per second, which counts down on the join
 * button and then removes the cover view that disables it. Joining needs a login: without one the
 * login screen opens, and onUserLogin retries the join.
 */
package com.quatanor.tsz.redpacketgroup.more

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.MoreRedPacketGroupModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgress

import org.json.JSONObject

class AddToRedPacketGroupActivity : AbstractRedPacketDetailActivity() {
    private var progress2: TszProgress? = null
    private var nextView: TextView? = null
    private var disableNextView: View? = null

    private var moreRedPacketGroupModel: MoreRedPacketGroupModel? = null

    /**
     * Tag that marks the join reply in onResponse.
     */
    private val JOIN_TO_RED_PACKET_GROUP_REQUE = 25

    private var batchId: Int = 0

    private var countdownHandler: Handler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sets the title from the brand content in the model that checkIntent read; a missing
        // value gives an empty name.
        title = getString(R.string._red_packet_group, TextFormat.formatNickName(moreRedPacketGroupModel?.brandContent ?: ""))
    }

    override fun onUserLogin() {
        joinToGroup()
    }

    override fun onDestroy() {
        countdownHandler?.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateContentLayout(): View? {
        progress2 = findViewById<View>(R.id.progress) as TszProgress
        val contentLayout = LayoutInflater.from(this).inflate(R.layout.preview_red_packet_countdown_layout, null)
        nextView = contentLayout
                .findViewById<View>(R.id.next) as TextView
        nextView!!.text = getString(R.string.add_to_group)
        val nextViewParams = nextView!!.layoutParams
        // Sizes the button to 500 units of a 1080-wide layout, for example 720 / 1080 * 500 = 333
        // px on a 720 px wide screen.
        nextViewParams.width = (resources.displayMetrics.widthPixels / 1080.0 * 500).toInt()
        nextView!!.layoutParams = nextViewParams
        nextView!!.setOnClickListener {
            joinToGroup()
        }
        disableNextView = contentLayout.findViewById(R.id.next_disable)
        // The base content view is hidden, and this layout is returned in its place.
        contentView!!.visibility = View.GONE
        return contentLayout
    }

    private fun joinToGroup() {
        // Sends the logged-in user id together with the group id and group owner id from the
        // model.
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params["userId"] = TszApplication.getInstance().loginModel.id.toString() + ""
            params["groupId"] = moreRedPacketGroupModel!!.groupId.toString()
            params["groupUserId"] = moreRedPacketGroupModel!!.userId.toString()
            addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, JOIN_TO_RED_PACKET_GROUP_REQUE)
        } else {
            startActivity(Intent(this@AddToRedPacketGroupActivity, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
    }

    override fun getDataFromServer() {
        progress2!!.loading()
        val params = HashMap<String, String>()
        // Shares the base class's detail request code, so the countdown branch in onResponse
        // handles this reply.
        params["groupUserId"] = moreRedPacketGroupModel!!.userId.toString()
        // 加入群点击广告记录
        addRequest(Url.JOIN_TO_RED_PACKET_GROUP_AD, params, GET_RED_PACKET_DETAIL_REQUEST_CODE)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        super.onResponse(response, requestCode)
        // The title is set again after the base handling, using the same brand content as
        // onCreate.
        title = getString(R.string._red_packet_group, TextFormat.formatNickName(moreRedPacketGroupModel?.brandContent ?: ""))
        if (requestCode == GET_RED_PACKET_DETAIL_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                batchId = data?.optInt("batchId", 0) ?: 0

                // 倒计时，每秒更新一次按钮文字，结束后启用按钮
                var handler: Handler? = null
                // Each message's what value is the seconds left: 0 restores the join text and
                // removes the disabling view, and any other value shows that count on the button.
                handler = Handler(object : Handler.Callback {
                    override fun handleMessage(message: Message): Boolean {
                        when (message.what) {
                            0 -> {
                                nextView!!.text = getString(R.string.add_to_group)
                                disableNextView!!.visibility = View.GONE
                            }
                            else -> nextView!!.text = getString(R.string._join_to_group, message.what)
                        }

                        return true
                    }
                })


                countdownHandler = handler

                // Each count is delayed by the seconds already passed; with adTime 3, message 3
                // goes at 0 s, 2 at 1 s, 1 at 2 s and 0 at 3 s, which enables joining.
                for (i in model!!.adTime downTo 0) {
                    handler.sendEmptyMessageDelayed(i, (model!!.adTime - i) * 1000L)
                }
            }
        } else if (requestCode == JOIN_TO_RED_PACKET_GROUP_REQUE) {
            // 群信息-加入群聊页面-成功加入群聊
            if (response.optBoolean("success", false)) {
                // When isAddAuth is 0 no approval is needed: the reply data becomes the group
                // model, add-group status and group list refreshes are broadcast, and the group
                // chat opens. Any other value only broadcasts the status refreshes and closes.
                if (moreRedPacketGroupModel!!.isAddAuth == 0) {
                    // 不需要验证，直接加入群成功，跳转群聊页面
                    // 群聊信息
                    val redPacketGroupModel = RedPacketGroupModel(response.optJSONObject("data"))
                    // 更新加群按钮状态
                    sendBroadcast(Intent("com.quatanor.tsz.action.ActionRefreshAddGroupStatus"))
                    // 刷新群聊列表
                    sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST))
                    finish()
                    // 跳转群聊页面
                    startActivity(Intent(this, ReceiveRedChatActivity::class.java)
                            .putExtra("redPacketGroupModel", redPacketGroupModel))
                } else {
                    sendBroadcast(Intent("com.quatanor.tsz.action.ActionRefreshAddGroupStatus"))
                    sendBroadcast(Intent(MoreRedPacketGroupActivity.ACTION_REFRESH_ADD_GROUP_STATUS))
                    finish()
                }

                disableNextView!!.visibility = View.GONE
            }
        }
    }

    /**
     * The screen is valid only when the intent carries a MoreRedPacketGroupModel under the key
     * below.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        moreRedPacketGroupModel = intent?.getSerializableExtra(PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE) as? MoreRedPacketGroupModel
        return moreRedPacketGroupModel != null
    }

    companion object {

        var PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE = "moreRedPacketGroupModel"
            private set
    }
}
