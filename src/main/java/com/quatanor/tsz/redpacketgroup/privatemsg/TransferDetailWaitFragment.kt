/*
 * Shows the detail page for a transfer still waiting to be received, with different controls for
 * each side. onCreateView reads the transfer from the fragment's arguments. The sender sees status
 * text with their nickname and a second hint that asks the host activity to resend. The receiver
 * sees a receive button that asks the host activity to accept. Both actions pass redId, and both
 * need the host activity to be a TransferDetailActivity.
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

class TransferDetailWaitFragment: Fragment() {

    private var isSender: Boolean = false
    private var amount = 0.0
    private var createTime = "1970-01-01 00:00:00"
    private var updateTime = "1970-01-01 00:00:00"
    private var nickName = ""
    /**
     * Identifier passed to the activity's resend and receive calls; it is 0 when the argument is
     * missing.
     */
    private var redId = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        isSender = arguments.getBoolean("isSender", isSender)
        amount = arguments.getDouble("amount", amount)
        createTime = arguments.getString("createTime", createTime)
        updateTime = arguments.getString("updateTime", updateTime)
        nickName = arguments.getString("nickName", nickName)
        redId = arguments.getInt("redId", 0)

        val view = inflater.inflate(R.layout.fragment_transfer_detail_wait, container, false)


        val statusHintView = view.findViewById<TextView>(R.id.status_hint)
        // Only the sender's status text includes the nickname, passed through formatNickName with
        // a limit of 8; the receiver gets an empty string in its place.
        statusHintView.text = getString(R.string.wait_receive__transfer, if (isSender) TextFormat.formatNickName(nickName, 8) else "")

        val hintView = view.findViewById<TextView>(R.id.hint)
        val hint2View = view.findViewById<TextView>(R.id.hint2)
        // The listener is attached for both sides but does nothing unless isSender, so the
        // receiver's taps on hint2 are ignored.
        hint2View.setOnClickListener {
            if (isSender)
                (activity as TransferDetailActivity).resendTransfer(redId)
        }

        // Only the receiver gets the receive button; the sender instead gets the first and second
        // hint texts.
        if (!isSender) {
            val receiveView = view.findViewById<View>(R.id.receive)
            receiveView.visibility = View.VISIBLE
            receiveView.setOnClickListener {
                (activity as TransferDetailActivity).receiveTransfer(redId)
            }

            // For the receiver, hint2 keeps whatever text the layout gives it.
            hintView.setText(R.string.transfer_hint3)
        } else {
            hintView.setText(R.string.transfer_hint1)
            hint2View.setText(R.string.transfer_hint2)
        }

        val amountView = view.findViewById<TextView>(R.id.amount)
        amountView.text = getString(R.string.rmb) + TextFormat.formatMoney(amount)

        val createTimeView = view.findViewById<TextView>(R.id.create_time)
        createTimeView.text = getString(R.string.transfer_time, createTime)

        return view
    }
}
