/*
 * Shows the second step of the ad red packet preview, opened by step one with the amount, brand
 * content, group name and logo as extras. Reading those extras is handled by the receive-detail
 * base class. This activity adds only the same two-line preview title and the opened packet's
 * content layout.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.home.redpacket.detail.AbstractReceiveRedPacketDetailActivity

class PreviewRedPacketStepTwoActivity : AbstractReceiveRedPacketDetailActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initActionBar()
    }

    /**
     * Builds the same title as step one: the base title is hidden and a centred "preview" label
     * sits above a smaller hint, both white. It runs after super.onCreate so that the base class
     * has set up its views before R.id.action_bar is looked up.
     */
    private fun initActionBar() {
        val actionBar = (findViewById<View>(R.id.action_bar) as RelativeLayout).apply {
            findViewById<View>(R.id.title).visibility = View.GONE
        }
        val titleLayout = RelativeLayout(this).apply {
            gravity = Gravity.CENTER
        }
        val textView = TextView(this).apply {
            setText(R.string.preview)
            textSize = 16f
            setTextColor(ContextCompat.getColor(this@PreviewRedPacketStepTwoActivity, R.color.color_white))
            // This id is what the hint's BELOW rule refers to, so the hint stays under the title.
            id = R.id.first_title
        }
        titleLayout.addView(textView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
            addRule(RelativeLayout.CENTER_HORIZONTAL)
        })

        TextView(this).apply {
            setText(R.string.preview_hint)
            textSize = 12f
            setTextColor(ContextCompat.getColor(this@PreviewRedPacketStepTwoActivity, R.color.color_white))
        }.run {
            titleLayout.addView(this, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.BELOW, R.id.first_title)
                addRule(RelativeLayout.CENTER_HORIZONTAL)
            })
        }
        actionBar.addView(titleLayout, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
    }

    override fun onCreateContentLayout(): View? {
        // Returns the inflated layout with no parent. The base class decides where the layout is
        // placed and how it is filled.
        return LayoutInflater.from(this).inflate(R.layout.activity_preview_red_packet_content_layout, null)
    }
}
