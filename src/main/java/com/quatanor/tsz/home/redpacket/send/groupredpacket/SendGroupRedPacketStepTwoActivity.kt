/*
 * Runs the second step of sending a group red packet: the user enters a packet count and an
 * amount, picks wallet balance or the other pay option, and sees the payable total update as they
 * type. checkIntent reads the type, template and group id from the launching Intent, and onCreate
 * adapts the labels to that type and loads balance, minimum amount and account flags from the
 * server. sendRedPacket checks the input in a fixed order and shows one hint at a time; hintFlag
 * records which hint is active, so that onTextChanged and selectPayMethod can clear it once that
 * condition is met. Valid input goes through an optional payment-password dialog to startPayment,
 * which posts the order request. The confirmation path ends in paymentSuccess, which opens step
 * three with the collected values.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.PaymentPwdVerifyDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity
import com.quatanor.tsz.redpacketgroup.ComplaintsDialog
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat

import org.json.JSONObject

/**
 * The activity is itself the TextWatcher and focus listener for both input fields, so every edit
 * to either field runs the same onTextChanged.
 */
class SendGroupRedPacketStepTwoActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {


    /**
     * The view fields are assigned in initView and later dereferenced with !!, so initView must
     * run before any listener or calcAmount call.
     */
    private var redPacketCountEdit: EditText? = null
    private var redPacketCountHintView: View? = null
    private var redPacketAmountEdit: EditText? = null
    private var redPacketAmountHintView: View? = null
    var accountPayCheckBox: CheckBox? = null
    private var wxPayCheckBox: CheckBox? = null
    private var payAmountView: TextView? = null
    private var payAmountHintView: TextView? = null
    private var sendRedPacketView: View? = null
    /**
     * A second send view with the same click handler as sendRedPacketView; showHintView and
     * hideHintView always toggle both together.
     */
    private var sendRedPacketViewMajia: View? = null
    private var imm: InputMethodManager? = null

    //发红包成功广播
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    //提示语view
    private var hintView: TextView? = null

    /**
     * These fields are filled from the user/amount response and are only forwarded as extras to
     * step three.
     */
    private var redGroupLogo = ""
    private var userType = 0
    private var isAgentStore: Boolean = false

    //提示语显示
    private var hintViewShowAnimation: Animation = TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, 0.0f,
        Animation.RELATIVE_TO_SELF, -1f,
        Animation.RELATIVE_TO_SELF, 0.0f
    )

    //提示语隐藏
    private var hintViewHideAnimation: Animation



    /**
     * Created in startPayment; orderReturnFromServer reshows it with !!, so that path needs
     * startPayment to have run first.
     */
    internal var progress: TszLoadingDialog? = null

    //提示语显示标记
    // 0:没有提示、1：输入个数为空 2：个数为零 3：总金额为空 4：总金额为零 5：钱包里面的钱不足 6:微信没有安装 7：单个金额小于最小单位金额
    private var hintFlag = 0

    //底部按钮移动高度
    var bottomBarHeight = 0

    //键盘弹出时滚动
    var keyBroadShowScrollY = 0

    //钱包余额
    private var accountBalance = 0.0

    //微信支付倍率
    private var payRate = 0.0

    //红包类型
    enum class RedPacketType {
        TYPE_GENERAL_RED_PACKET //普通红包
        , TYPE_ROUND_RED_PACKET //随机红包
    }
    /**
     * Defaults to the general type and is replaced in checkIntent when the Intent carries a
     * RedPacketType extra.
     */
    var redPacketType = RedPacketType.TYPE_GENERAL_RED_PACKET

    //红包模板
    private var redPacketTemplate: RedPacketTemplateModel? = null

    //群Id
    var groupId = 0


    /**
     * The request codes are checked in onActivityResult, the PARAM_ keys are read in checkIntent,
     * and the action is rebroadcast after step three reports success.
     */
    companion object {
        const val LOGIN_REQUEST_CODE = 2
        const val SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 1
        const val PARAM_RED_PACKET_TYPE_ENUM = "redPacketType"
        const val PARAM_RED_PACKET_TEMPLATE = "redPacketTemplate"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val ACTION_SEND_GROUP_RED_PACKET_SUCCESS = "com.quatanor.tsz.home.send.groupredpacket.sendSuccess"
    }

    //钱包支付密码
    private var payPwd = ""
    //最小红包金额
    private var minimumAmount = 0.0
    //是否设置钱包密码
    private var isSecurityPwd = false
    //小黑屋标记
    private var isBlackList = false

    /**
     * The hide animation is declared without an initializer, so it is built here. Both animations
     * last 200 ms with fillAfter set, so the hint stays at its end position: shown in place, or
     * hidden one view-height above, while its visibility stays VISIBLE.
     */
    init {
        hintViewHideAnimation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1f
        )
        hintViewHideAnimation.duration = 200
        hintViewHideAnimation.fillAfter = true
        hintViewShowAnimation.duration = 200
        hintViewShowAnimation.fillAfter = true
    }
    /**
     * The type switch below uses whatever redPacketType holds at this point. The label changes
     * tell the user whether the amount field means a single packet's amount (general) or the total
     * (random).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_group_red_packet_step_two)
        // imm is used with !! in selectPayMethod and showHintView, so it is set before any view
        // listener can fire.
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initActionBar()
        initView()

        //注册发红包成功广播
        registerReceiver()

//        根据类型显示名称
        when(redPacketType) {
            RedPacketType.TYPE_GENERAL_RED_PACKET -> {
                setTitle(R.string.general_group_red)
                findViewById<View>(R.id.random_flag).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.help).visibility = View.VISIBLE
                findViewById<RelativeLayout>(R.id.spell_red_help).visibility = View.GONE
                findViewById<TextView>(R.id.red_packet_amount).setText(R.string.single_amount)
            }
            RedPacketType.TYPE_ROUND_RED_PACKET -> {
                setTitle(R.string.random_group_red)
                findViewById<RelativeLayout>(R.id.help).visibility = View.GONE
                findViewById<RelativeLayout>(R.id.spell_red_help).visibility = View.VISIBLE
                findViewById<TextView>(R.id.red_packet_amount).setText(R.string.red_packet_amountt)
            }
        }
        // The server fetch is asynchronous. calcAmount runs right away with empty fields, so the
        // payable amount shows zero until the user types.
        getUserAndAmountFromServer()
        calcAmount()
    }

    /**
     * When step three broadcasts its success action, this screen closes itself and rebroadcasts
     * its own success action so that earlier screens can react too.
     */
    private fun registerReceiver() {
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
                sendBroadcast(Intent(ACTION_SEND_GROUP_RED_PACKET_SUCCESS))
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(SendRedPacketStepThreeActivity.ACTION_SHARE_SPELL_RED_PACKET_SUCCESS))
    }

    //ActionBar红包玩法介绍
    private fun initActionBar() {
        // Adds a help icon at the right edge of the base action bar, with HelpClickListener
        // handling its taps.
        val redIntroduceView = ImageView(this)
        redIntroduceView.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
        redIntroduceView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help)
        redIntroduceView.setBackgroundResource(R.drawable.lollipop_button_selector)
        redIntroduceView.setOnClickListener(HelpClickListener(this))
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        // The left padding is twice the margin, which leaves extra space between the icon and
        // whatever sits to its left.
        redIntroduceView.setPadding(padding * 2, padding, padding, padding)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        baseActionBar.addView(redIntroduceView, params)
    }

    /**
     * 用户登录回调
     */
    override fun onUserLogin() {
        // Closes the payment progress dialog if one exists; it stays null until startPayment has
        // run.
        progress?.dismiss()
    }

    private fun initView() {
        //进去不弹起键盘
        findViewById<View>(R.id.request_focus).requestFocus()

        redPacketCountEdit = findViewById(R.id.redpacket_et_count)
        redPacketCountEdit!!.addTextChangedListener(this)
        // Both fields share the same filters: at most 7 characters, plus MoneyInputFilter. Since
        // the count is read with toInt elsewhere, seven digits keep it within Int range.
        redPacketCountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        redPacketCountEdit!!.setSelectAllOnFocus(true)
        redPacketCountEdit!!.setOnFocusChangeListener(this)
        redPacketCountHintView = findViewById(R.id.redpacket_et_count_hint)

        redPacketAmountEdit = findViewById(R.id.redpacket_et_amount)
        redPacketAmountEdit!!.addTextChangedListener(this)
        redPacketAmountEdit!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        redPacketAmountEdit!!.setSelectAllOnFocus(true)
        redPacketAmountEdit!!.setOnFocusChangeListener(this)
        redPacketAmountHintView = findViewById(R.id.redpacket_et_amount_hint)

        accountPayCheckBox = findViewById(R.id.account_balance_checkbox)
        // The checkboxes and their surrounding rows all go to selectPayMethod, which tells the two
        // options apart only by view id.
        accountPayCheckBox!!.setOnClickListener { v -> selectPayMethod(v) }
        findViewById<View>(R.id.account_balance_layout).setOnClickListener { v -> selectPayMethod(v) }
        wxPayCheckBox = findViewById(R.id.wx_pay_checkbox)
        findViewById<View>(R.id.wx_pay_layout).setOnClickListener { v -> selectPayMethod(v) }
        wxPayCheckBox!!.setOnClickListener { v -> selectPayMethod(v) }

        payAmountView = findViewById(R.id.pay_amount)
        payAmountHintView = findViewById(R.id.pay_amount_hint)

        sendRedPacketView = findViewById(R.id.send_red_packet)
        sendRedPacketView!!.setOnClickListener { sendRedPacket() }
        sendRedPacketViewMajia = findViewById(R.id.send_red_packet_majia)
        sendRedPacketViewMajia!!.setOnClickListener { sendRedPacket() }

        //提示语
        hintView = findViewById(R.id.hint)
        //点击发红包移动位置
        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val bottomBarMajia = findViewById<View>(R.id.bottom_bar_majia)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)

        // Posting the runnable delays it until the bottom bar has been laid out, so any measured
        // sizes it reads are no longer zero.
        bottomBar.post(BottomBarLayoutRunnable(this, bottomBar, scrollView, bottomBarMajia))
    }

    /**
     * The progress dialog here is a local value, not the progress field. It is dismissed when any
     * reply arrives, or at once when the user is not logged in.
     */
    private fun getUserAndAmountFromServer() {
        val progress = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.please_wait).build()
        progress.show()
        if (TszApplication.getInstance().isLogin) {
            addRequest(Url.GET_USER_AND_AMOUNT, null, 0, object : RequestQueue.OnResponseListener {

                override fun onResponse(response: JSONObject, requestCode: Int) {
                    progress.dismiss()
                    if (response.optBoolean("success", false)) {
                        // When "data" is missing, an empty object takes its place, so every value
                        // below falls back to its default (0, false or "").
                        var data = response.optJSONObject("data") ?: JSONObject()
                        accountBalance = data.optDouble("AccountBalance", 0.0)
                        payRate = data.optDouble("payRateWeixin", 0.0)
                        minimumAmount =data.optDouble("minBatchAmount", 0.0)
                        // isSecurityPwd and isBlackList are true for any non-zero value, while
                        // isAgentStore is true only for exactly 1.
                        isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                        isBlackList = data.optInt("isBlackList", 0) != 0
                        redGroupLogo = data.optString("redGroupLogo", "")
                        isAgentStore = data.optInt("isAgentStore", 0) == 1
                        userType = data.optInt("type", 0)
                        // The balance label is refreshed here because accountBalance has just been
                        // updated from the response.
                        findViewById<TextView>(R.id.account_balance).text = getString(R.string.wallent_money, TextFormat.formatMoney(accountBalance))

                    }
                }
            })
        } else {
            progress.dismiss()
        }
    }

    /**
     * The two checkboxes behave like radio buttons: choosing one unchecks the other. Switching to
     * the other option clears hint 5 (balance too low), and switching back to balance clears hint
     * 6, since each hint only applies to the option just left.
     */
    private fun selectPayMethod(view: View) {
        if (view.id == R.id.wx_pay_layout || view.id == R.id.wx_pay_checkbox) {
            wxPayCheckBox?.isChecked = true
            accountPayCheckBox?.isChecked = false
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
            // currentFocus can be null when no view has focus; the resulting exception is caught
            // and ignored, so the keyboard simply stays as it is.
            imm!!.hideSoftInputFromWindow(currentFocus.applicationWindowToken, 0)
        } catch (e: Exception) {
        }

    }

    /**
     * Builds the payable amount from the two fields. Empty input counts as zero, and a leading dot
     * gets a "0" in front so it parses. For the general type the field holds one packet's amount,
     * so it is multiplied by the count: amount "2.5" and count "4" give 10.0. For the random type
     * the field is already the total and is shown as entered.
     */
    private fun calcAmount() {
        var amount = redPacketAmountEdit!!.text.toString()
        if (amount.startsWith(".") || "" == amount) {
            amount = "0$amount"
        }
        var count = redPacketCountEdit!!.text.toString()
        if ("" == count) {
            count = "0"
        }
        if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) {
            amount = (amount.toDouble() * count.toInt()).toString()
        }
        // With the other pay option checked, the hint text is still built from the total, but the
        // hint view is kept INVISIBLE, so it holds its layout space without showing.
        if (wxPayCheckBox!!.isChecked) {
            val amountTotal = java.lang.Double.parseDouble(amount)
            payAmountView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(amountTotal))
            payAmountHintView!!.text = getString(R.string.pay_amount_hint, TextFormat.formatMoney(java.lang.Double.parseDouble(amount)), TextFormat.formatMoney(amountTotal - java.lang.Double.parseDouble(amount)))
            payAmountHintView!!.visibility = View.INVISIBLE
        } else {
            payAmountView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(java.lang.Double.parseDouble(amount)))
            payAmountHintView!!.visibility = View.GONE
        }
    }

    /**
     * 发红包
     */
    fun sendRedPacket() {
        // Checks run in a fixed order and stop at the first failure: blacklist dialog, missing
        // payment password (only when paying from balance), then hints 1 to 7 for the count, the
        // amount, the balance, the app check and the minimum amount. Only when all pass does
        // payment start.
        if (isBlackList) {
            ComplaintsDialog(this)
                    .show()
            return
        }
        if (!isSecurityPwd && accountPayCheckBox!!.isChecked) {
            LollipopDialog.Builder(this)
                    .setCancelable(false)
                    .setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set)
                    .setNegativeButtonText(R.string.retry)
                    .setDialogListener(object : LollipopDialog.LollipopDialogListener{
                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                            // The positive button opens the password screen in forget-password
                            // mode for a result. onActivityResult then reloads the account data,
                            // so isSecurityPwd is up to date on the next attempt. The negative
                            // button only closes the dialog.
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
//                                跳忘记密码页
                                startActivityForResult(Intent(this@SendGroupRedPacketStepTwoActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                        .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                            }
                        }
                    })
                    .build()
                    .show()
            return
        }
        val redPacketCount = redPacketCountEdit!!.text.toString()
        val redPacketAmount: String
        // An empty count shows hint 1, and a parsed zero shows hint 2. The amount field is read
        // only once the count is valid.
        if ("" == redPacketCount) {
            showHintView(1)
        } else if (Integer.parseInt(redPacketCount) == 0) {
            showHintView(2)
        } else {
            redPacketAmount = redPacketAmountEdit!!.text.toString()
            if ("" == redPacketAmount) {
                showHintView(3)
            } else if (java.lang.Double.parseDouble(redPacketAmount) == 0.0) {
                showHintView(4)
            } else if (accountPayCheckBox!!.isChecked && java.lang.Double.parseDouble(redPacketAmount) * (if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) Integer.parseInt(redPacketCount) else 1) > accountBalance) {
                showHintView(5)
            } else if (wxPayCheckBox!!.isChecked && !isInstallWX) {
                showHintView(6)
            }else if(redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET && java.lang.Double.parseDouble(redPacketAmount) < minimumAmount) {
                showHintView(7)
            }else if(redPacketType == RedPacketType.TYPE_ROUND_RED_PACKET && java.lang.Double.parseDouble(redPacketAmount)/(Integer.parseInt(redPacketCount)) < minimumAmount) {
                showHintView(7)
            } else {
                // Balance payment asks for the payment password first and stores it in payPwd
                // before startPayment, which sends it with the order. The other option starts
                // payment at once with whatever payPwd already holds, which is empty unless a
                // password was entered earlier.
                if (accountPayCheckBox!!.isChecked) {
                    PaymentPwdVerifyDialog(this@SendGroupRedPacketStepTwoActivity, if (redPacketType == RedPacketType.TYPE_ROUND_RED_PACKET)
                        getString(R.string.group_send_random_red) else getString(R.string.group_send_general_red)
                        , java.lang.Double.parseDouble(redPacketAmountEdit!!.text.toString()), accountBalance, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE)
                            .setOnInputSuccessListener { _: PaymentPwdVerifyDialog.PayType, password: String ->
                                payPwd = password
                                startPayment()
                            }.show()
                } else {

                    startPayment()
                }
            }
        }
    }

    /**
     * Shows the non-cancelable progress dialog that later callbacks dismiss or reshow, then
     * requests the order.
     */
    private fun startPayment() {
        progress = TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.payment_ing)
                .build()
        progress!!.show()

        apprenticeGetOrderFromServer()

    }

    /**
     * 向服务器获取订单
     */
    private fun apprenticeGetOrderFromServer() {
        // The order endpoint depends on the packet type; everything else in the request is built
        // the same way for both types.
        val url: String
        if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) {
            url = Url.SEND_COMMON_RED
        } else {
            url = Url.SEND_FIGHT_LUCK_RED
        }
        val params = HashMap<String, String>()
        params["cityId"] = TszApplication.getInstance().locationCityModel.id.toString()
        // redPacketTemplate is dereferenced with !!; checkIntent returns false whenever the
        // template extra is missing.
        params["brandContent"] = redPacketTemplate!!.title
        params["redNumber"] = redPacketCountEdit!!.text.toString()
        params["amount"] = redPacketAmountEdit!!.text.toString()
        // The pay type code is 1 when the other option's checkbox is checked and 3 for balance;
        // paymentSuccess passes the same codes to step three.
        params["payType"] = if (wxPayCheckBox!!.isChecked) "1" else "3"
        params["payPwd"] = payPwd
        // A template id of 0 leaves out the templateId parameter entirely.
        if (redPacketTemplate!!.id != 0) {
            params["templateId"] = redPacketTemplate!!.id.toString()
        }
        // The order response goes to ApprenticeGetOrderResponseListener, which receives this
        // activity.
        addRequest(url, params, 0, ApprenticeGetOrderResponseListener(this@SendGroupRedPacketStepTwoActivity))

    }

    /**
     * 支付成功
     */
    fun paymentSuccess(redPoolId: Int, channelId: Int) {
        // Both branches send the same extras and differ only in the share type value (26 for
        // general, 27 for random). The amount is parsed again from the field, so it reflects what
        // is in the field right now.
        if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) {
            startActivity(Intent(this@SendGroupRedPacketStepTwoActivity, SendRedPacketStepThreeActivity::class.java)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_PAY_TYPE_INTEGER, if (wxPayCheckBox!!.isChecked) 1 else 3)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_USER_TYPE_INTEGER, userType)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_CHANNEL_ID_INTEGER, channelId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_AMOUNT_DOUBLE, java.lang.Double.parseDouble(redPacketAmountEdit!!.text.toString()))
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_IS_AGENTSTORE_BOOLEAN, isAgentStore)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_GROUP_LOGO, redGroupLogo)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_SHARE_TYPE_INT, 26)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_START_ACTIVITY_FLAG_INTEGER, 1))
            // Replaces the default window transition with a fade in and out.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else {
            startActivity(Intent(this@SendGroupRedPacketStepTwoActivity, SendRedPacketStepThreeActivity::class.java)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_GROUP_ID_INTEGER, groupId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_PAY_TYPE_INTEGER, if (wxPayCheckBox!!.isChecked) 1 else 3)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_USER_TYPE_INTEGER, userType)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_CHANNEL_ID_INTEGER, channelId)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_AMOUNT_DOUBLE, java.lang.Double.parseDouble(redPacketAmountEdit!!.text.toString()))
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_IS_AGENTSTORE_BOOLEAN, isAgentStore)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_GROUP_LOGO, redGroupLogo)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_RED_SHARE_TYPE_INT, 27)
                    .putExtra(SendRedPacketStepThreeActivity.PARAM_START_ACTIVITY_FLAG_INTEGER, 1))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

    }

    /**
     * 钱包支付成功回调
     */
    fun orderReturnFromServer(redPoolId: Int, payOrderId: String, channelId: Int, batchId: Int) {
        // Reshows the payment progress dialog, then posts the pay order id and red pool id to
        // confirm the order.
        progress!!.show()
        val params = HashMap<String, String>()
        params["payOrderId"] = payOrderId
        params["redPoolId"] = redPoolId.toString()

        addRequest(Url.APPRENTICE_ORDER_RETURN, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // The batchId argument, not redPoolId, is what paymentSuccess passes on to
                    // step three as the red pool id. The progress dialog is dismissed whether the
                    // response succeeds or fails.
                    paymentSuccess(batchId, channelId)

                }
                progress!!.dismiss()
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is not checked, so the account data is reloaded after either request returns,
        // even if the user cancelled.
        if (requestCode == SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            getUserAndAmountFromServer()
        }else if (requestCode == LOGIN_REQUEST_CODE) {
            getUserAndAmountFromServer()
        }
    }

    /**
     * 设置红包标签
     */
    private fun setRedPacketLabel(channelId: Int, batchId: Int) {

        // Requests all labels for the current groupId; the channel and batch ids go only to the
        // response listener.
        val params = HashMap<String, String>()
        params["groupId"] = groupId.toString()
        addRequest(Url.GET_ALL_GROUP_LABEL, params, 0, RedPacketLabelResponseListener(this@SendGroupRedPacketStepTwoActivity, channelId, batchId))


    }


    /**
     * getPackageInfo throws when the package named here is not installed. The exception is caught,
     * packageInfo stays null, and the result is false, which leads to hint 6 in sendRedPacket.
     */
    private val isInstallWX: Boolean
        get() {
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = TszApplication.getInstance().packageManager.getPackageInfo("com.tencent.mm", 0)
            } catch (e: Exception) {
            }

            return packageInfo != null
        }
    private fun showHintView(hintFlag: Int) {
        // The flag is stored first so that onTextChanged and selectPayMethod know which condition
        // to watch for before hiding the hint.
        this.hintFlag = hintFlag
        val hintId: Int
        when (hintFlag) {
            1 -> {
                hintId = R.string.send_group_red_packet_hint1
            }
            2 -> {
                hintId = R.string.send_group_red_packet_hint2
            }
            3 -> {
                hintId = R.string.send_group_red_packet_hint3
            }
            4 -> {
                hintId = R.string.send_group_red_packet_hint4
            }
            5 -> {
                hintId = R.string.send_group_red_packet_hint5
            }
            6 -> {
                hintId = R.string.not_install_wx
            }
            7 -> {
                hintId = R.string.send_group_red_packet_hint6
            }
            else -> hintId = 0
        }
        // minimumAmount is passed as a format argument to every hint string; strings with no
        // placeholder ignore the extra argument.
        hintView!!.text = getString(hintId, minimumAmount)
        hintView!!.visibility = View.VISIBLE
        hintView!!.startAnimation(hintViewShowAnimation)
        // Both send views stay unclickable until hideHintView runs, so a second tap cannot go past
        // a shown hint.
        sendRedPacketView!!.isClickable = false
        sendRedPacketViewMajia!!.isClickable = false
        // Hints 1 and 2 highlight and focus the count field, 3 and 4 the amount field, and 7 both.
        // Hints 5 and 6 only change the text.
        when (hintFlag) {
            1, 2 -> {
                val redCountTextView = findViewById<TextView>(R.id.redpacket_count)
                val geTextView = findViewById<TextView>(R.id.ge)
                redCountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                geTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketCountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketCountEdit, 0)
            }
            3, 4 -> {
                val redAmountTextView = findViewById<TextView>(R.id.red_packet_amount)
                val yuanTextView = findViewById<TextView>(R.id.yuan)
                redAmountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                yuanTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketAmountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketAmountEdit, 0)
            }
            7->{
                val redCountTextView = findViewById<TextView>(R.id.redpacket_count)
                val geTextView = findViewById<TextView>(R.id.ge)
                redCountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                geTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                // Focus is requested on the count field and then on the amount field, so the
                // amount field keeps focus and gets the keyboard.
                redPacketCountEdit!!.requestFocus()

                val redAmountTextView = findViewById<TextView>(R.id.red_packet_amount)
                val yuanTextView = findViewById<TextView>(R.id.yuan)
                redAmountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                yuanTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_main))
                redPacketAmountEdit!!.requestFocus()
                imm!!.showSoftInput(redPacketAmountEdit, 0)
            }
        }
    }

    private fun hideHintView() {
        // Resetting the flag stops onTextChanged from checking again. Every label and field goes
        // back to the default color, whichever ones were highlighted.
        hintFlag = 0
        hintView!!.startAnimation(hintViewHideAnimation)
        val redCountTextView = findViewById<TextView>(R.id.redpacket_count)

        val geTextView = findViewById<TextView>(R.id.ge)
        redCountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        geTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        redPacketCountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        val redAmountTextView = findViewById<TextView>(R.id.red_packet_amount)
        val yuanTextView = findViewById<TextView>(R.id.yuan)
        redAmountTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        yuanTextView.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        redPacketAmountEdit!!.setTextColor(ContextCompat.getColor(this@SendGroupRedPacketStepTwoActivity, R.color.color_dark_grey))
        sendRedPacketView!!.isClickable = true
        sendRedPacketViewMajia!!.isClickable = true
    }

    /**
     * Starts login when the user is not logged in, but still reads the extras without waiting. The
     * return value is true only when both the template and the type extras are present; a missing
     * group id becomes 0.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivityForResult(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true)
                    , LOGIN_REQUEST_CODE)
        }
        // This local value shadows the field, so the return check below tests the extra itself,
        // not the field's default.
        val redPacketType = intent.getSerializableExtra(PARAM_RED_PACKET_TYPE_ENUM) as? RedPacketType
        if (redPacketType != null) {
            this.redPacketType = redPacketType
        }
        this.redPacketTemplate = intent.getSerializableExtra(PARAM_RED_PACKET_TEMPLATE) as? RedPacketTemplateModel
        this.groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        return this.redPacketTemplate != null && redPacketType != null
    }

    override fun onDestroy() {
        super.onDestroy()
        sendRedPacketSuccessReceiver?.let { unregisterReceiver(it) }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * When a field gains focus, its cursor moves to the end of its text, or to 0 when there is no
     * text.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (v?.id) {
            R.id.redpacket_et_count -> {
                if(hasFocus){
                    redPacketCountEdit?.run { setSelection(text?.length ?: 0) }
                }
            }
            R.id.redpacket_et_amount -> {
                if(hasFocus){
                    redPacketAmountEdit?.run { setSelection(text?.length ?: 0) }
                }
            }
        }
    }
    /**
     * Runs on edits to either field. It shows each field's placeholder only while that field is
     * empty, recomputes the payable amount, and then clears the active hint once its condition is
     * met. Hint 6 is not handled here; only selectPayMethod clears it.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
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
                // Empty text is read as "0", so hint 2 stays up until a count above zero is typed.
                var redCount = redPacketCountEdit!!.text.toString()
                if ("" == redCount) {
                    redCount = "0"
                }
                val count = Integer.parseInt(redCount)
                if (count > 0) {
                    hideHintView()
                }
            }
            3 -> {
                if ("" != redPacketAmountEdit!!.text.toString()) {
                    hideHintView()
                }
            }
            4 -> {
                // An empty amount becomes "0" and a leading dot gets a "0" in front, so parsing
                // succeeds while the user is still typing.
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("" == redPacketAmount) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith(".")) {
                    redPacketAmount = "0$redPacketAmount"
                }
                val amount = java.lang.Double.parseDouble(redPacketAmount)
                if (amount > 0) {
                    hideHintView()
                }
            }
            5 -> {
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("" == redPacketAmount) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith(".")) {
                    redPacketAmount = "0$redPacketAmount"
                }
                val amount = java.lang.Double.parseDouble(redPacketAmount)
                // Hint 5 clears once the entered amount is no more than the balance loaded from
                // the server.
                if (amount <= accountBalance) {
                    hideHintView()
                }
            }
            7 -> {
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("" == redPacketAmount) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith(".")) {
                    redPacketAmount = "0$redPacketAmount"
                }
                val amount = java.lang.Double.parseDouble(redPacketAmount)
                var redCount = redPacketCountEdit!!.text.toString()
                if ("" == redCount) {
                    redCount = "0"
                }
                // Uses the same rule as sendRedPacket. For example, with a minimum of 0.5, a
                // random total of 3 over 10 packets gives 0.3 and the hint stays; changing the
                // count to 5 gives 0.6 and the hint clears.
                if(redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET && amount >= minimumAmount){
                    hideHintView()
                }else if(redPacketType == RedPacketType.TYPE_ROUND_RED_PACKET && amount/(Integer.parseInt(redCount)) >= minimumAmount) {
                    hideHintView()
                }
            }
        }
    }

}
