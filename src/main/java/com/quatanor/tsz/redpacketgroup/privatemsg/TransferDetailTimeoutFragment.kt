/*
 * Shows a read-only detail page for a transfer that timed out and was sent back. onCreateView
 * reads the transfer from the fragment's arguments, inflates the layout and fills in the amount,
 * creation time and send-back time, showing an extra hint only to the sender.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.quatanor.tsz.R
import com.quatanor.tsz.util.TextFormat

class TransferDetailTimeoutFragment: Fragment() {

    /**
     * Defaults used when a key is missing from the arguments; onCreateView overwrites them each
     * time it runs.
     */
    private var isSender: Boolean = false
    private var amount = 0.0
    private var createTime = "1970-01-01 00:00:00"
    private var updateTime = "1970-01-01 00:00:00"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Arguments must be set before the view is created; each lookup falls back to the field's
        // current value when its key is absent.
        isSender = arguments.getBoolean("isSender", isSender)
        amount = arguments.getDouble("amount", amount)
        createTime = arguments.getString("createTime", createTime)
        updateTime = arguments.getString("updateTime", updateTime)


        val view = inflater.inflate(R.layout.fragment_transfer_detail_time_out, container, false)

        // Unless isSender is true, the sender hint keeps the visibility the layout gives it.
        if (isSender) {
            view.findViewById<View>(R.id.sender_hint).visibility = View.VISIBLE
        }

        val amountView = view.findViewById<TextView>(R.id.amount)
        // The currency prefix string goes directly before the formatted amount, with no separator
        // added here.
        amountView.text = getString(R.string.rmb) + TextFormat.formatMoney(amount)

        val createTimeView = view.findViewById<TextView>(R.id.create_time)
        createTimeView.text = getString(R.string.transfer_time, createTime)

        val updateTimeView = view.findViewById<TextView>(R.id.update_time)
        updateTimeView.text = getString(R.string.transfer_sendback_time, updateTime)

        return view
    }
}
