/*
 * Shows the logged-in user's sent red packet statistics: a header with brand totals and a paged
 * list of sent red packets loaded from the server. getDataFromServer posts the user id and the
 * startIndex cursor, and onResponse takes the reply. On the first page it clears the list and
 * rebuilds the header and the count maps; on every page it appends rows and stores the server's
 * nextStartIndex as the next cursor. Pull-to-refresh and both broadcasts reset the cursor to 0
 * before fetching, while login and reload reuse the current cursor. Tapping a header stat row
 * passes the matching count map to SentChannelDetailsActivity.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.BrandModel
import com.quatanor.tsz.model.SentRedPacketModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgress

import extra.view.xlistview.XListView

import java.util.Calendar

import org.json.JSONArray
import org.json.JSONObject

class SentRedPacketActivity: BaseActivity() {

    /**
     * Request code that onResponse checks to recognise the statistics reply.
     */
    private val GET_SENT_RED_PACKET_REQUEST_CODE = 1
    private val GET_MORE_SENT_RED_PACKET_REQUEST_CODE = 2
    private val JUST_GET_GROUP_ID_REQUEST_CODE = 19
    /**
     * Cursor of the latest request; 0 once a first-page request has been sent.
     */
    private var loadMoreStartIndex = 0
    /**
     * Backing list shared with the adapter: it is cleared when the first page arrives and appended
     * to on later pages.
     */
    private val datas = mutableListOf<SentRedPacketModel>()
    private var adapter: BaseAdapter? = null
    private var listView: XListView? = null
    /**
     * Paging cursor sent as startIndex. 0 means the first page. After each successful reply it is
     * replaced by nextStartIndex, and a value of 0 or -1 means there are no further pages.
     */
    private var startIndex = 0
    private var groupId = 0
    private var progress: TszProgress? = null

    private var logoView : ImageView ?=null
    private var brandTitleView: TextView? = null
    private var amountView: TextView? = null
    private var sentRedPacketCountView: TextView? = null
    private var receiveRedPacketCountView: TextView? = null
    private var lookAdCountView: TextView? = null

    /**
     * Rebuilt only from the first page's variableMap, so it stays null until the first successful
     * reply; header taps before then pass null.
     */
    internal var brandModel: BrandModel ? = null

    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null
    private var updateSentRedPacketListReveiver: BroadcastReceiver? = null

    /**
     * Count maps keyed by channel or platformType, filled on the first page. They stay null until
     * then, and that null is what a header tap passes on.
     */
    private var sendCountMap : HashMap<Int, Int> ?= null
    private var receiveCountMap : HashMap<Int, Int> ?= null
    private var lookAdCountMap : HashMap<Int, Int> ?= null
    companion object {
        /**
         * Broadcasting this action makes the screen reload its list from the first page.
         */
        const val ACTION_UPDATA_SENT_RED_PACKET_LIST = "com.quatanor.tsz.action/updateSentRedPacketList"
    }
    /**
     * Order matters: initData creates the adapter that initView attaches, and initView assigns
     * progress before loading() is called on it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.sent_red_packet)
        setContentView(R.layout.activity_sent_red_packet)
        initData()
        initView()
        registerReceiver()
        progress?.loading()
        getDataFromServer()

        // Registered in onCreate and unregistered in onDestroy.
        updateSentRedPacketListReveiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startIndex = 0
                getDataFromServer()
            }

        }
        registerReceiver(updateSentRedPacketListReveiver, IntentFilter(ACTION_UPDATA_SENT_RED_PACKET_LIST))
    }

    /**
     * Reloads from the first page when a shared ad red packet is reported as sent successfully.
     */
    private fun registerReceiver() {
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                startIndex = 0
                getDataFromServer()
            }

        }
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS))
    }

    /**
     * Fetches again after login, keeping the current cursor.
     */
    override fun onUserLogin() {
        getDataFromServer()
    }

    private fun initData() {
        adapter = SentRedPacketListAdapter(this, datas)

    }

    private fun initView() {
        listView = findViewById<View>(R.id.list_view) as XListView
        // The header is inflated without a parent and shows the current calendar year along with
        // the brand totals.
        val headerView = LayoutInflater.from(this).inflate(R.layout.sent_red_packet_list_header_view, null)
        (headerView.findViewById<View>(R.id.year) as TextView).text = getString(R.string._year, Calendar.getInstance().get(Calendar.YEAR))


        logoView = headerView.findViewById<View>(R.id.logo) as ImageView

        brandTitleView = headerView.findViewById<View>(R.id.brand_title) as TextView
        amountView = headerView.findViewById<View>(R.id.amount) as TextView
        sentRedPacketCountView = headerView.findViewById<View>(R.id.sent_red_packet_count) as TextView
        receiveRedPacketCountView = headerView.findViewById<View>(R.id.receive_red_packet_count) as TextView
        lookAdCountView = headerView.findViewById<View>(R.id.look_ad_count) as TextView




        listView!!.addHeaderView(headerView)
        listView!!.setAdapter(adapter)
        // Pull-up loading stays off until a reply reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.forcedEnablePullToRefresh(true)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            // Refresh resets the cursor and then delegates to onLoadMore, so both gestures go
            // through getDataFromServer.
            override fun onRefresh() {
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        progress = findViewById<View>(R.id.progress) as TszProgress
        // Retries with the cursor as it stands, so a failed later page is requested again rather
        // than page 0.
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }

        })
        // Each of the three stat rows opens the same detail screen with a different type and map,
        // plus the row's on-screen Y position, with the transition animation switched off.
        findViewById<View>(R.id.send_red_packet_count_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // getLocationOnScreen fills x into index 0 and y into index 1; only the y value is
                // sent.
                val location = IntArray(2)
                findViewById<View>(R.id.send_red_packet_count_layout).getLocationOnScreen(location)
                startActivity(Intent(this@SentRedPacketActivity, SentChannelDetailsActivity::class.java)
                        .putExtra(SentChannelDetailsActivity.PARAM_TYPE, SentChannelDetailsActivity.Type.TYPE_USER_SEND_COUNT)
                                .putExtra(SentChannelDetailsActivity.PARAM_BRAND_MODEL, brandModel)
                                .putExtra(SentChannelDetailsActivity.PARAM_DATAS_MAP, sendCountMap)
                        .putExtra(SentChannelDetailsActivity.PARAM_START_Y_INTEGER, location[1]))
                overridePendingTransition(0, 0)
            }

        })
        findViewById<View>(R.id.receive_red_packet_count_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val location = IntArray(2)
                findViewById<View>(R.id.receive_red_packet_count_layout).getLocationOnScreen(location)
                startActivity(Intent(this@SentRedPacketActivity, SentChannelDetailsActivity::class.java)
                        .putExtra(SentChannelDetailsActivity.PARAM_TYPE, SentChannelDetailsActivity.Type.TYPE_USER_DEED_COUNT)
                        .putExtra(SentChannelDetailsActivity.PARAM_BRAND_MODEL, brandModel)
                        .putExtra(SentChannelDetailsActivity.PARAM_DATAS_MAP, receiveCountMap)
                        .putExtra(SentChannelDetailsActivity.PARAM_START_Y_INTEGER, location[1]))
                overridePendingTransition(0, 0)
            }

        })
        findViewById<View>(R.id.look_ad_count_layout).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val location = IntArray(2)
                findViewById<View>(R.id.look_ad_count_layout).getLocationOnScreen(location)
                startActivity(Intent(this@SentRedPacketActivity, SentChannelDetailsActivity::class.java)
                        .putExtra(SentChannelDetailsActivity.PARAM_TYPE, SentChannelDetailsActivity.Type.TYPE_LOOK_AD_COUNT)
                        .putExtra(SentChannelDetailsActivity.PARAM_BRAND_MODEL, brandModel)
                        .putExtra(SentChannelDetailsActivity.PARAM_DATAS_MAP, lookAdCountMap)
                        .putExtra(SentChannelDetailsActivity.PARAM_START_Y_INTEGER, location[1]))
                overridePendingTransition(0, 0)
            }

        })

    }

    /**
     * Does nothing while logged out. Otherwise the request's reply arrives in onResponse under
     * GET_SENT_RED_PACKET_REQUEST_CODE for the first page, or GET_MORE_SENT_RED_PACKET_REQUEST_CODE
     * for later pages.
     */
    private fun getDataFromServer() {
        if (TszApplication.getInstance().isLogin) {
            val params = hashMapOf<String, String>()
            params["userId"] = "" + TszApplication.getInstance().loginModel.id
            params["startIndex"] = startIndex.toString()
            loadMoreStartIndex = startIndex
            addRequest(Url.USER_REDADVERT_STATISTICS, params,  if (startIndex == 0) GET_SENT_RED_PACKET_REQUEST_CODE else GET_MORE_SENT_RED_PACKET_REQUEST_CODE)
        }

    }

    /**
     * The request code tells whether this reply is the first page or a later one.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_SENT_RED_PACKET_REQUEST_CODE || requestCode == GET_MORE_SENT_RED_PACKET_REQUEST_CODE) {
            val isFirstPage = requestCode == GET_SENT_RED_PACKET_REQUEST_CODE
            // For the first page, the refresh and load-more indicators are stopped after a 1000 ms
            // delay. For later pages, load-more stops at once.
            if (isFirstPage) {
                listView!!.postDelayed(object : Runnable {
                    override fun run() {
                        listView!!.stopRefresh()
                        listView!!.stopLoadMore()
                    }

                }, 1000)
            } else {
                listView!!.stopLoadMore()
                // A later page requested before the cursor went back to 0 is no longer wanted.
                if (loadMoreStartIndex == 0) {
                    return
                }
            }
            // When success is false or absent, only loadingFailed runs, and the list, header and
            // maps keep their previous contents.
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                val dataList = data?.optJSONArray("dataList")
                // First page only: this replaces the list and all header values, so a refresh
                // never duplicates rows.
                if (isFirstPage) {
                    datas.clear()
                    brandModel = BrandModel(data?.optJSONObject("variableMap"))
                    MediaUtil.displayImage(brandModel!!.logoURl, logoView)
                    brandTitleView!!.text  = getString(R.string._gongfachu, brandModel!!.brandContent)
                    amountView!!.text  = TextFormat.formatMoney(brandModel!!.countAmount)
                    sentRedPacketCountView!!.text = getString(R.string._ge, brandModel!!.countNumber.toString())
                    receiveRedPacketCountView!!.text = getString(R.string._ge, brandModel!!.countPersonNumber.toString())
                    lookAdCountView!!.text = getString(R.string._ci, brandModel!!.browseNumber.toString())

                    sendCountMap = hashMapOf()
                    // Missing data, variableMap or arrays are treated as empty arrays, leaving the
                    // maps empty.
                    val sendCount = data?.optJSONObject("variableMap")?.optJSONArray("userSendCounts") ?: JSONArray()
                    for (index in 0 until sendCount.length()) {
                        // If the same channel appears twice, the later entry overwrites the
                        // earlier one.
                        sendCountMap!![sendCount.optJSONObject(index).optInt("channel")] = sendCount.optJSONObject(index).optInt("sendNumber")

                    }
                    receiveCountMap = hashMapOf()
                    lookAdCountMap = hashMapOf()
                    val userDeedCount = data?.optJSONObject("variableMap")?.optJSONArray("userDeedCounts") ?: JSONArray()
                    for (index in 0 until userDeedCount.length()) {
                        // One entry fills both maps under the same key. For example,
                        // {platformType:2, userNumber:5, browseNumber:9} gives
                        // receiveCountMap[2]=5 and lookAdCountMap[2]=9.
                        receiveCountMap!![userDeedCount.optJSONObject(index).optInt("platformType")] = userDeedCount.optJSONObject(index).optInt("userNumber")
                        lookAdCountMap!![userDeedCount.optJSONObject(index).optInt("platformType")] = userDeedCount.optJSONObject(index).optInt("browseNumber")

                    }
                }
                // A missing dataList counts as length 0, so no rows are added.
                for (index in 0 until (dataList?.length() ?: 0)) {
                    datas.add(SentRedPacketModel(dataList?.optJSONObject(index)))
                }
                // Falls back to 0 when data or the field is missing, which also disables further
                // paging.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                // For example, nextStartIndex 20 enables pull-up and the next load sends 20, while
                // 0 or -1 turns pull-up off.
                if (startIndex != -1 && startIndex != 0) {
                    listView!!.setPullLoadEnable(true)
                } else {
                    listView!!.setPullLoadEnable(false)
                }
                adapter!!.notifyDataSetChanged()
                progress!!.loadingSuccess()


            } else {
                progress!!.loadingFailed()
            }

        }

    }

    /**
     * Returns null until the first page has loaded.
     */
    fun getBrandModel(): BrandModel? {
        return brandModel
    }

    /**
     * When logged out, this opens LoginActivity with isFromRelogin set, but it always returns
     * true.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        return true
    }

    /**
     * Unregisters the two receivers registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendRedPacketSuccessReceiver)
        unregisterReceiver(updateSentRedPacketListReveiver)
    }
}
