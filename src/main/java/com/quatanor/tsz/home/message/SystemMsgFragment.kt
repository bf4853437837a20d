/*
 * Shows the logged-in user's system messages in a pull-to-refresh list that is loaded from the
 * server one page at a time. The view is inflated and set up once, and later onCreateView calls
 * return the existing view while isInitSuccess is true. Refresh resets startIndex to 0 before
 * requesting, and load-more keeps the current cursor; both send the same request. onResponse then
 * replaces or appends items in the shared datas list, which the adapter reads directly, and moves
 * startIndex to the server's nextStartIndex.
 */
package com.quatanor.tsz.home.message

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.HeaderViewListAdapter
import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.SystemMsgModel
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject

class SystemMsgFragment : Fragment(), RequestQueue.OnResponseListener, XListView.IXListViewListener {

    private var listView: XListView? = null

    private val GET_SYSTEM_MSG_FROM_SERVER = 1

    /**
     * Set after the first setup and load. It stops onCreateView and onActivityCreated from
     * rebuilding the list when the fragment is shown again.
     */
    private var isInitSuccess = false

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return if (isInitSuccess) view else inflater?.inflate(R.layout.fragment_system_msg, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (!isInitSuccess) {
            initView()
            listView?.loading()
            isInitSuccess = true
        }
    }

    private fun initView() {
        listView = view?.findViewById<XListView>(R.id.list_view) as XListView
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(this)
        // The adapter holds this same datas list, so edits made in onResponse appear after
        // notifyDataSetChanged.
        listView!!.adapter = SystemMsgListAdapter(activity, datas)
    }

    fun onUserLogin() {
        listView?.loading()
    }

    /**
     * Paging cursor sent as "startIndex". 0 asks for the first page, and after each response it
     * holds nextStartIndex, where -1 or 0 means there are no further pages.
     */
    private var startIndex = 0

    private fun getDataFromServer() {
        // Sends nothing when no user is logged in.
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params["userId"] = TszApplication.getInstance().loginModel.id
            params["startIndex"] = startIndex.toString() + ""
            (activity as RootActivity).addRequest(Url.SYSTEM_MESSAGE,
                    params, GET_SYSTEM_MSG_FROM_SERVER, this)
        }
    }

    private var datas = ArrayList<SystemMsgModel>()

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_SYSTEM_MSG_FROM_SERVER) {
            // After a first-page load, both indicators stop after a one-second delay. After a
            // later page, only load-more stops, and it stops at once.
            if (startIndex == 0) listView!!.postDelayed(Runnable {
                listView!!.stopRefresh()
                listView!!.stopLoadMore()
            }, 1000.toLong()) else listView!!.stopLoadMore()
            val responseData = if (response.optBoolean("success", false)) response.optJSONObject("data") else null
            // Old items are cleared only when a first-page request succeeded, so a failed refresh
            // keeps the current list.
            if (responseData != null && startIndex == 0) {
                datas.clear()
            }
            // A failed response or a missing key resets the cursor to 0, which also turns
            // load-more off below.
            startIndex = responseData?.optInt("nextStartIndex", 0) ?: 0
            if (startIndex == -1 || startIndex == 0) {
                listView?.setPullLoadEnable(false)
            } else {
                listView?.setPullLoadEnable(true)
            }
            // A missing dataList becomes an empty array, so the loop adds nothing.
            val dataList = responseData?.optJSONArray("dataList") ?: JSONArray()
            var i = 0
            while (i < dataList.length()) {
                datas.add(SystemMsgModel(dataList.optJSONObject(i++)))
            }
            // The safe casts expect the list's adapter to be a HeaderViewListAdapter that wraps a
            // BaseAdapter. Otherwise adapter is null and no notification is sent.
            var adapter = (listView?.adapter as? HeaderViewListAdapter)?.wrappedAdapter as? BaseAdapter
            adapter?.notifyDataSetChanged()
            listView!!.postInvalidate()
            listView?.updateStatus(R.string.no_message)
        }
    }

    override fun onRefresh() {
        startIndex = 0
        getDataFromServer()
    }

    override fun onLoadMore() {
        getDataFromServer()
    }
}
