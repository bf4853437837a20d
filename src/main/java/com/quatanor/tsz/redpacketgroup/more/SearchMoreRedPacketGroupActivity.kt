/*
 * Searches the red packet group list by keyword, by an industry id taken from the launching intent
 * and by the user's location city, reusing the list screen of its parent class. checkIntent stores
 * the industry id, getAdapter binds the shared datas list to the list, and getDataFromServer sends
 * a paged request whose reply onResponse merges into datas. A receiver registered in onCreate and
 * removed in onDestroy restarts from the first page when the refresh action is broadcast.
 */
package com.quatanor.tsz.redpacketgroup.more

import android.view.View
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.BaseAdapter
import android.widget.RelativeLayout

import com.quatanor.tsz.R
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.MoreRedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.SearchMyFightRedPacketGroupActivity

import org.json.JSONArray
import org.json.JSONObject

class SearchMoreRedPacketGroupActivity : SearchMyFightRedPacketGroupActivity() {
    companion object {

        /**
         * Action of the broadcast that makes this screen reload its list from the first page.
         */
        val ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST = "com.quatanor.tsz.redPacketGroup.action/refreshMyFightRedPacketGroupList"
        const val INDUSTRY_ID_INT = "industryId"
    }

    /**
     * onResponse asserts this is non-null, so it relies on getAdapter having run first.
     */
    private var adapter: BaseAdapter? = null

    private  var refreshDataReceiver: BroadcastReceiver? = null

    private val SEARCH_MORE_RED_PACKET_GROUP_RQUEST_CODE = 1

    /**
     * Owned here and shared with the adapter; onResponse changes it in place so the adapter sees
     * each change.
     */
    private val datas = ArrayList<MoreRedPacketGroupModel>()

    private var industryId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast requires search_layout's parent to be a RelativeLayout.
        val params = findViewById<View>(R.id.search_layout).layoutParams as RelativeLayout.LayoutParams
        params.topMargin = resources.getDimensionPixelSize(R.dimen.thmub_size)

        registerReceiver()
    }

    override fun getAdapter(): BaseAdapter {

        adapter = MoreRedPacketGroupListAdapter(this, datas, false)

        return adapter!!
    }

    fun getActvityFlag(): Int {
        return 1
    }

    private fun registerReceiver() {

        refreshDataReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent?) {

                // With the offset at 0, the next response clears datas instead of appending to it.
                startIndex = 0
                getDataFromServer()
            }
        }

        registerReceiver(refreshDataReceiver, IntentFilter(ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST))
    }

    override fun getDataFromServer() {
        val params = HashMap<String, String>()

        params.put("userId", "" + TszApplication.getInstance().loginModel.id)

        params.put("startIndex", startIndex.toString())
        params.put("likeName", kwd)
        params.put("industryId", industryId.toString() + "")
        params.put("cityId", TszApplication.getInstance().getLocationCityModel().id.toString())

        addRequest(Url.MORE_RED_PACKET_GROUP, params, SEARCH_MORE_RED_PACKET_GROUP_RQUEST_CODE)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A missing intent or extra gives 0, and the method always returns true.
        industryId = intent?.getIntExtra(SearchMoreRedPacketGroupActivity.INDUSTRY_ID_INT, 0) ?: 0

        return true
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {

        if (requestCode == SEARCH_MORE_RED_PACKET_GROUP_RQUEST_CODE) {

            // Both indicators stop one second later, whether or not the request succeeded.
            listView!!.postDelayed({
                listView!!.stopRefresh()
                listView!!.stopLoadMore()
            }, 1000)

            if (response.optBoolean("success")) {
                val data = response.optJSONObject("data")
                val dataList = data?.optJSONArray("dataList") ?: JSONArray()

                if (startIndex == 0) {
                    datas.clear()
                }

                for (i in 0..(dataList.length() - 1)) {
                    datas.add(MoreRedPacketGroupModel(dataList.optJSONObject(i)))
                }

                // nextStartIndex becomes the next page's offset: for example, 20 enables
                // pull-to-load, while -1, 0 or a missing value disables it.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0

                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }

            // Runs on failure as well, passing no_search_group.
            listView!!.updateStatus(R.string.no_search_group)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(refreshDataReceiver)
    }
}
