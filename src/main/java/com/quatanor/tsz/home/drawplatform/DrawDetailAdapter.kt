/*
 * Feeds a list of DrawRedPacketModel rows into an AdapterView. Each row shows a logo, group and
 * product names, win and join counts, and, depending on orderType, either a day/hour/minute/second
 * countdown or a status line. Construction starts a Timer that sends a what=1 Message to the
 * supplied Handler once a second from the timer thread; the adapter itself does nothing with those
 * messages. getView binds each row through a ViewHolder and stores the row's model as the tag of
 * its content layout. onClick reads that tag back to open PreviewDrawRedPacketActivity for the
 * item, and opTime turns a millisecond duration into the countdown parts.
 */
package com.quatanor.tsz.home.drawplatform

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.send.drawredpacket.PreviewDrawRedPacketActivity
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.model.TimeModel
import com.quatanor.tsz.util.MediaUtil

import java.util.Timer
import java.util.TimerTask

class DrawDetailAdapter() : BaseAdapter(), View.OnClickListener {
    /**
     * Left public; nothing in this class cancels the task or the timer, so they keep firing until
     * a caller cancels them.
     */
    var timerTask = MyTimerTask()
    var timer = Timer()
    private var context: Context? = null
    private var modelList: List<DrawRedPacketModel>? = null
    private var handler: Handler? = null
    /**
     * Selects the row content in getView: 0 and 2 show the countdown, 1 the in-progress text, 3
     * the lottery time; any other value leaves those views as they were.
     */
    private var orderType: Int = 0
    /**
     * Built only by the four-argument constructor and applied to each logo view by ViewHolder.
     */
    private var logoParams: RelativeLayout.LayoutParams? = null

    /**
     * Runs on the Timer's background thread, so it only hands a message to the Handler, which
     * delivers it on the Handler's own looper.
     */
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            var msg = Message()
            msg.what = 1
            handler!!.sendMessage(msg)
        }

        override fun cancel(): Boolean {
            return super.cancel()
        }
    }

    /**
     * Runs as part of the primary constructor, which both secondary constructors call first, so
     * the first tick (delay 0, then every 1000 ms with fixed delay) is scheduled before their
     * bodies assign context, modelList and handler.
     */
    init {
        timer.schedule(timerTask, 0, 1000)
    }

    /**
     * Leaves handler and logoParams null.
     */
    constructor(context: Context, modelList: List<DrawRedPacketModel>, orderType: Int) : this() {
        this.context = context
        this.modelList = modelList
        this.orderType = orderType
    }

    constructor(context: Context, modelList: List<DrawRedPacketModel>, orderType: Int, handler: Handler) : this() {
        this.context = context
        this.modelList = modelList
        this.orderType = orderType
        this.handler = handler
        // Logo side scales with screen width as 250 px per 1080 px; a 720 px-wide screen gives
        // 720*250/1080.0 = 166.67, truncated to 166.
        val logoSize = ((context.resources.displayMetrics.widthPixels * 250) / 1080.0).toInt()
        // Width adds twice margin_size and height twice margin_middle_size to the logo side.
        logoParams = RelativeLayout.LayoutParams(
                logoSize + context.resources.getDimensionPixelSize(R.dimen.margin_size) * 2,
                logoSize + context.resources.getDimensionPixelSize(R.dimen.margin_middle_size) * 2)
    }

    override fun getItem(position: Int): DrawRedPacketModel {
        return modelList!![position]
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return modelList!!.size
    }

    /**
     * A recycled view is reused; a ViewHolder is created whenever the view's tag is null, which
     * looks up the row views and attaches the click listener.
     */
    override fun getView(position: Int, view: View?, viewGroup: ViewGroup?): View {
        var mView: View
        if (view != null) {
            mView = view
        } else {
            mView = LayoutInflater.from(context).inflate(R.layout.draw_platform_list_item, viewGroup, false)
        }
        var holder = mView.tag
        if (holder == null) {
            holder = ViewHolder(mView)
        }
        holder = holder as ViewHolder
        val model = modelList!![position]
        // onClick reads the row's model back from this tag, so it is set on every bind, recycled
        // views included.
        holder.contentLayout.tag = model
        MediaUtil.displayImage(model.productPic, holder.logoView)
        holder.groupNameView.text = model.groupName
        holder.goodsNameView.text = model.productSub
        when (orderType) {
            0, 2 -> {
                // overTime is treated as a millisecond duration; the day count is shown whole,
                // without a digit split.
                val time = opTime(model.overTime)
                holder.extractNumberView.text = context?.getString(R.string.extract_win_number_of_people, "" + model.winNum)
                holder.joinNumberView.text = context?.getString(R.string.joined_share_number_of_people, "" + model.partakeNum)
                holder.timeLayout.visibility = View.VISIBLE
                holder.runALotteryTimeView.visibility = View.INVISIBLE
                holder.dayView.text = "" + time.day
                // Two-digit values are split into tens and units from their decimal string, e.g.
                // 13 shows 1 and 3; anything else, such as 7, shows 0 and then the value, giving 0
                // and 7.
                if (time.hour > 9 && time.hour < 24) {
                    holder.hour1View.text = ("" + time.hour)[0].toString()
                    holder.hour2View.text = ("" + time.hour)[1].toString()
                } else {
                    holder.hour1View.text = "0"
                    holder.hour2View.text = "" + time.hour
                }
                if (time.minute > 9 && time.minute < 60) {
                    holder.minute1View.text = ("" + time.minute)[0].toString()
                    holder.minute2View.text = ("" + time.minute)[1].toString()
                } else {
                    holder.minute1View.text = "0"
                    holder.minute2View.text = "" + time.minute
                }
                if (time.second > 9 && time.second < 60) {
                    holder.second1View.text = ("" + time.second)[0].toString()
                    holder.second2View.text = ("" + time.second)[1].toString()
                } else {
                    holder.second1View.text = "0"
                    holder.second2View.text = "" + time.second
                }
            }
            1 -> {
                holder.extractNumberView.text = context?.getString(R.string.win_number_of_people, "" + model.winNum)
                holder.joinNumberView.text = context?.getString(R.string.join_share_number_of_people, "" + model.partakeNum)
                holder.runALotteryTimeView.visibility = View.VISIBLE
                holder.runALotteryTimeView.text = context?.getString(R.string.under_way_extract_user)
                // Needs a non-null context here, unlike the safe calls around it.
                holder.runALotteryTimeView.setTextColor(ContextCompat.getColor(context!!, R.color.color_main))
                holder.timeLayout.visibility = View.INVISIBLE
            }
            3 -> {
                holder.extractNumberView.text = context?.getString(R.string.win_number_of_people, "" + model.winNum)
                holder.joinNumberView.text = context?.getString(R.string.join_share_number_of_people, "" + model.partakeNum)
                holder.runALotteryTimeView.visibility = View.VISIBLE
                // lotteryTime is formatted into the string resource as its argument.
                holder.runALotteryTimeView.text = context?.getString(R.string._run_a_lottery_time, model.lotteryTime)
                holder.timeLayout.visibility = View.INVISIBLE
            }
        }
        return mView
    }

    override fun onClick(view: View) {
        // The click comes from a row's content layout, whose tag getView set to that row's model.
        var model = view.tag as DrawRedPacketModel
        var intent = Intent(context, PreviewDrawRedPacketActivity::class.java)
        // Only the item id is passed; the opened screen works from it.
        intent.putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, model.id)
        context!!.startActivity(intent)
    }

    /**
     * Splits a millisecond duration with integer division and remainders: 90061000 gives day 1
     * (86400000 per day), the remaining 3661000 gives hour 1, then 61000 gives minute 1 and 1000
     * gives second 1. For non-negative input hour stays below 24 and minute and second below 60,
     * while day is unbounded.
     */
    private fun opTime(drawTime: Long): TimeModel {
        val day = (drawTime / (24 * 60 * 60 * 1000))
        val hour = (drawTime % (24 * 60 * 60 * 1000) / (60 * 60 * 1000))
        val minute = drawTime % (60 * 60 * 1000) / (60 * 1000)
        val second = (drawTime % (60 * 1000)) / 1000
        val time = TimeModel()
        time.day = day
        time.hour = hour
        time.minute = minute
        time.second = second
        return time
    }

    /**
     * Looks up every row view once; if an id is missing the lookup yields null and the cast to a
     * non-null type throws.
     */
    inner class ViewHolder(val convertView: View?) {
        var contentLayout: View

        var logoView: ImageView

        var groupNameView: TextView

        var goodsNameView: TextView

        var extractNumberView: TextView

        var joinNumberView: TextView

        var runALotteryTimeView: TextView

        var timeLayout: View

        var dayView: TextView

        var hour1View: TextView

        var hour2View: TextView

        var minute1View: TextView

        var minute2View: TextView

        var second1View: TextView

        var second2View: TextView

        var lineView: View

        var leftLayout: View

        var rightLayout: View

        init {
            contentLayout = convertView?.findViewById<View>(R.id.content_layout) as View
            // All rows share the adapter as listener, and the tag set in getView tells them apart.
            contentLayout.setOnClickListener(this@DrawDetailAdapter)
            logoView = convertView?.findViewById<ImageView>(R.id.logo) as ImageView
            logoView.layoutParams = logoParams
            groupNameView = convertView?.findViewById<TextView>(R.id.group_name) as TextView
            goodsNameView = convertView?.findViewById<TextView>(R.id.goods_name) as TextView
            extractNumberView = convertView?.findViewById<TextView>(R.id.extract_win_number_of_people) as TextView
            joinNumberView = convertView?.findViewById<TextView>(R.id.join_share_number_of_people) as TextView
            runALotteryTimeView = convertView?.findViewById<TextView>(R.id._run_a_lottery_time) as TextView
            timeLayout = convertView?.findViewById<View>(R.id.over_time_layout) as View
            dayView = convertView?.findViewById<TextView>(R.id.day) as TextView
            hour1View = convertView?.findViewById<TextView>(R.id.hour1) as TextView
            hour2View = convertView?.findViewById<TextView>(R.id.hour2) as TextView
            minute1View = convertView?.findViewById<TextView>(R.id.minute1) as TextView
            minute2View = convertView?.findViewById<TextView>(R.id.minute2) as TextView
            second1View = convertView?.findViewById<TextView>(R.id.second1) as TextView
            second2View = convertView?.findViewById<TextView>(R.id.second2) as TextView
            lineView = convertView?.findViewById<View>(R.id.line) as View
            leftLayout = convertView?.findViewById<View>(R.id.left_layout) as View
            rightLayout = convertView?.findViewById<View>(R.id.right_layout) as View
            // Once laid out, give the right column the left column's height
            leftLayout.post {
                // Runs after the row is laid out, when leftLayout.height is known; at bind time it
                // would still be 0.
                val rightParams = rightLayout.layoutParams
                if (rightParams != null) {
                    rightParams.height = leftLayout.height
                }
                // Assigning the params back, even the same object, makes the view request a new
                // layout so the changed height takes effect; changing the field alone would not.
                rightLayout.layoutParams = rightLayout.layoutParams
                rightLayout.postInvalidate()
            }

        }
    }
}
