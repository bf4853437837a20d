/*
 * Loads the logged-in user's red packet groups from the server and lists them, so the caller can
 * pick one. The chosen group's id goes back through setResult with code 200 under
 * GET_RESULT_GROUP_ID_INTEGER. initData creates the adapter over the shared groupList and queues
 * the request. onResponse then appends to that same list and notifies the adapter. A reply with
 * exactly one group skips the list and returns that id at once, while taps on rows are handled by
 * GroupListAdapter.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.ListView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.RedPacketGroupModel
import org.json.JSONObject

/**
 * 选择红包圈子的列表界面，返回所选圈子的id
 */
class GroupListActivity : BaseActivity() {
    /**
     * The adapter holds groupList by reference, so rows appear only when the list is appended to
     * and notifyDataSetChanged is called.
     */
    private var adapter: BaseAdapter? = null
    private var listView: ListView? = null

    /**
     * 获取圈子列表
     */
    private val GET_GROUP_LIST_CODE = 1

    /**
     * Shared with the adapter and filled only in onResponse.
     */
    private var groupList: MutableList<RedPacketGroupModel> = ArrayList()

    companion object {
        // @JvmField exposes the key as a plain static field for Java callers.
        @JvmField
        public val GET_RESULT_GROUP_ID_INTEGER = "resultGroupId"

        public const val PARAM_DOOR_INTEGER = "door"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_list)
        setTitle(R.string.redpacket_group)

        initData()
        initView()
        listView!!.setAdapter(adapter)
    }

    private fun initView() {
        listView = findViewById<ListView>(R.id.list_view)
    }

    private fun initData() {
        adapter = GroupListAdapter(this, groupList)
        getDataFromServer()
    }

    override fun onResponse(response: JSONObject?, requestCode: Int) {
        super.onResponse(response, requestCode)
        when (requestCode) {
            GET_GROUP_LIST_CODE -> {
                // A reply without "success", or with it false, leaves the list empty.
                if (response!!.optBoolean("success", false)) {
                    val array = response.optJSONObject("data").optJSONArray("dataList")
                    if (array != null) {
                        // With 3 entries, the loop adds indices 0 to 2 and refreshes the list.
                        // With exactly 1 entry, its id is returned without showing the list. With
                        // 0 entries, nothing changes.
                        if (array.length() > 1) {
                            for (i in 0..array.length() - 1) {
                                groupList.add(RedPacketGroupModel(array.optJSONObject(i)))
                            }
                            adapter!!.notifyDataSetChanged()
                        } else if (array.length() == 1) {
                            val model = RedPacketGroupModel(array.optJSONObject(0))
                            // 只有一个圈子时直接返回该圈子的id
                            setResult(200, Intent().putExtra(GET_RESULT_GROUP_ID_INTEGER, model.id))
                            finish()
                            // Using no_animation for both enter and exit closes the screen without
                            // a transition.
                            overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
                        }
                    }
                }
            }
        }
    }

    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        // Concatenating with an empty string turns the numeric id into the String the params map
        // needs.
        params.put("userId", "" + TszApplication.getInstance().loginModel.id)
        addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_GROUP_LIST_CODE, this)
    }

    /**
     * The result depends only on login state, and getDataFromServer reads loginModel.id.
     */
    override fun checkIntent(intent: Intent): Boolean {
        return TszApplication.getInstance().isLogin()
    }
}
