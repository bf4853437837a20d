/*
 * Binds a list of draw red packet models to list rows, choosing each row's layout from the model's
 * status. Status 0 shows an in-progress card with a day/hour/minute/second countdown taken from
 * overTime. Status 2 shows an announced card with draw time, resend and winner-list buttons.
 * Status 1 collapses the row. Clicks on a row or its buttons all reach onClick, which reads the
 * model back from the clicked view's tag. Separately, a Timer started in the constructor posts a
 * what=1 message to the supplied handler once a second, and notifyDataSetChanged recomputes the
 * cached status indices before rows are rebound.
 */
package com.quatanor.tsz.redpacketgroup

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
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
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.model.TimeModel
import com.quatanor.tsz.redpacketgroup.my.MyGroupWinnerListActivity
import com.quatanor.tsz.util.MediaUtil

import java.util.Timer
import java.util.TimerTask

/**
 * Acts as both the adapter and the single click listener for every clickable view it binds. The
 * context must be a MyDrawRedPacketActivity for the continue-share button to work.
 */
class MyDrawRedPacketAdapter(val drawRedList: List<DrawRedPacketModel>, val context: Context, val handler: Handler, val groupId: Int) : BaseAdapter(), View.OnClickListener {
    /**
     * Created eagerly so the constructor can schedule it. It keeps firing until the owner cancels
     * timer or timerTask.
     */
    var timerTask: MyTimerTask = MyTimerTask()
    var timer: Timer
    /**
     * One LayoutParams instance shared by every row's logo. Its width is logo_size plus twice
     * margin_size, and its height is logo_size plus twice margin_middle_size.
     */
    private val logoParams: RelativeLayout.LayoutParams
    /**
     * Both indices stay 0 when no item has the matching status.
     */
    var status1Index: Int = 0
    var status2Index: Int = 0

    init {
        timer = Timer()
        // Starts with no delay and then repeats every 1000 ms on the Timer's own thread. The task
        // therefore only sends a message and never touches views.
        timer.schedule(timerTask, 0, 1000)
        status1Index = 0
        status2Index = 0
        // The indices are zeroed just above because the calc methods only write on a match.
        calcStatus1Index()
        calcStatus2Index()
        // Scales the logo to a quarter-ish of a 1080-wide design. Multiplying before dividing
        // keeps precision, e.g. a 720 px screen gives 720*250/1080 = 166.
        var logo_size = context.resources.displayMetrics.widthPixels * 250 / 1080

        logoParams = RelativeLayout.LayoutParams(logo_size + context.resources.getDimensionPixelSize(R.dimen.margin_size) * 2, logo_size + context.resources.getDimensionPixelSize(R.dimen.margin_middle_size) * 2)

    }

    /**
     * Linear scan that stops at the first item with status 1. If none is found, the previous value
     * is left unchanged.
     */
    private fun calcStatus1Index() {//计算首个状态为1的下标
        for (i in 0..drawRedList.size - 1) {
            if (drawRedList[i].status == 1) {
                status1Index = i
                break
            }
        }
    }

    /**
     * Same scan for status 2. getView uses the result to decide which announced row carries the
     * section header.
     */
    private fun calcStatus2Index() {//计算首个已公布的下标
        for (i in 0..drawRedList.size - 1) {
            if (drawRedList[i].status == 2) {
                status2Index = i
                break
            }
        }
    }

    /**
     * Recomputes the indices before calling super, so the getView calls triggered by the
     * notification already see the new positions.
     */
    override fun notifyDataSetChanged() {
        calcStatus1Index()
        calcStatus2Index()
        super.notifyDataSetChanged()
    }

    override fun getItem(position: Int): DrawRedPacketModel = drawRedList[position]

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    override fun getItemId(position: Int): Long =0

    override fun getCount(): Int = drawRedList.size

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val drawRedPacketModel = getItem(position)
        // Reuses the recycled row when one is given. Inflating with a null parent means the root's
        // layout_ attributes from XML are not applied.
        var finalView = convertView ?: LayoutInflater.from(context).inflate(R.layout.my_group_red_packet_detail_item, null)
        // A recycled row already carries its ViewHolder in its tag. A fresh row builds one, which
        // also wires the click listeners once.
        var viewHolder = (finalView.tag ?: ViewHolder(finalView)) as ViewHolder

        // Always stored, because onClick casts the clicked view's tag straight to
        // DrawRedPacketModel.
        viewHolder.contentLayout.setTag(drawRedPacketModel)
        when (drawRedPacketModel.status) {
            0 -> {//抽奖进行中
                // Only the very first row gets the red underway header. Other in-progress rows
                // show the thin line1 divider instead.
                if (position == 0) {
                    viewHolder.redPacketStatusView.setTextColor(ContextCompat.getColor(context, R.color.color_red))
                    viewHolder.redPacketStatusView.setText(context.resources.getText(R.string.underway))
                    viewHolder.redPacketStatusView.visibility = View.VISIBLE
                    viewHolder.line1View.visibility = View.GONE
                } else {
                    viewHolder.redPacketStatusView.visibility = View.GONE
                    viewHolder.line1View.visibility = View.VISIBLE
                }

                MediaUtil.displayImage(drawRedPacketModel.productPic, viewHolder.logoView)
                viewHolder.contentLayout.visibility = View.VISIBLE
                viewHolder.lineView.visibility = View.VISIBLE
                viewHolder.groupNameView.setText(drawRedPacketModel.groupName)
                viewHolder.goodsNameView.setText(drawRedPacketModel.productSub)
                viewHolder.extractNumberView.setText(context.getString(R.string.extract_win_number_of_people, "" + drawRedPacketModel.winNum))
                viewHolder.joinNumberView.setText(context.getString(R.string.joined_share_number_of_people, "" + drawRedPacketModel.partakeNum))
                // INVISIBLE rather than GONE, so the card keeps the same height as an announced
                // card.
                viewHolder.runALotteryTimeView.visibility = View.INVISIBLE//为了把占位
                viewHolder.timeLayout.visibility = View.VISIBLE
                viewHolder.continueShareView.visibility = View.VISIBLE
                viewHolder.continueShareView.setTag(drawRedPacketModel)
                viewHolder.winnerListView.visibility = View.GONE
                viewHolder.resendView.visibility = View.GONE
                // overTime is treated as a remaining duration in milliseconds, not as a timestamp.
                val timeModel = opTime(drawRedPacketModel.overTime)
                viewHolder.dayView.setText("" + timeModel.day)
                // Splits a two-digit value into two digit views, e.g. hour 14 gives "1" and "4". A
                // single digit such as 7 takes the else branch and shows "0" and "7".
                if (timeModel.hour > 9 && timeModel.hour < 24) {
                    viewHolder.hour1View.setText(("" + timeModel.hour)[0].toString())
                    viewHolder.hour2View.setText(("" + timeModel.hour)[1].toString())
                } else {
                    viewHolder.hour1View.setText("0")
                    viewHolder.hour2View.setText("" + timeModel.hour)
                }
                if (timeModel.minute > 9 && timeModel.minute < 60) {
                    viewHolder.minute1View.setText(("" + timeModel.minute)[0].toString())
                    viewHolder.minute2View.setText(("" + timeModel.minute)[1].toString())
                } else {
                    viewHolder.minute1View.setText("0")
                    viewHolder.minute2View.setText("" + timeModel.minute)
                }
                if (timeModel.second > 9 && timeModel.second < 60) {
                    viewHolder.second1View.setText(("" + timeModel.second)[0].toString())
                    viewHolder.second2View.setText(("" + timeModel.second)[1].toString())
                } else {
                    viewHolder.second1View.setText("0")
                    viewHolder.second2View.setText("" + timeModel.second)
                }

            }
            // Hides every part of the row, leaving an empty item in the list.
            1 -> {
                viewHolder.contentLayout.visibility = View.GONE
                viewHolder.redPacketStatusView.visibility = View.GONE
                viewHolder.resendView.visibility = View.GONE
                viewHolder.winnerListView.visibility = View.GONE
                viewHolder.continueShareView.visibility = View.GONE
                viewHolder.line1View.visibility = View.GONE
                viewHolder.lineView.visibility = View.GONE

            }
            2 -> {//已公布
                // && binds tighter than ||, so the header appears on row 0 or on the first
                // announced row. For statuses [0,0,2,2], status2Index is 2: row 2 gets the
                // announced header and row 3 gets line1.
                if (status2Index != 0 && position == status2Index || position == 0) {
                    // Restores the layout's original colors, since a recycled row may still be red
                    // from a status 0 bind.
                    viewHolder.redPacketStatusView.setTextColor(viewHolder.statusTextColors)
                    viewHolder.redPacketStatusView.setText(context.resources.getText(R.string.announced))
                    viewHolder.redPacketStatusView.visibility = View.VISIBLE
                    viewHolder.line1View.visibility = View.GONE
                } else {
                    viewHolder.redPacketStatusView.visibility = View.GONE
                    viewHolder.line1View.visibility = View.VISIBLE

                }

                viewHolder.contentLayout.visibility = View.VISIBLE
                viewHolder.lineView.visibility = View.VISIBLE
                MediaUtil.displayImage(drawRedPacketModel.productPic, viewHolder.logoView)
                viewHolder.groupNameView.setText(drawRedPacketModel.groupName)
                viewHolder.goodsNameView.setText(drawRedPacketModel.productSub)
                // Announced rows use different strings from the in-progress wording for winner and
                // participant counts.
                viewHolder.extractNumberView.setText(context.getString(R.string.win_number_of_people, "" + drawRedPacketModel.winNum))
                viewHolder.joinNumberView.setText(context.getString(R.string.join_share_number_of_people, "" + drawRedPacketModel.partakeNum))
                viewHolder.runALotteryTimeView.visibility = View.VISIBLE
                viewHolder.runALotteryTimeView.setText(context.getString(R.string._run_a_lottery_time, "" + drawRedPacketModel.lotteryTime))
                // Kept INVISIBLE as a placeholder so the card height matches the in-progress
                // layout.
                viewHolder.timeLayout.visibility = View.INVISIBLE//占位用
                viewHolder.resendView.visibility = View.VISIBLE
                // The resend and winner-list buttons get their tags only here, and they are
                // visible only for status 2, so any click on them has a model attached.
                viewHolder.resendView.setTag(drawRedPacketModel)
                viewHolder.winnerListView.visibility = View.VISIBLE
                viewHolder.winnerListView.setTag(drawRedPacketModel)
                viewHolder.continueShareView.visibility = View.GONE
            }
            else -> {
            }
        }
        finalView.setTag(viewHolder)
        // Runs after layout, when leftLayout has a measured height, and stretches rightLayout to
        // match it. Repeating this on every bind re-matches recycled rows whose left content
        // changed height.
        viewHolder.leftLayout.post {
            val params = viewHolder.rightLayout.layoutParams
            if (params != null) {
                params.height = viewHolder.leftLayout.height
                viewHolder.rightLayout.setLayoutParams(params)
            }
        }

        return finalView

    }

    /**
     * Splits milliseconds into whole days, hours, minutes and seconds using remainders. For
     * example, 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second. Hours stay within 0..23 and
     * minutes and seconds within 0..59 for non-negative input.
     */
    private fun opTime(drawTime: Long): TimeModel {

        val days = drawTime / (24 * 60 * 60 * 1000)
        val hours = (drawTime % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000)
        val minutes = (drawTime % (60 * 60 * 1000)) / (60 * 1000)
        val second = (drawTime % (60 * 1000)) / 1000
        var drawTimeModel = TimeModel()
        drawTimeModel.day = days
        drawTimeModel.hour = hours
        drawTimeModel.minute = minutes
        drawTimeModel.second = second
        return drawTimeModel


    }

    /**
     * Inner class so it can share logoParams and register the adapter as the click listener. Each
     * `as` cast throws if convertView is null or an id is missing from the layout.
     */
    inner class ViewHolder(val convertView: View?) {
        lateinit var redPacketStatusView: TextView//进行中或已公布
        lateinit var statusTextColors: ColorStateList
        lateinit var logoView: ImageView//logo
        lateinit var groupNameView: TextView
        lateinit var goodsNameView: TextView//名称
        lateinit var extractNumberView: TextView//抽取中奖人数
        lateinit var joinNumberView: TextView//抽取参与数量
        lateinit var runALotteryTimeView: TextView
        lateinit var timeLayout: View//倒计时
        lateinit var dayView: TextView
        lateinit var hour1View: TextView
        lateinit var hour2View: TextView
        lateinit var minute1View: TextView
        lateinit var minute2View: TextView
        lateinit var second1View: TextView
        lateinit var second2View: TextView
        lateinit var lineView: View
        lateinit var winnerListView: TextView//获奖名单
        lateinit var resendView: TextView//重新发布
        lateinit var continueShareView: TextView//继续分享
        lateinit var line1View:View
        lateinit var contentLayout: View
        lateinit var leftLayout: View
        lateinit var rightLayout: View


        init {
            contentLayout = convertView?.findViewById<View>(R.id.content_layout) as View
            contentLayout.setOnClickListener(this@MyDrawRedPacketAdapter)
            redPacketStatusView = convertView?.findViewById<TextView>(R.id.red_packet_status) as TextView
            // Captured before any bind changes the color, so announced rows can restore it.
            statusTextColors = redPacketStatusView.textColors
            logoView = convertView?.findViewById<ImageView>(R.id.logo) as ImageView
            // Every holder receives the same shared params object, so changing it affects all
            // logos.
            logoView.setLayoutParams(logoParams)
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
            winnerListView = convertView?.findViewById<TextView>(R.id.winner_list) as TextView
            winnerListView.setOnClickListener(this@MyDrawRedPacketAdapter)
            resendView = convertView?.findViewById<TextView>(R.id.resend) as TextView
            resendView.setOnClickListener(this@MyDrawRedPacketAdapter)
            continueShareView = convertView?.findViewById<TextView>(R.id.continue_share) as TextView
            continueShareView.setOnClickListener(this@MyDrawRedPacketAdapter)
            line1View=convertView?.findViewById<View>(R.id.line1) as View
            leftLayout = convertView?.findViewById<View>(R.id.left_layout) as View
            rightLayout = convertView?.findViewById<View>(R.id.right_layout) as View
            //右侧高度与左侧保持一致
            leftLayout.post {
                val params = rightLayout.layoutParams
                if (params != null) {
                    params.height = leftLayout.height
                }
                // Reapplies the same params object, whose height was already set above, to request
                // a new layout.
                rightLayout.setLayoutParams(rightLayout.layoutParams)
                rightLayout.postInvalidate()

            }

        }
    }

    /**
     * Dispatches on the clicked view's id. The tag is the model set by getView for the row the
     * view currently belongs to.
     */
    override fun onClick(view: View) {
        val model = view.tag as DrawRedPacketModel
        when(view.id){
            R.id.content_layout ->{
                // Opens a preview of this lottery, keyed by model.id.
                context.startActivity(Intent(context, PreviewDrawRedPacketActivity::class.java).putExtra(PreviewDrawRedPacketActivity.PARAM_LOTTERY_ID_INT, model.id))
            }
            R.id.resend ->{
                // Opens the send screen with the same lottery id, so it can be published again.
                context.startActivity(Intent(context, SendDrawRedPacketActivity::class.java).putExtra(SendDrawRedPacketActivity.LOTTERY_ID, model.id))
            }
            // Hands sharing to the hosting activity. This throws ClassCastException if the context
            // is any other type.
            R.id.continue_share ->{
                (context as MyDrawRedPacketActivity).share(model)
            }
            R.id.winner_list  ->{
                // Passes both the lottery id and the adapter's groupId to the winner list.
                context.startActivity(Intent(context, MyGroupWinnerListActivity::class.java)
                        .putExtra(MyGroupWinnerListActivity.WINNER_LIST_LOTTERY_ID_INTEGER, model.id)
                        .putExtra(MyGroupWinnerListActivity.WINNER_LIST_GROUP_ID_INTEGER, groupId))            }
        }
    }

    /**
     * Emits a fresh what=1 Message every tick. The handler receives it on its own looper, so any
     * UI work in response runs there rather than on the Timer thread.
     */
    inner class MyTimerTask : TimerTask() {
        /**
         * Only delegates to TimerTask.cancel, which stops future runs of this task.
         */
        override fun cancel(): Boolean {
            return super.cancel()
        }

        override fun run() {
            val message = Message()
            message.what = 1
            handler.sendMessage(message)
        }

    }
}
