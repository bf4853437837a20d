/*
 * Modal dialog that asks how many red packets to send and checks the number against a maximum
 * before it reports the number to a listener. The private constructor inflates the layout and
 * wires the input and buttons, so the dialog can only be made through the nested Buidler. The
 * Buidler's setters change the one dialog instance right away, and build hands that same instance
 * back. The count is checked only when the positive button is pressed, and the listener gets the
 * number only if it passes.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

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

class SendRedPacketDialog : Dialog {
    /**
     * The constructor is private, so the only way to get an instance is Buidler.
     */
    private constructor(context: Context) : super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {
        setContentView(R.layout.dialog_send_red_packet)
        // The dialog is not cancelable, so the back key and outside taps do nothing; only the two
        // buttons close it.
        setCancelable(false)
        // 这是Dialog的标题view
        firstTitleView = findViewById<TextView>(R.id.first_title)
        secondTitleView = findViewById<TextView>(R.id.second_title)
        // 这是Dialog的内容view
        contentView = findViewById<TextView>(R.id.content)
        // icon
        iconView = findViewById<ImageView>(R.id.icon)
        
        // hint
        hintView = findViewById<TextView>(R.id.hint)
        // input
        countEdit = findViewById<EditText>(R.id.count)
        countEdit.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Any edit hides the last validation error until the next press of OK.
                hintView.visibility = View.INVISIBLE
            }
        })

        // 红包最大可量
        maxCount = 0

        // 这是Dialog的OK按钮
        findViewById<View>(R.id.positive).setOnClickListener {
            // Checks run in order: empty, then exactly zero, then outside 1..maxCount. Each
            // failure shows its own hint and keeps the dialog open.
            if ("" == countEdit.text.toString()) {
                hintView.setText(R.string.send_extension_hint9)
                hintView.visibility = View.VISIBLE
            } else if (countEdit.text.toString().toInt() == 0) {
                hintView.setText(R.string.send_extension_hint6)
                hintView.visibility = View.VISIBLE
            } else if ((countEdit.text.toString().toInt()) < 1 || (countEdit.text.toString().toInt()) > maxCount) {
                hintView.setText(R.string.send_red_packet_dialog_hint)
                hintView.visibility = View.VISIBLE
            } else {
                // The dialog is dismissed even when no listener was set.
                listener?.onSendButtonClick(countEdit.text.toString().toInt())
                dismiss()
            }
        }
        // 这是Dialog的Cancel按钮
        findViewById<View>(R.id.negative).setOnClickListener{ dismiss() }

    }

    /**
     * 这是红包内容中最上面的标题
     */
    fun setFirstTitle(title: String) {
        firstTitleView.text = title
    }

    /**
     * 这是红包内容中次上面的标题
     */
    fun setSecondTitle(title: String) {
        secondTitleView.text = title
    }

    /**
     * 这是红包的内容
     */
    fun setContent(content: String) {
        contentView.text = content
    }

    /**
     * 红包的图标
     */
    fun setIcon(iconUrl: String) {
        // An empty URL falls back to the launcher icon instead of loading an image.
        if ("" == iconUrl) {
            iconView.setImageResource(R.mipmap.ic_launcher)
        } else {
            MediaUtil.displayImage(iconUrl, iconView)
        }
    }

    /**
     * 设置红包最多个数
     */
    fun setRedPacketMaxCount(count: Int) {
        maxCount = count
    }

    fun setOnSendButtonListener(listener: OnSendButtonClickListener) {
        this.listener = listener
    }

    private var listener: OnSendButtonClickListener? = null
    private val firstTitleView: TextView
    private val secondTitleView: TextView
    private val contentView: TextView
    private val iconView: ImageView
    private val hintView: TextView
    private val countEdit: EditText
    private var maxCount: Int


    /**
     * The dialog is created as soon as the builder is, so each setter takes effect right away.
     */
    class Buidler(context: Context) {

        private val dialog: SendRedPacketDialog

        init {
            dialog = SendRedPacketDialog(context)
        }

        /**
         * 设置最上面的标题
         */
        fun setFirstTitle(title: String): Buidler {
            dialog.setFirstTitle(title)
            return this
        }

        /**
         * 设置次上面的标题
         */
        fun setSecondTitle(title: String): Buidler {
            dialog.setSecondTitle(title)
            return this
        }

        /**
         * 设置内容
         */
        fun setContent(content: String): Buidler {
            dialog.setContent(content)
            return this
        }

        /**
         * 设置图标
         */
        fun setIcon(iconUrl: String): Buidler {
            dialog.setIcon(iconUrl)
            return this
        }

        /**
         * 设置红包最多数量
         */
        fun setRedPacketMaxCount(count: Int): Buidler {
            dialog.setRedPacketMaxCount(count)
            return this
        }

        /**
         * 设置确定按钮的回调事件
         */
        fun setOnSendButtonListener(listener: OnSendButtonClickListener): Buidler {
            dialog.setOnSendButtonListener(listener)
            return this
        }


        /**
         * This returns the same instance each time; it does not build a fresh dialog.
         */
        fun build(): SendRedPacketDialog {
            return dialog
        }


    }

    /**
     * Receives the validated count, which is always between 1 and maxCount.
     */
    interface OnSendButtonClickListener {
        fun onSendButtonClick(inputCount: Int)
    }

}
