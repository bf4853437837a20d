/*
 * Runs the second step of sending a red packet: the user enters a count and a total amount, picks
 * either account balance or WX pay, and the screen validates the input, uploads any new images,
 * asks the server for an order and, for WX pay, confirms that order after the payment callback.
 * Data comes from the SendExtensionCacheModel read in checkIntent and goes into the input fields.
 * refreshModel copies it back into the model, and the model then leaves as request parameters or
 * as the result extra. onResponse routes each server reply by request code: upload, then
 * get-order, then, only for WX, order-return, ending in paymentSuccess or in cleanImageIds.
 * hintFlag records which validation hint is showing, and while one shows, both send buttons stay
 * unclickable until the matching input is corrected.
 */
package com.quatanor.tsz.home.redpacket.send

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
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.SendExtensionCacheModel
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat
import com.quatanor.tsz.view.TszProgressPopupWindow
import com.quatanor.tsz.wxapi.WXPayHelper
import com.tencent.mm.sdk.modelbase.BaseResp

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Acts as its own TextWatcher and focus listener, so both input fields share one watcher and one
 * focus handler, and each callback has to check both fields or look at the view id.
 */
class SendRedPacketStepTwoActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {

    private var redPacketCountEdit: EditText? = null
    private var redPacketCountHintView: View? = null

    private var redPacketAmountEdit: EditText? = null
    private var redPacketAmountHintView: View? = null

    /**
     * The two checkboxes work as a radio pair: selectPayMethod always checks one and unchecks the
     * other. The checked state of wxPayCheckBox alone decides payType 1 or 3 in requests and in
     * the step-three extras.
     */
    private var accountPayCheckBox: CheckBox? = null
    private var accountBalanceView: TextView? = null

    private var wxPayCheckBox: CheckBox? = null

    private var payAmountView: TextView? = null
    private var payAmountHintView: TextView? = null

    /**
     * There are two send buttons because the layout has a normal bottom bar and a substitute bar
     * shown while the keyboard is up; showHintView and hideHintView always toggle them together.
     */
    private var sendRedPacketView: View? = null
    private var sendRedPacketViewMajia: View? = null

    /**
     * Assigned in checkIntent and never set to null afterwards; nearly every method dereferences
     * it with !!, so checkIntent must have run before bindCacheData in onCreate.
     */
    private var sendExtensionCacheModel: SendExtensionCacheModel? = null

    /**
     * Request codes that onResponse uses to tell the three server calls apart; success at each
     * stage starts the next one.
     */
    private val UPLOAD_IMAGE_REQUEST_CODE = 4
    private val APPRENTICE_GET_ORDER_REQUEST_CODE = 5
    private val APPRENTICE_ORDER_RETURN_REQUEST_CODE = 6

    /**
     * Created lazily, with focus turned off, by whichever step needs it first. While it shows, a
     * request is in flight and onBackButtonClicked refuses to leave.
     */
    private var tszProgressPopupWindow: TszProgressPopupWindow? = null
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    private var hintView: TextView? = null

    /**
     * Slides the hint in from one own height above its slot (Y from -1 to 0) over 200 ms;
     * fillAfter keeps the end position.
     */
    private val hintViewShowAnimation: Animation = TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f, TranslateAnimation.RELATIVE_TO_SELF, 0f).apply {
        duration = 200L
        fillAfter = true
    }
    /**
     * Reverse slide from 0 to -1. Because fillAfter keeps the view there and its visibility stays
     * VISIBLE, the hint is hidden only by being drawn above its slot.
     */
    private val hintViewHideAnimation: Animation = TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, -1f).apply {
        duration = 200L
        fillAfter = true
    }

    /**
     * 0 means no hint is showing; showHintView sets the other values and hideHintView resets the
     * flag to 0. Typing can clear 1, 2, 3, 4 and 7, while 7 and 8 are also cleared by choosing the
     * other pay method.
     */
    private var hintFlag = 0// 1：请输入红包个数 2：＞0 3：请输入金额 4：最佳均额 7:账户余额 8:安装微信

    /**
     * oldImageIds holds the server ids of photos that already had one when uploadImage ran, and
     * they are sent as oldPicIds. newImageIds holds the ids assigned by the latest upload
     * response, and they are sent as picIds.
     */
    private val oldImageIds = ArrayList<Int>()
    private val newImageIds = ArrayList<Int>()

    /**
     * Measured once after the first layout. A change of at least this many pixels in the root
     * view's bottom is taken as the keyboard opening or closing.
     */
    internal var bottomBarHeight: Int = 0
    /**
     * Scroll position saved when the keyboard opens and restored when it closes.
     */
    internal var keyBroadShowScrollY: Int = 0

    /**
     * Makes the usable balance accountBalance minus rechargeAmount, sends door 2 instead of 1 on
     * the get-order call, and is passed on to step three.
     */
    private var isSendToGroup: Boolean = false//是否发群红包

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_send_red_packet_step_two)
        setTitle(R.string.send_red_packet_step_one_title)

        // initView must run before bindCacheData, because setting the field texts fires
        // onTextChanged, which reads the checkboxes, hint views and both edit fields.
        initView()
        bindCacheData()
        registerReceiver()

    }

    /**
     * Finishes this screen when a broadcast with SendRedPacketStepThreeActivity's success action
     * arrives, so a completed send does not leave this step on the back stack; onDestroy
     * unregisters it.
     */
    private fun registerReceiver() {
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(SendRedPacketStepThreeActivity.ACTION_SEND_RED_PACKET_SUCCESS))

    }

    /**
     * Finds every view and wires the listeners, all of which lead to selectPayMethod or
     * sendRedPacket. It also sets up keyboard detection. No model data is touched here.
     */
    private fun initView() {
        val helpView = findViewById<TextView>(R.id.help)
        val hint = helpView.text.toString()
        val spannableString = SpannableString(hint)
        val icon = ImageSpan(this, R.mipmap.boom, ImageSpan.ALIGN_BOTTOM)
        // The help text must contain a '[' followed by a ']'. The icon replaces the whole
        // bracketed token, both brackets included because of the + 1 end offset; without a '[' the
        // start index would be -1.
        spannableString.setSpan(icon, hint.indexOf("[", 0, false), hint.indexOf("]", 0, false) + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        helpView.setText(spannableString)

        redPacketCountEdit = findViewById<EditText>(R.id.redpacket_et_count)
        redPacketCountEdit?.addTextChangedListener(this)
        // The count allows at most 5 characters and is further limited by MoneyInputFilter.
        // Select-all on focus lets one edit replace the whole value.
        redPacketCountEdit?.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(5), MoneyInputFilter()))
        redPacketCountEdit?.setSelectAllOnFocus(true)
        redPacketCountEdit?.onFocusChangeListener = this
        redPacketCountHintView = findViewById(R.id.redpacket_et_count_hint)

        redPacketAmountEdit = findViewById<EditText>(R.id.redpacket_et_amount)
        redPacketAmountEdit?.addTextChangedListener(this)
        // The amount allows 7 characters, which leaves room for a decimal part.
        redPacketAmountEdit?.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter()))
        redPacketAmountEdit?.setSelectAllOnFocus(true)
        redPacketAmountEdit?.onFocusChangeListener = this
        redPacketAmountHintView = findViewById(R.id.redpacket_et_amount_hint)

        accountPayCheckBox = findViewById<CheckBox>(R.id.account_balance_checkbox)
        // The checkboxes and their surrounding rows all call selectPayMethod, which decides by
        // view id, so a tap on the box or on its row has the same effect.
        accountPayCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectPayMethod(v)
            }
        })
        accountBalanceView = findViewById<TextView>(R.id.account_balance)

        val accountPayLayout = findViewById<View>(R.id.account_balance_layout)
        accountPayLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectPayMethod(v)
            }
        })

        wxPayCheckBox = findViewById<CheckBox>(R.id.wx_pay_checkbox)
        val wxPayLayout = findViewById<View>(R.id.wx_pay_layout)
        wxPayLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectPayMethod(v)
            }
        })
        wxPayCheckBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                selectPayMethod(v)
            }
        })

        payAmountView = findViewById<TextView>(R.id.pay_amount)
        payAmountHintView = findViewById<TextView>(R.id.pay_amount_hint)

        sendRedPacketView = findViewById(R.id.send_red_packet)
        sendRedPacketView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendRedPacket()
            }
        })

        sendRedPacketViewMajia = findViewById(R.id.send_red_packet_majia)
        sendRedPacketViewMajia!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                sendRedPacket()
            }
        })

        hintView = findViewById<TextView>(R.id.hint)

        val bottomBar = findViewById<View>(R.id.bottom_bar)
        val bottomBarMajia = findViewById<View>(R.id.bottom_bar_majia)
        val scrollView = findViewById<ScrollView>(R.id.scroll_view)
        // post defers the work until after the first layout pass, when bottomBar.height holds the
        // real height instead of 0.
        bottomBar!!.post(object : Runnable {
            override fun run() {
                bottomBarHeight = bottomBar.height

                findViewById<View>(R.id.activity_view).addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // A bottom of 0 occurs on the first layout, when there is nothing to
                        // compare against.
                        if (oldBottom != 0 && bottom != 0) {

                            // Example: with bottomBarHeight 150, a bottom going from 1800 to 1000
                            // shrinks by 800, which is at least 150, so the keyboard counts as
                            // shown. The scroll position is saved and the substitute bar replaces
                            // the real one. Smaller relayouts are ignored.
                            if (oldBottom - bottom >= bottomBarHeight) {
                                keyBroadShowScrollY = scrollView.scrollY
                                bottomBar.setVisibility(View.GONE)
                                bottomBarMajia!!.setVisibility(View.VISIBLE)
                            } else if (bottom - oldBottom > bottomBarHeight)
                            //可以限制超过键盘高度的刷新，高度在显示键盘的状态和隐藏键盘的状态取一个值作为常量
                            {
                                // When the keyboard closes, the real bar comes back and the
                                // substitute is set INVISIBLE, so it keeps its layout space. The
                                // view then scrolls back to where the user was when the keyboard
                                // opened.
                                bottomBar.setVisibility(View.VISIBLE)
                                bottomBarMajia!!.setVisibility(View.INVISIBLE)
                                scrollView.smoothScrollTo(0, keyBroadShowScrollY)
                            }
                        }
                    }
                })

            }
        })
    }

    /**
     * Reads the cached model, falling back to a new default one if the extra is missing or of
     * another type, and reads the group flag. A logged-out user is sent to LoginActivity, but the
     * method still continues and its return value does not depend on login; it returns false only
     * when isBlackList is 1.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        sendExtensionCacheModel = intent?.getSerializableExtra(SendRedPacketStepTwoActivity.PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE) as? SendExtensionCacheModel ?: SendExtensionCacheModel()

        isSendToGroup = intent?.getBooleanExtra(SendRedPacketStepOneActivity.PARAM_IS_SEND_TO_GROUP_BOOLEAN, false) ?: false


        return sendExtensionCacheModel!!.isBlackList != 1
    }

    /**
     * Fills the inputs from the model only when redPoolId is 0, and values of 0 or less become
     * empty text so the placeholders show. Each setText fires onTextChanged, which recomputes the
     * pay total. For a group send with accountBalance 50 and rechargeAmount 20, the balance shown
     * is 30. The WX hint shows payRate times 100, so 0.006 is formatted as 0.6 followed by a
     * percent sign.
     */
    private fun bindCacheData() {
        if (sendExtensionCacheModel!!.redPoolId == 0) {
            redPacketCountEdit!!.setText(if (sendExtensionCacheModel!!.redCount > 0) sendExtensionCacheModel!!.redCount.toString() else "")
            redPacketAmountEdit!!.setText(if (sendExtensionCacheModel!!.redAmount > 0) TextFormat.formatMoney(sendExtensionCacheModel!!.redAmount) else "")
            redPacketAmountEdit!!.requestFocus()
        }
        // This runs after the amount field's requestFocus, so the count field always ends up
        // focused.
        redPacketCountEdit!!.requestFocus()

        //更新余额，微信支付百分比
        accountBalanceView!!.text = getString(R.string.wallent_money, TextFormat.formatMoney(if (isSendToGroup) sendExtensionCacheModel!!.accountBalance - sendExtensionCacheModel!!.rechargeAmount else sendExtensionCacheModel!!.accountBalance))
        (findViewById<TextView>(R.id.wx_pay_hint)).text = getString(R.string.wx_pay_hint, TextFormat.formatMoney(sendExtensionCacheModel!!.payRate * 100) + "%")

        // payMethod 3 means account balance, and selecting it also runs calcAmount. For any other
        // value, neither checkbox is changed here.
        if (sendExtensionCacheModel!!.payMethod == 3) {
            selectPayMethod(accountPayCheckBox!!)
        }
    }

    /**
     * Any view other than the WX row or the WX checkbox selects the account balance, which is why
     * bindCacheData can pass the account checkbox directly. Hint 7 (balance) is cleared on
     * switching to WX and hint 8 (WX not installed) on switching to account, since each only
     * concerns the other method. calcAmount then refreshes the payable total.
     */
    private fun selectPayMethod(view: View) {
        if (Integer.valueOf(view.id) == Integer.valueOf(R.id.wx_pay_layout) || Integer.valueOf(view.id) == Integer.valueOf(R.id.wx_pay_checkbox)) {
            wxPayCheckBox?.isChecked = true
            accountPayCheckBox?.isChecked = false
            sendExtensionCacheModel!!.payMethod = 1
            if (hintFlag == 7) {
                hideHintView()
            }
        } else {
            wxPayCheckBox?.isChecked = false
            accountPayCheckBox?.isChecked = true
            sendExtensionCacheModel!!.payMethod = 3
            if (hintFlag == 8) {
                hideHintView()
            }
        }
        calcAmount()
    }

    /**
     * Normalises the amount text so it parses: empty becomes 0 and a leading dot such as .5
     * becomes 0.5. With WX selected, the total is grossed up so the packet amount remains after
     * the rate is taken: 100 with payRate 0.006 gives 100 / 0.994 ≈ 100.60, and the hint shows 100
     * and the ≈ 0.60 difference. With the account selected, the total equals the amount and the
     * hint is hidden.
     */
    private fun calcAmount() {
        var amount = redPacketAmountEdit!!.text.toString()
        if (amount.startsWith(".") || "" == amount) {
            amount = "0" + amount
        }

        if (wxPayCheckBox!!.isChecked) {
            val amountTotal = amount.toDouble() / (1 - sendExtensionCacheModel!!.payRate)
            payAmountView?.text = getString(R.string.wallent_money, TextFormat.formatMoney(amountTotal))
            payAmountHintView?.text = getString(R.string.pay_amount_hint, TextFormat.formatMoney(amount.toDouble()), TextFormat.formatMoney(amountTotal - amount.toDouble()))
            payAmountHintView?.visibility = View.VISIBLE
        } else {
            payAmountView?.text = getString(R.string.wallent_money, TextFormat.formatMoney(amount.toDouble()))
            payAmountHintView?.visibility = View.GONE
        }
    }

    /**
     * Copies both fields into the model before the model leaves the screen or is sent, storing an
     * empty count or amount as 0. It also sets back to 0 the ids of photos uploaded during this
     * screen, so the returned model treats them as not yet uploaded.
     */
    private fun refreshModel() {
        var amount = redPacketAmountEdit!!.text.toString()
        if (amount.startsWith(".") || "" == amount) {
            amount = "0" + amount
        }
        sendExtensionCacheModel!!.redAmount = amount.toDouble()

        var count = redPacketCountEdit!!.text.toString()
        if ("" == count) {
            count = "0"
        }
        sendExtensionCacheModel!!.redCount = Integer.valueOf(count)

        for (newImageId in newImageIds) {
            for (photo in sendExtensionCacheModel!!.uploadImages) {
                if (newImageId == photo.id) {
                    photo.id = 0
                    break
                }
            }
        }
    }

    /**
     * Handles the three stages by request code. A non-success reply at the get-order or
     * order-return stage calls cleanImageIds, so the next send re-uploads this attempt's images;
     * an unsuccessful upload reply only dismisses the progress popup.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == UPLOAD_IMAGE_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONArray("data")

                // Returned ids are matched by position: the i-th entry goes to the first photo
                // still at id 0, which is the order in which uploadImage added the files. An entry
                // that is not an object assigns 0, so the same photo takes the next entry's id,
                // and 0 is still added to newImageIds.
                var i = 0
                val ii = if (data == null) 0 else data.length()
                while (i < ii) {
                    for (photo in sendExtensionCacheModel!!.uploadImages) {
                        if (photo.id == 0) {
                            photo.id = if (data!!.optJSONObject(i) == null) 0 else data.optJSONObject(i).getInt("id")
                            newImageIds.add(photo.id)
                            break
                        }
                    }
                    i++
                }

                // The order request starts only after a successful upload, by which point
                // newImageIds is filled.
                apprenticeGetOrderFromServer()
            } else {
                tszProgressPopupWindow!!.dismiss()
            }
        } else if (requestCode == APPRENTICE_GET_ORDER_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                // With WX selected, the order data carries the payment ids. orderId, redPoolId and
                // orderVerifCode are captured for the order-return call, which is made once the WX
                // callback reports ERR_OK.
                if (wxPayCheckBox!!.isChecked) {
                    val data = response.optJSONObject("data")
                    val orderId = if (data == null) null else data.optLong("orderId")
                    val orderVerifCode = if (data == null) null else data.optString("orderVerifCode")
                    val redPoolId = if (data == null) null else data.optInt("redPoolId")
                    WXPayHelper.getInstance().sendPayToWX(if (data == null) null else data.optString("partnerId"), if (data == null) null else data.optString("prepayId"), object : WXPayHelper.OnWXPayResponseListener {
                        override fun onWXPayResponse(resp: BaseResp) {
                            when (resp.errCode) {
                                // ERR_OK continues to apprenticeOrderReturn. Cancel and every
                                // other error code reset the uploaded ids and show a message,
                                // leaving the screen ready for another attempt.
                                BaseResp.ErrCode.ERR_OK -> apprenticeOrderReturn(orderId, redPoolId, orderVerifCode)
                                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                                    cleanImageIds()
                                    Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.not_pay, Toast.LENGTH_SHORT).show()
                                    tszProgressPopupWindow!!.dismiss()
                                }
                                else -> {
                                    cleanImageIds()
                                    Toast.makeText(this@SendRedPacketStepTwoActivity, R.string.pay_failed, Toast.LENGTH_SHORT).show()
                                    tszProgressPopupWindow!!.dismiss()
                                }
                            }
                        }
                    })
                } else {
                    // Balance payment has no external step, so the get-order reply is already the
                    // final result.
                    paymentSuccess(response)
                }
            } else {
                cleanImageIds()
            }
            tszProgressPopupWindow!!.dismiss()
        } else if (requestCode == APPRENTICE_ORDER_RETURN_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                paymentSuccess(response)
            } else {
                cleanImageIds()
            }
            tszProgressPopupWindow!!.dismiss()
        }
    }

    /**
     * Does the same reset as refreshModel and uploadImage: each photo whose id came from this
     * attempt's upload goes back to 0. newImageIds itself is kept; the next uploadImage clears it.
     */
    private fun cleanImageIds() {
        for (imageId in newImageIds) {
            for (photo in sendExtensionCacheModel!!.uploadImages) {
                if (imageId == photo.id) {
                    photo.id = 0
                    break
                }
            }
        }
    }

    /**
     * Validates in a fixed order and stops at the first failure. Missing brand content or missing
     * images open the dialog that offers to go back with result 201. Then an empty or zero count,
     * an empty amount, an average below minimumAmount, an insufficient balance for the account
     * option, and WX not installed each show a hint. Example: amount 10 with count 20 and
     * minimumAmount 1 gives 0.5 per packet, so hint 4 shows.
     */
    private fun sendRedPacket() {
        refreshModel()
        if ("" == sendExtensionCacheModel!!.brandContent) {
            buildBackDialog()
            backDialog!!.setContent(R.string.send_extension_hint3)
            backDialog!!.show()
            return
        }

        if (sendExtensionCacheModel!!.uploadImages.size == 0) {
            buildBackDialog()
            backDialog!!.setContent(R.string.send_extension_hint4)
            backDialog!!.show()
            return
        }

        val redPacketCount = redPacketCountEdit?.text?.toString() ?: ""
        if ("" == redPacketCount) {
            showHintView(1)
            return
        } else if (Integer.parseInt(redPacketCount) == 0) {
            showHintView(2)
            return
        }

        val redPacketAmount = (redPacketAmountEdit?.text?.toString() ?: "").let { if (it.startsWith(".")) "0" + it else it }
        if ("" == redPacketAmount) {
            showHintView(3)
            return
        } else if (redPacketAmount.toDouble() / Integer.valueOf(redPacketCount) < sendExtensionCacheModel!!.minimumAmount.toDouble()) {
            //< 最佳均额
            showHintView(4)
            return
        }

        // Compares against the same usable balance that is displayed, which is reduced by
        // rechargeAmount for group sends.
        if (accountPayCheckBox!!.isChecked && redPacketAmount.toDouble() > if (isSendToGroup) sendExtensionCacheModel!!.accountBalance - sendExtensionCacheModel!!.rechargeAmount else sendExtensionCacheModel!!.accountBalance) {
            showHintView(7)
            return
        }

        if (wxPayCheckBox!!.isChecked && !isInstallWX) {
            showHintView(8)
            return
        }

        uploadImage()
    }

    /**
     * Built once and reused; the two missing-content checks only change its text.
     */
    private var backDialog: LollipopDialog? = null

    private fun buildBackDialog() {
        // The positive button saves the fields into the model and returns it with result 201 so
        // the earlier step can supply what is missing; other buttons trigger nothing here.
        backDialog = backDialog ?: LollipopDialog.Builder(this).setCancelable(false).setStyle(LollipopDialog.Style.STYLE_PROMPT).setDialogListener(object : LollipopDialog.LollipopDialogListener {
            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                    refreshModel()
                    setResult(201, Intent().putExtra(SendRedPacketStepTwoActivity.RESULT_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE, sendExtensionCacheModel))
                    finish()
                }
            }
        }).build()
    }

    /**
     * True when the package manager knows the package com.tencent.mm. getPackageInfo throws for an
     * unknown package, and the empty catch turns that into false.
     */
    private val isInstallWX: Boolean
        get() {
            var packageInfo: PackageInfo? = null
            try {
                packageInfo = TszApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mm", 0)
            } catch (e: Exception) {
            }

            return packageInfo != null
        }

    /**
     * Starts a send attempt. Photos given ids by an earlier failed or cancelled attempt are reset
     * to 0 and both id lists are cleared, so every attempt recomputes them. Photos still at 0 are
     * uploaded as files, while the rest keep their ids and go to oldImageIds. With nothing to
     * upload, the flow goes straight to the order request.
     */
    private fun uploadImage() {
        for (newImageId in newImageIds) {
            for (photo in sendExtensionCacheModel!!.uploadImages) {
                if (newImageId == photo.id) {
                    photo.id = 0
                    break
                }
            }
        }
        newImageIds.clear()
        oldImageIds.clear()

        val params = HashMap<String, String>()
        params.put("type", "13")
        val files = ArrayList<MultipartJSONObjectRequest.FileModel>()
        for (photo in sendExtensionCacheModel!!.uploadImages) {
            if (photo.id == 0) {
                files.add(MultipartJSONObjectRequest.FileModel("files", photo.path))
            } else {
                oldImageIds.add(photo.id)
            }
        }

        if (files.size != 0) {
            if (tszProgressPopupWindow == null) {
                tszProgressPopupWindow = TszProgressPopupWindow(this)
                tszProgressPopupWindow!!.isFocusable = false
            }
            tszProgressPopupWindow!!.show(R.string.pay_ing)
            addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, UPLOAD_IMAGE_REQUEST_CODE)
        } else {
            apprenticeGetOrderFromServer()
        }
    }

    /**
     * Builds the order request from the model, which sendRedPacket has already refreshed. payType
     * is 1 for WX and 3 for balance; door is 2 for group sends and 1 otherwise.
     */
    private fun apprenticeGetOrderFromServer() {
        if (tszProgressPopupWindow == null) {
            tszProgressPopupWindow = TszProgressPopupWindow(this)
            tszProgressPopupWindow!!.isFocusable = false
        }
        tszProgressPopupWindow!!.show(R.string.pay_ing)

        val params = HashMap<String, String>()

        params.put("userId", "" + TszApplication.getInstance().loginModel.id)
        params.put("verifyCode", "" + TszApplication.getInstance().loginModel.verifyCode)
        params.put("cityId", "" + TszApplication.getInstance().locationCityModel.id.toString())
        params.put("amount", sendExtensionCacheModel!!.redAmount.toString())
        params.put("count", sendExtensionCacheModel!!.redCount.toString())
        params.put("context", sendExtensionCacheModel!!.content)
        params.put("brandContent", sendExtensionCacheModel!!.brandContent)
        params.put("type", sendExtensionCacheModel!!.type.toString())
        params.put("redPoolId", sendExtensionCacheModel!!.redPoolId.toString())
        var extensionUrl = sendExtensionCacheModel!!.extensionUrl
        // An extension URL without an http or https scheme, checked case-insensitively, gets the
        // http scheme prepended; an empty value is sent as it is.
        if ("" != extensionUrl) {
            if (!extensionUrl!!.toLowerCase().startsWith("https://") && !extensionUrl.toLowerCase().startsWith("http://")) {
                extensionUrl = "http://" + extensionUrl
            }
        }
        params.put("extensionUrl", extensionUrl!!)
        if (wxPayCheckBox!!.isChecked) {
            params.put("payType", "1")
        } else {
            params.put("payType", "3")
        }

        // Ids are joined with commas and the trailing comma is cut off, so [12, 15] becomes 12,15.
        // Each key is sent only when its list is non-empty.
        if (newImageIds.size != 0) {
            val sb = StringBuilder("")
            for (uploadImageId in newImageIds) {
                sb.append(uploadImageId.toString() + ",")
            }
            params.put("picIds", sb.substring(0, sb.length - 1))
        }
        if (oldImageIds.size != 0) {
            val sb = StringBuilder("")
            for (uploadImageId in oldImageIds) {
                sb.append(uploadImageId.toString() + ",")
            }
            params.put("oldPicIds", sb.substring(0, sb.length - 1))
        }

        if (isSendToGroup) {
            params.put("door", "2")
        } else {
            params.put("door", "1")
        }

        addRequest(Url.APPRENTICE_GET_ORDER, params, APPRENTICE_GET_ORDER_REQUEST_CODE)
    }

    /**
     * Confirms a WX payment with the server. It is reached only from the ERR_OK callback, which is
     * why payType is fixed to 1. A missing orderId or redPoolId is sent as 0, qrFlag 1 is added
     * only when the model already has a pool id, and door is always 1 here, unlike in the
     * get-order call.
     */
    private fun apprenticeOrderReturn(orderId: Long?, redPoolId: Int?, orderVerifCode: String?) {
        if (tszProgressPopupWindow == null) {
            tszProgressPopupWindow = TszProgressPopupWindow(this)
            tszProgressPopupWindow!!.isFocusable = false
        }
        tszProgressPopupWindow!!.show(R.string.pay_progress_order_return_hint)

        val params = HashMap<String, String>()

        params.put("userId", "" + TszApplication.getInstance().loginModel.id)
        params.put("verifyCode", "" + TszApplication.getInstance().loginModel.verifyCode)
        params.put("amount", sendExtensionCacheModel!!.redAmount.toString())
        params.put("count", sendExtensionCacheModel!!.redCount.toString())
        params.put("payType", "1")//1微信支付；3余额支付；
        params.put("payOrderId", if (orderId == null) "0" else orderId.toString() + "")
        params.put("context", sendExtensionCacheModel!!.content)
        params.put("redPoolId", if (redPoolId == null) "0" else redPoolId.toString())
        params.put("orderVerifCode", orderVerifCode + "")
        params.put("brandContent", sendExtensionCacheModel!!.brandContent)
        var extensionUrl = sendExtensionCacheModel!!.extensionUrl
        if ("" != extensionUrl) {
            if (!extensionUrl!!.toLowerCase().startsWith("https://") && !extensionUrl.toLowerCase().startsWith("http://")) {
                extensionUrl = "http://" + extensionUrl
            }
        }
        params.put("extensionUrl", extensionUrl!!)

        if (sendExtensionCacheModel!!.redPoolId != 0) {
            params.put("qrFlag", "1")
        }

        params.put("door", "1")

        addRequest(Url.APPRENTICE_ORDER_RETURN, params, APPRENTICE_ORDER_RETURN_REQUEST_CODE)
    }

    private fun paymentSuccess(response: JSONObject) {
        // The popup is dismissed first because onBackButtonClicked refuses to leave while it
        // shows.
        tszProgressPopupWindow!!.dismiss()

        // A non-zero pool id in the model means this send topped up an existing pool: the screen
        // leaves through the back path with result 200, and the recharge-success broadcast goes
        // out. Otherwise step three opens with the server's values, and this screen stays until
        // the success receiver finishes it.
        if (sendExtensionCacheModel!!.redPoolId != 0) {
            Toast.makeText(this, R.string.recharge_success, Toast.LENGTH_SHORT).show()
            onBackButtonClicked(null)
            sendBroadcast(Intent(ACTION_RECHARGE_RED_PACKET_SUCCESS))
        } else {
            val data = response.optJSONObject("data")
            // If data is absent, every extra is null; if data is present but a key is missing, the
            // extra is 0, 0.0 or an empty string.
            val redPoolId = if (data == null) null else data.optInt("redPoolId", 0)
            val unitAmount = if (data == null) null else data.optInt("unitAmount", 0)
            val amount = if (data == null) null else data.optDouble("amount", 0.0)
            val count = if (data == null) null else data.optInt("count", 0)
            val brandContent = if (data == null) null else data.optString("brandContent")
            val content = if (data == null) null else data.optString("context")
            startActivity(Intent(this, SendRedPacketStepThreeActivity::class.java).putExtra(SendRedPacketStepThreeActivity.PARAM_UNIT_AMOUNT_INTEGER, unitAmount).putExtra(SendRedPacketStepThreeActivity.PARAM_RED_POOL_ID_INTEGER, redPoolId).putExtra(SendRedPacketStepThreeActivity.PARAM_BRAND_CONTENT_STRING, brandContent).putExtra(SendRedPacketStepThreeActivity.PARAM_COUNT_INTEGER, count).putExtra(SendRedPacketStepThreeActivity.PARAM_AMOUNT_DOUBLE, amount).putExtra(SendRedPacketStepThreeActivity.PARAM_CONTENT_STRING, content).putExtra(SendRedPacketStepThreeActivity.PARAM_GROUP_ID_INTEGER, sendExtensionCacheModel!!.groupId).putExtra(SendRedPacketStepThreeActivity.PARAM_USER_TYPE_INTEGER, sendExtensionCacheModel!!.type).putExtra(SendRedPacketStepThreeActivity.PARAM_IS_SEND_TO_GROUP_BOOLEAN, isSendToGroup).putExtra(SendRedPacketStepThreeActivity.PARAM_RED_GROUP_LOGO, sendExtensionCacheModel!!.redGroupLogo).putExtra(SendRedPacketStepThreeActivity.PARAM_PAY_TYPE_INTEGER, if (wxPayCheckBox!!.isChecked) 1 else 3).putExtra(SendRedPacketStepThreeActivity.PARAM_IS_AGENTSTORE_BOOLEAN, sendExtensionCacheModel!!.isAgentStore))
            // Passing 0 for both animations turns the transition off.
            overridePendingTransition(0, 0)
        }
    }

    /**
     * While the progress popup shows, leaving is refused with a message. Otherwise the fields are
     * saved and the model is returned with result 200.
     */
    override fun onBackButtonClicked(view: View?) {

        if (tszProgressPopupWindow?.isShowing ?: false) {
            Toast.makeText(this, R.string.send_red_packet_cancel_hint, Toast.LENGTH_SHORT).show()
        } else {
            refreshModel()
            setResult(200, Intent().putExtra(SendRedPacketStepTwoActivity.RESULT_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE, sendExtensionCacheModel))
            super.onBackButtonClicked(view)
        }

    }

    /**
     * Records the flag, shows the matching message and disables both send buttons until
     * hideHintView runs. Flags 1, 2 and 4 colour the count row and flags 3 and 4 colour the amount
     * row, so an average below the minimum marks both.
     */
    private fun showHintView(hintFlag: Int) {
        this.hintFlag = hintFlag

        val strId = when (hintFlag) {
            1 -> R.string.send_extension_hint1
            2 -> R.string.send_extension_hint6
            3 -> R.string.send_extension_hint2
            4 -> R.string.send_student_redpacket_hint2//最佳均额
            7 -> R.string.send_extension_hint5
            8 -> R.string.not_install_wx
            else -> 0
        }
        // minimumAmount is passed for every message; strings without a placeholder ignore the
        // extra argument.
        hintView?.text = getString(strId, sendExtensionCacheModel!!.minimumAmount)
        hintView?.visibility = View.VISIBLE
        hintView?.startAnimation(hintViewShowAnimation)
        sendRedPacketView!!.isClickable = false
        sendRedPacketViewMajia!!.isClickable = false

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

    /**
     * Resets every row colour, whichever hint was shown, and re-enables both send buttons.
     */
    private fun hideHintView() {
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

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Fires for both fields. It updates both placeholders and the pay total, then checks whether
     * the condition behind the showing hint now holds and hides the hint if so.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        redPacketCountHintView!!.visibility = if (redPacketCountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE
        redPacketAmountHintView!!.visibility = if (redPacketAmountEdit!!.text.toString().length == 0) View.VISIBLE else View.GONE
        calcAmount()

        when (hintFlag) {
            1 -> if ("" != redPacketCountEdit!!.text.toString()) {
                hideHintView()
            }
            2 -> {
                var count = redPacketCountEdit!!.text.toString()
                if ("" == count) {
                    count = "0"
                }
                if (Integer.valueOf(count) > 0) {
                    hideHintView()
                }
            }
            3 -> if ("" != redPacketAmountEdit!!.text.toString()) {
                hideHintView()
            }
            // Rechecks the average the same way sendRedPacket does. An empty count becomes 0, and
            // a double divided by 0 is Infinity, or NaN for 0 / 0. So clearing the count while an
            // amount is entered also hides the hint, whereas clearing both keeps it.
            4 -> {
                var count = redPacketCountEdit!!.text.toString()
                if ("" == count) {
                    count = "0"
                }
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("" == redPacketAmount) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith(".")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                if (redPacketAmount.toDouble() / Integer.valueOf(count) >= sendExtensionCacheModel!!.minimumAmount.toDouble()) {
                    hideHintView()
                }
            }
            7 -> {
                var redPacketAmount = redPacketAmountEdit!!.text.toString()
                if ("" == redPacketAmount) {
                    redPacketAmount = "0"
                }
                if (redPacketAmount.startsWith(".")) {
                    redPacketAmount = "0" + redPacketAmount
                }
                // Uses the same usable balance as sendRedPacket, so the hint disappears as soon as
                // the amount would pass that check.
                if (redPacketAmount.toDouble() <= if (isSendToGroup) sendExtensionCacheModel!!.accountBalance - sendExtensionCacheModel!!.rechargeAmount else sendExtensionCacheModel!!.accountBalance) {
                    hideHintView()
                }
            }
        }

    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * When a field gains focus, the cursor moves to the end of that field's text; only the count
     * and amount fields are handled.
     */
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (hasFocus) {
            if (R.id.redpacket_et_count == v?.id) {
                redPacketCountEdit?.setSelection(redPacketCountEdit?.text?.length ?: 0)
            } else if (R.id.redpacket_et_amount == v?.id) {
                redPacketAmountEdit?.setSelection(redPacketAmountEdit?.text?.length ?: 0)
            }
        }
    }

    /**
     * Pairs with the registerReceiver call made from onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    companion object {
        /**
         * Broadcast by paymentSuccess after a top-up of an existing pool.
         */
        val ACTION_RECHARGE_RED_PACKET_SUCCESS = "com.quatanor.tsz.action/rechargeRedPacketSuccess"

        /**
         * The input extra and the result extra use the same key, so the model goes in and comes
         * back under one name.
         */
        val PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE = "sendExtensionCacheModel"

        val RESULT_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE = "sendExtensionCacheModel"
        val PARAM_IS_SEND_TO_GROUP_BOOLEAN = "isSendToGroup"
    }
}
