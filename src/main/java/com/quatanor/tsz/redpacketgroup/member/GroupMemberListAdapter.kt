/*
 * Binds a list of group members to rows that show an avatar, a nickname and a createTime, and
 * handles taps on each row or its checkbox. getView reuses a ViewHolder stored as the row's tag,
 * and also tags the checkbox and content layout with it, so the shared onClick can recover the
 * tapped member. A tap follows one of four paths, chosen by the host activity's activityFlag and
 * by the select and send flags: confirm and return a private-message target, open the member's
 * profile, return the member as a red packet recipient, or toggle the member in selectedDatas.
 * selectedDatas belongs to the caller and is changed in place, so the caller sees every selection
 * made here.
 */
package com.quatanor.tsz.redpacketgroup.member

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SharePrivateRedActivity
import com.quatanor.tsz.model.GroupMemberModel
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import java.io.Serializable

/**
 * door decides which host activity onClick casts the context to: 1 means
 * SearchGroupMemberActivity, and any other value means GroupMemberActivity. lockList holds members
 * whose checkbox is disabled and who cannot be toggled. selectedDatas is keyed by userId; getView
 * reads it and onClick writes it.
 */
class GroupMemberListAdapter(private val door: Int,private val context: Context, private val datas: List<GroupMemberModel>, private val lockList: Map<Long, GroupMemberModel>, private val selectedDatas: MutableMap<Long, GroupMemberModel>, private val isSelectModel: Boolean, private val isSendRedPacket: Boolean, private val isGroupMaster: Boolean, private val lisener: OnCheckedChangeListener?) : BaseAdapter(),View.OnClickListener {
    private val inflater: LayoutInflater
    /**
     * Text searched for in each nickname to pick the highlighted range. It starts empty and is set
     * only through setKwd.
     */
    private var kwd: String
    private val highlightColor: Int

    private fun setKwd(kwd: String) {
        this.kwd = kwd
    }

    init {
        inflater = LayoutInflater.from(context)
        kwd = ""
        setKwd(kwd)
        highlightColor = Color.parseColor("#2BA245")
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

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_member_list_item, null)
        }
        // A recycled row already carries its ViewHolder as its tag. A new row gets a newly built
        // holder, which also wires up the click listeners.
        var tag = convertView.getTag()
        if (tag == null) {
            tag = ViewHolder(convertView)
        }
        val holder = tag as ViewHolder
        val groupMemberModel = datas[position]
        // Binding the model on every call lets onClick act on whichever member the recycled row
        // currently shows.
        holder.data = groupMemberModel
        MediaUtil.displayImage(groupMemberModel.headPic, holder.thumbView)

        val nickname = TextFormat.formatNickName(groupMemberModel.nickName, 20)

        // Highlight the keyword, or the trailing ellipsis when the keyword is not visible
        var start = nickname.indexOf(kwd)
        var end = start + kwd.length
        if (start == -1) {
            // Fallback that highlights the last "..." in the formatted name: for example,
            // "abcdef..." gives start 6 and end 9. If neither is found, start stays -1 and the
            // plain text is set.
            start = nickname.lastIndexOf("...")
            end = start + 3
        }
        if (start != -1) {
            val nickName = SpannableString(nickname)
            nickName.setSpan(ForegroundColorSpan(highlightColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            holder.nickNameView.setText(nickName)
        } else {
            holder.nickNameView.setText(nickname)
        }
        // The signed-in user's own row shows an empty createTime. The ids are compared as strings
        // because the login id is a String.
        if (groupMemberModel.userId.toString() == TszApplication.getInstance().getLoginModel().id)
            holder.createTimeView.setText("")
        else
            holder.createTimeView.setText(groupMemberModel.createTime)

        if (isSelectModel) {
            holder.checkBox.setVisibility(View.VISIBLE)
            if (selectedDatas.containsKey(groupMemberModel.userId)) {
                holder.checkBox.setChecked(true)
            } else {
                holder.checkBox.setChecked(false)
            }
            // A locked member keeps whatever checked state selectedDatas gives it, but its box is
            // disabled, which matches the early return in onClick.
            if (lockList.containsKey(groupMemberModel.userId)) {
                holder.checkBox.setEnabled(false)
            } else {
                holder.checkBox.setEnabled(true)
            }

        } else {
            holder.checkBox.setVisibility(View.GONE)
        }
        // Both click targets carry the holder so that onClick can read holder.data.
        holder.contentLayout.setTag(holder)
        holder.checkBox.setTag(holder)
        // Only the last row swaps line1 for line2, so the bottom row gets its own separator.
        if (position == datas.size - 1) {
            holder.line1.setVisibility(View.GONE)
            holder.line2.setVisibility(View.VISIBLE)
        } else {
            holder.line2.setVisibility(View.GONE)
            holder.line1.setVisibility(View.VISIBLE)
        }
        convertView.setTag(holder)
        return convertView
    }

    override fun onClick(v: View) {
        val holder = v.getTag() as? ViewHolder
        if (holder != null) {
            // Tags are set on every bind before any click can arrive, so data is non-null here.
            val groupMemberModel = holder.data!!
            val falg: Int
            // The cast must match the real host activity, or it throws ClassCastException.
            if(door == 1){
                falg = (context as SearchGroupMemberActivity).activityFlag
            }else {
                falg = (context as GroupMemberActivity).activityFlag
            }
            // When the host's activityFlag equals 5, a tap picks a private-message target instead
            // of using the select or send paths below.
            if(falg == 5){
                if (door ==1){
                    // toLong parses the login id, so a non-numeric id throws
                    // NumberFormatException. Tapping your own row only shows a toast.
                    if (groupMemberModel.userId==(TszApplication.getInstance().loginModel.id).toLong()){
                        Toast.makeText(context,"不能发送私信(私信红包)给自己~", Toast.LENGTH_SHORT).show()
                    }else{
                        val builder1 = LollipopDialog.Builder(context)
                        builder1.setTitle(R.string.warmprompt)
                        builder1.setContent(R.string.send_private_hint)
                        builder1.setPositiveButtonText(R.string.sure)
                        builder1.setNegativeButtonText(R.string.cancel)
                        builder1.setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    // On confirm, the member's id, head picture and nickname go
                                    // back with result code 200, and the search screen closes
                                    // through its close().
                                    val intent = Intent().putExtra(SharePrivateRedActivity.PARAM_PERSONAL_ID_LONG, groupMemberModel.userId)
                                            .putExtra(SharePrivateRedActivity.PARAM_PERSONAL_THUMB_STRING, groupMemberModel.headPic)
                                            .putExtra(SharePrivateRedActivity.PARAM_NICK_NAME_STRING, groupMemberModel.nickName)
                                    (context as SearchGroupMemberActivity).setResult(200, intent)
                                    (context as SearchGroupMemberActivity).close()
                                }
                            }
                        })
                        builder1.build().show()
                    }

                }else {
                    // Same flow as the search branch, but the result goes back through
                    // GroupMemberActivity, which calls finish().
                    if (groupMemberModel.userId==(TszApplication.getInstance().loginModel.id).toLong()){
                        Toast.makeText(context,"不能发送私信(私信红包)给自己~", Toast.LENGTH_SHORT).show()
                    }else{
                        val builder1 = LollipopDialog.Builder(context)
                        builder1.setTitle(R.string.warmprompt)
                        builder1.setContent(R.string.send_private_hint)
                        builder1.setPositiveButtonText(R.string.sure)
                        builder1.setNegativeButtonText(R.string.cancel)
                        builder1.setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    val intent = Intent().putExtra(SharePrivateRedActivity.PARAM_PERSONAL_ID_LONG, groupMemberModel.userId)
                                            .putExtra(SharePrivateRedActivity.PARAM_PERSONAL_THUMB_STRING, groupMemberModel.headPic)
                                            .putExtra(SharePrivateRedActivity.PARAM_NICK_NAME_STRING, groupMemberModel.nickName)
                                    (context as GroupMemberActivity).setResult(200, intent)
                                    (context as GroupMemberActivity).finish()
                                }
                            }
                        })
                        builder1.build().show()
                    }
                }
    }else{
                // Outside select and send modes a click opens the member's profile; groupId is
                // passed only when the host is GroupMemberActivity.
                if (!isSelectModel && !isSendRedPacket) {
                // The profile screen opens for a result under TO_PERSONAL_ACTIVITY_REQUEST_CODE,
                // with isGroupMaster passed as groupmaster. The later cast requires the context to
                // be a RootActivity.
                val personalIntent = Intent(context, PersonalActivity::class.java).putExtra("personalId", groupMemberModel.userId).putExtra("personalName", groupMemberModel.nickName).putExtra("groupmaster", isGroupMaster)
                if (context is GroupMemberActivity) personalIntent.putExtra("groupId", context.groupId)
                (context as RootActivity).startActivityForResult(personalIntent, TO_PERSONAL_ACTIVITY_REQUEST_CODE)
            } else if (!isSelectModel && isSendRedPacket) {
                // Tapping your own row is ignored. Any other member is added to the entries
                // already in selectedDatas, and all of them go back as a Serializable ArrayList
                // with code 200 before the screen finishes.
                if ((TszApplication.getInstance().getLoginModel().id != groupMemberModel.userId.toString())){
                    selectedDatas.put(groupMemberModel.userId, groupMemberModel)
                    (context as RootActivity).setResult(200, Intent().putExtra(GroupMemberActivity.RESULT_SELECTED_DATA_LIST, ArrayList(selectedDatas.values) as Serializable))
                    (context as RootActivity).finish()
                }
            } else {
                // Locked members cannot be toggled, and the listener is not told about the tap.
                if (lockList.containsKey(groupMemberModel.userId)) {
                    return
                }
                if (selectedDatas.containsKey(groupMemberModel.userId)) {
                    selectedDatas.remove(groupMemberModel.userId)
                } else {
                    selectedDatas.put(groupMemberModel.userId, groupMemberModel)
                }
                // Redraws the rows so each checkbox re-reads selectedDatas; this overrides the
                // toggle the checkbox made on its own when tapped.
                this.notifyDataSetChanged()

                // The listener runs after the map has changed, so it sees the new selection state.
                lisener?.onCheckChanged(groupMemberModel)
            }
            }
        }
    }

    /**
     * Called once per toggle in select mode, with the member whose selection just changed.
     */
    interface OnCheckedChangeListener {
        fun onCheckChanged(model: GroupMemberModel)
    }

    /**
     * Built once per inflated row. It registers the adapter as the click listener on the checkbox
     * and the content layout, so every tap goes through onClick.
     */
    private inner class ViewHolder(convertView: View) {

        val checkBox: CheckBox
        val contentLayout: View
        val thumbView: ImageView
        val nickNameView: TextView
        val createTimeView: TextView
        var data: GroupMemberModel? = null
        val line1: View
        val line2: View

        init {
            checkBox = convertView.findViewById<CheckBox>(R.id.check_box)
            checkBox.setOnClickListener(this@GroupMemberListAdapter)
            contentLayout = convertView.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@GroupMemberListAdapter)
            thumbView = convertView.findViewById<ImageView>(R.id.thumb)
            nickNameView = convertView.findViewById<TextView>(R.id.nick_name)
            createTimeView = convertView.findViewById<TextView>(R.id.create_time)
            this.line1 = convertView.findViewById(R.id.line1)
            this.line2 = convertView.findViewById(R.id.line2)
        }
    }

    companion object {
        /**
         * Request code the host receives in onActivityResult when the profile screen returns.
         */
        const val TO_PERSONAL_ACTIVITY_REQUEST_CODE = 39030
    }
}
