/*
 * Turns a list of group members into item views, each showing the member's head picture and
 * nickname in a square thumbnail sized from the screen width. getView binds a ViewHolder, records
 * the member on it and stores it as the view's tag. The holder registers this adapter as the
 * item's click listener, so onClick reads the tag back and passes that member to the hosting
 * activity's personal home page.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.model.RedPacketGroupInfoModel
import com.quatanor.tsz.util.MediaUtil

class MyRedPacketGroupUserListAdapter(private val context: Context, private val datas: List<RedPacketGroupInfoModel.UserInfoModel>) : BaseAdapter(), View.OnClickListener {

    private val inflater: LayoutInflater
    private val params: LinearLayout.LayoutParams

    init {
        inflater = LayoutInflater.from(context)
        val displayMetrics = context.resources.displayMetrics
        // Four thumbnails per row, with eight large margins taken out of the screen width, using
        // integer division; e.g. width 1080 and margin 24 give (1080 - 192) / 4 = 222 pixels
        // square.
        val width = (displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.margin_large_size) * (4 + 4)) / 4
        params = LinearLayout.LayoutParams(width, width)
    }

    override fun getView(position: Int, recycledView: View?, parent: ViewGroup?): View? {
        var convertView = recycledView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_send_red_packet_group_user_list_item, null)
        }
        // A freshly inflated view has no tag, so a new holder is built, which also attaches the
        // click listener once per view.
        var viewHolder: ViewHolder? = convertView?.getTag() as ViewHolder?
        if (viewHolder == null) {
            viewHolder = ViewHolder(convertView!!)
        }
        val data = datas[position]
        MediaUtil.displayImage(data.headPic, viewHolder.thumbVew)
        viewHolder.nickNameView.text = data.nickName
        viewHolder.data = data
        convertView!!.tag = viewHolder

        return convertView
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    /**
     * The context must be a MyRedPacketGroupInfoActivity or the cast throws; getView sets the tag
     * before the view can be clicked.
     */
    override fun onClick(v: View) {
        val viewHolder = v.tag as ViewHolder
        (context as MyRedPacketGroupInfoActivity).toPersonalHomePageActivity(viewHolder.data!!)
    }

    private inner class ViewHolder(convertView: View) {
        val thumbVew: ImageView
        val nickNameView: TextView
        var data: RedPacketGroupInfoModel.UserInfoModel? = null

        init {
            thumbVew = convertView.findViewById<View>(R.id.thumb) as ImageView
            thumbVew.layoutParams = params
            nickNameView = convertView.findViewById<View>(R.id.nick_name) as TextView
            convertView.setOnClickListener(this@MyRedPacketGroupUserListAdapter)
        }
    }
}
