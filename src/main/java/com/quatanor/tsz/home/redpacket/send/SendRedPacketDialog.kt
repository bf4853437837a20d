/*
 * Asks the user how many red packets to send and passes a validated count to a listener. The
 * constructor is private, so the dialog can only be created through Buidler, which sets the
 * titles, content, icon, maximum count and listener on one instance and returns it from build. The
 * dialog cannot be cancelled with back or an outside touch, so it closes only through its two
 * buttons. The positive button closes it only after a valid count has been entered.
 */
package com.quatanor.tsz.home.redpacket.send

import android.app.Dialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.util.MediaUtil

class SendRedPacketDialog private constructor(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {

    private val firstTitleView: TextView
    private val secondTitleView: TextView
    private val contentView: TextView
    private val iconView: ImageView
    private val hintView: TextView
    private val countEdit: EditText

    /**
     * Until setRedPacketMaxCount is called this stays 0, so every non-zero entry is rejected as
     * out of range.
     */
    private var maxCount: Int = 0 // 红包最大数量
    private var listener: OnSendButtonClickListener? = null

    init {
        setContentView(R.layout.dialog_send_red_packet)
        setCancelable(false)

        firstTitleView = findViewById<TextView>(R.id.first_title)
        secondTitleView = findViewById<TextView>(R.id.second_title)
        contentView = findViewById<TextView>(R.id.content)
        iconView = findViewById<ImageView>(R.id.icon)
        hintView = findViewById<TextView>(R.id.hint)
        countEdit = findViewById<EditText>(R.id.count)
        countEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any edit hides the previous validation message until the next tap on the positive
            // button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                hintView.visibility = View.INVISIBLE
            }
        })

        maxCount = 0

        // Checks run in order: empty text, then zero, then the range 1..maxCount. For example,
        // with maxCount 5 an entry of 3 goes to the listener and closes the dialog, while 7 shows
        // the range hint and keeps it open.
        findViewById<View>(R.id.positive).setOnClickListener {
            if ("" == countEdit.text.toString()) {
                hintView.setText(R.string.send_extension_hint9)
                hintView.visibility = View.VISIBLE

            } else {
                val count = Integer.parseInt(countEdit.text.toString())
                if (count == 0) {
                    hintView.setText(R.string.send_extension_hint6)
                    hintView.visibility = View.VISIBLE

                } else if ((count >= 1) and (count <= maxCount)) {
                    listener?.onSendButtonClick(Integer.parseInt(countEdit.text.toString()))
                    dismiss()

                } else {
                    hintView.setText(R.string.send_red_packet_dialog_hint)
                    hintView.visibility = View.VISIBLE
                }
            }
        }

        findViewById<View>(R.id.negative).setOnClickListener {
            dismiss()
        }
    }

    fun setFirstTitle(title: String) {
        firstTitleView.text = title
    }

    fun setSecondTitle(title: String) {
        secondTitleView.text = title
    }

    fun setContent(content: String) {
        contentView.text = content
    }

    /**
     * An empty URL shows the launcher icon instead of loading a remote image.
     */
    fun setIcon(iconUrl: String) {
        if ("" == iconUrl) {
            iconView.setImageResource(R.mipmap.ic_launcher)
        } else {
            MediaUtil.displayImage(iconUrl, iconView)
        }
    }

    fun setRedPacketMaxCount(count: Int) {
        maxCount = count
    }

    fun setOnSendButtonListener(listener: OnSendButtonClickListener) {
        this.listener = listener
    }

    interface OnSendButtonClickListener {
        fun onSendButtonClick(inputCount: Int)
    }

    /**
     * Each setter forwards to the single dialog made here and returns the builder for chaining;
     * build returns that same instance every time, so setters called after build still change it.
     */
    class Buidler(context: Context) {
        private val dialog: SendRedPacketDialog = SendRedPacketDialog(context)

        fun setFirstTitle(title: String): Buidler {
            dialog.setFirstTitle(title)
            return this
        }

        fun setSecondTitle(title: String): Buidler {
            dialog.setSecondTitle(title)
            return this
        }

        fun setContent(content: String): Buidler {
            dialog.setContent(content)
            return this
        }

        fun setIcon(iconUrl: String): Buidler {
            dialog.setIcon(iconUrl)
            return this
        }

        fun setRedPacketMaxCount(count: Int): Buidler {
            dialog.setRedPacketMaxCount(count)
            return this
        }

        fun setOnSendButtonListener(listener: OnSendButtonClickListener): Buidler {
            dialog.setOnSendButtonListener(listener)
            return this
        }

        fun build(): SendRedPacketDialog = dialog
    }
}
