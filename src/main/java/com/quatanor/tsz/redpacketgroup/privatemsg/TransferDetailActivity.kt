/*
 * Shows the details of one private transfer, choosing one of four fragments from the state the
 * server reports, and sends the receive, resend and return requests for it. checkIntent reads the
 * transfer id, nickname and sender flag from the launching intent. getDataFromServer then fetches
 * the details and swaps in the matching fragment. It runs on creation, on reload, after a login
 * and after a successful receive or return, so those actions end by redrawing the current state.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.view.TszProgress

import java.util.HashMap

import org.json.JSONObject

class TransferDetailActivity : BaseActivity() {

    companion object {
        const val PARAM_RED_ID_INTEGER = "redId"
        const val PARAM_IS_SENDER_BOOLEAN = "isSender"//某个红包是否是自己发出的
        const val PARAM_NICK_NAME_STRING = "nickName"
    }

    /**
     * Shows loading, success or failure for the detail request, and its reload listener repeats
     * that request.
     */
    private var progress: TszProgress? = null
    private var loadDataDialog: TszLoadingDialog? = null

    private var isSender = false
    private var redId = 0
    private var nickName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.transfer_detail)
        setContentView(R.layout.activity_transfer_detail)

        progress = findViewById<TszProgress>(R.id.progress)
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }
        })

        // The dialog is not cancelable, so the user cannot back out while an action request is in
        // flight; each action's response handler dismisses it whatever the result.
        loadDataDialog = TszLoadingDialog.Builder(this)
                .setHint(R.string.please_wait)
                .setCancelable(false)
                .build()

        getDataFromServer()
    }

    override fun onUserLogin() {
        getDataFromServer()
    }

    private fun getDataFromServer() {
        progress!!.loading()
        // The request is sent only when both conditions hold; otherwise nothing follows the
        // loading() call above.
        if (TszApplication.getInstance().isLogin && redId != 0) {
            val params = HashMap<String, String>()
            params.put("redId", redId.toString())
            addRequest(Url.USER_PRIVATE_TRANSFER_DETAIL, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        var data: JSONObject? = response.optJSONObject("data")
                        // A success reply without a data object is read as an empty one, so every
                        // field takes its default: amount 0.0, the epoch time strings and redState
                        // 0, which falls to the else branch and shows the send-back fragment.
                        if (data == null) {
                            data = JSONObject()
                        }
                        val amount = data!!.optDouble("amount", 0.0)
                        val createTime = data.optString("createTime", "1970-01-01 00:00:00")
                        val updateTime = data.optString("updateTime", "1970-01-01 00:00:00")
                        val redState = data.optInt("redState", 0)
                        // redState 1 shows the wait fragment, 2 the timeout fragment, 3 the
                        // success fragment, and any other value the send-back fragment; only the
                        // wait fragment receives redId, and the timeout fragment gets no nickName.
                        when (redState) {
                            1 -> {
                                val fragment = TransferDetailWaitFragment()
                                val bundle = Bundle()
                                bundle.putBoolean("isSender", isSender)
                                bundle.putDouble("amount", amount)
                                bundle.putString("createTime", createTime)
                                bundle.putString("updateTime", updateTime)
                                bundle.putString("nickName", nickName)
                                bundle.putInt("redId", redId)
                                fragment.arguments = bundle
                                // replace swaps out any fragment an earlier fetch put in the
                                // container. commitAllowingStateLoss lets the commit run even if
                                // the reply arrives after the activity saved its state, but then
                                // the change is not restored.
                                supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss()
                            }
                            2 -> {
                                val fragment = TransferDetailTimeoutFragment()
                                val bundle = Bundle()
                                bundle.putBoolean("isSender", isSender)
                                bundle.putDouble("amount", amount)
                                bundle.putString("createTime", createTime)
                                bundle.putString("updateTime", updateTime)
                                fragment.arguments = bundle
                                supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss()
                            }
                            3 -> {
                                val fragment = TransferDetailSuccessFragment()
                                val bundle = Bundle()
                                bundle.putBoolean("isSender", isSender)
                                bundle.putDouble("amount", amount)
                                bundle.putString("createTime", createTime)
                                bundle.putString("updateTime", updateTime)
                                bundle.putString("nickName", nickName)
                                fragment.arguments = bundle
                                supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss()
                            }
                            else -> {
                                val fragment = TransferDetailSendBackFragment()
                                val bundle = Bundle()
                                bundle.putBoolean("isSender", isSender)
                                bundle.putDouble("amount", amount)
                                bundle.putString("createTime", createTime)
                                bundle.putString("updateTime", updateTime)
                                bundle.putString("nickName", nickName)
                                fragment.arguments = bundle
                                supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss()
                            }
                        }
                        progress!!.loadingSuccess()
                    } else {
                        // A failure is shown only through the progress view, whose reload listener
                        // calls this method again.
                        progress!!.loadingFailed()
                    }
                }
            })
        }
    }

    /**
     * Uses the id passed in, not the redId field; on success the details are fetched again so the
     * screen moves to the new state.
     */
    fun receiveTransfer(redId: Int) {
        loadDataDialog!!.show()
        val params = HashMap<String, String>()
        params.put("redId", redId.toString())
        addRequest(Url.USER_PRIVATE_LEAD_TRANSFER, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadDataDialog!!.dismiss()
                if (response.optBoolean("success", false)) {
                    getDataFromServer()
                }
            }
        })
    }

    /**
     * Unlike receive and return, a successful resend only shows a toast and does not refresh the
     * details.
     */
    fun resendTransfer(redId: Int) {
        loadDataDialog!!.show()
        val params = HashMap<String, String>()
        params.put("redId", redId.toString())
        addRequest(Url.USER_PRIVATE_TRANSFER_RESEND, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadDataDialog!!.dismiss()
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this@TransferDetailActivity, R.string.resend_success, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Follows the same flow as receiveTransfer against the return endpoint, refreshing the details
     * on success.
     */
    fun sendBackTransfer(redId: Int) {
        loadDataDialog!!.show()

        val params = HashMap<String, String>()
        params.put("redId", redId.toString())
        addRequest(Url.USER_PRIVATE_TRANSFER_RETURN, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                loadDataDialog!!.dismiss()
                if (response.optBoolean("success", false)) {
                    getDataFromServer()
                }
            }
        })
    }

    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            // The login screen opens when the user is logged out, but the extras are still read
            // and the check below still returns.
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        isSender = intent.getBooleanExtra(PARAM_IS_SENDER_BOOLEAN, false)
        redId = intent.getIntExtra(PARAM_RED_ID_INTEGER, 0)
        // A missing nickname becomes an empty string, which the check below rejects.
        nickName = intent.getStringExtra(PARAM_NICK_NAME_STRING) ?: ""

        // The intent is accepted only with a positive redId and a non-empty nickname; for example,
        // redId 0 or a missing nickName extra gives false.
        return redId > 0 && nickName != ""
    }
}
