/*
 * Shows the monitoring screen for one sent red-packet batch: a list header with the brand logo, a
 * status line, total receive and browse counts and the top sharer, above a paged list of records.
 * checkIntent reads the launch extras into fields. onCreate then builds the adapter and header,
 * fills placeholders and sends the first page request. onResponse shares the startIndex cursor,
 * the datas list and the userDeedCount map with the rest of the class. On a successful first page
 * it refills the header and, for the ad-bomb type, asks for share statistics, whose reply fills
 * the top-sharer block.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.SentRedPacketMonitorModel
import com.quatanor.tsz.model.UserDeedCountModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgress
import extra.view.xlistview.XListView
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class SentRedPacketMonitorActivity : BaseActivity() {
    /**
     * The chosen value decides the title, which header parts show and whether share statistics are
     * requested.
     */
    enum class RedPacketType {
        TYPE_AD_RED_PACKET_BOOM, //广告炸弹红包
        TYPE_GENERAL_RED_PACKET, //普通红包（所有类型分享赚）
        TYPE_RANDOM_RED_PACKET, //随机红包
        TYPE_GOODS_RED_PACKET //推客：商品红包
    }

    private var progressView: TszProgress? = null
    private var listView: XListView? = null
    private var logoView: ImageView? = null
    private var brandTitleView: TextView? = null
    private var brandContentView: TextView? = null

    private var statusView: TextView? = null
    private var receiveRedPacketCountView: TextView? = null
    private var lookAdCountView: TextView? = null
    private var receiveRedPacketCountLayout: View? = null // 领取+1总数的点击容器
    private var lookAdCountLayout: View? = null //看广告+1总数的点击容器

    private var shareMaxThumbView: ImageView? = null
    private var shareMaxNickNameView: TextView? = null
    private var shareMaxAmountView: TextView? = null
    private var shareMaxCountView: TextView? = null
    private var shareMaxLayout: View? = null    //分享最多人的容器
    private var shareMaxMarginView: View? = null
    private var shareCrownView: View? = null

    /**
     * Request codes that onResponse uses to tell the page reply from the share statistics reply,
     * so the two must stay distinct.
     */
    private val GET_USER_REDADVERT_PAGE_REQUEST_CODE = 1
    private val GET_SHARE_STATISTICS_INFO_REQEST_CODE = 2


    private var adapter: BaseAdapter? = null
    /**
     * The list the adapter shows, passed to it by reference, so rows change only when this list is
     * changed and notifyDataSetChanged is then called.
     */
    private val datas = ArrayList<SentRedPacketMonitorModel>()
    /**
     * Set from the intent with a default of 0, and getDataFromServer sends nothing while it is 0.
     */
    private var batchId: Int? = null
    /**
     * Paging cursor sent with each page request: 0 means a first page or refresh, and after each
     * reply it takes the server's nextStartIndex.
     */
    private var startIndex = 0

    /**
     * Keyed by platformType, so a later entry with the same platformType replaces an earlier one.
     * It is never reassigned, so it always holds this HashMap, which is why the casts to HashMap
     * in the detail methods succeed.
     */
    private var userDeedCount: MutableMap<Int, UserDeedCountModel> = HashMap()

    private var redType: Int = 0    //红包类型
    /**
     * templateId, groupId and reviewId stay 0 until a first-page reply carries variableMap, and
     * lookAd forwards them as they are at tap time.
     */
    private var templateId: Int = 0 //模板id
    private var groupId: Int = 0    //集团id
    private var reviewId: Int = 0   //审核方id

    private var redPacketType = RedPacketType.TYPE_AD_RED_PACKET_BOOM

    private var isQrCodeRedPacket: Boolean = false //是否二维码入口

    /**
     * groupLogo and brandContent come from the intent and are shown by bindData before any server
     * data arrives.
     */
    private var groupLogo: String? = null
    private var brandContent: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Depends on checkIntent having already set redPacketType from the intent, because
        // otherwise the default ad-bomb title would always be used.
        when (redPacketType) {
            RedPacketType.TYPE_AD_RED_PACKET_BOOM -> setTitle(R.string.sent_red_packet_monitor)
            else -> setTitle(R.string.envelope_details)
        }
        setContentView(R.layout.activity_sent_red_packet_monitor)
        // The order matters: initView hands the adapter to the list, bindData writes into views
        // that initView looked up, and the progress view shows loading before the first request
        // goes out.
        initData()
        initView()
        bindData()
        progressView!!.loading()
        getDataFromServer()
    }

    private fun initData() {
        adapter = SentRedPacketMonitorListAdapter(this, datas)
    }

    private fun initView() {
        progressView = findViewById<TszProgress>(R.id.progress)
        progressView!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }
        })
        listView = findViewById<XListView>(R.id.list_view)
        // Inflated without a parent and added later as the list header, so its views scroll with
        // the records.
        val headerView = LayoutInflater.from(this).inflate(R.layout.sent_red_packet_monitor_list_header_view, null)

        // For every type except the ad bomb the whole count and detail area is hidden.
        if (redPacketType != RedPacketType.TYPE_AD_RED_PACKET_BOOM) {
            headerView.findViewById<View>(R.id.detail_layout).visibility = View.GONE//其它红包不显示
        }

        logoView = headerView.findViewById<ImageView>(R.id.logo)
        brandTitleView = headerView.findViewById<TextView>(R.id.brand_title)
        brandContentView = headerView.findViewById<TextView>(R.id.brand_content)
        headerView.findViewById<View>(R.id.look_ad).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                lookAd()
            }
        })
        // For other types the button stays visible with a relabelled text, and a hasPic reply may
        // still reveal it later in onResponse.
        if (redPacketType == RedPacketType.TYPE_AD_RED_PACKET_BOOM) {
            headerView.findViewById<View>(R.id.look_ad).visibility = View.VISIBLE
        } else {
            (headerView.findViewById<TextView>(R.id.look_ad)).setText(R.string.look_detail)//修改查看按钮文案
        }
        if (redPacketType == RedPacketType.TYPE_RANDOM_RED_PACKET) {
            headerView.findViewById<View>(R.id.random_flag).visibility = View.VISIBLE//随机红包显示标签
        }
        statusView = headerView.findViewById<TextView>(R.id.status)
        receiveRedPacketCountView = headerView.findViewById<TextView>(R.id.receive_red_packet_count_detail)
        lookAdCountView = headerView.findViewById<TextView>(R.id.look_ad_count_detail)
        receiveRedPacketCountLayout = headerView.findViewById(R.id.receive_red_packet_count_detail_layout)
        receiveRedPacketCountLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showReceiveDetail()
            }
        })
        lookAdCountLayout = headerView.findViewById(R.id.look_ad_count_detail_layout)
        // For the QR-code entry the arrow drawables are removed and both count layouts are
        // disabled, so taps do not open channel details. Setting the click listener afterwards
        // does not re-enable the layout.
        if (isQrCodeRedPacket) {
            receiveRedPacketCountView!!.setCompoundDrawables(null, null, null, null)
            lookAdCountView!!.setCompoundDrawables(null, null, null, null)
            receiveRedPacketCountLayout!!.isEnabled = false
            lookAdCountLayout!!.isEnabled = false
        } else {
            receiveRedPacketCountLayout!!.isEnabled = true
            lookAdCountLayout!!.isEnabled = true
        }
        lookAdCountLayout!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                showLookDetail()
            }
        })
        shareMaxThumbView = headerView.findViewById<ImageView>(R.id.thumb)
        shareMaxAmountView = headerView.findViewById<TextView>(R.id.amount)
        shareMaxCountView = headerView.findViewById<TextView>(R.id.share_reward)
        shareMaxNickNameView = headerView.findViewById<TextView>(R.id.nick_name)
        shareMaxLayout = headerView.findViewById(R.id.share_max_layout)
        shareMaxMarginView = headerView.findViewById(R.id.share_max_margin)
        shareCrownView = headerView.findViewById(R.id.share_max_crown)
        // Posted so it runs after layout, when the cover, logo and header have real heights.
        headerView.post(object : Runnable {
            override fun run() {
                // Logo straddles the bottom edge of the cover image
                val params = logoView!!.layoutParams as RelativeLayout.LayoutParams
                // For example, a 300px cover and a 100px logo give a top margin of 250px, so half
                // the logo sits over the cover.
                params.topMargin = headerView.findViewById<View>(R.id.cover).height - logoView!!.height / 2
                logoView!!.layoutParams = params

                val progressParams = progressView!!.layoutParams as RelativeLayout.LayoutParams
                // Places the progress view just below the header and only then shows it, so it
                // never covers the header.
                progressParams.topMargin = headerView.height
                progressView!!.layoutParams = progressParams
                progressView!!.visibility = View.VISIBLE
            }
        })
        listView!!.addHeaderView(headerView)
        // Load-more stays off until a reply reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onLoadMore() {
                getDataFromServer()
            }

            override fun onRefresh() {
                // Resetting the cursor makes the reply clear the list and refill the header, not
                // append.
                startIndex = 0
                onLoadMore()
            }
        })
        listView!!.setAdapter(adapter)
    }

    private fun bindData() {
        MediaUtil.displayImage(groupLogo, logoView)
        brandTitleView!!.text = brandContent
        brandContentView!!.setText(R.string.loading_data)
        // Both counts start at 0 until the first page reply sums the per-platform counts.
        receiveRedPacketCountView!!.text = getString(R.string.sent_red_packet_monitor_receive_number, 0)
        lookAdCountView!!.text = getString(R.string.sent_red_packet_monitor_look_number, 0)
    }

    private fun getDataFromServer() {
        // No request is sent when there is no login or no batch id.
        if (!TszApplication.getInstance().isLogin() || batchId == 0) return
        val params = HashMap<String, String>()
        params["batchId"] = batchId.toString()
        params["userId"] = "" + TszApplication.getInstance().loginModel.id
        params["startIndex"] = startIndex.toString()
        addRequest(Url.USER_REDADVERT_PAGE, params, GET_USER_REDADVERT_PAGE_REQUEST_CODE)
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_SHARE_STATISTICS_INFO_REQEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                // An empty or missing nickname means there is no top sharer, so the crown, block
                // and margin are all hidden.
                if ("" == data.optString("nickName", "")) {
                    shareCrownView!!.visibility = View.GONE
                    shareMaxLayout!!.visibility = View.GONE
                    shareMaxMarginView!!.visibility = View.GONE
                } else {
                    MediaUtil.displayImage(
                        data.optString("headPic", ""),
                        shareMaxThumbView
                    )
                    shareMaxNickNameView!!.text = data.optString("nickName", "")
                    shareMaxAmountView!!.text =
                        getString(
                            R.string._yuan,
                            TextFormat.formatMoney(data.optDouble("redAmount", 0.0))
                        )
                    shareMaxCountView!!.text =
                        getString(R.string.share_max_count, data.optInt("redNumber", 0))
                    shareCrownView!!.visibility = View.VISIBLE
                    shareMaxLayout!!.visibility = View.VISIBLE
                    shareMaxMarginView!!.visibility = View.VISIBLE
                }
            }
        } else if (requestCode == GET_USER_REDADVERT_PAGE_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                // Only on a first page are the list's refresh and load-more indicators stopped,
                // after a one-second delay. For the ad bomb the share statistics request is sent
                // from inside that delayed block, so it goes out only after a successful first
                // page and again on each refresh.
                if (startIndex == 0) {
                    listView!!.postDelayed(object : Runnable {
                        override fun run() {
                            listView!!.stopRefresh()
                            listView!!.stopLoadMore()
                            if (redPacketType == RedPacketType.TYPE_AD_RED_PACKET_BOOM) {
                                val params = HashMap<String, String>()
                                params["batchId"] = batchId.toString()
                                addRequest(
                                    Url.SHARE_STATISTICS_INFO,
                                    params,
                                    GET_SHARE_STATISTICS_INFO_REQEST_CODE
                                )
                            }
                        }
                    }, 1000)
                } else {
                    listView!!.stopLoadMore()
                }
                // When data or dataList is missing, the loop below runs over 0..-1, which is
                // empty, so no rows are added.
                val data = response.optJSONObject("data")
                val dataList = data?.optJSONArray("dataList")

                if (startIndex == 0) {//刷新
                    // A refresh replaces the list instead of appending to it.
                    datas.clear()
                    val variableMap = data?.optJSONObject("variableMap")

                    // Without variableMap the ids keep their earlier values.
                    if (variableMap != null) {
                        templateId = variableMap.optInt("templateId")
                        groupId = variableMap.optInt("groupId")
                        reviewId = variableMap.optInt("reviewId")
                    }

                    //是否有图片素材
                    if ((variableMap?.optInt("hasPic", 0) ?: 0) == 1) {
                        findViewById<View>(R.id.look_ad).visibility = View.VISIBLE
                    }

                    val userdeedCountArr =
                        variableMap?.optJSONArray("userdeedCount") ?: JSONArray()
                    statusView!!.text = variableMap?.optString("durationStr", "") ?: ""
                    var receiveNum = 0  //点击分享链接人数
                    var lookNum = 0 //浏览广告人数
                    // Sums the counts over all platforms. For example, entries with userNumber 3
                    // and 5 and browseNumber 10 and 4 show totals of 8 and 14. The map is not
                    // cleared, so platforms missing from a later refresh keep their old entries.
                    for (i in 0..userdeedCountArr.length() - 1) {
                        val userDeedCount = userdeedCountArr.optJSONObject(i)
                        val model = UserDeedCountModel(userDeedCount)
                        this.userDeedCount.put(model.platformType, model)
                        receiveNum += model.userNumber
                        lookNum += model.browseNumber
                    }
                    receiveRedPacketCountView!!.text =
                        getString(R.string.sent_red_packet_monitor_receive_number, receiveNum)
                    lookAdCountView!!.text =
                        getString(R.string.sent_red_packet_monitor_look_number, lookNum)
                    // This local shadows the brandContent field. Empty text and the literal string
                    // "null" both show a single space.
                    val brandContent = variableMap?.optString("extensionSub", "") ?: ""
                    brandContentView!!.text =
                        if ("" != brandContent && "null" != brandContent) brandContent else " "
                }
                // dataList!! is reached only when the length is above 0, which means dataList is
                // not null.
                for (i in 0..(dataList?.length() ?: 0) - 1) {
                    datas.add(SentRedPacketMonitorModel(dataList!!.optJSONObject(i)))
                }
                // A missing data object counts as 0. For example, nextStartIndex 20 turns
                // load-more on and the next onLoadMore sends startIndex 20, while -1 or 0 turns it
                // off.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
                progressView!!.loadingSuccess()
            } else {
                listView!!.stopRefresh()
                listView!!.stopLoadMore()
                progressView!!.loadingFailed()
            }
        }
    }

    private fun lookAd() {
        // Passes batchId as the red pool id, along with the ids that the first page reply filled
        // in.
        startActivity(
            Intent(this, MonitorRedPacketDetailActivity::class.java)
                .putExtra(AbstractRedPacketDetailActivity.PARAM_RED_POOL_ID_INTEGER, batchId)
                .putExtra(MonitorRedPacketDetailActivity.PARAM_RED_TYPE_INTEGER, redType)
                .putExtra(MonitorRedPacketDetailActivity.PARAM_GROUP_ID_INTEGER, groupId)
                .putExtra(MonitorRedPacketDetailActivity.PARAM_REVIEW_ID_INTEGER, reviewId)
                .putExtra(MonitorRedPacketDetailActivity.PARAM_TEMPLATE_ID_INTEGER, templateId)
                .putExtra(MonitorRedPacketDetailActivity.IS_QR_CODE_RED_PACKET_BOOLEAN, isQrCodeRedPacket)
        )
    }

    //显示领取详细
    private fun showReceiveDetail() {
        // Both detail methods pass the tapped layout's on-screen y to the same
        // ChannelDetailsActivity with the same per-platform map, and differ only in the type.
        // overridePendingTransition(0, 0) turns off the default window animation.
        val location = IntArray(2)
        receiveRedPacketCountLayout!!.getLocationOnScreen(location)
        startActivity(
            Intent(this, ChannelDetailsActivity::class.java)
                .putExtra(ChannelDetailsActivity.PARAM_START_Y_INTEGER, location[1])
                .putExtra(ChannelDetailsActivity.PARAM_TYPE, ChannelDetailsActivity.Type.TYPE_RECEIVE_RED_PACKET)
                .putExtra(ChannelDetailsActivity.PARAM_USER_DEED_MAP, userDeedCount as HashMap)
        )
        overridePendingTransition(0, 0)
    }

    //显示看广告+1详细
    private fun showLookDetail() {
        val location = IntArray(2)
        lookAdCountLayout!!.getLocationOnScreen(location)
        startActivity(
            Intent(this, ChannelDetailsActivity::class.java)
                .putExtra(ChannelDetailsActivity.PARAM_START_Y_INTEGER, location[1])
                .putExtra(ChannelDetailsActivity.PARAM_TYPE, ChannelDetailsActivity.Type.TYPE_BROWSER_AD)
                .putExtra(ChannelDetailsActivity.PARAM_USER_DEED_MAP, userDeedCount as HashMap)
        )
        overridePendingTransition(0, 0)
    }

    /**
     * Without a login it starts the login screen but still reads every extra. Missing extras fall
     * back to an empty string, 0, the ad-bomb type or false. The result is true only when a
     * non-empty group logo was passed.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(
                Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true)
            )
        }
        groupLogo = intent.getStringExtra(PARAM_GROUP_LOGO_STRING) ?: ""
        brandContent = intent.getStringExtra(PARAM_BRAND_CONTENT_STRING) ?: ""
        batchId = intent.getIntExtra(PARAM_BATCH_ID_INTEGER, 0)
        redType = intent.getIntExtra(PARAM_RED_PTYPE_INTEGER, 0)
        // The extra must hold a RedPacketType, because any other Serializable would fail this
        // cast.
        redPacketType = (intent.getSerializableExtra(PARAM_RED_PACKET_TYPE_ENUM)
            ?: RedPacketType.TYPE_AD_RED_PACKET_BOOM) as RedPacketType
        isQrCodeRedPacket = intent.getBooleanExtra(IS_QR_CODE_RED_PACKET_BOOLEAN, false)
        return "" != groupLogo
    }

    /**
     * Intent extra keys shared with callers that start this screen, and
     * IS_QR_CODE_RED_PACKET_BOOLEAN is also read here.
     */
    companion object {
        const val PARAM_RED_PACKET_TYPE_ENUM = "redPacketType"  //红包类型
        const val PARAM_RED_PTYPE_INTEGER = "redType"  //红包类型
        val PARAM_GROUP_LOGO_STRING = "groupLogo"
        val PARAM_BRAND_CONTENT_STRING = "brandContent"
        val PARAM_BATCH_ID_INTEGER = "batchId"
        const val IS_QR_CODE_RED_PACKET_BOOLEAN = "isQrCodeRedPacket"
    }
}
