/*
 * Searches a contact list passed in by intent, filtering on each keystroke. checkIntent copies the
 * source list and flags from the intent. onCreate builds the list adapter over the datas list.
 * onTextChanged refills that same list instance from sourceDatas and notifies the adapter.
 * Cancelling finishes the screen with a fade transition.
 */
package com.quatanor.tsz.redpacketgroup

import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.ContactsModel

import java.util.ArrayList

class SearchContactsActivity : RootActivity(), TextWatcher {

    private var isGroupMaster: Boolean = false
    private var adapter: BaseAdapter? = null
    private var listView: ListView? = null
    /**
     * Holds every contact from the intent; filtering reads it but never changes it.
     */
    private var sourceDatas: MutableList<ContactsModel> = ArrayList()
    /**
     * The adapter keeps this exact list, so it must be cleared and refilled in place, never
     * reassigned, or the adapter would stop seeing results.
     */
    private var datas: MutableList<ContactsModel> = ArrayList()
    private var noDataLayout: View? = null
    private var searchEdit: EditText? = null

    private var activityFlag: Int = 0
    private var door: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_contacts)
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            setupStatusBarColorView()
        }

        findViewById<View>(R.id.cancel).setOnClickListener { finish() }

        searchEdit = findViewById<EditText>(R.id.search_edit)
        searchEdit!!.addTextChangedListener(this)

        listView = findViewById<ListView>(R.id.list_view)
        // Receives isGroupMaster, activityFlag and door with whatever values the fields hold when
        // this line runs.
        adapter = SearchContactsListAdapter(this, datas, isGroupMaster, activityFlag, door)
        listView!!.adapter = adapter
        noDataLayout = findViewById(R.id.no_data_layout)

    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        datas.clear()
        // An empty query leaves datas empty and hides the no-data view, so the list shows nothing
        // until something is typed.
        if ("" != s.toString()) {
            for (model in sourceDatas) {
                val nickName = model.nickName
                // The match is a case-sensitive substring test: typing "an" keeps "Joan" but not
                // "Anne".
                if (nickName.contains(s!!, false)) {
                    datas.add(model)
                }
            }
            if (datas.size == 0) {
                noDataLayout!!.visibility = View.VISIBLE
            } else {
                noDataLayout!!.visibility = View.GONE
            }
        } else {
            noDataLayout!!.visibility = View.GONE
        }
        // Runs on every change, including a cleared query, so the list always matches the current
        // filter.
        adapter!!.notifyDataSetChanged()

    }


    override fun checkIntent(intent: Intent): Boolean {
        // A missing or non-list extra falls back to an empty list, and the other extras default to
        // false and 0.
        val datas = intent.getSerializableExtra(PARAM_SOURCE_DATAS_ARRAY_LIST) as? ArrayList<ContactsModel>
        this.sourceDatas.addAll(datas ?: ArrayList())
        isGroupMaster = intent.getBooleanExtra(PARAM_IS_GROUP_MASTER_BOOLEAN, false)
        activityFlag = intent.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0)
        door = intent.getIntExtra(PARAM_IN_DOOR_INT, 0)
        // Always accepts the intent, whatever extras are present.
        return true
    }

    override fun finish() {
        super.finish()
        // Replaces the default exit animation with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setupStatusBarColorView() {
        val statusBarColorView = View(this)
        statusBarColorView.setBackgroundResource(R.color.color_main)
        // -1 is MATCH_PARENT, so the coloured strip spans the full width at the application's
        // status bar height.
        val params = ViewGroup.LayoutParams(-1, TszApplication.getInstance().statusBarHeight)
        val view = findViewById<ViewGroup>(android.R.id.content)
        view.addView(statusBarColorView, params)
    }

    companion object {
        @JvmField
        val PARAM_SOURCE_DATAS_ARRAY_LIST = "sourceDatas"
        @JvmField
        val PARAM_IS_GROUP_MASTER_BOOLEAN = "isGroupMaster"
        @JvmField
        val PARAM_ACTIVITY_FLAG_INT = "activityFlag"
        @JvmField
        val PARAM_IN_DOOR_INT = "door"
    }
}
