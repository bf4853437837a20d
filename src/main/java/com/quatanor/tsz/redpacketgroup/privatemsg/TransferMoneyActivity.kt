/*
 * Sends money from this screen to another user, to a group, from a group to a group, or into the
 * user's personal wallet, with the flow picked from intent extras. checkIntent copies the extras
 * into fields, then onCreate builds the page with initView, which binds the send button to one of
 * four transfer methods by transferType, and calls getPrivateInitAmountFromServer to load balances
 * and the password and blacklist flags. Balances are held in cents and divided by 100 for display
 * and for comparison with the typed amount. The user-to-user path checks the account, the amount
 * and the balance, then asks for the payment password before posting; the group paths post the
 * amount straight away. A successful transfer broadcasts ACTION_TRANSFER_MONEY_SUCCESS, or shows a
 * hint dialog, before the activity closes.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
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
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity
import com.quatanor.tsz.redpacketgroup.ComplaintsDialog
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.util.MoneyInputFilter
import com.quatanor.tsz.util.TextFormat

import java.util.HashMap

import org.json.JSONObject

class TransferMoneyActivity : BaseActivity(), View.OnClickListener {

    /**
     * Shows the balance of the source that pays; in group-funded modes initView fills it from
     * groupAccountBalance instead of the server value.
     */
    private var accountBalanceView: TextView? = null
    private var tszCardView: TextView? = null
    /**
     * Upper limit line under the amount field; only the group and wallet modes make it visible.
     */
    private var maxTransferAmount: TextView? = null
    /**
     * Amount typed as a decimal string such as "12.5"; every transfer method reads it again from
     * here rather than keeping its own copy.
     */
    private var amountView: EditText? = null
    internal var contentView: EditText? = null
    /**
     * Non-cancelable loading dialog shared by the balance fetch and the payment requests, so every
     * response branch must dismiss it.
     */
    internal var progress: TszLoadingDialog? = null

    private var balanceLayoutView: RelativeLayout? = null
    private var tszCardLayoutView: RelativeLayout? = null

    private var balanceCheckBox: CheckBox? = null
    private var tszCardCheckBox: CheckBox? = null

    private var imm: InputMethodManager? = null
    /**
     * Receiving user's id, sent as "acceptId" in the user-to-user transfer.
     */
    internal var acceptId: Long = 0
    /**
     * Source group id; checkIntent accepts the launch only when it is above zero, and every
     * request sends it as "groupId".
     */
    internal var groupId: Int = 0
    private var transferType: Int = 0//1.转入自己的群 2.转入个人钱包 3、4.群转群 其他.转给用户

    private var acceptThumb = ""
    private var acceptNickName = ""
    /**
     * Filled from "userResidue" in the server reply; divided by 100.0, not 100, so cents survive,
     * e.g. 2505 gives 25.05.
     */
    private var accountBalance: Int = 0//个人余额 单位分
    /**
     * Kept as a Double, so dividing by 100 gives a fractional result here too, e.g. 1250.0 gives
     * 12.5.
     */
    private var tszCardAmount: Double = 0.toDouble()//天天赚卡余额 单位分

    private var minAmount: Int = 0
    /**
     * True when the server reports a nonzero "isSecurityPwd"; while false, transferMoney sends the
     * user off to set a password instead of paying.
     */
    private var isSecurityPwd: Boolean = false
    /**
     * True when the server reports a nonzero "isBlackList"; transferMoney then only shows the
     * complaints dialog.
     */
    private var isBlackList: Boolean = false

    /**
     * Target group for transferGroupToGroup, sent as "toGroupId".
     */
    private var toGroupId: Int = 0
    /**
     * Passed through unchanged as the "isGroup" parameter of the user-to-user transfer.
     */
    internal var isGroup: Int = 0
    /**
     * Group balance in cents supplied by the caller; only used when one of the two group-funded
     * flags below is set.
     */
    private var groupAccountBalance: Int = 0
    /**
     * With transferType 2, makes the group balance the paying source: initView shows it, and the
     * success hint and broadcast subtract from it.
     */
    private var isGroupToPersonalWallet = false
    /**
     * Same role as isGroupToPersonalWallet, but for transferType 4.
     */
    private var isGroupToGroup = false


    /**
     * initView reads transferType, acceptThumb, acceptNickName and the group flags, which only
     * checkIntent sets, so those fields must be filled before this runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.transfer_accounts)
        setContentView(R.layout.activity_transfer_money)

        // Input method service looked up once and kept in imm.
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        initView()
        // Fetched after initView because the response writes into the views that initView looks
        // up.
        getPrivateInitAmountFromServer()
    }

    /**
     * Reloads the same balance and flag data as onCreate, so the page shows figures for the
     * account that has just logged in.
     */
    override fun onUserLogin() {
        getPrivateInitAmountFromServer()
    }

    /**
     * Looks up the views, makes the balance row and the card row act as a pair of payment choices,
     * and sets visibility per transferType: 1 goes to transferToOwnGroup, 2 to
     * transferPersonalWallet, 3 and 4 to transferGroupToGroup, and any other value to
     * transferMoney with the payment-method rows shown.
     */
    private fun initView() {
        tszCardLayoutView = findViewById<RelativeLayout>(R.id.tsz_card_layout)
        // Row and checkbox both get this activity as listener, so a tap on either one lands in
        // onClick.
        tszCardLayoutView!!.setOnClickListener(this)

        balanceLayoutView = findViewById<RelativeLayout>(R.id.account_balance_layout)
        balanceLayoutView!!.setOnClickListener(this)

        tszCardCheckBox = findViewById<CheckBox>(R.id.tsz_card_checkbox)
        tszCardCheckBox!!.setOnClickListener(this)

        balanceCheckBox = findViewById<CheckBox>(R.id.account_balance_checkbox)
        balanceCheckBox!!.setOnClickListener(this)

        // Gives initial focus to the request_focus view rather than to an input field.
        findViewById<View>(R.id.request_focus).requestFocus()

        progress = TszLoadingDialog.Builder(this).setCancelable(false).build()

        val thumbView = findViewById<ImageView>(R.id.thumb)
        // acceptThumb may be empty here only if checkIntent rejected the launch, since it requires
        // a non-empty thumb.
        MediaUtil.displayImage(acceptThumb, thumbView)
        val nickNameView = findViewById<TextView>(R.id.nick_name)
        // For wallet transfers the receiver is the user's own wallet, so a fixed label replaces
        // the nickname.
        if (transferType == 2) {
            nickNameView.text = getString(R.string.my_personal_wallet)
        } else {
            nickNameView.text = acceptNickName
        }
        amountView = findViewById<EditText>(R.id.transfer_amount)
        // Caps the amount at 7 characters, e.g. "9999.99", before MoneyInputFilter is applied.
        amountView!!.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(7), MoneyInputFilter())
        contentView = findViewById<EditText>(R.id.transfer_content)
        accountBalanceView = findViewById<TextView>(R.id.account_balance)
        tszCardView = findViewById<TextView>(R.id.tsz_card_balance)
        maxTransferAmount = findViewById<TextView>(R.id.max_transfer_amount)

        // Type 1 pays from the personal balance into the user's own group, so the payment-method
        // rows are hidden.
        if (transferType == 1) {
            findViewById<View>(R.id.select_pay_method_hint).visibility = View.GONE
            findViewById<View>(R.id.account_balance_layout).visibility = View.GONE
            findViewById<View>(R.id.tsz_card_layout).visibility = View.GONE
            maxTransferAmount!!.visibility = View.VISIBLE
            findViewById<View>(R.id.transfer_money).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transferToOwnGroup()
                }
            })
        } else if (transferType == 2) {
            // Group-funded wallet transfer: the balance line is relabelled and filled from
            // groupAccountBalance, and the max line uses it too, e.g. 5000 cents shows 50.00.
            if (isGroupToPersonalWallet) {
                val accountBalanceTitleView = findViewById<TextView>(R.id.account_balance_title)
                accountBalanceTitleView.text = getString(R.string.group_account_pay)
                accountBalanceView!!.text = getString(R.string.balance_, TextFormat.formatMoney(groupAccountBalance / 100.0))
                findViewById<View>(R.id.select_pay_method_hint).visibility = View.GONE
                findViewById<View>(R.id.account_balance_layout).visibility = View.GONE
                maxTransferAmount!!.visibility = View.VISIBLE
                tszCardLayoutView!!.visibility = View.GONE

                maxTransferAmount!!.text = getString(R.string.max_transfer_money, TextFormat.formatMoney(groupAccountBalance / 100.0))
            } else {
                // Wallet transfer from the personal balance; the max line is filled later by
                // getPrivateInitAmountFromServer.
                findViewById<View>(R.id.select_pay_method_hint).visibility = View.GONE
                findViewById<View>(R.id.account_balance_layout).visibility = View.GONE
                maxTransferAmount!!.visibility = View.VISIBLE
            }
            findViewById<View>(R.id.transfer_money).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transferPersonalWallet()
                }
            })
        } else if (transferType == 3) {
            findViewById<View>(R.id.select_pay_method_hint).visibility = View.GONE
            findViewById<View>(R.id.account_balance_layout).visibility = View.GONE
            maxTransferAmount!!.visibility = View.VISIBLE
            findViewById<View>(R.id.transfer_money).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transferGroupToGroup()
                }
            })
        } else if (transferType == 4) {

            // Group-funded group transfer, set up like the group-funded wallet case above.
            if (isGroupToGroup) {
                val accountBalanceTitleView = findViewById<TextView>(R.id.account_balance_title)
                accountBalanceTitleView.text = getString(R.string.group_account_pay)
                accountBalanceView!!.text = getString(R.string.balance_, TextFormat.formatMoney(groupAccountBalance / 100.0))
                findViewById<View>(R.id.select_pay_method_hint).visibility = View.GONE
                findViewById<View>(R.id.account_balance_layout).visibility = View.GONE
                maxTransferAmount!!.visibility = View.VISIBLE
                tszCardLayoutView!!.visibility = View.GONE

                maxTransferAmount!!.text = getString(R.string.max_transfer_money, TextFormat.formatMoney(groupAccountBalance / 100.0))
            } else {
                // Without isGroupToGroup, type 4 shows the payment-method hint and balance row and
                // hides the max line.
                findViewById<View>(R.id.select_pay_method_hint).visibility = View.VISIBLE
                findViewById<View>(R.id.account_balance_layout).visibility = View.VISIBLE
                maxTransferAmount!!.visibility = View.GONE
            }
            findViewById<View>(R.id.transfer_money).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transferGroupToGroup()
                }
            })
        } else {
            // Default user-to-user mode: the payer chooses between balance and card, so the
            // selection rows show and no max line is given.
            maxTransferAmount!!.visibility = View.GONE
            findViewById<View>(R.id.select_pay_method_hint).visibility = View.VISIBLE
            findViewById<View>(R.id.account_balance_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.transfer_money).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    transferMoney()
                }
            })
        }
    }

    /**
     * Validates the amount and posts a group-to-group transfer with groupId, amount and toGroupId.
     * No password dialog or balance comparison runs before sending.
     */
    private fun transferGroupToGroup() {
        val amount = amountView!!.text.toString()
        // An empty field is caught before parseDouble, which would throw on "".
        if ("" == amount) {
            Toast.makeText(this, R.string.tranfer_money_not_null, Toast.LENGTH_SHORT).show()
        } else if (java.lang.Double.parseDouble(amount) <= 0) {
            Toast.makeText(this, R.string.tranfer_money_not_null2, Toast.LENGTH_SHORT).show()
        } else {
            val params = HashMap<String, String>()
            params.put("groupId", groupId.toString())
            params.put("amount", amountView!!.text.toString())
            params.put("toGroupId", toGroupId.toString() + "")
            addRequest(Url.PAY_GROUP_TRANSFER_GROUP, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        val intent = Intent(ACTION_TRANSFER_MONEY_SUCCESS)
                        // With isGroupToGroup the broadcast carries the new group balance in
                        // cents, e.g. 5000 cents minus "12.5" gives (50.0 - 12.5) * 100 = 3750.
                        if (isGroupToGroup) {
                            intent.putExtra("groupBalance", Math.round((groupAccountBalance / 100.0 - amountView!!.text.toString().toDouble()) * 100).toInt())
                        }
                        // The hint dialog finishes the activity when its button is tapped, so the
                        // broadcast goes out while the page is still open.
                        showTransferSuccessHint()
                        sendBroadcast(intent)
                    }
                }
            })
        }
    }

    /**
     * Posts a transfer into the personal wallet with groupId and amount, using the same validation
     * as transferGroupToGroup.
     */
    private fun transferPersonalWallet() {
        val amount = amountView!!.text.toString()
        if ("" == amount) {
            Toast.makeText(this, R.string.tranfer_money_not_null, Toast.LENGTH_SHORT).show()
        } else if (java.lang.Double.parseDouble(amount) <= 0) {
            Toast.makeText(this, R.string.tranfer_money_not_null2, Toast.LENGTH_SHORT).show()
        } else {
            val params = HashMap<String, String>()
            params.put("groupId", groupId.toString())
            params.put("amount", amountView!!.text.toString())
            addRequest(Url.PAY_GROUP_TRANSFER_ACCOUNT, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        val intent = Intent(ACTION_TRANSFER_MONEY_SUCCESS)
                        // The remaining group balance is attached only when money came from the
                        // group; otherwise the broadcast has no extras.
                        if (isGroupToPersonalWallet) {
                            intent.putExtra("groupBalance", Math.round((groupAccountBalance / 100.0 - amountView!!.text.toString().toDouble()) * 100).toInt())
                        }
                        showTransferSuccessHint()
                        sendBroadcast(intent)
                    }
                }
            })
        }
    }

    /**
     * Posts a transfer from the user's account into the group, adding the logged-in user's id.
     * Unlike the other group paths, success sends no broadcast.
     */
    private fun transferToOwnGroup() {
        val amount = amountView!!.text.toString()
        if ("" == amount) {
            Toast.makeText(this, R.string.tranfer_money_not_null, Toast.LENGTH_SHORT).show()
        } else if (java.lang.Double.parseDouble(amount) <= 0) {
            Toast.makeText(this, R.string.tranfer_money_not_null2, Toast.LENGTH_SHORT).show()
        } else {
            val params = HashMap<String, String>()
            // Needs a logged-in model; checkIntent only starts the login screen and does not stop
            // the flow.
            params.put("userId", TszApplication.getInstance().loginModel.id)
            params.put("groupId", groupId.toString())
            params.put("amount", amountView!!.text.toString())
            addRequest(Url.PAY_ACCOUNT_TRANSFER_GROUP, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        showTransferSuccessHint()
                    }
                }
            })
        }
    }

    /**
     * Builds the success dialog. The message shows the amount sent and the balance left in the
     * source that paid, picked by transferType and the group flags.
     */
    private fun showTransferSuccessHint() {
        val inflater = LayoutInflater.from(this)
        val dialogLayout = inflater.inflate(R.layout.chat_appreciates_enough_layout, null) as RelativeLayout
        val hintView = dialogLayout.findViewById<TextView>(R.id.hint)
        // Wallet transfers use a message without a receiver name; the balance left comes from the
        // group or the personal balance, e.g. 2500 cents minus "10" shows 15.00.
        if (transferType == 2) {
            if (isGroupToPersonalWallet) {
                hintView.text = getString(R.string.transfer_money_person_wallet_success,
                        TextFormat.formatMoney(java.lang.Double.parseDouble(amountView!!.text.toString())),
                        TextFormat.formatMoney(groupAccountBalance / 100.0 - java.lang.Double.parseDouble(amountView!!.text.toString())))
            } else {
                hintView.text = getString(R.string.transfer_money_person_wallet_success,
                        TextFormat.formatMoney(java.lang.Double.parseDouble(amountView!!.text.toString())),
                        TextFormat.formatMoney(accountBalance / 100.0 - java.lang.Double.parseDouble(amountView!!.text.toString())))
            }
        } else if (transferType == 4) {
            if (isGroupToGroup) {
                hintView.text = getString(R.string.transfer_money_success,
                        TextFormat.formatMoney(java.lang.Double.parseDouble(amountView!!.text.toString())),
                        acceptNickName,
                        TextFormat.formatMoney(groupAccountBalance / 100.0 - java.lang.Double.parseDouble(amountView!!.text.toString())))
            } else {
                hintView.text = getString(R.string.transfer_money_success,
                        TextFormat.formatMoney(java.lang.Double.parseDouble(amountView!!.text.toString())),
                        acceptNickName,
                        TextFormat.formatMoney(accountBalance / 100.0 - java.lang.Double.parseDouble(amountView!!.text.toString())))
            }
        } else {
            hintView.text = getString(R.string.transfer_money_success,
                    TextFormat.formatMoney(java.lang.Double.parseDouble(amountView!!.text.toString())),
                    acceptNickName,
                    TextFormat.formatMoney(accountBalance / 100.0 - java.lang.Double.parseDouble(amountView!!.text.toString())))
        }
        val dialog = AlertDialog.Builder(this).create()
        // Shown before the width and content are set because the window attributes and content
        // view are applied to the live window here.
        dialog.show()
        // Outside taps cannot close it, but the Back key still can, and then the activity stays
        // open.
        dialog.setCanceledOnTouchOutside(false)
        val windowManager = windowManager
        val display = windowManager.defaultDisplay
        val lp = dialog.window!!.attributes
        // Dialog width is 80% of the screen, e.g. 1080 px gives 864 px.
        lp.width = (display.width * 0.8).toInt() //设置宽度
        dialog.window!!.attributes = lp
        // Replaces the AlertDialog's own content with the inflated hint layout.
        dialog.window!!.setContentView(dialogLayout)
        dialogLayout.findViewById<View>(R.id.i_know).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                // Closing the activity only here means the page stays until the user acknowledges
                // the hint.
                this@TransferMoneyActivity.finish()
            }
        })
    }

    /**
     * Shows the loading dialog and requests the personal balance, card balance, minimum amount and
     * the password and blacklist flags. A failed reply closes the activity, because no transfer
     * can be checked without these values.
     */
    private fun getPrivateInitAmountFromServer() {
        progress!!.setHint(getString(R.string.please_wait))
        progress!!.show()
        addRequest(Url.GET_SEND_PRIVATE_REDPACKET_INFO, null, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // A missing "data" object falls back to an empty one, so every field below
                    // takes its zero default.
                    val data = response.optJSONObject("data") ?: JSONObject()
                    accountBalance = data.optInt("userResidue", 0)
                    tszCardAmount = data.optDouble("tszCardAmount", 0.0)
                    minAmount = data.optInt("minAmount", 0)
                    isSecurityPwd = data.optInt("isSecurityPwd", 0) != 0
                    isBlackList = data.optInt("isBlackList", 0) != 0

                    // Group-funded modes keep the group balance that initView wrote, so the
                    // personal balance does not overwrite it.
                    if (!isGroupToPersonalWallet && !isGroupToGroup) {
                        accountBalanceView!!.text = getString(R.string.balance_, TextFormat.formatMoney(accountBalance / 100.0))
                        // The formatted balance is parsed back to a Double before it goes into the
                        // max-amount string.
                        maxTransferAmount!!.text = getString(R.string.max_transfer_money, TextFormat
                                .formatMoney(accountBalance / 100.0).toDouble()
                        )
                    }
                    tszCardView!!.text = getString(R.string.balance_, TextFormat.formatMoney(tszCardAmount / 100))

                    progress!!.dismiss()
                } else {
                    progress!!.dismiss()
                    finish()
                }
            }
        })
    }

    /**
     * Keeps the two payment choices mutually exclusive. A tapped checkbox has already toggled
     * itself before this runs, so it is forced back on, and tapping a checked box leaves it
     * checked.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.account_balance_layout -> {
                balanceCheckBox!!.isChecked = true
                tszCardCheckBox!!.isChecked = false
            }
            R.id.account_balance_checkbox -> {
                balanceCheckBox!!.isChecked = true
                tszCardCheckBox!!.isChecked = false
            }
            R.id.tsz_card_layout -> {
                balanceCheckBox!!.isChecked = false
                tszCardCheckBox!!.isChecked = true
            }
            R.id.tsz_card_checkbox -> {
                balanceCheckBox!!.isChecked = false
                tszCardCheckBox!!.isChecked = true
            }
        }
    }

    /**
     * User-to-user transfer. It shows the complaints dialog for blacklisted users and asks users
     * without a payment password to set one, then validates the amount against the chosen source,
     * asks for the password and posts the transfer. It is also called again for retries.
     */
    internal fun transferMoney() {
        if (isBlackList) {
            ComplaintsDialog(this).show()
        } else if (!isSecurityPwd) {
            LollipopDialog.Builder(this)
                    .setCancelable(false)
                    .setContent(R.string.your_not_set_payment_password)
                    .setPositiveButtonText(R.string.go_to_set)
                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                            if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                // The result is handled in onActivityResult, which reloads the
                                // flags so isSecurityPwd reflects the new password.
                                startActivityForResult(
                                        Intent(this@TransferMoneyActivity, PaymentAndWithdrawalPwdActivity::class.java)
                                                .putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true),
                                        SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                            }
                        }
                    }).build().show()
        } else {
            // A lone "." counts as 0.
            val amount = amountView!!.text.toString().let { if (it.startsWith(".")) "0$it" else it }
            if ("" == amount) {
                Toast.makeText(this, R.string.tranfer_money_not_null, Toast.LENGTH_SHORT).show()
            } else if (java.lang.Double.parseDouble(amount) <= 0) {
                Toast.makeText(this, R.string.tranfer_money_not_null2, Toast.LENGTH_SHORT).show()
            } else {
                // When the card box is not checked the balance branch runs, so the personal
                // balance is the default source.
                if (tszCardCheckBox!!.isChecked) {
                    // Compared in the same unit as the typed amount, e.g. "30" against 2500 cents
                    // gives 30 > 25.0, and the lack-of-balance hint shows.
                    if (amountView!!.text.toString().toDouble() > tszCardAmount / 100) {
                        Toast.makeText(this, resources.getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show()

                    } else {
                        // The receiver's nickname goes into the prompt through formatNickName with
                        // a limit of 8.
                        PaymentPwdVerifyDialog(this, getString(R.string.transfer_amount_pwd_input_hint, TextFormat.formatNickName(acceptNickName, 8)), amount.toDouble(), tszCardAmount / 100, PaymentPwdVerifyDialog.PayType.TYPE_TSZ_CARD).setOnInputSuccessListener(object : PaymentPwdVerifyDialog.OnInputSuccessListener {
                            override fun onInputSuccess(payType: PaymentPwdVerifyDialog.PayType, password: String) {
                                progress!!.setHint(getString(R.string.payment_ing))
                                progress!!.show()
                                val params = HashMap<String, String>()
                                params.put("userId", TszApplication.getInstance().loginModel.id)
                                // Pay type "5" marks card payment; the balance branch sends "3".
                                params.put("payType", "5")
                                // Sends the amount string captured at validation, not the field as
                                // it is now.
                                params.put("amount", amount)
                                params.put("acceptId", acceptId.toString())
                                params.put("groupId", groupId.toString())

                                // Content is sent only when it has non-space text, but it is sent
                                // untrimmed.
                                if ("" != contentView!!.text.toString().trim()) {
                                    params.put("content", contentView!!.text.toString())
                                }
                                params.put("payPwd", password)
                                params.put("isGroup", "" + isGroup)

                                addRequest(Url.SAVE_USER_PRIVATE_TRANSFER, params, 0, object : RequestQueue.OnResponseListener {
                                    override fun onResponse(response: JSONObject, requestCode: Int) {
                                        if (response.optBoolean("success", false)) {
                                            val data = response.optJSONObject("data") ?: JSONObject()
                                            val code = data.optInt("code", 0)
                                            // Code 0 is success: toast, broadcast, then finish.
                                            if (code == 0) {
                                                Toast.makeText(this@TransferMoneyActivity, R.string.tansfer_money_success, Toast.LENGTH_SHORT).show()
                                                sendBroadcast(Intent(ACTION_TRANSFER_MONEY_SUCCESS))
                                                progress!!.dismiss()
                                                finish()
                                            } else if (code == 4) {
                                                progress!!.dismiss()
                                                Toast.makeText(this@TransferMoneyActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                                                transferMoney()
                                            } else {
                                                // Any other code offers a password reset, which
                                                // reloads the flags on return, or a retry that runs
                                                // transferMoney again.
                                                progress!!.dismiss()
                                                LollipopDialog.Builder(this@TransferMoneyActivity)
                                                        .setCancelable(false)
                                                        .setContent(data.optString("msg", ""))
                                                        .setPositiveButtonText(R.string.forget_pwdd)
                                                        .setNegativeButtonText(R.string.retry)
                                                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                                                if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                                    startActivityForResult(Intent(this@TransferMoneyActivity, PaymentAndWithdrawalPwdActivity::class.java).putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                                                } else {
                                                                    transferMoney()
                                                                }
                                                            }
                                                        }).build().show()
                                            }
                                        } else {
                                            // A failed request only closes the loading dialog; the
                                            // page stays open for another attempt.
                                            progress!!.dismiss()
                                        }
                                    }
                                })
                            }
                        }
                        ).show()
                    }
                } else {
                    // Balance check in cents turned to a decimal, e.g. 2505 gives 25.05, so
                    // "25.06" is refused.
                    if (amountView!!.text.toString().toDouble() > accountBalance / 100.0) {
                        Toast.makeText(this, resources.getString(R.string.lackofbalance2), Toast.LENGTH_SHORT).show()
                    } else {
                        PaymentPwdVerifyDialog(this, getString(R.string.transfer_amount_pwd_input_hint, TextFormat.formatNickName(acceptNickName, 8)), amount.toDouble(), accountBalance / 100.0, PaymentPwdVerifyDialog.PayType.TYPE_ACCOUNT_BALANCE).setOnInputSuccessListener(object : PaymentPwdVerifyDialog.OnInputSuccessListener {
                            override fun onInputSuccess(payType: PaymentPwdVerifyDialog.PayType, password: String) {
                                progress!!.setHint(getString(R.string.payment_ing))
                                progress!!.show()
                                val params = HashMap<String, String>()
                                params.put("userId", TszApplication.getInstance().loginModel.id)
                                params.put("payType", "3")
                                params.put("amount", amount)
                                params.put("acceptId", acceptId.toString())
                                params.put("groupId", groupId.toString())

                                if ("" != contentView!!.text.toString().trim()) {
                                    params.put("content", contentView!!.text.toString())
                                }
                                params.put("payPwd", password)
                                params.put("isGroup", "" + isGroup)

                                addRequest(Url.SAVE_USER_PRIVATE_TRANSFER, params, 0, object : RequestQueue.OnResponseListener {
                                    override fun onResponse(response: JSONObject, requestCode: Int) {
                                        if (response.optBoolean("success", false)) {
                                            val data = response.optJSONObject("data") ?: JSONObject()
                                            val code = data.optInt("code", 0)
                                            if (code == 0) {
                                                Toast.makeText(this@TransferMoneyActivity, R.string.tansfer_money_success, Toast.LENGTH_SHORT).show()
                                                sendBroadcast(Intent(ACTION_TRANSFER_MONEY_SUCCESS))
                                                progress!!.dismiss()
                                                finish()
                                            } else if (code == 4) {
                                                progress!!.dismiss()
                                                Toast.makeText(this@TransferMoneyActivity, data.optString("msg", ""), Toast.LENGTH_SHORT).show()
                                                transferMoney()
                                            } else {
                                                progress!!.dismiss()
                                                LollipopDialog.Builder(this@TransferMoneyActivity)
                                                        .setCancelable(false)
                                                        .setContent(data.optString("msg", ""))
                                                        .setPositiveButtonText(R.string.forget_pwdd)
                                                        .setNegativeButtonText(R.string.retry)
                                                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                                                if (buttonId === LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                                    startActivityForResult(Intent(this@TransferMoneyActivity, PaymentAndWithdrawalPwdActivity::class.java).putExtra(PaymentAndWithdrawalPwdActivity.PARAM_IS_FORGET_PASSWORD_BOOLEAN, true), SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE)
                                                                } else {
                                                                    transferMoney()
                                                                }
                                                            }
                                                        }).build().show()
                                            }
                                        } else {
                                            progress!!.dismiss()
                                        }
                                    }
                                })
                            }
                        }
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Only the password-setting request code triggers a reload; other results are passed to the
     * superclass alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE) {
            getPrivateInitAmountFromServer()
        }
    }

    /**
     * Copies the launch extras into fields before the page is built and accepts the launch only
     * when groupId is positive and the thumb and nickname are both non-empty. Absent strings
     * become "", so a missing thumb or name makes it return false.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            // The login screen is started, but reading the extras goes on either way.
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        acceptId = intent.getLongExtra(PARAM_ACCEPT_ID_LONG, 0)
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        transferType = intent.getIntExtra(PARAM_TRANSFER_TYPE_INT, 0)
        acceptThumb = intent.getStringExtra(PARAM_ACCEPT_THUMB_STRING) ?: ""
        acceptNickName = intent.getStringExtra(PARAM_ACCEPT_NICK_NAME_STRING) ?: ""
        toGroupId = intent.getIntExtra(PARAM_TO_TROUP_ID, 0)
        isGroup = intent.getIntExtra(PARAM_IS_GROUP, 0)
        isGroupToPersonalWallet = intent.getBooleanExtra(PARAM_IS_GROUP_TO_PERSONAL_WALLET, false)
        groupAccountBalance = intent.getIntExtra(PARAM_GROUP_ACCOUNT_BALANCE, 0)
        isGroupToGroup = intent.getBooleanExtra(PARAM_IS_GROUP_TO_GROUP, false)
        return groupId > 0 && "" != acceptThumb && "" != acceptNickName
    }

    companion object {
        /**
         * Extra keys callers use to start this activity; each one matches a read in checkIntent.
         */
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_ACCEPT_ID_LONG = "acceptId"
        const val PARAM_TRANSFER_TYPE_INT = "transferType"
        const val PARAM_ACCEPT_THUMB_STRING = "acceptThumb"
        const val PARAM_ACCEPT_NICK_NAME_STRING = "acceptNickName"
        const val PARAM_TO_TROUP_ID = "toGroupId"
        const val PARAM_IS_GROUP = "isGroup"
        const val PARAM_GROUP_ACCOUNT_BALANCE = "groupAccountBalance"
        const val PARAM_IS_GROUP_TO_PERSONAL_WALLET = "isGroupToPersonalWallet"
        const val PARAM_IS_GROUP_TO_GROUP = "isGroupToGroup"

        /**
         * Request code for the payment-password screen; onActivityResult matches on it to reload
         * the flags.
         */
        internal const val SET_PAYMENT_AND_WITHDRAWAL_PWD_REQUEST_CODE = 1
        /**
         * Broadcast action sent after a successful transfer; the group-funded paths add a
         * "groupBalance" extra in cents.
         */
        const val ACTION_TRANSFER_MONEY_SUCCESS = "com.quatanor.tsz.action.ActionTransferMonetySuccess"
        const val ACTION_PERSONAL_TRANSFER_MONEY_SUCCESS = "com.quatanor.tsz.action.ActionPersonalTransferMonetySuccess"
    }
}
