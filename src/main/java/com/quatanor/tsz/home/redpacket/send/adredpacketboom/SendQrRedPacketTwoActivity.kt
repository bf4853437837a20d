/*
 * Collects a packet count and a total amount for a QR-code red packet, lets the user pay from the
 * account balance or through WeChat, and places the order with the server. On create, checkIntent
 * reads the launch extras, initView binds the inputs and buttons, a finish receiver is registered,
 * and balance, rate, minimum and flag data are loaded. The send buttons run sendRedPacket, which
 * checks the input and reports the first problem as a numbered hint. When the input passes, it
 * asks for a payment password if paying by balance and then calls apprenticeGetOrderFromServer. A
 * WeChat order is then confirmed through orderReturnFromServer. Validation depends on the
 * server-loaded fields, which start at zero or false until the response arrives.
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
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketActivity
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

import java.io.Serializable

import org.json.JSONObject

/**
 * Serves as text watcher and focus listener for both input boxes, so each callback reads both
 * boxes rather than only the one that changed.
 */
class SendQrRedPacketTwoActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {
    /**
     * Request code used when opening BindPhoneNumActivity and compared again in onActivityResult.
     */
    private var BIND_PHONE_NUMBER_REQUEST_CODE = 2

    private var redPacketCountEdit: EditText? = null
    /**
     * 充值出现的View
     */
    private var accountBalanceView: TextView? = null
    /**
     * 余额支付确定按钮
     */
    internal var accountPayCheckBox: CheckBox? = null
    /**
     * 微信支付确定按钮
     */
    private var wxPayCheckBox: CheckBox? = null
    /**
     * 支付出现View
     */
    private var payAmountView: TextView? = null
    /**
     * 支付提示
     */
    private var payAmountHintView: TextView? = null
    /**
     * 发送红包View
     */
    private var sendRedPacketView: View? = null
    /**
     * Second send button inside the bottom bar copy that replaces the main bar while the window is
     * shrunk; it runs the same click logic and is enabled and disabled together with
     * sendRedPacketView.
     */
    private var sendRedPacketViewMajia: View? = null
    /**
     * 隐藏的提示红包个数出现
     */
    private var redPacketCountHintView: View? = null
    /**
     * 隐藏的提示红包金额的View
     */
    private var redPacketAmountHintView: View? = null

    private var redPacketAmountEdit: EditText? = null
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null
    /**
     * 判断有无手机号
     */
    private var isPhoneNum: Boolean = false

    /**
     * Shared loading dialog for ordering and order confirmation; it is built lazily in
     * apprenticeGetOrderFromServer, so orderReturnFromServer relies on that call having run
     * first.
     */
    internal var progress: TszLoadingDialog? = null
    private var hintView: TextView? = null
    private var imm: InputMethodManager? = null

    /**
     * Slides the hint banner down from one own-height above to its place in 200 ms; fillAfter
     * keeps it at the end position.
     */
    private val hintViewShowAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f)
    init {
        hintViewShowAnimation.duration = 200
        hintViewShowAnimation.fillAfter = true
    }

    /**
     * Reverse slide that moves the hint up by its own height; visibility stays VISIBLE, and only
     * fillAfter keeps the banner out of its place.
     */
    private val hintViewHideAnimation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f)
    init {
        hintViewHideAnimation.duration = 200
        hintViewHideAnimation.fillAfter = true
    }

    /**
     * Number of the validation hint on screen, 0 when none: 1 empty count, 2 zero count, 3 empty
     * amount, 4 amount per packet below the minimum, 7 balance too low, 8 WeChat not installed.
     * onTextChanged and selectPayMethod read it to know which condition must hold before hiding
     * the hint.
     */
    private var hintFlag = 0
    /**
     * Height of the bottom bar, measured after layout; a window shrink of at least this much is
     * treated as the soft keyboard opening.
     */
    internal var bottomBarHeight = 0
    /**
     * Scroll position saved when the window shrinks and scrolled back to when it grows again.
     */
    internal var keyBroadShowScrollY = 0

    /**
     * 0 means no group was passed in; getUserAndAmountFromServer then takes the groupId from the
     * server.
     */
    private var groupId = 0
    /**
     * Replaced by the id returned from saveTemplateFromServer and sent with every order.
     */
    private var templateId = 0
    /**
     * 单个红包金额
     */
    private var minimumAmount = 0.0
    /**
     * 用户的余额
     */
    private var accountBalance = 0.0
    /**
     * 红包的利率
     */
    private var payRate = 0.0
    /**
     * 充值金额
     */
    private var rechargeAmount = 0.0
    /**
     * 标记入口
     */
    private var door = 1

    /**
     * 支付密码
     */
    private var pwd = ""
    /**
     * 判断支付密码
     */
    private var isSecurityPwd = false
    /**
     * 黑名单判断
     */
    private var isBlackList = false
    /**
     * 商榷的Logo
     */
    private var redGroupLogo = ""
    /**
     * 代理商是否绑定店铺
     */
    private var isAgentStore = false

    private var userType = 0
    /**
     * 红包池ID
     */
    internal var redPoolId = 0
    /**
     * 标记充值
     */
    internal var isRechargeFlag = false
    /**
     * 标记当前页面是从红包监控跳转过来的
     */
    internal var isRedPacketMonitorFlag = false
    /**
     * 判断是否事第一次发送扫码红包
     */
    internal var isFirstSend = false
    /**
     * 红包模板Model
     */
    internal var templateModel: RedPacketTemplateModel? = RedPacketTemplateModel(null)
    /**
     * 图片的路径
     */
    internal var brandLogo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_two)
        setTitle(R.string.recharge_qr_code_red_packet_bomb)

        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initView()
        registerReceiver()
        // Must run after initView, because the response writes into accountBalanceView with a
        // non-null assertion.
        getUserAndAmountFromServer()
    }

    /**
     * 注册广播
     */
    private fun registerReceiver() {
        // Any ACTION_SUCCESS_SEND_RED_PACKET broadcast from QrCodeTemplateDetailActivity finishes
        // this screen, so it leaves the back stack once the detail screen reports success.
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                this@SendQrRedPacketTwoActivity.finish()
            }
        }
        // Paired with unregisterReceiver in onDestroy; this call in onCreate is what makes that
        // unregister valid.
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(
                QrCodeTemplateDetailActivity.ACTION_SUCCESS_SEND_RED_PACKET))
    }

    /**
     * 初始化View
     */
    private fun initView() {
        // Moves focus to a dedicated view so neither input box starts out focused.
        findViewById<View>(R.id.request_focus).requestFocus()
        val redCountTextView = findViewById<View>(R.id.redpacket_count) as TextView
        redCountTextView.text = getString(R.string.red_packet_countt)

        val redAmountTextView = findViewById<View>(R.id.red_packet_amount) as TextView
        redAmountTextView.text = getString(R.string.red_packet_amountt)

        val helpView = findViewById<View>(R.id.help) as TextView
        val hint = getString(R.string.send_qr_red_packet_step_one_help)
        val spannableString = SpannableString(hint)
        // The help string must contain a "[" followed later by a "]". The characters from "["
        // through "]" are drawn as the boom image; for a text "tap [x] here" the span covers
        // "[x]".
        spannableString.setSpan(ImageSpan(this, R.mipmap.boom, ImageSpan.ALIGN_BOTTOM), hint.indexOf("[", 0, false), hint.indexOf("]", 0, false) + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        helpView.text = spannableString

        redPacketCountEdit = findViewById<View>(R.id.redpacket_et_count) as EditText
        redPacketCountEdit!!.addTextChangedListener(this)
        // Count box accepts at most 5 characters and also passes through MoneyInputFilter.
        redPacketCountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(5), MoneyInputFilter())
        redPacketCountEdit!!.setSelectAllOnFocus(true)
        redPacketCountEdit!!.onFocusChangeListener = this
        redPacketCountHintView = findViewById(R.id.redpacket_et_count_hint)
        redPacketAmountEdit = findViewById<View>(R.id.redpacket_et_amount) as EditText
        redPacketAmountEdit!!.addTextChangedListener(this)
        // Amount box accepts at most 7 characters, so the total is bounded by its text length.
        redPacketAmountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        redPacketAmountEdit!!.setSelectAllOnFocus(true)
        redPacketAmountEdit!!.onFocusChangeListener = this
        redPacketAmountHintView = findViewById(R.id.redpacket_et_amount_hint)

        accountPayCheckBox = findViewById<View>(R.id.account_balance_checkbox) as CheckBox
        // The checkbox and its whole row both switch the payment method through selectPayMethod.
        accountPayCheckBox!!.setOnClickListener { selectPayMethod(it) }
        accountBalanceView = findViewById<View>(R.id.account_balance) as TextView
        val accountBalanceLayout = findViewById<View>(R.id.account_balance_layout)
        accountBalanceLayout?.setOnClickListener { selectPayMethod(it) }

        wxPayCheckBox = findViewById<View>(R.id.wx_pay_checkbox) as CheckBox
        findViewById<View>(R.id.wx_pay_layout).setOnClickListener { selectPayMethod(it) }
        wxPayCheckBox!!.setOnClickListener { selectPayMethod(it) }

        payAmountView = findViewById<View>(R.id.pay_amount) as TextView
        payAmountHintView = findViewById<View>(R.id.pay_amount_hint) as TextView
        sendRedPacketView = findViewById(R.id.send_red_packet)
        sendRedPacketView!!.setOnClickListener {  //未绑定手机号且选择微信支付时先去绑定手机号
            // With a bound phone number, or when paying by balance, the click goes straight to
            // sendRedPacket.
            if (isPhoneNum) {
                sendRedPacket()
            } else {
                if (wxPayCheckBox!!.isChecked) {
                    startActivityForResult(Intent(this@SendQrRedPacketTwoActivity, BindPhoneNumActivity::class.java), BIND_PHONE_NUMBER_REQUEST_CODE)
                } else {
                    sendRedPacket()
                }
            }
        }

        sendRedPacketViewMajia = findViewById(R.id.send_red_packet_majia)
        // Same branching as sendRedPacketView's listener; a change to one has to be copied to the
        // other.
        sendRedPacketViewMajia!!.setOnClickListener {
            if (isPhoneNum) {
                sendRedPacket()
            } else {
                if (wxPayCheckBox!!.isChecked) {
                    startActivityForResult(Intent(this@SendQrRedPacketTwoActivity, BindPhoneNumActivity::class.java), BIND_PHONE_NUMBER_REQUEST_CODE)
                } else {
                    sendRedPacket()
                }
            }
        }

        hintView = findViewById<View>(R.id.hint) as TextView
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val bottomBarMajia = findViewById<View>(R.id.bottom_bar_majia)
        val scrollView = findViewById<View>(R.id.scroll_view) as ScrollView
        // Posted so it runs after the first layout, when bottomBar.height is the real height
        // instead of 0.
        bottomBar.post {
            bottomBarHeight = bottomBar.height

            findViewById<View>(R.id.activity_view).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    // Skips the first layout pass, where oldBottom is 0, and any pass with a zero
                    // bottom.
                    if (oldBottom != 0 && bottom != 0) {
                        // A drop of the root bottom by at least the bar height counts as the
                        // keyboard opening. For example, with a 150 px bar and a bottom going from
                        // 1800 to 1000, the 800 px drop is at least 150, so the scroll position is
                        // saved and the copy bar replaces the main bar.
                        if (oldBottom - bottom >= bottomBarHeight) {
                            keyBroadShowScrollY = scrollView.scrollY

                            bottomBar.visibility = View.GONE
                            bottomBarMajia.visibility = View.VISIBLE
                        } else if (bottom - oldBottom > bottomBarHeight) {
                            bottomBar.visibility = View.VISIBLE
                            bottomBarMajia.visibility = View.INVISIBLE

                            scrollView.smoothScrollTo(0, keyBroadShowScrollY)
                        }
                    }
                }
            })
        }
    }

    /**
     * Reloads user and balance data after login, because getUserAndAmountFromServer sends no
     * request while logged out.
     */
    override fun onUserLogin() {
        getUserAndAmountFromServer()
    }

    /**
     * 接口获得用户信息
     */
    private fun getUserAndAmountFromServer() {
        // A local dialog, separate from the progress field, dismissed in the response callback.
        val progress = TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.please_wait).build()
        // No request is sent unless logged in; onUserLogin repeats this call after login.
        if (TszApplication.getInstance().isLogin) {
            progress.show()
            addRequest(Url.GET_USER_AND_AMOUNT, null, 0, RequestQueue.OnResponseListener { response, requestCode ->
                if (response.optBoolean("success", false)) {
                    //获得红包支付页面需要的数据
                    var data: JSONObject? = response.optJSONObject("data")
                    // A response without a data object leaves balance, rate, minimum and recharge
                    // amount at 0 and all flags false.
                    if (data == null) {
                        data = JSONObject()
                    }
                    //获取账户余额、微信费率、最低金额等
                    accountBalance = data.optDouble("AccountBalance", 0.0)
                    payRate = data.optDouble("payRateWeixin", 0.0)
                    minimumAmount = data.optDouble("minBatchAmount", 0.0)
                    rechargeAmount = data.optDouble("rechargeAmount", 0.0)
                    // Any non-zero isSecurityPwd or isBlackList counts as true, while isAgentStore
                    // must be exactly 1.
                    isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                    isBlackList = data.optInt("isBlackList", 0) != 0
                    redGroupLogo = data.optString("redGroupLogo", "")
                    isAgentStore = data.optInt("isAgentStore", 0) == 1
                    userType = data.optInt("type", 0)
                    //是否绑定手机号
                    isPhoneNum = data.optBoolean("isPhoneNum")
                    //未传入群ID时使用服务端返回的群ID
                    if (groupId == 0) {
                        groupId = data.optInt("groupId", 0)
                    }
                    //设置账户余额
                    if (door == 1) {
                        // With door 1 the shown balance excludes rechargeAmount: a balance of
                        // 100.00 with rechargeAmount 30.00 shows 70.00. The same figure is the
                        // limit checked in sendRedPacket.
                        accountBalanceView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(accountBalance - rechargeAmount))
                    } else {
                        accountBalanceView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(accountBalance))
                    }
                }
                progress.dismiss()
            })
        }
    }
    /**
     * 选择支付方式
     */
    private fun selectPayMethod(view: View) {
        try {
            // Hides the soft keyboard; any exception, including one from a null current focus, is
            // ignored.
            imm!!.hideSoftInputFromWindow(getCurrentFocus()!!.getApplicationWindowToken(), 0)
        } catch (e: Exception) {
        }

        // Any view other than the WeChat row or checkbox selects balance payment; the two
        // checkboxes are kept mutually exclusive here.
        if (view.id == R.id.wx_pay_layout || view.id == R.id.wx_pay_checkbox) {
            wxPayCheckBox?.isChecked = true
            accountPayCheckBox?.isChecked = false
            // Hint 7 (balance too low) no longer applies once WeChat is chosen, just as hint 8
            // (WeChat not installed) no longer applies once balance is chosen below.
            if (hintFlag == 7) {
                hideHintView()
            }
        } else {
            wxPayCheckBox?.isChecked = false
            accountPayCheckBox?.isChecked = true
            if (hintFlag == 8) {
                hideHintView()
            }
        }
        calcAmount()
    }

    /**
     * Writes the entered amount, formatted by TextFormat.formatMoney, into the pay total; the
     * extra hint under it is visible only for WeChat payment.
     */
    private fun calcAmount() {
        var amount = redPacketAmountEdit!!.text.toString()
        if (amount.startsWith("") || "".equals(amount)) {
            amount = "0" + amount
        }
        if (wxPayCheckBox!!.isChecked) {
            payAmountView?.text = getString(R.string.wallent_money, TextFormat.formatMoney(java.lang.Double.parseDouble(amount)))
            payAmountHintView?.visibility = View.VISIBLE
        } else {
            payAmountView?.text = getString(R.string.wallent_money, TextFormat.formatMoney(java.lang.Double.parseDouble(amount)))
            payAmountHintView?.visibility = View.GONE
        }
    }

    /**
     * 发送红包
     */
    internal fun  sendRedPacket() {
        // A blacklisted user only gets ComplaintsDialog; no validation and no order follows.
        if (isBlackList) {//判断是否是黑名单
            ComplaintsDialog(this@SendQrRedPacketTwoActivity).show()
        } else {
            // Balance payment needs a payment password to be set, and WeChat payment skips that
            // check. Otherwise the dialog in the else branch offers to set one.
            if (isSecurityPwd || !accountPayCheckBox!!.isChecked) {//判断有无支付密码
                val redPacketCount = redPacketCountEdit?.text?.toString() ?: ""
                // Checks run in a fixed order and stop at the first failure, showing one hint:
                // empty count (1), zero count (2), empty amount (3), per-packet value below the
                // minimum (4), then balance (7) and WeChat install (8).
                if ("".equals(redPacketCount)) {
                    showHintView(1)
                } else if (Integer.parseInt(redPacketCount) == 0) {
                    showHintView(2)
                } else {
                    val redPacketAmount = redPacketAmountEdit?.text?.toString() ?: ""
                    if ("".equals(redPacketAmount)) {
                        showHintView(3)
                    } else if (java.lang.Double.parseDouble(redPacketAmount) / Integer.parseInt(redPacketCount) < minimumAmount) {
                        showHintView(4)
                    } else {
                        // The balance limit is the same figure shown in accountBalanceView: the
                        // balance minus rechargeAmount when door is 1, otherwise the full balance.
                        if (accountPayCheckBox!!.isChecked && java.lang.Double.parseDouble(redPacketAmount) > if (door == 1) accountBalance - rechargeAmount else accountBalance) {
                            showHintView(7)
                        } else if (wxPayCheckBox!!.isChecked && !isInstallWX) {
                            showHintView(8)
                        } else {
                            // Balance payment first collects the password through
                            // PaymentPwdVerifyDialog; it is kept in pwd and sent with the order.
                            // WeChat payment orders at once and leaves pwd unchanged.
                            if (accountPayCheckBox!!.isChecked) {
                                PaymentPwdVerifyDialog(this@SendQrRedPacketTwoActivity, getString(R.string.send_qr_code_red_packet_boom_hint), java.lang.Double.parseDouble(redPacketAmount), accountBalance, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE)
                                        .setOnInputSuccessListener(object : PaymentPwdVerifyDialog.OnInputSuccessListener {
                                            override fun onInputSuccess(payType: PaymentPwdVerifyDialog.PayType, password: String) {
                                                pwd = password
                                                apprenticeGetOrderFromServer()
                                            }
                                        }).show()
                            } else {
                                apprenticeGetOrderFromServer()
                            }
                        }
                    }
                }
            } else {
                LollipopDialog.Builder(this@SendQrRedPacketTwoActivity)
                        .setCancelable(false)
                        .setContent(R.string.your_not_set_payment_password)
                        .setPositiveButtonText(R.string.go_to_set)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                    // After the password screen returns, onActivityResult reloads
                                    // user data so isSecurityPwd is current for the next attempt.
                                    startActivityForResult(Intent(this@SendQrRedPacketTwoActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                            .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                }
                            }
                        }).build().show()
            }
        }
    }

    /**
     * 将自定义模版的信息在服务端进行保存
     */
    private fun  saveTemplateFromServer() {
        // Saves templateModel as a template of type "7". On success it stores the returned id in
        // templateId and reruns sendRedPacket so the order carries that id. picUrls joins the
        // photo paths with commas: a.jpg and b.jpg give "a.jpg,b.jpg", and the substring drops the
        // final comma. It needs templateModel non-null.
        val params = HashMap<String, String>()
        params["templateType"] = "7"
        params["title"] = templateModel!!.title
        params["brandContent"] = templateModel!!.brandContent
        params["extensionSub"] = templateModel!!.content
        params["extensionUrl"] = templateModel!!.extensionUrl
        params["videoUrl"] = templateModel!!.videoUrl
        params["templateId"] = Integer.toString(templateId)
        params["groupId"] = "" + groupId
        val sb = StringBuilder()
        sb.append("")
        for (photo in templateModel!!.picUrlList) {
            sb.append(photo.path + ",")
        }
        params.put("picUrls", if (sb.length > 0) sb.substring(0, sb.length - 1) else "")

        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            progress?.dismiss()
            //保存成功，直接调支付接口
            if (response.optBoolean("success", false)) {
                templateId = response.optInt("data", 0)
                // Broadcasts ACTION_REFRESH_DATA for GroupRedPacketTemplateActivity now that a
                // template was saved.
                sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
                sendRedPacket()
            }
        })
    }

    /**
     * 获得订单
     */
    private fun apprenticeGetOrderFromServer() {
        // Built once and reused for later orders and for confirmation.
        if (progress == null) {
            progress = TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.payment_ing).build()
        }
        progress!!.show()
        val params = HashMap<String, String>()
        params["userId"] = TszApplication.getInstance().loginModel.id
        params["amount"] = redPacketAmountEdit!!.text.toString()
        params["count"] = redPacketCountEdit!!.text.toString()
        // payType is "3" for balance and "1" for WeChat.
        params["payType"] = if (accountPayCheckBox!!.isChecked()) "3" else "1"
        // type is "2" only when door is 1 and a recharge amount is pending; otherwise it is "0".
        params["type"] = if (door == 1 && rechargeAmount > 0) "2" else "0"
        params["door"] = Integer.toString(door)
        params["cityId"] = TszApplication.getInstance().locationCityModel.id.toString()
        params["groupId"] = "" + groupId
        params["templateId"] = "" + templateId
        // Holds the last password entered; for WeChat payment it is whatever an earlier balance
        // attempt left, or empty.
        params["payPwd"] = pwd
        params["redPoolId"] = "" + redPoolId

        //判断是否从红包二维码过去
        if (isRechargeFlag || isRedPacketMonitorFlag) {
            params["qrFlag"] = "1"
        }
        // Recharge and monitor entries go to CONTINUED_TO_RECHARED with qrFlag "1"; other entries
        // create a new QR order through QR_ORDER.
        addRequest(if (isRechargeFlag || isRedPacketMonitorFlag) Url.CONTINUED_TO_RECHARED else Url.QR_ORDER, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                val qrCodeUrl = data.optString("url", "")
                // The pool id from the server replaces redPoolId, so later orders and
                // orderReturnFromServer use it.
                redPoolId = data.optInt("redPoolId", 0)
                val amount = data.optDouble("amount", 0.0)
                val code = data.optInt("code", 0)
                // code 0 means the order was accepted, 4 means a wrong password, and any other
                // value is a different error carrying a msg.
                if (code == 0) {
                    // Fills the model handed to QrCodeTemplateDetailActivity with the new QR url,
                    // group, pool, remaining amount, template id and logo.
                    templateModel?.qrUrl = qrCodeUrl
                    templateModel?.groupId = "" + groupId
                    templateModel?.redPoolId = redPoolId
                    templateModel?.surplusAmount = amount.toString()
                    templateModel?.id = templateId
                    templateModel?.brandContent
                    templateModel?.logoUrl = brandLogo
                    // Balance payment is already settled when the order returns, so navigation
                    // happens right here. If neither entry flag below is set, the screen simply
                    // stays open.
                    if (accountPayCheckBox!!.isChecked) {
                        progress!!.dismiss()
                        //判断是否从二维码入口进去的
                        if (isFirstSend || isRechargeFlag) {//判断扫码红包充值成功
                            sendBroadcast(Intent(ACTION_RECHARGE_RED_PACKET_SUCCESS))
                            startActivity(Intent(this@SendQrRedPacketTwoActivity, QrCodeTemplateDetailActivity::class.java).putExtra(QrCodeTemplateDetailActivity.RED_PACKET_MODEL, templateModel as Serializable?))
                        } else if (isRedPacketMonitorFlag) {//判断红包管理发送二维码红包
                            sendBroadcast(Intent(SentRedPacketActivity.ACTION_UPDATA_SENT_RED_PACKET_LIST))
                            Toast.makeText(this@SendQrRedPacketTwoActivity, R.string.send_red_packet_success, Toast.LENGTH_SHORT).show()
                            this@SendQrRedPacketTwoActivity.finish()
                        }
                    } else {
                        // For WeChat, partnerId and prepayId start the WeChat payment, and orderId
                        // is kept to confirm with the server after WeChat reports success.
                        val partnerId = data.optString("partnerId", "")
                        val prepayId = data.optString("prepayId", "")
                        val orderId = data.optString("orderId", "")
                        WXPayHelper.getInstance().sendPayToWX(partnerId, prepayId, object : WXPayHelper.OnWXPayResponseListener {
                            override fun onWXPayResponse(resp: BaseResp) {
                                when (resp.errCode) {
                                    // Only ERR_OK leads to confirmation; a cancel or any other
                                    // error just shows a toast and leaves the order unconfirmed.
                                    BaseResp.ErrCode.ERR_OK -> orderReturnFromServer(redPoolId, orderId)
                                    BaseResp.ErrCode.ERR_USER_CANCEL -> Toast.makeText(this@SendQrRedPacketTwoActivity, R.string.not_pay, Toast.LENGTH_SHORT).show()
                                    else -> Toast.makeText(this@SendQrRedPacketTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                }
                            }
                        })
                        // Dismissed as soon as the WeChat request is sent; orderReturnFromServer
                        // shows it again.
                        progress!!.dismiss()
                    }
                } else if (code == 4) {//密码错误
                    // The password dialog is opened again through sendRedPacket, which reruns all
                    // input checks first.
                    progress!!.dismiss()
                    Toast.makeText(this@SendQrRedPacketTwoActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                    sendRedPacket()//重新输入密码
                } else {//其他错误，提示忘记密码或重试
                    progress!!.dismiss()
                    // The positive button leads to resetting the password, and the negative button
                    // only closes the dialog.
                    LollipopDialog.Builder(this@SendQrRedPacketTwoActivity)
                            .setCancelable(false)
                            .setContent(data.optString("msg", ""))
                            .setPositiveButtonText(R.string.forget_pwdd)
                            .setStyle(LollipopDialog.Style.STYLE_PROMPT)
                            .setNegativeButtonText(R.string.retry)
                            .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                        startActivityForResult(Intent(this@SendQrRedPacketTwoActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                                .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SendRedPacketStepTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                    }
                                }
                            }).build().show()
                }
            } else {
                // A failed order only hides the dialog; the form stays as entered.
                progress!!.dismiss()
            }
        })
    }

    /**
     * 将借口返回给服务端，准备充值
     * @param redPoolId
     * @param payOrderId
     */
    internal fun orderReturnFromServer(redPoolId: Int, payOrderId: String) {
        // Shows the shared dialog again, so apprenticeGetOrderFromServer must have created it
        // earlier.
        progress!!.show()
        val params = HashMap<String, String>()
        params["payOrderId"] = payOrderId
        params["redPoolId"] = Integer.toString(redPoolId)
        addRequest(Url.APPRENTICE_ORDER_RETURN, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
            if (response.optBoolean("success", false)) {
                var data: JSONObject? = response.optJSONObject("data")
                if (data == null) {
                    data = JSONObject()
                }
                //获取返回的金额,Code,URL
                val amount = data.optDouble("amount")
                val code = data.optInt("code", 0)
                val url = data.optString("url", "")
                if (code == 0) {
                    // Same branching as balance success in apprenticeGetOrderFromServer. Only
                    // qrUrl and surplusAmount are refreshed here, because the rest of
                    // templateModel was filled when the order was created.
                    if (isFirstSend || isRechargeFlag) {
                        templateModel!!.qrUrl = url
                        templateModel!!.surplusAmount = amount.toString()
                        sendBroadcast(Intent(ACTION_RECHARGE_RED_PACKET_SUCCESS))
                        startActivity(Intent(this@SendQrRedPacketTwoActivity, QrCodeTemplateDetailActivity::class.java).putExtra(QrCodeTemplateDetailActivity.RED_PACKET_MODEL, templateModel as Serializable?))
                    } else if (isRedPacketMonitorFlag) {
                        sendBroadcast(Intent(SentRedPacketActivity.ACTION_UPDATA_SENT_RED_PACKET_LIST))
                        this@SendQrRedPacketTwoActivity.finish()
                    }
                } else {
                    // A non-zero code keeps the screen open and shows the server's msg.
                    Toast.makeText(this@SendQrRedPacketTwoActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                }
            } else {
                // A failed confirmation request closes the screen.
                this@SendQrRedPacketTwoActivity.finish()
            }
            // Dismissed on every path of the response.
            progress!!.dismiss()
        })
    }


    /**
     * True when the WeChat package is installed. getPackageInfo throws when the package is
     * missing; the catch leaves info null, which gives false.
     */
    private val isInstallWX: Boolean
        get() {
            var info: PackageInfo? = null
            try {
                info = TszApplication.getInstance().packageManager.getPackageInfo("com.tencent.mm", 0)
            } catch (e: Exception) {
            }
            return info != null
        }

    /**
     * Records the flag, slides in the banner, highlights the fields concerned and disables both
     * send buttons until hideHintView runs.
     */
    private fun showHintView(hintFlag: Int) {
        this@SendQrRedPacketTwoActivity.hintFlag = hintFlag
        val resId: Int
        when (hintFlag) {
            1 -> resId = R.string.send_extension_hint1
            2 -> resId = R.string.send_extension_hint6
            3 -> resId = R.string.send_extension_hint2
            4 -> resId = R.string.send_student_redpacket_hint99
            7 -> resId = R.string.send_extension_hint5
            8 -> resId = R.string.not_install_wx
            else -> resId = 0
        }

        // minimumAmount is passed as a format argument, so a hint string with a placeholder, such
        // as the per-packet minimum message, shows the current minimum.
        hintView?.text = getString(resId, minimumAmount)
        hintView?.visibility = View.VISIBLE
        hintView?.startAnimation(hintViewShowAnimation)
        // Both send buttons stay disabled while a hint is shown, so the input must be corrected or
        // the payment method switched first.
        sendRedPacketView!!.setClickable(false)
        sendRedPacketViewMajia!!.setClickable(false)
        // Count labels turn the main color for hints 1, 2 and 4, and amount labels for hints 3 and
        // 4, so hint 4 marks both fields.
        if (hintFlag == 1 || hintFlag == 2 || hintFlag == 4) {
            (findViewById<View>(R.id.redpacket_count) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            (findViewById<View>(R.id.ge) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            redPacketCountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        }
        if (hintFlag == 3 || hintFlag == 4) {
            (findViewById<View>(R.id.red_packet_amount) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            (findViewById<View>(R.id.yuan) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
            redPacketAmountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        }
    }

    /**
     * Resets the flag to 0 and returns every label to dark grey, whichever ones were highlighted,
     * then re-enables both send buttons.
     */
    private fun hideHintView() {
        hintFlag = 0
        hintView?.startAnimation(hintViewHideAnimation)
        (findViewById<View>(R.id.redpacket_count) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<View>(R.id.ge) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketCountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<View>(R.id.red_packet_amount) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        (findViewById<View>(R.id.yuan) as? TextView)?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        redPacketAmountEdit?.setTextColor(ContextCompat.getColor(this, R.color.color_dark_grey))
        sendRedPacketView!!.setClickable(true)
        sendRedPacketViewMajia!!.setClickable(true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SendQrRedPacketTwoActivity.SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            // Reloading refreshes isSecurityPwd and the balance after the password screen returns.
            getUserAndAmountFromServer()
        } else if (requestCode == BIND_PHONE_NUMBER_REQUEST_CODE) {//绑定手机号
            if (templateModel != null) saveTemplateFromServer() else sendRedPacket()
        }
    }

    /**
     * Reads the launch extras; missing ones default to 0, false or empty. A logged-out user is
     * also sent to LoginActivity, but this screen still opens because the method returns true.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        templateId = intent.getIntExtra(PARAM_TEMPLATE_ID_INTEGER, 0)
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        redPoolId = intent.getIntExtra(PARAM_RED_POOL_ID, 0)
        isRechargeFlag = intent.getBooleanExtra(IS_RECHARGE_BOOLEAN, false)
        // Replaces the default RedPacketTemplateModel(null); without this extra templateModel
        // becomes null, which the paths that assert it non-null cannot accept.
        templateModel = intent.getSerializableExtra(PARAM_TEMPLATE_MODEL_SERILAIZABEL) as RedPacketTemplateModel?
        isRedPacketMonitorFlag = intent.getBooleanExtra(IS_RED_PACKET_MONITOR_BOOLEAN, false)
        isFirstSend = intent.getBooleanExtra(IS_FIRST_SEND_QR_RED_PACKET_BOOLEAN, false)
        brandLogo = intent.getStringExtra(PARAM_BRAND_LOGO_STRING) ?: ""
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registerReceiver call made in onCreate.
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    companion object {
        const val PARAM_TEMPLATE_ID_INTEGER = "templateId"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_RED_POOL_ID = "redPoolId"//红包池ID
        const val SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 1
        /**
         * Broadcast after a QR red packet is paid on first-send or recharge entry, whether by
         * balance or by confirmed WeChat payment.
         */
        const val ACTION_RECHARGE_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/rechargeRedPacketSuccess"
        const val IS_RECHARGE_BOOLEAN = "isRechargeFlag"
        /**
         * 跳转下一页需要用到的Model
         */
        const val PARAM_TEMPLATE_MODEL_SERILAIZABEL = "templateModel"
        const val PARAM_BRAND_LOGO_STRING = "brandLogo"
        /**
         * 判断是否是从扫码红包监控过去
         */
        const val IS_RED_PACKET_MONITOR_BOOLEAN = "isRedPacketMonitorFlag"
        /**
         * 判断是否是第一次发送扫码红包
         */
        const val IS_FIRST_SEND_QR_RED_PACKET_BOOLEAN = "isFirstSend"
        /**
         * 发送红包炸弹成功的广播
         */
        const val ACTION_SEND_AD_RED_PACKET_BOOM_SUCCESS = "com.quatanor.tszt.action/sendRedPacketBoomSuccess"
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Runs for edits in either box. The placeholder hints show only over empty boxes, the pay
     * total is redrawn, and the current error hint is hidden once its condition is met.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        //输入金额为空时，显示金额输入框提示
        redPacketCountHintView!!.visibility = if (redPacketCountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE
        redPacketAmountHintView!!.visibility = if (redPacketAmountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE

        calcAmount()
        when (hintFlag) {
            1 -> if (!"".equals(redPacketCountEdit!!.text.toString())) {
                hideHintView()
            }
            // An empty count is read as 0, so hint 2 stays until a positive count is typed.
            2 -> {
                var redCount = redPacketCountEdit!!.text.toString()
                if ("".equals(redCount)) {
                    redCount = "0"
                }
                if (Integer.parseInt(redCount) > 0) {
                    hideHintView()
                }
            }
            3 -> if (!"".equals(redPacketAmountEdit!!.text.toString())) {
                hideHintView()
            }
            // Hint 4 clears when amount divided by count reaches minimumAmount, for example 5.00
            // over 5 with a minimum of 1.00.
            4 -> {
                var redPacketCount = redPacketCountEdit!!.text.toString()
                if ("".equals(redPacketCount)) {
                    redPacketCount = "0"
                }
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("".equals(redPacketAmount)) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith("")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                if (java.lang.Double.parseDouble(redPacketAmount) / Integer.parseInt(redPacketCount) >= minimumAmount) {
                    hideHintView()
                }
            }
            // Hint 7 clears once the amount is no more than the balance limit used in sendRedPacket.
            7 -> {
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("".equals(redPacketAmount)) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith("")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                if (java.lang.Double.parseDouble(redPacketAmount) <= if (door == 1) accountBalance - rechargeAmount else accountBalance) {
                    hideHintView()
                }
            }
        }
    }

    /**
     * When either box gains focus, the cursor moves to the end of its text, or to 0 when there is
     * no text.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            when (v?.id) {
                R.id.redpacket_et_count -> if (redPacketCountEdit != null) {
                    redPacketCountEdit!!.setSelection(redPacketCountEdit!!.text?.length ?: 0)
                }
                R.id.redpacket_et_amount -> if (redPacketAmountEdit!=null) {
                    redPacketAmountEdit!!.setSelection(redPacketAmountEdit?.text?.length ?: 0)
                }
            }
        }
    }
}
