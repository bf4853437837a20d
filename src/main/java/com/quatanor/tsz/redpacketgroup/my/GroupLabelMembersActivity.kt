/*
 * Lists the members of one group label, fetched from the server, and opens a member's personal
 * page on tap. checkIntent takes a GroupLabelModel from the intent and rejects the intent when the
 * model's id or groupId is 0. onCreate uses that model for the title and the request parameters,
 * so checkIntent must run first. The activity and the adapter share one ArrayList: a successful
 * response clears and refills it, then notifies the adapter. The progress view shows loading,
 * success or failure, and its reload callback repeats the request.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.GroupMemberModel
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgress

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class GroupLabelMembersActivity : BaseActivity() {

    private var listView: ListView? = null
    private var adapter: BaseAdapter? = null
    private var progress: TszProgress? = null

    /**
     * Starts as an empty model and is replaced in checkIntent; the label name and user count in
     * the title come from it.
     */
    private var groupLabelModel = GroupLabelModel(null)
    /**
     * The adapter receives this same list instance, so the list is changed in place and never
     * reassigned.
     */
    private val datas = ArrayList<GroupMemberModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.visible_member_name_and_count, groupLabelModel.labelName, groupLabelModel.userNumber)
        setContentView(R.layout.activity_group_label_members)

        progress = findViewById<TszProgress>(R.id.progress)
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }
        })

        listView = findViewById<ListView>(R.id.list_view)
        adapter = GroupLabelMembersListAdapter(this, datas)
        listView!!.adapter= adapter

        progress!!.loading()
        getDataFromServer()
    }

    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("groupId", groupLabelModel.groupId.toString())
        params.put("groupLabel", groupLabelModel.id.toString())


        addRequest(Url.GAT_GROUP_TAG_ALL_MEMBER, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                // A missing success field counts as false; this shows the failure state and leaves
                // the previous rows in place.
                val success = response.optBoolean("success", false)

                if (success) {
                    datas.clear()
                    // A missing data array is treated as empty, so a successful reply with no data
                    // clears the list and still reports success.
                    val data = response.optJSONArray("data") ?: JSONArray()
                    // With three entries the indices are 0, 1 and 2; with none, the range is
                    // empty.
                    for (i in 0..data.length() - 1) {
                        datas.add(GroupMemberModel(data.optJSONObject(i)))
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
        groupLabelModel = intent.getSerializableExtra(PARAM_GROUP_LABEL_MODEL) as? GroupLabelModel ?: GroupLabelModel(null)

        // An id or groupId of 0 rejects the intent, and this includes a missing extra or one that
        // is not a GroupLabelModel.
        if (groupLabelModel.id == 0 || groupLabelModel.groupId == 0) return false

        return true
    }

    private class GroupLabelMembersListAdapter(
            private val context: Context,
            private val datas: List<GroupMemberModel>) : BaseAdapter(), View.OnClickListener {

        private val inflater = LayoutInflater.from(context)


        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: inflater.inflate(R.layout.group_member_list_item, null)
            // The tag of a recycled convertView serves as the holder when it has one; otherwise a
            // new ViewHolder looks up the row's views.
            val holder: ViewHolder = (convertView?.tag ?: ViewHolder(view)) as ViewHolder

            val model = datas[position]

            MediaUtil.displayImage(model.headPic, holder.thumbView)
            holder.nickNameView.text = TextFormat.formatNickName(model.nickName, 20)
            // The model is kept on the content layout so that the shared onClick can tell which
            // member was tapped.
            holder.contentLayout.tag = model

            // The last row shows line2 instead of line1. With three rows, position 2 gets line2
            // and positions 0 and 1 get line1.
            if (position == datas.size - 1) {
                holder.line1.visibility = View.GONE
                holder.line2.visibility = View.VISIBLE
            } else {
                holder.line1.visibility = View.VISIBLE
                holder.line2.visibility = View.GONE
            }

            return view
        }

        /**
         * getItem and getItemId return fixed values; rows are read straight from datas.
         */
        override fun getItem(position: Int) = null

        override fun getItemId(position: Int) = 0L

        override fun getCount() = datas.size

        override fun onClick(v: View) {
            val model = v.tag as GroupMemberModel
            // Opens the member's personal page with the member's user id and nickname, and sets
            // groupmaster to true.
            context.startActivity(Intent(context, PersonalActivity::class.java)
                    .putExtra("personalId", model.userId)
                    .putExtra("personalName", model.nickName)
                    .putExtra("groupmaster", true))
        }

        private inner class ViewHolder(convertView: View) {
            val contentLayout: View
            val thumbView: ImageView
            val nickNameView: TextView
            val line1: View
            val line2: View

            init {
                // The check box in the row layout is hidden here, and every content layout uses
                // the adapter as its click listener.
                convertView.findViewById<View>(R.id.check_box).visibility = View.GONE

                contentLayout = convertView.findViewById(R.id.content_layout)
                contentLayout.setOnClickListener(this@GroupLabelMembersListAdapter)

                thumbView = convertView.findViewById<ImageView>(R.id.thumb)
                nickNameView = convertView.findViewById<TextView>(R.id.nick_name)

                line1 = convertView.findViewById(R.id.line1)
                line2 = convertView.findViewById(R.id.line2)
            }
        }
    }

    companion object {
        const val PARAM_GROUP_LABEL_MODEL = "groupLabelModel"
    }
}
