/*
 * Shows a screen with three lists: the user's own sent groups and the waiting groups in the list
 * header, and a paged main group list. All three lists are loaded from the server through the host
 * RootActivity's request queue. Every response returns to onResponse, which tells them apart by
 * request code, refills the backing ArrayLists and notifies their adapters. The screen reloads on
 * pull-to-refresh, on the progress view's reload, on tab re-show, on a category change, and on
 * login and refresh broadcasts. startIndex and isRefreshing are shared by every path that fetches
 * the main list, so each of those paths resets startIndex to 0 before asking for the first page.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.BaseAdapter
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.CatagloryModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.fight.MyRedGroupAdapter
import com.quatanor.tsz.redpacketgroup.fight.MyWaiterRedGroupAdapter
import com.quatanor.tsz.redpacketgroup.fight.RedPacketGroupHomeAdapter
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupActivity
import com.quatanor.tsz.view.MyListView
import com.quatanor.tsz.view.TszProgress

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as the response listener for its own requests, so RootActivity.addRequest is always given
 * this fragment as the callback. Each method here casts activity to RootActivity, so the fragment
 * only works inside that activity.
 */
class RedPacketGroupFragment : Fragment(), RequestQueue.OnResponseListener {
    companion object {
        /**
         * These action strings are matched only by refreshDataReceiver. Each one triggers a
         * delayed reload of a different set of lists.
         */
        val ACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO = "com.quatanor.tsz.redPacketGroup.action/refreshMySendRedPacketGroupInfo"
        val ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST = "com.quatanor.tsz.redPacketGroup.action/refreshMyFightRedPacketGroupList"
        val ACTION_REFRESH_MY_WAITER_RED_PACKET_GROUP_INFO = "com.quatanor.tsz.redPacketGroup.action/refreshWaiterRedPacketGroupInfo"
    }

    /**
     * These request codes let onResponse tell the three request kinds apart. They must stay
     * distinct, or one response would be handled as another.
     */
    private val GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE = 1
    private val GET_RED_PACKET_GROUP_LIST_REQUEST_CODE = 2
    private val GET_MY_WAITER_RED_GROUP_LIST_REQUEST_CODE = 4

    private var redPacketGroupCountView: TextView? = null
    private var noRedPacketGroupHintView: View? = null
    private var hintView: View? = null
    private var moreRedPacketBgLayout: View? = null

    private var moreMenuTopMargin = 0
    private var moreMenuPopupWindow: MoreMenuPopupWindow? = null

    private var thisView: View? = null

    private var listView: XListView? = null
    private var myRedListView: MyListView? = null
    private var myWaiterListView: MyListView? = null
    private var layout: View? = null
    private var myGroupAdapter: BaseAdapter? = null
    private var myWaiterAdapter: BaseAdapter? = null
    private var progress: TszProgress? = null
    private var refreshDataReceiver: BroadcastReceiver? = null
    private var myWaiterHintView: TextView? = null

    /**
     * The paging cursor for the main list. 0 asks for the first page, which clears datas when it
     * arrives. After each successful page it holds the server's nextStartIndex.
     */
    var startIndex = 0

    private var userLoginReceiver: BroadcastReceiver? = null// 用户登录广播接收者
    var adapter: BaseAdapter? = null

    /**
     * The rows of the main list, shared with RedPacketGroupHomeAdapter. The same list is mutated
     * in place and never reassigned, so the adapter always sees the current rows.
     */
    val datas = ArrayList<RedPacketGroupModel>()
    private val myWaiterDatas = ArrayList<RedPacketGroupModel>()
    private val myGroupDatas = ArrayList<RedPacketGroupModel>()

    private var mySendRedPacketGroupModel: RedPacketGroupModel? = null

    /**
     * True from the moment a main-list request is sent until its response arrives. It is also
     * cleared by reload and by the login broadcast.
     */
    private var isRefreshing = false
    private var isSuccess = false// 红包组内容是否加载成功
    /**
     * Its id is sent as industryId with every main-list request.
     */
    private var currentSelectedCataglory = CatagloryFilter.ALL_CATAGLORY

    /**
     * Rotates about the view's centre over 200 ms. Because fillAfter is set, the view keeps its
     * final angle after the animation ends.
     */
    private val rotate0Animation = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    .apply {
        setDuration(200)
        setFillAfter(true)
    }
    private val rotate180Animation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
    .apply {
        setDuration(200)
        setFillAfter(true)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        thisView = inflater!!.inflate(R.layout.fragment_redpacket_group, container, false)
        // 获取焦点
        thisView!!.isFocusable = true
        thisView!!.isFocusableInTouchMode = true
        // From KITKAT onward, the status_bar spacer is sized to the real status bar height so the
        // content starts below it.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            thisView!!.findViewById<View>(R.id.status_bar).layoutParams.height = TszApplication.getInstance().getStatusBarHeight()
        }
        // Opens the login screen but still returns the inflated view. Every request method checks
        // isLogin itself, except the waiter-list request.
        if (!TszApplication.getInstance().isLogin()) {
            activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        return thisView
    }

    /**
     * initData must run before initView, because initView attaches myGroupAdapter and
     * myWaiterAdapter to their lists. progress exists only after initView. Only the header lists
     * are requested here; the main list is fetched later by refresh, reload, re-show, a category
     * change or a broadcast.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initData()
        initView()
        datas.clear()
        myWaiterDatas.clear()
        myGroupDatas.clear()
        registerReceiver()
        progress!!.loading()
        getMySendRedPacketGroupInfoFromServer()
        getMyWaiterRedGroupListFromServer()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun initData() {
        myGroupAdapter = MyRedGroupAdapter(activity, myGroupDatas)
        myWaiterAdapter = MyWaiterRedGroupAdapter(activity, myWaiterDatas)
    }

    /**
     * Resetting startIndex makes the next response replace datas rather than append to it. The
     * request is still dropped if one is already in flight.
     */
    fun setCurrentSelectedCataglory(catagloryModel: CatagloryModel) {
        currentSelectedCataglory = catagloryModel
        startIndex = 0
        getRedPacketGroupListFromServer()
    }

    private fun initView() {
        listView = thisView!!.findViewById<XListView>(R.id.listview)
        // The adapter gets the main rows, the list view, both header lists and this fragment, so
        // it can read all three data sets.
        adapter = RedPacketGroupHomeAdapter(activity, datas, 1, listView, myWaiterDatas, myGroupDatas, this)
        // Inflated with no parent, so it takes its size from the list view once it is added as a
        // header. The list of the user's own groups starts hidden and is only shown when a
        // response holds at least one item.
        layout = LayoutInflater.from(context).inflate(R.layout.red_packet_group_header_view, null)
        myRedListView = layout!!.findViewById<MyListView>(R.id.my_red_listview)
        myRedListView!!.visibility = View.GONE
        myWaiterHintView = layout!!.findViewById<TextView>(R.id.my_waiter_packet)
        myWaiterListView = layout!!.findViewById<MyListView>(R.id.my_waiter_listview)
        thisView!!.findViewById<View>(R.id.more).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        moreMenu()
                    }
                })
        val actionBarAndStatusBar = thisView!!.findViewById<View>(R.id.action_bar_and_status_bar)
        // The height is only known after layout, so it is read in a posted Runnable. Until that
        // Runnable runs, moreMenuTopMargin stays 0 and the popup would show with no offset.
        actionBarAndStatusBar.post(object : Runnable {
            override fun run() {
                moreMenuTopMargin = actionBarAndStatusBar.height
            }
        })
        progress = thisView!!.findViewById<TszProgress>(R.id.progress)
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                // The lists are cleared and their adapters notified before the new requests go
                // out, so stale rows are gone while loading.
                datas.clear()
                myWaiterDatas.clear()
                myGroupDatas.clear()
                adapter?.notifyDataSetChanged()
                myGroupAdapter?.notifyDataSetChanged()
                myWaiterAdapter?.notifyDataSetChanged()
                getMySendRedPacketGroupInfoFromServer()
                getMyWaiterRedGroupListFromServer()
                startIndex = 0
                // Cleared before the request so a request still marked in flight cannot cause the
                // one below to be skipped.
                isRefreshing = false
                getRedPacketGroupListFromServer()
            }
        })

        // This looks up the same listview id again and gets the same view stored above.
        listView = thisView!!.findViewById<XListView>(R.id.listview)
        listView!!.forcedEnablePullToRefresh(true)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            // Reloads both header lists and, through onLoadMore with startIndex 0, the first page
            // of the main list.
            override fun onRefresh() {
                startIndex = 0
                getMyWaiterRedGroupListFromServer()
                getMySendRedPacketGroupInfoFromServer()
                onLoadMore()
            }

            override fun onLoadMore() {
                getRedPacketGroupListFromServer()
            }
        })

        listView!!.addHeaderView(layout)
        val footerView = LayoutInflater.from(activity).inflate(R.layout.red_packet_group_list_footer_view, null)
        redPacketGroupCountView = footerView.findViewById<TextView>(R.id.red_packet_group_count)
        noRedPacketGroupHintView = footerView.findViewById(R.id.no_red_packet_group_hint)
        moreRedPacketBgLayout = footerView.findViewById(R.id.more_red_packet_group_bg_layout)
        hintView = footerView.findViewById(R.id.hint)
        footerView.findViewById<View>(R.id.more_red_packet_group).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                toMoreRedPacketGroupActivity()
            }
        })
        // Stretches the footer background down to the bottom bar. Example: a screen 1920 px high,
        // the layout at y = 1200 and a bottom bar of 150 px give height 570. A layout shorter than
        // 570 px is set to exactly 570; a taller one is left alone.
        moreRedPacketBgLayout!!.post(object : Runnable {
            override fun run() {
                val location = intArrayOf(0, 0)
                val bgLayout = moreRedPacketBgLayout
                bgLayout!!.getLocationInWindow(location)
                val y = location[1]
                val screenHeight = activity.resources.displayMetrics.heightPixels
                val height = screenHeight - y - activity.resources.getDimensionPixelSize(R.dimen.bottom_bar_height)
                if (bgLayout.height < height) {
                    val params = bgLayout.layoutParams
                    params.height = height
                    bgLayout.layoutParams = params
                }
            }
        })
        // The header and footer are added before setAdapter is called.
        listView!!.addFooterView(footerView)
        myRedListView!!.adapter = myGroupAdapter
        myWaiterListView!!.adapter = myWaiterAdapter
        listView!!.adapter = adapter
    }

    /**
     * Both receivers are registered on the activity here and unregistered in onDestroy. This
     * method must therefore run exactly once per fragment instance.
     */
    private fun registerReceiver() {
        userLoginReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // isRefreshing is cleared first. Otherwise a request still in flight would make
                // the getRedPacketGroupListFromServer call below return without sending.
                isRefreshing = false
                startIndex = 0
                datas.clear()
                myWaiterDatas.clear()
                myGroupDatas.clear()
                adapter?.notifyDataSetChanged()
                myGroupAdapter?.notifyDataSetChanged()
                myWaiterAdapter?.notifyDataSetChanged()
                getMyWaiterRedGroupListFromServer()
                getMySendRedPacketGroupInfoFromServer()
                getRedPacketGroupListFromServer()
            }
        }
        activity.registerReceiver(userLoginReceiver, IntentFilter("com.quatanor.tsz.action_UserLogin"))

        refreshDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                if (ACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO == action || SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS == action) {
                    // The reload waits 1000 ms after the action arrives. It posts to the
                    // fragment's view, so the view must still exist when the broadcast comes.
                    view!!.postDelayed(object : Runnable {
                        override fun run() {
                            getMySendRedPacketGroupInfoFromServer()
                        }
                    }, 1000)
                } else if (ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST == action) {
                    // Clears the rows and resets paging before the request, so this refresh
                    // reloads the first page of the main list.
                    view!!.postDelayed(object : Runnable {
                        override fun run() {
                            datas.clear()
                            startIndex = 0
                            adapter!!.notifyDataSetChanged()
                            getRedPacketGroupListFromServer()
                        }
                    }, 500)
                } else if (ACTION_REFRESH_MY_WAITER_RED_PACKET_GROUP_INFO == action) {
                    // Reloads all three lists. Only startIndex is reset here; old rows are
                    // replaced when the first page arrives, because onResponse clears datas when
                    // startIndex is 0.
                    view!!.postDelayed(object : Runnable {
                        override fun run() {
                            startIndex = 0
                            getMyWaiterRedGroupListFromServer()
                            getMySendRedPacketGroupInfoFromServer()
                            getRedPacketGroupListFromServer()
                        }
                    }, 500)
                }
            }
        }
        val intentFilter = IntentFilter(ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST)
        intentFilter.addAction(ACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO)
        intentFilter.addAction(SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS)
        intentFilter.addAction(ACTION_REFRESH_MY_WAITER_RED_PACKET_GROUP_INFO)
        activity.registerReceiver(refreshDataReceiver, intentFilter)
    }

    /**
     * 获取当前我发出的所有红包八组和拆成员的信息
     */
    internal fun getMySendRedPacketGroupInfoFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            val params = HashMap<String, String>()
            // The user id is turned into a string by concatenating it with an empty string, since
            // request params are String to String.
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id)
            (activity as RootActivity).addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE, this)
        }
    }

    /**
     * 获取红包组列表
     */
    internal fun getRedPacketGroupListFromServer() {
        // isRefreshing is the only guard against overlapping list requests: a second call while
        // one is in flight is dropped, not queued. It is cleared whenever a list response arrives,
        // whether or not it succeeded, and also by reload and the login broadcast.
        if (TszApplication.getInstance().isLogin() && !isRefreshing) {
            // The flag is set before the request is queued. Any call made before the response
            // arrives returns without sending anything.
            isRefreshing = true
            val params = HashMap<String, String>()
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id)
            // Sends the cursor as it stands now. On load-more this is the nextStartIndex of the
            // previous page.
            params.put("startIndex", startIndex.toString())
            params.put("industryId", currentSelectedCataglory.id.toString())
            (activity as RootActivity).addRequest(Url.MY_FIGHT_RED_PACKET_GROUP_LIST, params, GET_RED_PACKET_GROUP_LIST_REQUEST_CODE, this)
        }
    }

    /**
     * Unlike the other two requests, this one has no login check and sends no parameters.
     */
    internal fun getMyWaiterRedGroupListFromServer() {
        (activity as RootActivity).addRequest(Url.MY_WAITER_RED_GROUP, null, GET_MY_WAITER_RED_GROUP_LIST_REQUEST_CODE, this)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_MY_WAITER_RED_GROUP_LIST_REQUEST_CODE) {
            // The list is cleared before success is checked. A failed response therefore leaves
            // the waiter list empty, and the adapter is notified in both branches.
            myWaiterDatas.clear()
            if (response.optBoolean("success", false)) {
                val data = response.optJSONArray("data") ?: JSONArray()
                // When the array is empty, the range 0..-1 is empty, so no rows are added.
                for (i in 0..data.length() - 1) myWaiterDatas.add(RedPacketGroupModel(data.getJSONObject(i)))
                if (data.length() > 0) {
                    myWaiterHintView!!.visibility = View.VISIBLE
                    myWaiterListView!!.visibility = View.VISIBLE
                } else {
                    myWaiterHintView!!.visibility = View.GONE
                    myWaiterListView!!.visibility = View.GONE
                }
                myWaiterAdapter!!.notifyDataSetChanged()
                sendBroadcast()
            } else {
                myWaiterAdapter!!.notifyDataSetChanged()
            }
        } else if (requestCode == GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE) {
            // As with the waiter list, a failure leaves this list empty.
            myGroupDatas.clear()
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                val dataList = data.optJSONArray("dataList") ?: JSONArray()
                // The broadcast and visibility change run once per item, so with an empty
                // dataList the header list stays hidden.
                for (i in 0..dataList.length() - 1) {
                    myGroupDatas.add(RedPacketGroupModel(dataList.getJSONObject(i)))
                    sendBroadcast()
                    myRedListView!!.visibility = View.VISIBLE
                }
                // Only this response hides the loading state that onActivityCreated and reload
                // started.
                progress!!.loadingSuccess()
                myGroupAdapter!!.notifyDataSetChanged()
            } else {
                myGroupAdapter!!.notifyDataSetChanged()
            }
        } else if (requestCode == GET_RED_PACKET_GROUP_LIST_REQUEST_CODE) {
            // Cleared before the success check, so a failed page does not block the next request.
            isRefreshing = false
            // For a first-page load, the pull-to-refresh and load-more indicators stop 1000 ms
            // later. For a later page, load-more stops at once.
            if (startIndex == 0) {
                listView!!.postDelayed(object : Runnable {
                    override fun run() {
                        listView!!.stopRefresh()
                        listView!!.stopLoadMore()
                    }
                }, 1000)
            } else
                listView!!.stopLoadMore()
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                // A missing data object or a missing count both give 0. That shows the no-group
                // hint and the stretched background instead of the count.
                val count = if (data != null) data.optInt("count", 0) else 0
                if (count > 0) {
                    hintView!!.visibility = View.VISIBLE
                    redPacketGroupCountView!!.text = getString(R.string._red_packet_group_count, count)
                    redPacketGroupCountView!!.visibility = View.VISIBLE
                    hintView!!.setBackgroundColor(Color.parseColor("#EBEBEB"))
                    redPacketGroupCountView!!.setBackgroundColor(Color.parseColor("#EBEBEB"))
                    noRedPacketGroupHintView!!.visibility = View.GONE
                    moreRedPacketBgLayout!!.visibility = View.GONE
                } else {
                    hintView!!.visibility = View.GONE
                    hintView!!.setBackgroundColor(Color.WHITE)
                    noRedPacketGroupHintView!!.visibility = View.VISIBLE
                    noRedPacketGroupHintView!!.setBackgroundColor(Color.parseColor("#EBEBEB"))
                    moreRedPacketBgLayout!!.visibility = View.VISIBLE
                    redPacketGroupCountView!!.visibility = View.GONE
                }
                if (data != null){
                    // Only the first page replaces the rows; later pages append. Example: page one
                    // returns nextStartIndex 20, the next load-more sends 20, and its rows are
                    // added after the first 20.
                    if (startIndex == 0)
                        datas.clear()
                    adapter!!.notifyDataSetChanged()
                    val dataList = data.optJSONArray("dataList") ?: JSONArray()

                    if (dataList.length() > 0) {
                        for (i in 0..dataList.length() - 1)
                            datas.add(RedPacketGroupModel(dataList.optJSONObject(i)))
                    } else {
                        // An empty page removes the divider and adds one model built from fixed
                        // constructor arguments instead of server rows.
                        listView!!.setDivider(null)
                        datas.add(RedPacketGroupModel("http://static.imagehost.example/000/000/000/709.jpg", "测试的名字XXYY", 1, true))
                    }
                    // A missing nextStartIndex reads as 0. With -1 or 0 load-more is turned off;
                    // any other value, such as 20, turns it on.
                    startIndex = data.optInt("nextStartIndex", 0)
                    if (startIndex != -1 && startIndex != 0)
                        listView!!.setPullLoadEnable(true)
                    else
                        listView!!.setPullLoadEnable(false)
                    adapter!!.notifyDataSetChanged()
                    isRefreshing = false
                }
            } else {
                // A failed page keeps the rows already loaded and only shows the no_data status on
                // the list.
                listView!!.updateStatus(R.string.no_data)
            }
        }
    }

    /**
     * Reports whether there is anything new by sending the redpacketbroadcast intent with a
     * boolean hasNewRedPacket extra. It is called once after each successful waiter-list load and
     * once per item of the user's own group list.
     */
    private fun sendBroadcast() {
        // The elvis and comparison bind as (isRed() ?: 0) > 0, so a null model counts as
        // no new red packet. This flag is computed on the calling thread, before the
        // background thread starts, so datas is not read concurrently.
        var hasNewRedPacket = mySendRedPacketGroupModel?.isRed ?: 0 > 0 || mySendRedPacketGroupModel?.newMemberNumber ?: 0 > 0
        if (!hasNewRedPacket) {
            // Falls back to the main list: a single row with isRed above 0 is enough to set the
            // flag.
            for (i in datas.indices) {
                if (datas[i].isRed > 0) {
                    hasNewRedPacket = true
                    break
                }
            }
        }
        // Only the sendBroadcast call runs on the new thread. The flag it sends was fixed before
        // the thread started.
        Thread(object : Runnable {
            override fun run() {
                activity.sendBroadcast(Intent("redpacketbroadcast").putExtra("hasNewRedPacket", hasNewRedPacket))
            }
        }).start()
    }

    private fun toMoreRedPacketGroupActivity() {
        activity.startActivity(Intent(activity, MoreRedPacketGroupActivity::class.java))
    }

    private fun toContactsActivity() {
        // Opens ContactsActivity with activity flag 3, in-door value 1 and the id of
        // mySendRedPacketGroupModel as the group id.
        activity.startActivity(Intent(activity, ContactsActivity::class.java).putExtra(ContactsActivity.PARAM_ACTIVITY_FLAG, 3).putExtra(ContactsActivity.PARAM_IN_DOOR_INT, 1).putExtra(ContactsActivity.PARAM_GROUP_ID_INTEGER, mySendRedPacketGroupModel?.id))
    }

    private fun moreMenu() {
        // The popup and its listener are created on the first tap only. Later taps reuse the same
        // window and listener.
        if (moreMenuPopupWindow == null) {
            val activity = activity
            moreMenuPopupWindow = MoreMenuPopupWindow(activity)
            moreMenuPopupWindow!!.setOnMenuItemSelectedListener(object : MoreMenuPopupWindow.OnMenuItemSelectedListener {
                override fun onMenuItemSelected(item: MoreMenuPopupWindow.MenuItem) {
                    when (item) {
                        MoreMenuPopupWindow.MenuItem.ITEM_RED_PACKET_GROUP -> toMoreRedPacketGroupActivity()
                        MoreMenuPopupWindow.MenuItem.ITEM_CONTACTS -> toContactsActivity()
                    }
                }
            })
        }
        (moreMenuPopupWindow ?: MoreMenuPopupWindow(activity)).show(moreMenuTopMargin)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the two registrations in registerReceiver. Both receivers must have been
        // registered, since a receiver that was never registered is rejected by
        // unregisterReceiver.
        activity.unregisterReceiver(userLoginReceiver)
        activity.unregisterReceiver(refreshDataReceiver)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Each time the fragment is shown again, the main list is emptied, scrolled to the top and
        // reloaded from its first page.
        if (!hidden) {
            datas.clear()
            adapter!!.notifyDataSetChanged()
            listView!!.setSelection(0)
            startIndex = 0
            getRedPacketGroupListFromServer()
        }
    }
}
