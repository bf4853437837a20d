/*
 * Shows the signed-in user's QR-code red packet templates as an expandable list, grouped by
 * RedPacketGroupModel and fetched from the server. onCreate builds the adapter over the shared
 * templateList before the view binds it. It then loads the data and registers a receiver, so
 * send-success and refresh broadcasts reload the list. Every load clears and refills templateList
 * in place, so the adapter keeps the same list and only needs notifyDataSetChanged. An action-bar
 * help icon fetches a help link and opens it in BrowserActivity, and deleteTemplate removes a
 * template on the server and then reloads.
 */
package com.quatanor.tsz.home.redpacket.template

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.QrCodeTemplateDetailActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendQrRedPacketOneActivity
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.model.RedPacketTemplateModel

import org.json.JSONArray
import org.json.JSONObject

class QrCodeRedPacketTemplateListActivity : BaseActivity() {

    /**
     * Null until initView looks it up; later code dereferences it with !!, so those paths must run
     * after initView.
     */
    private var expandListView: ExpandableListView? = null
    private var adapter: BaseExpandableListAdapter? = null
    /**
     * The same list instance the adapter holds, so it is mutated in place and never reassigned.
     */
    private var templateList: MutableList<RedPacketGroupModel> = mutableListOf()
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_red_packet_template_list)
        setTitle(R.string.qr_code_red_packet_template)
        initActionBar()
        // initData must run before initView, because initView hands the adapter to the list view;
        // reversed, setAdapter would receive null.
        initData()
        initView()
        registerReceiver()
    }

    private fun initActionBar() {
        val quesView = ImageView(this)
        quesView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help)
        quesView.isClickable = true
        quesView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // This non-cancelable dialog is dismissed only inside the response callback, so
                // the user is blocked until an answer arrives.
                val progress = TszLoadingDialog.Builder(this@QrCodeRedPacketTemplateListActivity).setCancelable(false)
                        .setHint(R.string.please_wait).build()
                progress.show()
                val params = HashMap<String, String>()
                params.put("type", "7")//type传7，填充二维码广告红包箭头的帮助链接
                addRequest(Url.GET_AD_RED_PACKET_HELP, params, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        progress.dismiss()
                        // When success is false, the dialog closes and nothing else happens.
                        if (response.optBoolean("success", false)) {
                            startActivity(Intent(this@QrCodeRedPacketTemplateListActivity, BrowserActivity::class.java)
                                    .putExtra("link", response.optString("data", "")))
                        }
                    }
                })
            }
        })
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        quesView.setPadding(padding, padding, padding, padding)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // The icon sits on the right, vertically centered in the base action bar, with margin_size
        // padding on every side.
        baseActionBar.addView(quesView, params)
    }

    private fun initView() {
        expandListView = findViewById<ExpandableListView>(R.id.list_view)
        expandListView!!.setAdapter(adapter)
        // Starts the first load; the list fills when the callback in getDataFromServer runs.
        getDataFromServer()
        //设置group点击事件，实现点击但不关闭
        expandListView!!.setOnGroupClickListener(object : ExpandableListView.OnGroupClickListener {
            override fun onGroupClick(expandableListView: ExpandableListView?, view: View?, i: Int, l: Long): Boolean {
                // Returning true consumes the click, so the list never toggles the group itself.
                return true
            }
        })
        expandListView!!.setGroupIndicator(null)//去除group默认自带的箭头等
    }

    private fun initData() {
        adapter = QrCodeRedPacketTemplateListAdapter(this, templateList)
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(QrCodeTemplateDetailActivity.ACTION_SUCCESS_SEND_RED_PACKET)
        intentFilter.addAction(SendQrRedPacketOneActivity.ACTION_REFRESH_DATA)
        // Either registered action triggers a full reload, whatever the intent carries.
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                getDataFromServer()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Balances the registration made from onCreate.
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    private fun getDataFromServer() {
        val params = HashMap<String, String>()
        params.put("templateType", "7")//获取活动二维码类型的红包模板列表
        addRequest(Url.GET_TEMPLATE_LIST, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // The list is cleared only on a successful response, so a failed request keeps
                    // the previous items on screen.
                    templateList.clear()
                    adapter?.notifyDataSetChanged()
                    val data = response.optJSONObject("data")
                    if (null != data) {
                        val dataList: JSONArray? = data.optJSONArray("dataList")
                        if (null != dataList && dataList.length() > 0) {
                            // For example, a dataList of three objects gives indices 0..2, and
                            // each one becomes a RedPacketGroupModel group.
                            for (i in 0..(dataList.length() - 1)) {
                                templateList.add(RedPacketGroupModel(dataList.optJSONObject(i)))
                            }
                            adapter?.notifyDataSetChanged()
                            // Collapsing and then expanding every group forces all groups open
                            // after the data changes. Together with the consumed group click, this
                            // keeps every template visible.
                            for (i in 0..(templateList.size - 1)) {
                                expandListView!!.collapseGroup(i)
                                expandListView!!.expandGroup(i)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * After a successful delete, the whole list is reloaded from the server rather than the item
     * being removed locally. On failure, only the dialog closes.
     */
    fun deleteTemplate(model: RedPacketTemplateModel) {
        val progress = TszLoadingDialog.Builder(this).setCancelable(false)
                .setHint(R.string.please_wait).build()
        progress.show()
        val params = HashMap<String, String>()
        params.put("templateId", "" + model.id)
        addRequest(Url.DEL_TEMPLATE_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                progress.dismiss()
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this@QrCodeRedPacketTemplateListActivity, R.string.delete_template_success, Toast.LENGTH_SHORT).show()
                    getDataFromServer()
                }
            }
        })
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // Returns true only when the logged-in model has a non-null id.
        return null != TszApplication.getInstance().loginModel.id
    }

}
