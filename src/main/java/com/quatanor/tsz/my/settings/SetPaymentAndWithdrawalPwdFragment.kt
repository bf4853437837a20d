/*
 * Lets the user set a six-digit payment and withdrawal password, entered twice and confirmed with
 * a four-digit SMS code sent to their phone. Every input change ends in enableOrDisableOkView,
 * which turns the OK button on only when both passwords, the phone number and the code are
 * complete. Tapping the get-code button asks the server for an SMS and, on success, starts a
 * 60-second countdown run by a Handler, while a broadcast receiver reads incoming SMS and fills in
 * the code. Tapping OK sends the password, and a nonzero server code offers an account merge that
 * then sends the password again. The receiver and pending countdown messages are released in
 * onDestroy.
 */
package com.quatanor.tsz.my.settings

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.telephony.SmsMessage
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.view.PassWordInputView

import java.util.HashMap
import java.util.regex.Pattern

import org.json.JSONObject

class SetPaymentAndWithdrawalPwdFragment : Fragment(), View.OnFocusChangeListener, PassWordInputView.OnInputChangeTextListener, PassWordInputView.OnInputSuccessListener, TextWatcher, View.OnClickListener {
    private lateinit var thisView: View
    private lateinit var pwdInputView1: PassWordInputView
    private lateinit var pwdInputView2: PassWordInputView
    private lateinit var phoneNumberView: EditText
    private lateinit var mobileCodeView: EditText
    private lateinit var getMobileCodeView: TextView
    private lateinit var okView: View

    private lateinit var imm: InputMethodManager
    /**
     * Matches an 11-digit string starting with 1 whose second digit is 3, 4, 5, 7 or 8, e.g.
     * 13812345678 passes and 12812345678 fails; matches() requires the whole text to fit.
     */
    private val phoneNumberPattern = Pattern.compile("^[1]([3]|[4]|[5]|[7]|[8])[0-9]{9}")
    /**
     * True from countdown start until its end message, so onTextChanged does not re-enable the
     * get-code button mid-countdown.
     */
    private var isWaitingMobileCode = false
    /**
     * Created on the first countdown and reused for later ones, so pending messages can be cleared
     * before restarting.
     */
    private var waitMobileCodeHandler:Handler? = null

    private lateinit var smsReceiver: BroadcastReceiver

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If no inflater is given, an empty View is used instead of the layout.
        thisView = inflater?.inflate(R.layout.fragment_set_payment_and_withdrawal_pwd, container, false) ?: View(context)

        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        // initView must run before the phone number is filled in, so the TextWatcher it adds sees
        // that setText and can enable the get-code button for a valid number.
        initView()
        registerReceiver()

        // A known phone number is shown locked and grey; onInputSuccess later checks isEnabled to
        // skip this field.
        if ("" != TszApplication.getInstance().loginModel.phoneNumber) {
            phoneNumberView.setText(TszApplication.getInstance().loginModel.phoneNumber)
            phoneNumberView.isEnabled = false
            phoneNumberView.isFocusable = false
            phoneNumberView.setTextColor(ContextCompat.getColor(activity!!, R.color.color_light_grey))
        }

        return thisView
    }

    private fun initView() {
        pwdInputView1 = thisView.findViewById<PassWordInputView>(R.id.pwd_input_1)
        pwdInputView1.setOnFocusChangeListener(this)
        pwdInputView1.setOnInputSuccessListener(this)
        pwdInputView1.setOnChangeTextListener(this)

        pwdInputView2 = thisView.findViewById<PassWordInputView>(R.id.pwd_input_2)
        pwdInputView2.setOnFocusChangeListener(this)
        pwdInputView2.setOnInputSuccessListener(this)
        pwdInputView2.setOnChangeTextListener(this)

        phoneNumberView = thisView.findViewById<EditText>(R.id.phone_number)
        phoneNumberView.setOnFocusChangeListener(this)
        phoneNumberView.addTextChangedListener(this)

        mobileCodeView = thisView.findViewById<EditText>(R.id.mobile_code)
        mobileCodeView.setOnFocusChangeListener(this)
        mobileCodeView.addTextChangedListener(this)

        getMobileCodeView = thisView.findViewById<TextView>(R.id.get_mobile_code)
        getMobileCodeView.setOnClickListener(this)

        okView = thisView.findViewById(R.id.ok)
        okView.setOnClickListener(this)

        // The hint text must be at least 12 characters long, otherwise subSequence throws; the
        // span below covers the same last 12 characters.
        val hint4View = thisView.findViewById<TextView>(R.id.hint4)
        val hint4: CharSequence = hint4View.text
        // The last 12 characters of the hint are the phone number to call
        val phone = hint4.subSequence(hint4.length - 12, hint4.length)

        val span = SpannableString(hint4)
        span.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                try {
                    // Placing the call needs the call permission; any failure, including a missing
                    // permission, is caught and shown as a toast.
                    activity!!.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
                } catch (e: Exception) {
                    Toast.makeText(context, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show()
                }
            }

            // Draws the number in the main colour without the default link underline.
            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = ContextCompat.getColor(activity!!, R.color.color_main)
                ds?.isUnderlineText = false
            }
        }, hint4.length - 12, hint4.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        hint4View.text = span
    }

    private fun registerReceiver() {
        // A view made again replaces the receiver of the view before it.
        if (this::smsReceiver.isInitialized) activity!!.unregisterReceiver(smsReceiver)
        smsReceiver = object:BroadcastReceiver(){
            override fun onReceive(context: Context, data: Intent) {
                val bundle = data.extras
                if(bundle != null){
                    // The SMS_RECEIVED extras hold the message as an array of raw PDUs, each
                    // parsed separately below.
                    val smsObj = bundle["pdus"] as Array<Any>
                    for(obj in smsObj){
                        val msg = SmsMessage.createFromPdu(obj as ByteArray)
                        val body = msg.messageBody
                        val code6Index = body.indexOf(getString(R.string.security_code))
                        // The lookbehind and lookahead make the pattern match only a run of
                        // exactly four digits, so a 4-digit slice of a longer number is not taken.
                        val codeMatcher = Pattern.compile("(?<!\\d)\\d{4}(?!\\d)").matcher(body)
                        // find(code6Index) resets the matcher and searches from the security_code
                        // text onward, so digits before it are ignored.
                        if(code6Index != -1 && codeMatcher.find(code6Index)){
                            // The verification code is the first four-digit run after the security_code text
                            val code = codeMatcher.group()
                            mobileCodeView.setText(code)
                            mobileCodeView.setSelection(code.length)
                            // Stops after the first matching PDU, so later parts of the broadcast
                            // cannot overwrite the code.
                            return
                        }
                    }
                }
            }
        }

        val smsFilter = IntentFilter("android.provider.Telephony.SMS_RECEIVED")
        // Priority 1000 asks the system to deliver this ordered broadcast to the receiver ahead of
        // lower-priority ones.
        smsFilter.priority = 1000
        activity!!.registerReceiver(smsReceiver, smsFilter)
    }

    /**
     * Enables OK only if all four checks pass, e.g. passwords "123456" and "654321", phone
     * 13812345678 and code "0420"; a mismatch between the two passwords is checked later, in
     * setPwdToServer.
     */
    private fun enableOrDisableOkView() {
        if (pwdInputView1.password.length == 6) {
            if (pwdInputView2.password.length == 6) {
                if (isPhoneNumber(phoneNumberView.text.toString())) {
                    if (mobileCodeView.text.length == 4) {
                        okView.isEnabled = true

                        // Hides the keyboard once the form is complete; if there is no focused
                        // view the resulting exception is swallowed.
                        try{ imm.hideSoftInputFromWindow(activity!!.currentFocus.applicationWindowToken, 0) }catch (e:Exception){}

                        return
                    }
                }
            }
        }
        // Any failed check falls through to here, so a later edit that breaks a field disables OK
        // again.
        okView.isEnabled = false
    }

    private fun isPhoneNumber(phoneNumber: String): Boolean {
        return phoneNumberPattern.matcher(phoneNumber).matches()
    }

    private fun getMobileCodeFromServer() {
        // Disabled at once so repeated taps cannot send duplicate SMS requests while the first is
        // pending.
        getMobileCodeView.isEnabled = false

        val params = HashMap<String, String>()
        params.put("type", "4")
        params.put("cityId", TszApplication.getInstance().userSelectedCityModel.id.toString())
        params.put("mobileNum", phoneNumberView.text.toString())
        (activity as RootActivity).addRequest(Url.VERIFICATIONCODE, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    startGetMobileCodeCountdown()
                    mobileCodeView.requestFocus()
                } else {
                    // A request answered without success re-enables the button so the user can try
                    // again.
                    getMobileCodeView.isEnabled = true
                }
            }
        })
    }

    private fun startGetMobileCodeCountdown() {
        if (waitMobileCodeHandler == null) {
            // Message 0 marks the wait as started, 1 shows the seconds left from arg1, and 2 ends
            // the wait and restores the button.
            waitMobileCodeHandler = Handler(Handler.Callback { msg ->
                when (msg.what) {
                    0 -> {
                        isWaitingMobileCode = true
                        getMobileCodeView.isEnabled = false
                    }
                    1 -> getMobileCodeView.text = getString(R.string.seconds, msg.arg1)
                    2 -> {
                        isWaitingMobileCode = false
                        getMobileCodeView.text = getString(R.string.reget_mobile_code)
                        getMobileCodeView.isEnabled = true
                    }
                }
                true
            })
        }

        // Clears a still-running countdown so two sequences of ticks cannot interleave when the
        // code is requested again.
        waitMobileCodeHandler?.removeMessages(0)
        waitMobileCodeHandler?.removeMessages(1)
        waitMobileCodeHandler?.removeMessages(2)
        waitMobileCodeHandler?.sendEmptyMessage(0)
        // Schedules 60 ticks one second apart: second 60 is sent at 0 ms, second 59 at 1000 ms,
        // down to second 1 at 59000 ms.
        for (second in 60.downTo(1)) {
            waitMobileCodeHandler?.sendMessageDelayed(waitMobileCodeHandler?.obtainMessage(1, second, 0), 1000L * (60 - second))
        }
        // The end message lands at 60010 ms, after the last tick at 59000 ms, so the restored
        // label is not overwritten by a tick.
        waitMobileCodeHandler?.sendEmptyMessageDelayed(2, 1000L * 60 + 10)
    }

    private fun setPwdToServer() {
        val password = pwdInputView1.password
        // On a mismatch both inputs are cleared and focus returns to the first, so the user
        // re-enters both passwords.
        if (password != pwdInputView2.password) {
            Toast.makeText(activity, R.string.input_agin, Toast.LENGTH_SHORT).show()
            pwdInputView1.clean()
            pwdInputView2.clean()
            pwdInputView1.addFocus()
        } else {
            val progress = TszLoadingDialog.Builder(activity!!)
                    .setCancelable(false)
                    .setHint(R.string.setting_ing)
                    .build()
            progress.show()

            val params = HashMap<String, String>()
            params.put("type", "2")
            params.put("curPwd", pwdInputView1.password)
            params.put("phone", phoneNumberView.text.toString())
            params.put("mobileCode", mobileCodeView.text.toString())
            (activity as RootActivity).addRequest(Url.SAVE_WITHDRAW_PWD, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        // A missing data object is treated as empty, so code defaults to 0 and
                        // counts as success.
                        val data = response.optJSONObject("data") ?: JSONObject()

                        val code = data.optInt("code", 0)
                        if (code == 0) {
                            Toast.makeText(activity, R.string.set_payment_and_withdrawal_pwd_success, Toast.LENGTH_SHORT).show()
                            activity!!.finish()
                        } else {
                            // A nonzero code offers an account merge; only the positive button
                            // acts, any other button just closes the dialog.
                            LollipopDialog.Builder(activity!!)
                                    .setTitle(R.string.warmprompt)
                                    .setContent(R.string.merge_account_hint)
                                    .setCancelable(false)
                                    .setPositiveButtonText(R.string.merge_account)
                                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                            when (buttonId) {
                                                LollipopDialog.ButtonId.BUTTON_POSITIVE -> mergeAccount()
                                                else -> {}
                                            }
                                        }
                                    })
                                    .build()
                                    .show()
                        }
                    }
                    // Dismissed on every response, including an unsuccessful one that shows
                    // nothing else.
                    progress.dismiss()
                }
            })
        }
    }

    /**
     * Binds the entered phone number as openId, then updates the stored login with the returned
     * userId and verifyCode before the password is sent again.
     */
    internal fun mergeAccount() {
        val progress = TszLoadingDialog.Builder(activity!!)
                .setCancelable(false)
                .setHint(R.string.merge_account_ing)
                .build()
        progress.show()

        val params = HashMap<String, String>()
        params.put("channel", TszApplication.getInstance().loginModel.channel.toString())
        params.put("belongName", "" + TszApplication.getInstance().loginModel.belongName)
        params.put("belongThumb", "" + TszApplication.getInstance().loginModel.belongThumb)
        params.put("openId", phoneNumberView.text.toString())
        params.put("isValid", "1")
        params.put("cityId", TszApplication.getInstance().locationCityModel.id.toString())


        (activity as RootActivity).addRequest(Url.BIND_USER_THIRD_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val data = response.optJSONObject("data") ?: JSONObject()

                    val userId = data.optString("userId", "")
                    val verifyCode = data.optString("verifyCode", "")

                    val loginModel = TszApplication.getInstance().loginModel
                    loginModel.id = userId
                    loginModel.verifyCode = verifyCode
                    // The login model is updated before setPwdToServer runs, so the repeated
                    // password request is made under the merged account.
                    TszApplication.getInstance().login(loginModel, false)

                    // Re-sends the same password, phone and code; another nonzero code would show
                    // the merge dialog again.
                    setPwdToServer()
                }
                progress.dismiss()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        // Drops pending countdown messages so no tick touches the views after the fragment is
        // gone.
        waitMobileCodeHandler?.removeMessages(0)
        waitMobileCodeHandler?.removeMessages(1)
        waitMobileCodeHandler?.removeMessages(2)

        // Pairs with the registration made in onCreateView.
        activity!!.unregisterReceiver(smsReceiver)
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.get_mobile_code -> getMobileCodeFromServer()
            R.id.ok -> setPwdToServer()
        }
    }

    /**
     * Keeps at most one password input looking focused; focusing the phone or code field clears
     * both.
     */
    override fun onFocusChange(view: View, isFocus: Boolean) {
        if (isFocus) {
            if (view == pwdInputView1) {
                pwdInputView2.removeFocus()
            } else if (view == pwdInputView2) {
                pwdInputView1.removeFocus()
            } else {
                pwdInputView1.removeFocus()
                pwdInputView2.removeFocus()
            }
        }
    }

    override fun onTextChange(passWordInputView: PassWordInputView, password: String) {
        enableOrDisableOkView()
    }

    /**
     * Moves focus forward when an input is full: first password to second, then to the phone field
     * if editable, else to the code field.
     */
    override fun onInputSuccess(passWordInputView: PassWordInputView, password: String) {
        if (passWordInputView == pwdInputView1) {
            pwdInputView2.addFocus()
        } else if (passWordInputView == pwdInputView2) {
            if (phoneNumberView.isEnabled) {
                phoneNumberView.requestFocus()
            } else {
                mobileCodeView.requestFocus()
            }
        }
        enableOrDisableOkView()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Shared by the phone and code fields, so it always re-checks the phone number whichever of
     * them changed.
     */
    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
        if (!isWaitingMobileCode) {
            if (isPhoneNumber(phoneNumberView.text.toString())) {
                getMobileCodeView.isEnabled = true
            } else {
                getMobileCodeView.isEnabled = false
            }
        }
        enableOrDisableOkView()
    }
}
