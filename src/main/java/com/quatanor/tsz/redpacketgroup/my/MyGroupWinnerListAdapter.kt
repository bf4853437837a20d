/*
 * Binds a list of WinnerUserModel winners into rows that show the avatar, nickname, phone, number
 * and delivery state, and handles three buttons on each row. getView stores the row's model in the
 * tags of the clickable views, and the single onClick reads it back from the tag of the view that
 * was tapped. A phone tap dials the number. The message button opens a chat, or, when isLogin is
 * not 1, shows a dialog offering to call instead. The delivery button sends a status toggle
 * through the hosting MyGroupWinnerListActivity and reloads the list when the request succeeds.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.WinnerUserModel
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity
import com.quatanor.tsz.util.MediaUtil

import extra.view.RoundRectImageView

import java.io.Serializable
import java.util.HashMap

import org.json.JSONObject

class MyGroupWinnerListAdapter(val context: Context, val winnerList: List<WinnerUserModel>) : BaseAdapter(), View.OnClickListener {

    /**
     * Sent as the "groupId" extra when a chat is opened; it stays 0 when the two-argument
     * constructor is used.
     */
    private var groupId = 0

    constructor(context: Context, winnerList: List<WinnerUserModel>, groupId: Int) : this(context, winnerList) {
        this.groupId = groupId
    }

    /**
     * Looks up the row's views and registers the adapter as click listener on the phone, message
     * and delivery views, so taps on all three reach onClick.
     */
    private inner class ViewHolder(view: View?) {

        val contentLayout: View = view?.findViewById<View>(R.id.content_layout) as View

        val logoView: RoundRectImageView = view?.findViewById<RoundRectImageView>(R.id.logo) as RoundRectImageView

        val userNickNameView: TextView = view?.findViewById<TextView>(R.id.user_nickname) as TextView

        val phoneView: TextView = view?.findViewById<TextView>(R.id.phone) as TextView

        val szNumberView: TextView = view?.findViewById<TextView>(R.id.sz_number) as TextView

        val delivered: TextView = view?.findViewById<TextView>(R.id.delivered) as TextView
        val privateMsgUserView: TextView = view?.findViewById<TextView>(R.id.private_msg_user) as TextView
        val signDeliveredGoodsView: TextView = view?.findViewById<TextView>(R.id.sign_delivered_goods) as TextView

        init {
            phoneView.setOnClickListener(this@MyGroupWinnerListAdapter)
            privateMsgUserView.setOnClickListener(this@MyGroupWinnerListAdapter)
            signDeliveredGoodsView.setOnClickListener(this@MyGroupWinnerListAdapter)
        }
    }

    override fun getItem(position: Int): WinnerUserModel {
        return winnerList[position]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return winnerList.size
    }

    /**
     * Reuses convertView when one is given, otherwise inflates winner_list_item without attaching
     * it to parent, then fills every field from the model at position. Each branch sets both text
     * and tag, so a recycled row never keeps a previous winner's values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.winner_list_item, parent, false)
        val holder = (view.tag ?: ViewHolder(view)) as ViewHolder
        val winnerUserModel = winnerList[position]
        holder.contentLayout.tag = winnerUserModel

        MediaUtil.displayImage(winnerUserModel.headPic, holder.logoView)

        holder.userNickNameView.text = context.getString(R.string.user_nickname, winnerUserModel.nickname)

        // When phoneNum is empty, the phone text and tag are cleared.
        if ("" != winnerUserModel.phoneNum) {
            holder.phoneView.text = context.getString(R.string.phone, winnerUserModel.phoneNum)

            // Highlight the number part of the phone text
            val phoneStyle = SpannableStringBuilder(holder.phoneView.text)
            // Colours from index 4 to the end of the formatted text, so setSpan needs that text to
            // be at least four characters long.
            phoneStyle.setSpan(ForegroundColorSpan(Color.parseColor("#0069B2")), 4, holder.phoneView.text.length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
            holder.phoneView.text = phoneStyle

            holder.phoneView.tag = winnerUserModel
        } else {
            holder.phoneView.text = ""
            holder.phoneView.tag = null
        }

        holder.szNumberView.text = context.getString(R.string.sz_number, winnerUserModel.szNum)
        // An isSend of 1 marks the row as delivered: the delivered label shows and the button
        // offers cancel_sign. Any other value hides the label and offers sign_delivered_goods.
        if (winnerUserModel.isSend == 1) {
            holder.delivered.visibility = View.VISIBLE
            holder.signDeliveredGoodsView.text = context.resources.getText(R.string.cancel_sign)
        } else {
            holder.delivered.visibility = View.GONE
            holder.signDeliveredGoodsView.text = context.resources.getText(R.string.sign_delivered_goods)
        }
        holder.signDeliveredGoodsView.tag = winnerUserModel
        holder.privateMsgUserView.tag = winnerUserModel
        return view
    }

    override fun onClick(view: View) {
        // The tag is the model bound in getView. The phone path ignores a null model.
        val winnerUserModel = view.tag as? WinnerUserModel
        // Picks the action by view id; the three ids match the views wired up in ViewHolder.
        when (view.id) {
            R.id.phone -> {
                if (winnerUserModel == null) return
                // ACTION_CALL dials straight away instead of opening the dialer, which on Android
                // needs the CALL_PHONE permission.
                val intent = Intent(Intent.ACTION_CALL)
                val data = Uri.parse("tel:" + winnerUserModel?.phoneNum)
                intent.data = data
                context.startActivity(intent)
            }
            // Only an isLogin of exactly 1 opens the chat. Any other value shows a dialog whose
            // positive button dials the winner, and the other buttons do nothing.
            R.id.private_msg_user -> if (winnerUserModel?.isLogin == 1) {
                // userId is converted to Long and passed as a Serializable under "persionalId",
                // with "isGroup" fixed at 1.
                context.startActivity(Intent(context, ChatActivity::class.java)
                        .putExtra("persionalId", winnerUserModel?.userId?.toLong() as Serializable?)
                        .putExtra("userThumb", winnerUserModel?.headPic)
                        .putExtra("personalName", winnerUserModel?.nickname)
                        .putExtra("groupId", groupId)
                        .putExtra("isGroup", 1))
            } else {
                LollipopDialog.Builder(context)
                        .setCancelable(true)
                        .setStyle(LollipopDialog.Style.STYLE_SELECT)
                        .setContent(R.string.private_msg_winner_user_hint)
                        .setPositiveButtonText(R.string.go_phone)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                when (buttonId) {
                                    LollipopDialog.ButtonId.BUTTON_POSITIVE -> {
                                        val intent = Intent(Intent.ACTION_CALL)
                                        val data = Uri.parse("tel:" + winnerUserModel?.phoneNum)
                                        intent.data = data
                                        context.startActivity(intent)
                                    }
                                    else -> {}
                                }
                            }

                        })
                        .build().show()
            }
            R.id.sign_delivered_goods -> {
                val params = HashMap<String, String>()
                params["userId"] = "" + winnerUserModel?.userId
                params["lotteryId"] = "" + winnerUserModel?.lotteryId
                // Sends the opposite of the current state: an isSend of 0 sends "1", while 1 or
                // any other value sends "0". For example, a delivered row with isSend 1 is sent as
                // "0", which clears the mark.
                params["isSend"] = "" + if (winnerUserModel?.isSend == 0) 1 else 0

                (context as MyGroupWinnerListActivity).addRequest(Url.UPDATE_WINNER_STATUS, params, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        if (response.optBoolean("success", false)) {
                            // Reloads from the first page, so the list is replaced and the row
                            // shows its new state.
                            (context as MyGroupWinnerListActivity).startIndex = 0
                            (context as MyGroupWinnerListActivity).getDataFromServer()
                            this@MyGroupWinnerListAdapter.notifyDataSetChanged()
                        } else {
                            // On failure the list stays as it was and only a short toast is shown.
                            Toast.makeText(context, R.string.update_failed, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }
}
