/*
 * Lets the user top up a balance through WeChat Pay or, when opened for a group, pay into a group
 * either from the account balance or through WeChat. onCreate builds the views and then fetches
 * the user's balance, WeChat pay rate and payment-password flag. Typing in the amount field drives
 * the hint, the disabled overlay and the shown pay amount. For a personal top-up, the recharge
 * button requests a pre-order and hands its partnerId and prepayId to WXPayHelper; on success it
 * posts an order-return request, and onResponse then sets RESULT_PAY_SUCCESS_CODE and closes. For
 * group pay, apprenticeGetOrderFromServer handles replies in inline listeners instead of request
 * codes, and a success broadcasts the new group balance in hundredths.
 */
package com.quatanor.tsz.my.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.PaymentPwdVerifyDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepTwoActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgressPopupWindow
import com.quatanor.tsz.wxapi.WXPayHelper
import com.tencent.mm.sdk.modelbase.BaseResp

import org.json.JSONObject

/**
 * 余额充值
 */
class BalanceRechargeActivity : BaseActivity(), TextWatcher {

    companion object {

        /**
         * Set only when the personal order-return reply succeeds. Its extras carry the server's
         * balance divided by 100 and the amount the user typed.
         */
        const val RESULT_PAY_SUCCESS_CODE = 0x200
        const val RESULT_ACCOUNT_BALANCE_DOUBLE = "accountBalance"
        const val RESULT_PAY_AMOUNT_DOUBLE = "payAmount"

        const val PARAM_PAY_RATE_DOUBLE = "payRate"
        const val PARAM_IS_GROUP_PAY_BOOLEAN = "isGroupPay"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        /**
         * Read as an Int in hundredths. On group success it is added to the paid amount times 100,
         * so 500 plus an amount of 2.5 broadcasts (500 + 250) = 750.
         */
        const val PARAM_GROUP_ACCOUNT_BALANCE = "groupAccountBalance"

    }

    /**
     * Tags the personal pre-order request so onResponse can tell its reply from the order-return
     * reply.
     */
    val GET_PRE_ORDER_REQUEST_CODE = 1

    private val ACCOUNT_ORDER_RETURN_REQUEST_CODE = 2

    private lateinit var progress: TszProgressPopupWindow
    /**
     * Starts from the intent extra, then checkIntent's value is replaced by payRateWeixin once the
     * user-and-amount reply arrives.
     */
    private var payRate = 0.0
    private var accountBalanceView: TextView? = null
    private var amountEdit: EditText? = null
    private var amountHintView: View? = null
    private var payAmountView: TextView? = null
    private var rechargeDisableView: View? = null
    private var accountPayCheckBox: CheckBox? = null
    private var wxPayCheckBox: CheckBox? = null
    private var imm: InputMethodManager? = null
    var accountBalance = 0.0
    var isGroupPay = false
    var dialog: TszLoadingDialog? = null
    private var groupId = 0
    /**
     * Filled by the password dialog's success callback and sent as payPwd. It stays empty when
     * WeChat is the chosen method.
     */
    var pwd = ""
    /**
     * True when the server's isSecurityPwd is non-zero. It is refreshed after returning from the
     * password settings screen.
     */
    var isSecurityPwd = false
    var groupAccountBalance = 0

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.balance_recharge)
        setContentView(R.layout.activity_balance_recharge)
        initView()
        getUserAndAmountFromServer()
    }

    /**
     * Wires the amount field, the recharge button and, for group pay only, the two pay-method
     * rows. initView branches on isGroupPay, so the value set in checkIntent decides which layout
     * and which payment path apply.
     */
    private fun initView() {
        progress = TszProgressPopupWindow(this)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        amountEdit = findViewById<EditText>(R.id.amount_edit)
        amountEdit!!.addTextChangedListener(this)
        // Caps the text at 7 characters and adds MoneyInputFilter on top, so both filters must
        // accept each edit.
        amountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        amountHintView = findViewById(R.id.amount_edit_hint)
        payAmountView = findViewById<TextView>(R.id.pay_amount)
        rechargeDisableView = findViewById(R.id.disable_recharge)
        accountBalanceView = findViewById<TextView>(R.id.account_balance)
        findViewById<View>(R.id.recharge).setOnClickListener {
            if (!isGroupPay) {
                // Freezes the amount while the order is in flight, because the same field text is
                // re-read for the order return and the result extras. It is re-enabled after the
                // WeChat result or a failed pre-order.
                amountEdit!!.isEnabled = false
                (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(amountEdit!!.applicationWindowToken,
                        0)
                progress.show(R.string.pay_progress_hint)
                val params = HashMap<String, String?>()
                params["amount"] = amountEdit!!.text.toString()
                // The reply comes back through onResponse under GET_PRE_ORDER_REQUEST_CODE, not
                // through a listener.
                addRequest(Url.GET_ACCOUNT_PRE_ORDER, params, GET_PRE_ORDER_REQUEST_CODE)
            } else {
                // With no payment password set and account balance chosen, it offers the password
                // settings screen, whose return is caught in onActivityResult.
                if (isSecurityPwd == false && accountPayCheckBox!!.isChecked) {
                    LollipopDialog.Builder(this).run {
                        setCancelable(false)
                        setContent(R.string.your_not_set_payment_password)
                        setPositiveButtonText(R.string.go_to_set)
                        setDialogListener(LollipopDialog.LollipopDialogListener { _ ->
                            startActivityForResult(Intent(this@BalanceRechargeActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                    .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true)
                            , SendRedPacketStepTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                        })
                    }.build().show()
                    return@setOnClickListener
                }

                // Account-balance payment first collects the password in PaymentPwdVerifyDialog
                // and only orders from its success callback. WeChat orders straight away with pwd
                // unchanged.
                if (accountPayCheckBox!!.isChecked) {
                    PaymentPwdVerifyDialog(this@BalanceRechargeActivity
                            , getString(R.string.pay_method_account)
                            , amountEdit!!.text.toString().toDouble()
                            , accountBalance
                            , PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE
                    ).run {
                        setOnInputSuccessListener(PaymentPwdVerifyDialog.OnInputSuccessListener { _, passwd ->
                            pwd = passwd
                            apprenticeGetOrderFromServer()
                        })
                        show()
                    }
                } else {
                    apprenticeGetOrderFromServer()
                }
            }

        }
        // Runs the watcher once with empty text, so the hint and disabled overlay show and the pay
        // amount reads zero before any typing.
        onTextChanged("", 0, 0, 0)

        // Only group pay looks up the two checkboxes and makes both rows and boxes pick a method.
        // Otherwise the account-balance row is hidden.
        if (isGroupPay) {
            accountPayCheckBox = findViewById<CheckBox>(R.id.account_balance_checkbox)
            accountPayCheckBox!!.setOnClickListener { selectPayMethod(it) }
            findViewById<View>(R.id.account_balance_layout)?.setOnClickListener { selectPayMethod(it) }
            wxPayCheckBox = findViewById<CheckBox>(R.id.wx_pay_checkbox)
            findViewById<View>(R.id.wx_pay_layout)!!.setOnClickListener { selectPayMethod(it) }
            wxPayCheckBox!!.setOnClickListener { selectPayMethod(it) }
            findViewById<View>(R.id.account_balance_layout)?.setVisibility(View.VISIBLE)
        } else {
            findViewById<View>(R.id.account_balance_layout)?.setVisibility(View.GONE)
            wxPayCheckBox?.setChecked(true)
            wxPayCheckBox?.setEnabled(false)
        }
    }

    /**
     * Treats the two checkboxes as a radio pair. Any view whose id is not a WeChat id selects
     * account balance.
     */
    private fun selectPayMethod(view: View) {
        // currentFocus can be null, and the resulting exception is swallowed so the selection
        // still happens.
        try {
            imm!!.hideSoftInputFromWindow(currentFocus!!.applicationWindowToken, 0)
        } catch (e: Exception) {
        }

        when (view.id) {
            R.id.wx_pay_layout, R.id.wx_pay_checkbox -> {
                wxPayCheckBox?.setChecked(true)
                accountPayCheckBox?.setChecked(false)
            }

            else -> {
                wxPayCheckBox?.setChecked(false)
                accountPayCheckBox?.setChecked(true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Coming back from password setup refetches the user data, which updates isSecurityPwd and
        // the shown balance.
        if (requestCode == SendRedPacketStepTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            getUserAndAmountFromServer()
        }
    }

    /**
     * 向服务器申请支付ID
     */
    fun apprenticeGetOrderFromServer() {
        // The loading dialog is built once and reused. orderReturnFromServer relies on it already
        // existing when it calls dialog!!.show().
        if (dialog == null) {
            dialog = TszLoadingDialog.Builder(this)
                    .setCancelable(false)
                    .setHint(R.string.payment_ing)
                    .build()
        }
        dialog!!.show()

        val params = HashMap<String, String?>()
        params["userId"] = TszApplication.getInstance().loginModel.id
        params["amount"] = "${amountEdit!!.text}"
        // The payType value follows the checkbox: account balance sends "3", anything else sends
        // "1".
        params["payType"] = if (accountPayCheckBox!!.isChecked) "3" else "1"
        params["groupId"] = "$groupId"
        params["payPwd"] = pwd
        // Request code 0 with an inline listener, so this reply never reaches onResponse.
        addRequest(Url.ACCOUNT_PRE_GROUP_ACCOUNT,
                params,
                0,
                RequestQueue.OnResponseListener { response, _ ->
                    if (response.optBoolean("success", false)) {
                        val data = response.optJSONObject("data") ?: JSONObject()
                        val code = data.optInt("code", 0)
                        val amount = data.optDouble("amount", 0.0)
                        // Code 0 is success and code 4 only shows the server message. Every other
                        // code gets a dialog offering password recovery or a retry.
                        if (code == 0) {
                            if (accountPayCheckBox!!.isChecked) {
                                // The broadcast balance is the group balance in hundredths plus
                                // the server-confirmed amount scaled by 100.
                                sendBroadcast(Intent(TransferMoneyActivity.ACTION_TRANSFER_MONEY_SUCCESS).putExtra("groupBalance", (groupAccountBalance + Math.round(amount * 100)).toInt()))
                                dialog!!.dismiss()
                                finish()
                            } else {
                                val partnerId = data.optString("partnerId", "")
                                val prepayId = data.optString("prepayId", "")
                                val payOrderId = data.optString("orderId", "")
                                // The WeChat result arrives later through the listener, after the
                                // loading dialog was already dismissed below.
                                WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, WXPayHelper.OnWXPayResponseListener { resp ->
                                    when (resp.errCode) {
                                        BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this@BalanceRechargeActivity, R.string.not_pay, Toast.LENGTH_SHORT).show()

                                        // Confirms the order using the server's amount, not the
                                        // field text.
                                        BaseResp.ErrCode.ERR_OK -> orderReturnFromServer(payOrderId, amount)

                                        else -> Toast.makeText(this@BalanceRechargeActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                    }
                                })
                                dialog!!.dismiss()
                            }
                        } else if (code == 4) {
                            dialog!!.dismiss()
                            Toast.makeText(this, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                        } else {
                            dialog!!.dismiss()
                            // Retry calls apprenticeGetOrderFromServer again with the same stored
                            // pwd. Forget-password opens the settings screen, whose return
                            // triggers a refetch.
                            LollipopDialog.Builder(this).run {
                                setCancelable(false)
                                setContent(data.optString("msg", ""))
                                setPositiveButtonText(R.string.forget_pwdd)
                                setNegativeButtonText(R.string.retry)
                                setDialogListener(LollipopDialog.LollipopDialogListener { buttonId ->
                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                        startActivityForResult(Intent(this@BalanceRechargeActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                                .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true)
                                        , SendRedPacketStepTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                    } else {
                                        apprenticeGetOrderFromServer()
                                    }
                                })
                            }.build().show()
                        }

                    } else {
                        dialog!!.dismiss()
                    }
                })

    }

    /**
     * The local dialog shadows the progress field. It is dismissed only from the response
     * listener.
     */
    private fun getUserAndAmountFromServer() {
        val progress = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.please_wait)
                .build()
        if (TszApplication.getInstance().isLogin) {
            progress.show()
            // The request is sent only for a logged-in user.
            addRequest(Url.GET_USER_AND_AMOUNT,
                    null,
                    0,
                    RequestQueue.OnResponseListener { response, _ ->
                        if (response.optBoolean("success", false)) {
                            val data = response.optJSONObject("data") ?: JSONObject()
                            // The balance shown here is the one passed to PaymentPwdVerifyDialog
                            // for account-balance payment.
                            accountBalance = data.optDouble("AccountBalance", 0.0)
                            payRate = data.optDouble("payRateWeixin", 0.0)
                            isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                            accountBalanceView!!.setText(getString(R.string.wallent_money,
                                    TextFormat.formatMoney(accountBalance)))
                        }
                        progress.dismiss()
                    })
        }
    }

    /**
     * Group-path order confirmation after WeChat reports success. It sends the server-issued
     * amount and order id with redPoolId "0".
     */
    fun orderReturnFromServer(payOrderId: String?, amount: Double) {
        dialog!!.show()
        val params = HashMap<String, String?>()
        params["amount"] = amount.toString() + ""
        params["payOrderId"] = payOrderId
        params["redPoolId"] = "0"
        addRequest(Url.ACCOUNT_ORDER_RETURN, params, 0, RequestQueue.OnResponseListener { response, _ ->
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                val code = data.optInt("code", 0)
                if (code == 0) {
                    // Same broadcast and finish as the account-balance success branch, so both
                    // group paths end the same way.
                    sendBroadcast(Intent(TransferMoneyActivity.ACTION_TRANSFER_MONEY_SUCCESS).putExtra("groupBalance", (groupAccountBalance + Math.round(amount * 100)).toInt()))
                    finish()
                } else {
                    Toast.makeText(this, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                }
            }
            // Runs after every reply, whether it succeeds or fails.
            dialog!!.dismiss()
        })
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Handles the two personal-recharge requests by request code. The pre-order reply launches
     * WeChat, and the order-return reply sets the result and closes.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_PRE_ORDER_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                val prepayId = data.optString("prepayId", "")
                val partnerId = data.optString("partnerId", "")
                // WeChat is launched only when the server returned both ids.
                if (prepayId != "" && partnerId != "") {
                    // Kept for the callback, which reads orderVerifCode and orderId when payment
                    // succeeds.
                    val orderData = data
                    WXPayHelper.getInstance().sendPayToWX(partnerId,
                            prepayId,
                            WXPayHelper.OnWXPayResponseListener { resp ->
                                when (resp.errCode) {
                                    BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this@BalanceRechargeActivity,
                                            R.string.not_pay,
                                            Toast.LENGTH_SHORT).show()

                                    BaseResp.ErrCode.ERR_OK -> {
                                        // Shows progress again, because it was dismissed right
                                        // after WeChat was launched.
                                        progress.show(R.string.pay_progress_order_return_hint)
                                        val params = HashMap<String, String?>()
                                        params["amount"] = amountEdit!!.text.toString()
                                        params["orderVerifCode"] = orderData.optString("orderVerifCode", "")
                                        params["payOrderId"] = orderData.optString("orderId", "")
                                        addRequest(Url.ACCOUNT_ORDER_RETURN,
                                                params,
                                                ACCOUNT_ORDER_RETURN_REQUEST_CODE)
                                    }

                                    else -> Toast.makeText(this@BalanceRechargeActivity,
                                            R.string.pay_failed,
                                            Toast.LENGTH_SHORT).show()
                                }
                                // Runs for every WeChat outcome, so the amount can be edited after
                                // a cancel or failure too.
                                amountEdit!!.isEnabled = true
                            })
                } else {
                    amountEdit!!.isEnabled = true
                }
            } else {
                // An unsuccessful pre-order reply unlocks the field straight away.
                amountEdit!!.isEnabled = true
            }
            progress.dismiss()
        } else if (requestCode == ACCOUNT_ORDER_RETURN_REQUEST_CODE) {
            progress.dismiss()
            if (response.optBoolean("success", false)) {
                val resultData = response.optJSONObject("data") ?: JSONObject()
                // The server's userAmount is in hundredths, so 12345 is reported as 123.45.
                val userAmount = resultData.optInt("userAmount", 0)
                setResult(RESULT_PAY_SUCCESS_CODE, Intent()
                        .putExtra(RESULT_ACCOUNT_BALANCE_DOUBLE, userAmount / 100.0)
                        .putExtra(RESULT_PAY_AMOUNT_DOUBLE, amountEdit!!.text.toString().toDouble()))
                finish()
            }
        }
    }

    /**
     * Updates the hint, the disabled overlay and the displayed amount on each edit.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.length > 0) {
            amountHintView!!.visibility = View.GONE
        } else {
            amountHintView!!.visibility = View.VISIBLE
        }
        var amount = 0.0
        // Text that does not parse, such as "." alone, leaves the amount at 0.
        try {
            amount = s.toString().toDouble()
        } catch (e: Exception) {
        }

        // Zero or a negative amount shows the overlay that marks recharge as unavailable.
        if (amount > 0) {
            rechargeDisableView!!.visibility = View.GONE
        } else {
            rechargeDisableView!!.visibility = View.VISIBLE
        }

        payAmountView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(amount))
    }

    /**
     * Reads the group flags and balances from the extras, with defaults when the intent is null.
     * It opens the login screen when logged out but still returns true.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        payRate = if (null == intent) 0.0 else intent.getDoubleExtra(PARAM_PAY_RATE_DOUBLE, 0.0)
        isGroupPay = if (null == intent) false else intent.getBooleanExtra(PARAM_IS_GROUP_PAY_BOOLEAN, false)
        groupId = if (null == intent) 0 else intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        groupAccountBalance = if (null == intent) 0 else intent.getIntExtra(PARAM_GROUP_ACCOUNT_BALANCE, 0)
        return true
    }

}
