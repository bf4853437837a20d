/*
 * Binds each RedPacketGroupModel to a group_list_item row showing its logo, member count and name,
 * and serves as the click listener for every row. Rows are recycled: a ViewHolder is built once
 * per inflated view, stored as its tag and reused. On each bind, the row's model is stored as the
 * tag of the content layout. onClick reads that model back, returns its id to GroupListActivity
 * with result 200 and finishes it, so the context must be a GroupListActivity.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat
import extra.view.RoundRectImageView

/**
 * 用来实现抽取红包界面 显示用户圈子列表的adapter
 */
class GroupListAdapter(private val context: Context, private val groupList: List<RedPacketGroupModel>) : BaseAdapter(), View.OnClickListener {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var innerConvertView: View? = convertView
        if (innerConvertView == null) {
            innerConvertView = LayoutInflater.from(context).inflate(R.layout.group_list_item, parent, false)
        }
        var holder: ViewHolder? = innerConvertView!!.tag as ViewHolder?
        if (holder == null) {
            holder = ViewHolder(innerConvertView)
        }
        val model = groupList[position]

        MediaUtil.displayImage(model.logoURl, holder!!.groupLogoView)
        // The _ren string resource formats countNumber into the count text.
        holder!!.personCountView.setText(context.getString(R.string._ren, model.countNumber))
        // brandContent is what appears as the group name, passed through formatNickName with 15 as
        // its second argument.
        holder!!.groupName.setText(TextFormat.formatNickName(model.brandContent, 15))
        // The tag is reset on every bind because a recycled row may now show a different model,
        // and onClick depends on it.
        holder!!.contentLayoutView.setTag(model)

        innerConvertView.setTag(holder)

        return innerConvertView
    }

    override fun getItem(position: Int): RedPacketGroupModel {
        return groupList[position]
    }

    /**
     * Every item reports id 0, so item ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return groupList.size
    }

    /**
     * If the clicked view's tag is not a RedPacketGroupModel, model is null and a null id is put
     * in the result.
     */
    override fun onClick(view: View?) {
        val model = view?.getTag() as? RedPacketGroupModel
        (context as GroupListActivity).setResult(200, Intent().putExtra(GroupListActivity.GET_RESULT_GROUP_ID_INTEGER, model?.id))
        (context as GroupListActivity).finish()
        (context as GroupListActivity).overridePendingTransition(R.anim.no_animation, R.anim.no_animation)
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated view. The class is inner
     * so it can register the enclosing adapter as listener.
     */
    private inner class ViewHolder constructor(view: View) {
        var groupLogoView: RoundRectImageView
        var personCountView: TextView
        var groupName: TextView
        var contentLayoutView: View

        init {
            groupLogoView = view.findViewById<RoundRectImageView>(R.id.red_packet_group_logo)
            personCountView = view.findViewById<TextView>(R.id.person_count)
            groupName = view.findViewById<TextView>(R.id.red_packet_group_name)
            contentLayoutView = view.findViewById(R.id.content_layout)
            // The listener is attached once when the holder is built. Every row shares this one
            // adapter and tells rows apart by their tag.
            contentLayoutView.setOnClickListener(this@GroupListAdapter)
        }
    }
}
