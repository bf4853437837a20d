/*
 * Searches the members of one red packet group by name and shows them in a paged list, either to
 * browse or to pick one member. The caller's intent is read in checkIntent, which fills the group
 * id, mode flags, the already-selected map and the lock list that the adapter from getAdapter is
 * built around. Each getDataFromServer call sends the keyword and startIndex. onResponse replaces
 * or extends datas, stores the next index and turns load-more on or off. In select mode a tapped
 * member is returned at once; otherwise finish reports whether the member list changed, for
 * example after blacklisting someone.
 */
package com.quatanor.tsz.redpacketgroup.member

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.BaseAdapter
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupMemberModel
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity

import org.json.JSONArray
import org.json.JSONObject

/**
 * 查找群成员
 */
class SearchGroupMemberActivity : SearchMyFightRedPacketGroupActivity() {
    /**
     * Kept so onResponse can refresh the list after datas changes; it is null until getAdapter
     * runs.
     */
    private var adapter: BaseAdapter? = null
    /** 群id  */
    var groupId: Int? = null
        private set
    /**
     * Tag used to recognise the member search reply in onResponse.
     */
    private val SEARCH_GROUP_MEMBER_RQUEST_CODE = 1
    /** 红包id  */
    var redId = 0
        private set
    /** 入口标记  */
    private var door = 0
    /**
     * 获取到的非红包群聊入口标记
     * @return 入口标记
     */
    var activityFlag: Int = 0
        private set
    private val datas = ArrayList<GroupMemberModel>()
    private var isGroupMaster = false
    /**
     * 数据是否已更改
     */
    private var isDataChanged: Boolean = false
    /**
     * Members the caller had already selected, copied in from the intent and handed to the
     * adapter.
     */
    private var selectedDatas: LinkedHashMap<Long, GroupMemberModel> = LinkedHashMap()
    private var isSelectModel: Boolean = false
    private var isSendRedPacket: Boolean = false
    /**
     * Members that cannot be changed, keyed by userId, so a repeated userId keeps only the last
     * model.
     */
    private var lockList: MutableMap<Long, GroupMemberModel> = LinkedHashMap()

    /**
     * Builds the adapter over the shared datas list, so later changes to datas show after
     * notifyDataSetChanged; the adapter gets the mode flags as they are when this runs.
     */
    override fun getAdapter(): BaseAdapter {
        adapter = GroupMemberListAdapter(
            1, this, datas, lockList, selectedDatas,
            isSelectModel, isSendRedPacket, isGroupMaster, object : GroupMemberListAdapter.OnCheckedChangeListener {
                override fun onCheckChanged(model: GroupMemberModel) {
                    if (isSelectModel) {
                        // Returns the tapped member with result code 200; close() is used so that
                        // the overridden finish does not replace this result.
                        setResult(200, Intent().putExtra(RESULT_DATA_GROUPMEMBERMODEL, model))
                        close()
                    }
                }

            })
        return adapter!!
    }

    /**
     * Calls the base finish directly, skipping the RESULT_IS_DATA_CHANGED_BOOLEAN result set in
     * finish(); the list adapter closes this way after a pick too.
     */
    fun close() {
        super.finish()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (findViewById<View>(R.id.search_layout)
            .layoutParams as RelativeLayout.LayoutParams).topMargin = resources.getDimensionPixelSize(R.dimen.thmub_size)
    }

    /**
     * Uses the current startIndex, so page 1 is sent with 0 and the next page with the index from
     * the last reply.
     */
    override fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("groupId", groupId!!.toString())
        params.put("startIndex", "" + startIndex)
        params.put("likeName", kwd)

        // In select mode the server is sent flag=1.
        if (isSelectModel) {
            // 选择群成员页面
            params["flag"] = "1"
        }

        addRequest(Url.RED_PACKET_GROUP_MEMBER_LIST, params, SEARCH_GROUP_MEMBER_RQUEST_CODE)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == SEARCH_GROUP_MEMBER_RQUEST_CODE) {
            // On a first-page load, pull-to-refresh and load-more are stopped after a 1000 ms
            // delay; later pages stop load-more at once.
            if (startIndex == 0) {
                listView!!.postDelayed(Runnable {
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }

            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                // A reply without data or dataList is treated as an empty page, so only the
                // clearing on a first page takes effect.
                val array = data?.optJSONArray("dataList") ?: JSONArray()
                if (startIndex == 0) {
                    datas.clear()
                }
                for (i in 0 until array.length()) {
                    datas.add(GroupMemberModel(array.optJSONObject(i)))
                }

                // For example, nextStartIndex 20 keeps load-more on and the next request starts at
                // 20, while -1, 0 or a missing value turns it off.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }

            // Runs for failed replies too, so the list can show the no-member text when it is
            // empty.
            listView!!.updateStatus(R.string.no_search_group_member)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the personal page reports a blacklisting, the list is reloaded from index 0, which
        // clears datas, and the change is reported back on finish.
        if (requestCode == GroupMemberListAdapter.TO_PERSONAL_ACTIVITY_REQUEST_CODE) {
            // 请求个人信息界面返回值处理
            if (data?.getBooleanExtra("isAddToBlackList", false) ?: false) {
                // 成功拉黑，刷新群成员列表
                isDataChanged = true
                startIndex = 0
                getDataFromServer()
            }
        }
    }

    /**
     * Every normal close returns RESULT_OK with the isDataChanged flag, so the caller can refresh
     * its own member list.
     */
    override fun finish() {
        setResult(RootActivity.RESULT_OK, Intent().putExtra(RESULT_IS_DATA_CHANGED_BOOLEAN, isDataChanged))
        super.finish()
    }

    /**
     * Missing extras fall back to 0, false or empty collections; the result is false only when no
     * non-zero group id was passed.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        redId = intent?.getIntExtra(PARAM_RED_ID_INT, 0) ?: 0
        door = intent?.getIntExtra(PARAM_IN_DOOR_INT, 0) ?: 0
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        isGroupMaster = intent?.getBooleanExtra(PARAM_IS_GROUP_MASTER_BOOLEAN, false) ?: false

        // The selected map arrives as a HashMap and is copied into selectedDatas, the object the
        // adapter was given.
        val tempSelectedDatas = if (intent?.getSerializableExtra(PARAM_SELECTED_DATA_MAP) != null) {
            intent.getSerializableExtra(PARAM_SELECTED_DATA_MAP) as HashMap<Long, GroupMemberModel>
        } else {
            LinkedHashMap()
        }

        selectedDatas.putAll(tempSelectedDatas)
        isSelectModel = intent?.getBooleanExtra(PARAM_IS_SELECT_MODEL_BOOLEAN, false) ?: false
        isSendRedPacket = intent?.getBooleanExtra(PARAM_IS_SEND_RED_PACKET_BOOLEAN, false) ?: false
        activityFlag = intent?.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0) ?: 0

        // A lock list of the wrong type, or none at all, is treated as empty.
        val tempLockList = intent?.getSerializableExtra(PARAM_LOCK_LIST) as? MutableList<GroupMemberModel> ?: ArrayList()

        for (model in tempLockList) {
            lockList[model.userId] = model
        }

        return groupId != 0
    }

    companion object {
        /** 搜索群成员界面返回值  */
        const val RESULT_DATA_GROUPMEMBERMODEL = "result_Data"
        const val RESULT_IS_DATA_CHANGED_BOOLEAN = "isDataChanged"
        /** 点击跳转参数 群id int  */
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        /** 点击跳转参数 红包id int  */
        const val PARAM_RED_ID_INT = "redId"
        /** 点击跳转参数 入口标记 int  */
        const val PARAM_IN_DOOR_INT = "door"
        /** 点击跳转参数 是否群主 boolean  */
        const val PARAM_IS_GROUP_MASTER_BOOLEAN = "isGroupMaster"
        /** 已选用户列表  */
        const val PARAM_SELECTED_DATA_MAP = "selectedDataMap"
        /** 列表模式  */
        const val PARAM_IS_SELECT_MODEL_BOOLEAN = "isSelectModel"
        /** 是否是发送红包 boolean  */
        const val PARAM_IS_SEND_RED_PACKET_BOOLEAN = "isSendRedPacket"
        /** 入口标记 int 非红包群聊入口标记  */
        const val PARAM_ACTIVITY_FLAG_INT = "activityFlag"
        /** 已选用户信息 -> 不可操作  */
        const val PARAM_LOCK_LIST = "lockList"
    }
}
