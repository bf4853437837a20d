/*
 * Shows the paged black list of one group's members and lets the user open a member search from
 * the list header. checkIntent reads the group id and count, and onCreate builds the adapter over
 * datas, sets up the XListView and shows loading. getDataFromServer then requests pages, which
 * onResponse merges into datas while updating the title count. A receiver for the adapter's
 * refresh action reloads from page 0, and onActivityResult shows the search field again or, for
 * request code 4660, sends that same broadcast.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupMemberModel

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

class BlackListActivity : BaseActivity() {
    companion object {
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_BLACK_LIST_COUNT_INTEGER = "blackListCount"
        /**
         * These codes tell the list request apart in onResponse and the search screen apart in
         * onActivityResult.
         */
        private val GET_BLACK_LIST_REQUEST_CODE = 1
        private val START_TO_SEARCH_BLACK_LIST_MEMBER_REQUEST_CODE = 2
    }

    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null

    private var groupId = 0
    private var blackListCount = 0

    /**
     * Offset sent with each page request: 0 makes the next response replace datas, and 0 or -1
     * after a response means no further page.
     */
    private var startIndex = 0

    /**
     * Owned here and passed by reference to the adapter built in initData, so adding items and
     * notifying is enough to refresh the list.
     */
    private val datas = ArrayList<GroupMemberModel>()

    private var refreshBlackListReceiver: BroadcastReceiver? = null

    private var searchEdit: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(getString(R.string.black_list_count, blackListCount))

        setContentView(R.layout.activity_black_list)

        // initData must run before initView, because initView hands the adapter to the list view.
        initData()

        initView()

        listView!!.loading()

        registerReceiver()
    }

    private fun registerReceiver() {
        refreshBlackListReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, data: Intent) {
                startIndex = 0
                getDataFromServer()
            }
        }

        registerReceiver(refreshBlackListReceiver, IntentFilter(BlackListMemberListAdapter.ACTION_REFRESH_BLACK_LIST))
    }

    private fun initData() {
        adapter = BlackListMemberListAdapter(this, datas, groupId)
    }

    private fun initView() {
        listView = findViewById<XListView>(R.id.list_view)

        // Load-more stays off until a response reports a further page.
        listView!!.setPullLoadEnable(false)

        listView!!.setXListViewListener(object : XListView.IXListViewListener{
            override fun onRefresh() {
                startIndex = 0
                // Refresh resets the offset and reuses the load-more path, so both go through
                // getDataFromServer.
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })

        val headerView = LayoutInflater.from(this).inflate(R.layout.group_member_list_header_view, null)

        searchEdit = headerView.findViewById(R.id.search_edit)

        searchEdit!!.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View?) {

                listView!!.setSelection(0)

                // The header field is hidden while the search screen is open, and the screen opens
                // without a transition; onActivityResult makes the field visible again.
                searchEdit!!.visibility = View.INVISIBLE

                startActivityForResult(Intent(this@BlackListActivity, SearchBlackListMemberActivity::class.java).putExtra(SearchBlackListMemberActivity.PARAM_GROUP_ID_INTEGER, groupId), START_TO_SEARCH_BLACK_LIST_MEMBER_REQUEST_CODE)

                overridePendingTransition(0, 0)
            }
        })

        listView!!.addHeaderView(headerView)

        listView!!.setAdapter(adapter)
    }

    private fun getDataFromServer() {
        // A group id of 0 sends nothing, matching checkIntent, which returns false in that case.
        if (groupId != 0) {
            val params = HashMap<String, String>()

            params.put("groupId", groupId.toString())
            params.put("startIndex", startIndex.toString())

            addRequest(Url.BLACK_LIST_MEMBER, params, GET_BLACK_LIST_REQUEST_CODE)
        }
    }

    override fun checkIntent(intent: Intent?): Boolean {
        groupId = intent?.getIntExtra(BlackListActivity.PARAM_GROUP_ID_INTEGER, 0) ?: 0

        blackListCount = intent?.getIntExtra(BlackListActivity.PARAM_BLACK_LIST_COUNT_INTEGER, 0) ?: 0

        return groupId != 0
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == BlackListActivity.GET_BLACK_LIST_REQUEST_CODE) {
            // On the first page, both indicators stop after one second. On later pages, only
            // load-more stops, and it stops at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()

                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }

            if (response.optBoolean("success")) {
                val data = response.optJSONObject("data")

                // The server's count replaces the intent's count in the title, so a reply with
                // count 3 shows black_list_count formatted with 3, and a missing count shows 0.
                setTitle(getString(R.string.black_list_count, data?.optInt("count", 0) ?: 0))

                val dataList = data?.optJSONArray("dataList") ?: JSONArray()

                if (startIndex == 0) {
                    datas.clear()
                }

                for (i in 0..(dataList.length() - 1)) {
                    datas.add(GroupMemberModel(dataList.optJSONObject(i)))
                }

                // A nextStartIndex of, say, 20 keeps load-more on and becomes the next offset. A
                // value of -1, 0 or none ends paging.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0

                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }

            // Runs after failed responses as well.
            listView!!.updateBlackListStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == START_TO_SEARCH_BLACK_LIST_MEMBER_REQUEST_CODE) {
            searchEdit!!.visibility = View.VISIBLE
        } else if (requestCode == 4660) {
            // This activity's own receiver handles the broadcast by reloading the list from offset
            // 0.
            sendBroadcast(Intent(BlackListMemberListAdapter.ACTION_REFRESH_BLACK_LIST))
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(refreshBlackListReceiver)
    }
}
