/*
 * Shows a loading message whose hint is followed by an animated run of dots; the dialog is
 * cancelable by default. While it is showing, a Handler sends itself message 200 every 500 ms.
 * show starts this loop, and dismiss removes the pending message, which stops it. The cancelable
 * flag is mirrored in isCan so the key listener can swallow back presses when cancelling is turned
 * off.
 */
package com.quatanor.tsz.app

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.widget.TextView

import com.quatanor.tsz.R

class TszLoadingDialog private constructor(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {

    class Builder(private val context: Context) {
        private val dialog: TszLoadingDialog = TszLoadingDialog(context)

        fun setHint(hint: CharSequence): Builder {
            dialog.setHint(hint)
            return this
        }

        fun setHint(hintResId: Int): Builder {
            return setHint(context.getString(hintResId))
        }

        fun setCancelable(flag: Boolean): Builder {
            dialog.setCancelable(flag)
            return this
        }

        fun build(): TszLoadingDialog {
            return dialog
        }
    }

    private val contentView: TextView
    private var hint = ""
    private var repeatCount: Int = 0
    /**
     * Declared before init, so it is already true when init passes it to super.setCancelable.
     */
    private var isCan = true
    private var repeatHandler: Handler? = null

    init {
        super.setCancelable(isCan)
        window.attributes.dimAmount = 0.4f
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        contentView = TextView(context)
        contentView.setBackgroundResource(R.drawable.dialog_bg_shape)
        contentView.setTextColor(ContextCompat.getColor(context, R.color.color_grey))
        contentView.textSize = 14f
        val marginSize = context.resources.getDimensionPixelSize(R.dimen.margin_size)
        // Vertical padding is 2.5 times the margin and horizontal padding 2 times. With a 10 px
        // margin that gives 20 px at the sides and 25 px at top and bottom; on a 1080 px wide
        // screen minWidth is 864 px.
        contentView.setPadding(marginSize * 2, (marginSize * 2.5f).toInt(), marginSize * 2, (marginSize * 2.5f).toInt())
        contentView.minWidth = (context.resources.displayMetrics.widthPixels * 0.8f).toInt()

        setContentView(contentView)

        // Returns true to consume the back key release only when the dialog is not cancelable;
        // otherwise false leaves the default back handling in place.
        setOnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && !isCan }

        // Cycles zero to six trailing dots after the hint, rescheduling itself every 500 ms
        repeatHandler = Handler(Handler.Callback { msg ->
            when (repeatCount % 7) {
                0 -> contentView.text = hint.toString() + "......"
                1 -> contentView.text = hint.toString()
                2 -> contentView.text = hint.toString() + "."
                3 -> contentView.text = hint.toString() + ".."
                4 -> contentView.text = hint.toString() + "..."
                5 -> contentView.text = hint.toString() + "...."
                6 -> contentView.text = hint.toString() + "....."
            }
            // repeatCount is never reset, so a reopened dialog resumes the cycle where it stopped.
            // For example, repeatCount 9 gives 9 % 7 = 2, which shows one dot.
            repeatCount++
            repeatHandler!!.sendEmptyMessageDelayed(200, 500)
            true
        })
    }

    fun setHint(hint: CharSequence) {
        this.hint = hint.toString()
    }

    override fun setCancelable(flag: Boolean) {
        super.setCancelable(flag)
        isCan = flag
    }

    override fun show() {
        // The first text update is queued with no delay, before the window appears; each handled
        // message then schedules the next one.
        repeatHandler!!.sendEmptyMessage(200)
        super.show()
    }

    override fun dismiss() {
        // Removing message 200 stops the dots loop. Cancelling also ends up here, because
        // Dialog.cancel calls dismiss.
        repeatHandler!!.removeMessages(200)
        super.dismiss()
    }
}
