/*
 * Binds the recharge list's rows. Each row shows the packet's first picture, brand text,
 * description and remaining balance, with picture, QR code and recharge buttons. Rows are recycled
 * through a ViewHolder kept in the row's tag. The holder sizes the picture and registers the
 * adapter as click listener once per inflated row. Every bind stores the current model in each
 * button's tag, so onClick reads the row's present data rather than the data it was created with.
 * Picture and recharge clicks are handed back to the owning RedPacketRechargeActivity, while QR
 * clicks open the QR code screen directly.
 */
package com.quatanor.tsz.my

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.RedPacketQRCodeActivity
import com.quatanor.tsz.model.RedPacketRechargeModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

class RedPacketRechargeListAdapter(private val context: Context,private val datas:List<RedPacketRechargeModel>) : BaseAdapter(),View.OnClickListener {

    private val inflater:LayoutInflater = LayoutInflater.from(context)
    /**
     * Scales a 342 by 482 design box to the screen width and keeps its ratio. On a 720-pixel
     * screen the width is 720 / 1080.0 * 342 = 228, and the height is 228 / 342.0 * 482 = 321.3,
     * truncated to 321.
     */
    private val imageWidth: Int = ((context.resources.displayMetrics.widthPixels / 1080.0) * (440 - 98)).toInt()
    private val imageHeight: Int = ((imageWidth / (440.0 - 98)) * (540 - 58)).toInt()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        var v = convertView
        if(null == v){
            v = inflater.inflate(R.layout.red_packet_recharge_list_item,null)
        }
        // A row not yet tagged gets a new holder, which also registers the click listeners. The
        // holder is stored in the tag at the end of binding.
        var holder: ViewHolder? = v!!.getTag() as? ViewHolder
        if (null == holder) {
            holder = ViewHolder(v)
        }
        val model = datas[position]

        MediaUtil.displayImage(model.firstPicUrl, holder!!.pictureView)
        holder!!.brandContentView.text = model.brandContent
        holder!!.contentView.text = model.extensionSub
        // A balance of exactly 0.0 shows the fdsfdfsdfsd string. Any nonzero value, however small,
        // is formatted as money.
        holder!!.subAmountView.text = if (model.surplusAmount != 0.0) context.getString(R.string.red_packet_balance__, TextFormat.formatMoney(model.surplusAmount)) else context.getString(R.string.fdsfdfsdfsd)
        // These tags are what onClick reads, so they must be reset on every bind or recycled rows
        // would act on an earlier item.
        holder!!.pictureView.tag = model
        holder!!.qrCodeView.tag = model
        holder!!.rechargeView.tag = model
        v.setTag(holder)

        return v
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

    override fun onClick(v: View?) {
        if(v?.id == R.id.qr_code){
            // The cast assumes that every bind has tagged this view with a model.
            val model: RedPacketRechargeModel = v!!.getTag() as RedPacketRechargeModel
            context.startActivity(Intent(context, RedPacketQRCodeActivity::class.java)
                    .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_NAME_STRING, model.brandContent)
                    .putExtra(RedPacketQRCodeActivity.PARAM_RED_POOL_ID_INTEGER, model.id)
                    .putExtra(RedPacketQRCodeActivity.PARAM_LINK_STRING, model.qrUrl)
                    .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_LOGO_STRING, model.groupPicUrl))
        }else if(v?.id == R.id.picture){
            // Requires the adapter's context to be a RedPacketRechargeActivity. Any other context
            // throws ClassCastException.
            val model: RedPacketRechargeModel = v!!.getTag() as RedPacketRechargeModel
            (context as RedPacketRechargeActivity).jumpToRedPacketDetail(model)
        }else if(v?.id == R.id.recharge){
            val model: RedPacketRechargeModel = v!!.getTag() as RedPacketRechargeModel
            (context as RedPacketRechargeActivity).recharge(model)
        }
    }

    /**
     * Sets the picture size and listeners only once, when the row is first inflated. Recycled rows
     * keep their holder, layout params and listeners.
     */
    private inner class ViewHolder(convertView: View) {

        val pictureView: ImageView = convertView.findViewById<ImageView>(R.id.picture)
        val brandContentView: TextView = convertView.findViewById(R.id.brand_content)
        val contentView: TextView = convertView.findViewById(R.id.content)
        val qrCodeView = convertView.findViewById<View>(R.id.qr_code)
        val subAmountView: TextView = convertView.findViewById(R.id.sub_amount)
        val rechargeView = convertView.findViewById<View>(R.id.recharge)

        init {
            var params = pictureView.getLayoutParams()
            params.width = imageWidth
            params.height = imageHeight
            pictureView.setLayoutParams(params)
            pictureView.setOnClickListener(this@RedPacketRechargeListAdapter)
            qrCodeView.setOnClickListener(this@RedPacketRechargeListAdapter)
            rechargeView.setOnClickListener(this@RedPacketRechargeListAdapter)
        }
    }
}
