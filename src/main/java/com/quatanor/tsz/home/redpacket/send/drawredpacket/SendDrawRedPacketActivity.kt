/*
 * Collects the details for a prize draw (prize name, description, video link, pictures, number of
 * winners and draw time), lets the user preview it, then saves it as a template and publishes the
 * draw to a group. The form is pre-filled from one of three sources: a template passed in the
 * intent, a product picked from the hot list, or lottery info fetched by id. Submitting is a fixed
 * chain: saveTemplate validates and uploads local pictures, saveTemplateFromServer stores the
 * template, and finishDraw sends the lottery with the returned template id. The shared state
 * between steps is drawModel, templateId, winNum and lotteryTime.
 */
package com.quatanor.tsz.home.redpacket.send.drawredpacket

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.DrawRedPacketModel
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.model.TszHotModel
import com.quatanor.tsz.redpacketgroup.my.MyTszHotListActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.view.AddImageGridView
import com.quatanor.tsz.view.MyDatePickerDialog
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import org.json.JSONObject

/**
 * Acts as click listener for the preview, time and hot-product views, and as text watcher for the
 * four inputs plus the time label, so every edit re-runs previewData.
 */
class SendDrawRedPacketActivity : BaseActivity(), View.OnClickListener, TextWatcher {
    private var prizeInfoEdit: EditText? = null
    private var describePrizeEdit: EditText? = null
    private var videoLinkEdit: EditText? = null
    private var awardPeopleNumberEdit: EditText? = null
    /**
     * Shows the chosen draw time; its text being empty is what the preview and save checks use to
     * decide that no time was picked.
     */
    var runLotteryTimeView: TextView? = null

    private var previewView: TextView? = null

    private var previewViewMajia: TextView? = null

    private var photosListView: AddImageGridView? = null

    /**
     * bottomLayout is the bar fixed below the scroll view and scrollBottomLayout the copy inside
     * it; only one is visible at a time, toggled by the layout listener in initView.
     */
    private var bottomLayout: View? = null
    private var scrollBottomLayout: View? = null
    /**
     * Measured height of bottomLayout, taken in a posted runnable so it is read after layout; it
     * is the threshold for detecting a keyboard.
     */
    private var bottomHeight: Int = 0
    private var successView: TextView? = null
    private var successViewMajia: TextView? = null

    private var progress: TszLoadingDialog? = null

    private var hotAddSendGoodsView: TextView? = null
    /**
     * Request code used to open the hot list; onActivityResult matches the result code against
     * this same value.
     */
    private val GET_HOT_REQUEST_CODE = 200
    /**
     * Product chosen from the hot list; when no template is present it becomes the source for
     * setControlsValue.
     */
    private var tszModel: TszHotModel? = null
    var scrollView: ScrollView? = null
    /**
     * Scroll position saved when the keyboard appears, restored when it is hidden again.
     */
    var keyBroadShowScrollY: Int = 0

    private var linearPhotoLayout: LinearLayout? = null
    private var photo1View: ImageView? = null
    private var photo2View: ImageView? = null
    private var photo3View: ImageView? = null
    private var photo4View: ImageView? = null

    /**
     * Template passed in by the caller; a non-null model with a non-zero id means the draw is
     * built from an existing template.
     */
    private var redPacketTemplateModel: RedPacketTemplateModel? = null

    /**
     * Stays empty until both pickers finish; sent as the lotteryTime parameter by finishDraw.
     */
    var lotteryTime = ""
    private var templateId = 0

    /**
     * Template built in saveTemplate; the upload callback rewrites its picture paths and
     * saveTemplateFromServer reads it, so it must be set before either runs.
     */
    private var drawModel: RedPacketTemplateModel? = null
    private var drawRedPacketId = 0

    /**
     * Lottery info loaded for a non-zero lotteryId; when set, its pictures count as present for
     * the preview and save checks.
     */
    private var winnerModel: DrawRedPacketModel? = null
    /**
     * Created once with the activity; the picker only sets year through minute, so the seconds of
     * this instance carry over into lotteryTime.
     */
    internal var calendar = Calendar.getInstance()
    internal var year = 0
    internal var month = 0
    internal var day = 0
    internal var hour = 0
    internal var minute = 0
    internal var seconds: Int = 0

    /**
     * Winner count parsed in saveTemplate and sent by finishDraw.
     */
    internal var winNum: Int = 0
    private var lotteryId = 0
    private var groupId = 0
    private var type = 0
    private var isAuth = false
    private var isResend: Boolean = false


    /**
     * setControlsValue runs once here for the intent data and again later when the lottery info or
     * a hot-list product arrives.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_draw_red_packet)
        setTitle(R.string.send_draw_red_packet)
        initActionBar()

        initView()
        setControlsValue()
        // Lottery info is only requested when the intent carried a non-zero lotteryId.
        if (lotteryId != 0)
            getWinnerDataFromServer()
        // Any broadcast with the close action finishes this screen; it is unregistered in
        // onDestroy.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        registerReceiver(receiver, IntentFilter("com.quatanor.tsz.Action/actionCloseSendDrawRedPacket"))
    }

    /**
     * Adds a help icon at the right of the action bar that fetches a help link and opens it in
     * BrowserActivity.
     */
    private fun initActionBar() {
        val quesView = ImageView(this)
        quesView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help)
        quesView.isClickable = true
        quesView.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                // The blocking dialog is dismissed on any response; the browser opens only when
                // success is true.
                val progress = TszLoadingDialog.Builder(this@SendDrawRedPacketActivity).setCancelable(false).setHint(R.string.please_wait).build()
                progress.show()
                val params = HashMap<String, String>()
                params["type"] = "6"
                addRequest(Url.GET_AD_RED_PACKET_HELP, params, 0, object : RequestQueue.OnResponseListener {

                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        progress.dismiss()
                        if (response.optBoolean("success", false)) {
                            startActivity(Intent(this@SendDrawRedPacketActivity, BrowserActivity::class.java).putExtra("link", response.optString("data", "")))
                        }
                    }
                })
            }
        })
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
        quesView.setPadding(padding, padding, padding, padding)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        baseActionBar.addView(quesView, params)
    }

    /**
     * Binds the views and wires their listeners; the hot-product block reads
     * redPacketTemplateModel, type and isAuth, so those must already hold the intent values.
     */
    private fun initView() {
        hotAddSendGoodsView = findViewById<View>(R.id.hot_add_send_goods) as TextView
        hotAddSendGoodsView!!.setOnClickListener(this)
        prizeInfoEdit = findViewById<View>(R.id.prize_information) as EditText
        prizeInfoEdit!!.addTextChangedListener(this)
        describePrizeEdit = findViewById<View>(R.id.describe_prize) as EditText
        describePrizeEdit!!.addTextChangedListener(this)
        videoLinkEdit = findViewById<View>(R.id.video_link) as EditText
        videoLinkEdit!!.addTextChangedListener(this)
        awardPeopleNumberEdit = findViewById<View>(R.id.award_people_number) as EditText
        awardPeopleNumberEdit!!.addTextChangedListener(this)
        runLotteryTimeView = findViewById<View>(R.id.run_a_lottery_time) as TextView
        runLotteryTimeView!!.setOnClickListener(this)
        runLotteryTimeView!!.addTextChangedListener(this)
        previewView = findViewById<View>(R.id.preview) as TextView
        previewView!!.setOnClickListener(this)
        previewViewMajia = findViewById<View>(R.id.preview_majia) as TextView
        previewViewMajia!!.setOnClickListener(this)
        successView = findViewById<View>(R.id.success) as TextView
        successView!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                finishDrawRedPacket()
            }
        })
        successViewMajia = findViewById<View>(R.id.success_majia) as TextView
        successViewMajia!!.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                finishDrawRedPacket()
            }
        })
        // Any change to the picture grid re-evaluates whether preview can be enabled.
        photosListView = findViewById<View>(R.id.photos) as AddImageGridView
        photosListView!!.setOnDataChangedListener(object : AddImageGridView.OnDataChangedListener {

            override fun onDataChanged() {
                previewData()
            }
        })
        scrollView = findViewById<View>(R.id.scroll_view) as ScrollView
        scrollBottomLayout = findViewById<View>(R.id.scroll_bottom_layout)
        bottomLayout = findViewById<View>(R.id.frame_bottom_layout)
        bottomLayout!!.post(Runnable {
            bottomHeight = bottomLayout!!.height
            // Swap the fixed bottom bar for the in-scroll one while the soft keyboard is shown
            findViewById<View>(R.id.activity_layout).addOnLayoutChangeListener { view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (bottom != 0 && oldBottom != 0) {
                    // A shrink of at least bottomHeight means the keyboard opened; a growth larger
                    // than it means it closed. For example with bottomHeight 150 and bottom going
                    // 1800 to 1000, the drop of 800 hides the fixed bar and shows the in-scroll
                    // one; zero heights from the first layout pass are ignored.
                    if (oldBottom - bottom >= bottomHeight) {
                        keyBroadShowScrollY = scrollView!!.scrollY
                        bottomLayout!!.visibility = View.GONE
                        scrollBottomLayout!!.visibility = View.VISIBLE
                    } else if (bottom - oldBottom > bottomHeight) {
                        bottomLayout!!.visibility = View.VISIBLE
                        scrollBottomLayout!!.visibility = View.GONE
                        scrollView!!.smoothScrollTo(0, keyBroadShowScrollY)
                    }
                }
            }
        })
        // The hot-product entry is only shown when there is no usable template and the group type
        // is 2 or 3 with isAuth set; with a template it is hidden.
        if (redPacketTemplateModel == null || redPacketTemplateModel?.id == 0) {
            if (type == 2 || type == 3)
                if (isAuth) {
                    hotAddSendGoodsView!!.visibility = View.VISIBLE
                    hotAddSendGoodsView!!.setOnClickListener(this)
                }
        } else {
            hotAddSendGoodsView!!.visibility = View.GONE
        }
        linearPhotoLayout = findViewById<View>(R.id.linear_photo) as LinearLayout
        photo1View = findViewById<View>(R.id.photo1) as ImageView
        photo2View = findViewById<View>(R.id.photo2) as ImageView
        photo3View = findViewById<View>(R.id.photo3) as ImageView
        photo4View = findViewById<View>(R.id.photo4) as ImageView

    }

    /**
     * Loads the lottery by id; on success the data becomes winnerModel and the form is filled
     * again, though a template, if present, still takes priority there.
     */
    private fun getWinnerDataFromServer() {
        val params = HashMap<String, String>()
        params["lotteryId"] = "" + lotteryId
        addRequest(Url.GET_LOTTERY_INFO, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val data = response.optJSONObject("data")
                    if (data != null) {
                        winnerModel = DrawRedPacketModel(data)
                        if (winnerModel != null) {
                            setControlsValue()
                        }
                    }
                }
            }
        })
    }

    /**
     * Handles preview, the draw-time picker and the hot-product entry; the success buttons have
     * their own listeners.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.preview_majia, R.id.preview -> preview()
            R.id.run_a_lottery_time -> {
                val c = Calendar.getInstance()
                // The date picker opens first and its callback opens a 24-hour time picker; both
                // start from the current date and time, and lotteryTime is only set once a time is
                // chosen.
                val dialog = MyDatePickerDialog(this@SendDrawRedPacketActivity, android.R.style.Theme_Holo_Light_Dialog, DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
                    this@SendDrawRedPacketActivity.year = year
                    this@SendDrawRedPacketActivity.month = month
                    this@SendDrawRedPacketActivity.day = day
                    val timeDialog = TimePickerDialog(this@SendDrawRedPacketActivity, TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minute ->
                        this@SendDrawRedPacketActivity.hour = hourOfDay
                        this@SendDrawRedPacketActivity.minute = minute
                        calendar.set(this@SendDrawRedPacketActivity.year, this@SendDrawRedPacketActivity.month, this@SendDrawRedPacketActivity.day, this@SendDrawRedPacketActivity.hour, this@SendDrawRedPacketActivity.minute)
                        // The result uses the pattern year-month-day hour:minute:second, e.g.
                        // choosing 14:05 yields a string ending in 14:05 followed by the seconds
                        // already held in calendar.
                        lotteryTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(calendar.time)
                        runLotteryTimeView!!.text = lotteryTime
                    }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true)
                    timeDialog.show()
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH))
                // ColorDrawable(0) is fully transparent, so only the picker's own content is
                // drawn.
                dialog.window!!.setBackgroundDrawable(ColorDrawable(0))
                dialog.show()
            }
            // Opens the hot list in selector mode for the logged-in user; the chosen product
            // returns through onActivityResult.
            R.id.hot_add_send_goods -> startActivityForResult(Intent(this, MyTszHotListActivity::class.java).putExtra("isSelectorMode", true).putExtra("userId", TszApplication.getInstance().loginModel.id.toLong()), GET_HOT_REQUEST_CODE)
        }
    }

    /**
     * Reads the intent extras into fields; a user who is not logged in is also sent to the login
     * screen, though reading continues.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        }
        redPacketTemplateModel = intent.getSerializableExtra(DRAW_RED_PACKET_TYPE_MODEL) as? RedPacketTemplateModel
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        lotteryId = intent.getIntExtra(LOTTERY_ID, 0)
        type = intent.getIntExtra(GROUP_TYPE, 0)
        isAuth = intent.getBooleanExtra(IS_AUTH_BOOLEAN, false)
        if (isAuth) {
            hotAddSendGoodsView?.visibility = View.VISIBLE
        }
        isResend = intent.getBooleanExtra(IS_RE_SEND_BOOLEAN, false)
        // True when either groupId or lotteryId is non-zero, or when a template with a non-zero id
        // was passed. For example groupId 0, lotteryId 0 and no template gives false.
        return !(groupId == 0 && lotteryId == 0) || !(redPacketTemplateModel == null || redPacketTemplateModel?.id == 0)
    }

    /**
     * Fills the form from exactly one source, checked in order: template, then hot product, then
     * lottery info; later sources are ignored while an earlier one is set.
     */
    private fun setControlsValue() {
        if (redPacketTemplateModel != null && redPacketTemplateModel!!.id != 0) {
            prizeInfoEdit?.setText(redPacketTemplateModel!!.title)
            describePrizeEdit?.setText(redPacketTemplateModel!!.extensionSub)
            videoLinkEdit?.setText(redPacketTemplateModel!!.videoUrl)
            photosListView?.datas = redPacketTemplateModel!!.picUrlList
        } else if (tszModel != null) {
            prizeInfoEdit!!.setText(tszModel!!.productName)
            describePrizeEdit!!.setText(tszModel!!.productContent)
            videoLinkEdit!!.setText(tszModel!!.videoUrl)
            hotAddSendGoodsView!!.visibility = View.GONE
            val list = ArrayList<AddImageGridView.ImageModel>()
            // A single productPic takes precedence; the productPics list is used only when that is
            // null or empty.
            if (tszModel!!.productPic != null && "" != tszModel!!.productPic) {
                val model = AddImageGridView.ImageModel()
                model.path = tszModel!!.productPic
                list.add(model)
            } else {
                for (i in 0..tszModel!!.productPics.size - 1) {
                    val model = AddImageGridView.ImageModel()
                    model.path = tszModel!!.productPics.get(i)
                    list.add(model)
                }
            }
            photosListView?.datas = list
        } else if (winnerModel != null) {
            // Lottery info also sets the target group, and each non-empty field is written and
            // locked so it cannot be edited.
            groupId = winnerModel!!.groupId
            if (winnerModel!!.groupName != null && "" != winnerModel!!.groupName) {
                prizeInfoEdit!!.setText(winnerModel!!.groupName)
                prizeInfoEdit!!.isEnabled = false
            }
            if (winnerModel!!.productSub != null && "" != winnerModel!!.productSub) {
                describePrizeEdit!!.setText(winnerModel!!.productSub)
                describePrizeEdit!!.isEnabled = false
            }
            if (winnerModel!!.videoUrl != null && "" != winnerModel!!.videoUrl) {
                videoLinkEdit!!.setText(if (winnerModel!!.videoUrl == null) "" else winnerModel!!.videoUrl)
                videoLinkEdit!!.isEnabled = false
            }

            // Lottery pictures go into four fixed image views instead of the editable grid; the
            // first is shown only if non-empty, and entries past the fourth are skipped.
            val productPics = winnerModel!!.productPics
            if (productPics != null && productPics.size > 0) {
                for (i in productPics.indices) {
                    if (i == 0 && productPics[0] != null && "" != productPics[0]) {
                        MediaUtil.displayImage(productPics[i], photo1View)
                        photo1View?.visibility = View.VISIBLE
                    }
                    if (i == 1) {
                        MediaUtil.displayImage(productPics[i], photo2View)
                        photo2View?.visibility = View.VISIBLE
                    }
                    if (i == 2) {
                        MediaUtil.displayImage(productPics[i], photo3View)
                        photo3View?.visibility = View.VISIBLE
                    }
                    if (i == 3) {
                        MediaUtil.displayImage(productPics[i], photo4View)
                        photo4View?.visibility = View.VISIBLE
                    }
                }
                photosListView?.visibility = View.GONE
                linearPhotoLayout?.visibility = View.VISIBLE
                hotAddSendGoodsView!!.visibility = View.GONE
            }
        }
    }

    /**
     * Enables both preview buttons only when the prize name, description, a winner count above
     * zero, a draw time and at least one picture (in the grid or from the lottery info) are all
     * present; an empty count is treated as 0.
     */
    private fun previewData() {
        var numStr = awardPeopleNumberEdit!!.text.toString()
        numStr = if ("" == numStr) "0" else numStr
        if (prizeInfoEdit!!.text.toString() != "" && describePrizeEdit!!.text.toString() != "" && numStr.toInt() > 0 && runLotteryTimeView!!.text.toString() != "" && (photosListView!!.datas.size > 0 || winnerModel != null && winnerModel!!.productPics!!.size > 0)) {
            previewView!!.isEnabled = true
            previewView!!.setBackgroundDrawable(resources.getDrawable(R.drawable.red_round_button_selector))
            previewViewMajia!!.isEnabled = true
            previewViewMajia!!.setBackgroundDrawable(resources.getDrawable(R.drawable.red_round_button_selector))


        } else {
            previewView!!.isEnabled = false
            previewView!!.setBackgroundDrawable(resources.getDrawable(R.drawable.drawable_gray_background))
            previewViewMajia!!.isEnabled = false
            previewViewMajia!!.setBackgroundDrawable(resources.getDrawable(R.drawable.drawable_gray_background))

        }
    }

    /**
     * Builds a throwaway DrawRedPacketModel from the current form and hands it to the preview
     * screen; nothing is saved.
     */
    private fun preview() {
        val drawModel = DrawRedPacketModel(null)
        drawModel.videoUrl = videoLinkEdit?.text.toString()
        drawModel.groupName = prizeInfoEdit?.text.toString()
        drawModel.productSub = describePrizeEdit?.text.toString()
        // Relies on previewData having enabled the button only when the count parsed to a positive
        // number.
        drawModel.winNum = Integer.parseInt(awardPeopleNumberEdit!!.text.toString())
        drawModel.lotteryTime = lotteryTime
        // Pictures come only from the grid, with a null path replaced by an empty string.
        for (i in 0..(photosListView?.datas?.size ?: 0) - 1) {
            drawModel.productPics.add(photosListView?.datas?.get(i)?.path ?: "")
        }
        // Participant count for the preview is random in the range 0 to 299.
        drawModel.partakeNum = Random().nextInt(300)
        val intent = Intent(this, PreviewDrawRedPacketOneActivity::class.java)
        intent.putExtra(PreviewDrawRedPacketOneActivity.DRAW_RED_PACKET_MODEL, drawModel as Serializable)
        startActivity(intent)

    }


    /**
     * Entry point of both success buttons; all work happens in saveTemplate and the calls it
     * chains to.
     */
    private fun finishDrawRedPacket() {
        saveTemplate()

    }

    /**
     * Validates fields in order (name, description, pictures, winner count, time), showing a toast
     * and stopping at the first failure, then builds drawModel and starts the upload or save.
     */
    private fun saveTemplate() {
        if (prizeInfoEdit!!.text.toString() == "") {
            Toast.makeText(this, R.string.send_extension_hint10, Toast.LENGTH_SHORT).show()
        } else if (describePrizeEdit!!.text.toString() == "") {
            Toast.makeText(this, R.string.send_extension_hint11, Toast.LENGTH_SHORT).show()
        } else {
            // An empty grid is acceptable only when the lottery info supplies pictures.
            if (photosListView!!.datas.size == 0) {
                if (winnerModel == null || winnerModel!!.productPics!!.size == 0) {
                    Toast.makeText(this, R.string.send_extension_hint4, Toast.LENGTH_SHORT).show()
                    return
                }
            }
            var numStr = awardPeopleNumberEdit!!.text.toString()
            numStr = if ("" == numStr) "0" else numStr
            if (numStr == "") {
                Toast.makeText(this, R.string.send_extension_hint12, Toast.LENGTH_SHORT).show()
            } else if (numStr.toInt() <= 0) {
                Toast.makeText(this, R.string.send_extension_hint14, Toast.LENGTH_SHORT).show()
            } else {
                winNum = numStr.toInt()
                if (runLotteryTimeView!!.text.toString() == "") {
                    Toast.makeText(this, R.string.send_extension_hint13, Toast.LENGTH_SHORT).show()
                } else {
                    drawModel = RedPacketTemplateModel(null)
                    drawModel!!.title = prizeInfoEdit!!.text.toString()
                    drawModel!!.extensionSub = describePrizeEdit!!.text.toString()
                    // Grid pictures win; lottery pictures are copied into new ImageModel entries
                    // only when the grid is empty.
                    if (photosListView?.datas != null && photosListView?.datas!!.size > 0) {
                        drawModel!!.picUrlList = photosListView!!.datas
                    } else if (winnerModel != null && winnerModel!!.productPics!!.size > 0) {
                        for (i in 0..(winnerModel?.productPics?.size ?: 0) - 1) {
                            val model = AddImageGridView.ImageModel()
                            model.path = winnerModel?.productPics!!.get(i)
                            drawModel?.picUrlList?.add(model)
                        }
                    }
                    drawModel!!.videoUrl = videoLinkEdit!!.text.toString()
                    // 0 when started without a template, otherwise the template's id; it is sent
                    // as templateId when saving.
                    drawModel!!.id = if (redPacketTemplateModel == null) 0 else redPacketTemplateModel!!.id

                    // The dialog is built once and reused across attempts and by finishDraw.
                    if (progress == null) {
                        progress = TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.saveing_template).build()
                    }
                    progress!!.show()
                    // Paths not starting with "http" are local files that must be uploaded first;
                    // if all are already remote, the upload is skipped.
                    val requestFiles = ArrayList<MultipartJSONObjectRequest.FileModel>()
                    for (model in drawModel!!.picUrlList) {
                        if (!model.path.startsWith("http")) {
                            requestFiles.add(MultipartJSONObjectRequest.FileModel("files", model.path))
                        }
                    }
                    if (requestFiles.size == 0) {
                        saveTemplateFromServer()
                        return
                    }
                    val params = HashMap<String, String>()
                    params["type"] = "13"
                    addUploadRequest(Url.UPLOAD_MORE_FILE, params, requestFiles, 0, object : RequestQueue.OnResponseListener {

                        override fun onResponse(response: JSONObject, requestCode: Int) {
                            // On failure only the dialog is dismissed, leaving drawModel with its
                            // local paths.
                            if (response.optBoolean("success", false)) {
                                val data = response.optJSONArray("data")
                                // Uploaded URLs come back in order; fill them into the local paths one by one
                                for (i in 0..(data?.length() ?: 0) - 1) {
                                    for (model in drawModel!!.picUrlList) {
                                        if (!model.path!!.startsWith("http")) {
                                            model.path = data?.optJSONObject(i)?.optString("url", "") ?: ""
                                            break
                                        }
                                    }
                                }
                                saveTemplateFromServer()
                            } else {
                                progress!!.dismiss()
                            }
                        }
                    })
                }
            }
        }

    }

    /**
     * Stores the template with type 6 and the comma-joined picture URLs; the returned id becomes
     * templateId and triggers finishDraw.
     */
    private fun saveTemplateFromServer() {
        val params = HashMap<String, String>()
        params["userId"] = "" + TszApplication.getInstance().loginModel.id
        params["templateType"] = "" + 6
        params["title"] = drawModel!!.title!!
        params["extensionSub"] = drawModel!!.extensionSub!!
        params["videoUrl"] = drawModel!!.videoUrl!!
        params["templateId"] = "" + drawModel!!.id
        val picUrls = StringBuilder("")
        for (model in drawModel!!.picUrlList) {
            picUrls.append(model.path).append(",")
        }
        // Dropping the last character removes the trailing comma, e.g. paths a and b give "a,b".
        params["picUrls"] = picUrls.substring(0, picUrls.length - 1)
        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, object : RequestQueue.OnResponseListener {

            override fun onResponse(response: JSONObject, requestCode: Int) {
                // The dialog is dismissed before finishDraw, which shows it again with a new hint.
                progress!!.dismiss()
                if (response.optBoolean("success", false)) {
                    templateId = response.optInt("data", 0)
                    finishDraw()
                }
            }
        })
    }


    private var receiver: BroadcastReceiver? = null

    /**
     * Unregisters the close receiver registered in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }


    /**
     * Publishes the draw to groupId with the saved template, winner count and time; nothing is
     * sent when templateId is 0.
     */
    private fun finishDraw() {
        val params = HashMap<String, String>()
        if (templateId != 0) {
            progress!!.setHint(resources.getString(R.string.sending_draw_red_packet))
            progress!!.show()
            params["groupId"] = "" + groupId
            params["templateId"] = "" + templateId
            params["winNum"] = "" + winNum
            params["lotteryTime"] = "" + lotteryTime
            addRequest(Url.SEND_LOTTERY, params, 0, object : RequestQueue.OnResponseListener {

                override fun onResponse(response: JSONObject, requestCode: Int) {
                    progress!!.dismiss()
                    if (response.optBoolean("success", false)) {
                        drawRedPacketId = response.optInt("data", 0)
                        // The share screen opens only for a non-zero lottery id, but the refresh
                        // broadcast is sent on every success.
                        if (drawRedPacketId != 0) {
                            startActivity(Intent(this@SendDrawRedPacketActivity, ShareDrawRedPacketActivity::class.java).putExtra(ShareDrawRedPacketActivity.PARAM_LOTTERY_ID_INTEGER, drawRedPacketId).putExtra(ShareDrawRedPacketActivity.SHARE_DRAW_GROUP_ID_INTEGER, groupId).putExtra(ShareDrawRedPacketActivity.PARAM_GOOD_NAME, prizeInfoEdit!!.text.toString()))
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        }
                        sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
                    }
                }
            })
        }
    }


    /**
     * Every result goes to the picture grid first so its own picker results are handled; the
     * hot-list product is taken when the result code equals GET_HOT_REQUEST_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photosListView!!.handleActivityResult(requestCode, resultCode, data)
        if (resultCode == GET_HOT_REQUEST_CODE) {
            tszModel = data?.getSerializableExtra(DRAW_HOT_MODEL) as TszHotModel
            setControlsValue()
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Called for each change in the four inputs and the time label, keeping the preview buttons in
     * step with the form.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        previewData()
    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Intent extra keys used by callers to start this screen and by the hot list to return its
     * product.
     */
    companion object {
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val LOTTERY_ID = "lotteryId"
        const val DRAW_RED_PACKET_TYPE_MODEL = "drawRedPacketTemplateModel"
        const val DRAW_HOT_MODEL = "resultData"
        const val GROUP_TYPE = "type"
        const val IS_RE_SEND_BOOLEAN = "isResend"
        const val IS_AUTH_BOOLEAN = "isAuth"
    }

}
