/*
 * Shows a red-packet group's members as a paged list fetched from the server, sorted by a category
 * picked in a popup filter, and in select mode lets the user tick members and return them to the
 * caller. checkIntent reads the launch extras (group id, mode flags, locked members), and onCreate
 * then builds the adapter and views. The list's refresh and load-more callbacks call
 * getDataFromServer, and onResponse fills datas, advances startIndex and replaces the category
 * list. The selected and locked maps are shared by reference with the list adapter and handed to
 * the search screen, whose answer comes back through onActivityResult. A share-success broadcast
 * closes the screen.
 */
package com.quatanor.tsz.redpacketgroup.member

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
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.GroupMemberCatagloryModel
import com.quatanor.tsz.model.GroupMemberModel
import extra.view.xlistview.XListView
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import org.json.JSONArray
import org.json.JSONObject

class GroupMemberActivity : BaseActivity() {

    companion object {

        const val PARAM_GROUP_ID_INTEGER = "groupId"

        const val RESULT_SELECTED_DATA_LIST = "result_Datas"

        const val PARAM_ACTIVITY_FLAG_INT = "activityFlag"

        const val PARAM_RED_ID_INT = "redId"

        const val PARAM_IS_SELECT_MODEL_BOOLEAN = "isSelectedModel"

        const val PARAM_IS_GROUP_MASTER_BOOLEAN = "isGroupMaster"

        const val PARAM_IS_SEND_RED_PACKET_BOOLEAN = "isSendRedPacket"

        const val PARAM_LOCK_LIST = "lockList"

        const val PARAM_RED_ANOUNT_DOUBLE = "amount"

        const val ACTION_SHARE_PRIVATE_RED_SUCCESS = "com.quatanor.tsz.action.sharePrivateRedSuccess"

        const val PARAM_RED_POOL_ID_INT = "redPoolId"

    }

    /**
     * Codes 1 and 3 tell the two server requests apart in onResponse; code 2 marks the search
     * screen's result in onActivityResult.
     */
    private val GET_RED_GROUP_MEMBER_REQUEST_CODE = 1
    private val START_TO_SEARCH_GROUP_MEMBER_REQUEST_CODE = 2
    private val GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE = 3

    var activityFlag: Int = 0
        private set
    var redId: Int = 0
        private set
    private var redPoolId: Int = 0
    var groupId: Int = 0
        private set
    private var amount: Double = 0.toDouble()

    private var searchEdit: View? = null
    private var listView: XListView? = null
    private var adapter: BaseAdapter? = null

    //unselected-list which has been sent red-packet or join-red-packet
    private var lockList: MutableMap<Long, GroupMemberModel> = LinkedHashMap()
    /**
     * Holds the same locked members as lockList, but as an ArrayList so it can be passed on whole
     * as a Serializable extra to the search screen.
     */
    private var tempLockList: ArrayList<GroupMemberModel> = ArrayList()
    //selected-list
    private val selectedDatas = LinkedHashMap<Long, GroupMemberModel>()
    //data in listview
    private val datas = ArrayList<GroupMemberModel>()

    /**
     * Paging cursor sent with each member request. 0 means the first page: the rows are replaced
     * and the categories are fetched again. After each response it holds the server's
     * nextStartIndex.
     */
    private var startIndex: Int = 0

    private var isGroupMaster: Boolean = false
    private var okView: TextView? = null

    private var receiver: BroadcastReceiver? = null

    //groupmember categlory
    private var sortLabelView: TextView? = null
    private var sortArrowView: View? = null
    /**
     * rotate0Animation turns the arrow from 180 back to 0 degrees and rotate180Animation turns it
     * the other way. fillAfter keeps the final angle, so the arrow stays flipped while the filter
     * is open.
     */
    private var rotate0Animation: Animation
    private var rotate180Animation: Animation
    private var filter: GroupMemberCatagloryFilter? = null
    private var groupMemberCataglorys: MutableList<GroupMemberCatagloryModel>
    /**
     * Its id is sent as sortId on every member request, and its name is shown in the sort label.
     */
    private var currentCataglory: GroupMemberCatagloryModel
    //加入selectModel，用于区分是选择红包接收者还是查看红包使用情况
    private var isSelectModel: Boolean = false
    //加入isSendRedPacket,用于区分选择红包接收者时候的模式，是单聊派红包还是群聊派红包
    private var isSendRedPacket: Boolean = false

    /**
     * Runs during construction, before a context is attached, so the default label is read through
     * the application instance rather than the activity.
     */
    init {
        rotate0Animation = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate0Animation.setDuration(200)
        rotate0Animation.setFillAfter(true)

        rotate180Animation = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        rotate180Animation.setDuration(200)
        rotate180Animation.setFillAfter(true)

        groupMemberCataglorys = ArrayList()

        // Starts with one default category whose id is 0. The first successful category response
        // clears this list, default entry included, but currentCataglory keeps pointing at it
        // until the user picks another.
        currentCataglory = GroupMemberCatagloryModel(null)
        currentCataglory.id = 0
        currentCataglory.name = TszApplication.getInstance().getString(R.string.sort_default)
        groupMemberCataglorys.add(currentCataglory)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.group_member)
        setContentView(R.layout.activity_group_member)

        initData()
        initView()

        listView!!.loading()

        // The first time the share-success action arrives, the receiver sends the same action
        // again and then closes this screen.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (isFinishing) return
                sendBroadcast(Intent(ACTION_SHARE_PRIVATE_RED_SUCCESS))
                finish()
            }
        }
        registerReceiver(receiver, IntentFilter(ACTION_SHARE_PRIVATE_RED_SUCCESS))
    }

    private fun initData() {
        // The adapter gets datas, lockList and selectedDatas by reference, so changes made here
        // appear after notifyDataSetChanged. The three mode flags are Booleans passed by value, so
        // they must already be read from the intent when this runs.
        adapter = GroupMemberListAdapter(0, this, datas, lockList, selectedDatas
                , isSelectModel, isSendRedPacket, isGroupMaster, object : GroupMemberListAdapter.OnCheckedChangeListener {
            override fun onCheckChanged(model: GroupMemberModel) {
                updateOkButtonStatus()
            }
        })
        this.filter = GroupMemberCatagloryFilter(this)
        this.filter!!.setOnSelectedListener(object : GroupMemberCatagloryFilter.OnSelectedListener {
            override fun onSelected(model: GroupMemberCatagloryModel) {
                sortArrowView!!.startAnimation(rotate0Animation)
                // CANCEL_CATAGLORY means the popup was closed without a choice: the arrow is still
                // turned back, but the sort and the rows stay unchanged. A real choice empties the
                // rows before the list reloads.
                if (model != GroupMemberCatagloryFilter.CANCEL_CATAGLORY) {
                    currentCataglory = model
                    sortLabelView!!.setText(currentCataglory.name)
                    datas.clear()
                    adapter!!.notifyDataSetChanged()
                    listView!!.loading()
                }
            }
        })
    }

    /**
     * okView exists only in select mode, hence the null checks. For example, with three members
     * ticked the button shows ok_ formatted with 3 and is enabled. With none ticked it shows the
     * plain label and is disabled.
     */
    private fun updateOkButtonStatus() {
        if (selectedDatas.isEmpty()) {
            if (okView != null) okView!!.setText(R.string.ok)
            if (okView != null) okView!!.setEnabled(false)
        } else {
            if (okView != null) okView!!.setText(getString(R.string.ok_, selectedDatas.size))
            if (okView != null) okView!!.setEnabled(true)
        }
    }

    private fun initView() {

        //只有选择接收者的时候，显示确定按钮
        if (isSelectModel) {
            okView = TextView(this)
            okView!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            okView!!.setTextSize(14f)
            okView!!.setText(R.string.ok)
            okView!!.setBackgroundResource(R.drawable.save_button_selector)
            okView!!.setClickable(true)
            okView!!.setGravity(Gravity.CENTER_VERTICAL)
            okView!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Returns the ticked members with result code 200, in the order they were
                    // ticked, since the LinkedHashMap keeps insertion order.
                    setResult(200, Intent().putExtra(RESULT_SELECTED_DATA_LIST, ArrayList<GroupMemberModel>(selectedDatas.values)))
                    onBackButtonClicked(null)
                }
            })
            val padding = resources.getDimensionPixelSize(R.dimen.margin_middle_size)
            okView!!.setPadding(padding * 2, padding, padding * 2, padding)
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.addRule(RelativeLayout.CENTER_VERTICAL)
            params.rightMargin = padding * 2
            baseActionBar.addView(okView, params)

            // Stays disabled until updateOkButtonStatus sees the first selection.
            okView!!.setEnabled(false)
        }

        sortLabelView = findViewById<TextView>(R.id.sort_label)
        sortLabelView!!.setText(currentCataglory.name)
        sortArrowView = findViewById(R.id.arrow)

        val sort_view = findViewById<View>(R.id.sort_view)!!
        sort_view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Toggles the category popup, and the arrow's rotation follows whether it is open
                // or closed.
                if (filter!!.isShowing) {
                    filter!!.close()
                    sortArrowView!!.startAnimation(rotate0Animation)
                } else {
                    filter!!.show(currentCataglory, groupMemberCataglorys, v)
                    sortArrowView!!.startAnimation(rotate180Animation)
                }
            }
        })

        listView = findViewById<XListView>(R.id.list_view)
        // Load-more stays off until a response reports a further page.
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : extra.view.xlistview.XListView.IXListViewListener {
            // Resetting the cursor to 0 makes the next response replace the rows instead of
            // appending to them.
            override fun onRefresh() {
                startIndex = 0
                onLoadMore()
            }

            override fun onLoadMore() {
                getDataFromServer()
            }

        })
        listView!!.setAdapter(adapter)

        searchEdit = findViewById(R.id.search_edit)
        searchEdit!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The search box is hidden while the search screen is on top and shown again in
                // onActivityResult. Passing selectedDatas lets that screen see the current ticks.
                searchEdit!!.visibility = View.INVISIBLE
                startActivityForResult(Intent(this@GroupMemberActivity, SearchGroupMemberActivity::class.java)
                        .putExtra(SearchGroupMemberActivity.PARAM_GROUP_ID_INTEGER, groupId)
                        .putExtra(SearchGroupMemberActivity.PARAM_IS_SELECT_MODEL_BOOLEAN, isSelectModel)
                        .putExtra(SearchGroupMemberActivity.PARAM_LOCK_LIST, tempLockList)
                        .putExtra(SearchGroupMemberActivity.PARAM_RED_ID_INT, redId)
                        .putExtra(SearchGroupMemberActivity.PARAM_IS_SEND_RED_PACKET_BOOLEAN, isSendRedPacket)
                        .putExtra(SearchGroupMemberActivity.PARAM_IS_GROUP_MASTER_BOOLEAN, isGroupMaster)
                        .putExtra(SearchGroupMemberActivity.PARAM_ACTIVITY_FLAG_INT, 5)
                        .putExtra(SearchGroupMemberActivity.PARAM_IN_DOOR_INT, 1)
                        .putExtra(SearchGroupMemberActivity.PARAM_SELECTED_DATA_MAP, selectedDatas), START_TO_SEARCH_GROUP_MEMBER_REQUEST_CODE)
                overridePendingTransition(0, 0)
            }
        })
    }

    private fun getDataFromServer() {
        // A group id of 0 makes checkIntent return false, and here it means no request is sent at
        // all.
        if (groupId != 0) {
            val params = HashMap<String, String?>()
            params.put("groupId", "" + groupId)
            params.put("startIndex", "" + startIndex)
            params.put("sortId", currentCataglory.id.toString())

            // flag=1 is added only when picking red-packet recipients.
            if (isSelectModel) {
                params.put("flag", "1")
            }
            addRequest(Url.RED_PACKET_GROUP_MEMBER_LIST, params, GET_RED_GROUP_MEMBER_REQUEST_CODE)

            // Categories are fetched again with every first-page load.
            if (startIndex == 0) {
                getGroupMemberCatagloryFromServer()
            }
        }
    }

    private fun getGroupMemberCatagloryFromServer() {
        addRequest(Url.GROUP_MEMBER_CATEGLORY, null, GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE)
    }


    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_RED_GROUP_MEMBER_REQUEST_CODE) {
            // On the first page, refresh and load-more stop after a one-second delay; on later
            // pages load-more stops at once.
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
                // The title shows the total count from data.count, or 0 when it is missing.
                setTitle(getString(R.string.group_member_, data?.optInt("count", 0) ?: 0))

                val dataList = data?.optJSONArray("dataList") ?: JSONArray()
                if (startIndex == 0) {
                    datas.clear()
                }
                // An empty or missing dataList gives an empty range, so nothing is appended.
                for (i in 0..dataList.length() - 1) {
                    datas.add(GroupMemberModel(dataList.optJSONObject(i)))
                }
                // Example: nextStartIndex 20 turns load-more on, and the next request sends
                // startIndex 20 and appends. A value of -1, or a missing value read as 0, turns
                // paging off. A 0 would also make the next request count as a first page.
                startIndex = data?.optInt("nextStartIndex", 0) ?: 0
                if (startIndex == -1 || startIndex == 0) {
                    listView!!.setPullLoadEnable(false)
                } else {
                    listView!!.setPullLoadEnable(true)
                }
                adapter!!.notifyDataSetChanged()
            }
            // Called whether or not the request succeeded.
            listView!!.updateStatus()
        } else if (requestCode == GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val array = response.optJSONArray("data") ?: org.json.JSONArray()
                // Replaces the whole list only on success; a failed response keeps the previous
                // categories.
                groupMemberCataglorys.clear()
                for (i in 0..array.length() - 1) {
                    groupMemberCataglorys.add(GroupMemberCatagloryModel(array.optJSONObject(i)))
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (requestCode == START_TO_SEARCH_GROUP_MEMBER_REQUEST_CODE) {
            searchEdit!!.visibility = View.VISIBLE
            if (activityFlag == 5 && resultCode == 200 && data != null) {
                // A private packet's receiver picked in the search goes back to the caller as if
                // picked in this list.
                setResult(200, data)
                finish()
            } else if (isSelectModel) {
                // In select mode the search screen returns a single member, and it toggles that
                // member: it is removed if already ticked, otherwise added under its userId.
                val model = data?.getSerializableExtra(SearchGroupMemberActivity.RESULT_DATA_GROUPMEMBERMODEL) as? GroupMemberModel
                if(model!=null) {
                    if (selectedDatas.containsKey(model.userId))
                        selectedDatas.remove(model.userId)
                    else
                        selectedDatas.put(model.userId, model)
                    adapter!!.notifyDataSetChanged()
                    updateOkButtonStatus()
                }
            } else {
                //处理resultcode
                if (!isSelectModel && isSendRedPacket) {
                    if (resultCode == 200 && data != null) {
                        setResult(200, data)
                        finish()
                    }
                } else {
                    if (data?.getBooleanExtra(SearchGroupMemberActivity.RESULT_IS_DATA_CHANGED_BOOLEAN, false) ?: false) {
                        startIndex=0
                        getDataFromServer()
                    }
                }
            }
        } else
            if (requestCode == GroupMemberListAdapter.TO_PERSONAL_ACTIVITY_REQUEST_CODE) {
                // Coming back from a member's personal page always reloads the list from the first
                // page.
                startIndex=0
                getDataFromServer()
            }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver)
    }

    /**
     * If no one is logged in, this starts the login screen but still goes on reading the extras.
     * Locked members go into both tempLockList and lockList; a repeated userId appears twice in
     * the list but only once in the map, where the later entry wins. Returns true only when a
     * non-zero group id was given.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin)
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        isGroupMaster = intent?.getBooleanExtra(PARAM_IS_GROUP_MASTER_BOOLEAN, false) ?: false
        isSelectModel = intent?.getBooleanExtra(PARAM_IS_SELECT_MODEL_BOOLEAN, false) ?: false
        isSendRedPacket = intent?.getBooleanExtra(PARAM_IS_SEND_RED_PACKET_BOOLEAN, false) ?: false

        val list = intent?.getSerializableExtra(SearchGroupMemberActivity.PARAM_LOCK_LIST) as? MutableList<GroupMemberModel> ?: ArrayList()
        tempLockList.addAll(list)
        for (temp in list) {
            lockList.put(temp.userId, temp)
        }

        activityFlag = intent?.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0) ?: 0
        redId = intent?.getIntExtra(PARAM_RED_ID_INT, 0) ?: 0
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INT, 0) ?: 0
        amount = intent?.getDoubleExtra(PARAM_RED_ANOUNT_DOUBLE, 0.0) ?: 0.0

        return groupId != 0
    }
}
