/*
 * Binds a list of sent red packets to reusable rows and handles each row's three click targets.
 * getView takes a ViewHolder from the row's tag, or builds one on first inflation. It then sets
 * button visibility by packet type and state, status text by show flag, and share-channel icons
 * from a comma-separated code string. A single onClick serves the row and its two buttons and
 * branches on view id: it can load a group id and open a recharge screen, or confirm and request a
 * refund, or open the monitor screen. onClick and the refund callback cast context to
 * SentRedPacketActivity, so the adapter must be created with that activity.
 */
package com.quatanor.tsz.home.redpacket.monitor

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendQrRedPacketTwoActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity
import com.quatanor.tsz.model.SentRedPacketModel
import com.quatanor.tsz.util.TextFormat

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

/**
 * 发出的红包list适配器
 */
class SentRedPacketListAdapter : BaseAdapter, View.OnClickListener {
    /**
     * Request codes passed to the activity's addRequest together with the refund and group-id
     * calls.
     */
    internal val RED_PACKET_CALL_BACK_REQUEST_CODE = 1
    private val JUST_GET_GROUP_ID_REQUEST_CODE = 2
    private val context: Context
    private val inflater: LayoutInflater
    /**
     * Stored as given, not copied; getCount and getView read this same list on every call.
     */
    private val datas: List<SentRedPacketModel>
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Adapter-wide refund marker read by the show-flag-3 branch; it starts at 0 and the refund
     * callback sets it to 10.
     */
    private var redStatusFlag = 0
    /**
     * Batch ids refunded through this adapter instance; together with redStatusFlag they decide
     * which show-flag-3 rows show the has_rob_over text.
     */
    private val refundedBatchIds = HashSet<Int>()

    constructor(context: Context, datas: List<SentRedPacketModel>) : super() {
        this.context = context
        inflater = LayoutInflater.from(context)
        this.datas = datas
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var convertView = convertView
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sent_red_packet_list_item, null)
        }
        // 复用已有的ViewHolder，没有时新建
        val holder = (convertView!!.tag ?: ViewHolder(convertView)) as ViewHolder
        // datas must hold an entry for every position up to getCount() - 1, because get throws on
        // an index out of range.
        val data: SentRedPacketModel = datas.get(position)
        holder.data = data
        convertView.tag = holder.data
        convertView.setTag(holder)
        // Each button carries its model as its tag, so onClick can cast view.tag straight to
        // SentRedPacketModel; the row itself carries the ViewHolder instead.
        holder.continueRechargeView!!.tag = holder.data
        holder.backLeftMoneyView!!.tag = holder.data
        holder.amountView!!.text = context!!.getString(R.string._yuan,
                TextFormat.formatMoney(data.redAmount))
        // dateTime is shown exactly as the model holds it.
        holder.timeView!!.text = data.dateTime



        // Every branch sets both buttons, because a recycled row can still carry the visibility
        // left by another packet.
        if (data.redType == 39) {//如果是好评红包 就不设置再次充值  、不设置退回余额
            holder.continueRechargeView!!.visibility = View.GONE
            holder.backLeftMoneyView!!.visibility = View.VISIBLE
        } else if (data.redType == 40 || data.redType == 41) {//二维码红包、二维码红包直充
            holder.backLeftMoneyView!!.visibility = View.GONE
            holder.continueRechargeView!!.visibility = View.VISIBLE
        } else {
            holder.continueRechargeView!!.visibility = View.VISIBLE
            holder.backLeftMoneyView!!.visibility = View.VISIBLE
        }
        // Types 40 and 41 show the brand name and QR icon; every other type hides them and differs
        // only in the hint string.
        if (data.redType == 40 || data.redType == 41) {//二维码红包
            holder.groupName!!.visibility = View.VISIBLE
            holder.qrCodeView!!.visibility = View.VISIBLE
            holder.hintView!!.text = context!!.getString(R.string.qr_code_red_packet_type)
            holder.groupName!!.text = data.brandContent
        } else if (data.redType == 39) {//好评红包
            holder.hintView!!.text = context!!.getString(R.string.good_appraise_red_packet_type)
            holder.groupName!!.visibility = View.GONE
            holder.qrCodeView!!.visibility = View.GONE
        } else {//爆爆红包爆爆直充
            holder.hintView!!.text = context!!.getString(R.string.red_packet_boom)
            holder.groupName!!.visibility = View.GONE
            holder.qrCodeView!!.visibility = View.GONE
        }

        // The redState step runs after the type step and can only hide buttons. For example, type
        // 40 in state 2 loses the recharge button that the type step had shown. A state other than
        // 1 or 2 changes nothing.
        when (data.redState) {
            1 -> if (data.redType == 39) {//好评红包发出状态时不显示再次充值
                holder.continueRechargeView!!.visibility = View.GONE
            }

            2 -> {
                holder.continueRechargeView!!.visibility = View.GONE//不显示再次充值、不显示退回
                holder.backLeftMoneyView!!.visibility = View.GONE
            }
        }

        // Show flag 1 and show flag 2 differ only in the balance string used. The status text is
        // cleared first, so a branch that sets nothing (types 40 and 41 with flag 2) shows none.
        holder.statusView!!.text = ""
        // Both balance branches check state 2 before the surplus. Example: state 1 with surplus
        // 12.5 shows red_packet_balance__ with the formatted 12.5. Surplus exactly 0.0 shows
        // student_red_status1 and also hides the refund button, even for types where it was shown
        // above.
        if (data.showFlag == 1) {//红包余额
            if (data.redState == 2) {
                holder.statusView!!.setText(R.string.friend_apply_status3)
            } else if (data.surplusAmount == 0.0) {//显示状态变成红包领完
                holder.statusView!!.setText(R.string.student_red_status1)
                holder.backLeftMoneyView!!.visibility = View.GONE
            } else {
                holder.statusView!!.text = context!!.getString(R.string.red_packet_balance__,
                        TextFormat.formatMoney(data.surplusAmount))
            }
        } else if (data.showFlag == 2 && data.redType != 40 && data.redType != 41) {//剩余金额
            if (data.redState == 2) {
                holder.statusView!!.setText(R.string.friend_apply_status3)
            } else if (data.surplusAmount == 0.0) {//显示状态变成红包领完
                holder.statusView!!.setText(R.string.student_red_status1)
                holder.backLeftMoneyView!!.visibility = View.GONE
            } else {
                holder.statusView!!.text = context!!.getString(R.string.left_money_red_packet_balance__,
                        TextFormat.formatMoney(data.surplusAmount))
            }
        } else if (data.showFlag == 3) {
            // After a successful refund redStatusFlag becomes 10 and the packet's batch id is
            // kept, so the flag-3 row of each refunded packet renders with the has_rob_over text.
            if (data.redType != 40 && data.redType != 41) {//二维码红包的时候不显示状态
                // A flag of 10 whose batch id is not in refundedBatchIds, or any other flag value
                // such as the starting 0, falls through to the last branch.
                if (redStatusFlag == 9) {
                    holder.statusView!!.text = context!!.getString(R.string.red_packet_balance_back_to_red_rob,
                            TextFormat.formatMoney(holder.data!!.surplusAmount))
                } else if (redStatusFlag == 10 && data.batchId in refundedBatchIds) {
                    holder.statusView!!.text = context!!.getString(R.string.has_rob_over,
                            TextFormat.formatMoney(holder.data!!.surplusAmount))
                } else {
                    // Same student_red_status1 string as the zero-surplus case above, here given
                    // the formatted surplus as an argument.
                    holder.statusView!!.text = context!!.getString(R.string.student_red_status1,
                            TextFormat.formatMoney(holder.data!!.surplusAmount))
                }
            }
        }
        // All four icons are hidden first, so that only the codes in this row's string turn icons
        // back on.
        holder.channelWXView!!.visibility = View.GONE
        holder.channelQQView!!.visibility = View.GONE
        holder.channelWeiboView!!.visibility = View.GONE
        holder.channelAppView!!.visibility = View.GONE
        // Codes must match exactly: an empty string yields one empty token and shows no icon, and
        // " 6" with a space matches nothing. Example: "3,6,6" shows WeChat and QQ, since the
        // repeated code only sets the same visibility again.
        val channels = data.shareChannel.split(",")
        for (channel in channels) {
            when (channel) {
                "3", "4" -> holder.channelWXView!!.visibility = View.VISIBLE
                "6", "7" -> holder.channelQQView!!.visibility = View.VISIBLE
                "1" -> holder.channelWeiboView!!.visibility = View.VISIBLE
                "5", "8", "9", "10", "11" -> holder.channelAppView!!.visibility = View.VISIBLE
            }
        }

        // Stores the holder again after binding, which is what the reuse lookup and the row-click
        // branch of onClick cast back to ViewHolder.
        convertView.tag = holder
        return convertView
    }

    /**
     * Returns no model for any position; the rows read datas directly inside getView.
     */
    override fun getItem(position: Int): Void? {
        return null
    }

    /**
     * Every row reports id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getCount(): Int {
        return datas!!.size
    }

    /**
     * The row and both buttons share this listener. Any id other than the two buttons, including
     * the row root, goes to the monitor branch.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.continue_recharge -> {//再次充值
                val model = view.tag as SentRedPacketModel
                // When the user is not logged in the tap does nothing, and no request is sent.
                if (TszApplication.getInstance().isLogin) {
                    val params = HashMap<String, String>()
                    params["userId"] = TszApplication.getInstance().loginModel.id.toString() + ""
                    (context as SentRedPacketActivity).addRequest(Url.JUST_GET_GROUP_ID_REQUEST, params, JUST_GET_GROUP_ID_REQUEST_CODE,
                            object : RequestQueue.OnResponseListener {
                                override fun onResponse(response: JSONObject, requestCode: Int) {
                                    // optBoolean defaults to false, so a reply with no success
                                    // field is ignored just like a failed one.
                                    if (response.optBoolean("success", false)) {
                                        // optInt returns 0 when groupId is absent from the data
                                        // object.
                                        val groupId = response.optJSONObject("data").optInt("groupId")
                                        // QR types open the QR send screen with the batch and
                                        // template and no group id. All other types open the
                                        // step-two screen as a continued recharge with the fetched
                                        // group id and door 2.
                                        if (model.redType == 40 || model.redType == 41) {//二维码红包
                                            context.startActivity(Intent(context, SendQrRedPacketTwoActivity::class.java)
                                                    .putExtra(SendQrRedPacketTwoActivity.IS_RECHARGE_BOOLEAN, false)
                                                    .putExtra(SendQrRedPacketTwoActivity.PARAM_RED_POOL_ID, model.batchId)
                                                    .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_ID_INTEGER, model.templateId)
                                                    .putExtra(SendQrRedPacketTwoActivity.IS_RED_PACKET_MONITOR_BOOLEAN, true))
                                        } else {
                                            val intent = Intent(context, SendRedPacketStepTwoActivity::class.java)
                                            intent.putExtra(SendRedPacketStepTwoActivity.PARAM_TEMPLATE_ID_INTEGER, model.templateId)
                                            intent.putExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, model.batchId)
                                            intent.putExtra(SendRedPacketStepTwoActivity.PARAM_IS_CONTINUED_RECHARGE_BOOLEAN, true)
                                            intent.putExtra(SendRedPacketStepTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                                            intent.putExtra(SendRedPacketStepTwoActivity.PARAM_DOOR_INTEGER, 2)
                                            context.startActivity(intent)

                                        }
                                    }
                                }
                            })
                }
            }

            R.id.back_left_money -> {//退回余额
                val model = view.tag as SentRedPacketModel
                // Cancelling the dialog or pressing the negative button sends nothing; only the
                // positive button issues the refund request.
                val builder = LollipopDialog.Builder(context)
                        .setCancelable(true)
                val string = context.getString(R.string.back_left_money_in_your_account,
                        TextFormat.formatMoney(model.surplusAmount))
                builder.setContent(string)
                        .setPositiveButtonText(R.string.sure)
                        .setNegativeButtonText(R.string.cancel)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    val params = HashMap<String, String>()
                                    params["userId"] = TszApplication.getInstance().loginModel.id.toString() + ""
                                    // callBackType 2 is sent with the batch id as redPoolId and
                                    // the packet type, so the server knows which pool to refund.
                                    params["callBackType"] = 2.toString()
                                    params["redPoolId"] = model.batchId.toString()
                                    params["redType"] = model.redType.toString()
                                    (context as SentRedPacketActivity).addRequest(Url.RED_PACKET_CALL_BACK, params, RED_PACKET_CALL_BACK_REQUEST_CODE,
                                            object : RequestQueue.OnResponseListener {
                                                override fun onResponse(response: JSONObject, requestCode: Int) {
                                                    if (response.optBoolean("success", false)) {
                                                        // redStatusFlag is shared by all rows, so the batch
                                                        // id is recorded as well; only rows whose id is in
                                                        // the set switch to the refunded text.
                                                        redStatusFlag = 10
                                                        refundedBatchIds.add(model.batchId)
                                                        //发广播，进行列表刷新
                                                        context.sendBroadcast(Intent(SentRedPacketActivity.ACTION_UPDATA_SENT_RED_PACKET_LIST))
                                                        // The toast formats the surplus that was refunded.
                                                        Toast.makeText(context, context.getString(R.string.recover_balance_hint,
                                                                TextFormat.formatMoney(model.surplusAmount)), Toast.LENGTH_SHORT).show()
                                                    }
                                                }
                                            })
                                }
                            }
                        })
                        .build()
                        .show()
            }

            else -> {
                // Brand fields come from the hosting activity, not from the clicked packet; a null
                // brandModel passes null extras for both.
                val brandModel = (context as SentRedPacketActivity).brandModel
                // The row's tag is the ViewHolder stored at the end of getView, so the model is
                // read through it.
                val model = (view.tag as ViewHolder).data
                //发出的红包，点击进入红包监控页面
                val intent = Intent(this.context, SentRedPacketMonitorActivity::class.java)
                intent.putExtra(SentRedPacketMonitorActivity.PARAM_BATCH_ID_INTEGER, model!!.batchId)
                intent.putExtra(SentRedPacketMonitorActivity.PARAM_BRAND_CONTENT_STRING, if (brandModel == null) null else brandModel.brandContent)
                intent.putExtra(SentRedPacketMonitorActivity.PARAM_GROUP_LOGO_STRING, if (brandModel == null) null else brandModel.logoURl)
                intent.putExtra(SentRedPacketMonitorActivity.PARAM_RED_PTYPE_INTEGER, model.redType)
                // The QR flag is put only for types 40 and 41; other types send no value for that
                // key.
                if (model.redType == 40 || model.redType == 41) {
                    //二维码红包
                    intent.putExtra(SentRedPacketMonitorActivity.IS_QR_CODE_RED_PACKET_BOOLEAN, true)
                }
                this.context.startActivity(intent)
            }
        }
    }

    /**
     * Inner so that init can register the enclosing adapter as the click listener. Fields are
     * looked up once per inflated row and reused on every rebind.
     */
    private inner class ViewHolder(private val convertView: View) {
        var data: SentRedPacketModel? = null
        val amountView: TextView
        val timeView: TextView
        val statusView: TextView
        val channelWXView: View
        val channelQQView: View
        val channelWeiboView: View
        val channelAppView: View
        val continueRechargeView: TextView
        val backLeftMoneyView: TextView//退回金额
        val qrCodeView: ImageView//二维码图标
        val groupName: TextView//品牌名
        val hintView: TextView//爆爆直充、二维码红包、好评红包

        init {
            // The row and both buttons get the same listener, and onClick tells them apart by view
            // id.
            this.convertView.setOnClickListener(this@SentRedPacketListAdapter)
            this.amountView = this.convertView.findViewById<TextView>(R.id.amount)
            this.timeView = this.convertView.findViewById<TextView>(R.id.time)
            this.statusView = this.convertView.findViewById<TextView>(R.id.status)
            this.channelWXView = this.convertView.findViewById(R.id.channel_wx)
            this.channelQQView = this.convertView.findViewById(R.id.channel_qq)
            this.channelWeiboView = this.convertView.findViewById(R.id.channel_weibo)
            this.channelAppView = this.convertView.findViewById(R.id.channel_app)
            continueRechargeView = this.convertView.findViewById<TextView>(R.id.continue_recharge)
            continueRechargeView.setOnClickListener(this@SentRedPacketListAdapter)

            this.backLeftMoneyView = this.convertView.findViewById<TextView>(R.id.back_left_money)
            backLeftMoneyView.setOnClickListener(this@SentRedPacketListAdapter)

            this.qrCodeView = this.convertView.findViewById<ImageView>(R.id.qr_code)
            this.groupName = this.convertView.findViewById<TextView>(R.id.group_name)
            this.hintView = this.convertView.findViewById<TextView>(R.id.hint)

        }
    }
}
