/*
 * Shows a paged list of red packet games fetched through the host RootActivity's request queue.
 * onCreateView builds the adapter over datas and wires the XListView so refresh resets startIndex
 * to 0 and load-more fetches from the current startIndex. It also registers a login broadcast
 * receiver and starts a first load. onResponse replaces the list when startIndex was 0, otherwise
 * appends, and takes the next startIndex from the server, which also decides whether pull-to-load
 * stays enabled.
 */
package com.quatanor.tsz.redpacketgame

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketGameModel

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

class RedPacketGameFragment : Fragment(), RequestQueue.OnResponseListener {

    private var userLoginReceiver: BroadcastReceiver? = null
    private var thisView: View? = null
    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null
    /**
     * Paging cursor sent as startIndex; 0 means the first page, and after a successful response it
     * holds the server's nextStartIndex.
     */
    private var startIndex = 0
    private val datas = ArrayList<RedPacketGameModel>()
    private val GET_GAME_LIST_REQUEST_CODE = 1

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        thisView = inflater?.inflate(R.layout.fragment_game, container, false)
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            thisView?.findViewById<View>(R.id.status_bar)?.layoutParams?.height = TszApplication.getInstance().statusBarHeight
        }
        if (!TszApplication.getInstance().isLogin) {
            // The login screen opens but loading still proceeds below; getDataFromServer sends
            // nothing while logged out.
            activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        // initData must run before initView because initView hands the adapter to the list.
        initData()
        initView()
        registerReceiver()
        listView!!.loading()
        return thisView
    }

    private fun initData() {
        adapter = RedPacketGameListAdapter(activity, datas)
    }

    private fun initView() {
        listView = thisView!!.findViewById<View>(R.id.list_view) as XListView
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
    }


    private fun registerReceiver() {
            // Unregistering a previous receiver keeps at most one registration if this runs again
            // for the same fragment.
            if (userLoginReceiver != null) {
                activity.unregisterReceiver(userLoginReceiver)
            }
            userLoginReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Makes the same loading call onCreateView uses, so a login retries the fetch
                    // that was skipped while logged out.
                    listView!!.loading()
                }
            }
            activity.registerReceiver(userLoginReceiver, IntentFilter("com.quatanor.tsz.action_UserLogin"))
    }

    private fun getDataFromServer() {
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params["startIndex"] = startIndex.toString()
            (activity as RootActivity).addRequest(Url.GAME_LIST, params, GET_GAME_LIST_REQUEST_CODE, this)
        }
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_GAME_LIST_REQUEST_CODE) {
            // On the first page the refresh and load-more indicators stop after a one-second
            // delay; later pages stop load-more at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }
            // An unsuccessful response leaves datas and startIndex unchanged, so the next load
            // asks for the same page.
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                if (startIndex == 0) {
                    datas.clear()
                }
                val dataList = data?.optJSONArray("dataList") ?: JSONArray()
                // The range is empty when dataList has no entries, since 0..-1 holds no values.
                for (i in 0 .. dataList.length() - 1) {
                    datas.add(RedPacketGameModel(dataList.optJSONObject(i)))
                }
                // Example: nextStartIndex 20 enables pull-to-load and the next request sends
                // startIndex 20; -1, 0 or a missing data object turn it off.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }
            // Runs whether or not the response succeeded.
            listView!!.updateStatus()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration made in registerReceiver on the same activity.
        if (userLoginReceiver != null) {
            activity.unregisterReceiver(userLoginReceiver)
        }
    }
}
