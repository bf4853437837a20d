/*
 * Shows red packet groups from a search as rows with a logo and a name, colours part of each name,
 * and opens a chat screen when a row is tapped. getView keeps a ViewHolder in the row's tag and
 * puts the RedPacketGroupModel in contentLayout's tag, which onClick reads back. The coloured span
 * covers the first match of kwd in the formatted name. If there is no match, it covers a trailing
 * "...", and if neither is present the name is shown plain. The last row shows a different divider
 * from the other rows.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatNoMessageActivty
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import java.io.Serializable

class SearchMyFightRedPacketGroupListAdapter(private val context: Context, private val datas: List<RedPacketGroupModel>) : BaseAdapter(), View.OnClickListener {
    private val inflater: LayoutInflater
    private var kwd: String
    private val highlightColor: Int

    init {
        this.kwd = ""
        this.inflater = LayoutInflater.from(context)
        setKwd("")
        // The highlight colour is parsed once here, not on every bind.
        highlightColor = Color.parseColor("#2BA245")
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_my_fight_red_packet_group_list_item, null)
        }
        var vh: ViewHolder? = convertView!!.getTag() as ViewHolder?
        if (vh == null) {
            vh = ViewHolder(convertView)
        }
        val model = datas.get(position)
        vh.contentLayout.setTag(model)
        MediaUtil.displayImage(model.logoURl, vh.logoView)
        var name = model.brandContent
        // The name is formatted with a limit of 15 before searching, so the match positions refer
        // to the formatted text and not to brandContent.
        name = TextFormat.formatNickName(name, 15)
        // Example: with name "xabc" and kwd "ab", the start is 1 and the end is 3, so "ab" is
        // coloured.
        var highlightStartIndex = name.indexOf(kwd)
        var highlightEndIndex = highlightStartIndex + kwd.length
        if (highlightStartIndex == -1) {
            // Fallback when kwd is not found: the last "..." is coloured, and the end is 3 past
            // its start to cover the three dots. If this also returns -1, the name is set without
            // a span.
            highlightStartIndex = name.lastIndexOf("...")
            highlightEndIndex = highlightStartIndex + 3
        }
        if (highlightStartIndex != -1) {
            val ss = SpannableString(name)
            val span = ForegroundColorSpan(highlightColor)
            ss.setSpan(span, highlightStartIndex, highlightEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            vh.nameView.setText(ss)
        } else {
            vh.nameView.setText(name)
        }
        // Both dividers are set on every bind because a reused row may have been the last row
        // before. The final position shows line2 instead of line1.
        if (position == datas.size - 1) {
            vh.line1.setVisibility(View.GONE)
            vh.line2.setVisibility(View.VISIBLE)
        } else {
            vh.line1.setVisibility(View.VISIBLE)
            vh.line2.setVisibility(View.GONE)
        }
        convertView.setTag(vh)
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
     * This setter is private and is only called from init.
     */
    private fun setKwd(kwd: String) {
        this.kwd = kwd
    }

    override fun onClick(v: View?) {
        val model = v?.getTag()
        // A group with isSendRed equal to 0 opens the no-message screen with its batchId and
        // userId. Any other value goes to the else branch. So does a tag that is not a
        // RedPacketGroupModel, because the safe cast then yields null.
        if ((model as? RedPacketGroupModel)?.isSendRed == 0) {
            context.startActivity(Intent(context, ReceiveRedChatNoMessageActivty::class.java)
                    .putExtra(AbstractRedPacketDetailActivity.PARAM_RED_POOL_ID_INTEGER, (model as? RedPacketGroupModel)?.batchId as Serializable?)
                    .putExtra("userId", (model as? RedPacketGroupModel)?.userId as Serializable?))
        } else {
            // This branch passes the whole model as one Serializable extra under
            // "redPacketGroupModel".
            context.startActivity(Intent(context, ReceiveRedChatActivity::class.java).putExtra("redPacketGroupModel", v?.getTag() as? RedPacketGroupModel as Serializable?))
        }
    }

    /**
     * Looks up the row's child views once per inflated view and makes the adapter the click
     * listener of contentLayout.
     */
    private inner class ViewHolder internal constructor(convertView: View) {

        internal val contentLayout: View
        internal val logoView: ImageView
        internal val nameView: TextView
        internal val line1: View
        internal val line2: View

        init {
            contentLayout = convertView.findViewById(R.id.content_layout)
            logoView = convertView.findViewById(R.id.logo)
            nameView = convertView.findViewById(R.id.name)
            line1 = convertView.findViewById(R.id.line1)
            line2 = convertView.findViewById(R.id.line2)
            contentLayout.setOnClickListener(this@SearchMyFightRedPacketGroupListAdapter)
        }
    }
}
