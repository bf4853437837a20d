/*
 * Shows the details of one QR-code red packet template passed in through the starting intent, and
 * links onward to its ad, its QR code, editing and recharging. checkIntent stores the intent's
 * template model, and onCreate then builds the views from it, so the model must already be set
 * when initView runs. A receiver registered in onCreate and unregistered in onDestroy closes the
 * screen when a recharge-success broadcast arrives. Every finish also sends
 * ACTION_SUCCESS_SEND_RED_PACKET.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.TextFormat

import java.io.Serializable
import java.util.ArrayList

class QrCodeTemplateDetailActivity : BaseActivity(), View.OnClickListener {

    private var templateThemeView:TextView?=null

    private var lookAdView:TextView?=null

    private var qrCodeView:ImageView?=null

    private var balanceView:TextView?=null

    private var editView:TextView?=null

    private var rechargeView:TextView?=null

    private var templateIconView:ImageView?=null

    private var redPacketModel: RedPacketTemplateModel? = null

    private var templateName: String? = ""
    private var templateContent: String? = ""
    private var picUrl: String? = ""
    private var qrCodeUrl: String? = ""
    private var surplusAmount: String? = ""
    private var extensionSub: String? = ""
    private var videoUrl: String? = ""
    private var picUrlList: List<String> = ArrayList()
    /**
     * Created and registered in registerReceiver; onDestroy passes this same instance to
     * unregisterReceiver.
     */
    private var successRechargeReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_code_template_detail)
        setTitle(redPacketModel?.title)

        initView()

        registerReceiver()
    }

    /**
     * Accepts the intent only when it carries a template under RED_PACKET_MODEL; the result tells
     * the caller whether the intent is valid.
     */
    public override fun checkIntent(intent: Intent): Boolean {
        redPacketModel = intent.getSerializableExtra(RED_PACKET_MODEL) as RedPacketTemplateModel?

        return redPacketModel != null
    }


    /**
     * Looks up each view, fills it from redPacketModel and attaches this activity as the click
     * listener. Every `!!` here throws if the model or a view is missing.
     */
    private fun initView() {
       templateThemeView = findViewById<TextView>(R.id.template_theme)
        templateThemeView!!.text = redPacketModel?.extensionSub

        lookAdView = findViewById<TextView>(R.id.look_ad)
        lookAdView?.setOnClickListener(this)

        templateIconView = findViewById<ImageView>(R.id.template_icon)
        // Posted so the lambda runs after layout, when the icon's height has been measured.
        templateIconView!!.post({
            // Sets the width from the height at a fixed 600:816 ratio, for example a height of 408
            // gives a width of 300.
            var wid = (templateIconView!!.height / 816.0) * 600
            templateIconView!!.layoutParams.width = wid.toInt()
        })


        // Only the first picture is shown, and only when the list is not empty.
        if (redPacketModel!!.picUrlList.size > 0)
            MediaUtil.displayImage(redPacketModel!!.picUrlList.get(0).path, templateIconView)

        qrCodeView = findViewById<ImageView>(R.id.template_qr_code)
        qrCodeView!!.setOnClickListener(this)

        balanceView = findViewById<TextView>(R.id.red_packet_balance__)
        balanceView!!.text = String.format(resources.getString(R.string.red_packet_balance__), TextFormat.formatMoney(redPacketModel!!.surplusAmount.toDouble()))

        //改变指定文字的颜色
        val style = SpannableStringBuilder(balanceView!!.text)
        val redColor = Color.parseColor("#D84E43")

        // Colours from index 7 up to, but not including, the last character. The formatted text
        // must be long enough that the end index is not below 7, or setSpan throws. For example, a
        // 12-character string colours indices 7 to 10.
        style.setSpan(ForegroundColorSpan(redColor), 7, balanceView!!.text.length - 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

        balanceView!!.text = style

        editView = findViewById<TextView>(R.id.edit_template)
        editView?.setOnClickListener(this)

        rechargeView = findViewById<TextView>(R.id.recharge_money)
        rechargeView?.setOnClickListener(this)
    }

    /**
     * Any broadcast matching the recharge-success action closes this screen through finish, which
     * in turn sends the success broadcast.
     */
    private fun registerReceiver() {
        successRechargeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }

        registerReceiver(successRechargeReceiver, IntentFilter(SendQrRedPacketTwoActivity.ACTION_RECHARGE_RED_PACKET_SUCCESS))
    }

    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver(successRechargeReceiver)
    }


    /**
     * Each branch opens another screen, passing the pool id and other fields from redPacketModel.
     * An unknown or null view does nothing.
     */
    override fun onClick(view: View?) {

        when (view?.id) {

            R.id.look_ad -> {
                startActivity(Intent(this, LookAdQrCodeRedPacketActivity::class.java).putExtra(AbstractRedPacketDetailActivity.PARAM_RED_POOL_ID_INTEGER, redPacketModel!!.redPoolId))
            }
            R.id.template_qr_code -> {
                startActivity(Intent(this, RedPacketQRCodeActivity::class.java)
                        .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_NAME_STRING, redPacketModel!!.brandContent)
                        .putExtra(RedPacketQRCodeActivity.PARAM_LINK_STRING, redPacketModel!!.qrUrl)
                        .putExtra(RedPacketQRCodeActivity.PARAM_BRAND_LOGO_STRING, redPacketModel!!.logoUrl)
                        .putExtra(RedPacketQRCodeActivity.PARAM_RED_POOL_ID_INTEGER, redPacketModel!!.redPoolId ))
            }

            // Reopens step one with the current model and flags for an existing QR-code red packet
            // and re-saving its template. groupId is converted with toInt before it is passed.
            R.id.edit_template -> {
                startActivity(Intent(this, SendQrRedPacketOneActivity::class.java)
                        .putExtra(SendQrRedPacketOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL, redPacketModel as Serializable?)
                        .putExtra(SendQrRedPacketOneActivity.PARAM_GROUP_ID, redPacketModel!!.groupId.toInt())
                        .putExtra(SendQrRedPacketOneActivity.PARAM_RED_POOL_ID_INTEGER, redPacketModel!!.redPoolId)
                        .putExtra(SendQrRedPacketOneActivity.IS_SEND_QR_CODE_RED_PACKET_FLAG,true)
                        .putExtra(SendQrRedPacketOneActivity.IS_HAVE_RED_PACKET_FLAG,true)
                        .putExtra(SendQrRedPacketOneActivity.IS_RE_SAVE_TEMPLATE_FLAG,true)
                        .putExtra(SendQrRedPacketOneActivity.PARAM_BRAND_LOGO_STRING, redPacketModel!!.logoUrl))
            }

            // Opens step two in recharge mode for this pool, group and template. Its success
            // broadcast is what the receiver above listens for.
            R.id.recharge_money -> {
                startActivity(Intent(this, SendQrRedPacketTwoActivity::class.java)
                        .putExtra(SendQrRedPacketTwoActivity.IS_RECHARGE_BOOLEAN, true)
                        .putExtra(SendQrRedPacketTwoActivity.PARAM_RED_POOL_ID, redPacketModel!!.redPoolId)
                        .putExtra(SendQrRedPacketTwoActivity.PARAM_GROUP_ID_INTEGER, redPacketModel!!.groupId.toInt())
                        .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_ID_INTEGER, redPacketModel!!.id)
                        .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_MODEL_SERILAIZABEL, redPacketModel as Serializable?)
                        .putExtra(SendQrRedPacketTwoActivity.IS_RECHARGE_BOOLEAN, true))
            }


        }
    }

    /**
     * Every finish, from back navigation or the recharge receiver, sends
     * ACTION_SUCCESS_SEND_RED_PACKET, so listeners hear it however the screen closes.
     */
    override fun finish() {
        super.finish()

        sendBroadcast(Intent(ACTION_SUCCESS_SEND_RED_PACKET))
    }

    companion object {
        /**
         * Extra key read by checkIntent; callers must put the template model under this key.
         */
        const val RED_PACKET_MODEL = "redPacketModel"
        const val ACTION_SUCCESS_SEND_RED_PACKET = "com.quatanor.tsz.action/sendRedPacketSuccess"
    }
}
