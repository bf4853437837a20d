/*
 * Builds a modal hint dialog that only the got_it button closes. Its text embeds a phone number
 * taken from local general content, or a fixed fallback, and that number is a tappable span that
 * tries to start a call.
 */
package com.quatanor.tsz.redpacketgroup

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.constant.TszLocalDataPrivider
import com.quatanor.tsz.model.GeneralContentModel

class ComplaintsDialog(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {

    init {
        // The back key and outside taps are ignored, so got_it is the only way out.
        setCancelable(false)
        window!!.attributes.dimAmount = 0.5f
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_complaints)

        findViewById<View>(R.id.got_it).setOnClickListener { dismiss() }

        val model: GeneralContentModel? = TszLocalDataPrivider.getInstance().getGeneralContent(1002)
        val phone: String = model?.label ?: "400-000-0000"
        val hintView = findViewById<TextView>(R.id.hint)
        // ClickableSpan only receives taps when the TextView uses a link movement method.
        hintView.movementMethod = LinkMovementMethod.getInstance()
        val hint = context.getString(R.string.complaints_content, phone)
        val sp = SpannableString(hint)
        sp.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View?) {
                try {
                    context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)))
                } catch (e: Exception) {
                    Toast.makeText(context, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show()
                }
            }

            override fun updateDrawState(ds: TextPaint?) {
                super.updateDrawState(ds)
                ds?.color = Color.parseColor("#0072FE")
                ds?.isUnderlineText = false
            }
        }, hint.indexOf(phone), hint.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
        hintView.text = sp
    }
}
