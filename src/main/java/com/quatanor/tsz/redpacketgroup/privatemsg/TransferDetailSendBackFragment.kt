/*
 * Shows a transfer that was sent back: a status line, the amount, and the transfer and return
 * times. All values are read from the arguments bundle that TransferDetailActivity fills before
 * adding the fragment. Each field keeps its initial value as the default when a key is absent.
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

class TransferDetailSendBackFragment : Fragment() {

    private var isSender = false
    private var amount = 0.0
    private var createTime = "1970-01-01 00:00:00"
    private var updateTime = "1970-01-01 00:00:00"
    private var nickName = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        // getArguments() is used without a null check, so the fragment must be created with an
        // arguments bundle.
        isSender = getArguments().getBoolean("isSender", isSender)
        amount = getArguments().getDouble("amount", amount)
        createTime = getArguments().getString("createTime", createTime)
        updateTime = getArguments().getString("updateTime", updateTime)
        nickName = getArguments().getString("nickName", nickName)

        val view = inflater.inflate(R.layout.fragment_transfer_detail_send_back, container, false)

        val statusHintView = view.findViewById<TextView>(R.id.status_hint)
        // The nickname goes into the status text only when the current user sent the transfer;
        // otherwise an empty string is passed.
        statusHintView.text = getString(R.string._transfer_send_back, if(isSender) nickName else "")

        val amountView = view.findViewById<TextView>(R.id.amount)
        // The amount text is the rmb string followed by the value as rendered by
        // TextFormat.formatMoney.
        amountView.text = getString(R.string.rmb) + TextFormat.formatMoney(amount)

        val createTimeView = view.findViewById<TextView>(R.id.create_time)
        createTimeView.text = getString(R.string.transfer_time, createTime)

        val updateTimeView = view.findViewById<TextView>(R.id.update_time)
        updateTimeView.text = getString(R.string.transfer_sendback_time, updateTime)

        return view
    }
}
