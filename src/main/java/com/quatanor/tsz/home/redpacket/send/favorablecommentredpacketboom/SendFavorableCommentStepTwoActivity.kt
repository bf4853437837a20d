/*
 * Runs the second step of sending a favorable-comment red packet boom: the user enters a packet
 * count and a total amount, picks account balance or WeChat payment, and the order is submitted to
 * the server. On start, the screen loads the balance, minimum per-packet amount and account flags
 * from the server, and recomputes the pay amount on every keystroke. sendRedPacket validates the
 * input and shows numbered inline hints; each hint disables the send buttons until onTextChanged
 * or selectPayMethod sees the problem fixed. Payment runs through startPayment and
 * apprenticeGetOrderFromServer, then either finishes at once or, for WeChat, confirms the order in
 * orderReturnFromServer before broadcasting success and closing.
 */
package com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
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
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity
import com.quatanor.tsz.redpacketgroup.ComplaintsDialog
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.wxapi.WXPayHelper

import org.json.JSONObject

/**
 * Serves as its own TextWatcher and focus listener for both input fields, so onTextChanged and
 * onFocusChange receive events from either EditText.
 */
class SendFavorableCommentStepTwoActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {
    /**
     * Filled from the user-and-amount response, together with userType and isAgentStore below.
     */
    private var redGroupLogo : String = ""
    private var userType : Int = 0
    private var isAgentStore : Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_favorable_comment_step_two)
        // Kept in imm so selectPayMethod and showHintView can hide or show the soft keyboard.
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initView()
        setTitle(R.string.favorable_comment_red_packet_boom)
        // The server fetch is asynchronous, so calcAmount below runs on the empty fields first and
        // shows a pay amount of zero.
        getUserAndAmountFromServer()
        calcAmount()
    }

    /**
     * After a login, the shared payment progress dialog is closed and the user data is fetched
     * again for the new session.
     */
    override fun onUserLogin() {
        if (progress != null) {
            progress!!.dismiss()
        }
        getUserAndAmountFromServer()
    }

    private fun initView() {
        // Moves the initial focus to a neutral view so neither input field opens the keyboard when
        // the screen appears.
        findViewById<View>(R.id.request_focus).requestFocus()

        val helpView = findViewById<TextView>(R.id.help)
        val helpViewStr = helpView.text.toString()
        val style = SpannableString(helpViewStr)

        // replace the "[...]" part of the help text with the boom icon
        val iconStart = helpViewStr.indexOf("[", 0, false)
        val iconEnd = helpViewStr.indexOf("]", 0, false)
        // The span runs from the "[" index through the "]" index plus one, so both brackets and
        // everything between them are drawn as the icon.
        style.setSpan(ImageSpan(this, R.mipmap.boom, ImageSpan.ALIGN_BOTTOM), iconStart, iconEnd + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        helpView.text = style

        redPacketCountEdit = findViewById(R.id.redpacket_et_count)
        redPacketCountEdit!!.addTextChangedListener(this)
        // Both fields are capped at seven characters and pass through MoneyInputFilter.
        redPacketCountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        // Select-all on focus lets a fresh value overwrite the old one, although onFocusChange
        // also moves the cursor to the end.
        redPacketCountEdit!!.setSelectAllOnFocus(true)
        redPacketCountEdit!!.onFocusChangeListener = this
        redPacketCountHintView = findViewById(R.id.redpacket_et_count_hint)

        redPacketAmountEdit = findViewById(R.id.redpacket_et_amount)
        redPacketAmountEdit!!.addTextChangedListener(this)
        redPacketAmountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        redPacketAmountEdit!!.setSelectAllOnFocus(true)
        redPacketAmountEdit!!.onFocusChangeListener = this
        redPacketAmountHintView = findViewById(R.id.redpacket_et_amount_hint)

        accountPayCheckBox = findViewById(R.id.account_balance_checkbox)
        // The checkbox and its whole row go to the same handler, and selectPayMethod chooses the
        // method by the clicked view's id.
        accountPayCheckBox!!.setOnClickListener { selectPayMethod(it) }
        findViewById<View>(R.id.account_balance_layout).setOnClickListener { selectPayMethod(it) }
        wxPayCheckBox = findViewById(R.id.wx_pay_checkbox)
        findViewById<View>(R.id.wx_pay_layout).setOnClickListener { selectPayMethod(it) }
        wxPayCheckBox!!.setOnClickListener { selectPayMethod(it) }

        payAmountView = findViewById(R.id.pay_amount)
        payAmountHintView = findViewById(R.id.pay_amount_hint)

        sendRedPacketView = findViewById(R.id.send_red_packet)
        sendRedPacketView!!.setOnClickListener { sendRedPacket() }
        // A second copy of the send button sits in the alternate bottom bar shown while the
        // keyboard is up; both call sendRedPacket.
        sendRedPacketViewMajia = findViewById(R.id.send_red_packet_majia)
        sendRedPacketViewMajia!!.setOnClickListener { sendRedPacket() }

        hintView = findViewById(R.id.hint)

        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val bottomBarMajia = findViewById<View>(R.id.bottom_bar_majia)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)
        // The bar's height is only known after layout, so it is read in a posted runnable before
        // the layout listener is attached.
        bottomBar.post {
            bottomBarHeight = bottomBar.height
            // swap the bottom bars when the soft keyboard shows or hides
            findViewById<View>(R.id.activity_view).addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
                if (oldBottom != 0 && bottom != 0) {
                    // For example, with bottomBarHeight 120, a bottom going from 1800 to 1000
                    // shrinks the view by 800, which counts as the keyboard opening; the scroll
                    // position is saved so it can be restored when the keyboard closes.
                    if ((oldBottom - bottom) >= bottomBarHeight) {
                        keyBroadShowScrollY = scrollView.scrollY
                        bottomBar.visibility = View.GONE
                        bottomBarMajia.visibility = View.VISIBLE
                    } else if ((bottom - oldBottom) > bottomBarHeight) {
                        bottomBar.visibility = View.VISIBLE
                        bottomBarMajia.visibility = View.INVISIBLE
                        scrollView.smoothScrollTo(0, keyBroadShowScrollY)
                    }
                }
            }
        }
    }

    private fun getUserAndAmountFromServer() {
        // This local dialog is separate from the progress field and is dismissed only inside the
        // response listener.
        val progress = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.please_wait)
                .build()
        if (TszApplication.getInstance().isLogin) {
            progress.show()
            addRequest(Url.GET_USER_AND_AMOUNT, null, 0, RequestQueue.OnResponseListener { response, _ ->
                if (response.optBoolean("success", false)) {
                    // A missing data object falls back to an empty one, so every field below takes
                    // its default value.
                    val data = response.optJSONObject("data") ?: JSONObject()
                    accountBalance = data.optDouble("AccountBalance", 0.0)
                    payRate = data.optDouble("payRateWeixin", 0.0)
                    minimumAmount = data.optDouble("minBatchAmount", 0.0)
                    // Any nonzero value sets these two flags, while isAgentStore needs exactly 1.
                    isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                    isBlackList = data.optInt("isBlackList", 0) != 0
                    redGroupLogo = data.optString("redGroupLogo", "")
                    isAgentStore = data.optInt("isAgentStore", 0) == 1
                    userType = data.optInt("type", 0)
                    // Only the balance label is updated here; the other values are used later by
                    // sendRedPacket and the hint checks.
                    findViewById<TextView>(R.id.account_balance).text = getString(R.string.wallent_money, TextFormat.formatMoney(accountBalance))
                }
                progress.dismiss()
            })
        }
    }

    /**
     * Makes the two pay checkboxes act as a radio pair.
     */
    private fun selectPayMethod(view: View) {
        if (view.id == R.id.wx_pay_layout || view.id == R.id.wx_pay_checkbox) {
            wxPayCheckBox?.isChecked = true
            accountPayCheckBox?.isChecked = false
            // Hint 5 (not enough balance) depends on balance payment, and hint 6 (WeChat not
            // installed) depends on WeChat payment, so switching away from the method that caused
            // the hint clears it.
            if (hintFlag == 5) {
                hideHintView()
            }
        } else {
            wxPayCheckBox?.isChecked = false
            accountPayCheckBox?.isChecked = true
            if (hintFlag == 6) {
                hideHintView()
            }
        }
        calcAmount()
        try {
            // Any exception, such as having no focused view, is ignored, so choosing a method
            // never fails because of the keyboard.
            imm!!.hideSoftInputFromWindow(currentFocus!!.applicationWindowToken, 0)
        } catch (ignore: Exception) {
        }
    }

    /**
     * The pay amount shown is the typed total, reformatted as money.
     */
    private fun calcAmount() {
        var redPacketAmountStr = redPacketAmountEdit!!.text.toString()
        if(redPacketAmountStr.startsWith(".") || "" == redPacketAmountStr){
            redPacketAmountStr = "0" + redPacketAmountStr
        }
        payAmountView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(redPacketAmountStr.toDouble()))
        payAmountHintView!!.visibility = View.GONE
    }

    /**
     * The checks run in a fixed order and stop at the first failure: blacklist, missing payment
     * password for balance payment, then hints 1 to 7 for the inputs and payment method.
     */
    fun sendRedPacket() {
        if (isBlackList) {
            ComplaintsDialog(this).show()
            return
        }
        // Balance payment needs a payment password, so the user is offered a screen to set one;
        // onActivityResult then fetches the flags again.
        if (!isSecurityPwd && accountPayCheckBox!!.isChecked) {
            LollipopDialog.Builder(this)
                    .setCancelable(false)
                    .setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set)
                    .setNegativeButtonText(R.string.retry)
                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                startActivityForResult(Intent(this@SendFavorableCommentStepTwoActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                        .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true),
                                        SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                            }
                        }
                    })
                    .build()
                    .show()
            return
        }
        val redPacketCountStr = redPacketCountEdit!!.text.toString()
        if ("" == redPacketCountStr) {
            showHintView(1)
            return
        } else if (redPacketCountStr.toInt() == 0) {
            showHintView(2)
            return
        }
        var redPacketAmountStr = redPacketAmountEdit!!.text.toString()
        if (redPacketAmountStr.startsWith(".")) {
            redPacketAmountStr = "0" + redPacketAmountStr
        }
        if ("" == redPacketAmountStr) {
            showHintView(3)
            return
        } else if (redPacketAmountStr.toDouble() == 0.0) {
            showHintView(4)
            return
        } else if (accountPayCheckBox!!.isChecked && redPacketAmountStr.toDouble() > accountBalance) {
            showHintView(5)
            return
        } else if (wxPayCheckBox!!.isChecked && !isInstallWX()) {
            showHintView(6)
            return
        } else if (redPacketAmountStr.toDouble() / redPacketCountStr.toInt() < minimumAmount) {
            showHintView(7)
            return
        }
        // Only balance payment asks for the password; the entered value is kept in payPwd for the
        // order request.
        if (accountPayCheckBox!!.isChecked) {
            PaymentPwdVerifyDialog(this,
                    getString(R.string.send_favorable_comment_red_packet_boom),
                    redPacketAmountEdit!!.text.toString().toDouble(),
                    accountBalance,
                    PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE)
                    .setOnInputSuccessListener(object : PaymentPwdVerifyDialog.OnInputSuccessListener {
                        override fun onInputSuccess(payType: PaymentPwdVerifyDialog.PayType, password: String) {
                            payPwd = password
                            startPayment()
                        }
                    })
                    .show()
        } else {
            startPayment()
        }
    }

    private fun startPayment() {
        // Stored in the shared progress field because the response handlers and
        // orderReturnFromServer dismiss or reshow this same dialog.
        progress = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.payment_ing)
                .build()
        progress!!.show()
        apprenticeGetOrderFromServer()
    }

    private fun apprenticeGetOrderFromServer() {
        val params = HashMap<String, String>()
        // The payType code is chosen by which checkbox is checked.
        params["payType"] = if (wxPayCheckBox!!.isChecked) "1" else "3"
        params["redNumber"] = redPacketCountEdit!!.text.toString()
        params["amount"] = redPacketAmountEdit!!.text.toString()
        params["groupId"] = groupId.toString()
        params["payPwd"] = payPwd
        params["reviewId"] = reviewId.toString()
        params["templateId"] = templateId.toString()
        addRequest(Url.SEND_REVIEW_RED, params, 0, RequestQueue.OnResponseListener { response, _ ->
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                // The data code decides the outcome: 0 accepts the order, 4 shows the message and
                // restarts sendRedPacket, and any other code offers a forgotten-password screen or
                // a retry.
                when (data.optInt("code")) {
                    // With balance payment the order is complete as soon as the server accepts it.
                    0 -> if (accountPayCheckBox!!.isChecked) {
                        paymentSuccess()
                        progress!!.dismiss()
                    } else {
                        val partnerId = data.optString("partnerId", "")
                        val prepayId = data.optString("prepayId", "")
                        val orderId = data.optString("orderId", "")
                        val redPoolId = data.optInt("redPoolId", 0)
                        // WeChat payment hands the prepay data to WXPayHelper; only errCode 0 goes
                        // on to confirm the order with the server, and other codes only show a
                        // toast.
                        WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, WXPayHelper.OnWXPayResponseListener { resp ->
                            when (resp.errCode) {
                                0 -> {
                                    val channelId = data.optInt("channelId", 0)
                                    val batchId = data.optInt("batchId", 0)
                                    orderReturnFromServer(redPoolId, orderId, channelId, batchId)
                                }
                                -2 -> Toast.makeText(this@SendFavorableCommentStepTwoActivity, R.string.not_pay, Toast.LENGTH_SHORT).show()
                                else -> Toast.makeText(this@SendFavorableCommentStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                            }
                        })
                        // The dialog closes as soon as the request is handed to WeChat;
                        // orderReturnFromServer shows it again for the confirmation call.
                        progress!!.dismiss()
                    }
                    4 -> {
                        progress!!.dismiss()
                        Toast.makeText(this, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                        // sendRedPacket runs every check again and, for balance payment, asks for
                        // the password again.
                        sendRedPacket()
                    }
                    else -> {
                        progress!!.dismiss()
                        LollipopDialog.Builder(this)
                                .setCancelable(false)
                                .setContent(data.optString("msg", ""))
                                .setPositiveButtonText(R.string.forget_pwdd)
                                .setNegativeButtonText(R.string.retry)
                                .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                    override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                            startActivityForResult(Intent(this@SendFavorableCommentStepTwoActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                                    .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true),
                                                    SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                        } else {
                                            sendRedPacket()
                                        }
                                    }
                                })
                                .build()
                                .show()
                    }
                }
            } else {
                // An unsuccessful response only closes the dialog, leaving the inputs in place for
                // another try.
                progress!!.dismiss()
            }
        })
    }

    /**
     * Tells listeners that the send succeeded and that template data should be refreshed, then
     * closes the screen.
     */
    fun paymentSuccess() {
        sendBroadcast(Intent(ACTION_SEND_FAVORABLE_COMMENT_RED_PACKET_SUCCESS))
        sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
        Toast.makeText(this, R.string.send_favorable_comment_red_packet_success, Toast.LENGTH_SHORT).show()
        finish()
    }

    fun orderReturnFromServer(redPoolId: Int, payOrderId: String, channelId : Int, batchId : Int) {
        // Reuses the progress dialog created in startPayment, so it assumes startPayment has
        // already run.
        progress!!.show()
        val params = HashMap<String, String>()
        params["payOrderId"] = payOrderId
        params["redPoolId"] = redPoolId.toString()
        addRequest(Url.APPRENTICE_ORDER_RETURN, params, 0, RequestQueue.OnResponseListener { response, _ ->
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data") ?: JSONObject()
                val code = data.optInt("code", 0)
                // Only code 0 finishes the flow; any other code shows the server message and keeps
                // the screen open.
                if (code == 0) {
                    paymentSuccess()
                } else {
                    Toast.makeText(this, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                }
            }
            progress!!.dismiss()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the payment-password screen fetches the user data again so isSecurityPwd
        // reflects any new password.
        if (requestCode == SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            getUserAndAmountFromServer()
        }
    }

    private fun isInstallWX(): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            // The package manager throws when the package is missing; the exception is caught,
            // packageInfo stays null, and the result is false.
            packageInfo = TszApplication.getInstance().packageManager.getPackageInfo("com.tencent.mm", 0)
        } catch (ignored: Exception) {
        }
        return packageInfo != null
    }

    /**
     * Records the flag so onTextChanged knows which condition must be fixed before the hint is
     * cleared.
     */
    private fun showHintView(flag: Int) {
        hintFlag = flag
        val hintStrId = when (flag) {
            1 -> R.string.send_group_red_packet_hint1
            2 -> R.string.send_group_red_packet_hint2
            3 -> R.string.send_group_red_packet_hint3
            4 -> R.string.send_group_red_packet_hint4
            5 -> R.string.send_group_red_packet_hint5
            6 -> R.string.not_install_wx
            7 -> R.string.send_group_red_packet_hint6
            else -> 0
        }
        // minimumAmount is passed as a format argument, so a hint string that has a placeholder
        // shows the server minimum.
        hintView!!.text = getString(hintStrId, minimumAmount)
        hintView!!.visibility = View.VISIBLE
        hintView!!.startAnimation(hintViewShowAnimation)
        // Both send buttons stay unclickable until hideHintView runs.
        sendRedPacketView!!.isClickable = false
        sendRedPacketViewMajia!!.isClickable = false

        // Highlights the field the hint refers to and opens the keyboard on it; flags 5 and 6
        // highlight no field.
        when (flag) {
            1, 2 -> {
                findViewById<TextView>(R.id.redpacket_count).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                findViewById<TextView>(R.id.ge).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketCountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketCountEdit!!, 0)
            }
            3, 4 -> {
                findViewById<TextView>(R.id.red_packet_amount).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                findViewById<TextView>(R.id.yuan).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketAmountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketAmountEdit!!, 0)
            }
            // Hint 7 concerns both count and amount, so both are highlighted and focus ends on the
            // amount field.
            7 -> {
                findViewById<TextView>(R.id.redpacket_count).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                findViewById<TextView>(R.id.ge).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketCountEdit!!.requestFocus()
                findViewById<TextView>(R.id.red_packet_amount).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                findViewById<TextView>(R.id.yuan).setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_main))
                redPacketAmountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketAmountEdit!!, 0)
            }
        }
    }

    /**
     * Resets every label and field to the normal color whichever hint was shown, then enables
     * sending again.
     */
    private fun hideHintView() {
        hintFlag = 0
        hintView!!.startAnimation(hintViewHideAnimation)
        findViewById<TextView>(R.id.redpacket_count).setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        findViewById<TextView>(R.id.ge).setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        findViewById<TextView>(R.id.red_packet_amount).setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        findViewById<TextView>(R.id.yuan).setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))

        sendRedPacketView!!.isClickable = true
        sendRedPacketViewMajia!!.isClickable = true
    }


    /**
     * Sends a logged-out user to login, yet the result still depends only on the extras: all three
     * ids must be nonzero.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        templateId = intent.getIntExtra(PARAM_TEMPLATE_ID_INTEGER, 0)
        reviewId = intent.getIntExtra(PARAM_REVIEW_ID_INTEGER, 0)
        return groupId != 0 && templateId != 0 && reviewId != 0
    }

    private var imm: InputMethodManager? = null
    private var redPacketCountEdit: EditText? = null
    private var redPacketAmountEdit: EditText? = null
    private var redPacketCountHintView: View? = null
    private var redPacketAmountHintView: View? = null
    private var accountPayCheckBox: CheckBox? = null
    private var wxPayCheckBox: CheckBox? = null
    private var payAmountView: TextView? = null
    private var payAmountHintView: TextView? = null
    private var sendRedPacketView: View? = null
    private var sendRedPacketViewMajia: View? = null
    private var hintView: TextView? = null

    /**
     * Slides the hint down from one of its own heights above into place.
     */
    private val hintViewShowAnimation: Animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f,
            Animation.RELATIVE_TO_SELF, 0f).apply {
        duration = 200
        setFillAfter(true)
    }
    /**
     * Slides the hint up out of place; fill-after keeps it there, since the view itself stays
     * VISIBLE.
     */
    private val hintViewHideAnimation: Animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, -1f).apply {
        duration = 200
        setFillAfter(true)
    }
    /**
     * Zero means no hint is shown; otherwise it holds the number last passed to showHintView.
     */
    private var hintFlag: Int = 0
    /**
     * Set once from the measured bar and used as the keyboard open and close threshold.
     */
    var bottomBarHeight = 0
    /**
     * Scroll position saved when the keyboard opens and restored when it closes.
     */
    var keyBroadShowScrollY = 0

    private var accountBalance: Double = 0.0
    /**
     * Filled from the user-and-amount response.
     */
    private var payRate: Double = 0.0
    private var groupId: Int = 0
    private var progress: TszLoadingDialog? = null
    private var reviewId: Int = 0
    private var templateId: Int = 0
    /**
     * Set by the password dialog and sent with each order request.
     */
    private var payPwd: String = ""
    /**
     * Server minimum for amount divided by count, used by hint 7.
     */
    private var minimumAmount: Double = 0.0
    private var isSecurityPwd: Boolean = false
    private var isBlackList: Boolean = false
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun afterTextChanged(p0: Editable?) {
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    /**
     * When either field gains focus, the cursor moves to the end of its text.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            if (R.id.redpacket_et_count == view?.id) {
                redPacketCountEdit?.setSelection(redPacketCountEdit?.text?.length ?: 0)
            } else if (R.id.redpacket_et_amount == view?.id) {
                redPacketAmountEdit?.setSelection(redPacketAmountEdit?.text?.length ?: 0)
            }
        }
    }

    /**
     * Fires for both fields: it toggles each empty-field placeholder, recomputes the pay amount,
     * and clears the current hint once its condition is met.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        redPacketCountHintView!!.visibility = if (redPacketCountEdit!!.text.toString().isEmpty()) View.VISIBLE else View.GONE
        redPacketAmountHintView!!.visibility = if (redPacketAmountEdit!!.text.toString().isEmpty()) View.VISIBLE else View.GONE
        calcAmount()
        when (hintFlag) {
            1 -> {
                if ("" != redPacketCountEdit!!.text.toString()) {
                    hideHintView()
                }
            }
            2 -> {
                // An empty count is treated as "0", so hint 2 stays until a positive number is
                // typed.
                val redPacketCountStr = redPacketCountEdit!!.text.toString().let { if ("" == it) "0" else it }
                if (redPacketCountStr.toInt() > 0) {
                    hideHintView()
                }
            }
            3 -> {
                if ("" != redPacketAmountEdit!!.text.toString()) {
                    hideHintView()
                }
            }
            4 -> {
                var redPacketAmountStr = redPacketAmountEdit!!.text.toString().let { if ("" == it) "0" else it }
                // A leading dot gets a "0" prefix before parsing, as in calcAmount.
                if("." == redPacketAmountStr.subSequence(0,1)){
                    redPacketAmountStr = "0" + redPacketAmountStr
                }
                if (redPacketAmountStr.toDouble() > 0) {
                    hideHintView()
                }
            }
            5 -> {
                var redPacketAmountStr = redPacketAmountEdit!!.text.toString().let { if ("" == it) "0" else it }
                if("." == redPacketAmountStr.subSequence(0,1)){
                    redPacketAmountStr = "0" + redPacketAmountStr
                }
                if (redPacketAmountStr.toDouble() <= accountBalance) {
                    hideHintView()
                }
            }
            7 -> {
                var redPacketAmountStr = redPacketAmountEdit!!.text.toString().let { if ("" == it) "0" else it }
                if("." == redPacketAmountStr.subSequence(0,1)){
                    redPacketAmountStr = "0" + redPacketAmountStr
                }
                val redPacketCountStr = redPacketCountEdit!!.text.toString()
                // With no count entered yet, hint 7 stays; for example, 12 over 4 packets is 3,
                // which meets a minimum of 3 and clears the hint.
                if ("" != redPacketCountStr) {
                    if (redPacketAmountStr.toDouble() / redPacketCountStr.toInt() >= minimumAmount) {
                        hideHintView()
                    }
                }
            }
        }
    }
    /**
     * Intent extra keys, the request code and the success broadcast action used by this screen.
     */
    companion object {
        /**
         * Request code shared by both routes to the password screen, which onActivityResult
         * matches.
         */
        const val SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 1

        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_REVIEW_ID_INTEGER = "reviewId"
        const val PARAM_TEMPLATE_ID_INTEGER = "templateId"
        /**
         * Broadcast by paymentSuccess, together with the template refresh action.
         */
        const val ACTION_SEND_FAVORABLE_COMMENT_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/actionSenbdFavorableCommentRedPacketSuccess"
    }
}
