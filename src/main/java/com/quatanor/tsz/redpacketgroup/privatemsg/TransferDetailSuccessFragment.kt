/*
 * Shows a completed transfer: a status line, the amount, the transfer time and the completion
 * time. All values come from the arguments bundle that TransferDetailActivity builds for redState
 * 3. Missing keys fall back to the fields' initial values.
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

class TransferDetailSuccessFragment : Fragment() {

    private var isSender = false
    private var amount = 0.0
    private var createTime = "1970-01-01 00:00:00"
    private var updateTime = "1970-01-01 00:00:00"
    private var nickName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // The arguments bundle is required, since getArguments() is dereferenced directly.
        isSender = getArguments().getBoolean("isSender", isSender)
        amount = getArguments().getDouble("amount", amount)
        createTime = getArguments().getString("createTime", createTime)
        updateTime = getArguments().getString("updateTime", updateTime)
        nickName = getArguments().getString("nickName", nickName)

        val view = inflater.inflate(R.layout.fragment_transfer_detail_success, container, false)

        val statusHintView = view.findViewById<TextView>(R.id.status_hint)
        // The status text names the other party only when the current user is the sender; for a
        // receiver an empty string fills the placeholder.
        statusHintView.text = getString(R.string._transfer_success, if(isSender) nickName else "")

        val amountView = view.findViewById<TextView>(R.id.amount)
        // The rmb string is prefixed to the TextFormat.formatMoney output.
        amountView.text = getString(R.string.rmb) + TextFormat.formatMoney(amount)

        val createTimeView = view.findViewById<TextView>(R.id.create_time)
        createTimeView.text = getString(R.string.transfer_time, createTime)

        val updateTimeView = view.findViewById<TextView>(R.id.update_time)
        // The second time is shown with the success-time label, unlike the send-back fragment's
        // return-time label.
        updateTimeView.text = getString(R.string.transfer_success_time, updateTime)

        return view
    }
}
