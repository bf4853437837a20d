/*
 * Shows red-packet groups as one list split into three consecutive sections, choosing the section
 * for each position from two boundary indices fixed at construction. getItemViewType maps a
 * position to section 0, 1 or 2. getView then inflates that section's row layout, fills a cached
 * ViewHolder from datas[position] and tags the clickable content area with the model. onClick
 * reads that model back from the tag and opens one of two chat screens depending on isSendRed.
 * Positions index datas directly, so header rows also occupy entries in datas.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Context
import android.content.Intent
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

/**
 * myRedPacketEndIndex is the last position of the first section, and myWaiterRedPacketEndIndex
 * sets where the second section ends; both are private vals, so changing section sizes means
 * building a new adapter.
 */
class RedPacketGroupListAdapter(private val cotext: Context, private val datas: List<RedPacketGroupModel>,
                                private val myRedPacketEndIndex: Int, private val myWaiterRedPacketEndIndex: Int) : BaseAdapter(), View.OnClickListener {

    private var userId: Int? = 0
    /**
     * Built once in init from the adapter's context and reused for every row inflation.
     */
    private val inflater: LayoutInflater

    constructor(cotext: Context, datas: List<RedPacketGroupModel>,
                myRedPacketEndIndex: Int, myWaiterRedPacketEndIndex: Int, userId: Int) : this(cotext, datas, myRedPacketEndIndex, myWaiterRedPacketEndIndex)

    init {
        this.inflater = LayoutInflater.from(cotext)
    }

    /**
     * Must stay 3 because getItemViewType only returns 0, 1 or 2; ListView keeps a recycling pool
     * per type, so a non-null convertView always comes from a row of the same type.
     */
    override fun getViewTypeCount(): Int {
        return 3
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with myRedPacketEndIndex 3 and myWaiterRedPacketEndIndex 2, positions 0 to 3
        // give type 0, positions 4 to 6 give type 1, and position 7 onward gives type 2.
        if (position >= 0 && position <= myRedPacketEndIndex) {
            return 0
        } else if (position >= myRedPacketEndIndex + 1 && position <= myRedPacketEndIndex + myWaiterRedPacketEndIndex + 1) {
            return 1
        } else {
            return 2
        }
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val type = getItemViewType(position)
        var view: View? = convertView
        when (type) {
            0 -> {
                // Position 0 is the first section's header: it only inflates the label layout and
                // binds no model or holder.
                if (position === 0) {
                    if (view == null || view.tag != null) {
                        view = inflater.inflate(R.layout.red_packet_list_type_item, null)
                    }
                } else {
                    if (view == null || view.tag == null) {
                        view = inflater.inflate(R.layout.my_red_packet_group_list_item, null)
                    }
                    // A recycled row already carries its holder in the tag, so the findViewById
                    // lookups run only for a freshly inflated view.
                    var holder: ViewHolder? = view!!.tag as ViewHolder?
                    if (holder == null) {
                        holder = ViewHolder(view)
                    }
                    val model = datas[position]
                    // The model is stored on the clickable area so onClick can recover which group
                    // was tapped without knowing the position.
                    holder!!.contentLayout.tag = model
                    MediaUtil.displayImage(model.logoURl, holder.logoView)
                    holder!!.nameView.text = TextFormat.formatNickName(model.brandContent, 15)
                    // The member count is passed as the format argument of the _ren string
                    // resource.
                    holder!!.countView.text = cotext.getString(R.string._ren, model.countNumber)
                    // The new-item marker shows when either isRed or isRead is positive, and is
                    // hidden otherwise so a recycled row does not keep a stale marker.
                    if (model.isRed > 0 || model.isRead > 0) {
                        holder!!.hasNewView.visibility = View.VISIBLE
                    } else {
                        holder!!.hasNewView.visibility = View.GONE
                    }
                    // Only the very last entry of datas swaps line1 for line2; both branches set
                    // both lines because recycled rows keep their previous visibility.
                    if (position === datas.size - 1) {
                        holder!!.line1.visibility = View.GONE
                        holder!!.line2.visibility = View.VISIBLE
                    } else {
                        holder!!.line2.visibility = View.GONE
                        holder!!.line1.visibility = View.VISIBLE
                    }
                    // Saving the holder in the tag is what lets the next reuse of this view skip
                    // the lookups above.
                    view!!.tag = holder
                }
            }
            // Second section rows have no header branch: every position in this range is bound
            // from datas like an item row.
            1 -> {
                if (view == null) {
                    view = inflater.inflate(R.layout.my_wait_red_packet_group_list_item, null)
                }
                var holder: ViewHolder? = view!!.tag as ViewHolder?
                if (holder == null) {
                    holder = ViewHolder(view)
                }
                val model = datas[position]
                holder!!.contentLayout.tag = model
                MediaUtil.displayImage(model.logoURl, holder.logoView)
                holder!!.nameView.text = TextFormat.formatNickName(model.brandContent, 15)
                holder!!.countView.text = cotext.getString(R.string._ren, model.countNumber)
                if (model.isRed > 0 || model.isRead > 0) {
                    holder!!.hasNewView.visibility = View.VISIBLE
                } else {
                    holder!!.hasNewView.visibility = View.GONE
                }
                if (position === datas.size - 1) {
                    holder!!.line1.visibility = View.GONE
                    holder!!.line2.visibility = View.VISIBLE
                } else {
                    holder!!.line2.visibility = View.GONE
                    holder!!.line1.visibility = View.VISIBLE
                }
                view!!.tag = holder
            }
            2 -> {
                // This position is two past the sum of the two boundary indices; it only inflates
                // the header label layout.
                if (position === myRedPacketEndIndex + 2 + myWaiterRedPacketEndIndex) {
                    if (view == null || view.tag != null) {
                        view = inflater.inflate(R.layout.red_packet_list_type_item, null)
                    }
                } else {
                    if (view == null || view.tag == null) {
                        // Every other third-section position is bound like the rows above, using
                        // the attention row layout.
                        view = inflater.inflate(R.layout.my_attetion_red_packet_group_list_item, null)
                    }
                    var holder: ViewHolder? = view!!.tag as ViewHolder?
                    if (holder == null) {
                        holder = ViewHolder(view)
                    }
                    val model = datas[position]
                    holder!!.contentLayout.tag = model
                    MediaUtil.displayImage(model.logoURl, holder.logoView)
                    holder!!.nameView.text = TextFormat.formatNickName(model.brandContent, 15)
                    holder!!.countView.text = cotext.getString(R.string._ren, model.countNumber)
                    if (model.isRed > 0 || model.isRead > 0) {
                        holder!!.hasNewView.visibility = View.VISIBLE
                    } else {
                        holder!!.hasNewView.visibility = View.GONE
                    }
                    if (position === datas.size - 1) {
                        holder!!.line1.visibility = View.GONE
                        holder!!.line2.visibility = View.VISIBLE
                    } else {
                        holder!!.line2.visibility = View.GONE
                        holder!!.line1.visibility = View.VISIBLE
                    }
                    view!!.tag = holder
                }
            }
        }
        return view
    }

    /**
     * getView reads datas directly rather than going through getItem or getItemId.
     */
    override fun getItem(arg0: Int): Any? {
        return null
    }

    override fun getItemId(arg0: Int): Long {
        return 0
    }

    /**
     * The count includes any header entries, since datas is indexed by list position.
     */
    override fun getCount(): Int {
        return datas.size
    }

    /**
     * Looks up the row's child views once and registers the adapter as the content area's click
     * listener, so the listener is attached when a holder is built rather than on every bind.
     */
    private inner class ViewHolder(convertView: View) {
        internal val contentLayout: View

        internal val logoView: ImageView
        internal val hasNewView: View
        internal val nameView: TextView
        internal val countView: TextView
        internal val line1: View
        internal val line2: View

        init {
            this.contentLayout = convertView.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@RedPacketGroupListAdapter)
            logoView = convertView.findViewById<ImageView>(R.id.red_packet_group_logo)
            hasNewView = convertView.findViewById(R.id.has_new)
            nameView = convertView.findViewById<TextView>(R.id.red_packet_group_name)
            countView = convertView.findViewById<TextView>(R.id.person_count)
            line1 = convertView.findViewById(R.id.line1)
            line2 = convertView.findViewById(R.id.line2)
        }
    }

    /**
     * Any view whose tag is not a RedPacketGroupModel yields a null model; then the comparison
     * below is false and the else branch runs.
     */
    override fun onClick(v: View?) {
        val model = v?.tag as? RedPacketGroupModel
        // Groups with isSendRed equal to 0 open the no-message screen with only the user id and
        // batch id; all others open the chat screen with the whole model as an extra.
        if (model?.isSendRed == 0) {
            cotext.startActivity(Intent(cotext, ReceiveRedChatNoMessageActivty::class.java)
                    .putExtra("userId", model?.userId as Serializable?)
                    .putExtra(AbstractRedPacketDetailActivity.PARAM_RED_POOL_ID_INTEGER, model?.batchId as Serializable?))
        } else {
            val intent = Intent(cotext, ReceiveRedChatActivity::class.java)
            cotext.startActivity(intent.putExtra("redPacketGroupModel", v?.tag as? RedPacketGroupModel))
        }
    }

}
