/*
 * Shows a search screen over the user's fight red packet groups. The search bar slides up from its
 * resting top margin while a cancel button widens in, then a keyword search fills a paged list.
 * onAttachedToWindow measures the resting layout and derives per-frame steps. startShowAnimation's
 * worker thread then posts messages to showAnimationHandler, which moves the views on the main
 * thread; onBackButtonClicked runs the reverse through hideAnimationHandler and finishes on a
 * final what == 0 message. List refresh, load-more and a "delete_redgroup" broadcast all call
 * getDataFromServer, and onResponse fills the shared datas list and sets startIndex for the next
 * page.
 */
package com.quatanor.tsz.redpacketgroup

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.RedPacketGroupModel

import extra.view.xlistview.XListView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that subclasses can supply their own adapter through getAdapter and their own request
 * through getDataFromServer, while reusing the animation and paging logic.
 */
open class SearchMyFightRedPacketGroupActivity : RootActivity() {
    private var imm: InputMethodManager? = null

    /**
     * Both handlers are created in initData on the main thread, so their callbacks touch views on
     * that thread even though the messages come from worker threads.
     */
    private var showAnimationHandler: Handler? = null
    private var hideAnimationHandler: Handler? = null

    private var searchLayout: View? = null
    private var searchEdit: EditText? = null
    private var cancelView: View? = null
    private var contentLayout: View? = null
    protected var listView: XListView? = null

    private val GET_RED_PACKET_GROUP_LIST_REQUEST_CODE = 1

    /**
     * actionBarHeight is not measured from an action bar: it is the search layout's starting
     * topMargin, read in onAttachedToWindow. The steps are that distance and the cancel width
     * divided by 25, e.g. a margin of 150 gives steps1 = 6.
     */
    private var actionBarHeight: Int = 0
    private var cancelViewWidth: Int = 0
    private var steps1: Int = 0
    private var steps2: Int = 0

    private var adapter: BaseAdapter? = null // 红包群列表 Adapter
   private val datas = ArrayList<RedPacketGroupModel>()             // 红包群数据集合
    /**
     * 0 requests the first page and makes onResponse clear datas; after a response it holds the
     * server's nextStartIndex.
     */
    protected var startIndex = 0         // 数据起始索引
    protected var kwd = ""              // 搜索关键字
    private var industryId = 0        // 所属行业Id
    private var deleteRedPackgetGroupReceiver: BroadcastReceiver? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_my_fight_red_packet_group)
        // On API 19 and above, a coloured view is laid over the status bar area.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT)
            setupStatusBarColorView()
        // initData must run before initView, because initView hands the adapter created here to
        // the list view.
        initData()
        initView()
        registerReceiver()
    }

    private fun registerReceiver() {
        deleteRedPackgetGroupReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Resetting to the first page makes onResponse replace the whole list, so a
                // deleted group disappears.
                startIndex = 0
                getDataFromServer()
            }
        }
        registerReceiver(deleteRedPackgetGroupReceiver, IntentFilter("delete_redgroup"))
    }

    private fun initData() {
        showAnimationHandler = android.os.Handler(object : android.os.Handler.Callback {
            override fun handleMessage(msg: Message?): Boolean {
                val params1 = searchLayout!!.layoutParams as RelativeLayout.LayoutParams
                // Moves up one step per message and clamps at 0. With a margin of 150 and steps1 =
                // 6, the 25th message lands on 0, which focuses the field and opens the keyboard.
                if (params1.topMargin - steps1 > 0)
                    params1.topMargin -= steps1
                else {
                    params1.topMargin = 0
                    searchEdit!!.requestFocus()
                    imm!!.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT)
                }
                searchLayout!!.layoutParams = params1

                val params2 = cancelView!!.layoutParams as RelativeLayout.LayoutParams
                // The cancel view grows by steps2 per message, capped at its measured width.
                if (params2.width + steps2 < cancelViewWidth)
                    params2.width += steps2
                else
                    params2.width = cancelViewWidth
                cancelView!!.layoutParams = params2
                return true
            }
        })
        hideAnimationHandler = android.os.Handler(object : android.os.Handler.Callback {
            override fun handleMessage(msg: Message?): Boolean {
                // A what of 0 is the final message from onBackButtonClicked and ends the activity;
                // any other value moves the views one step back toward their resting positions.
                if (msg!!.what == 0) {
                    finish()
                    // Suppresses the system exit transition, since the slide and fade have already
                    // played.
                    overridePendingTransition(0, 0)
                } else {
                    val params1 = searchLayout!!.layoutParams as RelativeLayout.LayoutParams
                    if (params1.topMargin + steps1 < actionBarHeight)
                        params1.topMargin += steps1
                    else
                        params1.topMargin = actionBarHeight
                    searchLayout!!.layoutParams = params1

                    val params2 = cancelView!!.layoutParams as RelativeLayout.LayoutParams
                    if (params2.width - steps2 > 0)
                        params2.width -= steps2
                    else
                        params2.width = 0
                    cancelView!!.layoutParams = params2
                }
                return true
            }
        })

        adapter = getAdapter()
        imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private fun initView() {
        searchLayout = findViewById(R.id.search_layout)
        searchEdit = findViewById<EditText>(R.id.search_edit)
        searchEdit!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean {
                // Only the search action is consumed; other editor actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    //收起键盘
                    imm!!.hideSoftInputFromWindow(view!!.windowToken, 0)
                    kwd = searchEdit!!.text.toString()
                    // 设置adapter的kwd字段
                    try {
                        // getDeclaredMethod only finds setKwd when it is declared on the adapter's
                        // own class. Any failure is ignored, so adapters without it still work.
                        val setKwdMethod = adapter!!.javaClass.getDeclaredMethod("setKwd", String::class.java)
                        setKwdMethod.isAccessible = true
                        setKwdMethod.invoke(adapter, kwd)
                    } catch (e: Exception) {
                    }

                    // An empty keyword leaves the current list and loading state unchanged.
                    if ("" != kwd) {
                        // 清空数据集合
                        datas.clear()
                        adapter!!.notifyDataSetChanged()

                        // 显示加载中状态
                        listView!!.loading()
                    }
                    return true
                }
                return false
            }
        })

        cancelView = findViewById(R.id.cancel)
        cancelView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackButtonClicked()
            }
        })
        contentLayout = findViewById(R.id.content_layout)

        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off until a response returns a usable nextStartIndex.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                // Refresh restarts at the first page and then shares the load-more request path.
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }
        })
        listView!!.adapter = adapter
    }

    protected open fun getAdapter(): BaseAdapter {
        return SearchMyFightRedPacketGroupListAdapter(this, datas)
    }


    /**
     * 向Server发送请求，加载数据
     */
    protected open fun getDataFromServer() {
        val params = HashMap<String, String>()
        // userId comes from the logged-in user, likeName is the current keyword, and industryId
        // comes from the launching intent, defaulting to 0.
        params["userId"] = TszApplication.getInstance().loginModel.id.toString() + ""
        params["startIndex"] = startIndex.toString()
        params["likeName"] = kwd
        params["industryId"] = industryId.toString() + ""

        // The reply comes back to onResponse, tagged with this request code.
        addRequest(Url.MY_FIGHT_RED_PACKET_GROUP_LIST, params, GET_RED_PACKET_GROUP_LIST_REQUEST_CODE)
    }


    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_RED_PACKET_GROUP_LIST_REQUEST_CODE) {
            // For the first page, stopping refresh and load-more is delayed by 1000 ms; later
            // pages stop load-more at once.
            if (startIndex == 0) {
                listView!!.postDelayed(object : Runnable {
                    override fun run() {
                        listView!!.stopRefresh()
                        listView!!.stopLoadMore()
                    }
                }, 1000)
            } else {
                listView!!.stopLoadMore()
            }

            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                // A missing data object or dataList becomes an empty array, so the loop adds
                // nothing, though a first page still clears the list.
                val dataList = data?.optJSONArray("dataList")
                        ?: JSONArray()
                if (startIndex == 0) {
                    datas!!.clear()
                }

                // 加载数据
                for (i in 0..dataList.length() - 1) {
                    datas!!.add(RedPacketGroupModel(dataList.optJSONObject(i)))
                }

                // 设置下一次请求的数据起始索引
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (-1 == startIndex || 0 == startIndex) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }

                adapter!!.notifyDataSetChanged()
            }
            // Runs whether or not the request succeeded, passing the no-result string to the
            // list's status display.
            listView!!.updateStatus(R.string.no_search_group)
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Posting defers this work until after layout, when the widths and margins hold real
        // values.
        searchLayout!!.post(object : Runnable {
            override fun run() {
                searchEdit!!.clearFocus()

                cancelViewWidth = cancelView!!.width
                actionBarHeight = (searchLayout!!.layoutParams as RelativeLayout.LayoutParams).topMargin
                steps1 = (actionBarHeight + 24) / 25
                steps2 = (cancelViewWidth + 24) / 25

                val params2 = cancelView!!.layoutParams
                // The cancel view starts collapsed so that the show animation can widen it from 0.
                params2.width = 0
                cancelView!!.layoutParams = params2
                startShowAnimation()
            }
        })
    }

    /**
     * 开始显示Activity的动画
     */
    private fun startShowAnimation() {
        Thread(object : Runnable {
            override fun run() {
                // 0..25 is inclusive, giving 26 messages about 8 ms apart, roughly matching the
                // 200 ms content fade.
                for (i in 0..25) {
                    showAnimationHandler!!.sendEmptyMessage(200)
                    SystemClock.sleep(8)
                }
            }
        }).start()
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.duration = 200
        animation.fillAfter = true
        contentLayout!!.startAnimation(animation)
        // The content is made visible together with the fade-in.
        contentLayout!!.visibility = View.VISIBLE
    }

    /**
     * 后退按钮被点击
     */
    private fun onBackButtonClicked() {
        // Clearing the text and hiding the keyboard come before the reverse animation starts.
        searchEdit!!.setText("")
        imm!!.hideSoftInputFromWindow(searchEdit!!.windowToken, 0)
        searchEdit!!.clearFocus()

        Thread(object : Runnable {
            override fun run() {
                for (i in 0..25) {
                    hideAnimationHandler!!.sendEmptyMessage(200)
                    SystemClock.sleep(8)
                }
                // After the 26 step messages, one more pause precedes what == 0, so finish runs
                // after the last step.
                SystemClock.sleep(8)
                hideAnimationHandler!!.sendEmptyMessage(0)
            }
        }).start()
        val animation = AlphaAnimation(1.0f, 0.0f)
        animation.duration = 200
        animation.fillAfter = true
        contentLayout!!.startAnimation(animation)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handled on key up by running the animated exit instead of finishing
            // immediately.
            if (event!!.action == KeyEvent.ACTION_UP) {
                // 收起键盘
                onBackButtonClicked()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setupStatusBarColorView() {
        val statusBarColorView = View(this)
        statusBarColorView.setBackgroundResource(R.color.color_main)
        // Its height is the application's status bar height, and it is added on top of the content
        // root.
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, TszApplication.getInstance().statusBarHeight)
        val view = findViewById<ViewGroup>(android.R.id.content)
        view.addView(statusBarColorView, params)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A missing intent or extra leaves industryId at 0; the method always returns true.
        industryId = intent?.getIntExtra(INDUSTRY_ID_INT, 0) ?: 0
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(deleteRedPackgetGroupReceiver)
    }

    companion object {

        const val INDUSTRY_ID_INT = "industryId"
    }
}
