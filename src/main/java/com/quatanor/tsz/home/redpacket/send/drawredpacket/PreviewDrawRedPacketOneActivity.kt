/*
 * Shows a read-only preview of a draw red packet built from the DrawRedPacketModel passed in the
 * intent. checkIntent stores the model. onCreate then runs initData, which sizes the indicator
 * dots and builds the picture pager adapter, and then initView, which binds the labels, wires the
 * shop link and help dialog, and attaches the adapter. When the model has a video URL, the pager
 * gets an extra leading cover page. updateDotLayout rebuilds the indicator row from a matching
 * count on every page change.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog
import com.quatanor.tsz.util.MediaUtil

class PreviewDrawRedPacketOneActivity : BaseActivity() {

    private var extractNumber = ""
    private var deadLine = ""
    private var sharedNumber = ""
    private var content = ""
    private var videoUrl = ""
    /**
     * Set only by checkIntent. The adapter and initView dereference it with !!, so it must be
     * non-null once initView runs.
     */
    private var model: DrawRedPacketModel? = null
    private var dotParams: LinearLayout.LayoutParams? = null
    private lateinit var viewPager: ViewPager
    private lateinit var extractNumberView: TextView
    private lateinit var deadLineView: TextView
    private lateinit var sharedNumberView: TextView
    private lateinit var contentView: TextView
    private lateinit var dotLayout: LinearLayout
    private lateinit var linkLayout: RelativeLayout
    private lateinit var adapter: PagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_draw)

        setTitle(model?.groupName)

        // initData must run first because it assigns the lateinit adapter and dotParams that
        // initView and updateDotLayout use. Swapping the calls would throw on the uninitialized
        // adapter.
        initData()
        initView()
    }

    private fun initData() {

        // Page indicator dots are 1.4 times the middle margin
        var dotSize = resources.getDimensionPixelSize(R.dimen.margin_middle_size)
        // Integer division truncates before doubling. A 10 px margin gives 10 + 4 = 14, but 12 px
        // gives 12 + 2*2 = 16 rather than 16.8.
        dotSize += dotSize / 5 * 2

        dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
        val margin = resources.getDimensionPixelSize(R.dimen.margin_small_size)
        dotParams!!.leftMargin = margin
        dotParams!!.rightMargin = margin

        adapter = object : PagerAdapter() {
            // instantiateItem returns the page view itself, so a page matches its key only by
            // equality with that view.
            override fun isViewFromObject(view: View?, obj: Any?): Boolean = view?.equals(obj) ?: false

            override fun getCount(): Int {
                // A non-blank video URL adds one leading page, so 3 pictures plus a video give 4
                // pages.
                return if ("" != model!!.videoUrl!!.trim() && model!!.productPics.isNotEmpty()) model!!.productPics.size + 1 else model!!.productPics.size
            }

            override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
                container!!.removeView(obj as? View)
            }

            override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
                var view: View? = null
                // With a video, page 0 is a cover built from productPics[0], and later positions
                // read productPics[position - 1]. So positions 1..3 of a 4-page pager show
                // pictures 0..2.
                if ("" != model!!.videoUrl!!.trim()) {
                    if (position == 0) {
                        // First page: cover image with a play button that opens the video
                        val relativeLayout = RelativeLayout(this@PreviewDrawRedPacketOneActivity)
                        val imageView = ImageView(this@PreviewDrawRedPacketOneActivity)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        MediaUtil.displayImage(model!!.productPics[position], false, imageView)
                        view = relativeLayout
                        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        view.addView(imageView, params)

                        val imageViewButton = ImageView(this@PreviewDrawRedPacketOneActivity)
                        imageViewButton.setImageResource(R.mipmap.video_view)
                        imageViewButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        imageViewButton.isClickable = true
                        imageViewButton.setOnClickListener {
                            startActivity(Intent(this@PreviewDrawRedPacketOneActivity, BrowserActivity::class.java).putExtra("link", model!!.videoUrl))
                        }
                        // The button fills the whole cover, and CENTER_INSIDE only centers its
                        // icon. A tap anywhere on the cover therefore opens the video in
                        // BrowserActivity.
                        val playButtonParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT)
                        view.addView(imageViewButton, playButtonParams)

                        container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    } else {
                        view = ImageView(this@PreviewDrawRedPacketOneActivity)
                        view.scaleType = ImageView.ScaleType.CENTER_CROP
                        MediaUtil.displayImage(model!!.productPics[position - 1], false, view)
                        view.isClickable = true
                        view.setOnClickListener {  }
                        container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    }
                } else {
                    // Without a video, each position maps straight to the same index in
                    // productPics.
                    view = ImageView(this@PreviewDrawRedPacketOneActivity)
                    view.scaleType = ImageView.ScaleType.CENTER_CROP
                    MediaUtil.displayImage(model!!.productPics[position], false, view)
                    view.isClickable = true
                    view.setOnClickListener {  }
                    container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
                return view
            }
        }
    }

    private fun initView() {
        extractNumberView = findViewById<TextView>(R.id.extract_win_number_of_people)
        deadLineView = findViewById<TextView>(R.id.draw_deadline)
        sharedNumberView = findViewById<TextView>(R.id.joined_share_number_of_people)
        contentView = findViewById<TextView>(R.id.content)
        dotLayout = findViewById<LinearLayout>(R.id.dot_layout)
        linkLayout = findViewById<RelativeLayout>(R.id.link_layout)

        // A null shopLink also compares unequal to the empty string, so the row is shown and the
        // click falls back to passing an empty link.
        if ("" != model?.shopLink) {
            linkLayout.visibility = View.VISIBLE
            linkLayout.setOnClickListener {
                startActivity(Intent(this@PreviewDrawRedPacketOneActivity, BrowserActivity::class.java).putExtra("link", model?.shopLink ?: ""))
            }
        } else {
            linkLayout.visibility = View.GONE
        }
        extractNumberView.text = resources.getString(R.string.extract_win_number_of_people, model!!.winNum)
        deadLineView.text = resources.getString(R.string.draw_deadline, model!!.lotteryTime)
        sharedNumberView.text = resources.getString(R.string.joined_share_number_of_people, 0)
        contentView.text = model!!.productSub

        viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = adapter
        // The dots are rebuilt from scratch on every page selection. They are also built once
        // below, so the first page is highlighted before any swipe.
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                updateDotLayout()
            }
        })
        updateDotLayout()

        // Pager height is scaled to 1460/1920 of the screen height
        viewPager.post({
            val params = viewPager.layoutParams
            // For example, a 1280 px tall screen gives 1280 / 1920 * 1460 ≈ 973 px. Doing this
            // inside post defers it to a later turn of the UI thread's message queue.
            params.height = (resources.displayMetrics.heightPixels.toDouble() / 1920 * 1460).toInt()
            viewPager.layoutParams = params
        })

        findViewById<View>(R.id.equity_draw).setOnClickListener {
            TransactionHelpDialog(this@PreviewDrawRedPacketOneActivity, getString(R.string.equity_draw), getString(R.string.equity_draw_detail)).show()
        }
    }


    private fun updateDotLayout() {
        dotLayout.removeAllViews()

        val drawRedPacketModel = model
        var length = drawRedPacketModel?.productPics?.size ?: 0
        // A video adds a dot only when there is at least one picture. With 2 pictures and a video,
        // 3 dots are drawn, and the one equal to viewPager.currentItem is highlighted.
        if ("" != drawRedPacketModel?.videoUrl?.trim() && length != 0) {
            length += 1
        }
        for (i in 0..length - 1) {
            val dot = View(this)
            if (viewPager.currentItem == i) {
                dot.setBackgroundResource(R.drawable.guide_dot_highlight_shape)
            } else {
                dot.setBackgroundResource(R.drawable.guide_dot_normal_shape)
            }
            dotLayout.addView(dot, i, dotParams)
        }
        // One page or none needs no indicator, so the row is hidden. With length 0, the loop above
        // adds nothing.
        if (length == 0 || length == 1) dotLayout.visibility = View.GONE else dotLayout.visibility = View.VISIBLE
    }


    override fun checkIntent(intent: Intent?): Boolean {
        // The cast throws if the extra holds some other Serializable type. A missing extra leaves
        // model null, and the method returns false.
        model = intent?.getSerializableExtra(PreviewDrawRedPacketOneActivity.DRAW_RED_PACKET_MODEL) as DrawRedPacketModel?
        if (model == null) {
            return false
        }
        return true
    }

    companion object {

        /**
         * Intent extra key under which callers put the DrawRedPacketModel that checkIntent reads.
         */
        const val DRAW_RED_PACKET_MODEL = "drawRedPacketModel"
    }
}
