/*
 * Feeds an expandable list whose groups are RedPacketGroupModel entries and whose children are the
 * templates in each group's dtoList. Group rows show a logo, a name, a QR icon and an add button,
 * and child rows show a template picture, a name and either a "using" label or a time. Each
 * clickable view's tag holds the model it was last bound to, and the adapter is itself the click
 * and long-click listener, so onClick and onLongClick read everything they need from that tag.
 * getChildView copies group fields into each child model before binding, so screens opened from a
 * child see the group's pool id, type, QR URL and logo. Deleting goes through the hosting
 * activity, so context must be a QrCodeRedPacketTemplateListActivity when that path runs.
 */
package com.quatanor.tsz.home.redpacket.template

import android.content.Context
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.QrCodeTemplateDetailActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.RedPacketQRCodeActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendQrRedPacketOneActivity
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.util.MediaUtil

import extra.view.RoundRectImageView

import java.util.HashMap

/**
 * templateList is read by index on every call, so group and child positions map straight into it
 * and into each group's dtoList.
 */
class QrCodeRedPacketTemplateListAdapter(val context: Context, val templateList: List<RedPacketGroupModel>) : BaseExpandableListAdapter(), View.OnClickListener, View.OnLongClickListener {

    override fun getGroupView(position: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        var view: View
        if (convertView != null) {
            view = convertView
        } else {
            // Inflating with the parent but attachToRoot false gives the row the parent's layout
            // params while leaving the list to attach it.
            view = LayoutInflater.from(context).inflate(R.layout.parent_item_qr_code_template, parent, false)
        }
        var parentViewHolder: ParentViewHolder? = parent!!.tag as ParentViewHolder?
        if (parentViewHolder == null) {
            parentViewHolder = ParentViewHolder(view)
        }
        val redPacketGroupModel = templateList.get(position)
        // Sets the group model as the tag of the content layout so the row carries the group it
        // was last bound to.
        parentViewHolder.contentLayout!!.tag = redPacketGroupModel
        MediaUtil.displayImage(redPacketGroupModel.logoURl, parentViewHolder.groupLogoView!!)
        parentViewHolder.groupNameView!!.text = redPacketGroupModel.brandContent
        // A group with a non-empty qrUrl gets the active icon and stays clickable. Otherwise the
        // icon is gray and not clickable, so onClick's qr_code branch only runs for groups that
        // have a link. Both branches set clickability because rows are recycled.
        if ("" != redPacketGroupModel.qrUrl) {
            parentViewHolder.qrCodeView!!.setImageResource(R.mipmap.i_qr_code)
            parentViewHolder.qrCodeView!!.isClickable = true
        } else {
            parentViewHolder.qrCodeView!!.setImageResource(R.mipmap.qr_icon_gray)
            parentViewHolder.qrCodeView!!.isClickable = false
        }
        // Both views get the group model because onClick casts any tag that is not a template to
        // RedPacketGroupModel.
        parentViewHolder.qrCodeView!!.tag = redPacketGroupModel
        parentViewHolder.addRedPacketView!!.tag = redPacketGroupModel
        // The empty-template hint and its line show only when the group has no templates, for
        // example dtoList of size 0.
        if (redPacketGroupModel.dtoList.size > 0) {
            parentViewHolder.noTemplateHint!!.visibility = View.GONE
            parentViewHolder.lineView!!.visibility = View.GONE
        } else {
            parentViewHolder.noTemplateHint!!.visibility = View.VISIBLE
            parentViewHolder.lineView!!.visibility = View.VISIBLE
        }
        // Stores the holder on the row so it can be found again when the row is recycled.
        view.tag = parentViewHolder
        return view
    }

    override fun getChild(groupPosition: Int, childPosition: Int): RedPacketTemplateModel {
        val redPacketGroupModel = templateList.get(groupPosition)
        return redPacketGroupModel.dtoList.get(childPosition)
    }

    /**
     * Ids are plain positions, which matches hasStableIds returning false.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return templateList.get(groupPosition).dtoList.size
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        var view: View
        if (convertView != null) {
            view = convertView
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.child_item_qr_code_template, parent, false)
        }
        // A recycled row brings its holder in its tag. A new holder registers the adapter's
        // listeners once for each new view.
        var childViewHolder: ChildViewHolder? = view.tag as ChildViewHolder?
        if (childViewHolder == null) {
            childViewHolder = ChildViewHolder(view)
        }

        // The row's model is changed in place inside templateList. These group values stay on it
        // after binding, and onClick and onLongClick rely on them because they only see the child
        // model.
        val redPacketTemplateModel = templateList.get(groupPosition).dtoList.get(childPosition)
        redPacketTemplateModel.qrUrl = templateList.get(groupPosition).qrUrl
        redPacketTemplateModel.redPoolId = templateList.get(groupPosition).redPoolId
        redPacketTemplateModel.redType = templateList.get(groupPosition).redType
        redPacketTemplateModel.logoUrl = templateList.get(groupPosition).logoURl
        // The tag is set before the early return below, so even a hidden row carries its current
        // model.
        childViewHolder.contentLayout!!.tag = redPacketTemplateModel
        // A template with an empty or zero group id hides its row and returns the view right after
        // its tag is set, so none of its other fields are filled in. parseInt throws on any other
        // non-numeric group id.
        if ("" == redPacketTemplateModel.groupId || Integer.parseInt(redPacketTemplateModel.groupId) == 0) {
            childViewHolder.contentLayout!!.visibility = View.GONE
            return view
        }

        childViewHolder.contentLayout!!.visibility = View.VISIBLE
        // Both branches set text and color so a recycled row never keeps the look of a template
        // bound to it earlier.
        if (redPacketTemplateModel.isUsing) {
            childViewHolder.userCaseView!!.setText(R.string.using)
            childViewHolder.userCaseView!!.setTextColor(ContextCompat.getColor(context, R.color.color_main))
        } else {
            childViewHolder.userCaseView!!.text = redPacketTemplateModel.time
            childViewHolder.userCaseView!!.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        }
        MediaUtil.displayImage(redPacketTemplateModel.picUrl, childViewHolder.templateIconView!!)
        childViewHolder.templateNameView!!.text = redPacketTemplateModel.brandContent
        // Reached only for visible rows. On the early return above the holder is not stored, so
        // that view builds a new holder the next time it is reused.
        view.tag = childViewHolder

        return view
    }

    override fun getGroup(groupPosition: Int): RedPacketGroupModel {
        return templateList.get(groupPosition)
    }

    override fun getGroupCount(): Int {
        return templateList.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    /**
     * False tells the list that ids are positions and can't be used to match rows across data
     * changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Caches the group row's views. It registers the adapter for clicks on the QR and add views
     * only, since those are the views onClick handles for groups.
     */
    private inner class ParentViewHolder internal constructor(view: View) {
        internal var contentLayout: View? = null
        internal var groupLogoView: ImageView? = null
        internal var groupNameView: TextView? = null
        internal var qrCodeView: ImageView? = null
        internal var addRedPacketView: ImageView? = null
        internal var lineView: View? = null
        internal var lineView2: View? = null
        internal var noTemplateHint: RelativeLayout? = null

        init {
            contentLayout = view.findViewById(R.id.content_layout)
            groupLogoView = view.findViewById<ImageView>(R.id.group_logo)
            groupNameView = view.findViewById<TextView>(R.id.group_name)
            qrCodeView = view.findViewById<ImageView>(R.id.qr_code)
            addRedPacketView = view.findViewById<ImageView>(R.id.add_red_packet)
            lineView = view.findViewById(R.id.line)
            lineView2 = view.findViewById(R.id.line2)
            noTemplateHint = view.findViewById<RelativeLayout>(R.id.no_qr_code_template_hint)

            qrCodeView!!.setOnClickListener(this@QrCodeRedPacketTemplateListAdapter)
            addRedPacketView!!.setOnClickListener(this@QrCodeRedPacketTemplateListAdapter)
        }
    }

    /**
     * Caches the child row's views. Click and long click go only to the content layout, whose tag
     * is the child template model.
     */
    private inner class ChildViewHolder internal constructor(view: View) {
        internal var contentLayout: View? = null
        internal var templateIconView: RoundRectImageView? = null
        internal var templateNameView: TextView? = null
        internal var userCaseView: TextView? = null

        init {
            contentLayout = view.findViewById(R.id.content_layout)
            templateIconView = view.findViewById<RoundRectImageView>(R.id.template_icon)
            templateNameView = view.findViewById<TextView>(R.id.template_name)
            userCaseView = view.findViewById<TextView>(R.id.user_case)

            contentLayout!!.setOnClickListener(this@QrCodeRedPacketTemplateListAdapter)
            contentLayout!!.setOnLongClickListener(this@QrCodeRedPacketTemplateListAdapter)
        }
    }

    /**
     * Only child content layouts register this listener, so the tag is expected to be a
     * RedPacketTemplateModel. A template in use only shows a toast. Any other template asks for
     * confirmation, and the positive button hands the model to the host activity's deleteTemplate.
     * Returning true consumes the long press.
     */
    override fun onLongClick(v: View?): Boolean {
        val redPacketTemplateModel = v?.tag as RedPacketTemplateModel
        if (redPacketTemplateModel.isUsing) {
            Toast.makeText(context, R.string.cannot_del_qr_code_template_hint, Toast.LENGTH_SHORT).show()
        } else {
            val dialogContent = context.getString(R.string.delete_red_packet_template_hint)
            LollipopDialog.Builder(context)
                    .setContent(dialogContent)
                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                        override fun onButtonClick(btnId: LollipopDialog.ButtonId) {
                            when (btnId) {
                                // Only the positive button acts, and every other button id falls
                                // through to the empty branch.
                                LollipopDialog.ButtonId.BUTTON_POSITIVE -> {
                                    val parameterMap = HashMap<String, String>()
                                    parameterMap.put("userId", "" + (TszApplication.getInstance().loginModel.id))
                                    parameterMap.put("callBackType", 2.toString())
                                    parameterMap.put("redPoolId", "" + redPacketTemplateModel.redPoolId)
                                    parameterMap.put("redType", "" + redPacketTemplateModel.redType)

                                    (context as QrCodeRedPacketTemplateListActivity).deleteTemplate(redPacketTemplateModel)
                                }
                                else -> {
                                }
                            }
                        }
                    }).build().show()
        }

        return true
    }

    override fun onClick(v: View?) {
        // Both start as empty models built from null. The tag's type decides which one is
        // replaced: template tags come from child rows, and group tags come from the QR and add
        // views.
        var currentRedPacketGroupModel = RedPacketGroupModel(null)
        var currentRedPacketTemplateModel = RedPacketTemplateModel(null)
        if (v?.tag is RedPacketTemplateModel) {
            currentRedPacketTemplateModel = v?.tag as RedPacketTemplateModel
        } else {
            currentRedPacketGroupModel = v?.tag as RedPacketGroupModel
        }
        // Dispatches on the id of the clicked view.
        when (v?.id) {
            // Opens the QR screen with the group's brand name, link, logo and pool id.
            R.id.qr_code -> {
                context.startActivity(Intent(context, RedPacketQRCodeActivity::class.java)
                        .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_NAME_STRING, currentRedPacketGroupModel.brandContent)
                        .putExtra(RedPacketQRCodeActivity.PARAM_LINK_STRING, currentRedPacketGroupModel.qrUrl)
                        .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_LOGO_STRING, currentRedPacketGroupModel.logoURl)
                        .putExtra(RedPacketQRCodeActivity.PARAM_RED_POOL_ID_INTEGER, currentRedPacketGroupModel.redPoolId))
            }
            R.id.add_red_packet -> {
                val intent = Intent(context, SendQrRedPacketOneActivity::class.java)
                // The QR-packet flag follows the group's pool id. For example, redPoolId 5 sends
                // true and redPoolId 0 sends false.
                if (currentRedPacketGroupModel.redPoolId != 0) {
                    intent.putExtra(SendQrRedPacketOneActivity.IS_SEND_QR_CODE_RED_PACKET_FLAG, true)
                } else {
                    intent.putExtra(SendQrRedPacketOneActivity.IS_SEND_QR_CODE_RED_PACKET_FLAG, false)
                }
                intent.putExtra(SendQrRedPacketOneActivity.PARAM_GROUP_ID, currentRedPacketGroupModel.id)
                intent.putExtra(SendQrRedPacketOneActivity.PARAM_RED_POOL_ID_INTEGER, currentRedPacketGroupModel.redPoolId)
                intent.putExtra(SendQrRedPacketOneActivity.PARAM_BRAND_LOGO_STRING, currentRedPacketGroupModel.logoURl)
                context.startActivity(intent)
            }
            R.id.content_layout -> {
                // A template in use opens its detail screen. Otherwise the send flow reopens with
                // the template filled in, no packet yet and the re-save flag set.
                if (currentRedPacketTemplateModel.isUsing) {
                    val intent = Intent(context, QrCodeTemplateDetailActivity::class.java)
                    intent.putExtra(QrCodeTemplateDetailActivity.RED_PACKET_MODEL, currentRedPacketTemplateModel)
                    context.startActivity(intent)
                } else {
                    val intent = Intent(context, SendQrRedPacketOneActivity::class.java)
                    if (currentRedPacketTemplateModel.redPoolId != 0) {
                        intent.putExtra(SendQrRedPacketOneActivity.IS_SEND_QR_CODE_RED_PACKET_FLAG, true)
                    } else {
                        intent.putExtra(SendQrRedPacketOneActivity.IS_SEND_QR_CODE_RED_PACKET_FLAG, false)
                    }
                    intent.putExtra(SendQrRedPacketOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL, currentRedPacketTemplateModel)
                    // Visible child rows have already passed getChildView's check for an empty or
                    // zero groupId, so the id parsed here comes from such a row.
                    intent.putExtra(SendQrRedPacketOneActivity.PARAM_GROUP_ID, Integer.parseInt(currentRedPacketTemplateModel.groupId))
                    intent.putExtra(SendQrRedPacketOneActivity.IS_HAVE_RED_PACKET_FLAG, false)
                    intent.putExtra(SendQrRedPacketOneActivity.IS_RE_SAVE_TEMPLATE_FLAG, true)
                    intent.putExtra(SendQrRedPacketOneActivity.PARAM_RED_POOL_ID_INTEGER, currentRedPacketTemplateModel.redPoolId)
                    context.startActivity(intent)
                }
            }
            else -> {
            }
        }
    }
}
