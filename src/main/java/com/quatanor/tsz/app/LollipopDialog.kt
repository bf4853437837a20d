/*
 * Shows a two-button confirmation dialog. A Builder wraps one dialog instance, created up front,
 * and fills in its title, body, button labels and style. The constructor inflates the layout and
 * binds the four text views, so every later setter only changes text or visibility. Button clicks
 * and cancellation all go to a single listener as a ButtonId, and each button click dismisses the
 * dialog after notifying it.
 */
package com.quatanor.tsz.app

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView

import com.quatanor.tsz.R

/**
 * The constructor is private, so instances come only from Builder. The transparent window
 * background lets the inflated layout draw its own frame over a 50 percent dim.
 */
class LollipopDialog private constructor(context: Context) : Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar) {

    /**
     * PROMPT hides the negative button so only one action remains; SELECT shows it.
     */
    enum class Style {
        STYLE_SELECT, STYLE_PROMPT
    }

    /**
     * The dialog exists as soon as the Builder is made, and each setter writes straight into it.
     * build returns that same instance, so calling build twice yields one dialog, and setter calls
     * made after build still change it.
     */
    class Builder(context: Context) {
        private val dialog: LollipopDialog = LollipopDialog(context)

        fun setTitle(cs: CharSequence): Builder {
            dialog.setTitle(cs)
            return this
        }

        fun setTitle(resId: Int): Builder {
            dialog.setTitle(resId)
            return this
        }

        fun setContent(cs: CharSequence): Builder {
            dialog.setContent(cs)
            return this
        }

        fun setContent(resId: Int): Builder {
            dialog.setContent(resId)
            return this
        }

        fun setPositiveButtonText(cs: CharSequence): Builder {
            dialog.setPositiveButtonText(cs)
            return this
        }

        fun setPositiveButtonText(resId: Int): Builder {
            dialog.setPositiveButtonText(resId)
            return this
        }

        fun setNegativeButtonText(cs: CharSequence): Builder {
            dialog.setNegativeButtonText(cs)
            return this
        }

        fun setNegativeButtonText(resId: Int): Builder {
            dialog.setNegativeButtonText(resId)
            return this
        }

        fun setStyle(style: Style): Builder {
            dialog.setStyle(style)
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            dialog.setCancelable(cancelable)
            return this
        }

        fun setDialogListener(listener: LollipopDialog.LollipopDialogListener): Builder {
            dialog.setDialogListener(listener)
            return this
        }

        fun build(): LollipopDialog {
            return dialog
        }
    }

    fun interface LollipopDialogListener {
        fun onButtonClick(buttonId: ButtonId)
    }

    enum class ButtonId {
        BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_CANCEL
    }

    private val titleView: TextView
    private val contentView: TextView
    private val positiveButton: TextView
    private val negativeButton: TextView
    /**
     * Only one listener is held, and a later setDialogListener replaces it. While it is null, the
     * buttons still dismiss the dialog but notify no one.
     */
    private var listener: LollipopDialogListener? = null

    init {
        setContentView(R.layout.dialog_lollipop)
        window.attributes.dimAmount = 0.5f
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        titleView = findViewById<TextView>(R.id.title)
        contentView = findViewById<TextView>(R.id.content)
        positiveButton = findViewById<TextView>(R.id.positive)
        negativeButton = findViewById<TextView>(R.id.negative)

        val onClickListener = object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both buttons share this listener and are told apart by view id. The listener
                // runs before dismiss, so it is called while the dialog is still showing.
                when (v.id) {
                    R.id.positive -> {
                        listener?.onButtonClick(ButtonId.BUTTON_POSITIVE)
                        dismiss()
                    }
                    R.id.negative -> {
                        listener?.onButtonClick(ButtonId.BUTTON_NEGATIVE)
                        dismiss()
                    }
                }
            }

        }

        negativeButton.setOnClickListener(onClickListener)
        positiveButton.setOnClickListener(onClickListener)

        // Button clicks call dismiss, which does not trigger this listener. BUTTON_CANCEL is
        // therefore reported only for real cancellation, such as a back press while the dialog is
        // cancelable.
        setOnCancelListener(object : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                listener?.onButtonClick(ButtonId.BUTTON_CANCEL)
            }
        })
    }

    override fun setTitle(title: CharSequence?) {
        super.setTitle(title)
        titleView.setText(title)
        // A null or empty title collapses the title row. For example, setTitle("") leaves the view
        // GONE, while the window title still receives the empty text.
        if (title != null && "" != title) {
            titleView.visibility = View.VISIBLE
        } else {
            titleView.visibility = View.GONE
        }
    }

    override fun setTitle(titleId: Int) {
        // Resolving the string here routes resource titles through the CharSequence override, so
        // they get the same visibility handling.
        this.setTitle(context.getString(titleId))
    }

    fun setContent(cs: CharSequence) {
        contentView.setText(cs)
    }

    fun setContent(resId: Int) {
        this.setContent(context.getString(resId))
    }

    fun setPositiveButtonText(cs: CharSequence) {
        positiveButton.text = cs
    }

    fun setPositiveButtonText(resId: Int) {
        this.setPositiveButtonText(context.getString(resId))
    }

    fun setNegativeButtonText(cs: CharSequence) {
        negativeButton.text = cs
    }

    fun setNegativeButtonText(resId: Int) {
        this.setNegativeButtonText(context.getString(resId))
    }

    fun setStyle(style: Style): LollipopDialog {
        when (style) {
            Style.STYLE_PROMPT -> negativeButton.visibility = View.GONE
            Style.STYLE_SELECT -> negativeButton.visibility = View.VISIBLE
        }
        return this
    }

    fun setDialogListener(listener: LollipopDialogListener) {
        this.listener = listener
    }
}
