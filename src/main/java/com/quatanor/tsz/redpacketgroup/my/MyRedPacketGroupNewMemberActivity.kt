/*
 * Shows a paged list of a group's new members fetched from the server. Pull-to-refresh resets
 * startIndex to 0 and then reuses the load-more path, so every fetch goes through
 * getDataFromServer. onResponse replaces or extends the datas list, which the adapter also reads,
 * and stores the server's next start index for the following page. checkIntent reads the group
 * model, start flag and group id from the intent and rejects the launch when the model is absent.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.GroupNewUserInfoModel
import com.quatanor.tsz.model.RedPacketGroupInfoModel
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用来显示我的群内新成员列表
 */
class MyRedPacketGroupNewMemberActivity : BaseActivity() {
    /** 新成员列表的listview，分页查询 */
    private var listView: XListView? = null

    private var adapter: BaseAdapter? = null
    /** 传递来的群信息 */
    private var redPacketGroupInfoModel: RedPacketGroupInfoModel? = null
    /**
     * The adapter is handed this same list instance, so it must be changed in place rather than
     * reassigned, or the adapter would keep showing the old list.
     */
    private val datas: MutableList<GroupNewUserInfoModel>

    /** 启动该activity的页面 */
    private var activityFlag: Int = 0
    /** 启动该activity的群id */
    private var groupId: Int = 0

    /** 分页查询，记录下一次的开始查询位置 */
    private var startIndex: Int = 0

    init {
        datas = ArrayList()
        startIndex = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the group's newMemberNumber and falls back to 0 when the model or its baseInfo is
        // null.
        setTitle(getString(R.string.new_member_count, redPacketGroupInfoModel?.baseInfo?.newMemberNumber ?: 0))
        setContentView(R.layout.activity_my_red_packet_group_new_member)

        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off until a response reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {

            override fun onRefresh() {
                // Resetting the cursor makes onResponse clear datas before adding rows, so a
                // refresh replaces the list instead of appending to it.
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })

        // The group id comes from the model's baseInfo, or 0 when that is missing.
        adapter = MyRedPacketGroupNewMemberListAdapter(this@MyRedPacketGroupNewMemberActivity, datas, activityFlag, redPacketGroupInfoModel?.baseInfo?.id ?: 0)
        listView!!.setAdapter(adapter)
        listView!!.loading()
    }

    override fun onBackButtonClicked(v: View?) {
        finish()
    }

    override fun onUserLogin() {
        // Reloads the list once the user has logged in.
        listView!!.loading()
    }

    /**
     * 分页请求网络
     */
    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("groupId", (redPacketGroupInfoModel?.baseInfo?.id ?: 0).toString())
        params.put("startIndex", startIndex.toString())
        addRequest(Url.GROUP_NEW_MEMBER_LIST, params, GET_GROUP_NEW_MEMBER_REQUEST_CODE)
    }

    public override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode === GET_GROUP_NEW_MEMBER_REQUEST_CODE) {
            // The check uses the index that was just requested, because startIndex is only
            // overwritten further down. For a first page, refresh and load-more are stopped after
            // 1000 ms; for later pages, load-more is stopped at once.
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
                val reponseData = response.optJSONObject("data")
                // Page 0 replaces the list, and later pages append to it.
                if (startIndex == 0) {
                    datas.clear()
                }
                val jsonArray = reponseData?.optJSONArray("dataList") ?: JSONArray()
                for (i in 0..jsonArray.length() - 1) {
                    datas.add(GroupNewUserInfoModel(jsonArray.optJSONObject(i)))
                }
                // A missing data object or field yields 0. For example, a reply of 20 enables
                // load-more and the next request sends startIndex=20. A reply of -1 or 0 disables
                // it, and a later refresh resets the cursor to 0.
                startIndex = reponseData?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }

            // Runs whether or not the request succeeded.
            listView!!.updateStatus()
        }
    }

    override fun checkIntent(intent: Intent): Boolean {
        // When not logged in, opens LoginActivity with isFromRelogin but still goes on to read the
        // intent.
        if (TszApplication.getInstance().isLogin == false) {
            startActivity((Intent(this, LoginActivity::class.java)).putExtra("isFromRelogin", true))
        }
        redPacketGroupInfoModel = intent.getSerializableExtra(PARAM_RED_PACKET_INFO_MODEL) as? RedPacketGroupInfoModel
        activityFlag = intent.getIntExtra(PARAM_START_ACTIVITY_FLAG, 0)
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0)
        // Returns false when the group model is absent or not a RedPacketGroupInfoModel.
        return redPacketGroupInfoModel != null
    }

    companion object {
        const val PARAM_RED_PACKET_INFO_MODEL = "redPacketInfoModel"
        const val PARAM_START_ACTIVITY_FLAG = "activityId"
        const val PARAM_GROUP_ID_INT = "groupId"

        /** 网络请求code */
        private val GET_GROUP_NEW_MEMBER_REQUEST_CODE = 1
    }
}
