/*
 * Shows a list of ContactsModel entries as contact rows with an avatar and nickname, and opens a
 * screen chosen by activityFlag when a row is tapped. getView reuses row views and keeps a
 * ViewHolder in each row's tag. It also stores the row's model as the tag of contentLayout. The
 * ViewHolder sets the adapter as that layout's click listener, so onClick reads the model back
 * from the tag instead of from getItem. Flags 1 and 2 assume the context is a
 * SearchContactsActivity.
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
import com.quatanor.tsz.model.ContactsModel
import com.quatanor.tsz.my.wallet.PayMoneyActivity
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity
import com.quatanor.tsz.util.MediaUtil

class SearchContactsListAdapter(private val context: Context, private val datas: List<ContactsModel>, private val isGroupMaster: Boolean, private val activityFlag: Int, private val door: Int) : BaseAdapter(), View.OnClickListener {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {
            // The row is inflated without a parent, so the attributes on the layout root are not
            // measured against the list.
            convertView = inflater.inflate(R.layout.contacts_list_item, null)
        }
        // A newly inflated view has no tag, so each row view gets exactly one ViewHolder and one
        // click registration. A reused view keeps both.
        var vh: ViewHolder? = convertView!!.getTag() as ViewHolder?
        if (vh == null) {
            vh = ViewHolder(convertView)
        }
        val data = datas.get(position)
        MediaUtil.displayImage(data.headPic, vh.thumbView)
        vh.nickNameView.setText(data.nickName)
        vh.pinyinView.setText(data.pinyin)
        // The model tag is set again on every bind because a reused row may have shown another
        // position. onClick depends on this tag matching the visible row.
        vh.contentLayout.setTag(data)
        // The pinyin text is filled in but always hidden in this list, and the divider is always
        // shown.
        vh.pinyinView.setVisibility(View.GONE)
        vh.lineView.setVisibility(View.VISIBLE)
        convertView.setTag(vh)
        return convertView
    }

    override fun getItem(position: Int): Void? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    override fun onClick(v: View) {
        // The cast holds because only contentLayout uses this listener, and getView always gives
        // it a ContactsModel tag.
        val model = v.getTag() as ContactsModel
        if (activityFlag == 1) {//转账
            // After the screen is started, the context is cast to SearchContactsActivity and
            // finished. Any other context type makes the cast throw.
            context.startActivity(Intent(context, TransferMoneyActivity::class.java)
                    .putExtra(TransferMoneyActivity.PARAM_ACCEPT_ID_LONG, model.userId)
                    .putExtra(TransferMoneyActivity.PARAM_ACCEPT_THUMB_STRING, model.headPic)
                    .putExtra(TransferMoneyActivity.PARAM_ACCEPT_NICK_NAME_STRING, model.nickName)
                    .putExtra(TransferMoneyActivity.PARAM_GROUP_ID_INTEGER, model.groupId)
                    .putExtra(TransferMoneyActivity.PARAM_IS_GROUP, 1)
                    .putExtra(TransferMoneyActivity.PARAM_TRANSFER_TYPE_INT, 5))
            (context as SearchContactsActivity).finish()
        } else if (activityFlag == 2) {//付钱
            context.startActivity(Intent(context, PayMoneyActivity::class.java)
                    .putExtra("userId", model.userId)
                    .putExtra("thumbLogo", model.headPic)
                    .putExtra("brandContent", model.nickName)
                    .putExtra("groupId", model.groupId))
            (context as SearchContactsActivity).finish()
        } else if (activityFlag == 3) {
            // Flag 3 passes the fixed values true and 1 for groupmaster and door, not the
            // constructor's values, and does not finish the current screen.
            context.startActivity(Intent(context, PersonalActivity::class.java)
                    .putExtra("personalName", model.nickName)
                    .putExtra("groupmaster", true)
                    .putExtra("door", 1)
                    .putExtra("groupId", model.groupId)
                    .putExtra("personalId", model.userId))
        } else if (activityFlag == 4) {
            // With flag 4, taps on rows do nothing.
            return
        } else {
            // Any flag other than 1 to 4 opens a private chat. The user id goes under the key
            // "persionalId", and isGroup is 1 only when the adapter was built with isGroupMaster
            // true.
            val chatPrivateIntent = Intent(context, ChatActivity::class.java)
            chatPrivateIntent.putExtra("personalName", model.nickName)
            chatPrivateIntent.putExtra("groupId", model.groupId)
            chatPrivateIntent.putExtra("persionalId", model.userId)
            chatPrivateIntent.putExtra("isGroup", if (isGroupMaster) 1 else 0)
            context.startActivity(chatPrivateIntent)
        }
    }

    /**
     * Looks up a row's child views once per inflated view. It is an inner class so it can register
     * the enclosing adapter as the click listener.
     */
    private inner class ViewHolder internal constructor(convertView: View) {

        internal val pinyinView: TextView
        internal val thumbView: ImageView
        internal val nickNameView: TextView
        internal val lineView: View
        internal val contentLayout: View

        init {
            pinyinView = convertView.findViewById(R.id.pinyin)
            thumbView = convertView.findViewById(R.id.thumb)
            nickNameView = convertView.findViewById(R.id.nick_name)
            lineView = convertView.findViewById(R.id.line)
            contentLayout = convertView.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@SearchContactsListAdapter)
        }
    }
}
