/*
 * Shows a preview of an ad red packet page built from intent extras: a swipeable pager of images,
 * optionally led by a video cover page, a row of page dots, a text block and an optional link row.
 * checkIntent fills the shared model from the extras, and onCreate then runs initData, which sizes
 * the dots and builds the pager adapter, followed by initView, which binds the views, attaches
 * that adapter and draws the dots. Each page change rebuilds the whole dot row from the pager's
 * current item. Tapping the video cover's play icon or the link row opens BrowserActivity with the
 * URL under the "link" extra.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.model.RedPacketDetailModel
import com.quatanor.tsz.util.MediaUtil

class PreviewQrCodeRedPacketActivity : BaseActivity() {
    /**
     * Holds the values read in checkIntent; the adapter, initView and updateDotLayout all read it,
     * so pictures, videoUrl and extensionUrl must be set before the views are built.
     */
    var model = RedPacketDetailModel(null)
    private var adapter: PagerAdapter? = null

    private var viewPager: ViewPager? = null
    private var dotLayout: LinearLayout? = null
    private var linkLayout: RelativeLayout? = null
    private var contentView: TextView? = null

    private var dotParams: LinearLayout.LayoutParams? = null
    /**
     * Slides from one full own height above its resting place (Y from -1.0 relative to self) down
     * to that place, with no horizontal movement.
     */
    private val topBarShowAnimation: Animation = TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f)

    /**
     * Runs for 200 ms after a 200 ms start delay.
     */
    init {
        topBarShowAnimation.duration = 200
        topBarShowAnimation.startOffset = 200
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_preview_qr_code)

        setTitle(getString(R.string.preview))

        // initData must run first: initView hands adapter to the pager, and updateDotLayout uses
        // dotParams, and both stay null until initData runs.
        initData()
        initView()
    }

    private fun initData() {
        var dotSize = resources.getDimensionPixelSize(R.dimen.margin_middle_size)
        // Enlarges the dot by two fifths using integer division, so 10 px becomes 10 + 10/5*2 =
        // 14, while 7 px becomes 7 + 1*2 = 9.
        dotSize += dotSize / 5 * 2
        dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
        val margin = resources.getDimensionPixelSize(R.dimen.margin_small_size)
        dotParams!!.leftMargin = margin
        dotParams!!.rightMargin = margin

        adapter = object : PagerAdapter() {
            // Pages are the View objects that instantiateItem returns, so a page matches its key
            // only when it is that same view.
            override fun isViewFromObject(view: View?, `object`: Any?): Boolean {
                return view?.equals(`object`) ?: false
            }

            override fun getCount(): Int {
                // With a non-blank video URL an extra page is counted in front of the pictures, so
                // 3 pictures give 4 pages; otherwise there is one page per picture.
                return if ("" != model.videoUrl.trim()) model.pictures.size + 1 else model.pictures.size
            }

            override fun destroyItem(container: ViewGroup?, position: Int, `object`: Any?) {
                container!!.removeView(`object` as? View)
            }

            override fun instantiateItem(container: ViewGroup?, position: Int): Any? {
                var view: View
                // In the video case, page 0 is a cover and later pages shift back by one into
                // pictures, so position 2 shows pictures[1].
                if ("" != model.videoUrl.trim()) {
                    if (position == 0) {
                        val layout = RelativeLayout(this@PreviewQrCodeRedPacketActivity)
                        val imageView = ImageView(this@PreviewQrCodeRedPacketActivity)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        // The cover image is pictures[0], so a video page needs at least one
                        // picture; checkIntent returns true only when there is one.
                        MediaUtil.displayImage(model.pictures[position].extensionPicUrl, false, imageView)
                        layout.addView(imageView, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

                        // Play icon laid over the cover, centered and not scaled up; it is what
                        // opens the video URL in BrowserActivity.
                        val playView = ImageView(this@PreviewQrCodeRedPacketActivity)
                        playView.setImageResource(R.mipmap.video_view)
                        playView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        playView.isClickable = true
                        playView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                startActivity(Intent(this@PreviewQrCodeRedPacketActivity, BrowserActivity::class.java).putExtra("link", model.videoUrl))
                            }
                        })
                        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                        params.addRule(RelativeLayout.CENTER_IN_PARENT)
                        layout.addView(playView, params)
                        view = layout
                        container!!.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    } else {
                        val imageView = ImageView(this@PreviewQrCodeRedPacketActivity)
                        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                        MediaUtil.displayImage(model.pictures[position - 1].extensionPicUrl, false, imageView)
                        // The listener is empty, so tapping a picture page starts nothing.
                        imageView.isClickable = true
                        imageView.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {}
                        })
                        container!!.addView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        view = imageView
                    }
                } else {
                    val imageView = ImageView(this@PreviewQrCodeRedPacketActivity)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    MediaUtil.displayImage(model.pictures[position].extensionPicUrl, false, imageView)
                    // Same empty tap handling as the video case's picture pages; the position maps
                    // straight to pictures with no offset.
                    imageView.isClickable = true
                    imageView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View) {}
                    })
                    container!!.addView(imageView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    view = imageView
                }
                return view
            }
        }
    }

    private fun initView() {
        contentView = findViewById<TextView>(R.id.content)
        dotLayout = findViewById<LinearLayout>(R.id.dot_layout)
        linkLayout = findViewById<RelativeLayout>(R.id.link_layout)

        // The link row is shown and made tappable only when a non-empty extension URL was stored
        // by checkIntent.
        if ("" != model.extensionUrl) {
            linkLayout!!.visibility = View.VISIBLE
            linkLayout!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    startActivity(Intent(this@PreviewQrCodeRedPacketActivity, BrowserActivity::class.java).putExtra("link", model.extensionUrl))
                }
            })
        } else {
            linkLayout!!.visibility = View.GONE
        }

        contentView!!.text = model.extensionSub
        viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager!!.adapter = adapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                updateDotLayout()
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // Draws the dots once for the first page, since onPageSelected fires only on later page
        // changes.
        updateDotLayout()

        // Scale the pager height to 1460/1920 of the screen height
        viewPager!!.post {
            val params = viewPager!!.layoutParams
            // For example, a 1280 px tall screen gives 1280 / 1920 * 1460 = 973.3, truncated to
            // 973 px.
            val height = (resources.displayMetrics.heightPixels.toDouble() / 1920 * 1460).toInt()
            params.height = height
            viewPager!!.layoutParams = params
        }
    }

    private fun updateDotLayout() {
        // Rebuilds every dot on each call instead of updating them, so the highlighted dot always
        // matches viewPager.currentItem.
        dotLayout!!.removeAllViews()
        var count = model.pictures.size
        // The video page adds a dot only when there is at least one picture, so 2 pictures plus a
        // video give 3 dots, indices 0 to 2.
        if ("" != model.videoUrl.trim() && count != 0) count++
        for (i in 0..count - 1) {
            val dot = View(this)
            if (viewPager!!.currentItem == i) {
                dot.setBackgroundResource(R.drawable.guide_dot_highlight_shape)
            } else {
                dot.setBackgroundResource(R.drawable.guide_dot_normal_shape)
            }
            dotLayout!!.addView(dot, i, dotParams)
        }
        // With one page or none, the dot row is hidden.
        if (count == 0 || count == 1) {
            dotLayout!!.visibility = View.GONE
        } else {
            dotLayout!!.visibility = View.VISIBLE
        }
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A missing intent or missing extras fall back to empty strings, an ad time of 5 and an
        // empty image list.
        model.extensionSub = intent?.getStringExtra(PARAM_CONTENT_STRING) ?: ""
        model.extensionUrl = intent?.getStringExtra(PARAM_EXTENSION_URL) ?: ""
        model.adTime = intent?.getIntExtra(PARAM_AD_TIME_INTEGER, 5) ?: 5
        model.videoUrl = intent?.getStringExtra(PARAM_VIDEO_URL) ?: ""
        val array = intent?.getStringArrayListExtra(PARAM_IMAGES_ARRAYLIST) ?: ArrayList()
        for (item in array) {
            // Each image string becomes one Picture, appended in intent order to whatever
            // model.pictures already holds.
            model.pictures.add(RedPacketDetailModel.Picture(item))
        }
        // Returns true only when at least one image was supplied.
        return model.pictures.size != 0
    }

    /**
     * Extra keys that callers use to pass preview data, which checkIntent reads.
     */
    companion object {
        val PARAM_CONTENT_STRING = "content"
        val PARAM_IMAGES_ARRAYLIST = "images"
        val PARAM_EXTENSION_URL = "extensionUrl"
        val PARAM_AD_TIME_INTEGER = "adTime"
        val PARAM_VIDEO_URL = "videoUrl"
    }
}
