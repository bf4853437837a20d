/*
 * An abstract detail screen for one red packet pool that subclasses extend by supplying their own
 * content view. During onCreate it builds a looping image carousel adapter, then looks up the
 * views, then fetches the details. The reply comes back through onResponse by request code and
 * fills the model, which bindData spreads over the carousel, dots, summary, favourite button and
 * link row. Favourite toggling goes through collection() or onUserLogin, which pick the add or
 * cancel endpoint from model.isFav; a successful reply then flips that flag locally. initData must
 * run before initView, because initView hands the adapter to the pager.
 */
package com.quatanor.tsz.home.redpacket.detail

import android.graphics.Bitmap
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.quatanor.tsz.R
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketDetailModel
import com.quatanor.tsz.my.RedPacketRechargeActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.view.AutoScrollViewPager
import com.quatanor.tsz.view.AutoScrollViewPagerAdapter
import com.quatanor.tsz.view.TszProgress

import org.json.JSONObject

abstract class AbstractRedPacketDetailActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Intent extra key for the pool id; checkIntent treats a missing extra or 0 as invalid.
         */
        val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
    }

    /**
     * Request codes let onResponse tell the detail reply from the favourite reply.
     */
    protected val GET_RED_PACKET_DETAIL_REQUEST_CODE = 1
    private val CHANEL_COLLECTION_REQUEST_CODE = 2
    /**
     * Set by checkIntent, and 0 when the extra is absent.
     */
    protected var redPoolId: Int? = null

    /**
     * Null until the first successful detail reply; bindData, redPreviewBindData and the favourite
     * reply all dereference it with !!.
     */
    protected var model: RedPacketDetailModel? = null

    protected var progress: TszProgress? = null
    protected var viewPager: AutoScrollViewPager? = null
    
    /**
     * Image URLs shared by the carousel adapter and the dot indicator; bindData clears it before
     * refilling, while redPreviewBindData only appends.
     */
    protected var images: MutableList<String> = ArrayList()
    
    private var dotLayout: LinearLayout? = null
    
    protected var adapter: AutoScrollViewPagerAdapter? = null
    
    /**
     * One params object reused for every dot, built in initData.
     */
    private var dotParams: LinearLayout.LayoutParams? = null
    
    var contentView: TextView? = null
    
    private var topBar: View? = null
    
    private var linkLayout: View? = null
    
    private var collectionLayout: View? = null
    
    private var collectionImageView: ImageView? = null
    
    private var collectionTextView: TextView? = null

    /**
     * Copied from the model in bindData.
     */
    protected var redSumAmount: Double? = null

    protected var videoImageView: ImageView? = null

    /**
     * A queue owned by this activity: started in onCreate, then cancelled and stopped in
     * onDestroy.
     */
    private var volleyRequestQueue: RequestQueue? = null

    /**
     * Slides the top bar down from one full height above its place into position over 200; played
     * by bindData only when the audit status is not 1.
     */
    private val topBarShowAnimation: Animation = TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f)
                .apply { duration = 200 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.envelope_details)

        setContentView(R.layout.activity_red_packet_detail)

        volleyRequestQueue = Volley.newRequestQueue(this)
        volleyRequestQueue!!.start()


        // Order matters: initView assigns adapter to the pager, so initData has to build it first.
        initData()
        initView()

        val contentLayout = findViewById<FrameLayout>(R.id.content_layout)
        // A subclass returning null gets an empty FrameLayout, so the container is never left
        // without a child.
        contentLayout.addView(onCreateContentLayout() ?: FrameLayout(this),
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        getDataFromServer()
    }

    open protected fun getDataFromServer() {
        // Without login or with pool id 0 no request is sent and the progress view is left as it
        // is.
        if (!TszApplication.getInstance().isLogin || redPoolId == 0) {
            return
        }

        progress!!.loading()

        val parameters = HashMap<String, String>()
        parameters.put("userId", TszApplication.getInstance().loginModel.id.toString() + "")
        parameters.put("batchId", redPoolId!!.toString())
        // The qcFlag is added only when the launching activity name in the intent is
        // RedPacketRechargeActivity.
        if (RedPacketRechargeActivity::class.java.name == intent.getStringExtra(BaseActivity.FROM_ACTIVITY_NAME)) {
            parameters.put("qcFlag", "1")
        }
        // The reply is delivered to onResponse with GET_RED_PACKET_DETAIL_REQUEST_CODE.
        addRequest(Url.NEW_RED_DETAILS, parameters,
                GET_RED_PACKET_DETAIL_REQUEST_CODE)
    }

    /**
     * Subclasses return the view that fills content_layout below the shared header.
     */
    abstract fun onCreateContentLayout(): View?

    private fun initData() {
        // Dot size is the middle margin plus two fifths of it in integer math; with 12 px this
        // gives 12 + 12/5*2 = 12 + 4 = 16.
        var dotSize = resources.getDimensionPixelSize(R.dimen.margin_middle_size).let { it + it / 5 * 2 }

        dotParams = LinearLayout.LayoutParams(dotSize, dotSize)
        // This small margin is used as the left and right gap between dots.
        val dotMargin = resources.getDimensionPixelSize(R.dimen.margin_small_size)
        dotParams!!.leftMargin = dotMargin
        dotParams!!.rightMargin = dotMargin

        // A tap on a carousel image opens the extension URL only when the audit status is not 1;
        // before a model exists the status defaults to 1, so taps do nothing.
        val goDetailLayout = View.OnClickListener {
            if ((model?.auditStatus ?: 1) != 1) {
                startActivity(Intent(this, BrowserActivity::class.java).putExtra("link", model?.extensionUrl ?: ""))
            }
        }

        adapter = object : AutoScrollViewPagerAdapter() {

            override fun isViewFromObject(view: View?, obj: Any): Boolean {
                return view?.equals(obj) ?: false
            }

            override fun getCount(): Int {
                // Two or more images report Integer.MAX_VALUE pages, so swiping appears endless
                // and positions wrap by modulo; zero or one image reports the exact size, so a
                // single image does not page.
                return if (images.size != 0 && images.size != 1) Integer.MAX_VALUE else images.size
            }

            override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
                container!!.removeView(obj as? View)
            }

            override fun instantiateItem(container: ViewGroup?, position: Int): Any {
                // Each page is a RelativeLayout holding a hidden image and a centred spinner,
                // which the load callbacks swap.
                val layout = RelativeLayout(this@AbstractRedPacketDetailActivity)
                layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

                val goDetailBtn = ImageView(this@AbstractRedPacketDetailActivity)
                goDetailBtn.scaleType = ImageView.ScaleType.CENTER_CROP
                goDetailBtn.isClickable = true
                goDetailBtn.setOnClickListener(goDetailLayout)
                layout.addView(goDetailBtn, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT))
                goDetailBtn.visibility = View.GONE

                val progressBar = ProgressBar(this@AbstractRedPacketDetailActivity, null,
                        android.R.attr.progressBarStyleLarge)
                layout.addView(progressBar,
                        RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT).apply { addRule(RelativeLayout.CENTER_IN_PARENT) })
                progressBar.visibility = View.VISIBLE

                // The page position wraps onto the list, e.g. with 3 images position 7 shows index
                // 1; the count is only non-zero when images is non-empty, so size is never 0 here.
                var url = images[position % images.size]
                // An empty URL leaves the spinner showing and the image hidden.
                if (url != "") {
                    if (url.startsWith("/")) {
                        url = "file://" + url
                        MediaUtil.loadImage(url, object : MediaUtil.OnImageLoadListener {
                            override fun onStart() {
                            }

                            // On failure the empty image is still shown, so taps keep reaching the
                            // detail listener, and the spinner is hidden.
                            override fun onFailed() {
                                goDetailBtn.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }

                            override fun onComplete(bitmap: Bitmap) {
                                goDetailBtn.setImageBitmap(bitmap)
                                goDetailBtn.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }

                            override fun onCanceled() {
                            }
                        })
                    } else {
                        MediaUtil.volleyLoadImage(url, object : MediaUtil.OnImageLoadListener {
                            override fun onStart() {
                            }

                            override fun onFailed() {
                                goDetailBtn.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }

                            override fun onComplete(bitmap: Bitmap) {
                                goDetailBtn.setImageBitmap(bitmap)
                                goDetailBtn.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }

                            override fun onCanceled() {

                            }
                        })
                    }
                }

                // The page is inserted at index 0 of the container and returned as the key that
                // isViewFromObject compares.
                container?.addView(layout, 0)
                return layout
            }

        }
    }

    private fun initView() {
        progress = findViewById<TszProgress>(R.id.progress)
        // The reload button on the progress view simply repeats the detail request.
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }
        })

        viewPager = findViewById<AutoScrollViewPager>(R.id.view_pager)
        // Keeps up to three pages on each side alive, so neighbours are not re-created and
        // reloaded on every swipe.
        viewPager!!.setOffscreenPageLimit(3)
        viewPager!!.adapter = adapter
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float,
                                        positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                updateDotLayout()
            }
        })
        // Auto-scrolling starts before any images exist; bindData and redPreviewBindData stop and
        // restart it once the list is filled.
        viewPager!!.startScroll(5000)

        // After layout, the pager height is set to screen height times 1460/1920, e.g. a 1280 px
        // screen gives 973 px.
        viewPager!!.post {
            val params = viewPager!!.layoutParams
            params.height = (resources.displayMetrics.heightPixels.toDouble() / 1920 * 1460).toInt()
            viewPager!!.layoutParams = params
        }

        videoImageView = findViewById<ImageView>(R.id.image_video_view)
        videoImageView!!.setOnClickListener(this)

        dotLayout = findViewById<LinearLayout>(R.id.dot_layout)
        contentView = findViewById<TextView>(R.id.content)
        topBar = findViewById(R.id.top_bar)
        linkLayout = findViewById(R.id.link_layout)
        linkLayout!!.setOnClickListener(this)
        collectionImageView = findViewById<ImageView>(R.id.collect_image)
        collectionTextView = findViewById<TextView>(R.id.collect_text)
        collectionLayout = findViewById(R.id.collection_layout)
        collectionLayout!!.setOnClickListener { collection() }
        // After layout, the divider is sized to the collection row height minus three small
        // margins, e.g. 120 - 3*8 = 96.
        collectionLayout!!.post({
            findViewById<View>(R.id.line).layoutParams.height = collectionLayout!!.height - resources.getDimensionPixelSize(R.dimen.margin_small_size) * 3
        })
    }

    /**
     * A user who is not logged in is sent to the login screen; a logged-in user with a loaded
     * model and a non-zero batch id gets an add or cancel favourite request.
     */
    private fun collection() {
        fun login() {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }

        if (!TszApplication.getInstance().isLogin) {
            login()
        } else if ((model?.batchId ?: 0) != 0) {
            val parameters = HashMap<String, String>()
            parameters.put("userId", TszApplication.getInstance().loginModel.id)
            parameters.put("batchId", model!!.batchId.toString() + "")
            // The endpoint is chosen from the current isFav; the flag itself changes only when the
            // reply succeeds.
            addRequest(if (model!!.isFav) Url.CANCLE_USER_REDFAV else Url.REDFAV, parameters,
                    CHANEL_COLLECTION_REQUEST_CODE)
        }
    }
    
    /**
     * Lets subclasses repeat the detail request after their own changes.
     */
    protected fun refreshData() {
        getDataFromServer()
    }

    /**
     * On login it sends the same add-or-cancel favourite request as collection(), as long as a
     * model with a non-zero batch id is loaded.
     */
    override fun onUserLogin() {
        super.onUserLogin()

        if ((model?.batchId ?: 0) == 0) {
            return
        }

        val parameters = HashMap<String, String>()
        parameters.put("userId", TszApplication.getInstance().loginModel.id)
        parameters.put("batchId", model!!.batchId.toString() + "")
        addRequest(if (model!!.isFav) Url.CANCLE_USER_REDFAV else Url.REDFAV, parameters,
                CHANEL_COLLECTION_REQUEST_CODE)
    }

    /**
     * The preview mode hides the top bar, link row and collection row, and appends the model's
     * images without clearing the list first.
     */
    protected fun redPreviewBindData() {
        setTitle(R.string.preview)
        topBar!!.visibility = View.GONE
        linkLayout!!.visibility = View.GONE
        collectionLayout!!.visibility = View.GONE
        // The video button shows only when videoUrl is non-empty.
        if ("" == model!!.videoUrl) {
            videoImageView!!.visibility = View.GONE
        } else {
            videoImageView!!.visibility = View.VISIBLE
        }
        var summary: String? = null
        if (model!!.auditStatus == 1) { // 如果审核未通过，显示默认的图。
            for (i in model!!.defaultPic) {
                images.add(i.extensionPicUrl)
            }
            summary = model!!.defaultExtensionSub
        } else {
            for (i in model!!.pictures) {
                images.add(i.extensionPicUrl)
            }
            summary = model!!.extensionSub
        }
        // The summary view is filled and shown only for non-empty text; otherwise it keeps its
        // earlier state.
        if("" != summary) {
            contentView!!.text = summary
            contentView!!.visibility = View.VISIBLE
        }
        // The adapter is notified first so the pager sees the new count, then the dots are rebuilt
        // and auto-scrolling restarts.
        adapter!!.notifyDataSetChanged()
        updateDotLayout()
        viewPager!!.stopScroll()
        viewPager!!.startScroll(5000)
    }

    /**
     * Fills the screen from model after a successful detail reply, replacing the previous image
     * list.
     */
    protected fun bindData() {
        if ("" == model!!.videoUrl) {
            videoImageView!!.visibility = View.GONE
        } else {
            videoImageView!!.visibility = View.VISIBLE
        }
        setTitle(model!!.brandContent)
        redSumAmount = model!!.redSumAmount
        images.clear()

        var summary: String?
        if (model!!.auditStatus == 1) { // 如果审核未通过，显示默认的图。
            for (i in model!!.defaultPic) {
                images.add(i.extensionPicUrl)
            }
            summary = model!!.defaultExtensionSub
        } else {
            for (i in model!!.pictures) {
                images.add(i.extensionPicUrl)
            }
            summary = model!!.extensionSub
        }
        adapter!!.notifyDataSetChanged()
        updateDotLayout()
        viewPager!!.stopScroll()
        viewPager!!.startScroll(5000)

        if("" != summary) {
            contentView!!.text = summary
            contentView!!.visibility = View.VISIBLE
        }

        // A favourited pool shows the collected label; otherwise the label depends on whether an
        // extension URL exists.
        if (model!!.isFav) {
            collectionTextView!!.setText(R.string.collected)
            collectionImageView!!.setImageResource(R.mipmap.collecttwo)
        } else {
            if ("" == model!!.extensionUrl) {
                collectionTextView!!.setText(R.string.collection2)
            } else {
                collectionTextView!!.setText(R.string.collection)
            }
            collectionImageView!!.setImageResource(R.mipmap.collectone)
        }
        // The link row and its divider appear together, and only when the model has an extension
        // URL.
        if ("" == model!!.extensionUrl) {
            linkLayout!!.visibility = View.GONE
            findViewById<View>(R.id.line).visibility = View.GONE
        } else {
            linkLayout!!.visibility = View.VISIBLE
            findViewById<View>(R.id.line).visibility = View.VISIBLE
        }

        // The top bar appears with its slide animation only when the audit status is not 1.
        if (model!!.auditStatus != 1) {
            topBar!!.startAnimation(topBarShowAnimation)
            topBar!!.visibility = View.VISIBLE
        }
    }

    /**
     * Rebuilds the dots from scratch on every call: one per image, with the highlighted one at
     * currentItem modulo the count; with no images the loop range 0..-1 is empty, so the modulo
     * never runs.
     */
    protected fun updateDotLayout() {
        dotLayout!!.removeAllViews()
        for (i in 0..images.size - 1) {
            val dotView = View(this)

            if (viewPager!!.currentItem % images.size == i) {
                dotView.setBackgroundResource(R.drawable.guide_dot_highlight_shape)
            } else {
                dotView.setBackgroundResource(R.drawable.guide_dot_normal_shape)
            }

            dotLayout!!.addView(dotView, i, dotParams)
        }

        // With fewer than two images there is nothing to page through, so the dots are hidden.
        if (images.size == 0 || images.size == 1) {
            dotLayout!!.visibility = View.GONE
        } else {
            dotLayout!!.visibility = View.VISIBLE
        }
    }

    override fun checkIntent(intent: Intent?): Boolean {
        // A missing intent or extra yields 0, which makes the check fail.
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        return redPoolId != 0
    }

    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_RED_PACKET_DETAIL_REQUEST_CODE) { //新的红包详情
            if (response.optBoolean("success", false)) {
                // The "data" object of the reply becomes a new model, replacing any earlier one,
                // before binding.
                model = RedPacketDetailModel(response.optJSONObject("data"))

                bindData()
                progress!!.loadingSuccess()
            } else {
                // A failed detail request switches the progress view to its failed state, from
                // which onReload retries.
                progress!!.loadingFailed()
            }
        } else if (requestCode == CHANEL_COLLECTION_REQUEST_CODE) {
            // A failed favourite reply changes nothing, so the icon and flag stay as they were.
            if (response.optBoolean("success", false)) {
                // Flips the local isFav to match the request just made and updates the icon, label
                // and toast to fit.
                if (model!!.isFav) {
                    model!!.isFav = false
                    collectionImageView!!.setImageResource(R.mipmap.collectone)
                    if ("" == model!!.extensionUrl) {
                        collectionTextView!!.setText(R.string.collection2)
                    } else {
                        collectionTextView!!.setText(R.string.collection)
                    }
                    Toast.makeText(this, getString(R.string.cancle_collection_success), Toast.LENGTH_SHORT).show()
                } else {
                    model!!.isFav = true
                    collectionImageView!!.setImageResource(R.mipmap.collecttwo)
                    collectionTextView!!.setText(R.string.collected)
                    Toast.makeText(this, getString(R.string.collection_sucess),
                            Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels requests in this queue tagged with this activity, then stops it.
        volleyRequestQueue!!.cancelAll(this)
        volleyRequestQueue!!.stop()
    }

    override fun onClick(v: View?) {
        // The two id checks are independent; the video button opens the browser with the model's
        // video URL, or an empty string if there is no model.
        if (v?.id == R.id.image_video_view) {
            val intent = Intent()
            intent.setClass(this, BrowserActivity::class.java)
            intent.putExtra("video_link", model?.videoUrl ?: "")
            startActivity(intent)
        }

        if (v?.id == R.id.link_layout) {
            // Like the carousel tap, the link row opens the extension URL only when the audit
            // status is not 1.
            if ((model?.auditStatus ?: 1) != 1) {
                startActivity(Intent(this, BrowserActivity::class.java).putExtra("link", model?.extensionUrl ?: ""))
            }
        }
    }
}
