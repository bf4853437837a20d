/*
 * Binds each GroupNewUserInfoModel to a row and handles taps on the row or its accept button.
 * getView reuses convertView together with a ViewHolder kept in its tag. The holder's init
 * registers the adapter as click listener for the content area and the accept view, and getView
 * stores the row's item in both views' tags so onClick can read it back. Accept sends an approval
 * request through the hosting RootActivity, and on success clears isAuth and redraws. A row tap
 * opens the transfer screen when activityFlag is 1, and the personal page otherwise. datas is only
 * read here; the caller owns and fills it.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.GroupNewUserInfoModel
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat
import org.json.JSONObject

/**
 * 我的群内新成员列表的adapter
 */
class MyRedPacketGroupNewMemberListAdapter
//初始化，列表数据，启动该adapter的id，用来区分是群主管理我的群还是普通成员发红包
(private val context: Context, private val datas: List<GroupNewUserInfoModel>, private val activityFlag: Int,
 /** 群id */
 private val groupId: Int) : BaseAdapter(), View.OnClickListener {

    // Created once from the context and reused for every inflated row.
    private val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(this.context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        convertView = if (convertView != null) convertView else inflater.inflate(R.layout.group_new_member_list_item, null)
        // A freshly inflated view has no tag, so a new holder is built for it. Its listeners are
        // therefore registered once per inflated view, not on every bind.
        var viewHolder: ViewHolder? = convertView!!.tag as ViewHolder?
        if (viewHolder == null) {
            viewHolder = ViewHolder(convertView)
        }

        val item = datas[position]

        //设置头像，渠道，昵称，时间戳
        MediaUtil.displayImage(item.headPic, viewHolder.thumbView)

        // Types 1 to 4 load the item's pic and set a channel badge, while type 5 shows a fixed
        // image with no badge. For any other value, both image views keep whatever an earlier bind
        // of this recycled view left in them.
        when (item.channelType) {
            1 -> {
                MediaUtil.displayImage(item.pic, viewHolder.picView)
                viewHolder.channelView.setImageResource(R.mipmap.weixin_session_min)
            }

            2 -> {
                MediaUtil.displayImage(item.pic, viewHolder.picView)
                viewHolder.channelView.setImageResource(R.mipmap.qq_min)
            }
            3 -> {
                MediaUtil.displayImage(item.pic, viewHolder.picView)
                viewHolder.channelView.setImageResource(R.mipmap.weibo_min)
            }

            4 -> {
                MediaUtil.displayImage(item.pic, viewHolder.picView)
                viewHolder.channelView.setImageResource(R.mipmap.app_min)
            }
            5 -> {
                viewHolder.picView.setImageResource(R.mipmap.initiative)
                viewHolder.channelView.setImageBitmap(null)
            }
        }

        viewHolder.nickNameView.text = item.nickname
        viewHolder.timeView.text = TextFormat.formatChatTime(item.createTime)

        //设置tag，点击时取出对应的数据
        viewHolder.contentLayout.tag = item

        // Only the last row swaps line1 for line2; with 5 items, that is position 4.
        if (position == datas.size - 1) {
            viewHolder.line1.visibility = View.GONE
            viewHolder.line2.visibility = View.VISIBLE
        } else {
            viewHolder.line1.visibility = View.VISIBLE
            viewHolder.line2.visibility = View.GONE
        }

        //需要审核时显示通过按钮，隐藏图片和渠道
        if (item.isAuth === 1) {
            viewHolder.acceptView.visibility = View.VISIBLE
            viewHolder.picView.visibility = View.INVISIBLE
            viewHolder.channelView.visibility = View.INVISIBLE
        } else {
            viewHolder.acceptView.visibility = View.INVISIBLE
            viewHolder.picView.visibility = View.VISIBLE
            viewHolder.channelView.visibility = View.VISIBLE
        }

        // The accept view needs its own tag because onClick reads the item from whichever view was
        // tapped.
        viewHolder.acceptView.tag = item

        convertView.tag = viewHolder
        return convertView
    }


    override fun onClick(v: View) {
        // Both views that use this listener carry a GroupNewUserInfoModel in their tag.
        val item = v.tag as GroupNewUserInfoModel
        if (v.id === R.id.accept) {
            //通过审核
            if (item.isAuth === 1) {
                // The dialog cannot be cancelled, which blocks further taps until the response
                // dismisses it.
                val dialog = TszLoadingDialog.Builder(context).setCancelable(false).setHint(R.string.please_wait).build()
                dialog.show()
                val params = HashMap<String, String>()
                params.put("groupId", groupId.toString())
                params.put("userId", item.userId.toString())
                (context as RootActivity).addRequest(Url.PAST_AUTH, params, 0, object : RequestQueue.OnResponseListener {
                    public override fun onResponse(response: JSONObject, requestCode: Int) {
                        if (response.optBoolean("success", false)) {
                            // After rebinding, the row shows the pic and badge instead of the
                            // accept button. The dialog is dismissed whether or not the request
                            // succeeded.
                            item.isAuth = 0
                            notifyDataSetChanged()
                        }
                        dialog.dismiss()
                    }
                })
            }

        } else {
            //准备跳转
            if (activityFlag == 1) {
                //从群聊点击进入的群内新人列表，跳转到私聊转账
                context.startActivity((Intent(context, TransferMoneyActivity::class.java)).putExtra(TransferMoneyActivity.PARAM_ACCEPT_ID_LONG, item.userId)
                        .putExtra(TransferMoneyActivity.PARAM_ACCEPT_THUMB_STRING, item.headPic).putExtra(TransferMoneyActivity.PARAM_ACCEPT_NICK_NAME_STRING, item.nickname)
                        .putExtra(TransferMoneyActivity.PARAM_GROUP_ID_INTEGER, groupId))
            } else {
                context.startActivity((Intent(context, PersonalActivity::class.java)).putExtra("personalId", item.userId).putExtra("groupId", groupId).putExtra("personalName", item.nickname).putExtra("groupmaster", true))
            }

        }
    }


    // Row data is not looked up here, because clicks read items from view tags.
    override fun getItem(position: Int): Nothing? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    // Follows the shared list, so rows the activity adds appear after notifyDataSetChanged.
    override fun getCount(): Int {
        return datas.size
    }

    // Inner class, so it can register the enclosing adapter as the click listener.
    private inner class ViewHolder(view: View) {
        /** 可点击的item区域 */
        val contentLayout: View
        val acceptView: View
        /** 头像 */
        val thumbView: ImageView
        /** 渠道图片 */
        val channelView: ImageView
        /** 显示的图片 */
        val picView: ImageView
        val nickNameView: TextView
        val timeView: TextView
        val line1: View
        val line2: View

        init {
            contentLayout = view.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@MyRedPacketGroupNewMemberListAdapter)
            thumbView = view.findViewById<ImageView>(R.id.thumb)
            picView = view.findViewById<ImageView>(R.id.pic)
            channelView = view.findViewById<ImageView>(R.id.channel)
            nickNameView = view.findViewById<TextView>(R.id.nick_name)
            timeView = view.findViewById<TextView>(R.id.time)
            line1 = view.findViewById(R.id.line1)
            line2 = view.findViewById(R.id.line2)
            acceptView = view.findViewById<TextView>(R.id.accept)
            acceptView.setOnClickListener(this@MyRedPacketGroupNewMemberListAdapter)
        }
    }

}
