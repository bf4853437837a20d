/*
 * Hosts the payment and withdrawal password screen and decides which fragment to show. On create,
 * after a login, or when reload is tapped, it asks the server for the user's status. The
 * response's isSecurityPwd value, together with the forget-password intent flag, picks either
 * SetPaymentAndWithdrawalPwdFragment or ChangePaymentAndWithdrawalPwdFragment for the
 * R.id.fragment container. The TszProgress view shows loading, success or failure around that
 * request.
 */
package com.quatanor.tsz.my.settings

import android.content.Intent
import android.os.Bundle

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.view.TszProgress

import org.json.JSONObject

/*
    修改/更改支付密码
 */
class PaymentAndWithdrawalPwdActivity : BaseActivity() {
    /**
     * Loading and error indicator whose reload action repeats the status request.
     */
    private var progressView: TszProgress? = null

    /**
     * Set from the intent in checkIntent. When true, the set fragment is shown whatever the server
     * reports.
     */
    private var isForgetPassword = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.withdrawals_pwd)
        setContentView(R.layout.activity_payment_and_withdrawal_pwd)
        initView()
        getIsSetPwdFromServer()
    }

    private fun initView() {
        progressView = findViewById<TszProgress>(R.id.progress)
        progressView!!.setOnReloadListener { getIsSetPwdFromServer() }

    }

    /**
     * Repeats the status request after login, because getIsSetPwdFromServer does nothing while
     * logged out.
     */
    override fun onUserLogin() {
        getIsSetPwdFromServer()
    }

    private fun getIsSetPwdFromServer() {
        // With no login, no request goes out and the progress view is left untouched.
        if (TszApplication.getInstance().isLogin) {
            progressView!!.loading()
            val params = HashMap<String, String>()
            // visitUserId is the logged-in user's id as a string, and isGroup is sent as "0".
            params.put("visitUserId", "" + TszApplication.getInstance().getLoginModel().id)
            params.put("isGroup", "0")
            addRequest(Url.PERSON_STATUS_ITEM, params, GET_IS_SET_PWD_REQUEST_CODE)
        }
    }


    override fun onResponse(response: JSONObject, requestCode: Int) {
        when (requestCode) {
            GET_IS_SET_PWD_REQUEST_CODE -> {
                if (response.optBoolean("success", false)) {
                    var data = response.optJSONObject("data")
                    // A missing data object becomes an empty one, so isSecurityPwd defaults to 0
                    // and the set fragment is chosen.
                    if (data == null) {
                        data = JSONObject()
                    }
                    // 是否设置了交易密码, 0 = 未设置
                    val isSecurityPwd = data.optInt("isSecurityPwd", 0)
                    // For example, isSecurityPwd 1 with isForgetPassword false shows the change
                    // fragment, while 1 with true, or 0 with either value, shows the set fragment.
                    if (isSecurityPwd == 0 || isForgetPassword) {
                        setTitle(R.string.set_payment_and_withdrawal_pwd)
                        supportFragmentManager.beginTransaction().replace(R.id.fragment, SetPaymentAndWithdrawalPwdFragment()).commitAllowingStateLoss()
                    } else {
                        setTitle(R.string.change_payment_and_withdrawal_pwd)
                        supportFragmentManager.beginTransaction().replace(R.id.fragment, ChangePaymentAndWithdrawalPwdFragment()).commitAllowingStateLoss()
                    }

                    progressView!!.loadingSuccess()
                } else {
                    // On failure the container stays empty and the progress view stays in its
                    // failed state, where reload retries.
                    progressView!!.loadingFailed()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    /**
     * Logged-out users are sent to LoginActivity with isFromRelogin. True is still returned, so
     * this activity carries on.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        isForgetPassword = intent.getBooleanExtra(PARAM_IS_FORGET_PASSWORD_BOOLEAN, false)

        return true
    }

    companion object {
        /**
         * Intent extra key that checkIntent reads.
         */
        const val PARAM_IS_FORGET_PASSWORD_BOOLEAN = "isForgetPassword"

        /**
         * Tells the status response apart in onResponse.
         */
        private const val GET_IS_SET_PWD_REQUEST_CODE = 1
    }


}
