/*
 * Binds a list of group chat messages into ListView rows, choosing one of six row layouts from
 * each message's type. getItemViewType maps message types to layout slots. getView reuses or
 * inflates a row, keeps a ViewHolder in the row's tag, and fills in the time separator, avatar,
 * plain or highlighted text, or an image loaded asynchronously. The bound GroupMessageModel is
 * stored in the tags of the clickable child views, so onClick and onLongClick can recover it. The
 * popup actions change the shared datas list and the chat record store, and several actions cast
 * the context to MyRedPacketGroupActivity.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.database.ChatRecordDBHelper
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketMonitorActivity
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity
import com.quatanor.tsz.model.GroupMessageModel
import com.quatanor.tsz.redpacketgroup.ImageBrowserActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Acts as its own click and long-click listener for every row; each handler decides what to do
 * from the clicked view's id and the model found in its tag.
 */
class MyRedPacketGroupMsgListAdapter : BaseAdapter, View.OnClickListener, View.OnLongClickListener {
    private val context: Context
    /**
     * Held by reference, so removals made here by the long-click popup also change the caller's
     * list; index order is display order, and the time rule compares each item with the one before
     * it.
     */
    private val datas: MutableList<GroupMessageModel>
    /**
     * Group logo source, shown as the avatar on every message row and passed to the logo and
     * monitor screens.
     */
    private val thumb: String


    private val inflater: LayoutInflater
    private val format: SimpleDateFormat
    private val highlightColor: Int
    private val paddingSize: Int
    /**
     * Filled in once, after the first visible separator has been laid out.
     */
    private var timeViewHeight: Int = 0
    private val clipboardManager: ClipboardManager
    /**
     * Opened for the logged-in user's id at construction, so the login model must already be set
     * when the adapter is created.
     */
    private val chatRecordDBHelper: ChatRecordDBHelper

    constructor(context: Context, datas: MutableList<GroupMessageModel>, thumb: String) {
        this.context = context
        this.datas = datas
        this.thumb = thumb
        chatRecordDBHelper = ChatRecordDBHelper(context, TszApplication.getInstance().loginModel.id)
        clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        inflater = LayoutInflater.from(context)
        // Must match the createTime strings, for example "2020-01-01 10:00:00"; a string that does
        // not parse hides the time separator instead of crashing the row.
        format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        this.highlightColor = Color.parseColor("#FD9931")
        // Top margin for the first row's time separator only.
        this.paddingSize = context.resources.getDimensionPixelSize(R.dimen.margin_size)
    }

    /**
     * The type switch below must agree with getItemViewType, because a recycled convertView is
     * only handed back for a position of the same view type.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // The inflater gets no parent, so the root layout params from the XML are not applied.
        val view = convertView ?: when (getItemViewType(position)) {
            0 -> inflater.inflate(R.layout.my_red_packet_group_text_message_list_item, null)
            1 -> inflater.inflate(R.layout.my_send_red_packet_msg_list_item, null)
            2 -> inflater.inflate(R.layout.my_red_packet_group_hint_message_list_item, null)
            4 -> inflater.inflate(R.layout.my_send_lottery_red_packet_msg_list_item, null)
            5 -> inflater.inflate(R.layout.my_send_goods_red_packet_msg_list_item, null)
            else -> inflater.inflate(R.layout.my_red_packet_group_image_message_list_item, null)
        }

        // A freshly inflated row has no tag yet, so a holder is built for it; the holder is stored
        // on the view at the end of this method.
        val holder = view.tag as ViewHolder? ?: ViewHolder(view)

        val model = datas[position]

        // Example: with rows at 10:00:00 and 10:06:00 the gap is 360000 ms, so the time is shown;
        // with an exact five-minute gap of 300000 ms it stays hidden.
        try {
            // The time is only shown when more than five minutes have passed since the previous message
            if (position == 0 || format.parse(model.createTime).time - format.parse(datas[position - 1].createTime).time > 300000) {
                holder.timeView.text = TextFormat.formatChatTime(model.createTime)
                // Recycled rows keep the margin they had before, so both branches set it each
                // time: zero below earlier rows, paddingSize at the top of the list.
                if (position != 0) {
                    val params = holder.timeView.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = 0
                } else {
                    val params = holder.timeView.layoutParams as RelativeLayout.LayoutParams
                    params.topMargin = paddingSize
                }
                holder.timeView.visibility = View.VISIBLE

                // post runs after layout, when height is non-zero; the check stops a new
                // measurement being scheduled on every bind once the value is known.
                if (timeViewHeight == 0) {
                    holder.timeView.post { timeViewHeight = holder.timeView.height }
                }

            } else {
                holder.timeView.visibility = View.GONE
            }
        } catch (e: Exception) {
            holder.timeView.visibility = View.GONE
        }


        // Message types 0, 1, 8, 9, 10, 18 and 21 share the sender branch, the hint types get
        // highlighted text, and every type not listed falls into the image branch, which matches
        // view type 3.
        when (model.messageType) {
            0, 1, 8, 9, 10, 18, 21 -> {
                MediaUtil.displayImage(thumb, holder.logoView)
                holder.textMessageView.text = model.groupMessage
                holder.messageTyppe1View?.tag = model
                // Send status 0 hides both indicators, 1 shows the sending view and 2 shows the
                // failed marker; any other value leaves both views as they were, possibly from a
                // recycled row. Views missing from a layout are null and are skipped.
                when (model.sendStatus) {
                    0 -> {
                        holder.sendStatusFailedView?.visibility = View.GONE
                        holder.sendingView?.visibility = View.GONE
                    }
                    1 -> {
                        holder.sendStatusFailedView?.visibility = View.GONE
                        holder.sendingView?.visibility = View.VISIBLE
                    }
                    2 -> {
                        holder.sendStatusFailedView?.visibility = View.VISIBLE
                        holder.sendingView?.visibility = View.GONE
                    }
                }
            }
            // Hint rows format groupMessage into a string resource and colour its last two
            // characters. For example, in a 12-character result, characters 10 and 11 get
            // highlightColor. The formatted string needs at least two characters.
            2 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type2, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            3 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type3, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            4 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type4, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            5 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type5, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            // Types 11, 12 and 13 reuse the type-3 wording, and types 14 and 15 below reuse the
            // type-5 wording.
            11 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type3, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            12 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type3, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            13 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type3, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            14 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type5, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            15 -> {
                val string = context.getString(R.string.my_red_packet_group_message_type5, model.groupMessage)
                val spannable = SpannableString(string)
                spannable.setSpan(ForegroundColorSpan(highlightColor), string.length - 2, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                holder.textMessageView.text = spannable
            }
            // Setting a plain string replaces any span left in this recycled hint row.
            16, 17 -> holder.textMessageView.text = model.groupMessage
            else -> {
                // Image messages: groupMessage holds the image source passed to
                // MediaUtil.loadImage.
                MediaUtil.displayImage(thumb, holder.logoView)
                // Clears the previous bitmap, so a recycled row does not show an older image while
                // the new one loads.
                holder.imageView?.setImageBitmap(null)
                // The text view stays hidden until the bitmap arrives.
                holder.textMessageView.visibility = View.GONE
                // The tag marks which model this row is waiting for; the callback compares against
                // it.
                holder.textMessageView.tag = model
                MediaUtil.loadImage(model.groupMessage, object : MediaUtil.OnImageLoadListener {
                    override fun onStart() {

                    }

                    override fun onCanceled() {

                    }

                    override fun onComplete(bitmap: Bitmap) {
                        // The row may have been recycled for another message before loading
                        // finished; identity comparison drops the stale bitmap.
                        if (holder.textMessageView.tag !== model) return
                        try {
                            // Showing the text view again undoes the hiding done before the load
                            // started.
                            holder.textMessageView.visibility = View.VISIBLE
                            val params = holder.imageView!!.layoutParams
                            // Scales the width to keep the aspect ratio at the layout's fixed
                            // height. For example, a 400×300 bitmap with a 150 px height gives
                            // 400×150/300 = 200.
                            params.width = bitmap.width * params.height / bitmap.height
                            holder.imageView?.layoutParams = params
                            holder.imageView!!.setImageBitmap(bitmap)
                        } catch (e: Exception) {

                        }

                    }

                    override fun onFailed() {

                    }
                })
                when (model.sendStatus) {
                    0 -> {
                        holder.sendStatusFailedView?.visibility = View.GONE
                        holder.sendingView?.visibility = View.GONE
                    }
                    1 -> {
                        holder.sendStatusFailedView?.visibility = View.GONE
                        holder.sendingView?.visibility = View.VISIBLE
                    }
                    2 -> {
                        holder.sendStatusFailedView?.visibility = View.VISIBLE
                        holder.sendingView?.visibility = View.GONE
                    }
                }
            }
        }
        // The label-members badge is shown unless labelIds is empty or exactly ",0,".
        if ("" != model.labelIds && ",0," != model.labelIds) {
            holder.labelMembersView?.visibility = View.VISIBLE
        } else {
            holder.labelMembersView?.visibility = View.GONE
        }
        holder.labelMembersView?.tag = model
        // Set again for every type, because onClick and onLongClick read the model from this tag.
        holder.textMessageView.tag = model
        view.tag = holder
        return view
    }

    /**
     * Must cover every value getItemViewType returns; the slots used are 0 through 5.
     */
    override fun getViewTypeCount(): Int {
        return 6
    }

    /**
     * Example: message type 9 returns 1, so it uses the red packet layout; type 7 is not listed
     * and returns 3, the image layout chosen by getView's else branch.
     */
    override fun getItemViewType(position: Int): Int {
        return when (datas[position].messageType) {
            0 -> 0
            1, 8, 9, 10 -> 1
            2, 3, 4, 5, 11, 12, 13, 14, 15, 16, 17 -> 2
            18 -> 4
            21 -> 5
            else -> 3
        }
    }

    /**
     * Returns nothing useful, so callers go through datas directly.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    override fun onClick(v: View?) {
        // The logo view gets no model tag, so model is null for logo clicks; a click on a view
        // without a model reaches the type switch as -1 and does nothing.
        val model = v?.tag as? GroupMessageModel

        when (v?.id) {
            // The model is asserted non-null; the label badge always gets its tag in getView
            // before it can be clicked.
            R.id.label_members -> (context as MyRedPacketGroupActivity).toVisibleMembers(model!!)
            // The avatar's window position and size, and the corner radius dimension, are passed
            // so the logo screen can start from the avatar's bounds; the default transition is
            // turned off.
            R.id.logo -> {
                val location = IntArray(2)
                v?.getLocationInWindow(location)
                context.startActivity(Intent(context, RedPacketGroupLogoActivity::class.java)
                        .putExtra(RedPacketGroupLogoActivity.PARAM_LOGO_URL_STRING, thumb)
                        .putExtra(RedPacketGroupLogoActivity.PARAM_START_X_INTEGER, location[0])
                        .putExtra(RedPacketGroupLogoActivity.PARAM_START_Y_INTEGER, location[1])
                        .putExtra(RedPacketGroupLogoActivity.PARAM_OFFSET_INTEGER, context.resources.getDimensionPixelSize(R.dimen.round))
                        .putExtra(RedPacketGroupLogoActivity.PARAM_START_WIDTH_INTEGER, v?.width)
                        .putExtra(RedPacketGroupLogoActivity.PARAM_START_HEIGHT_INTEGER, v?.height))
                (context as MyRedPacketGroupActivity).overridePendingTransition(0, 0)
            }
            else -> when (model?.messageType ?: -1) {
                // These types open the monitor screen without a red packet type extra; 8, 11 and
                // 14 add the general type, 9, 12 and 15 the random type, and 21 the goods type.
                1, 2, 3, 4, 5, 10, 13 -> context.startActivity(Intent(context, SentRedPacketMonitorActivity::class.java)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BATCH_ID_INTEGER, model?.batchId)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BRAND_CONTENT_STRING, TszApplication.getInstance().loginModel.nickName)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_GROUP_LOGO_STRING, thumb))
                // Image messages open the browser from the tapped view's screen position and size;
                // the default transition is turned off.
                7 -> {
                    val location = IntArray(2)

                    v!!.getLocationOnScreen(location)

                    val intent = Intent(context, ImageBrowserActivity::class.java)

                    intent.putExtra(ImageBrowserActivity.PARAM_IMAGE_URL_STRING, model?.groupMessage)
                    intent.putExtra(ImageBrowserActivity.PARAM_START_HEIGHT_INTEGER, v.height)
                    intent.putExtra(ImageBrowserActivity.PARAM_START_WIDTH_INTEGER, v.width)
                    intent.putExtra(ImageBrowserActivity.PARAM_START_X_INTEGER, location[0])
                    intent.putExtra(ImageBrowserActivity.PARAM_START_Y_INTEGER, location[1])

                    context.startActivity(intent)
                    (context as RootActivity).overridePendingTransition(0, 0)
                }
                8, 11, 14 -> context.startActivity(Intent(context, SentRedPacketMonitorActivity::class.java)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BATCH_ID_INTEGER, model?.batchId)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_RED_PACKET_TYPE_ENUM, SentRedPacketMonitorActivity.RedPacketType.TYPE_GENERAL_RED_PACKET)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BRAND_CONTENT_STRING, TszApplication.getInstance().loginModel.nickName)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_GROUP_LOGO_STRING, thumb))
                9, 12, 15 -> context.startActivity(Intent(context, SentRedPacketMonitorActivity::class.java)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BATCH_ID_INTEGER, model?.batchId)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_RED_PACKET_TYPE_ENUM, SentRedPacketMonitorActivity.RedPacketType.TYPE_RANDOM_RED_PACKET)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BRAND_CONTENT_STRING, TszApplication.getInstance().loginModel.nickName)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_GROUP_LOGO_STRING, thumb))
                // Type 18 opens the lottery preview, keyed by batchId.
                18 -> context.startActivity(Intent(context, PreviewDrawRedPacketActivity::class.java)
                        .putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, model!!.batchId))
                21 -> context.startActivity(Intent(context, SentRedPacketMonitorActivity::class.java)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BATCH_ID_INTEGER, model?.batchId)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_RED_PACKET_TYPE_ENUM,SentRedPacketMonitorActivity. RedPacketType.TYPE_GOODS_RED_PACKET)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_BRAND_CONTENT_STRING, TszApplication.getInstance().loginModel.nickName)
                        .putExtra(SentRedPacketMonitorActivity.PARAM_GROUP_LOGO_STRING, thumb))
            }
        }
    }

    /**
     * Returns true in both paths, so a long press is always consumed and no click follows it.
     */
    override fun onLongClick(v: View): Boolean {
        val model = v.tag as? GroupMessageModel
        // Types 1, 8, 9, 10, 18 and 21 get no popup.
        if (model != null && model.messageType != 1 && model.messageType != 8 && model.messageType != 9 && model.messageType != 10 && model.messageType != 18 && model.messageType != 21) {
            val messageControler = MessageControlPopupWindow(context)
            messageControler.setOnClickListener(object : MessageControlPopupWindow.OnClickListener {
                override fun onClick(button: MessageControlPopupWindow.Button) {
                    when (button) {
                        MessageControlPopupWindow.Button.BUTTON_COPY -> {
                            // The message text is used both as the clip label and as the clip
                            // content.
                            clipboardManager.setPrimaryClip(ClipData.newPlainText(model.groupMessage, model.groupMessage))
                            Toast.makeText(context, R.string.copy_success, Toast.LENGTH_SHORT).show()
                        }
                        MessageControlPopupWindow.Button.BUTTON_CANCEL -> {
                            (context as MyRedPacketGroupActivity).revokeGroupMessage(model)
                        }
                        // Removes the row from the shared list and its stored record, then redraws
                        // the list.
                        MessageControlPopupWindow.Button.BUTTON_DELETE -> {
                            datas.remove(model)
                            chatRecordDBHelper.deleteMyGroupChatRecord(model.id, model.messageType, model.groupId)
                            notifyDataSetChanged()
                        }
                        // Removes the old row and stored record before handing the model to the
                        // activity to send again.
                        MessageControlPopupWindow.Button.BUTTON_RESEND -> {
                            datas.remove(model)
                            chatRecordDBHelper.deleteMyGroupChatRecord(model.id, model.messageType, model.groupId)
                            notifyDataSetChanged()
                            (context as MyRedPacketGroupActivity).resend(model)
                        }
                        else -> {
                        }
                    }
                }
            })

            // Type 0 uses the text menu; every other type that reaches here, including the hint
            // types, uses the image menu.
            val messageType = when (model.messageType) {
                0 -> MessageControlPopupWindow.MessageType.TYPE_TEXT_MESSAGE
                else -> MessageControlPopupWindow.MessageType.TYPE_IMAGE_MESSAGE
            }

            // createTime and sendStatus are passed along with the message type, and the popup
            // decides its buttons from them.
            messageControler.show(v, messageType, model.createTime, model.sendStatus)
            return true
        }
        return true
    }

    /**
     * Inner class, so it can read the adapter's context and register the adapter as listener.
     */
    inner class ViewHolder {
        /**
         * timeView and textMessageView have non-null types, so each row layout must contain time
         * and text_message views; the nullable fields may be missing from a layout.
         */
        val timeView: TextView
        var logoView: ImageView? = null
        var messageTyppe1View: View? = null
        val textMessageView: TextView
        var imageView: ImageView? = null
        var sendingView: View? = null
        var sendStatusFailedView: View? = null
        var labelMembersView: View? = null

        constructor(convertView: View) {
            timeView = convertView.findViewById<TextView>(R.id.time)

            logoView = convertView.findViewById<ImageView>(R.id.logo)
            logoView?.setOnClickListener(this@MyRedPacketGroupMsgListAdapter)

            messageTyppe1View = convertView.findViewById(R.id.message_type1)
            messageTyppe1View?.setOnClickListener(this@MyRedPacketGroupMsgListAdapter)

            textMessageView = convertView.findViewById<TextView>(R.id.text_message)
            textMessageView.setOnClickListener(this@MyRedPacketGroupMsgListAdapter)
            textMessageView.setOnLongClickListener(this@MyRedPacketGroupMsgListAdapter)
            // Caps text width at the screen width minus 2.25 thumbnail sizes. For example, a 1080
            // px screen and a 120 px thumbnail give 1080 − 270 = 810 px.
            textMessageView.maxWidth = (context.resources.displayMetrics.widthPixels - context.resources.getDimensionPixelSize(R.dimen.thmub_size) * 2.25f).toInt()

            // Only image rows are expected to contain this view; in other layouts it stays null,
            // and the ?. calls skip it.
            imageView = convertView.findViewById<ImageView>(R.id.image)
            sendingView = convertView.findViewById(R.id.sending_view)

            sendStatusFailedView = convertView.findViewById(R.id.send_status_failed)

            labelMembersView = convertView.findViewById(R.id.label_members)
            labelMembersView?.setOnClickListener(this@MyRedPacketGroupMsgListAdapter)

        }

    }
}
