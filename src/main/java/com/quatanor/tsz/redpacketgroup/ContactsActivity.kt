/*
 * The address book: every member of the user's red packet groups (or of one group when a group id
 * is given), sorted by the pinyin of their names, with an A-Z index and a search box. The list
 * comes from one GET_ALL_RED_PACKET_GROUP_MEMBER request. A tap opens the member's profile when
 * the screen was opened from the group tab (activity flag 3) and a private chat otherwise.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.R
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.ContactsModel
import extra.view.LetterListView
import extra.view.xlistview.XListView
import java.io.Serializable
import java.util.Collections
import org.json.JSONObject

class ContactsActivity : BaseActivity() {

    private var listView: XListView? = null
    private var letterListView: LetterListView? = null
    private var adapter: ContactsListAdapter? = null

    /**
     * Shared by the adapter, the letter index and the search screen; refilled in place.
     */
    private val datas = ArrayList<ContactsModel>()

    /** 0 means all of the user's groups. */
    private var groupId = 0
    private var activityFlag = 0
    private var door = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle("通讯录")
        setContentView(R.layout.activity_contacts)
        initView()
        // Shows the refresh header and calls onRefresh, which sends the request.
        listView!!.loading()
    }

    private fun initView() {
        listView = findViewById<XListView>(R.id.member_list)
        listView!!.setPullLoadEnable(false)
        listView!!.setXListViewListener(object : XListView.IXListViewListener {
            override fun onRefresh() {
                getDataFromServer()
            }

            override fun onLoadMore() {
            }
        })
        // The adapter reads 5 and 7 in its group-id slot as display modes, so the real group id
        // is not passed there: each row carries its own group id. Mode 1 opens the profile.
        adapter = ContactsListAdapter(this, datas, if (activityFlag == 3) 1 else 0, 0, activityFlag, door)
        listView!!.adapter = adapter

        letterListView = findViewById<LetterListView>(R.id.member_letter)
        letterListView!!.setOnTouchingLetterChangedListener(object : LetterListView.OnTouchingLetterChangedListener {
            override fun onTouchingLetterChanged(pinyin: String) {
                val index = datas.indexOfFirst { it.pinyin == pinyin }
                if (index != -1) {
                    // The list has the pull-refresh header in front of the rows.
                    listView!!.setSelection(index + listView!!.headerViewsCount)
                }
            }
        })

        findViewById<View>(R.id.search_edit).setOnClickListener {
            startActivity(Intent(this, SearchContactsActivity::class.java)
                    .putExtra(SearchContactsActivity.PARAM_SOURCE_DATAS_ARRAY_LIST, datas as Serializable)
                    .putExtra(SearchContactsActivity.PARAM_IS_GROUP_MASTER_BOOLEAN, false)
                    .putExtra(SearchContactsActivity.PARAM_ACTIVITY_FLAG_INT, activityFlag)
                    .putExtra(SearchContactsActivity.PARAM_IN_DOOR_INT, door))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun getDataFromServer() {
        if (!TszApplication.getInstance().isLogin) {
            return
        }
        val params = HashMap<String, String>()
        params.put("groupId", groupId.toString())
        addRequest(Url.GET_ALL_RED_PACKET_GROUP_MEMBER, params, GET_ALL_MEMBER_REQUEST_CODE)
    }

    override fun onResponse(response: JSONObject?, requestCode: Int) {
        if (requestCode == GET_ALL_MEMBER_REQUEST_CODE) {
            listView!!.stopRefresh()
            if (response != null && response.optBoolean("success", false)) {
                datas.clear()
                val array = response.optJSONArray("data")
                if (array != null) {
                    for (i in 0 until array.length()) {
                        datas.add(ContactsModel(array.optJSONObject(i)))
                    }
                }
                // Rows of one letter must be adjacent for the adapter's letter headers.
                Collections.sort(datas)
                adapter!!.notifyDataSetChanged()
            }
            letterListView!!.visibility = if (datas.isEmpty()) View.INVISIBLE else View.VISIBLE
            listView!!.updateStatus()
        }
        super.onResponse(response, requestCode)
    }

    /**
     * The address book belongs to a logged-in user; a guest is sent to the login screen instead.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        groupId = intent?.getIntExtra(PARAM_GROUP_ID_INTEGER, 0) ?: 0
        activityFlag = intent?.getIntExtra(PARAM_ACTIVITY_FLAG, 0) ?: 0
        door = intent?.getIntExtra(PARAM_IN_DOOR_INT, 0) ?: 0
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
            return false
        }
        return true
    }

    companion object {
        private const val GET_ALL_MEMBER_REQUEST_CODE = 1
        val PARAM_GROUP_ID_INTEGER = "groupId"
        val PARAM_ACTIVITY_FLAG = "activityFlag"
        val PARAM_IN_DOOR_INT = "door"
    }
}
