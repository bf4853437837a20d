/*
 * A share picker with four options. Each constructor calls initView, which inflates a fixed layout
 * into this view and wires every option container to one shared click handler. That handler
 * reports the tapped option as a Channel to the single registered listener. The group option's
 * icon can be replaced with a bitmap sized to match the session icon. disableMyGroupMember only
 * shows a short toast and changes no state.
 */
package com.quatanor.tsz.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import com.quatanor.tsz.R

class PrivateRedShareChannelView : FrameLayout {
    private var wxSessionLayout: View? = null
    private var qqLayout: View? = null
    private var weiboLayout: View? = null
    private var redPacketGroupLayout: View? = null

    private var redPacketGropImageView: ImageView? = null

    private var listener: OnSelectedListener? = null

    enum class Channel {
        WX_SESSION,
        QQ,
        WEIBO,
        RED_PACKET_GROUP,
    }

    interface OnSelectedListener {
        fun onSelected(channel: Channel)
    }

    /**
     * Maps the tapped container's id to a Channel; a click before any listener is set is silently
     * dropped.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.wx_session -> listener?.onSelected(Channel.WX_SESSION)
                R.id.qq -> listener?.onSelected(Channel.QQ)
                R.id.weibo -> listener?.onSelected(Channel.WEIBO)
                R.id.red_packet_group -> listener?.onSelected(Channel.RED_PACKET_GROUP)
            }
        }
    }

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private fun initView() {
        // Inflating with a null root drops the layout root's own layout_ attributes, so explicit
        // WRAP_CONTENT params are supplied; the child must be added before the findViewById calls
        // below, which search it.
        addView(LayoutInflater.from(context).inflate(R.layout.private_red_share_channel_layout, null),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        wxSessionLayout = findViewById(R.id.wx_session)
        qqLayout = findViewById(R.id.qq)
        weiboLayout = findViewById(R.id.weibo)
        redPacketGroupLayout = findViewById(R.id.red_packet_group)

        wxSessionLayout?.setOnClickListener(clickListener)
        qqLayout?.setOnClickListener(clickListener)
        weiboLayout?.setOnClickListener(clickListener)
        redPacketGroupLayout?.setOnClickListener(clickListener)

        redPacketGropImageView = findViewById<ImageView>(R.id.red_packet_group_icon)
    }

    fun setRedPacketGroupIcon(bitmap: Bitmap) {
        val wxSessionIcon: View = this.findViewById(R.id.wx_session_icon)
        // Size the group icon like the WeChat session icon once it has been laid out
        wxSessionIcon.post {
            // Posting waits for the pending layout pass, so the session icon's width and height
            // are measured values rather than 0. If the image view has no layout params yet, only
            // the bitmap is set. Reassigning the params requests a new layout.
            var redPacketGroupIconViewParams: ViewGroup.LayoutParams? = redPacketGropImageView?.layoutParams
            redPacketGroupIconViewParams?.width = wxSessionIcon.width
            redPacketGroupIconViewParams?.height = wxSessionIcon.height
            redPacketGropImageView?.layoutParams = redPacketGroupIconViewParams
            redPacketGropImageView?.setImageBitmap(bitmap)
        }
    }

    fun disableMyGroupMember() {
        Toast.makeText(context, "已经给小伙伴发过红包,请分享到其他平台~", Toast.LENGTH_SHORT).show()
    }


    /**
     * Replaces any earlier listener, since only one receives selections.
     */
    fun setOnSelectedListener(listener: OnSelectedListener) {
        this.listener = listener
    }
}
