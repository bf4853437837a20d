/*
 * Shows a full-screen popup below an anchor view that lists group member categories, highlights
 * the current one and reports the user's choice through OnSelectedListener. show() refills the
 * datas list that the inner adapter also holds, opens the window, then fades in the background and
 * unfolds the list. close() plays the reverse animations. The window is dismissed only when the
 * background fade-out ends. A row tap reports that row's model and a tap on the surrounding layout
 * reports CANCEL_CATAGLORY; both then call close().
 */
package com.quatanor.tsz.redpacketgroup.member

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.model.GroupMemberCatagloryModel

import extra.view.animation.AnimationListener

import java.util.ArrayList

import org.json.JSONObject

class GroupMemberCatagloryFilter(private val context: Context) : PopupWindow(context, null, 0) {
    private var listener: OnSelectedListener? = null
    private val contentLayout: View
    private val listView: ListView
    /**
     * Rows are highlighted by comparing their id with this item's id in getView.
     */
    private var currentSelectedItem: GroupMemberCatagloryModel? = null
    /**
     * The adapter is given this same list instance, so show() changes it in place with clear and
     * addAll rather than assigning a new list.
     */
    private val datas: MutableList<GroupMemberCatagloryModel>
    private val adapter: BaseAdapter

    private val bgShowAnimation: AlphaAnimation
    private val bgHideAnimation: AlphaAnimation
    private val listShowAnimation: ScaleAnimation
    private val listHideAnimation: ScaleAnimation

    init {
        val inflate = LayoutInflater.from(context).inflate(R.layout.cataglory_filter, null)
        contentView = inflate
        contentLayout = contentView.findViewById(R.id.content_layout)
        // A tap that lands on the content layout rather than on a clickable row counts as a
        // cancel, so the listener receives the sentinel whose id is -1.
        contentLayout.setOnClickListener { v ->
            //取消时回调
            listener?.onSelected(CANCEL_CATAGLORY)
            close()
        }
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        listView = contentView.findViewById<ListView>(R.id.list_view)
        val layoutParams = listView.layoutParams
        // Sets the list width to half the screen, because 540 / 1080 = 0.5; on a 720 px wide
        // screen the list is 360 px wide.
        layoutParams.width = (540f / 1080 * context.resources.displayMetrics.widthPixels).toInt()
        listView.layoutParams = layoutParams
        datas = ArrayList()
        adapter = CatagloryListAdapter(context, datas)
        listView.adapter = adapter


        bgShowAnimation = AlphaAnimation(0f, 1f)
        bgShowAnimation.interpolator = AccelerateInterpolator()
        bgShowAnimation.duration = 200

        bgHideAnimation = AlphaAnimation(1f, 0f)
        bgHideAnimation.interpolator = DecelerateInterpolator()
        bgHideAnimation.duration = 200
        // dismiss runs only from this callback, so the 200 ms fade-out stays visible; dismissing
        // inside close() would remove the window before any animation played.
        bgHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                dismiss()
            }
        })

        // Only the Y scale changes, from 0 to 1, with the pivot at the top centre (0.5 and 0,
        // relative to the view itself), so the list grows downward from its top edge.
        listShowAnimation = ScaleAnimation(1f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f)
        listShowAnimation.duration = 200
        listShowAnimation.interpolator = AccelerateInterpolator()

        listHideAnimation = ScaleAnimation(1f, 1f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f)
        listHideAnimation.duration = 200
        listHideAnimation.interpolator = DecelerateInterpolator()
    }

    fun show(currentSelectedItem: GroupMemberCatagloryModel, datas: List<GroupMemberCatagloryModel>, parentView: View) {
        this.datas.clear()
        this.datas.addAll(datas)
        // Places the popup one line_height below the bottom of parentView, with no horizontal
        // offset.
        showAsDropDown(parentView, 0, context.resources.getDimensionPixelSize(R.dimen.line_height))
        // This must be set before notifyDataSetChanged, because the rebuilt rows read it to choose
        // their text colour.
        this.currentSelectedItem = currentSelectedItem
        adapter.notifyDataSetChanged()
        contentLayout.startAnimation(bgShowAnimation)
        listView.startAnimation(listShowAnimation)
    }

    fun close() {
        listView.startAnimation(listHideAnimation)
        contentLayout.startAnimation(bgHideAnimation)
    }

    fun setOnSelectedListener(listener: OnSelectedListener) {
        this.listener = listener
    }

    private inner class CatagloryListAdapter(private val context: Context, private val datas: List<GroupMemberCatagloryModel>) : BaseAdapter(), View.OnClickListener {
        private val convertViewPadding: Int
        private val convertViewColor: Int
        private val convertViewColorSelected: Int

        init {
            convertViewPadding = context.resources.getDimensionPixelSize(R.dimen.margin_size)
            convertViewColor = ContextCompat.getColor(context, R.color.color_dark_grey)
            convertViewColorSelected = ContextCompat.getColor(context, R.color.color_main)
        }

        override fun getCount(): Int {
            return datas.size
        }

        /**
         * No model is returned here and every id is 0; each row keeps its model in the view tag
         * instead, and onClick reads it from there.
         */
        override fun getItem(position: Int): Nothing? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Recycled views are reused. Text, tag and colour are reset on every call, so a recycled
         * row never keeps the colour or model of its previous position.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var convertView = convertView
            if (convertView == null) {
                convertView = initConvertView()
            }
            val view = convertView as TextView?
            val model = datas[position]
            view!!.tag = model
            view.text = model.name
            view.setOnClickListener(this)
            // Only the row whose id matches the current selection gets the main colour, and every
            // other row gets dark grey.
            if (model.id == currentSelectedItem?.id) {
                view.setTextColor(convertViewColorSelected)
            } else {
                view.setTextColor(convertViewColor)
            }
            return convertView
        }

        private fun initConvertView(): View {
            val convertView = TextView(context)
            convertView.isClickable = true
            convertView.setBackgroundResource(R.drawable.list_item_selector)
            convertView.textSize = 14f
            convertView.setSingleLine(true)
            convertView.ellipsize = TextUtils.TruncateAt.END
            convertView.setPadding(convertViewPadding, convertViewPadding, convertViewPadding, convertViewPadding)
            convertView.setTextColor(convertViewColor)
            return convertView
        }

        /**
         * The model comes back from the tag set in getView. close() runs even when no listener is
         * registered, so the popup always hides after a tap.
         */
        override fun onClick(v: View) {
            if (listener != null) {
                listener!!.onSelected((v.tag as GroupMemberCatagloryModel?)!!)
            }
            close()
        }
    }

    interface OnSelectedListener {
        fun onSelected(model: GroupMemberCatagloryModel)
    }

    companion object {
        /**
         * This sentinel is built from a null JSONObject. The companion init then sets its id to
         * -1, so listeners can recognise a cancel by that id.
         */
        val CANCEL_CATAGLORY = GroupMemberCatagloryModel(null as JSONObject?)

        init {
            CANCEL_CATAGLORY.id = -1
        }
    }
}
