/*
 * Loads the winner list for one group and lottery page by page from the server and shows it in a
 * pull-to-refresh XListView. The group and lottery ids come from the intent in checkIntent, which
 * accepts it only when both are non-zero. Refresh resets startIndex to 0 and reuses the load-more
 * path. Each response either replaces or extends drawList, and then stores the server's next start
 * index, which decides whether loading more is allowed.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.widget.BaseAdapter
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.WinnerUserModel
import extra.view.xlistview.XListView
import org.json.JSONObject

class MyGroupWinnerListActivity: BaseActivity() {

    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null

    /**
     * Request code that routes the winner-list reply in onResponse.
     */
    private val GET_WINNER_LIST_CODE = 1

    /**
     * Paging cursor sent with each request. A value of 0 means the first page, and after a
     * response it holds the server's nextStartIndex.
     */
    var startIndex = 0

    private var groupId = 0
    private var lotteryId = 0

    private val drawList: MutableList<WinnerUserModel> = ArrayList<WinnerUserModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_winner_list)
        setTitle(R.string.winner_list)

        listView = findViewById<XListView>(R.id.list_view)
        initData()
    }

    private fun initData() {
        // drawList is the list handed to the adapter; onResponse fills it in place and then calls
        // notifyDataSetChanged.
        adapter = MyGroupWinnerListAdapter(this, drawList, groupId)
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {

            override fun onRefresh() {
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.setAdapter(adapter)
        listView!!.loading()

    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        super.onResponse(response, requestCode)
        if (requestCode == GET_WINNER_LIST_CODE) {
            // startIndex still holds the value this request was sent with, so 0 marks a first-page
            // reply. The refresh indicator then stops after a 1 s delay, while a later page stops
            // loading more at once.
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
            val success = response.optBoolean("success", false)
            if (success) {
                var data = response.optJSONObject("data")
                if (data != null) {
                    // A first-page reply replaces the list instead of appending to it.
                    if (startIndex == 0) {
                        drawList.clear()
                    }
                    var dataList = data.optJSONArray("dataList")
                    for (i in 0..dataList.length() - 1) {
                        drawList.add(WinnerUserModel(dataList.optJSONObject(i)))
                    }
                    // A missing nextStartIndex reads as 0. Both 0 and -1 turn off pull-to-load,
                    // while any other value, such as 20, turns it on, and the next request is sent
                    // with startIndex 20 so its rows are appended.
                    startIndex = data.optInt("nextStartIndex", 0)
                    if (startIndex != 0 && startIndex != -1) {
                        listView!!.setPullLoadEnable(true)
                    } else {
                        listView!!.setPullLoadEnable(false)
                    }
                    adapter!!.notifyDataSetChanged()
                }

                listView!!.updateStatus()
            }

        }
    }

    fun getDataFromServer() {
        // No request is sent when the user is not logged in.
        if (TszApplication.getInstance().isLogin()) {
            var params: HashMap<String, String> = HashMap<String, String>()
            params.put("groupId", "" + groupId)
            params.put("lotteryId", "" + lotteryId)
            params.put("startIndex", "" + startIndex)
            addRequest(Url.GET_WINNER_LIST, params, GET_WINNER_LIST_CODE, this)
        }
    }

    companion object {
        const val WINNER_LIST_GROUP_ID_INTEGER = "groupId"
        const val WINNER_LIST_LOTTERY_ID_INTEGER = "lotteryId"
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A missing extra or a null intent leaves the id as 0, and the intent is accepted only
        // when both ids are non-zero.
        this.groupId = intent?.getIntExtra(WINNER_LIST_GROUP_ID_INTEGER, 0) ?: 0
        this.lotteryId = intent?.getIntExtra(WINNER_LIST_LOTTERY_ID_INTEGER, 0) ?: 0

        return groupId != 0 && lotteryId != 0
    }

}
