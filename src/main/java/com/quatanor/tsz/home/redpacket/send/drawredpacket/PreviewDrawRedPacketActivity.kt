/*
 * Shows a preview of a draw red packet, looked up by the lotteryId that checkIntent reads from the
 * launching intent. onCreate shows a loading state and requests the draw info. The first
 * successful response builds the model, then the dot settings, pager adapter, header views and
 * winner list. Later responses only refresh the participant count. Sharing runs from the popup to
 * group selection (onActivityResult), then an optional third-party account bind, then a share URL
 * request, with listener classes calling back into the internal methods here; one loading dialog
 * is reused across these steps.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.model.WinnerUserModel
import com.quatanor.tsz.my.wallet.NewInviteFriendsPopupWindow
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog
import com.quatanor.tsz.view.TszProgress

import extra.view.xlistview.XListView

import org.json.JSONObject

class PreviewDrawRedPacketActivity : BaseActivity() {
    /**
     * Built once in onCreate as non-cancelable and reused by every share step, which sets its hint
     * before showing it; those steps assume onCreate has already run.
     */
    internal var loadingDialog: TszLoadingDialog? = null
    private var progress: TszProgress? = null
    /**
     * Guards initData and initView so the header is inflated and added to the list only once;
     * every later successful info response only updates the shared-count text.
     */
    private var isFirstInit = false
    private var viewPager: ViewPager? = null
    private var dotLayout: LinearLayout? = null
    /**
     * Built in initData and applied to every dot view that updateDotLayout adds, giving all dots
     * the same size and side margins.
     */
    private var dotParams: LinearLayout.LayoutParams? = null
    private var extractNumberView: TextView? = null
    private var deadLineView: TextView? = null
    private var sharedNumberView: TextView? = null
    private var contentView: TextView? = null
    private var linkLayout: RelativeLayout? = null
    private var productPic = ""
    private var goShareView: TextView? = null
    private var endDrawView: TextView? = null
    private var getPrizeDetailView: TextView? = null
    /**
     * Replaced on every successful draw-info response and null until the first one arrives; most
     * view code dereferences it with !! and therefore relies on that ordering.
     */
    internal var model: DrawRedPacketModel? = null
    /**
     * Paging offset sent with each winner-list request; the pull-to-refresh handler resets it to 0
     * before reloading.
     */
    internal var startIndex = 0
    internal var listView: XListView? = null
    internal var headView: View? = null
    internal var _adapter: WinnerUserAdapter? = null
    /**
     * The same list instance is handed to WinnerUserAdapter, so entries put into it are what the
     * list view shows.
     */
    internal val winnerList: MutableList<WinnerUserModel> = mutableListOf()
    private var isSendDrawPreviewFlag = false
    private var isSendDrawing = false
    /**
     * Set from the intent in checkIntent; it is the id sent with the info, partake and share
     * requests.
     */
    internal var lotteryId: Int = 0
    private var status: Int = 0

    /**
     * The reload listener on the progress view retries the same info request. The dialog is built
     * before the first request because the share steps triggered from the loaded view need it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_draw_red_packet)
        progress = findViewById<TszProgress>(R.id.progress)
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDrawDataFromServer()
            }
        })
        progress!!.loading()
        loadingDialog = TszLoadingDialog
                .Builder(this)
                .setCancelable(false)
                .build()
        getDrawDataFromServer()
    }

    private fun initData() {
        // The dot edge is the base dimension plus two fifths of it, using integer division: for
        // example 20px gives 20 / 5 * 2 = 8, so each dot is 28px square.
        var dotWidth = resources.getDimensionPixelSize(R.dimen.margin_middle_size)
        dotWidth += dotWidth / 5 * 2
        dotParams = LinearLayout.LayoutParams(dotWidth, dotWidth)
        val dotRightMargin = resources.getDimensionPixelSize(R.dimen.margin_small_size)
        dotParams!!.leftMargin = dotRightMargin
        dotParams!!.rightMargin = dotRightMargin
        // Must run before initView, which attaches this adapter to the pager; onCreate's response
        // handler keeps that order.
        adapter = PreviewPagerAdapter(this)
    }

    /**
     * Assigned in initData and read by initView when the pager is set up.
     */
    internal var adapter: PagerAdapter? = null

    private fun initView() {
        // Inflated without a parent because it is later added to the list as a header view rather
        // than placed in the activity layout.
        headView = LayoutInflater.from(this).inflate(R.layout.preview_draw_layout, null)
        extractNumberView = headView!!.findViewById<TextView>(R.id.extract_win_number_of_people)
        deadLineView = headView!!.findViewById<TextView>(R.id.draw_deadline)
        sharedNumberView = headView!!.findViewById<TextView>(R.id.joined_share_number_of_people)
        contentView = headView!!.findViewById<TextView>(R.id.content)
        dotLayout = headView!!.findViewById<LinearLayout>(R.id.dot_layout)
        linkLayout = headView!!.findViewById<RelativeLayout>(R.id.link_layout)
        endDrawView = headView!!.findViewById<TextView>(R.id.end_draw)
        getPrizeDetailView = headView!!.findViewById<TextView>(R.id.get_prize_detail)
        goShareView = headView!!.findViewById<TextView>(R.id.go_share)

        val vDrawing = headView!!.findViewById<View>(R.id.drawing)

        // Any shopLink other than the empty string shows the link row, and clicking it opens
        // BrowserActivity with the link under the "link" extra.
        if ("" != model?.shopLink) {
            linkLayout!!.visibility = View.VISIBLE
            linkLayout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(
                            Intent(this@PreviewDrawRedPacketActivity,
                                    BrowserActivity::class.java)
                                    .putExtra("link", model?.shopLink ?: ""))
                }
            })
        } else {
            linkLayout!!.visibility = View.GONE
        }

        // Only status values 0, 2 and 1 change the layout: 0 shows the share button wired to
        // goShare, 2 shows the end-of-draw and prize-detail views, and 1 hides sharing and reveals
        // the drawing view. Any other value keeps the layout defaults.
        if (model?.status == 0) {
            goShareView!!.visibility = View.VISIBLE
            endDrawView!!.visibility = View.GONE
            getPrizeDetailView!!.visibility = View.GONE
            goShareView!!.visibility = View.VISIBLE
            endDrawView!!.visibility = View.GONE
            getPrizeDetailView!!.visibility = View.GONE
            goShareView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    goShare()
                }
            })
        } else if (model?.status == 2) {
            goShareView!!.visibility = View.GONE
            endDrawView!!.visibility = View.VISIBLE
            getPrizeDetailView!!.visibility = View.VISIBLE
        } else if (model?.status == 1) {
            goShareView!!.visibility = View.GONE
            vDrawing!!.visibility = View.VISIBLE
        }

        // Each count is formatted into its string resource; these lines need a loaded model.
        extractNumberView!!.text = resources.getString(R.string.extract_win_number_of_people, model!!.winNum)
        deadLineView!!.text = resources.getString(R.string.draw_deadline, model!!.lotteryTime)
        sharedNumberView!!.text = resources.getString(R.string.join_share_number_of_people, model!!.partakeNum)
        contentView!!.text = model!!.productSub

        viewPager = headView!!.findViewById<ViewPager>(R.id.view_pager)
        viewPager!!.adapter = adapter
        // Every page change rebuilds the dots so the highlight follows the current item.
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(arg0: Int) {}

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageSelected(position: Int) {
                updateDotLayout()
            }
        })
        // Draws the dots once for the initial page, before any page-change callback fires.
        updateDotLayout()
        // Posted so it runs after the pager is laid out. The height is scaled from a 1460 of 1920
        // reference: a 1280px-tall screen gives 1280 / 1920 * 1460 = 973.3, truncated to 973.
        viewPager!!.post(object : Runnable {
            override fun run() {
                val params = viewPager!!.layoutParams
                params.height = (resources.displayMetrics.heightPixels.toDouble() / 1920 * 1460.0).toInt()
                viewPager!!.layoutParams = params
            }
        })

        listView = findViewById<XListView>(R.id.list_view)
        listView!!.addHeaderView(headView!!)
        // Pull-to-refresh is forced on and load-more is off, so paging happens only through the
        // refresh listener below.
        listView!!.forcedEnablePullToRefresh(true)
        listView!!.setPullLoadEnable(false)  //需要加载更多数据时增加功能（禁止或可用）
        _adapter = WinnerUserAdapter(this, winnerList)
        listView!!.adapter = _adapter

        // The winner list is wired and loaded only when status is 2. Refresh resets the offset to
        // 0 and reuses onLoadMore, so both paths issue the same request.
        if (model != null) {
            if (model!!.status == 2) {
                listView!!.setXListViewListener(object : XListView.IXListViewListener {
                    override fun onRefresh() {
                        startIndex = 0
                        onLoadMore()
                    }

                    override fun onLoadMore() {
                        getWinnerUserDataFromServer()
                    }
                })
                startIndex = 0
                getWinnerUserDataFromServer()
            }
        }
        // This view is looked up in the activity layout, not in the header. It opens a help dialog
        // with the title and detail text from string resources.
        findViewById<View>(R.id.equity_draw).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                TransactionHelpDialog(this@PreviewDrawRedPacketActivity,
                        getString(R.string.equity_draw), getString(R.string.equity_draw_detail)).show()
            }
        })
    }

    /**
     * GoShareSelectedListener receives this activity, and its callbacks lead into the share
     * methods below.
     */
    private fun goShare() {
        NewInviteFriendsPopupWindow(this, GoShareSelectedListener(this)).show(true, 1)
    }

    /**
     * Only request code 291 with result data is handled. The chosen group id comes from
     * "resultGroupId", defaulting to 0, and is passed to shareToRedPacketGroup.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 291
                && data != null) {
            val groupId = data.getIntExtra("resultGroupId", 0)
            shareToRedPacketGroup(groupId)
        }
    }

    /**
     * After a share, a user who is not the draw's owner is registered as a participant through
     * LOTTERY_PARTAKE, and the dialog is passed to that listener. The owner skips the request and
     * gets the broadcast and toast at once.
     */
    internal fun successShare() {
        val tszloadingDialog = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.please_wait)
                .build()
        tszloadingDialog.show()
        // The draw's userId is compared with the logged-in id converted to a Long.
        if (model?.userId != TszApplication.getInstance().loginModel.id.toLong()) {
            val params = HashMap<String, String>()
            params.put("lotteryId", lotteryId.toString() + "")
            params.put("shareUserId", TszApplication.getInstance().loginModel.id)
            addRequest(Url.LOTTERY_PARTAKE, params, 0,
                    ShareRequestListener(this, params, tszloadingDialog))
        } else {
            tszloadingDialog.dismiss()
            sendBroadcast(Intent(ACTION_UPDATA_DRAW_RED_STATUS_SUCESS))
            Toast.makeText(this, R.string.share_success, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests the label list for the chosen group with the "sharing" hint showing;
     * GroupLabelsResponseListener handles the reply.
     */
    private fun shareToRedPacketGroup(groupId: Int) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("groupId", groupId.toString() + "")
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, GroupLabelsResponseListener(this, groupId))
    }

    /**
     * Platforms 1, 3, 4, 6 and 7 first fetch the user's third-party info through
     * ShareUrlResponseListener. Every other platform goes straight to the share URL request.
     */
    internal fun getShareUrlFromServer(platform: Int, labelIds: String, handler: Handler?) {
        when (platform) {
            1, 3, 4, 6, 7 -> {
                loadingDialog!!.setHint(getString(R.string.please_wait))
                loadingDialog!!.show()
                addRequest(Url.GET_USER_THIRD_INFO, null, 0,
                        ShareUrlResponseListener(this, platform, labelIds, handler!!))
            }
            else -> getShareFromServer2(platform, labelIds, handler)
        }
    }

    /**
     * Binds a third-party identity to the account. On success the login model takes the returned
     * userId and verifyCode, the user is logged in again, and the share continues. On failure only
     * the dialog is dismissed and the share chain stops there.
     */
    internal fun bindUserThirdInfo(channel: Int, belongName: String, belongThumb: String, openId: String,
                                   platform: Int, labelIds: String, handler: Handler?) {
        loadingDialog!!.setHint(getString(R.string.merge_account_ing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("channel", channel.toString())
        params.put("belongName", belongName.toString() + "")
        params.put("belongThumb", belongThumb.toString() + "")
        params.put("openId", openId.toString() + "")
        params.put("cityId", TszApplication.getInstance().locationCityModel.id.toString())
        addRequest(Url.BIND_USER_THIRD_INFO, params, 0,
                object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        loadingDialog!!.dismiss()
                        if (response.optBoolean("success", false)) {
                            // A missing data object becomes empty, so the optString defaults
                            // (empty strings) are stored.
                            val data = response.optJSONObject("data") ?: JSONObject()
                            val loginModel = TszApplication.getInstance().loginModel
                            loginModel.id = data.optString("userId", "")
                            loginModel.verifyCode = data.optString("verifyCode")
                            TszApplication.getInstance().login(loginModel, false)
                            getShareFromServer2(platform, labelIds, handler)
                        }
                    }
                })
    }

    /**
     * Builds the share URL request with fixed shareType "30" and lvl "1", the draw's group and
     * product name, and lotteryId as tranId. It requires a loaded model. ShareFromServerResponseListener
     * gets the platform and handler to finish the share.
     */
    internal fun getShareFromServer2(platform: Int, labelIds: String, handler: Handler?) {
        loadingDialog!!.setHint(getString(R.string.shareing))
        loadingDialog!!.show()
        val params = HashMap<String, String>()
        params.put("shareType", "30")
        params.put("platform", platform.toString() + "")
        params.put("labelIds", labelIds)
        params.put("lvl", "1")
        params.put("groupId", model!!.groupId.toString() + "")
        params.put("name", model!!.productName)
        params.put("tranId", lotteryId.toString())

        addRequest(Url.GET_SHARE_URL, params, 0,
                ShareFromServerResponseListener(this, platform, handler!!))
    }

    /**
     * Rebuilds the dots from scratch. The count is the number of product pictures, plus one when
     * videoUrl is not the empty string and at least one picture exists: 3 pictures and a video
     * give 4 dots. The dot at the pager's current item is highlighted.
     */
    private fun updateDotLayout() {
        dotLayout!!.removeAllViews()
        var size = 0
        if (model != null) {
            size = model!!.productPics.size
            if ("" != model!!.videoUrl.trim() && size != 0) {
                size++
            }
        }
        // When size is 0 the range 0..-1 is empty and no dots are added.
        for (index in 0..size - 1) {
            val image = View(this)
            if (viewPager!!.currentItem == index) {
                image.setBackgroundResource(R.drawable.guide_dot_highlight_shape)
            } else {
                image.setBackgroundResource(R.drawable.guide_dot_normal_shape)
            }
            dotLayout!!.addView(image, index, dotParams)
        }
        // Zero or one dot would have nothing to page between, so the row is hidden.
        if (size == 0
                || size == 1) {
            dotLayout!!.visibility = View.GONE
        } else {
            dotLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Called from onCreate, from the reload listener and by other classes that can see it. A
     * failed response switches the progress view to its failed state with reload. A successful
     * response without data changes nothing, so the progress view keeps its loading state.
     */
    internal fun getDrawDataFromServer() {
        val params = HashMap<String, String>()
        params.put("lotteryId", lotteryId.toString() + "")
        addRequest(Url.GET_LOTTERY_INFO, params, 0,
                object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        if (response.optBoolean("success", false)) {
                            val data = response.optJSONObject("data")
                            if (data != null) {
                                model = DrawRedPacketModel(data)
                                // The activity title becomes the draw's group name.
                                title = model?.groupName
                                if (!isFirstInit) {
                                    initData()
                                    initView()
                                    isFirstInit = true
                                } else {
                                    sharedNumberView!!.text = resources.getString(R.string.join_share_number_of_people, model!!.partakeNum)
                                }
                                progress!!.loadingSuccess()
                            }
                        } else {
                            progress!!.loadingFailed()
                        }
                    }
                })
    }

    /**
     * No request is sent when the model id is 0. The reply goes to WinnerUserResponseListener,
     * which holds this activity.
     */
    private fun getWinnerUserDataFromServer() {
        if (model?.id != 0) {
            val params = HashMap<String, String>()
            params.put("groupId", model?.groupId.toString() + "")
            params.put("lotteryId", model?.id.toString() + "")
            params.put("startIndex", startIndex.toString() + "")
            addRequest(Url.GET_WINNER_LIST, params, 0, WinnerUserResponseListener(this))
        }
    }

    /**
     * Reads the lottery id extra, defaulting to 0, and reports the intent valid only when the id
     * is nonzero.
     */
    override fun checkIntent(intent: Intent): Boolean {
        lotteryId = intent.getIntExtra(PARAM_LOTTERY_ID_INT, 0)
        return lotteryId != 0
    }

    companion object {
        /**
         * Intent extra key for the lottery id that launches this screen.
         */
        const val PARAM_LOTTERY_ID_INT = "lotteryId"
        /**
         * Broadcast action sent when the draw's owner completes a share.
         */
        const val ACTION_UPDATA_DRAW_RED_STATUS_SUCESS = "com.quatanor.tsz.aciton_updateDrawRedStatus"
    }
}
