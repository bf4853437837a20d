/*
 * Binds contact rows for a list. Behaviour depends on groupId: when it is 5, a row shows only
 * avatar and name, and a tap opens MyGroupContactsActivity for that row's group. Otherwise rows
 * are grouped under pinyin headers, with dividers drawn only between rows sharing a header, and a
 * tap is routed by isgRroupMaster and groupId to chat, money transfer or a personal page. Each
 * row's model rides in contentLayout's tag, and its ViewHolder is cached in convertView's tag, so
 * binding and clicks never go through getItem.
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
import com.quatanor.tsz.my.wallet.MyGroupContactsActivity
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity
import com.quatanor.tsz.util.MediaUtil

/**
 * 通讯录adapter
 */

class ContactsListAdapter(
        private val context: Context,
        private val datas: List<ContactsModel>,
        private val isgRroupMaster: Int,
        private val groupId: Int,
        private val activityFlag: Int,
        private val door: Int
) : BaseAdapter(), View.OnClickListener {

    /**
     * Created once and reused for every row inflation.
     */
    private val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.contacts_list_item, null)
        }
        // A recycled row already holds its ViewHolder in the tag, so findViewById and listener
        // setup run only when the row is first created.
        var holder = convertView!!.tag
        if (holder == null) {
            holder = ViewHolder(convertView)
        }
        holder as ViewHolder
        val model = datas[position]
        if (groupId == 5) {
            holder.pinyinView.visibility = View.GONE
            MediaUtil.displayImage(model.headPic, holder.thumbView)
            holder.nickNameView.text = model.nickName
            // onClick reads this tag to learn which contact was tapped.
            holder.contentLayout.tag = model
            convertView.tag = holder
        } else {
            MediaUtil.displayImage(model.headPic, holder.thumbView)
            holder.nickNameView.text = model.nickName
            holder.pinyinView.text = model.pinyin
            holder.contentLayout.tag = model
            // A header appears on the first row and wherever pinyin changes from the previous row.
            // For pinyin A, A, B the headers show on rows 0 and 2.
            if (position == 0) {
                holder.pinyinView.visibility = View.VISIBLE
            } else {
                if (model.pinyin != datas[position - 1].pinyin) {
                    holder.pinyinView.visibility = View.VISIBLE
                } else {
                    holder.pinyinView.visibility = View.GONE
                }
            }
            // The divider is hidden on the last row. Below it is also hidden when the next row
            // starts a new pinyin group, so with A, A, B only row 0 shows a divider.
            if (position == datas.size - 1) {
                holder.lineView.visibility = View.GONE
            } else {
                holder.lineView.visibility = View.VISIBLE
            }
            if (position != datas.size - 1) {
                if (model.pinyin != datas[position + 1].pinyin) {
                    holder.lineView.visibility = View.GONE
                }
            }
            convertView.tag = holder
        }
        return convertView
    }

    /**
     * Always null and 0; rows expose their models only through view tags.
     */
    override fun getItem(position: Int): Void? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas.size
    }

    private inner class ViewHolder(convertView: View) {
        val pinyinView: TextView
        val thumbView: ImageView
        val nickNameView: TextView
        val lineView: View
        val contentLayout: View

        init {
            pinyinView = convertView.findViewById<View>(R.id.pinyin) as TextView
            thumbView = convertView.findViewById<View>(R.id.thumb) as ImageView
            nickNameView = convertView.findViewById<View>(R.id.nick_name) as TextView
            lineView = convertView.findViewById(R.id.line)
            contentLayout = convertView.findViewById(R.id.content_layout)
            // The adapter itself handles clicks, and it is attached once per holder.
            contentLayout.setOnClickListener(this@ContactsListAdapter)
        }
    }

    override fun onClick(v: View) {
        // v is always a holder's contentLayout, whose tag was set to a ContactsModel in getView.
        val model = v.tag as ContactsModel
        if (groupId == 5) {
            context.startActivity(Intent(context, MyGroupContactsActivity::class.java)
                    .putExtra(MyGroupContactsActivity.PARAM_GROUP_ID_INTEGER, model.groupId)
                    .putExtra(MyGroupContactsActivity.PARAM_ACTIVITY_FLAG_INT, activityFlag)
                    .putExtra(MyGroupContactsActivity.PARAM_IN_DOOR_INT, door)
                    .putExtra(MyGroupContactsActivity.PARAM_ISGROUP_INT, 1))

        } else {
            // Checked first, so when groupId is 7 chat always opens, whatever isgRroupMaster
            // holds. A value outside 0, 1 and 2 with any other groupId opens nothing.
            if (isgRroupMaster == 0 || groupId == 7) {
                val intent = Intent(context, ChatActivity::class.java)
                intent.putExtra("personalName", model.nickName)
                intent.putExtra("userThumb", model.headPic)
                intent.putExtra("groupId", model.groupId)
                intent.putExtra("persionalId", model.userId)
                intent.putExtra("isGroup", 0)
                context.startActivity(intent)
            } else if (isgRroupMaster == 2) {
                // Sends the adapter's own groupId, not model.groupId, along with the row's user as
                // the recipient.
                context.startActivity(Intent(context, TransferMoneyActivity::class.java)
                        .putExtra(TransferMoneyActivity.PARAM_ACCEPT_ID_LONG, model.userId)
                        .putExtra(TransferMoneyActivity.PARAM_ACCEPT_THUMB_STRING, model.headPic)
                        .putExtra(TransferMoneyActivity.PARAM_ACCEPT_NICK_NAME_STRING, model.nickName)
                        .putExtra(TransferMoneyActivity.PARAM_TRANSFER_TYPE_INT, 5)
                        .putExtra(TransferMoneyActivity.PARAM_IS_GROUP, 1)
                        .putExtra(TransferMoneyActivity.PARAM_GROUP_ID_INTEGER, groupId))
            } else if (isgRroupMaster == 1) {
                // Opens the personal page with the groupmaster flag set and door fixed at 1.
                context.startActivity(Intent(context, PersonalActivity::class.java)
                        .putExtra("personalName", model.nickName)
                        .putExtra("groupmaster", true).putExtra("door", 1)
                        .putExtra("groupId", model.groupId)
                        .putExtra("personalId", model.userId))

            }
        }
    }
}
