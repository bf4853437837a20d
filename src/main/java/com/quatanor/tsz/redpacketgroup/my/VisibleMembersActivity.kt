/*
 * Lists the labels of a group and the member count for each, loaded from the server for the group
 * id and label ids passed in the intent. checkIntent accepts the launch only when both values are
 * present. onCreate then sets up the progress view and the adapter and starts the first load.
 * getDataFromServer fills the shared datas list and refreshes the adapter. A failed load can be
 * retried through the progress view's reload callback. Tapping a label name opens
 * GroupLabelMembersActivity for that label.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.view.TszProgress
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

class VisibleMembersActivity : BaseActivity() {
    private var progress: TszProgress? = null
    private var listView: ListView? = null
    private var adapter: BaseAdapter? = null
    private var groupId: Int = 0
    private var labelIds: String = ""
    /**
     * The adapter holds this same list object, so updates must change it in place (clear and add)
     * and then call notifyDataSetChanged. Assigning a new list would leave the adapter showing the
     * old one.
     */
    private val datas = mutableListOf<GroupLabelModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.visible_members)
        setContentView(R.layout.activity_visible_members)
        progress = findViewById<TszProgress>(R.id.progress)
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }
        })
        listView = findViewById<ListView>(R.id.list_view)
        adapter = VisibleMembersListAdapter(this, datas)
        listView!!.adapter = adapter
        progress!!.loading()
        getDataFromServer()
    }

    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        params["groupId"] = groupId.toString()
        params["labels"] = labelIds
        addRequest(Url.GET_GROUP_LABELS, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    datas.clear()
                    // A missing "data" array is read as empty, so a successful reply with no array
                    // clears the list and still reports success.
                    val dataJA = response.optJSONArray("data") ?: JSONArray()
                    for (i in 0 until dataJA.length()) {
                        datas.add(GroupLabelModel(dataJA.optJSONObject(i)))
                    }
                    adapter!!.notifyDataSetChanged()
                    progress!!.loadingSuccess()
                } else {
                    progress!!.loadingFailed()
                }
            }
        })
    }

    override fun checkIntent(intent: Intent): Boolean {
        // A missing extra falls back to 0, or to an empty string for the label ids, and either
        // value makes checkIntent reject the intent.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        labelIds = intent.getStringExtra(PARAM_LABEL_IDS_STRING) ?: ""
        return groupId != 0 && labelIds != ""
    }

    private class VisibleMembersListAdapter constructor(private val context: Context, private val datas: List<GroupLabelModel>) : BaseAdapter(), View.OnClickListener {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getItem(i: Int): Void? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            if (view == null) {
                view = inflater.inflate(R.layout.visible_members_list_item, null)
            }
            val holder = view!!.tag ?: ViewHolder(view)
            holder as ViewHolder
            val model = datas[i]
            // Fills the format string with the label name and its member count.
            holder.nameView.text = context.getString(R.string.visible_member_name_and_count, model.labelName, model.userNumber)
            // The tag carries the model to onClick, which passes it on to the members screen.
            holder.nameView.tag = model
            // The last row swaps the inner divider (line1) for the closing divider (line2).
            if (i == datas.size - 1) {
                holder.line1.visibility = View.GONE
                holder.line2.visibility = View.VISIBLE
            } else {
                holder.line1.visibility = View.VISIBLE
                holder.line2.visibility = View.GONE
            }
            return view
        }

        override fun onClick(v: View) {
            // The cast with as? sends null as the extra if the tag is not a GroupLabelModel.
            context.startActivity(Intent(context, GroupLabelMembersActivity::class.java).putExtra(GroupLabelMembersActivity.PARAM_GROUP_LABEL_MODEL, v.tag as? GroupLabelModel))
        }

        private inner class ViewHolder(convertView: View) {
            val nameView = convertView.findViewById<TextView>(R.id.name)
            val line1 = convertView.findViewById<View>(R.id.line1)
            val line2 = convertView.findViewById<View>(R.id.line2)
            init {
                // All rows share this one adapter as their click listener and are told apart only
                // by the view's tag.
                nameView.setOnClickListener(this@VisibleMembersListAdapter)
            }
        }
    }

    companion object {
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_LABEL_IDS_STRING = "labelIds"
    }
}
