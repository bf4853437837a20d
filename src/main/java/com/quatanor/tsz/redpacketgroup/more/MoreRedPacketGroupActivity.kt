/*
 * Shows a paged list of red packet groups from the server, filtered by an industry category, with
 * a category dropdown, a search entry and an action-bar button that opens personal authentication
 * in store mode. The list, the pull-to-refresh callbacks, the category filter and two broadcast
 * receivers all funnel into getDataFromServer, and its result arrives in onResponse. startIndex is
 * the paging cursor they share: zero means the next response replaces the list, and any other
 * value means it is appended. The adapter wraps the same datas list that onResponse fills.
 */
package com.quatanor.tsz.redpacketgroup.more

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.BaseAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.CatagloryModel
import com.quatanor.tsz.model.MoreRedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.CatagloryFilter
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject

/**
 * des: 更多红包群
 */
class MoreRedPacketGroupActivity : BaseActivity() {
    /**
     * Request codes tell apart the group-list response in onResponse and the search screen's
     * return in onActivityResult.
     */
    private val GET_MORE_RED_PACKET_GROUP_REQUEST_CODE = 1
    private val START_SEARCH_ACTIVITY_REQUEST_CODE = 2

    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null
    private val datas: MutableList<MoreRedPacketGroupModel> = mutableListOf()
    /**
     * Paging cursor sent as startIndex. onResponse sets it from nextStartIndex, and -1 or 0 there
     * means there is no further page.
     */
    private var startIndex = 0
    /**
     * Counts group-list loads. Only the response to the latest one is handled.
     */
    private var loadSerial = 0
    private var catagloryLabelView: TextView? = null
    var catagloryArrowView: View? = null
    private var searchEdit: View? = null

    private var catagloryFilter: CatagloryFilter? = null

    private lateinit var refreshDataReceiver: BroadcastReceiver

    private lateinit var refreshAddStatusReceiver: BroadcastReceiver

    /**
     * Its id is sent as industryId, so changing it changes which groups the server returns.
     */
    var currentSelectedCataglory = CatagloryFilter.ALL_CATAGLORY

    /**
     * Turns the arrow from 180 back to 0 degrees about its centre in 200 ms. fillAfter keeps the
     * final angle, so the arrow stays pointing down after the filter closes.
     */
    var rotate0Animation = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 200L
        fillAfter = true
    }

    /**
     * Mirror of rotate0Animation, used when the filter opens so the arrow stays flipped.
     */
    var rotate180Animation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 200L
        fillAfter = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.more_group)
        setContentView(R.layout.activity_more_red_packet_group)

        initActionBar()
        initData()
        initView()

        // Both receivers must be registered before onDestroy runs, because it unregisters both
        // lateinit fields.
        registerReceiver()

        listView!!.loading()

        // A broadcast of ACTION_REFRESH_ADD_GROUP_STATUS resets to the first page and refetches,
        // so the response replaces the whole list.
        refreshAddStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startIndex = 0
                getDataFromServer()
            }
        }
        registerReceiver(refreshAddStatusReceiver, IntentFilter(ACTION_REFRESH_ADD_GROUP_STATUS))
    }

    private fun initActionBar() {
        val tsz = TextView(this).apply {
            setText(R.string.create_group)
            setTextColor(ContextCompat.getColor(context, R.color.color_white))
            textSize = 16f
            gravity = Gravity.CENTER_VERTICAL
        }
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        val margin = resources.getDimensionPixelSize(R.dimen.margin_size)
        tsz.setPadding(margin, margin, margin, margin)
        // Right-aligned and vertically centred in the action bar.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)

        // Overrides the padding set above, so the horizontal padding ends up as twice margin_size.
        tsz.setPadding(margin * 2, margin, margin * 2, margin)
        tsz.setOnClickListener {
            startActivity(Intent(this, PersonalAuthActivity::class.java).putExtra("isStoreAuthMode", true))
        }
        baseActionBar.addView(tsz, params)

    }

    private fun registerReceiver() {

        refreshDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startIndex = 0
                getDataFromServer()
            }
        }

        registerReceiver(refreshDataReceiver, IntentFilter(RedPacketGroupFragment.ACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST))
    }

    override fun onUserLogin() {
        // After a login the list loads again, since getDataFromServer sends nothing while logged
        // out.
        listView!!.loading()
    }

    private fun initData() {
        // The adapter holds this activity's datas list, so every clear or add must be followed by
        // notifyDataSetChanged.
        adapter = MoreRedPacketGroupListAdapter(this, datas, false)
    }

    private fun initView() {
        catagloryFilter = CatagloryFilter(this).apply {
            setOnSelectedListener(object : CatagloryFilter.OnSelectedListener {
                override fun onSelected(model: CatagloryModel) {
                    catagloryArrowView!!.startAnimation(rotate0Animation)
                    // CANCEL_CATAGLORY only dismisses the filter. A real choice updates the label,
                    // empties the list at once and starts a new load for that category.
                    if (model != CatagloryFilter.CANCEL_CATAGLORY) {
                        currentSelectedCataglory = model
                        catagloryLabelView!!.text = currentSelectedCataglory.title
                        datas.clear()
                        adapter!!.notifyDataSetChanged()
                        listView!!.loading()
                    }
                }
            })
        }

        searchEdit = findViewById(R.id.search_edit)
        searchEdit!!.setOnClickListener {
            // The search box is hidden while the search screen covers it and restored in
            // onActivityResult. overridePendingTransition(0, 0) removes the transition animation.
            searchEdit!!.visibility = View.INVISIBLE
            startActivityForResult(Intent(this, SearchMoreRedPacketGroupActivity::class.java), START_SEARCH_ACTIVITY_REQUEST_CODE)
            overridePendingTransition(0, 0)
        }

        catagloryLabelView = findViewById(R.id.cataglory_label)
        catagloryLabelView!!.text = currentSelectedCataglory.title
        catagloryArrowView = findViewById(R.id.arrow)
        findViewById<View>(R.id.cataglory_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (catagloryFilter!!.isShowing) {
                    catagloryFilter!!.close()
                    catagloryArrowView!!.startAnimation(rotate0Animation)
                } else {
                    // Fetches the industry list. On success the filter is shown again with the
                    // real entries. On failure only the empty filter opened below remains.
                    addRequest(Url.GET_RED_GROUP_INDUSTRY_LIST, null, 0, object : RequestQueue.OnResponseListener {
                        override fun onResponse(response: JSONObject, requestCode: Int) {
                            if (response.optBoolean("success", false)) {
                                val data = response.optJSONArray("data") ?: JSONArray()
                                // This local datas shadows the field, so the group list is not
                                // touched.
                                val datas = mutableListOf<CatagloryModel>()

                                for (i in 0 until data.length()) {
                                    datas.add(CatagloryModel(data.optJSONObject(i)))
                                }
                                catagloryFilter!!.show(datas, currentSelectedCataglory, v)
                                catagloryArrowView!!.startAnimation(rotate180Animation)
                            }
                        }
                    })
                    // Opens the filter at once with no entries, before the request above answers.
                    catagloryFilter!!.show(ArrayList<CatagloryModel>(), currentSelectedCataglory, v)
                    catagloryArrowView!!.startAnimation(rotate180Animation)
                }
            }
        })

        listView = findViewById(R.id.list_view)
        // Load-more stays off until a response reports a next page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                // Pull-to-refresh is a load-more from index zero, so both share one fetch path.
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.adapter = adapter
    }

    private fun getDataFromServer() {
        val serial = ++loadSerial
        // While logged out no request is sent and no response arrives, so the list and its
        // spinners keep their current state.
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            // Each value is concatenated with "" to turn it into a String for the request map.
            params.put("userId", TszApplication.getInstance().loginModel.id.toString() + "")
            params.put("startIndex", startIndex.toString() + "")
            params.put("industryId", currentSelectedCataglory.id.toString() + "")
            params.put("cityId", TszApplication.getInstance().locationCityModel.id.toString() + "")
            addRequest(Url.MORE_RED_PACKET_GROUP, params, GET_MORE_RED_PACKET_GROUP_REQUEST_CODE, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (serial == loadSerial) {
                        this@MoreRedPacketGroupActivity.onResponse(response, requestCode)
                    }
                }
            })
        }
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_MORE_RED_PACKET_GROUP_REQUEST_CODE) {
            // On the first page, refresh and load-more stop after a 1000 ms delay. On later pages,
            // load-more stops at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }
            // A failed response leaves the list unchanged, but updateStatus still runs below.
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                val dataList = data?.optJSONArray("dataList") ?: JSONArray()
                if (startIndex == 0) {
                    datas.clear()
                }
                for (i in 0 until dataList.length()) {
                    datas.add(MoreRedPacketGroupModel(dataList.optJSONObject(i)))
                }
                // A missing data object or key gives 0. For example, nextStartIndex 20 makes the
                // next load-more send startIndex 20 and enables load-more. A value of -1 disables
                // it.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }
            listView!!.updateStatus()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The search box reappears whatever the result code.
        if (requestCode == START_SEARCH_ACTIVITY_REQUEST_CODE) {
            searchEdit!!.visibility = View.VISIBLE
        }
    }

    override fun onBackButtonClicked(view: View?) {
        // Back first closes an open category filter. Only when it is closed does it leave the
        // screen.
        if (catagloryFilter!!.isShowing) {
            catagloryFilter!!.close()
            catagloryArrowView!!.startAnimation(rotate0Animation)
        } else {
            super.onBackButtonClicked(view)
        }
    }

    /**
     * A logged-out user is sent to LoginActivity flagged isFromRelogin. The method always returns
     * true, so this activity still opens underneath.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both receivers registered in onCreate are released here.
        unregisterReceiver(refreshAddStatusReceiver)
        unregisterReceiver(refreshDataReceiver)
    }

    companion object {
        /**
         * Other screens broadcast this action to make this list reload from the first page.
         */
        const val ACTION_REFRESH_ADD_GROUP_STATUS = "com.quatanor.tsz.action.ActionRefreshAddGroupStatus"
    }
}
