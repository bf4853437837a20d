/*
 * Shows a user who is not logged in a paged list of red packet groups, filtered by a chosen
 * category and the current location city. onCreateView builds the adapter over the shared datas
 * list, wires the views and puts the list into its loading state. getDataFromServer sends
 * startIndex, the category id and the city id through RootActivity.addRequest with this fragment
 * as listener. onResponse then fills or extends datas, moves startIndex to the server's next index
 * and turns pull-to-load on or off. Choosing another category clears datas and starts loading
 * again, while the search box and the more menu open other screens.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Intent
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
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.CatagloryModel
import com.quatanor.tsz.model.MoreRedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.more.MoreRedPacketGroupListAdapter
import com.quatanor.tsz.redpacketgroup.more.SearchMoreRedPacketGroupActivity
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject
import java.util.ArrayList
import java.util.HashMap

/**
 * 未登录时的红包群
 */
class NoLoginRedPacketGroupFragment : Fragment(), RequestQueue.OnResponseListener {
    /**
     * Root of the inflated layout; every findViewById goes through it, so it is null until
     * onCreateView runs.
     */
    private var thisView: View? = null
    /**
     * Marks list responses in onResponse; any other request code arriving there is ignored.
     */
    private val GET_MORE_RED_PACKET_GROUP_REQUEST_CODE = 1
    /**
     * Matched in onActivityResult to show the search box again after the search screen closes.
     */
    private val START_SEARCH_ACTIVITY_REQUEST_CODE = 2
    /**
     * Paging cursor: 0 means the next response is a first page that replaces datas, otherwise
     * results are appended; it is replaced by the server's nextStartIndex.
     */
    private var startIndex = 0
    private var listView: XListView? = null
    /**
     * Backed by datas, so every change to that list is followed by notifyDataSetChanged.
     */
    private var adapter: BaseAdapter? = null
    /** 更多的弹框  */
    private var noLoginMoreMenuPopupWindow: NoLoginMoreMenuPopupWindow? = null
    /** 更多弹框的预值边距  */
    private var moreMenuTopMargin = 0

    //数据
    private val datas = ArrayList<MoreRedPacketGroupModel>()
    private var searchEdit: View? = null
    private var catagloryLabelView: TextView? = null
    private var catagloryFilter: CatagloryFilter? = null
    private var catagloryArrowView: View? = null
    /**
     * Sent as industryId with each list request and passed to the filter to mark the current
     * choice.
     */
    private var currentSelectedCataglory: CatagloryModel = CatagloryFilter.ALL_CATAGLORY
    private var rotate0Animation: Animation
    private var rotate180Animation: Animation

    init {
        // Turns the arrow back from 180 to 0 degrees; fillAfter keeps it at the end angle once the
        // 200 ms run ends.
        rotate0Animation = RotateAnimation(180f, 0f,
                Animation.RESTART, 0.5f, Animation.RESTART, 0.5f)
        rotate0Animation.duration = 200
        rotate0Animation.fillAfter = true
        // Turns the arrow from 0 to 180 degrees while the category filter is open.
        rotate180Animation = RotateAnimation(0f, 180f,
                Animation.RESTART, 0.5f, Animation.RESTART, 0.5f)
        rotate180Animation.duration = 200
        rotate180Animation.fillAfter = true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        thisView = inflater!!.inflate(R.layout.fragment_redpacket_group_no_login, container, false)
        // From KitKat on, the status_bar placeholder is sized to the status bar height.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            thisView!!.findViewById<View>(R.id.status_bar).layoutParams.height = TszApplication.getInstance().statusBarHeight
        }
        // Must run before initView, because initView hands the adapter to the list.
        initData()
        initView()
        listView!!.loading()
        return thisView
    }

    private fun initData() {
        adapter = MoreRedPacketGroupListAdapter(activity, datas, false)
    }

    private fun initView() {
        //未登录状态的信息框
        thisView!!.findViewById<View>(R.id.my_red_packet_login_item).setOnClickListener { noLoginToLogin() }
        //更多菜单
        thisView!!.findViewById<View>(R.id.more).setOnClickListener { noLoginMoreMenu() }
        //更多菜单的空白控件
        val actionBarAndStatusBar: View = thisView!!.findViewById(R.id.action_bar_and_status_bar)
        // Deferred until after layout so the height is measured; a click on more before then shows
        // the menu with a margin of 0.
        actionBarAndStatusBar.post { moreMenuTopMargin = actionBarAndStatusBar.height }
        //分类下拉框
        catagloryFilter = CatagloryFilter(activity)
        catagloryFilter!!.setOnSelectedListener(object : CatagloryFilter.OnSelectedListener {
            override fun onSelected(model: CatagloryModel) {
                // The arrow turns back on every selection, including a cancel.
                catagloryArrowView!!.startAnimation(rotate0Animation)
                // CANCEL_CATAGLORY means the filter closed without a choice, so the label and list
                // stay as they are.
                if (model != CatagloryFilter.CANCEL_CATAGLORY) {
                    currentSelectedCataglory = model
                    catagloryLabelView!!.text = currentSelectedCataglory.title
                    // Old items are dropped at once, so items from the previous category are not
                    // shown while the new data loads.
                    datas.clear()
                    adapter!!.notifyDataSetChanged()
                    listView!!.loading()
                }
            }
        })
        searchEdit = thisView!!.findViewById(R.id.no_login_search_edit)
        searchEdit!!.setOnClickListener {
            // Hidden while the search screen is up; START_SEARCH_ACTIVITY_REQUEST_CODE brings it
            // back.
            searchEdit!!.visibility = View.INVISIBLE
            startActivityForResult(Intent(activity, SearchMoreRedPacketGroupActivity::class.java), START_SEARCH_ACTIVITY_REQUEST_CODE)
            // Turns off the activity transition animation.
            activity.overridePendingTransition(0, 0)
        }
        //分类标题控件
        catagloryLabelView = thisView!!.findViewById<TextView>(R.id.no_login_more_group)
        catagloryLabelView!!.setText(currentSelectedCataglory.title)
        //箭头控件
        catagloryArrowView = thisView!!.findViewById(R.id.arrow)
        //分类选择控件
        thisView!!.findViewById<View>(R.id.cataglory_view)!!.setOnClickListener { v ->
            if (catagloryFilter!!.isShowing) {
                catagloryFilter!!.close()
                catagloryArrowView!!.startAnimation(rotate0Animation)
            } else {
                (activity as RootActivity).addRequest(Url.GET_RED_GROUP_INDUSTRY_LIST, null, 0, object : RequestQueue.OnResponseListener {
                    // The category list is fetched again each time the filter opens; an
                    // unsuccessful reply leaves the filter open with no entries.
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        if (response.optBoolean("success", false)) {
                            var dataArray: JSONArray? = response.optJSONArray("data")
                            // A missing data array is treated as an empty one, so the loop below
                            // adds nothing.
                            if (dataArray == null) {
                                dataArray = JSONArray()
                            }
                            val catagloryModels = ArrayList<CatagloryModel>()
                            for (i in 0..dataArray.length() - 1) {
                                catagloryModels.add(CatagloryModel(dataArray.optJSONObject(i)))
                            }
                            // Opens the filter again, this time with the fetched entries.
                            catagloryFilter!!.show(catagloryModels, currentSelectedCataglory, v)
                            catagloryArrowView!!.startAnimation(rotate180Animation)
                        }
                    }
                })
                // Opens the filter straight away with no entries so it appears before the network
                // reply.
                catagloryFilter!!.show(ArrayList<CatagloryModel>(), currentSelectedCataglory, v)
                catagloryArrowView!!.startAnimation(rotate180Animation)
            }
        }
        listView = thisView!!.findViewById<XListView>(R.id.no_login_list_view)
        // Pull-to-load stays off until a response reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                // A refresh resets the cursor, so the reply replaces datas instead of appending to
                // it.
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.setAdapter(adapter)
    }

    /**

     * 从服务器获取数据
     */
    private fun getDataFromServer() {
        // The request carries the login model id, the paging cursor, the category id and the city
        // id, all as strings.
        val params = HashMap<String, String>()
        params.put("userId", "" + TszApplication.getInstance().loginModel.id)
        params.put("startIndex", startIndex.toString())
        params.put("industryId", currentSelectedCataglory.id.toString())
        params.put("cityId", TszApplication.getInstance().locationCityModel.id.toString())
        (activity as RootActivity).addRequest(Url.MORE_RED_PACKET_GROUP, params, GET_MORE_RED_PACKET_GROUP_REQUEST_CODE, this)
    }

    /**

     * 前往登录
     */
    private fun noLoginToLogin() {
        // Opens the login screen with isFromRelogin set to true.
        activity.startActivity(Intent(activity, LoginActivity::class.java).putExtra("isFromRelogin", true))
    }

    /**

     * 未登录的更多菜单
     */
    private fun noLoginMoreMenu() {
        // The popup and its listener are created on the first click only and reused after that.
        if (noLoginMoreMenuPopupWindow == null) {
            noLoginMoreMenuPopupWindow = NoLoginMoreMenuPopupWindow(activity)
            noLoginMoreMenuPopupWindow!!.setOnMenuItemSelectedListener(object : NoLoginMoreMenuPopupWindow.OnMenuItemSelectedListener {
                override fun onMenuItemSelected(item: NoLoginMoreMenuPopupWindow.MenuItem) {
                    when (item) {
                        NoLoginMoreMenuPopupWindow.MenuItem.ITEM_CONTACTS -> toContactsActivity()
                    }
                }
            })
        }
        noLoginMoreMenuPopupWindow = noLoginMoreMenuPopupWindow ?: NoLoginMoreMenuPopupWindow(activity)
        // The menu is offset by the measured height of the action bar and status bar.
        noLoginMoreMenuPopupWindow!!.show(moreMenuTopMargin)
    }

    /**

     * 前往通讯录界面
     */
    private fun toContactsActivity() {
        // Opens contacts with a group id of 0.
        activity.startActivity(Intent(activity, ContactsActivity::class.java)
                .putExtra(ContactsActivity.PARAM_GROUP_ID_INTEGER, 0))
    }

    override fun onResponse(response: JSONObject?, requestCode: Int) {
        if (requestCode == GET_MORE_RED_PACKET_GROUP_REQUEST_CODE) {
            // For a first page, the refresh and load-more indicators stop after a 1000 ms delay;
            // later pages stop them at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }
            // An unsuccessful reply leaves datas and startIndex unchanged, but updateStatus below
            // still runs.
            if (response!!.optBoolean("success", false)) {
                val dataObj: JSONObject? = response.optJSONObject("data")
                var dataArray: JSONArray? = dataObj?.optJSONArray("dataList")
                if (dataArray == null) {
                    dataArray = JSONArray()
                }
                // startIndex still holds the value that was sent, so 0 here means this reply is
                // the first page.
                if (startIndex == 0) {
                    datas.clear()
                }
                for (i in 0..dataArray.length() - 1) {
                    datas.add(MoreRedPacketGroupModel(dataArray.optJSONObject(i)))
                }
                // Example: nextStartIndex 20 sets startIndex to 20 and turns on pull-to-load, so
                // the next onLoadMore asks for 20; a value of -1, 0 or no value ends paging.
                startIndex = dataObj?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }

                adapter!!.notifyDataSetChanged()
            }
            // Runs for every list reply, whether it succeeded or not.
            listView!!.updateStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The search box is shown again whatever the result code.
        if (requestCode == START_SEARCH_ACTIVITY_REQUEST_CODE) {
            searchEdit!!.visibility = View.VISIBLE
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


}
