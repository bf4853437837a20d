/*
 * A share picker with nine options, built the same way as PrivateRedShareChannelView. initView
 * inflates a fixed layout and looks up each option container plus a matching overlay view. It
 * routes all container clicks through one handler that reports a Channel to the single registered
 * listener. After creation, callers shape the panel: disableChannels shows an option's overlay and
 * stops its clicks, while disableSpecifiedChannels and hintChannels hide the app, QR code and
 * copy-link options outright. No method of this class restores an option once changed. The group
 * option's icon can also be replaced with a bitmap sized to match the timeline icon.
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

import com.quatanor.tsz.R

class ShareChannelView : FrameLayout {
    private var wxTimeLineLayout: View? = null
    private var wxSessionLayout: View? = null
    private var qqLayout: View? = null
    private var qqZoneLayout: View? = null
    private var weiboLayout: View? = null
    private var appLayout: View? = null
    private var redPacketGroupLayout: View? = null
    private var qrCodeLayout: View? = null
    private var copyLinkLayout: View? = null

    /**
     * One overlay per option; disableChannels makes it VISIBLE to mark that option as unavailable,
     * and nothing here hides it again.
     */
    private var disableWXTimeLine: View? = null
    private var disableWXSession: View? = null
    private var disableQQ: View? = null
    private var disableQQZone: View? = null
    private var disableWeibo: View? = null
    private var disableAPP: View? = null
    private var disableRedPacketGroup: View? = null
    private var disableQRCode: View? = null
    private var disableCopyLink: View? = null
    private var redPacketGropImageView: ImageView? = null

    private var listener: OnSelectedListener? = null

    /**
     * Looked up by the id view and hidden only by disableSpecifiedChannels, together with the
     * three options that method hides.
     */
    private var view: View? = null

    /**
     * QR_CODE_INVISIBLE is never produced by a click and is used only as an input to
     * disableChannels, where it marks the QR option without hiding it.
     */
    enum class Channel {
        WX_TIMELINE,
        WX_SESSION,
        QQ,
        QQ_ZONE,
        WEIBO,
        APP,
        RED_PACKET_GROUP,
        QR_CODE,
        COPY_LINK,
        QR_CODE_INVISIBLE
    }

    interface OnSelectedListener {
        fun onSelected(channel: Channel)
    }

    /**
     * Each listed id maps to one Channel; if no listener is registered, the click does nothing.
     */
    private val clickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            when (v.id) {
                R.id.app -> listener?.onSelected(Channel.APP)
                R.id.qr_code -> listener?.onSelected(Channel.QR_CODE)
                R.id.wx_timeline -> listener?.onSelected(Channel.WX_TIMELINE)
                R.id.wx_session -> listener?.onSelected(Channel.WX_SESSION)
                R.id.qq -> listener?.onSelected(Channel.QQ)
                R.id.qq_zone -> listener?.onSelected(Channel.QQ_ZONE)
                R.id.weibo -> listener?.onSelected(Channel.WEIBO)
                R.id.red_packet_group -> listener?.onSelected(Channel.RED_PACKET_GROUP)
                R.id.copy_link -> listener?.onSelected(Channel.COPY_LINK)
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
        // Inflating with a null root ignores the layout root's layout_ attributes, so WRAP_CONTENT
        // params are given here; this must happen before the lookups below, which search the added
        // child.
        addView(LayoutInflater.from(context).inflate(R.layout.share_channel_layout, null),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))

        wxTimeLineLayout = findViewById(R.id.wx_timeline)
        wxSessionLayout = findViewById(R.id.wx_session)
        qqLayout = findViewById(R.id.qq)
        qqZoneLayout = findViewById(R.id.qq_zone)
        weiboLayout = findViewById(R.id.weibo)
        appLayout = findViewById(R. id.app)
        redPacketGroupLayout = findViewById(R. id.red_packet_group)
        qrCodeLayout = findViewById(R. id.qr_code)
        copyLinkLayout = findViewById(R. id.copy_link)

        wxTimeLineLayout?.setOnClickListener(clickListener)
        wxSessionLayout?.setOnClickListener(clickListener)
        qqLayout?.setOnClickListener(clickListener)
        qqZoneLayout?.setOnClickListener(clickListener)
        weiboLayout?.setOnClickListener(clickListener)
        appLayout?.setOnClickListener(clickListener)
        redPacketGroupLayout?.setOnClickListener(clickListener)
        qrCodeLayout?.setOnClickListener(clickListener)
        copyLinkLayout?.setOnClickListener(clickListener)

        // These overlays get no click listener, so only the containers report taps.
        disableWXTimeLine = findViewById(R.id.timeline_disable)
        disableWXSession = findViewById(R.id.wx_session_disable)
        disableQQ = findViewById(R.id.qq_disable)
        disableQQZone = findViewById(R.id.qq_zone_disable)
        disableWeibo = findViewById(R.id.weibo_disable)
        disableAPP = findViewById(R.id.app_disable)
        disableRedPacketGroup = findViewById(R.id.red_packet_group_disable)
        disableQRCode = findViewById(R.id.qr_code_disable)
        disableCopyLink = findViewById(R.id.copy_link_disable)
        redPacketGropImageView = findViewById<ImageView>(R.id.red_packet_group_icon)
        view = findViewById(R.id.view)
    }

    //禁用应用,二维码,复制链接通道
    fun disableSpecifiedChannels(){
        // INVISIBLE keeps the space of the three hidden slots, so the remaining options stay where
        // the layout places them.
        appLayout?.visibility = INVISIBLE
        qrCodeLayout?.visibility = INVISIBLE
        copyLinkLayout?.visibility = INVISIBLE
        view?.visibility = View.INVISIBLE
    }

    fun disableChannels(vararg channels: Channel) {
        // Each channel is handled on its own, so duplicates are harmless and an empty call changes
        // nothing. Setting isClickable to false after setOnClickListener turned it on makes the
        // container ignore taps.
        channels.forEach {
            when(it) {
                ShareChannelView.Channel.WX_TIMELINE -> {
                    disableWXTimeLine?.visibility = View.VISIBLE
                    wxTimeLineLayout?.isClickable = false
                }
                ShareChannelView.Channel.WX_SESSION -> {
                    disableWXSession?.visibility = View.VISIBLE
                    wxSessionLayout?.isClickable = false
                }
                ShareChannelView.Channel.QQ -> {
                    disableQQ?.visibility = View.VISIBLE
                    qqLayout?.isClickable = false
                }
                ShareChannelView.Channel.QQ_ZONE -> {
                    disableQQZone?.visibility = View.VISIBLE
                    qqZoneLayout?.isClickable = false
                }
                ShareChannelView.Channel.WEIBO -> {
                    disableWeibo?.visibility = View.VISIBLE
                    weiboLayout?.isClickable = false
                }
                ShareChannelView.Channel.APP -> {
                    disableAPP?.visibility = View.VISIBLE
                    appLayout?.isClickable = false
                }
                ShareChannelView.Channel.RED_PACKET_GROUP -> {
                    disableRedPacketGroup?.visibility = View.VISIBLE
                    redPacketGroupLayout?.isClickable = false
                }
                // QR_CODE both marks and hides the option, while QR_CODE_INVISIBLE below only
                // marks it. For example, disableChannels(QR_CODE) leaves the QR slot blank but
                // still taking up space.
                ShareChannelView.Channel.QR_CODE -> {
                    disableQRCode?.visibility = View.VISIBLE
                    qrCodeLayout?.isClickable = false
                    qrCodeLayout?.visibility = View.INVISIBLE
                }
                ShareChannelView.Channel.QR_CODE_INVISIBLE -> {
                    disableQRCode?.visibility = View.VISIBLE
                    qrCodeLayout?.isClickable = false
                }
                ShareChannelView.Channel.COPY_LINK -> {
                    disableCopyLink?.visibility = View.VISIBLE
                    copyLinkLayout?.isClickable = false
                }
                else -> {}
            }
        }
    }

    //隐藏应用,复制链接,二维码
    fun hintChannels() {
        // Only the app option becomes GONE and gives up its space; the QR and copy-link slots keep
        // theirs, and the view field is left unchanged.
        appLayout?.visibility =  View.GONE
        qrCodeLayout?.visibility = View.INVISIBLE
        copyLinkLayout?.visibility = View.INVISIBLE
    }

    fun setRedPacketGroupIcon(bitmap: Bitmap) {
        val wxTimeLineIcon: View = this.findViewById(R.id.wx_timeline_icon)
        // Size the group icon like the WeChat timeline icon once it has been laid out
        wxTimeLineIcon.post {
            // Posting waits until the timeline icon has been laid out, so its size is real rather
            // than 0. If the image view has no layout params yet, only the bitmap is applied.
            // Reassigning the params triggers a new layout.
            var redPacketGroupIconViewParams: ViewGroup.LayoutParams? = redPacketGropImageView?.layoutParams
            redPacketGroupIconViewParams?.width = wxTimeLineIcon.width
            redPacketGroupIconViewParams?.height = wxTimeLineIcon.height
            redPacketGropImageView?.layoutParams = redPacketGroupIconViewParams
            redPacketGropImageView?.setImageBitmap(bitmap)
        }
    }

    /**
     * Replaces any earlier listener, since only one receives selections.
     */
    fun setOnSelectedListener(listener: OnSelectedListener) {
        this.listener = listener
    }
}
