/*
 * Searches a group's black-listed members by nickname and shows them in a paged, pull-to-refresh
 * list. checkIntent reads the group id, getDataFromServer sends groupId, startIndex and kwd, and
 * onResponse merges each page into datas, which BlackListMemberListAdapter displays. startIndex is
 * the paging cursor these methods share: zero means a fresh first page, and each reply replaces it
 * with the server's nextStartIndex. A receiver registered in onCreate and unregistered in
 * onDestroy resets the cursor and reloads on every black-list change broadcast.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.view.View
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupMemberModel
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity

import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class SearchBlackListMemberActivity : SearchMyFightRedPacketGroupActivity() {

    /**
     * Tags this activity's requests so onResponse ignores replies that carry any other request
     * code.
     */
    private val SEARCH_BLACK_LIST_MEMBER_RQUEST_CODE = 1

    private var adapter: BaseAdapter? = null
    private val datas = mutableListOf<GroupMemberModel>()

    private var groupId: Int = 0
    private var isGroupMaster: Boolean = false

    private var refreshBlackListReceiver: BroadcastReceiver? = null

    companion object {
        val PARAM_GROUP_ID_INTEGER = "groupId"
        val PARAM_IS_GROUP_MASTER_BOOLEAN = "isGroupMaster"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Pushes the search bar down by the thmub_size dimension; the cast holds only while
        // search_layout sits inside a RelativeLayout.
        val layoutParams = findViewById<View>(R.id.search_layout).layoutParams as RelativeLayout.LayoutParams
        layoutParams.topMargin = resources.getDimensionPixelSize(R.dimen.thmub_size)

        registerReceiver()
    }

    // Reloads the list from the start whenever the black list changes
    private fun registerReceiver() {
        refreshBlackListReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, data: Intent) {
                startIndex = 0
                getDataFromServer()
            }
        }
        registerReceiver(refreshBlackListReceiver, IntentFilter(BlackListMemberListAdapter.ACTION_REFRESH_BLACK_LIST))
    }

    override fun getAdapter(): BaseAdapter {
        adapter = BlackListMemberListAdapter(this, datas, groupId)
        return adapter!!
    }

    override fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("groupId", groupId.toString())
        params.put("startIndex", startIndex.toString())
        params.put("nickname", kwd)

        addRequest(Url.BLACK_LIST_MEMBER, params, SEARCH_BLACK_LIST_MEMBER_RQUEST_CODE)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == SEARCH_BLACK_LIST_MEMBER_RQUEST_CODE) {
            // A first-page load ends both the refresh and load-more indicators after one second; a
            // later page ends only load-more, at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }

            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                // A missing data object or list yields an empty array, so a first-page reply still
                // clears the old rows.
                val dataList = data?.optJSONArray("dataList") ?: JSONArray()

                if (startIndex == 0) {
                    datas.clear()
                }

                // With an empty array the range is 0..-1 and nothing is added.
                for (i in 0..(dataList.length() - 1)) {
                    val model = GroupMemberModel(dataList.optJSONObject(i))
                    datas.add(model)
                }

                // The server's cursor becomes the next request's startIndex; for example,
                // nextStartIndex 20 makes the next load-more send startIndex=20.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0

                // Both -1 and 0 mean there is no further page, so load-more is turned off.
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

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(refreshBlackListReceiver)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        isGroupMaster = intent?.getBooleanExtra(PARAM_IS_GROUP_MASTER_BOOLEAN, false) ?: false
        // A missing Intent or groupId extra gives 0, which makes this return false.
        return groupId != 0
    }
}
