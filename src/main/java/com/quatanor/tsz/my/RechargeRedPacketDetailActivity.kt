/*
 * Shows a red packet's detail with a centered recharge button. Tapping the button rebuilds the
 * packet's send data and opens the second step of the send flow in recharge mode. The button is
 * built in onCreateContentLayout, but it only gets a click handler after the inherited detail
 * request succeeds, and that handler uses the data from that response. When the send step returns
 * result code 200, the detail is reloaded and 200 is passed back to the caller so that its list
 * can refresh too.
 */
package com.quatanor.tsz.my

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity
import com.quatanor.tsz.model.RedPacketDetailModel
import com.quatanor.tsz.model.SendExtensionCacheModel
import org.json.JSONObject

class RechargeRedPacketDetailActivity : AbstractRedPacketDetailActivity() {

    /**
     * Set in onCreateContentLayout. Later methods dereference it with !!, so they assume that
     * method has already run.
     */
    private var rechargeView: TextView? = null

    /**
     * Identifies the send step's result when it comes back to onActivityResult.
     */
    private val RECHARGE_REQUEST_CODE = 9

    override fun onCreateContentLayout(): View? {
        val relativeLayout = RelativeLayout(this)

        rechargeView = TextView(this)
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        rechargeView!!.setPadding(padding, padding, padding, padding)
        rechargeView!!.textSize = 16f
        rechargeView!!.setTextColor(ContextCompat.getColor(this, R.color.color_white))
        rechargeView!!.gravity = Gravity.CENTER
        rechargeView!!.setBackgroundResource(R.drawable.red_round_button_selector)
        rechargeView!!.isClickable = true
        rechargeView!!.setText(R.string.recharge)
        // The width scales 500 units of a 1080-pixel design width to the screen. On a 720-pixel
        // screen this is 720 / 1080.0 * 500 = 333.3, truncated to 333 pixels.
        var params = RelativeLayout.LayoutParams(((resources.displayMetrics.widthPixels / 1080.0) * (540 - 40)).toInt(), RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        relativeLayout.addView(rechargeView, params)

        return relativeLayout
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        super.onResponse(response, requestCode)
        // Until a successful detail response arrives, the button has no listener and taps do
        // nothing. Each later success replaces the listener with one bound to the newest data.
        if (requestCode == GET_RED_PACKET_DETAIL_REQUEST_CODE && response.optBoolean("success", false)) {
            rechargeView!!.setOnClickListener {
                recharge(RedPacketDetailModel(response.optJSONObject("data")))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 200 from the send step counts. Any other result leaves this screen
        // unchanged.
        if (requestCode == RECHARGE_REQUEST_CODE && resultCode == 200) {
            refreshData()
            setResult(200)
        }
    }

    /**
     * Fills a SendExtensionCacheModel from the detail. It then starts the send step with these
     * extras: the model's pool id, the recharge flag, door value 2 and the detail's template id.
     */
    private fun recharge(redPacketDetailModel: RedPacketDetailModel) {
        val model = SendExtensionCacheModel()
        model.extensionUrl = redPacketDetailModel.extensionUrl//广广告推广内容
        model.brandContent = redPacketDetailModel.brandContent//品牌名称
        model.content = redPacketDetailModel.extensionSub//内容
        model.redCount = redPacketDetailModel.redNumber//设置红包数量
        model.redAmount = redPacketDetailModel.redSumAmount
        // Throws if the inherited pool id is null.
        model.redPoolId = redPoolId!!.toInt()//设置红包的ID
        for (pic in redPacketDetailModel.pictures) {
            val uploadImage = SendExtensionCacheModel.UploadImageModel()
            uploadImage.id = pic.id
            uploadImage.path = pic.extensionPicUrl
            model.uploadImages.add(uploadImage)
        }
        startActivityForResult(Intent(this, SendRedPacketStepTwoActivity::class.java)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, model.redPoolId)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_IS_RECHARGE_QRCODE_BOOLEAN, true)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_DOOR_INTEGER, 2)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_TEMPLATE_ID_INTEGER, redPacketDetailModel.templateId),
                RECHARGE_REQUEST_CODE)
    }

}
