/*
 * Lets the user change a password using three six-character input views: the current one, a new
 * one and its repeat. Focus moves forward as each view is completed, and only one view keeps focus
 * at a time. The OK button is enabled only while all three views hold six characters. Pressing OK
 * checks that the two new entries match, sends the old and new values through the hosting
 * RootActivity's addRequest, and closes the activity on a success response. The forget-password
 * link swaps this fragment for SetPaymentAndWithdrawalPwdFragment in the same container.
 */
package com.quatanor.tsz.my.settings

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.application.RootActivity
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.view.PassWordInputView

/*
    更改支付密码
 */
class ChangePaymentAndWithdrawalPwdFragment : Fragment(),
        View.OnFocusChangeListener,
        PassWordInputView.OnInputSuccessListener,
        PassWordInputView.OnInputChangeTextListener{
    /**
     * Inflated root, set in onCreateView and read with !! by initView, so initView must only run
     * after inflation.
     */
    private var thisView: View? = null
    private var imm: InputMethodManager? = null
    private var pwdInputView1: PassWordInputView? = null
    private var pwdInputView2: PassWordInputView? = null
    private var pwdInputView3: PassWordInputView? = null
    private var okView: View? = null

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Falls back to a bare View when no inflater is passed.
        thisView = inflater?.inflate(R.layout.fragment_change_payment_and_withdrawal_pwd, container, false) ?: View(context)
        // Used only to hide the keyboard after the third input is completed.
        imm = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initView()
        return thisView!!
    }

    private fun initView() {
        // 忘记密码
        thisView!!.findViewById<View>(R.id.forget_pwd).setOnClickListener {
            activity!!.setTitle(R.string.set_payment_and_withdrawal_pwd)
            // Replaces this fragment in the activity's R.id.fragment container.
            // commitAllowingStateLoss lets the swap go through even after the activity's state was
            // saved.
            activity!!.supportFragmentManager.beginTransaction().replace(R.id.fragment, SetPaymentAndWithdrawalPwdFragment()).commitAllowingStateLoss()
        }

        // All three inputs report focus, completion and text changes back to this fragment, which
        // tells them apart by identity.
        pwdInputView1 = thisView!!.findViewById<PassWordInputView>(R.id.pwd_input_1)
        pwdInputView1!!.onFocusChangeListener = this
        pwdInputView1!!.setOnInputSuccessListener(this)
        pwdInputView1!!.setOnChangeTextListener(this)
        pwdInputView2 = thisView!!.findViewById<PassWordInputView>(R.id.pwd_input_2)
        pwdInputView2!!.onFocusChangeListener = this
        pwdInputView2!!.setOnInputSuccessListener(this)
        pwdInputView2!!.setOnChangeTextListener(this)
        pwdInputView3 = thisView!!.findViewById<PassWordInputView>(R.id.pwd_input_3)
        pwdInputView3!!.onFocusChangeListener = this
        pwdInputView3!!.setOnInputSuccessListener(this)
        pwdInputView3!!.setOnChangeTextListener(this)

        okView = thisView!!.findViewById(R.id.ok)
        okView!!.setOnClickListener { changePwdToServer() }
    }

    /**
     * The match check runs before any dialog or request. On a mismatch both new inputs are cleared
     * and the second is refocused, while the first input keeps its value.
     */
    private fun changePwdToServer() {
        var password2 = pwdInputView2!!.getPassword()
        var password3 = pwdInputView3!!.getPassword()
        if (password2 != password3) {
            Toast.makeText(activity, R.string.input_agin, Toast.LENGTH_SHORT).show()
            pwdInputView2!!.clean()
            pwdInputView3!!.clean()
            pwdInputView2!!.addFocus()
            return
        }

        val progress = TszLoadingDialog.Builder(activity!!).setCancelable(false).setHint(R.string.change_ing).build()
        progress.show()
        val params = HashMap<String, String>()
        params.put("oldPwd", pwdInputView1!!.getPassword())
        // curPwd takes the third input's value, which equals the second's once the check above has
        // passed.
        params.put("curPwd", pwdInputView3!!.getPassword())
        (activity as RootActivity).addRequest(Url.UPDATE_WITHDRAW_PWD, params, 0) { response, _ ->
            progress.dismiss()
            // Only a success response closes the activity. Any other response just dismisses the
            // dialog and leaves the inputs as they are.
            if (response.optBoolean("success", false)) {
                Toast.makeText(activity, R.string.change_payment_and_withdrawal_pwd_success, Toast.LENGTH_SHORT).show()
                activity!!.finish()
            }
        }
    }

    /**
     * Keeps focus exclusive: when one input gains focus, the other two drop it, and losing focus
     * does nothing. The else branch covers pwdInputView3.
     */
    override fun onFocusChange(view: View, isFocus: Boolean) {
        if (isFocus) {
            when (view) {
                pwdInputView1 -> {
                    pwdInputView2!!.removeFocus()
                    pwdInputView3!!.removeFocus()
                }
                pwdInputView2 -> {
                    pwdInputView1!!.removeFocus()
                    pwdInputView3!!.removeFocus()
                }
                else -> {
                    pwdInputView1!!.removeFocus()
                    pwdInputView2!!.removeFocus()
                }
            }
        }
    }

    /**
     * Chains entry: finishing input 1 focuses input 2, finishing input 2 focuses input 3, and
     * finishing input 3 drops its focus and hides the keyboard.
     */
    override fun onInputSuccess(passWordInputView: PassWordInputView, password: String) {
        when {
            passWordInputView == pwdInputView1 -> pwdInputView2!!.addFocus()
            passWordInputView == pwdInputView2 -> pwdInputView3!!.addFocus()
            passWordInputView == pwdInputView3 -> {
                try {
                    pwdInputView3!!.removeFocus()
                    // Any exception here, such as currentFocus!! throwing when nothing has focus,
                    // is swallowed so the button state below is still updated.
                    imm!!.hideSoftInputFromWindow(activity!!.currentFocus!!.applicationWindowToken, 0)
                } catch (e: Exception) {}
            }
        }

        // For example, lengths 6, 6 and 5 leave OK disabled, and it turns on once the third input
        // reaches 6.
        if (pwdInputView1!!.getPassword().length == 6
                && pwdInputView2!!.getPassword().length == 6
                && pwdInputView3!!.getPassword().length == 6) {
            okView!!.isEnabled = true
        } else {
            okView!!.isEnabled = false
        }
    }

    /**
     * Same length check as in onInputSuccess, so deleting a character from any input disables OK
     * again.
     */
    override fun onTextChange(passWordInputView: PassWordInputView, password: String) {
        if (pwdInputView1!!.getPassword().length == 6
                && pwdInputView2!!.getPassword().length == 6
                && pwdInputView3!!.getPassword().length == 6) {
            okView!!.isEnabled = true
        } else {
            okView!!.isEnabled = false
        }
    }
}
