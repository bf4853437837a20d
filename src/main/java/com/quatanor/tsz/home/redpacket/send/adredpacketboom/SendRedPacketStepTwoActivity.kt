/*
 * Drives the second step of sending a promoted ad red packet. The user enters a packet count and a
 * total amount and picks account balance or WeChat Pay. The activity checks the input, asks the
 * server for a payment order and then opens step three. onCreate binds the views, registers a
 * receiver that closes this screen when step three's share-success action arrives, and loads
 * balance, fee and limit values from the server into fields that the checks and the display read
 * later. A failed check sets hintFlag and disables both send buttons; later edits and pay-method
 * switches re-check that flag and clear the hint, and a WeChat payment needs a second server call,
 * orderReturnFromServer, before paymentSuccess runs.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity
import com.quatanor.tsz.my.wallet.BindPhoneNumActivity
import com.quatanor.tsz.redpacketgroup.ComplaintsDialog
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.wxapi.WXPayHelper
import com.tencent.mm.sdk.modelbase.BaseResp

import org.json.JSONObject

/**
 * 推广广告红包第二步
 */
class SendRedPacketStepTwoActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {

    /**
     * Intent extra keys and broadcast actions shared with the screens that open this one and with
     * those that listen for its results.
     */
    companion object {
        /**
         * Broadcast by paymentSuccess after every successful payment, whichever method was used.
         */
        const val ACTION_SEND_AD_RED_PACKET_BOOM_SUCCESS = "com.quatanor.tszt.action/sendRedPacketBoomSuccess"
        const val PARAM_IS_CONTINUED_RECHARGE_BOOLEAN = "isContinuedRecharge"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_TEMPLATE_ID_INTEGER = "templateId"
        const val PARAM_TEMPLATE_MODEL_SERILAIZABEL = "templateModel"
        const val PARAM_RED_POOL_ID = "redPoolId"
        const val PARAM_IS_RECHARGE_QRCODE_BOOLEAN = "isRechargeQRCode"
        const val PARAM_DOOR_INTEGER = "door"
        /**
         * Request code for the payment-password screen; onActivityResult reloads user data when
         * that screen returns.
         */
        const val SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 1
        /**
         * Broadcast only on the QR-code recharge path.
         */
        const val ACTION_RECHARGE_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/rechargeRedPacketSuccess"

        fun getACTION_RECHARGE_RED_PACKET_SUCCESS(): String {
            return ACTION_RECHARGE_RED_PACKET_SUCCESS
        }
    }

    /**
     * Finishes this activity when step three's share-success action arrives; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null
    private var redPacketCountHintView: View? = null
    private var redPacketAmountHintView: View? = null
    private var redPacketCountEdit: EditText? = null
    private var redPacketAmountEdit: EditText? = null
    private var accountBalanceView: TextView? = null
    private var payAmountView: TextView? = null
    private var payAmountHintView: TextView? = null
    private var sendRedPacketView: View? = null
    /**
     * Second send button inside the alternate bottom bar, which replaces the normal bar while the
     * soft keyboard is up. Both buttons run the same click logic and are enabled and disabled
     * together.
     */
    private var sendRedPacketViewMajia: View? = null
    /**
     * After selectPayMethod runs, exactly one of accountPayCheckBox and wxPayCheckBox is checked.
     * The checked box decides the payType, the balance check, and whether a password dialog or
     * WeChat Pay follows.
     */
    internal var accountPayCheckBox: CheckBox? = null
    private var wxPayCheckBox: CheckBox? = null
    /**
     * Payment progress dialog, created on first use in apprenticeGetOrderFromServer and reused by
     * orderReturnFromServer and saveTemplateFromServer.
     */
    internal var progress: TszLoadingDialog? = null
    private var imm: InputMethodManager? = null
    private var templateModel: RedPacketTemplateModel? = null
    /**
     * Request code for the phone-binding screen, which opens when WeChat Pay is chosen and no
     * phone is bound.
     */
    private var BIND_PHONE_NUMBER_REQUEST_CODE = 2
    /**
     * Loaded from the server; when true, the send buttons skip the phone-binding screen.
     */
    private var isPhoneNum = false
    //提示
    private var hintView: TextView? = null
    private val hintViewShowAnimation: Animation
    private val hintViewHideAnimation: Animation
    /**
     * Which validation message is showing: 0 for none, otherwise the value passed to showHintView
     * (1–4, 7 or 8). onTextChanged and selectPayMethod use it to decide when the hint may be
     * cleared.
     */
    private var hintFlag = 0
    //键盘弹出判定
    internal var bottomBarHeight = 0
    /**
     * Scroll position saved when the keyboard appears, so the scroll view can return there when
     * the keyboard hides.
     */
    internal var keyBroadShowScrollY = 0
    /**
     * Taken from the intent; if it is still 0 after that, it is filled from the server response.
     */
    private var groupId = 0
    private var templateId = 0
    private var minimumAmount = 0.0
    /**
     * Wallet balance from the server. When door is 1, rechargeAmount is subtracted before the
     * balance is displayed and before the balance check in sendRedPacket.
     */
    private var accountBalance = 0.0
    //微信支付费率
    private var payRate = 0.0
    //充值金额
    private var rechargeAmount = 0.0
    //界面入口
    private var door = 2
    /**
     * Payment password captured by PaymentPwdVerifyDialog and sent as payPwd with the order
     * request.
     */
    private var pwd = ""
    /**
     * False means no payment password is set; choosing balance payment then opens the password
     * setup screen instead of sending.
     */
    private var isSecurityPwd = false
    /**
     * When true, sendRedPacket opens ComplaintsDialog and stops before any validation.
     */
    private var isBlackList = false
    private var redGroupLogo = ""
    /**
     * Forwarded to step three together with redGroupLogo, userType and isPhoneNum.
     */
    private var isAgentStore = false
    private var userType = 0
    //是否是扫描二维码充值入口
    private var isRechargeQRCode = false
    /**
     * Sent with the order request; step three instead receives the redPoolId that the server
     * returns.
     */
    private var redPoolId = 0
    //是否是连续推广红包
    private var isContinuedRecharge = false;

    /**
     * Also the divisor for the maximum packet count in sendRedPacket, and the value formatted into
     * every hint message.
     */
    private var minBatchAmount = 0.0 // 单个红包最低金额
    private var minInternalAmount = 0.0 // 单个内部红包最低金额
    /**
     * Fraction of the amount taken as a fee when computing the maximum packet count; for example,
     * 0.1 leaves 90% of the amount to split.
     */
    private var internalRate = 0.0 // 内部红包手续费率

    /**
     * Both animations move only on the Y axis, in units of the hint view's own height, and last
     * 200 ms. Show slides from one height above down into place; hide slides back up. fillAfter
     * keeps the view at its end position once the animation stops.
     */
    init {
        hintViewShowAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f,
                Animation.RELATIVE_TO_SELF, 0f)
        hintViewShowAnimation.setDuration(200)
        hintViewShowAnimation.setFillAfter(true)
        hintViewHideAnimation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f)
        hintViewHideAnimation.setDuration(200)
        hintViewHideAnimation.setFillAfter(true)
    }

    /**
     * The order matters: views must exist before the server load, because its response writes into
     * accountBalanceView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_two)
        setTitle(R.string.send_ad_red_packet_title)
        imm= getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initView()
        registerReceiver()
        // Also rerun from onUserLogin and after the password screen returns.
        getUserAndAmountFromServer()
    }

    /**
     * 动态注册广播接收器
     */
    private fun registerReceiver() {
        // Any broadcast matching the filter closes this step; the intent's contents are not read.
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS))
    }

    /**
     * Binds every view and listener. It also sets up keyboard detection, which waits for the first
     * layout pass so the bottom bar's height is known.
     */
    private fun initView() {
        // Gives focus to the request_focus view first, so neither EditText starts out focused.
        findViewById<View>(R.id.request_focus).requestFocus()
        //热门红包炸图标
        val helpView = findViewById<TextView>(R.id.help)
        val hint = helpView.text.toString()
        val spannableString = SpannableString(hint)
        // Replaces the text from the first "[" through the first "]" with the boom image. The end
        // index is exclusive, hence the +1: for "tap [x] now" the span covers indices 4 to 7, the
        // three characters "[x]".
        spannableString.setSpan(ImageSpan(this, R.mipmap.boom, ImageSpan.ALIGN_BOTTOM), hint.indexOf("["), hint.indexOf("]") + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        helpView.setText(spannableString)
        redPacketCountEdit = findViewById<EditText>(R.id.redpacket_et_count)
        redPacketCountEdit!!.addTextChangedListener(this)
        // Caps the count at 5 characters and adds MoneyInputFilter; setFilters replaces any
        // filters declared in the layout.
        redPacketCountEdit!!.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(5), MoneyInputFilter()))
        redPacketCountEdit!!.setSelectAllOnFocus(true)
        redPacketCountEdit!!.onFocusChangeListener = this
        redPacketCountHintView = findViewById(R.id.redpacket_et_count_hint)
        redPacketAmountEdit = findViewById<EditText>(R.id.redpacket_et_amount)
        redPacketAmountEdit!!.addTextChangedListener(this)
        // The amount field is capped at 7 characters, with the same MoneyInputFilter.
        redPacketAmountEdit!!.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter()))
        redPacketAmountEdit!!.setSelectAllOnFocus(true)
        redPacketAmountEdit!!.onFocusChangeListener = this
        redPacketAmountHintView = findViewById(R.id.redpacket_et_amount_hint)
        accountPayCheckBox = findViewById<CheckBox>(R.id.account_balance_checkbox)
        // The balance checkbox, its row, the WeChat row and the WeChat checkbox all route to
        // selectPayMethod, which tells them apart by view id.
        accountPayCheckBox!!.setOnClickListener({ v -> selectPayMethod(v) })
        accountBalanceView = findViewById<TextView>(R.id.account_balance)
        findViewById<View>(R.id.account_balance_layout)?.setOnClickListener({ v -> selectPayMethod(v) })
        wxPayCheckBox = findViewById<CheckBox>(R.id.wx_pay_checkbox)
        findViewById<View>(R.id.wx_pay_layout).setOnClickListener({ v -> selectPayMethod(v) })
        wxPayCheckBox!!.setOnClickListener({ v -> selectPayMethod(v) })
        payAmountView = findViewById<TextView>(R.id.pay_amount)
        payAmountHintView = findViewById<TextView>(R.id.pay_amount_hint)
        sendRedPacketView = findViewById(R.id.send_red_packet)
        // WeChat Pay without a bound phone opens the binding screen, and the flow continues in
        // onActivityResult. A bound phone, or balance payment, goes straight to sendRedPacket.
        sendRedPacketView!!.setOnClickListener({
            v ->
            if (isPhoneNum) {
                sendRedPacket()
            } else if (wxPayCheckBox!!.isChecked) {
                startActivityForResult(Intent(this@SendRedPacketStepTwoActivity, BindPhoneNumActivity::class.java), BIND_PHONE_NUMBER_REQUEST_CODE)
            } else {
                sendRedPacket()
            }
        })
        sendRedPacketViewMajia = findViewById(R.id.send_red_packet_majia)
        // Same logic as the main send button, for the bar shown while the keyboard is up.
        sendRedPacketViewMajia!!.setOnClickListener({
            v ->
            if (isPhoneNum) {
                sendRedPacket()
            } else if (wxPayCheckBox!!.isChecked) {
                startActivityForResult(Intent(this@SendRedPacketStepTwoActivity, BindPhoneNumActivity::class.java), BIND_PHONE_NUMBER_REQUEST_CODE)
            } else {
                sendRedPacket()
            }
        })
        hintView = findViewById<TextView>(R.id.hint)
        //键盘弹出判定
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val bottomBarMajia = findViewById<View>(R.id.bottom_bar_majia)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)
        // Posting defers the height read until after layout, when bottomBar.height is no longer 0.
        bottomBar.post(object : Runnable {
            override fun run() {
                bottomBarHeight = bottomBar.height
                findViewById<View>(R.id.activity_view).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    if (oldBottom != 0 && bottom != 0) {
                        if (oldBottom - bottom >= bottomBarHeight) {
                            keyBroadShowScrollY = scrollView.getScrollY()
                            bottomBar.setVisibility(View.GONE)
                            bottomBarMajia.setVisibility(View.VISIBLE)
                        } else if (bottom - oldBottom > bottomBarHeight) {
                            bottomBar.setVisibility(View.VISIBLE)
                            // INVISIBLE rather than GONE keeps the alternate bar's space in the
                            // layout.
                            bottomBarMajia.setVisibility(View.INVISIBLE)
                            scrollView.smoothScrollTo(0, keyBroadShowScrollY)
                        }
                    }
                }
            }
        })

    }

    /**
     * Reloads account data once login completes.
     */
    override fun onUserLogin() {
        getUserAndAmountFromServer()
    }

    /**
     * 获取用户信息与财务信息
     */
    private fun getUserAndAmountFromServer() {
        // Uses a local loading dialog, separate from the progress field used for payments. It is
        // dismissed whenever a response arrives, whether or not success is true.
        val progress = TszLoadingDialog.Builder(this).setCancelable(false)
                .setHint(R.string.please_wait).build()
        // The request is sent only when the user is logged in.
        if (TszApplication.getInstance().isLogin) {
            progress.show()
            addRequest(Url.GET_USER_AND_AMOUNT, null, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        // A missing data object is replaced by an empty one, so every opt call
                        // below falls back to its default.
                        var data = response.optJSONObject("data")
                        if (data == null) {
                            data = JSONObject()
                        }
                        accountBalance = data.optDouble("AccountBalance", 0.0);
                        payRate = data.optDouble("payRateWeixin", 0.0)
                        minimumAmount = data.optDouble("MinimumAmount", 0.0)
                        minBatchAmount = data.optDouble("minBatchAmount", 0.0)
                        minInternalAmount = data.optDouble("minInternalAmount", 0.0)
                        internalRate = data.optDouble("minInternalAmount", 0.0)
                        rechargeAmount = data.optDouble("rechargeAmount", 0.0)
                        // Integer flags from the server: any nonzero value counts as true, except
                        // isAgentStore, which must be exactly 1.
                        isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                        isBlackList = data.optInt("isBlackList", 0) != 0
                        redGroupLogo = data.optString("redGroupLogo", "")
                        isAgentStore = data.optInt("isAgentStore", 0) == 1
                        userType = data.optInt("type", 0)
                        isPhoneNum = data.optBoolean("isPhoneNum")
                        // A groupId supplied by the intent takes precedence over the server's
                        // value.
                        if (groupId == 0) {
                            groupId = data.optInt("groupId", 0);
                        }
                        //显示账户可用金额
                        accountBalanceView!!.setText(getString(R.string.wallent_money, TextFormat.formatMoney(if (door == 1) accountBalance - rechargeAmount else accountBalance)))
                    }
                    progress.dismiss()
                }
            })
        }
    }

    /**
     * 将添加的推广信息保存到库
     */
    private fun saveTemplateFromServer() {
        // Builds the template form from the model passed in the intent; templateType is fixed at
        // "1".
        val params = HashMap<String, String>()
        params.put("templateType", "1")
        params.put("title", templateModel!!.title)
        params.put("brandContent", templateModel!!.brandContent)
        params.put("extensionSub", templateModel!!.content)
        params.put("extensionUrl", templateModel!!.extensionUrl)
        params.put("videoUrl", templateModel!!.videoUrl)
        params.put("templateId", templateId.toString())
        // Joins photo paths with commas and cuts the trailing one, so "a.jpg" and "b.jpg" become
        // "a.jpg,b.jpg".
        val sb = StringBuilder("")
        for (photo in templateModel!!.picUrlList) {
            sb.append(photo.path).append(",")
        }
        params.put("picUrls", if (sb.length > 0) sb.substring(0, sb.length - 1) else "")
        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                progress?.dismiss()
                if (response.optBoolean("success", false)) {
                    // Stores the server-assigned template id on the model, tells the template list
                    // to refresh, then continues with sendRedPacket.
                    templateModel!!.id = response.optInt("data", 0)
                    sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
                    //保存模板成功，发送红包
                    sendRedPacket()
                }
            }
        })
    }

    /**
     * 选择支付方式
     */
    private fun selectPayMethod(view: View) {
        // Hides the keyboard; any failure, such as having no focused view, is ignored.
        try {
            //隐藏键盘
            imm!!.hideSoftInputFromWindow(currentFocus!!.applicationWindowToken, 0)
        } catch (e: Exception) {
        }

        // The two checkboxes act like radio buttons: checking one unchecks the other.
        if (view.id == R.id.wx_pay_layout || view.id == R.id.wx_pay_checkbox) {
            //选择微信支付
            wxPayCheckBox?.setChecked(true)
            accountPayCheckBox?.setChecked(false)
            // The balance-too-low hint (7) no longer applies once WeChat is chosen, and the
            // WeChat-not-installed hint (8) no longer applies once balance is chosen. Other hints
            // stay up.
            if (hintFlag == 7) {
                //余额不足状态下，选择微信支付，需要隐藏提示消息
                hideHintView()
            }
        } else {
            wxPayCheckBox?.setChecked(false)
            accountPayCheckBox?.setChecked(true)
            if (hintFlag == 8) {
                //微信支付状态下，选择余额支付，需要隐藏提示消息
                hideHintView()
            }
        }
        // Refreshes the displayed pay amount for the newly chosen method.
        calcAmount()
    }

    /**
     * 计算额外支付的金额
     */
    private fun calcAmount() {
        // Updates the pay-amount display from the amount field; it runs on every text change and
        // every method switch.
        var amount = redPacketAmountEdit!!.text.toString()
        if (amount.startsWith("") || "".equals(amount)) {
            amount = "0" + amount
        }
        // For WeChat Pay, the pay amount shown equals the entered amount, and the hint text is set
        // but kept INVISIBLE so it holds its space. For balance payment the hint is removed from
        // layout with GONE.
        if (wxPayCheckBox!!.isChecked) {
            val amountTotal = amount.toDouble()
            payAmountView?.setText(getString(R.string.wallent_money, TextFormat.formatMoney(amountTotal)))
            val hint = getString(R.string.pay_amount_hint, TextFormat.formatMoney(amount.toDouble()), TextFormat.formatMoney(amountTotal - amount.toDouble()))
            payAmountHintView?.setText(hint)
            payAmountHintView?.setVisibility(View.INVISIBLE)
        } else {
            payAmountView?.setText(getString(R.string.wallent_money, TextFormat.formatMoney(amount.toDouble())))
            payAmountHintView?.setVisibility(View.GONE)
        }
    }

    /**
     * 发送广告红包
     */
    internal fun sendRedPacket() {
        // Checks run in this order, and the first failure wins: blacklist, missing password for
        // balance payment, empty count, zero count, empty amount, amount below minBatchAmount, too
        // many packets, balance too low, WeChat not installed.
        if (isBlackList) {
            ComplaintsDialog(this@SendRedPacketStepTwoActivity).show()
            return
        }
        //未设置支付密码
        if (!isSecurityPwd && accountPayCheckBox!!.isChecked) {
            // The button opens the password screen; its result reloads user data, so isSecurityPwd
            // is current on the next attempt.
            LollipopDialog.Builder(this).setCancelable(false).setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                    startActivityForResult(Intent(this@SendRedPacketStepTwoActivity, PaymentAndWithdrawalPwdActivity::class.java).putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                }
            }).build().show()
            return
        }
        val redPacketCount = redPacketCountEdit?.text?.toString() ?: ""
        // An empty count triggers hint 1 before toInt is reached.
        if ("".equals(redPacketCount)) {
            showHintView(1)
        } else if (redPacketCount.toInt() == 0) {
            showHintView(2)
        } else {
            val redPacketAmount = redPacketAmountEdit?.text?.toString() ?: ""
            if ("".equals(redPacketAmount)) {
                showHintView(3)
            } else if (redPacketAmount.toDouble() < minBatchAmount) {
                showHintView(4)
            } else {

                // Removes the fee before dividing. The *100 and /100 cancel, so this is amount ×
                // (1 − internalRate) ÷ minBatchAmount, truncated. With amount 100, rate 0.1 and
                // minBatchAmount 1, at most 90 packets are allowed, and a count of 91 shows the
                // toast.
                var maxCount = ((redPacketAmount.toDouble() - redPacketAmount.toDouble() * 100 * internalRate / 100) / minBatchAmount).toInt()

                if (redPacketCount.toInt() > maxCount) {
                    Toast.makeText(this, getString(R.string.send_student_redpacket_hint4, maxCount), Toast.LENGTH_SHORT).show()
                } else if (accountPayCheckBox!!.isChecked && redPacketAmount.toDouble() > (if (door == 1) accountBalance - rechargeAmount else accountBalance)) {
                    showHintView(7)
                } else if (wxPayCheckBox!!.isChecked && !isInstallWX()) {
                    showHintView(8)
                } else if (accountPayCheckBox!!.isChecked) {

                    // Balance payment needs the password dialog first. Only a successful entry
                    // proceeds to the order request, with the password stored in pwd.
                    PaymentPwdVerifyDialog(
                            this@SendRedPacketStepTwoActivity,
                            getString(R.string.send_ad_red_packet_boom_hint),
                            redPacketAmount.toDouble(),
                            accountBalance,
                            PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE
                    ).setOnInputSuccessListener(object : PaymentPwdVerifyDialog.OnInputSuccessListener {
                        override fun onInputSuccess(payType: PaymentPwdVerifyDialog.PayType, password: String) {
                            pwd = password
                            apprenticeGetOrderFromServer()
                        }
                    }).show()
                } else {
                    // The WeChat path goes straight to the order request.
                    apprenticeGetOrderFromServer()
                }
            }
        }
    }

    /**
     * 向服务器提交红包拆分后的实体，获取支付订单
     */
    private fun apprenticeGetOrderFromServer() {
        // Built on first use and reused for later payments.
        if (progress == null) {
            progress = TszLoadingDialog.Builder(this@SendRedPacketStepTwoActivity).
                    setCancelable(false).setHint(R.string.payment_ing).build()
        }
        progress!!.show()
        val params = HashMap<String, String>()
        params.put("userId", TszApplication.getInstance().loginModel.id)
        params.put("amount", redPacketAmountEdit!!.text.toString())
        params.put("count", redPacketCountEdit!!.text.toString())
        // payType "3" means balance and "1" means WeChat; paymentSuccess passes 3 or 1 to step
        // three the same way. type is "2" only for door 1 with a positive rechargeAmount.
        params.put("payType", if (accountPayCheckBox!!.isChecked) "3" else "1")
        params.put("door", door.toString())
        params.put("type", if (door == 1 && rechargeAmount > 0) "2" else "0")
        params.put("redPoolId", redPoolId.toString())
        params.put("cityId", TszApplication.getInstance().locationCityModel.id.toString())
        params.put("templateId", templateId.toString())
        params.put("payPwd", pwd)
        params.put("qrFlag", if (isRechargeQRCode) "1" else "0");
        // Plain sends use APPRENTICE_GET_ORDER; continued promotions and QR-code recharges use
        // CONTINUED_TO_RECHARED.
        addRequest(if (!isContinuedRecharge && !isRechargeQRCode) Url.APPRENTICE_GET_ORDER else Url.CONTINUED_TO_RECHARED, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    var data = response.optJSONObject("data")
                    if (data == null) {
                        data = JSONObject()
                    }
                    // code 0 means the order is ready. Code 4 shows the server's message and runs
                    // validation again. Any other code shows the message with forget-password and
                    // retry choices.
                    val code = data.optInt("code", 0)
                    val redPoolId = data.optInt("redPoolId", 0)
                    val amount = data.optDouble("amount", 0.0)
                    val brandContent = data.optString("brandContent", "-----")
                    if (code == 0) {
                        // For balance payment this response completes the payment, so it goes
                        // straight to paymentSuccess.
                        if (accountPayCheckBox!!.isChecked) {
                            paymentSuccess(redPoolId, amount, brandContent)
                            progress!!.dismiss()
                            Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.send_red_packet_success, Toast.LENGTH_SHORT).show()
                        } else {
                            val partnerId = data.optString("partnerId", "")
                            val prepayId = data.optString("prepayId", "")
                            val orderId = data.optString("orderId", "")
                            // Opens WeChat Pay with the partner and prepay ids. Only ERR_OK
                            // continues, to orderReturnFromServer, which confirms the order with
                            // the server; every other result just shows a toast and leaves the
                            // form as it is.
                            WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, object : WXPayHelper.OnWXPayResponseListener {
                                override fun onWXPayResponse(resp: BaseResp) {
                                    when (resp.errCode) {
                                        BaseResp.ErrCode.ERR_OK -> {
                                            //支付成功，向服务器提交订单
                                            orderReturnFromServer(redPoolId, orderId, amount, brandContent)
                                        }
                                        BaseResp.ErrCode.ERR_COMM -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                        BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.not_pay, Toast.LENGTH_SHORT).show()
                                        BaseResp.ErrCode.ERR_AUTH_DENIED -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                        BaseResp.ErrCode.ERR_SENT_FAILED -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                        BaseResp.ErrCode.ERR_UNSUPPORT -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                        else -> Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            })
                            // Dismissed once the WeChat request is sent; orderReturnFromServer
                            // shows it again.
                            progress!!.dismiss()
                        }
                    } else if (code == 4) {
                        progress!!.dismiss()
                        Toast.makeText(this@SendRedPacketStepTwoActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                        // Reruns sendRedPacket from the start, which can reopen the password
                        // dialog.
                        sendRedPacket()
                    } else {
                        progress!!.dismiss()
                        LollipopDialog.Builder(this@SendRedPacketStepTwoActivity).setCancelable(false)
                                .setContent(data.optString("msg", ""))
                                .setPositiveButtonText(R.string.forget_pwdd)
                                .setNegativeButtonText(R.string.retry).setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                // The positive button opens password reset; the negative button
                                // runs sendRedPacket again.
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    //修改支付密码
                                    startActivityForResult(Intent(this@SendRedPacketStepTwoActivity, PaymentAndWithdrawalPwdActivity::class.java).putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                } else {
                                    //重试
                                    sendRedPacket()
                                }
                            }
                        }).build().show()
                    }
                } else {
                    // A failed request just closes the dialog.
                    progress!!.dismiss()
                }
            }
        })
    }

    /**
     * 向服务器提交支付订单
     */
    internal fun orderReturnFromServer(redPoolId: Int, payOrderId: String, amount: Double, brandContent: String) {
        // Confirms a WeChat payment by sending the WeChat order id and the server's redPoolId.
        // Code 0 completes through paymentSuccess; any other code shows the server's message. The
        // dialog is dismissed in every response case.
        progress!!.show()
        val params = HashMap<String, String>()
        params.put("payOrderId", payOrderId)
        params.put("redPoolId", redPoolId.toString())

        addRequest(Url.APPRENTICE_ORDER_RETURN, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    var data = response.optJSONObject("data")
                    if (data == null) {
                        data = JSONObject()
                    }
                    val code = data.optInt("code", 0)
                    if (code == 0) {
                        paymentSuccess(redPoolId, amount, brandContent)
                    } else {
                        Toast.makeText(this@SendRedPacketStepTwoActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                    }
                }
                progress!!.dismiss()
            }
        })
    }

    /**
     * Final step for both payment methods. The two broadcasts go out first, so the template list
     * refreshes and listeners learn of the send. QR-code recharges end here with a
     * recharge-success broadcast and finish; otherwise step three opens with the pool id, amount,
     * brand text and user details.
     */
    internal fun paymentSuccess(redPoolId: Int, amount: Double, brandContent: String) {
        sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
        sendBroadcast(Intent(ACTION_SEND_AD_RED_PACKET_BOOM_SUCCESS))
        Toast.makeText(this, R.string.send_red_packet_success, Toast.LENGTH_SHORT).show()
        if (isRechargeQRCode) {
            sendBroadcast(Intent(getACTION_RECHARGE_RED_PACKET_SUCCESS()))
            finish()
        } else {
            startActivity(Intent(this, SendRedPacketStepThreeActivity::class.java).putExtra(SendRedPacketStepThreeActivity.PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_PAY_TYPE_INTEGER, if (wxPayCheckBox!!.isChecked) 1 else 3)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_USER_TYPE_INTEGER, userType)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_BRAND_CONTENT_STRING, brandContent)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_AMOUNT_DOUBLE, amount)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_SHARE_TYPE_INT, 25)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_IS_PHONE_NUM_BOOLEAN, isPhoneNum)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_IS_AGENTSTORE_BOOLEAN, isAgentStore)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_GROUP_LOGO, redGroupLogo))
        }
        // The fade transition applies to whichever happened, the finish or the start of step
        // three.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * 检查是否安装微信客户端
     * @return
     */
    private fun isInstallWX(): Boolean {
        // getPackageInfo throws when the package is absent. The catch leaves info null, so the
        // result is false; "com.tencent.mm" is WeChat's package name.
        var info: PackageInfo? = null
        try {
            info = TszApplication.getInstance().packageManager.getPackageInfo("com.tencent.mm", 0)
        } catch (e: Exception) {
        }

        return info != null
    }

    /**
     * 显示提示信息
     * @param hintFlag
     */
    private fun showHintView(hintFlag: Int) {
        // Stores the flag so later edits know which condition to re-check. Every message is
        // formatted with minBatchAmount; messages without a placeholder ignore it.
        this.hintFlag = hintFlag
        var resId = 0
        when (hintFlag) {
            1 -> resId = R.string.send_extension_hint1//输入推广个数，不能为空
            2 -> resId = R.string.send_extension_hint6//拆分红包个数不能为0
            3 -> resId = R.string.send_extension_hint2//输入红包总金额，不能为空
            4 -> resId = R.string.send_student_redpacket_hint2//单个红包金额不能小于xxx元
            7 -> resId = R.string.send_extension_hint5//账户可用余额不足
            8 -> resId = R.string.not_install_wx//未安装微信客户端
        }
        hintView?.setText(getString(resId, minBatchAmount))
        hintView?.setVisibility(View.VISIBLE)
        hintView?.startAnimation(hintViewShowAnimation)
        // Both send buttons stay unclickable until hideHintView runs, so the reported condition
        // must be cleared first.
        sendRedPacketView!!.isClickable = false
        sendRedPacketViewMajia!!.isClickable = false
        // Count flags (1, 2, 4) tint the count label and field, and amount flags (3, 4) tint the
        // amount label and field, so flag 4 tints both.
        if (hintFlag == 1 || hintFlag == 2 || hintFlag == 4) {
            (findViewById<TextView>(R.id.redpacket_count))?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            (findViewById<TextView>(R.id.ge))?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            redPacketCountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        }
        if (hintFlag == 3 || hintFlag == 4) {
            (findViewById<TextView>(R.id.red_packet_amount))?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            (findViewById<TextView>(R.id.yuan))?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            redPacketAmountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        }
    }

    private fun hideHintView() {
        // Clears the flag, slides the hint away, resets every field colour and re-enables both
        // send buttons.
        hintFlag = 0
        hintView?.startAnimation(hintViewHideAnimation)
        (findViewById<TextView>(R.id.redpacket_count))?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<TextView>(R.id.ge))?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketCountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<TextView>(R.id.red_packet_amount))?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<TextView>(R.id.yuan))?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketAmountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        sendRedPacketView!!.isClickable = true
        sendRedPacketViewMajia!!.isClickable = true
    }

    /**
     * The password screen's result reloads account data; the phone-binding result saves the
     * template (when one was passed), which then sends the packet, or else sends it directly.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            //设置过支付密码，重新获取信息
            getUserAndAmountFromServer()
        } else if (requestCode == BIND_PHONE_NUMBER_REQUEST_CODE) {
            if (templateModel != null) saveTemplateFromServer() else sendRedPacket()
        }
    }

    /**
     * Reads the intent extras before the screen is built. A user who is not logged in is sent to
     * login, but the extras are still read. Returns false when door is missing or not positive.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        isContinuedRecharge = intent.getBooleanExtra(PARAM_IS_CONTINUED_RECHARGE_BOOLEAN, false);
        templateId = intent.getIntExtra(PARAM_TEMPLATE_ID_INTEGER, 0)
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        door = intent.getIntExtra(PARAM_DOOR_INTEGER, 0)
        isRechargeQRCode = intent.getBooleanExtra(PARAM_IS_RECHARGE_QRCODE_BOOLEAN, false)
        redPoolId = intent.getIntExtra(PARAM_RED_POOL_ID, 0)
        templateModel = intent.getSerializableExtra(PARAM_TEMPLATE_MODEL_SERILAIZABEL) as RedPacketTemplateModel?
        return door > 0
    }

    /**
     * Pairs with registerReceiver in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

    }

    override fun afterTextChanged(editable: Editable?) {

    }

    /**
     * When either field gains focus, the cursor moves to the end of its text.
     */
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            if (R.id.redpacket_et_count == view?.id) {
                val edit = redPacketCountEdit
                if (edit != null) {
                    edit.setSelection(if (edit.text != null) edit.text.length else 0)
                }
            } else if (R.id.redpacket_et_amount == view?.id) {
                val edit = redPacketAmountEdit
                if (edit != null) {
                    edit.setSelection(if (edit.getText() != null) edit.getText().length else 0)
                }
            }
        }
    }

    /**
     * Runs on edits in either field. It shows each field's placeholder view only while that field
     * is empty, refreshes the pay amount, then clears the current hint once its condition is met.
     */
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        redPacketCountHintView!!.visibility = if (redPacketCountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE
        redPacketAmountHintView!!.visibility = if (redPacketAmountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE
        calcAmount()
        // Hint 8 has no case here; only switching the payment method clears it.
        when (hintFlag) {
            1 -> if (!"".equals(redPacketCountEdit!!.text.toString())) {
                hideHintView()
            }
            // An empty count is treated as 0, so the zero-count hint stays until a positive number
            // is typed.
            2 -> {
                var redCount = redPacketCountEdit!!.text.toString()
                if ("".equals(redCount)) {
                    redCount = "0"
                }
                if (redCount.toInt() > 0) {
                    hideHintView()
                }
            }
            3 -> if (!"".equals(redPacketAmountEdit!!.text.toString())) {
                hideHintView()
            }
            // Hint 4 clears as soon as the amount reaches minBatchAmount; an empty field counts as
            // 0.
            4 -> {
                val redPacketCount = redPacketCountEdit!!.text.toString()
                if ("".equals(redPacketCount)) {

                }
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("".equals(redPacketAmount)) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith("")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                if (redPacketAmount.toDouble() >= minBatchAmount) {
                    hideHintView()
                }
            }
            // Hint 7 clears once the amount is no more than the usable balance.
            7 -> {
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("".equals(redPacketAmount)) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith("")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                if (redPacketAmount.toDouble() <= (if (door == 1) accountBalance - rechargeAmount else accountBalance)) {
                    hideHintView()
                }
            }
        }
    }
}
