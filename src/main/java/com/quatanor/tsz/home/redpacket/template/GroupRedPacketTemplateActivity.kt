/*
 * Shows a paged list of saved red packet templates of one kind and offers a button that opens the
 * matching screen for creating a new one. checkIntent reads the template kind and the group and
 * person extras. onCreate then sets the title, builds the list and button, and registers two
 * broadcast receivers. Both pull-to-refresh and load-more go through getDataFromServer, which
 * fetches pages by startIndex into the shared datas list that the adapter is given. deleteTemplate
 * removes one entry, then reloads from the first page.
 */
package com.quatanor.tsz.home.redpacket.template

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentListActivity
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject

class GroupRedPacketTemplateActivity : BaseActivity() {
    companion object {
        /**
         * Broadcast actions this screen listens for: the first triggers a reload from the first
         * page, and the second closes the screen after a private message packet is sent.
         */
        const val ACTION_REFRESH_DATA = "com.quatanor.tsz.redPacketTemplateRefresh"
        const val ACTION_SEND_PRIVATE_SUCCESS = "com.quatanor.tsz.sendPrivateRedRefresh"
        const val PARAM_TEMPLATE_TYPE_ENUM = "templateType"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_DOOR_INTEGER = "door";
        const val PARAM_PERSONAL_NAME_STRING = "personalName"
        const val PARAM_GROUP_LOGO_STRING = "groupLogo"
        const val PARAM_PERSONAL_ID_LONG = "personalId"
        const val GROUP_TYPE_INTEGER = "type"
        const val IS_AUTH_BOOLEAN = "isAuth"
    }

    /**
     * The kind chosen here decides the title, the button text, which creation screen the button
     * opens and the templateType code sent to the server.
     */
    enum class TemplateType {
        TYPE_RANDOM_RED_PACKET,
        TYPE_GENERAL_RED_PACKET,
        TYPE_RED_PACKET_BOOM,
        TYPE_PRIVATE_MSG_RED_PACKET,
        TYPE_DRAW_RED_PACKET,
        TYPE_FAVORABLE_COMMENT
    }

    lateinit private var listView: XListView
    lateinit private var adapter: BaseAdapter
    /**
     * Stays the general kind unless checkIntent finds a TemplateType in the intent extras.
     */
    private var templateType: TemplateType = TemplateType.TYPE_GENERAL_RED_PACKET
    lateinit private var receiver: BroadcastReceiver
    lateinit private var sendPrivateSuccessReceiver: BroadcastReceiver

    /**
     * Paging cursor sent as startIndex; 0 means the first page, and it is replaced by the server's
     * nextStartIndex after each successful load.
     */
    private var startIndex: Int = 0
    val datas = mutableListOf<RedPacketTemplateModel>()
    private var groupId = 0
    private var pesonalId = 0L
    private var door = 0
    private var personalName = ""
    private var groupLogo = ""
    private var type = 0
    private var isAuth = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title depends on templateType, so it relies on the value checkIntent has already
        // set.
        when (templateType) {
            GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET -> setTitle(R.string.general_group_red)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET -> setTitle(R.string.random_group_red)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM -> setTitle(R.string.ad_red_packet_boom)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET -> setTitle(R.string.set_privatemsg_red_packet)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET -> setTitle(R.string.send_draw_red_packet)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_FAVORABLE_COMMENT -> setTitle(R.string.favorable_comment_red_packet_boom)
        }
        setContentView(R.layout.activity_group_red_packet_template)
        initView()
        // The receivers registered here are unregistered in onDestroy, so these two calls must
        // stay paired.
        registerReceiver()
        listView.loading()
    }

    private fun registerReceiver() {
        receiver = object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                // Resets the cursor and empties the list before loading again, so the reload
                // starts from the first page instead of appending.
                startIndex = 0
                datas.clear()
                adapter.notifyDataSetChanged()
                listView.loading()
            }
        }

        registerReceiver(receiver, IntentFilter(ACTION_REFRESH_DATA))

        sendPrivateSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(p0: Context?, p1: Intent?) {
                // Passes the success on under a different action, then closes this screen.
                sendBroadcast(Intent("com.quatanor.tsz.Send_Private_MSG_Red_Packet_success"))
                finish()
            }
        }

        registerReceiver(sendPrivateSuccessReceiver, IntentFilter(ACTION_SEND_PRIVATE_SUCCESS))
    }

    private fun initView() {
        val tvNext = findViewById<TextView>(R.id.next)
        // Each kind opens its own creation screen with different extras; the private message and
        // draw screens receive some keys as literal strings, not constants.
        tvNext.setOnClickListener {
            when (templateType) {
                GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET -> {
                    var intent = Intent(this@GroupRedPacketTemplateActivity, SendGroupRedPacketStepOneActivity::class.java)
                            .putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM, SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET)
                            .putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId)
                    startActivity(intent)
                }

                GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET -> {
                    var intent = Intent(this@GroupRedPacketTemplateActivity, SendGroupRedPacketStepOneActivity::class.java)
                            .putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId)
                            .putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM, SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_ROUND_RED_PACKET)
                    startActivity(intent)
                }
                GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM -> {
                    startActivity(Intent(this@GroupRedPacketTemplateActivity,
                            SendRedPacketStepOneActivity::class.java)
                            .putExtra(SendRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId)
                            .putExtra(SendRedPacketStepOneActivity.PARAM_DOOR_INTEGER, door))
                }

                GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET -> {
                    startActivity(Intent(this@GroupRedPacketTemplateActivity, PrivatemsgRedpacketActivity::class.java)
                            .putExtra("groupId", groupId)
                            .putExtra("personalId", pesonalId)
                            .putExtra("groupLogo", groupLogo)
                            .putExtra("door", door)
                            .putExtra("personalName", personalName))
                }

                GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET ->
                    startActivity(Intent(this@GroupRedPacketTemplateActivity, SendDrawRedPacketActivity::class.java)
                            .putExtra("groupId", groupId)
                            .putExtra(SendDrawRedPacketActivity.IS_AUTH_BOOLEAN, isAuth)
                            .putExtra(SendDrawRedPacketActivity.GROUP_TYPE, type)
                    )

                GroupRedPacketTemplateActivity.TemplateType.TYPE_FAVORABLE_COMMENT ->
                    startActivity(Intent(this@GroupRedPacketTemplateActivity, FavorableCommentListActivity::class.java)
                            .putExtra("groupId", groupId)
                    )
            }
        }

        // The button label follows the same templateType choice as the title.
        when (templateType) {
            GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET -> tvNext.setText(R.string.new_general_group_red_packet)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET -> tvNext.setText(R.string.new_random_group_red_packet)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM -> tvNext.setText(R.string.new_group_red_packet_boom)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET -> tvNext.setText(R.string.new_private_msg_red_packet_boom)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET -> tvNext.setText(R.string.new_draw_red_packet_boom)
            GroupRedPacketTemplateActivity.TemplateType.TYPE_FAVORABLE_COMMENT -> tvNext.setText(R.string.send_favorable_comment_red_packet_boo111m)
        }
        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off until a successful page reports a nonzero next index.
        listView.setPullLoadEnable(false)
        listView.setXListViewListener(object : XListView.IXListViewListener {
            // A refresh resets the cursor and reuses the load-more path, so both gestures end in
            // getDataFromServer.
            override fun onRefresh() {
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        // The adapter gets the intent values as they are at this point, along with the datas list
        // and this activity.
        adapter = GroupRedPacketTemplateListAdapter(isAuth, type, this@GroupRedPacketTemplateActivity, datas, templateType, groupId, door, personalName, pesonalId, groupLogo)
        listView.setAdapter(adapter)
    }

    /**
     * Shows a dialog the user cannot cancel, posts the template id and waits for the response. On
     * success it drops the model from datas at once, shows a toast, then resets the cursor and
     * refetches page one so the list matches the server. The dialog closes whether or not the
     * delete succeeded.
     */
    fun deleteTemplate(model: RedPacketTemplateModel) {
        var dialogBuilder = TszLoadingDialog.Builder(this@GroupRedPacketTemplateActivity).setCancelable(false).setHint(R.string.please_wait)
        var dialog = dialogBuilder.build()
        dialog.show()
        val map = HashMap<String, String>()
        map.put("templateId", model.id.toString())
        addRequest(Url.DEL_TEMPLATE_INFO, map, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response_: JSONObject, requestCode_: Int) {
                if (response_.optBoolean("success", false)) {
                    Toast.makeText(this@GroupRedPacketTemplateActivity, R.string.delete_template_success, Toast.LENGTH_SHORT).show()
                    datas.remove(model)
                    adapter.notifyDataSetChanged()
                    startIndex = 0
                    getDataFromServer()
                }
                dialog.dismiss()
            }
        })
    }

    private fun getDataFromServer() {
        var map = HashMap<String, String>()
        // Maps the kind to the server code; TYPE_RED_PACKET_BOOM has no branch of its own and
        // falls to else, sending "1".
        var type = when (templateType) {
            TemplateType.TYPE_RANDOM_RED_PACKET -> "3"
            TemplateType.TYPE_GENERAL_RED_PACKET -> "4"
            TemplateType.TYPE_PRIVATE_MSG_RED_PACKET -> "5"
            TemplateType.TYPE_DRAW_RED_PACKET -> "6"
            TemplateType.TYPE_FAVORABLE_COMMENT -> "2"
            else -> "1"
        }
        map.put("templateType", type)
        map.put("startIndex", startIndex.toString())
        val requestStartIndex = startIndex
        addRequest(Url.GET_TEMPLATE_LIST, map, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response_: JSONObject, requestCode_: Int) {
                // requestStartIndex holds the value this request was sent with. For a first page,
                // stopping refresh and load-more waits 1000 ms; for later pages, load-more stops
                // at once.
                if (0 == requestStartIndex) {
                    listView.postDelayed({
                        listView.stopRefresh()
                        listView.stopLoadMore()
                    }, 1000)
                } else {
                    listView.stopLoadMore()
                }

                if (response_.optBoolean("success", false)) {
                    // Only a first-page response replaces the list; later pages are appended after
                    // the existing entries.
                    if (0 == requestStartIndex) {
                        datas.clear()
                    }
                    // A missing data object or dataList is treated as empty, so a successful first
                    // page without a list leaves datas empty.
                    val data = response_.optJSONObject("data") ?: JSONObject()
                    val dataList = data.optJSONArray("dataList") ?: JSONArray()

                    for (i in 0 until dataList.length()) {
                        datas.add(RedPacketTemplateModel(dataList.optJSONObject(i)))
                    }
                    // A missing nextStartIndex counts as 0, and -1 is also turned into 0. For
                    // example, 20 sets startIndex to 20 and turns load-more on, so the next load
                    // asks for startIndex=20 and appends. A value of -1 becomes 0 and turns
                    // load-more off.
                    startIndex = data.optInt("nextStartIndex", 0)
                    if (-1 == startIndex) {
                        startIndex = 0
                    }

                    if (0 == startIndex) {
                        listView.setPullLoadEnable(false)
                    } else {
                        listView.setPullLoadEnable(true)
                    }

                    adapter.notifyDataSetChanged()
                }


                // Called for failed responses too, so the list view's status is updated on every
                // reply.
                listView.updateStatus()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        unregisterReceiver(sendPrivateSuccessReceiver)
    }

    /**
     * Returns true only when the template kind extra is present and is a TemplateType. The other
     * extras fall back to 0, an empty string or false when absent, and the kind keeps its default
     * when missing.
     */
    override fun checkIntent(intent: Intent): Boolean {
        val intentTemplateType = intent.getSerializableExtra(PARAM_TEMPLATE_TYPE_ENUM) as? TemplateType
        intentTemplateType?.let {
            templateType = it
        }
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        door = intent.getIntExtra(PARAM_DOOR_INTEGER, 0)
        personalName = intent.getStringExtra(PARAM_PERSONAL_NAME_STRING) ?: ""
        groupLogo = intent.getStringExtra(PARAM_GROUP_LOGO_STRING) ?: ""
        pesonalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0)
        type = intent.getIntExtra(GROUP_TYPE_INTEGER, 0)
        isAuth = intent.getBooleanExtra(IS_AUTH_BOOLEAN, false)
        return intentTemplateType != null
    }
}
