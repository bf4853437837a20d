/*
 * Binds SystemMsgModel items to list rows and handles row taps, the expand/retract toggle and
 * long-press deletion. Each row's ViewHolder is stored in the row's tag and registers this adapter
 * as the row's listener. The bound model sits in the tags of the content layout and the toggle, so
 * the handlers can find the row's current item. Clicks change flags on the model and rebind
 * through notifyDataSetChanged. A long-press remembers the model in tempModel and shows one reused
 * dialog, and confirming it sends a delete request that removes the model from the shared list
 * when it succeeds.
 */
package com.quatanor.tsz.home.message

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.model.SystemMsgModel
import org.json.JSONObject

class SystemMsgListAdapter(context: Context, datas: List<SystemMsgModel>) : BaseAdapter(), View.OnClickListener, View.OnLongClickListener {

    /**
     * This is the caller's list, not a copy. Deletion casts it to a mutable collection, so the
     * fragment's ArrayList is edited in place.
     */
    private val datas: List<SystemMsgModel>
    private val inflater: LayoutInflater
    private val context: Context

    init {
        this.datas = datas
        this.context = context
        this.inflater = LayoutInflater.from(context)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView ?: inflater.inflate(R.layout.system_msg_list_item, null)
        // A recycled row already carries its holder in the tag. A new row builds one, and that
        // constructor sets the tag and wires the listeners.
        val viewHolder = (view.tag ?: ViewHolder(view)) as ViewHolder
        val model = datas[position]
        // Tags are rewritten on every bind so that click handlers act on the item the recycled row
        // now shows.
        viewHolder!!.contentLayout.tag = model
        viewHolder!!.titleView.text = model.title
        viewHolder!!.isNewView.visibility = if (model.isOpen) View.INVISIBLE else View.INVISIBLE
        viewHolder!!.thumbView.setImageResource(if (model.isOpen) R.mipmap.system_msg else R.mipmap.system_msg_new)
        viewHolder!!.timeView.text = model.createTime
        viewHolder!!.showAllContentView.tag = model
        viewHolder!!.contentView.text = model.contact
        if (!model.isShowAllContent) {
            viewHolder!!.contentView.maxLines = 2
            // Offer the expand toggle only once the laid-out text exceeds two lines
            viewHolder!!.contentView.post(Runnable {
                // The line count is read inside post, when the TextView has been laid out and its
                // layout is available.
                val lineCount = viewHolder.contentView.layout.lineCount
                if (lineCount > 0 && lineCount > 2) {
                    viewHolder.showAllContentView.setText(R.string.all_content)
                    viewHolder.showAllContentView.visibility = View.VISIBLE
                } else {
                    viewHolder.showAllContentView.visibility = View.GONE
                }
            })
        } else {
            // Expanded rows raise the limit to 100 lines and show the retract label.
            viewHolder.contentView.maxLines = 100
            viewHolder.showAllContentView.setText(R.string.retract)
            viewHolder.showAllContentView.visibility = View.VISIBLE
        }
        // The last row shows the second divider instead of the first. For example, with 5 items,
        // position 4 gets line2.
        if (position == datas.size - 1) {
            viewHolder!!.lineView1.visibility = View.GONE
            viewHolder!!.lineView2.visibility = View.VISIBLE
        } else {
            viewHolder!!.lineView1.visibility = View.VISIBLE
            viewHolder!!.lineView2.visibility = View.GONE
        }
        view.tag = viewHolder
        return view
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

    override fun onClick(view: View) {
        // Only the toggle has the id show_all_content. Every other click here comes from a row's
        // content layout.
        when (view.id) {
            R.id.show_all_content -> {
                val model = view.tag as? SystemMsgModel
                // Flips the expanded flag. With no model, the safe call skips the assignment.
                model?.isShowAllContent = if (model != null) !model.isShowAllContent else true
                notifyDataSetChanged()
            }
            else -> {
                val model = view.tag as? SystemMsgModel
                // Opens BrowserActivity with the model's link under the extra "link", then marks
                // the item opened so its thumbnail switches to the read icon on rebind.
                context.startActivity(Intent(context, BrowserActivity::class.java)
                        .putExtra("link", model?.link))
                model?.isOpen = true
                notifyDataSetChanged()
            }
        }
    }

    /**
     * The dialog is built on the first long-press and reused after that. Its listener reads
     * tempModel when the button is pressed, so it acts on the last long-pressed item.
     */
    private var deleteDialog: LollipopDialog? = null
    override fun onLongClick(view: View): Boolean {
        tempModel = view.tag as? SystemMsgModel
        deleteDialog = deleteDialog ?: LollipopDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setContent(R.string.delete_store_msg_content)
                .setCancelable(true)
                .setPositiveButtonText(R.string.delete)
                .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            val params = HashMap<String, String>()
                            // The model is captured at confirmation, so the response removes the
                            // confirmed item even if tempModel changes while the request is
                            // pending.
                            val model = tempModel
                            // Sends "0" when no model was captured.
                            params["messageId"] = (model?.id ?: 0).toString() + ""
                            params["userId"] = TszApplication.getInstance().loginModel.id.toString() + ""
                            (context as RootActivity).addRequest(Url.DELETE_SYSTEM_MESSAGE, params, 0, object : RequestQueue.OnResponseListener {
                                override fun onResponse(response: JSONObject, requestCode: Int) {
                                    if (response.optBoolean("success", false)) {
                                        (datas as MutableCollection<SystemMsgModel?>).remove(model)
                                        // Clears tempModel only if no other row was long-pressed
                                        // in the meantime.
                                        if (tempModel === model) tempModel = null
                                        notifyDataSetChanged()
                                    }
                                }
                            })
                        }
                    }
                })
                .build()
        deleteDialog?.show()
        // Returning true consumes the long-press, so no click follows it.
        return true
    }

    /**
     * Looks up each row view once and registers the adapter as the content layout's click and
     * long-click listener and as the toggle's click listener. Setting the tag in init lets getView
     * reuse the holder.
     */
    inner class ViewHolder(convertView: View) {
        val contentLayout: View
        val thumbView: ImageView
        val isNewView: View
        val timeView: TextView
        val titleView: TextView
        val contentView: TextView
        val showAllContentView: TextView
        val lineView1: View
        val lineView2: View
        private val convertView: View

        init {
            this.contentLayout = convertView.findViewById(R.id.content_layout)
            contentLayout.setOnClickListener(this@SystemMsgListAdapter)
            contentLayout.setOnLongClickListener(this@SystemMsgListAdapter)
            this.thumbView = convertView.findViewById<ImageView>(R.id.thumb)
            this.isNewView = convertView.findViewById(R.id.is_new)
            this.timeView = convertView.findViewById<TextView>(R.id.time)
            this.titleView = convertView.findViewById<TextView>(R.id.title)
            this.contentView = convertView.findViewById<TextView>(R.id.content)
            this.showAllContentView = convertView.findViewById<TextView>(R.id.show_all_content)
            this.showAllContentView.setOnClickListener(this@SystemMsgListAdapter)
            this.lineView1 = convertView.findViewById(R.id.line1)
            this.lineView2 = convertView.findViewById(R.id.line2)
            this.convertView = convertView
            convertView.tag = this
        }
    }

    /**
     * Model of the most recent long-press. The delete dialog's listener reads it when the delete
     * button is pressed.
     */
    var tempModel: SystemMsgModel? = null

}
