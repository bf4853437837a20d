/*
 * Shows one edit field for a store link, prefilled from the starting intent, plus a save button
 * placed in the base action bar. checkIntent reads the old link and a preview flag. initView is
 * called from onCreate, builds the field and the button, and relies on those values already being
 * set. Tapping save collapses whitespace in the text, returns it with result code 200, keeps it in
 * a companion field and closes the screen. In preview mode the button is hidden and the field is
 * disabled.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity

class EditStoreLinkActivity : BaseActivity() {

    /**
     * Set by checkIntent to the extra, or to an empty string when the extra is missing, so it is
     * non-null once checkIntent has run; initView dereferences it with !!.
     */
    private var oldStoreLink: String? = null
    private var isPreviewMode = false

    private var storeLinkEdit: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.store_link)

        initView()
    }

    private fun initView() {
        val contentView = RelativeLayout(this)

        storeLinkEdit = EditText(this).apply {
            setBackgroundResource(R.drawable.white_round_edit_text_shape)
            setTextColor(ContextCompat.getColor(this@EditStoreLinkActivity, R.color.color_dark_grey))
            textSize = 14f
            maxLines = 4
            setHintTextColor(ContextCompat.getColor(this@EditStoreLinkActivity, R.color.color_light_grey))
            hint = getString(R.string.edit_shop_link_hint)

            layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                val marginSize = resources.getDimensionPixelSize(R.dimen.margin_size)
                leftMargin = marginSize
                rightMargin = marginSize
                topMargin = marginSize

                // setPadding is not a member of LayoutParams, so this call resolves to the
                // enclosing EditText and gives the field inner padding equal to the margin.
                setPadding(marginSize, marginSize, marginSize, marginSize)
            }

            contentView.addView(this)
        }

        setContentView(contentView)

        val saveView = TextView(this).apply {
            setTextColor(ContextCompat.getColor(this@EditStoreLinkActivity, R.color.color_main))
            textSize = 14f
            setText(R.string.save)
            setBackgroundResource(R.drawable.save_button_selector)
            isClickable = true
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // 连续空白合并为一个空格后去除首尾空白
                    val storeLink = storeLinkEdit!!.text.toString().replace(Regex("\\s+"), " ").trim { it <= ' ' }
                    // For example '  my    shop  ' becomes 'my shop'. That text is returned with
                    // result code 200 and also stored in the companion field, and then the screen
                    // closes.
                    setResult(200, Intent().putExtra(RESULT_NEW_GROUP_NAME_STRING, storeLink))
                    RESULT_NEW_GROUP_NAME_STRING = storeLink
                    onBackButtonClicked(null)
                }
            })

            val padding = resources.getDimensionPixelSize(R.dimen.margin_middle_size)
            // Horizontal padding is twice the vertical padding, so a margin_middle_size of 10px
            // gives padding of 20, 10, 20, 10.
            setPadding(padding * 2, padding, padding * 2, padding)

            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {

                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                addRule(RelativeLayout.CENTER_VERTICAL)
                rightMargin = padding * 2
            }

            baseActionBar.addView(this, params)
        }

        storeLinkEdit!!.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only fully empty text disables saving. Whitespace-only text keeps the button
                // enabled, and the click handler then saves it as an empty string.
                saveView.isEnabled = storeLinkEdit!!.text.toString() != ""
            }
        })

        // The watcher is added before this setText, so the prefilled text also sets the button's
        // enabled state; the cursor is then moved to the end of that text.
        storeLinkEdit!!.setText(oldStoreLink)
        storeLinkEdit!!.setSelection(oldStoreLink!!.length)

        // 预览模式时去除编辑功能
        if (isPreviewMode) {
            saveView.visibility = View.GONE
            storeLinkEdit!!.isEnabled = false
        }
    }

    override fun checkIntent(intent: Intent): Boolean {
        // 如果没有oldGroupName则取空字符串
        oldStoreLink = intent.getStringExtra(PARAM_OLD_STORE_LINK_STRING) ?: ""
        isPreviewMode = intent.getBooleanExtra(PARAM_IS_PREVIEW_MODE_BOOLEAN, false)

        return true
    }

    companion object {
        const val PARAM_OLD_STORE_LINK_STRING = "oldGroupName"
        const val PARAM_IS_PREVIEW_MODE_BOOLEAN = "isPreviewMode"

        /**
         * Mutable and shared by all instances; each save overwrites it with the latest cleaned
         * text.
         */
        var RESULT_NEW_GROUP_NAME_STRING = ""
    }
}
