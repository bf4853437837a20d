/*
 * Shows a full-screen popup whose list drops down below an anchor view and offers the synthetic
 * ALL_CATAGLORY entry followed by the caller's models, with the current selection's row drawn in
 * the highlight colour. Call show() each time with fresh data. The list shares datas and
 * currentSelectedItem with the inner adapter, which reads them when rows are drawn. A row tap
 * reports that row's model to the listener, and a tap on the dimmed background reports
 * CANCEL_CATAGLORY. Both taps go through close(), which only starts the hide animations; the
 * window is dismissed when the background fade-out ends.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Context
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.model.CatagloryModel

import extra.view.animation.AnimationListener

class CatagloryFilter(private val context: Context) : PopupWindow(context, null, 0) {

    private val contentLayout: View
    private val listView: ListView

    private val datas: MutableList<CatagloryModel>
    private val adapter: BaseAdapter

    /**
     * Compared by id against each row in getView, so only the id matters for highlighting.
     */
    private var currentSelectedItem: CatagloryModel
    private var listener: OnSelectedListener? = null

    private val bgShowAnimation: AlphaAnimation
    private val bgHideAnimation: AlphaAnimation
    private val listShowAnimation: ScaleAnimation
    private val listHideAnimation: ScaleAnimation

    interface OnSelectedListener {
        fun onSelected(model: CatagloryModel)
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.cataglory_filter, null)
        contentLayout = view.findViewById(R.id.content_layout)
        contentLayout.setOnClickListener {
            // Reports a separate CANCEL_CATAGLORY instance that has no title. It shares id -1 with
            // ALL_CATAGLORY, so a listener can tell the two apart only by reference.
            listener?.onSelected(CANCEL_CATAGLORY)
            close()
        }
        contentView = view
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        listView = view.findViewById<View>(R.id.list_view) as ListView
        val params = listView.layoutParams
        // Makes the list half the screen width: 1080 px gives 540, and 720 px gives 360.
        params.width = (540f * context.resources.displayMetrics.widthPixels / 1080).toInt()
        listView.layoutParams = params
        datas = ArrayList()
        adapter = CatagloryListAdapter(context, datas)
        listView.adapter = adapter
        // The default until show() passes the caller's selection.
        currentSelectedItem = ALL_CATAGLORY

        bgShowAnimation = AlphaAnimation(0f, 1f)
        bgShowAnimation.interpolator = AccelerateInterpolator()
        bgShowAnimation.duration = 200
        bgHideAnimation = AlphaAnimation(1f, 0f)
        bgHideAnimation.interpolator = DecelerateInterpolator()
        bgHideAnimation.duration = 200
        // close() does not dismiss the window itself. Dismissing only here lets both hide
        // animations play before the window disappears.
        bgHideAnimation.setAnimationListener(object : AnimationListener() {
            override fun onAnimationEnd(animation: Animation?) {
                dismiss()
            }
        })
        // Scales Y from 0 to 1 around the horizontal centre of the top edge, so the list unrolls
        // downward from the anchor. listHideAnimation below reverses this.
        listShowAnimation = ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
        listShowAnimation.duration = 200
        listShowAnimation.interpolator = AccelerateInterpolator()
        listHideAnimation = ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f)
        listHideAnimation.duration = 200
        listHideAnimation.interpolator = DecelerateInterpolator()
    }

    fun show(datas: List<CatagloryModel>, currentSelectedItem: CatagloryModel, parentView: View) {
        this.datas.clear()
        // ALL_CATAGLORY always sits at index 0, so the caller's item at index n appears at adapter
        // position n + 1.
        this.datas.add(0, ALL_CATAGLORY)
        this.datas.addAll(datas)
        // Drops the popup line_height pixels below parentView.
        showAsDropDown(parentView, 0, context.resources.getDimensionPixelSize(R.dimen.line_height))

        // Set before notifyDataSetChanged so the redrawn rows pick up the new highlight.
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

    /**
     * An inner class so that getView and onClick can read the outer currentSelectedItem and
     * listener and call close().
     */
    private inner class CatagloryListAdapter(private val context: Context, private val datas: List<CatagloryModel>) : BaseAdapter(), View.OnClickListener {
        private val convertViewPadding: Int
        private val convertViewColor: Int
        private val convertViewColorSelected: Int

        init {
            this.convertViewPadding = context.resources.getDimensionPixelSize(R.dimen.margin_size)
            this.convertViewColor = ContextCompat.getColor(context, R.color.color_dark_grey)
            this.convertViewColorSelected = ContextCompat.getColor(context, R.color.color_main)
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var convertView = convertView
            if (convertView == null) {
                convertView = initConvertView()
            }
            val tv = convertView as TextView

            val model = datas[position]
            tv.tag = model
            tv.text = model.title
            tv.setOnClickListener(this)
            // Matches by id only. Passing ALL_CATAGLORY or CANCEL_CATAGLORY as current highlights
            // the first row, along with any caller item whose id is -1.
            if (model.id == currentSelectedItem.id) {
                tv.setTextColor(convertViewColorSelected)
            } else {
                tv.setTextColor(convertViewColor)
            }
            return tv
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

        override fun onClick(v: View) {
            // The tag was set to this row's model in getView, so it identifies the tapped entry
            // without using getItem.
            listener?.onSelected(v.tag as CatagloryModel)
            close()
        }

        /**
         * Rows carry their model in the view tag instead, so no item or id is exposed here.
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
    }

    companion object {
        val ALL_CATAGLORY = CatagloryModel()
        val CANCEL_CATAGLORY = CatagloryModel()

        /**
         * The title comes from the application instance, so TszApplication.getInstance() must be
         * usable the first time the companion is touched.
         */
        init {
            ALL_CATAGLORY.id = -1
            ALL_CATAGLORY.parentId = -1
            ALL_CATAGLORY.title = TszApplication.getInstance().getString(R.string.all_cataglory)
            CANCEL_CATAGLORY.id = -1
            CANCEL_CATAGLORY.parentId = -1
        }
    }
}
