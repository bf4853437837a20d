/*
 * Lists red packet templates, one row per model, and turns taps into navigation. A click opens the
 * send screen that matches the adapter's template type, carrying the tapped template and the
 * group, door, personal and auth values given to the constructor. A long press asks for
 * confirmation and then has the hosting activity delete the template. Each row's content layout
 * holds its model as a tag, which is how both click handlers know which template was touched.
 */
package com.quatanor.tsz.home.redpacket.template

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentDetailActivity
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.util.MediaUtil

/**
 * The constructor values are never shown in rows; they are only copied into the intents built in
 * onClick, and which ones are used depends on type.
 */
public class GroupRedPacketTemplateListAdapter(private val isAuth: Boolean, private val authType: Int, private val context: Context, private val datas: List<RedPacketTemplateModel>, private val type: GroupRedPacketTemplateActivity.TemplateType, private val groupId: Int, private val door: Int, private val personalName: String, private val personalId: Long, private val groupLogo: String) : BaseAdapter(), View.OnClickListener, View.OnLongClickListener {

    private val inflater = LayoutInflater.from(context)

    public override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.group_red_packet_template_list_item, null)
        // A recycled row already carries its holder as tag; a new row gets a fresh holder, whose
        // init also wires the click listeners, and the holder is stored on the row at the end.
        val viewHolder = (view.getTag() ?: ViewHolder(view)) as ViewHolder

        val model = datas.get(position)
        // The tag is reset on every bind so a recycled row always points to the model at its
        // current position.
        viewHolder.contentLayout.setTag(model)

        MediaUtil.displayImage(model.picUrl, viewHolder.logoView)
        viewHolder.titleView.setText(model.title)
        viewHolder.timeView.setText(model.time)

        // The last row shows line2 and the bottom padding instead of line1; with 3 items only
        // position 2 does so. Both branches set all three views, so a recycled row never keeps the
        // last-row look.
        if (position == datas.size - 1) {
            viewHolder.line1.setVisibility(View.GONE)
            viewHolder.line2.setVisibility(View.VISIBLE)
            viewHolder.bottomPaddingView.setVisibility(View.VISIBLE)
        } else {
            viewHolder.line1.setVisibility(View.VISIBLE)
            viewHolder.line2.setVisibility(View.GONE)
            viewHolder.bottomPaddingView.setVisibility(View.GONE)
        }

        view.setTag(viewHolder)
        return view
    }
    /**
     * No item object or id is exposed; rows reach their model only through the tag on each content
     * layout.
     */
    public override fun getItem(position: Int): Void? {
        return null
    }
    public override fun getItemId(position: Int): Long {
        return 0
    }

    public override fun getCount(): Int {
        return datas.size
    }

    /**
     * The clicked view is a content layout, whose tag getView set to its model.
     */
    public override fun onClick(view: View) {
        val model = view.getTag() as RedPacketTemplateModel
        when (type) {
            // General and random types open the same step-one screen and differ only in the red
            // packet type enum passed.
            GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET -> context.startActivity(Intent(context, SendGroupRedPacketStepOneActivity::class.java).putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM, SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET).putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId).putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL, model))
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET -> context.startActivity(Intent(context, SendGroupRedPacketStepOneActivity::class.java).putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId).putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM, SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_ROUND_RED_PACKET).putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL, model))
            // The boom type also passes door; the private message type uses plain string keys,
            // adds the personal values and a fixed activityFlag of 1.
            GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM -> context.startActivity(Intent(context, SendRedPacketStepOneActivity::class.java).putExtra(SendRedPacketStepOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL, model).putExtra(SendRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, groupId).putExtra(SendRedPacketStepOneActivity.PARAM_DOOR_INTEGER, door))
            GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET -> context.startActivity(Intent(context, PrivatemsgRedpacketActivity::class.java).putExtra("privateTemlateModel", model).putExtra("groupId", groupId).putExtra("personalId", personalId).putExtra("door", door).putExtra("personalName", personalName).putExtra("groupLogo", groupLogo).putExtra("activityFlag", 1))
            // Draw passes authType and isAuth; favorable comment passes single model fields
            // instead of the whole model.
            GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET -> context.startActivity(Intent(context, SendDrawRedPacketActivity::class.java).putExtra(SendDrawRedPacketActivity.DRAW_RED_PACKET_TYPE_MODEL, model).putExtra(SendDrawRedPacketActivity.PARAM_GROUP_ID_INTEGER, groupId).putExtra(SendDrawRedPacketActivity.GROUP_TYPE, authType).putExtra(SendDrawRedPacketActivity.IS_AUTH_BOOLEAN, isAuth))
            GroupRedPacketTemplateActivity.TemplateType.TYPE_FAVORABLE_COMMENT -> context.startActivity(Intent(context, FavorableCommentDetailActivity::class.java)
                    .putExtra("groupId", groupId)
                    .putExtra("orderId", model.orderId)
                    .putExtra("templateId", model.id)
                    .putExtra("nickName", model.title)
                    .putExtra("headPic", model.picUrl)
                    .putExtra("reviewUserId", model.reviewUserId)
                    .putExtra("reviewId", model.reviewId))
        }
    }

    public override fun onLongClick(view: View): Boolean {
        LollipopDialog.Builder(context).setContent(R.string.delete_red_packet_template_hint).setDialogListener(object : LollipopDialog.LollipopDialogListener {
            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                // Only the positive button deletes, and the context is cast to
                // GroupRedPacketTemplateActivity to do it.
                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                    (context as GroupRedPacketTemplateActivity).deleteTemplate(view.getTag() as RedPacketTemplateModel)
                }
            }
        }).build().show()
        // Returning true consumes the long press so it does not also fire a click.
        return true
    }

    private inner class ViewHolder(convertView : View) {
        val contentLayout: View
        val logoView: ImageView
        val titleView: TextView
        val timeView: TextView
        val line1: View
        val line2: View
        val bottomPaddingView: View

        init {
            contentLayout = convertView.findViewById(R.id.content_layout)
            // Listeners are set once when a holder is created, and they point to the enclosing
            // adapter, which is why the holder is an inner class.
            contentLayout.setOnClickListener(this@GroupRedPacketTemplateListAdapter)
            contentLayout.setOnLongClickListener(this@GroupRedPacketTemplateListAdapter)
            logoView = convertView.findViewById<ImageView>(R.id.logo)
            titleView = convertView.findViewById<TextView>(R.id.title)
            timeView = convertView.findViewById<TextView>(R.id.time)
            line1 = convertView.findViewById(R.id.line1)
            line2 = convertView.findViewById(R.id.line2)
            bottomPaddingView = convertView.findViewById(R.id.bottom_padding)
        }
    }
}
