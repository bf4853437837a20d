/*
 * Binds a group's blacklisted members to list rows and handles taps on them. getView fills each
 * recycled row through a ViewHolder, colors the part of the nickname that matches kwd, and tags
 * the row's content area and remove button with the member model. onClick reads that tag back. The
 * content area opens the member's personal page. The remove button asks for confirmation, sends
 * the un-blacklist request, then drops the member from datas, refreshes the list and broadcasts
 * ACTION_REFRESH_BLACK_LIST. datas is the caller's own list and must support removal.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupMemberModel
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import java.util.HashMap

import org.json.JSONObject

class BlackListMemberListAdapter(val context: Context, val datas: List<GroupMemberModel>, val groupId: Int) : BaseAdapter() , View.OnClickListener{
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Keyword whose first occurrence in a nickname gets the highlight color; it stays empty unless
     * set through setKwd.
     */
    private var kwd = ""
    private val highlightColor = Color.parseColor("#2BA245")

    init {
        setKwd(kwd)
    }

    override fun getCount(): Int {
        return datas.size
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup?): View? {
        var view = view
        view = view ?: inflater.inflate(R.layout.black_list_member_list_item, null)
        // A recycled row already holds its ViewHolder as its tag, stored at the end of this
        // method, so view lookups and listener setup happen once per row view.
        var viewHolder: ViewHolder? = view!!.tag as ViewHolder?
        viewHolder = viewHolder ?: ViewHolder(view)
        val model = datas[i]
        MediaUtil.displayImage(model.headPic, viewHolder.thumbView)
        val name = TextFormat.formatNickName(model.nickName, 20)
        // The keyword's first match is colored; with no match, the last "..." in the formatted
        // name is colored instead. For example, kwd "li" in "Alice" colors indices 1 to 3, and an
        // empty kwd matches at index 0, which gives an empty span.
        var index = name.indexOf(kwd)
        var end = index + kwd.length
        if (index == -1) {
            index = name.lastIndexOf("...")
            end = index + 3
        }
        if (index != -1) {
            val builder = SpannableString(name)
            builder.setSpan(ForegroundColorSpan(highlightColor), index, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            viewHolder.nickNameView.text = builder
        } else {
            viewHolder.nickNameView.text = name
        }
        // Both clickable views carry the row's model so onClick can tell which member was tapped.
        viewHolder.contentLayout.tag = model
        viewHolder.removeView.tag = model
        // Only the last row shows line2. Both lines are set every time because a recycled view may
        // keep another row's visibility.
        if (i == datas.size - 1) {
            viewHolder.line1.visibility = View.GONE
            viewHolder.line2.visibility = View.VISIBLE
        } else {
            viewHolder.line2.visibility = View.GONE
            viewHolder.line1.visibility = View.VISIBLE
        }
        view.tag = viewHolder
        return view
    }

    private fun setKwd(kwd: String) {
        this.kwd = kwd
    }

    override fun onClick(view: View) {
        // The tag is the model set in getView; it is null for a view that was never tagged.
        val model = view.tag as? GroupMemberModel
        when (view.id) {
            R.id.content_layout -> // 去个人信息页
                (context as RootActivity).startActivityForResult(Intent(context, PersonalActivity::class.java).putExtra("personalId", model?.userId)
                        .putExtra("personalName", model?.nickName)
                        .putExtra("groupmaster", true), 4660)
            R.id.remove -> LollipopDialog.Builder(context)
                    .setContent(R.string.hint_black_list_out)
                    .setTitle(R.string.warmprompt)
                    .setCancelable(true).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                val params = HashMap<String, String>()
                                params.put("userId", (model?.userId ?: "").toString())
                                params.put("groupId", groupId.toString() + "")
                                // isBlack 0 together with this user and group asks the server to
                                // take the member off the group's blacklist.
                                params.put("isBlack", 0.toString() + "")
                                (context as RootActivity)
                                        .addRequest(Url.ADD_OR_REMOVE_BLACK_LIST, params, 0, object : RequestQueue.OnResponseListener {
                                            override fun onResponse(response: JSONObject, requestCode: Int) {
                                                if (response.optBoolean("success", false)) {
                                                    (datas as MutableCollection<GroupMemberModel?>).remove(model)
                                                    notifyDataSetChanged()
                                                    this@BlackListMemberListAdapter.context.sendBroadcast(Intent(ACTION_REFRESH_BLACK_LIST))
                                                }

                                            }
                                        })
                            }
                        }
                    }).build().show()
            else -> {
            }
        }
    }

    /**
     * Caches a row's child views and registers the adapter as click listener for the content area
     * and remove button, so one onClick serves every row.
     */
    private inner class ViewHolder(convertView: View) {
        val contentLayout: View
        val thumbView: ImageView
        val nickNameView: TextView
        val line1: View
        val line2: View
        val removeView : View
        init {
            contentLayout = convertView.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@BlackListMemberListAdapter)
            thumbView = convertView.findViewById<ImageView>(R.id.thumb)
            nickNameView = convertView.findViewById<TextView>(R.id.nick_name)
            line1 = convertView.findViewById(R.id.line1)
            line2 = convertView.findViewById(R.id.line2)
            removeView = convertView.findViewById(R.id.remove)
            removeView.setOnClickListener(this@BlackListMemberListAdapter)
        }
    }

    companion object {
        const val ACTION_REFRESH_BLACK_LIST = "com.quatanor.tsz.action/actionRefreshBlackList"
    }
}
