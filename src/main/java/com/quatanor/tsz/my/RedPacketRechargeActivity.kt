/*
 * Lists the user's rechargeable red packets, paging them from the server into an XListView, and
 * routes row actions to the recharge send step or to the packet detail screen. Pull-to-refresh
 * resets startIndex to 0 and reuses the load-more path. Each list response either replaces or
 * appends to datas, depending on whether startIndex was 0 when it arrived. The server's
 * nextStartIndex becomes the next page offset and decides whether load-more stays enabled. When
 * either launched screen returns result code 200, the first page is fetched again.
 */
package com.quatanor.tsz.my

import android.content.Intent
import android.os.Bundle
import android.widget.BaseAdapter
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketRechargeModel
import com.quatanor.tsz.model.SendExtensionCacheModel
import extra.view.xlistview.XListView
import org.json.JSONObject

class RedPacketRechargeActivity : BaseActivity() {

    /**
     * Request and activity codes. Each must stay distinct so that onResponse and onActivityResult
     * can tell their callbacks apart.
     */
    private val GET_RED_PACKET_RECHARGE_LIST_REQUEST_CODE = 1
    private val GET_EXTENSION_CHANNEL_INFO_REQUEST_CODE = 2
    private val RECHARGE_REQUEST_CODE = 3
    private val TO_RED_PACKET_DETAIL_REQUEST_CODE = 4

    private var listView: XListView? = null
    private lateinit var adapter: BaseAdapter
    private val datas = ArrayList<RedPacketRechargeModel>()
    /**
     * Offset sent with each list request. A value of 0 means the first page and makes the next
     * successful response clear the list.
     */
    private var startIndex = 0
    private var tempRedPoolId: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.qr_code_top_up)
        setContentView(R.layout.activity_red_packet_recharge)
        // initData must run before initView, because initView hands the lateinit adapter to the
        // list.
        initData()
        initView()
        listView!!.loading()
    }

    private fun initData() {
        adapter = RedPacketRechargeListAdapter(this, datas)
    }

    private fun initView() {
        listView = findViewById<XListView>(R.id.list_view)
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
        listView!!.adapter = adapter
    }

    /**
     * Sends the current startIndex. The answer comes back to onResponse under
     * GET_RED_PACKET_RECHARGE_LIST_REQUEST_CODE.
     */
    private fun getDataFromServer() {
        val httpParams = HashMap<String, String>()
        httpParams.put("userId", "" + TszApplication.getInstance().loginModel.id)
        httpParams.put("startIndex", startIndex.toString())
        addRequest(Url.QR_LIST, httpParams, GET_RED_PACKET_RECHARGE_LIST_REQUEST_CODE)
    }

    fun recharge(model: RedPacketRechargeModel) {
        startActivityForResult(Intent(this, SendRedPacketStepTwoActivity::class.java)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, model.id)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_IS_RECHARGE_QRCODE_BOOLEAN, true)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_DOOR_INTEGER, 2)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_TEMPLATE_ID_INTEGER, model.templateId), RECHARGE_REQUEST_CODE)
    }

    fun jumpToRedPacketDetail(model: RedPacketRechargeModel) {
        startActivityForResult(Intent(this, RechargeRedPacketDetailActivity::class.java)
                .putExtra(AbstractRedPacketDetailActivity.PARAM_RED_POOL_ID_INTEGER, model.id), TO_RED_PACKET_DETAIL_REQUEST_CODE)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_RED_PACKET_RECHARGE_LIST_REQUEST_CODE) {
            // For the first page, the refresh and load-more indicators are stopped after a 1000 ms
            // delay. For later pages, load-more is stopped at once.
            if (startIndex == 0) {
                listView!!.postDelayed({
                    listView!!.stopRefresh()
                    listView!!.stopLoadMore()
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                val dataList = if (data != null) data.optJSONArray("dataList") else null;
                if (startIndex == 0) {
                    datas.clear()
                }
                // When dataList is missing, the range is 0..-1 and nothing is added. A page of 3
                // items adds indices 0, 1 and 2.
                for (i in 0..((dataList?.length() ?: 0) - 1)) {
                    datas.add(RedPacketRechargeModel(dataList?.optJSONObject(i)))
                }
                // A missing data object or field gives 0. Both 0 and -1 turn off pull-to-load. A
                // value such as 20 keeps it on, and the next load sends 20.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter.notifyDataSetChanged()
            }
            // Runs whether or not the request succeeded.
            listView!!.updateStatus()
        } else if (requestCode == GET_EXTENSION_CHANNEL_INFO_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                val model = SendExtensionCacheModel(data)
                model.redPoolId = tempRedPoolId!!
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A reload from the first page follows either a recharge started here or a detail screen
        // that reported 200.
        if ((requestCode == RECHARGE_REQUEST_CODE||requestCode==TO_RED_PACKET_DETAIL_REQUEST_CODE) && resultCode == 200) {
            startIndex = 0//注意从第一页开始
            getDataFromServer()
        }
    }

    /**
     * Opens the login screen when no user is logged in, but returns true in both cases.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
        return true
    }
}
