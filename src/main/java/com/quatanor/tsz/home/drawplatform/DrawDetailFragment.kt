/*
 * Shows one paged list of draw red-packet entries that it loads from the server for a single
 * orderType, and it runs only inside TszDrawPlatformActivity. onCreateView reads the order type,
 * finds the list view, wires the adapter and the pull listeners, then registers a broadcast
 * receiver. Pull-to-refresh, load-more and the receiver all end in getDataFromServer. They share
 * startIndex and drawList with it: a startIndex of 0 replaces the list, and the server's
 * nextStartIndex decides whether load-more stays enabled.
 */
package com.quatanor.tsz.home.drawplatform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.DrawRedPacketModel

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

class DrawDetailFragment : Fragment() {

    private var thisView: View? = null
    private var activity: TszDrawPlatformActivity? = null
    private var listView: XListView? = null
    private var adapter: DrawDetailAdapter? = null
    /**
     * Copied from the arguments; -1 when no ORDER_TYPE was given, and then no orderType parameter
     * is sent.
     */
    private var orderType = 0
    /**
     * The adapter holds this same list, so clearing it or appending to it changes what is shown
     * once notifyDataSetChanged runs.
     */
    private var drawList: MutableList<DrawRedPacketModel> = java.util.ArrayList()
    /**
     * Paging cursor sent as startIndex; 0 asks for the first page, and any other value comes from
     * the last response's nextStartIndex.
     */
    private var startIndex = 0
    private var receiver: BroadcastReceiver? = null

    //注册接受广播
    private fun registerReceiver() {
        //这里注册使用registerReceiver()方法
        receiver = object : BroadcastReceiver() {
            //在广播接受者内部重新onReceive()方法来接收特定广播
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any broadcast with this action reloads from the first page.
                startIndex = 0
                getDataFromServer()
            }
        }
        //构建IntentFilter过滤器
        val intentFilter = IntentFilter(PreviewDrawRedPacketActivity.ACTION_UPDATA_DRAW_RED_STATUS_SUCESS)
        // Registered on the host activity; onDestroy unregisters it.
        activity!!.registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        context.unregisterReceiver(receiver)
        // The adapter's countdown timer stops with the fragment.
        adapter?.timer?.cancel()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        thisView = inflater?.inflate(R.layout.fragment_sort_hot, container, false)
        activity = getActivity() as TszDrawPlatformActivity
        orderType = arguments.getInt(ORDER_TYPE, -1)
        // A user who is not logged in is sent to the login screen, but setup below still runs.
        if (!TszApplication.getInstance().isLogin()) {
            activity?.let { activity?.startActivity(Intent(it, LoginActivity::class.java).putExtra("isFromRelogin", true)) }
        }
        // initView must come first, because initData dereferences listView.
        initView()
        initData()
        registerReceiver()
        return thisView
    }

    private fun initView() {
        listView = thisView!!.findViewById<XListView>(R.id.list_view)
    }

    private fun initData() {
        adapter = DrawDetailAdapter(getActivity(), drawList, orderType, handler)
        // Load-more stays off until a response reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                // Refresh resets the cursor and then reuses the load-more fetch path.
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.loading()
        listView!!.setAdapter(adapter)
    }

    /**
     * Passed to the adapter. For what == 1, each item's overTime drops by 1000 while more than
     * 1000 remains, e.g. 2500 -> 1500 -> 500; on the next tick 500 - 1000 is not positive, so
     * isOverTimeFlag becomes false and overTime becomes 0.
     */
    var handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (msg?.what?.equals(1) == true) {
                for (i in 0 until drawList.size) {
                    if (adapter!!.getItem(i).overTime - 1000 > 0) {
                        adapter!!.getItem(i).overTime = adapter!!.getItem(i).overTime - 1000
                    } else {
                        adapter!!.getItem(i).overTime = 0
                        adapter!!.getItem(i).isOverTimeFlag = false
                    }

                }
                adapter!!.notifyDataSetChanged()
            }
        }
    }

    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        if (orderType != -1) {
            params.put("orderType", "" + orderType)
        }
        params.put("startIndex", "" + startIndex)
        activity?.addRequest(Url.GET_ALL_LOTTERY_LIST, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                // startIndex still holds the value that was sent, because it is overwritten
                // further down. On first-page responses both indicators stop after one second; on
                // later pages only load-more stops, at once.
                if (startIndex == 0) {
                    listView!!.postDelayed(object : Runnable {
                        override fun run() {
                            listView!!.stopRefresh()
                            listView!!.stopLoadMore()
                        }
                    }, 1000.toLong())
                } else {
                    listView!!.stopLoadMore()
                }
                val isSuccess = response.optBoolean("success", false)
                if (isSuccess) {
                    val data = response.optJSONObject("data")
                    if (data != null) {
                        // The first page replaces the old entries; later pages append.
                        if (startIndex == 0){
                            drawList.clear()
                        }
                        val dataList: JSONArray? = data.optJSONArray("dataList")//返回的抢红包公告列表
                        if (dataList != null) {
                            for (i in 0 until dataList.length()) {
                                val drawRedPacketModel: DrawRedPacketModel = DrawRedPacketModel(dataList.optJSONObject(i))
                                drawList.add(drawRedPacketModel)
                            }
                            // A missing nextStartIndex gives 0. Both 0 and -1 turn load-more off;
                            // e.g. 20 turns it on, and the next load-more sends startIndex=20.
                            startIndex = data.optInt("nextStartIndex", 0)
                            if (startIndex != -1 && startIndex != 0) {
                                listView!!.setPullLoadEnable(true)
                            } else {
                                listView!!.setPullLoadEnable(false)
                            }
                        }
                        adapter!!.notifyDataSetChanged()
                    }
                    // Runs only when success is true, even if data is absent.
                    listView!!.updateStatus()
                }
            }
        })

    }

    companion object {
        /**
         * Exposed as a static field for Java callers; the activity uses it as the bundle key.
         */
        @JvmField
        val ORDER_TYPE = "orderType"
    }

}
