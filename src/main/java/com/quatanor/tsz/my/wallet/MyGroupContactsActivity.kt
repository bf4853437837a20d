/*
 * Shows the members of one red packet group as an alphabetical list, with a header for search, new
 * members, labels and a category sort picker. onCreate inflates the layout, builds the adapter and
 * category filter, wires the header, then starts three requests: members, group info and
 * categories. All replies come back through onResponse, keyed by request code, and fill the shared
 * groupMembersDatas list, the new member count and the category list. Picking a category stores it
 * in currentCataglory and reloads members with its id as sortId. Returning from the new member
 * screen refetches group info so the count stays current.
 */
package com.quatanor.tsz.my.wallet

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.ContactsModel
import com.quatanor.tsz.model.GroupMemberCatagloryModel
import com.quatanor.tsz.model.RedPacketGroupInfoModel
import com.quatanor.tsz.redpacketgroup.ContactsActivity
import com.quatanor.tsz.redpacketgroup.ContactsListAdapter
import com.quatanor.tsz.redpacketgroup.SearchContactsActivity
import com.quatanor.tsz.redpacketgroup.member.GroupMemberCatagloryFilter
import com.quatanor.tsz.redpacketgroup.my.MyRedPacketGroupNewMemberActivity
import extra.view.LetterListView
import extra.view.xlistview.XListView
import java.io.Serializable
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

/**
 * The header views are found in initView and used by onResponse and the click handlers, so they
 * are non-null only after initView has run.
 */
class MyGroupContactsActivity : BaseActivity(), View.OnClickListener {

    private var sortLabelView: TextView? = null
    private var labelLayout: RelativeLayout? = null
    private var newMemberLayout: RelativeLayout? = null
    private var newMemberCount: TextView? = null
    private var searchEditView: TextView? = null
    private var lineView1: View? = null
    private var lineView3: View? = null
    private var lineView4: View? = null
    private var activityView: View? = null
    private var sortArrowView: View? = null
    private var headLayout: RelativeLayout? = null

    private var groupInfoModel: RedPacketGroupInfoModel? = null

    /**
     * This number is used only with startActivityForResult and onActivityResult. The member list
     * request also uses 1, but it is matched only in onResponse, so the two never meet.
     */
    private val START_NEW_MEMBER_ACTIVITY_REQUEST_CODE = 1

    private val GET_MY_RED_PACKET_INFO_REQUEST_CODE = 2
    private val GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE = 3

    private var contactsListLayout: View? = null
    private var listView: XListView? = null
    private var letterListView: LetterListView? = null
    private var tszProgress: ProgressBar? = null

    /**
     * Copied from the launch Intent in checkIntent and handed to ContactsListAdapter when initData
     * builds it.
     */
    private var isgRroupMaster = 0
    /**
     * Zero means no group; checkIntent and getDataFromServer both treat it as the signal to stop.
     * A successful group info reply overwrites it with the server's baseInfo.id.
     */
    private var groupId = 0
    private var door = 0

    private var loadDataSuccessCount = 0
    private var memberListAdapter: ContactsListAdapter? = null
    /**
     * This one list is shared by the adapter, the letter index scan and the search screen.
     * Clearing or filling it here changes what all three see.
     */
    private var groupMembersDatas = ArrayList<ContactsModel>()


    /**
     * Turns the sort arrow from 180 back to 0 degrees about its own centre in 200 ms. fillAfter
     * keeps the last frame, so the arrow stays at its final angle once the animation ends.
     */
    private var rotate0Animation: Animation = RotateAnimation(180f, 0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 200
        fillAfter = true
    }
    /**
     * The opposite turn, 0 to 180 degrees, played when the category popup opens.
     */
    private var rotate180Animation: Animation = RotateAnimation(0f, 180f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
        duration = 200
        fillAfter = true
    }

    private var filter: GroupMemberCatagloryFilter? = null

    /**
     * 当前分类
     */
    private var currentCataglory = GroupMemberCatagloryModel(null).apply {
        id = 0
    }.apply {
        name = TszApplication.getInstance().getString(R.string.sort_default)
    }

    private var groupMemberCataglorys: MutableList<GroupMemberCatagloryModel> = ArrayList()

    /**
     * Seeds the list with the default entry so the filter has something to show before the
     * category reply replaces the whole list.
     */
    init {
        groupMemberCataglorys.add(currentCataglory)
    }

    /**
     * Read from the Intent in checkIntent. Any value other than 0 hides the new member and label
     * rows when initView builds the header.
     */
    var activityFlag: Int = 0
        private set

    /**
     * The order matters. initData makes the adapter that initView attaches to the list, and the
     * requests go out only after the views their replies touch exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(getString(R.string.my_group_contacts1))
        activityView = LayoutInflater.from(this)
                .inflate(R.layout.activity_my_group_contacts, null)
        setContentView(activityView)
        initData()
        initView()
        getDataFromServer()
        getGroupInfoFromServer()
        getGroupMemberCatagloryFromServer()
    }

    /**
     * The adapter is built from isgRroupMaster, groupId, activityFlag and door as they are at this
     * moment, so those fields must be set before this runs.
     */
    private fun initData() {
        memberListAdapter = ContactsListAdapter(this, groupMembersDatas,
                isgRroupMaster, groupId, activityFlag, door)
        filter = GroupMemberCatagloryFilter(this).apply {
            setOnSelectedListener(object : GroupMemberCatagloryFilter.OnSelectedListener {
                // The arrow turns back for any outcome. Only a real choice, one that is not
                // CANCEL_CATAGLORY, updates the label and reloads the members.
                override fun onSelected(model: GroupMemberCatagloryModel) {
                    sortArrowView!!.startAnimation(rotate0Animation)
                    if (model != GroupMemberCatagloryFilter.CANCEL_CATAGLORY) {
                        currentCataglory = model
                        sortLabelView!!.text = currentCataglory.name
                        getDataFromServer()
                        // The list is emptied right away. A successful member reply clears it
                        // again before it refills.
                        groupMembersDatas.clear()
                        memberListAdapter!!.notifyDataSetChanged()
                    }
                }

            })
        }
    }

    private fun getGroupMemberCatagloryFromServer() {
        addRequest(Url.GROUP_MEMBER_CATEGLORY, null,
                GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE)
    }

    /**
     * Builds the header in code and adds it as a list header at the end. This puts the header at
     * position 0 ahead of the member rows.
     */
    private fun initView() {
        contactsListLayout = findViewById<View>(R.id.contacts_list_layout)
        listView = findViewById<View>(R.id.member_list) as XListView
        // Pull refresh and load more are both turned off just below, so in practice these
        // callbacks never run from gestures.
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                getDataFromServer()
            }

            override fun onLoadMore() {

            }

        })
        listView!!.setPullLoadEnable(false)
        listView!!.setPullRefreshEnable(false)
        letterListView = findViewById<View>(R.id.member_letter) as LetterListView
        tszProgress = findViewById<View>(R.id.progress) as ProgressBar
        val headLayout = LayoutInflater.from(this).inflate(
                R.layout.my_red_group_contacts_header_view, null)
        lineView1 = headLayout.findViewById<View>(R.id.line1)
        lineView3 = headLayout.findViewById<View>(R.id.line3)
        lineView4 = headLayout.findViewById<View>(R.id.line4)
        searchEditView = headLayout.findViewById<View>(R.id.search_edit) as TextView
        searchEditView!!.setOnClickListener(this)
        newMemberLayout = headLayout.findViewById<View>(R.id.new_member_layout) as RelativeLayout
        newMemberCount = headLayout.findViewById<View>(R.id.new_member_count) as TextView
        newMemberLayout!!.setOnClickListener(this)
        labelLayout = headLayout.findViewById<View>(R.id.label_layout) as RelativeLayout
        labelLayout!!.setOnClickListener(this)
        // With flag 0, as on the default launch, both rows show. Any other flag hides them.
        if (activityFlag != 0) {
            newMemberLayout!!.visibility = View.GONE
            labelLayout!!.visibility = View.GONE
        } else {
            newMemberLayout!!.visibility = View.VISIBLE
            labelLayout!!.visibility = View.VISIBLE
        }
        categoryLayout = headLayout.findViewById<View>(R.id.sort_view) as RelativeLayout
        categoryLayout!!.setOnClickListener(this)

        listView!!.adapter = memberListAdapter
        letterListView!!.setOnTouchingLetterChangedListener(object : LetterListView.OnTouchingLetterChangedListener {
            // Scans the whole list and keeps the first index whose pinyin equals the touched
            // letter. With no match, -1 stays and the list does not move.
            override fun onTouchingLetterChanged(pinyin: String) {
                var contactPosition = -1;
                for (i in 0 until groupMembersDatas.size) {
                    if (contactPosition == -1 && pinyin == groupMembersDatas[i].pinyin) {
                        contactPosition = i
                    }
                }
                if (contactPosition != -1) {
                    listView!!.setSelection(contactPosition + listView!!.headerViewsCount)
                }
            }
        })

        sortLabelView = headLayout.findViewById<View>(R.id.sort_label) as TextView
        sortLabelView!!.text = currentCataglory.name
        sortArrowView = headLayout.findViewById(R.id.arrow)
        // Sets a new listener on the same sort_view that categoryLayout already uses, which
        // replaces it. Tapping it toggles the popup and turns the arrow to match.
        headLayout.findViewById<View>(R.id.sort_view).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (filter!!.isShowing) {
                    filter!!.close()
                    sortArrowView!!.startAnimation(rotate0Animation)
                } else {
                    filter!!.show(
                            currentCataglory
                            , groupMemberCataglorys
                            , v
                    )
                    sortArrowView!!.startAnimation(rotate180Animation)
                }
            }

        })
        listView!!.addHeaderView(headLayout)
    }

    private var categoryLayout: RelativeLayout? = null

    /**
     * Reads every launch extra, using 0 when the Intent or an extra is missing. If groupId is
     * missing or 0, opens LoginActivity with isFromRelogin set to true and returns false.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        activityFlag = intent?.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0) ?: 0
        isgRroupMaster = intent?.getIntExtra(PARAM_ISGROUP_INT, 0) ?: 0
        groupId = intent?.getIntExtra(ContactsActivity.PARAM_GROUP_ID_INTEGER, 0) ?: 0
        door = intent?.getIntExtra(PARAM_IN_DOOR_INT, 0) ?: 0

        if (groupId == 0) {
            startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
        return groupId != 0
    }

    /**
     * Does nothing while groupId is 0. Each call asks for members from index 0 sorted by the
     * current category id, for example sortId 0 for the default. It also asks for the categories
     * again.
     */
    private fun getDataFromServer() {
        if (groupId != 0) {
            val params = HashMap<String, String>()
            params.put("groupId", groupId.toString())
            params.put("startIndex", "0")
            params.put("sortId", currentCataglory.id.toString())
            params.put("flag", (1).toString())
            addRequest(Url.RED_PACKET_GROUP_MEMBER_LIST, params,
                    GET_GROUP_MEMBER_REQUEST_CODE)
            getGroupMemberCatagloryFromServer()
        }
    }

    override fun onResponse(response: JSONObject?, requestCode: Int) {
        when (requestCode) {
            // A reply with success false is handled just like an empty list. The header rows and
            // the letter bar become invisible, and listView.updateStatus is called.
            GET_GROUP_MEMBER_REQUEST_CODE -> {
                // On success, shows the letter bar and header rows and keeps lineView4 invisible.
                // It then clears the list and hides the progress bar, whether or not members came
                // back.
                if (response!!.optBoolean("success", false)) {
                    letterListView!!.visibility = View.VISIBLE;
                    categoryLayout!!.visibility = View.VISIBLE;
                    labelLayout!!.visibility = if (activityFlag != 0) View.GONE else View.VISIBLE;
                    newMemberLayout!!.visibility = if (activityFlag != 0) View.GONE else View.VISIBLE;
                    searchEditView!!.visibility = View.VISIBLE;
                    lineView1!!.visibility = View.VISIBLE;
                    lineView3!!.visibility = View.VISIBLE;
                    lineView4!!.visibility = View.INVISIBLE;
                    groupMembersDatas.clear()
                    tszProgress!!.visibility = View.GONE
                    // A missing data object or dataList is treated as an empty array, so the reply
                    // takes the empty branch and does not throw.
                    val data = response.optJSONObject("data") ?: JSONObject()
                    val dataList = data.optJSONArray("dataList") ?: JSONArray()
                    if (dataList.length() > 0) {
                        // Each entry becomes a ContactsModel tagged with this screen's groupId.
                        // The list is sorted once after the loop, then the adapter is told.
                        for (i in 0..dataList.length() - 1) {
                            val model = ContactsModel(
                                    dataList.optJSONObject(i)
                            ).apply {
                                this.groupId = this@MyGroupContactsActivity.groupId
                            }
                            groupMembersDatas.add(model)
                        }
                        Collections.sort(groupMembersDatas);
                        memberListAdapter!!.notifyDataSetChanged()
                    } else {
                        memberListAdapter!!.notifyDataSetChanged()
                        listView!!.updateStatus()
                        letterListView!!.visibility = View.INVISIBLE;
                        categoryLayout!!.visibility = View.INVISIBLE
                        labelLayout!!.visibility = View.INVISIBLE
                        newMemberLayout!!.visibility = View.INVISIBLE
                        searchEditView!!.visibility = View.INVISIBLE
                        lineView1!!.visibility = View.INVISIBLE
                        lineView3!!.visibility = View.INVISIBLE
                        lineView4!!.visibility = View.INVISIBLE
                    }
                } else {
                    listView!!.updateStatus()
                    letterListView!!.visibility = View.INVISIBLE;
                    categoryLayout!!.visibility = View.INVISIBLE
                    labelLayout!!.visibility = View.INVISIBLE
                    newMemberLayout!!.visibility = View.INVISIBLE
                    searchEditView!!.visibility = View.INVISIBLE
                    lineView1!!.visibility = View.INVISIBLE
                    lineView3!!.visibility = View.INVISIBLE
                    lineView4!!.visibility = View.INVISIBLE
                }
            }

            GET_MY_RED_PACKET_INFO_REQUEST_CODE -> {
                if (response!!.optBoolean("success", false)) {
                    // Takes the group id from the server reply and fills the new member count. For
                    // example, 3 new members shows in color_main and 0 shows in color_dark_grey.
                    groupInfoModel = RedPacketGroupInfoModel(response.optJSONObject("data"))
                    groupId = groupInfoModel!!.baseInfo.id
                    newMemberCount!!.text = getString(R.string.new_member_count,
                            groupInfoModel!!.baseInfo.newMemberNumber)
                    if (groupInfoModel!!.baseInfo.newMemberNumber > 0) {
                        newMemberCount!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                    } else {
                        newMemberCount!!.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
                    }
                }
            }

            // A successful reply replaces every category, the default seed included. A failed
            // reply leaves the current list as it was.
            GET_GROUP_MEMBER_CATAGLORY_REQUEST_CODE -> {
                if (response!!.optBoolean("success", false)) {
                    val array = response.optJSONArray("data") ?: JSONArray()
                    groupMemberCataglorys.clear()
                    for (i in 0..array.length() - 1) {
                        groupMemberCataglorys.add(GroupMemberCatagloryModel(array.optJSONObject(i)))
                    }
                }
            }
        }

        // Called after each branch, so the base class also sees every reply whatever its request
        // code.
        super.onResponse(response, requestCode)
    }

    override fun onClick(view: View) {
        when (view.id) {
            // Sends the current member list to the search screen as a Serializable extra, with the
            // group master flag set to true every time, and fades between the screens.
            R.id.search_edit -> {
                startActivity(Intent(this,
                        SearchContactsActivity::class.java)
                        .putExtra(SearchContactsActivity.PARAM_SOURCE_DATAS_ARRAY_LIST,
                                groupMembersDatas as Serializable)
                        .putExtra(SearchContactsActivity.PARAM_IS_GROUP_MASTER_BOOLEAN, true)
                        .putExtra(SearchContactsActivity.PARAM_ACTIVITY_FLAG_INT, activityFlag)
                        .putExtra(SearchContactsActivity.PARAM_IN_DOOR_INT, door))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            R.id.new_member_layout -> {
                // Uses the group info model, which is null until the info reply has arrived. The
                // reply to this launch is handled in onActivityResult.
                startActivityForResult(Intent(this, MyRedPacketGroupNewMemberActivity::class.java)
                        .putExtra(MyRedPacketGroupNewMemberActivity.PARAM_RED_PACKET_INFO_MODEL,
                                groupInfoModel as Serializable?)
                        .putExtra(MyRedPacketGroupNewMemberActivity.PARAM_START_ACTIVITY_FLAG, 2)
                        .putExtra(MyRedPacketGroupNewMemberActivity.PARAM_GROUP_ID_INT,
                                groupId)
                        , START_NEW_MEMBER_ACTIVITY_REQUEST_CODE)
            }
            R.id.label_layout -> {
                startActivity(Intent(this, LabelListActivity::class.java)
                        .putExtra("groupId", groupId))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Whatever the result code, the group info is fetched again so the new member count
            // updates.
            START_NEW_MEMBER_ACTIVITY_REQUEST_CODE -> {
                getGroupInfoFromServer()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Skipped when the user is not logged in, which leaves the new member count unchanged. The
     * visitUserId value is the logged-in user's id.
     */
    private fun getGroupInfoFromServer() {
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params.put("visitUserId", TszApplication.getInstance().loginModel.id.toString() + "")
            params.put("groupId", groupId.toString())
            addRequest(Url.MY_RED_PACKET_GROUP_INFO_DETAIL, params, GET_MY_RED_PACKET_INFO_REQUEST_CODE)
        }
    }

    /**
     * The PARAM keys are the Intent extra names that checkIntent reads.
     */
    companion object {
        private val GET_GROUP_MEMBER_REQUEST_CODE = 1
        val PARAM_GROUP_ID_INTEGER = "groupId"
        val PARAM_ACTIVITY_FLAG_INT = "activityFlag"
        val PARAM_IN_DOOR_INT = "door"
        val PARAM_ISGROUP_INT = "isGroup"
    }
}
