/*
 * Binds a list of winning users to list rows, showing each user's head picture, nickname and sz
 * number. getView reuses a recycled row when one is passed in. It keeps each row's child lookups
 * in a ViewHolder stored in the row's tag, so later reuse skips them.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.model.WinnerUserModel
import com.quatanor.tsz.util.MediaUtil

import extra.view.RoundRectImageView

class WinnerUserAdapter(val context: Context, val winnerList: List<WinnerUserModel>) : BaseAdapter() {
    /**
     * Looks up the row's three child views once, so recycled rows avoid repeated findViewById
     * calls.
     */
    private class ViewHolder(view: View) {
        val headIconView: RoundRectImageView = view.findViewById<RoundRectImageView>(R.id.head_icon)

        val userNickNameView: TextView = view.findViewById<TextView>(R.id.user_nickname)

        val szNumberView: TextView = view.findViewById<TextView>(R.id.sz_number)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.winner_user_list_item, null)
        }

        val viewHolder: WinnerUserAdapter.ViewHolder
        // A recycled row already carries its holder in the tag. A freshly inflated row gets a new
        // holder, which is stored in the tag after binding.
        if (null == view!!.tag) {
            viewHolder = WinnerUserAdapter.ViewHolder(view)
        } else {
            viewHolder = view!!.tag as WinnerUserAdapter.ViewHolder
        }

        val model = winnerList[position]

        MediaUtil.displayImage(model.headPic, viewHolder.headIconView)

        viewHolder.userNickNameView.text = context.getString(R.string.user_nickname, model.nickname)
        viewHolder.szNumberView.text = context.getString(R.string.sz_number, model.szNum)

        view.tag = viewHolder

        return view
    }

    override fun getItem(position: Int): WinnerUserModel  = winnerList[position]

    /**
     * Every item reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long = 0

    override fun getCount(): Int = winnerList.size
}
