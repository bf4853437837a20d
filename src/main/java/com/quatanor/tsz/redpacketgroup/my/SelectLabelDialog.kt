/*
 * Shows a dialog of group labels with an "all" check box on top, and reports which labels were
 * chosen when the send button is pressed. Each row's check box writes into its GroupLabelModel
 * through onCheckedChanged, while the "all" box clears every row when clicked. Both paths keep one
 * rule: the "all" box is checked exactly when no row is checked. onClick reads that state to build
 * the result for OnSelectedListener. The dialog is not cancelable, so only the cancel and send
 * buttons close it.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.util.TextFormat

/**
 * The datas models are shared and changed in place, so their isChecked flags stay altered after
 * the dialog closes.
 */
class SelectLabelDialog constructor(context: Context, private val datas: List<GroupLabelModel>, private val listener: OnSelectedListener) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private val inflater: LayoutInflater
    private var onCancelButtonClickListener: OnCancelButtonClickListener? = null
    private val adapter: BaseAdapter
    private val allLabelView: CheckBox

    init {
        inflater = LayoutInflater.from(context)
        setContentView(R.layout.dialog_select_label)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window!!.setDimAmount(0.4f)
        setCancelable(false)
        val cancelView = findViewById<View>(R.id.cancel)
        // Posted so it runs after layout, when cancelView has a measured height that line3 can
        // copy.
        cancelView.post { findViewById<View>(R.id.line3).let { it.layoutParams.height = cancelView.height; it.requestLayout() } }
        cancelView.setOnClickListener(this)
        findViewById<View>(R.id.send).setOnClickListener(this)
        if (this.datas.isEmpty()) {
            findViewById<View>(R.id.line1).visibility = View.GONE
        }
        adapter = ListAdapter()
        allLabelView = findViewById<CheckBox>(R.id.all_check_box)
        allLabelView.isChecked = true
        // A click listener rather than a checked-change listener, so the programmatic isChecked
        // writes elsewhere never trigger the row-clearing below.
        allLabelView.setOnClickListener {
            // When the user unchecks "all" while no row is checked, it is re-checked, because
            // leaving nothing selected is not allowed.
            if (!allLabelView.isChecked) {
                var hasChecked = false
                for (model in datas) {
                    if (model.isChecked) {
                        hasChecked = true
                        break
                    }
                }
                if (!hasChecked) {
                    allLabelView.isChecked = true
                    return@setOnClickListener
                }
                allLabelView.isChecked = false
                return@setOnClickListener
            }
            // Checking "all" clears every row. Rebinding may fire onCheckedChanged(false) on
            // recycled rows, which only re-asserts the checked "all" box.
            for (model in datas) {
                model.isChecked = false
            }
            adapter.notifyDataSetChanged()
        }
        val listView = findViewById<ListView>(R.id.list_view)
        // Limit the list height, scaled from a 1920px-high reference screen, when there are many labels
        if (this.datas.size > 6) {
            // For example, a 1280px-high screen gives 1280 / 1920 * 756 = 504px.
            listView.layoutParams.height = (context.resources.displayMetrics.heightPixels / 1920.0 * 756).toInt()
        }
        listView.adapter = adapter
    }

    override fun onClick(v: View) {
        if (v.id == R.id.send) {
            if (allLabelView.isChecked) {
                // When all labels are chosen, the listener gets "0" instead of an id list.
                listener.onSelected("0")
            } else {
                // Because of the "all" rule, at least one row is checked here. For ids 3 and 7
                // this builds "3,7,", and the substring drops the last comma to give "3,7".
                val sb = StringBuilder("")
                for (model in datas) {
                    if (model.isChecked) {
                        sb.append(model.id)
                        sb.append(",")
                    }
                }
                listener.onSelected(sb.substring(0, sb.length - 1))
            }
            dismiss()
        } else if (v.id == R.id.cancel) {
            // A custom cancel listener replaces the default dismiss, so it must close the dialog
            // itself if that is wanted.
            if (onCancelButtonClickListener != null) {
                onCancelButtonClickListener!!.onCancelButtonClick()
            } else {
                dismiss()
            }
        }
    }

    fun setOnCancelButtonClickListener(listener: OnCancelButtonClickListener): SelectLabelDialog {
        onCancelButtonClickListener = listener
        return this
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val model = buttonView.tag as GroupLabelModel
        model.isChecked = isChecked
        // Unchecking the last checked row turns "all" back on. Any other change turns "all" off.
        if (!isChecked) {
            var hasChecked = false
            for (item in datas) {
                if (item.isChecked) {
                    hasChecked = true
                    break
                }
            }
            if (!hasChecked) {
                allLabelView.isChecked = true
                return
            }
            allLabelView.isChecked = false
            return
        }
        allLabelView.isChecked = false
    }

    private inner class ListAdapter : BaseAdapter() {
        override fun getItem(i: Int): Void? {
            return null
        }

        override fun getItemId(i: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            return datas.size
        }

        override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View? {
            var view = convertView
            if (view == null) {
                view = inflater.inflate(R.layout.select_label_list_item, null)
            }
            val holder = view!!.tag ?: ViewHolder(view)
            holder as ViewHolder
            val model = datas[i]
            holder.labelView.text = TextFormat.formatNickName(model.labelName)
            // The tag is set before isChecked, so the checked-change callback fired while binding
            // writes into this row's model and not into one from a recycled view.
            holder.labelView.tag = model
            holder.hintView.text = model.userNames
            holder.labelView.isChecked = model.isChecked
            view.tag = holder
            // The last row hides its divider.
            if (i == datas.size - 1) {
                holder.line.visibility = View.GONE
            } else {
                holder.line.visibility = View.VISIBLE
            }
            return view
        }
    }

    private inner class ViewHolder(convertView: View) {
        val labelView = convertView.findViewById<CheckBox>(R.id.check_box)
        val hintView = convertView.findViewById<TextView>(R.id.hint)
        val line = convertView.findViewById<View>(R.id.line)
        init {
            labelView.setOnCheckedChangeListener(this@SelectLabelDialog)
        }
    }

    interface OnCancelButtonClickListener {
        fun onCancelButtonClick()
    }

    interface OnSelectedListener {
        fun onSelected(selectedIds: String)
    }
}
