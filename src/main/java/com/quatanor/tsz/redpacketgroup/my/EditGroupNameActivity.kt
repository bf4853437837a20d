/*
 * Shows a single-line editor for a group name, pre-filled with the old name from the launch
 * intent, and puts a save button in the base action bar. On save the text is normalized and
 * checked. An empty result only shows a toast; otherwise the activity sets result code 200 with
 * the new name and closes through onBackButtonClicked. The companion object holds the intent key
 * and a shared string that serves both as the result extra key and as the last saved name.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity

class EditGroupNameActivity : BaseActivity() {

    private lateinit var groupNameEdit: EditText
    private var oldGroupName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.nick)
        initView()
    }

    private fun initView() {
        val contentView = RelativeLayout(this)
        groupNameEdit = EditText(this)
        groupNameEdit.setBackgroundResource(R.drawable.white_round_edit_text_shape)
        // Caps input at 20 characters; the filter cuts off longer input.
        groupNameEdit.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(20))
        groupNameEdit.setTextColor(ContextCompat.getColor(this,R.color.color_dark_grey))
        groupNameEdit.textSize = 18f
        groupNameEdit.setSingleLine()
        groupNameEdit.setHintTextColor(ContextCompat.getColor(this,R.color.color_light_grey))
        val groupNameEditParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val margin = resources.getDimensionPixelSize(R.dimen.margin_size)
        groupNameEditParams.leftMargin = margin
        groupNameEditParams.rightMargin = margin
        groupNameEditParams.topMargin = margin
        groupNameEdit.setPadding(margin, margin, margin, margin)
        groupNameEdit.layoutParams = groupNameEditParams
        groupNameEdit.setText(oldGroupName)
        // Puts the cursor after the old name. This relies on checkIntent having stored a non-null
        // name.
        groupNameEdit.setSelection( oldGroupName!!.length)
        contentView.addView(groupNameEdit)
        setContentView(contentView)

        val saveView = TextView(this)
        saveView.setTextColor(ContextCompat.getColor(this,R.color.color_white))
        saveView.textSize = 14f
        saveView.setText(R.string.save)
        saveView.setBackgroundResource(R.drawable.lollipop_button_selector)
        saveView.isClickable = true
        saveView.gravity = Gravity.CENTER_VERTICAL
        saveView.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                // Runs of whitespace collapse to one space and the ends are trimmed, so "  my
                // group " becomes "my group" and blank input becomes empty.
                val groupName = groupNameEdit.text.toString().replace("\\s+".toRegex(), " ").trim({ it <= ' ' })
                if ("" == groupName) {
                    Toast.makeText(this@EditGroupNameActivity, R.string.group_name_not_null, Toast.LENGTH_SHORT).show()
                } else {
                    // The extra key is whatever RESULT_NEW_GROUP_NAME_STRING holds at this moment,
                    // before the next line overwrites it with the name.
                    setResult(200, Intent().putExtra(RESULT_NEW_GROUP_NAME_STRING, groupName))
                    RESULT_NEW_GROUP_NAME_STRING = groupName
                    onBackButtonClicked(null)
                }
            }
        })
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        saveView.setPadding(padding, padding, padding, padding)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // The button sits at the right of the action bar, vertically centered.
        baseActionBar.addView(saveView, params)
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // The name is null when the extra is absent; returning true accepts any intent.
        oldGroupName = intent?.getStringExtra(PARAM_OLD_GROUP_NAME_STRING)
        return true
    }

    companion object {
        val PARAM_OLD_GROUP_NAME_STRING = "oldGroupName"
        var RESULT_NEW_GROUP_NAME_STRING = ""
    }
}
