/*
 * Binds a list of sent red-packet records to ListView rows, one row per SentRedPacketMonitorModel
 * in datas. getView reuses a recycled row when it gets one and keeps that row's ViewHolder in the
 * view's tag, so findViewById runs only when a row is first inflated. The rank number, crown and
 * divider all depend on the row's index in datas, so the list must already be in display order.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.model.SentRedPacketMonitorModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

class SentRedPacketMonitorListAdapter(
    private val context: Context,
    private val datas: MutableList<SentRedPacketMonitorModel>
) : BaseAdapter() {

    private val inflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val view = convertView ?: inflater.inflate(R.layout.sent_red_packet_monitor_list_item, null)
        // A freshly inflated view has no tag yet, so a new holder is built here; a recycled view
        // brings back the holder stored at the end of this method.
        val holder: ViewHolder = (view.tag ?: ViewHolder(view)) as ViewHolder
        val data = datas[position]
        // Positions are zero-based, so row 0 shows "1.".
        holder.positionView.text = "${position + 1}."
        MediaUtil.displayImage(data.headPic, holder.thumbView)
        holder.nickNameView.text = TextFormat.formatNickName(data.nickname)
        holder.amountView.text = context.getString(R.string._yuan, data.redAmount)
        // The first entry is the best-luck one
        if (position == 0) {
            holder.crownView.visibility = View.VISIBLE
            holder.bestLuckView.visibility = View.VISIBLE
        } else {
            // Both branches set visibility because a recycled row may still show the crown from an
            // earlier position.
            holder.crownView.visibility = View.GONE
            holder.bestLuckView.visibility = View.GONE
        }
        // The share-reward mark shows only when redType equals 1; any other value hides it.
        if (data.redType == 1) {
            holder.shareRewardView.visibility = View.VISIBLE
        } else {
            holder.shareRewardView.visibility = View.GONE
        }

        // Only the last row swaps line1 for line2: with three entries, rows 0 and 1 show line1 and
        // row 2 shows line2.
        if (position == datas.size - 1) {
            holder.line1.visibility = View.GONE
            holder.line2.visibility = View.VISIBLE
        } else {
            holder.line1.visibility = View.VISIBLE
            holder.line2.visibility = View.GONE
        }
        view.tag = holder
        return view
    }

    /**
     * Returns no item, and getItemId below always returns 0, so rows are read from datas by
     * position only.
     */
    override fun getItem(position: Int): Nothing? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    private inner class ViewHolder(convertView: View) {
        val crownView: View =
                convertView.findViewById(R.id.crown)
        val positionView: TextView =
                convertView.findViewById<TextView>(R.id.position)
        val thumbView: ImageView =
                convertView.findViewById<ImageView>(R.id.thumb)
        val nickNameView: TextView =
                convertView.findViewById<TextView>(R.id.nick_name)
        val amountView: TextView =
                convertView.findViewById<TextView>(R.id.amount)
        val bestLuckView: View =
                convertView.findViewById(R.id.best_luck)
        val shareRewardView: View =
                convertView.findViewById(R.id.share_reward)

        val line1: View =
                convertView.findViewById(R.id.line1)
        val line2: View =
                convertView.findViewById(R.id.line2)
    }
}
