/*
 * Lets the user fill in a QR-code red packet template (title, brand text, sub text, photos, links)
 * and save it to the server. saveTemplate checks the fields and copies them into tempModel. It
 * then uploads any photos that are still local paths, swaps in the returned urls and calls
 * saveTemplateFromServer. That call stores the template, then uses the flags read in checkIntent
 * to choose between opening SendQrRedPacketTwoActivity and linking the template to a red pool
 * through updateTemplateInfo. Edits keep isChanged and the preview buttons up to date, and a
 * broadcast receiver closes the screen once a red packet is sent.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.view.AddImageGridView
import org.json.JSONObject

/**
 * The activity is also the TextWatcher for the title and brand fields, so each keystroke in either
 * one re-runs checkData and marks the form changed.
 */
class SendQrRedPacketOneActivity : BaseActivity(), TextWatcher {

    private var scrollView: ScrollView? = null
    private var titleEdit: EditText? = null
    private var brandContentEdit: EditText? = null
    private var extensionSubEdit: EditText? = null
    private var photosListView: AddImageGridView? = null
    private var extensionUrlEdit: EditText? = null
    private var videoUrlEdit: EditText? = null
    private var previewView: TextView? = null
    /**
     * Second preview button, inside bottomBarMajia; checkData always enables or disables it
     * together with previewView.
     */
    private var previewViewMajia: TextView? = null
    private var bottomBar: View? = null
    private var bottomBarMajia: View? = null
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    /**
     * Set by text edits and photo grid changes, reset at the end of bindData; the save-success
     * toast is shown only when it is true.
     */
    internal var isChanged = false
    /**
     * Measured height of bottomBar, also used as the minimum change in the root view's bottom that
     * counts as the keyboard opening or closing.
     */
    public var bottomBarHeight: Int = 0
    /**
     * Scroll position saved when the keyboard opens and scrolled back to when it closes.
     */
    public var keyBroadShowScrollY: Int = 0
    /**
     * Built on the first save and reused; dismissed when an upload fails or when the save request
     * answers.
     */
    internal var progress: TszLoadingDialog? = null
    /**
     * Sent with the save request and passed on to the second step.
     */
    internal var groupId: Int = 0
    private var userId: Int = 0
    /**
     * When false, a successful save opens SendQrRedPacketTwoActivity; when true, it goes on to
     * updateTemplateInfo, directly or after a confirm dialog.
     */
    internal var isSend = false
    internal var isReSaveTemplate = false
    /**
     * Template passed in through the intent; it fills the form in bindData and its id is reused as
     * the saved templateId.
     */
    private var redPacketTemplateModel: RedPacketTemplateModel? = null
    /**
     * Sent as redPoolId by updateTemplateInfo; 0 when the extra is absent.
     */
    private var redPoolId = 0
    internal var isHaveRedPacket = false
    /**
     * Only forwarded to SendQrRedPacketTwoActivity; empty string when the extra is absent.
     */
    internal var brandLogo = ""
    /**
     * Snapshot of the form built by saveTemplate and read by saveTemplateFromServer and
     * updateTemplateInfo; null until the first save passes validation.
     */
    internal var tempModel : RedPacketTemplateModel? = null

    /**
     * Order matters: initView must look up the views before bindData writes into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_qr_code_red_packet_one)
        setTitle(R.string.qr_code_red_packet_template)
        registerReceiver()
        initView()
        bindData()
    }

    private fun initView() {
        // Moves initial focus to this view rather than to the first EditText.
        findViewById<View>(R.id.request_focus).requestFocus()

        scrollView = findViewById(R.id.scroll_view)
        titleEdit = findViewById(R.id.red_packet_title)
        titleEdit!!.addTextChangedListener(this)
        brandContentEdit = findViewById(R.id.extension_title)
        brandContentEdit!!.addTextChangedListener(this)
        extensionSubEdit = findViewById(R.id.extension_content)
        photosListView = findViewById(R.id.photos)
        // Adding or removing photos counts as a change and can toggle the preview buttons, since
        // an empty grid disables them.
        photosListView!!.setOnDataChangedListener(object : AddImageGridView.OnDataChangedListener {
            override fun onDataChanged() {
                isChanged = true
                checkData()
            }

        })
        extensionUrlEdit = findViewById(R.id.extension_link)
        videoUrlEdit = findViewById(R.id.video_link)
        previewView = findViewById(R.id.preview)
        previewView!!.setOnClickListener { preview() }
        previewViewMajia = findViewById(R.id.save_template_majia)
        previewViewMajia!!.setOnClickListener{preview()}

        bottomBar = findViewById(R.id.bottom_bar)
        bottomBarMajia = findViewById(R.id.bottom_bar_majia)

        // Both use buttons, the normal one and the one in bottomBarMajia, run the same save.
        findViewById<View>(R.id.immediate_use).setOnClickListener {
            bindRedPacket()
        }

        findViewById<View>(R.id.immediate_use_majia).setOnClickListener{
            bindRedPacket()
        }

        findViewById<View>(R.id.save_template_majia).setOnClickListener {
            preview()
        }

        // Swap the bottom bars when the soft keyboard shows or hides
        bottomBar?.post({
            // Posting defers this until bottomBar has been laid out, so its height is real instead
            // of 0.
            bottomBarHeight = bottomBar?.height ?: 0
            findViewById<View>(R.id.activity_view).addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                if (oldBottom != 0 && bottom != 0) {
                    // Example: with bottomBarHeight 150, a bottom going from 1800 to 1000 shrinks
                    // by 800, so the keyboard is treated as shown.
                    if (oldBottom - bottom >= bottomBarHeight) {
                        keyBroadShowScrollY = scrollView?.scrollY ?: 0
                        bottomBar?.visibility = View.GONE
                        bottomBarMajia?.visibility = View.VISIBLE
                    } else if (bottom - oldBottom > bottomBarHeight) {
                        bottomBar?.visibility = View.VISIBLE
                        bottomBarMajia?.visibility = View.INVISIBLE
                        // Returns to the position saved when the keyboard opened.
                        scrollView?.smoothScrollTo(0, keyBroadShowScrollY)
                    }
                }
            }
        })
        // Sets the preview buttons' first state; with empty fields and no photos they start
        // disabled.
        checkData()
    }

    /**
     * Only delegates to saveTemplate; the use buttons do nothing more than save.
     */
    private fun bindRedPacket() {
       saveTemplate()
    }

    /**
     * Checks run in order and only the first failure is reported; the empty checks compare exact
     * text, so a title of only spaces passes.
     */
    private fun saveTemplate() {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("isFromRelogin", true))
        } else if ("" == titleEdit!!.text.toString()) {
            Toast.makeText(this, R.string.red_packet_boom_label_not_null_hint, Toast.LENGTH_SHORT).show()
        } else if ("" == brandContentEdit!!.text.toString()) {
            Toast.makeText(this, R.string.send_extension_hint3, Toast.LENGTH_SHORT).show()
        } else if (photosListView!!.datas.size == 0) {
            Toast.makeText(this, R.string.send_extension_hint4, Toast.LENGTH_SHORT).show()
        } else {

            // A fresh model each save, so nothing from a previous attempt carries over except what
            // is copied below.
            tempModel = RedPacketTemplateModel(null)
            tempModel!!.title = titleEdit!!.text.toString()
            tempModel!!.brandContent = brandContentEdit!!.text.toString()
            tempModel!!.extensionSub = extensionSubEdit!!.text.toString()
            tempModel!!.picUrlList = photosListView!!.datas
            tempModel!!.extensionUrl = extensionUrlEdit!!.text.toString()
            tempModel!!.videoUrl = videoUrlEdit!!.text.toString()
            // Keeps the passed-in template's id, or 0 when none was given.
            tempModel!!.id = redPacketTemplateModel?.id ?: 0


            if (progress == null) {
                progress = TszLoadingDialog.Builder(this)
                        .setCancelable(false)
                        .setHint(R.string.saveing_template)
                        .build()
            }
            progress!!.show()
            // Only local images need to be uploaded
            var files = ArrayList<MultipartJSONObjectRequest.FileModel>()
            // The test is just the "http" prefix, so http and https urls both count as already
            // uploaded and are skipped.
            for (photo in tempModel!!.picUrlList) {
                if (!photo.path.startsWith("http")) {
                    files.add(MultipartJSONObjectRequest.FileModel("files", photo.path))
                }
            }
            if (files.size != 0) {
                var params = HashMap<String, String?>()
                params.put("type", "13")
                addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        // On upload failure only the dialog is closed; the screen stays open and
                        // the photos keep their local paths.
                        if (response.optBoolean("success", false)) {
                            val jsonArray = response.optJSONArray("data")
                            // end is the last index of the returned array, -1 when it is missing
                            // or empty, in which case no path is replaced.
                            var end = (jsonArray?.length() ?: 0) - 1
                            var index = 0
                            // Replace each local path with the uploaded url, in order
                            if (0 <= end)
                                do {
                                    for (photo in tempModel!!.picUrlList) {
                                        if (!photo.path.startsWith("http")) {
                                            val item = jsonArray?.optJSONObject(index)
                                            photo.path = item?.optString("url", "") ?: ""
                                            // Stops after one replacement, so each returned url is
                                            // used once.
                                            break;
                                        }
                                    }
                                } while (index++ != end)

                            // Runs only after the paths are swapped, so the saved picUrls hold
                            // server urls.
                            saveTemplateFromServer()
                        } else {
                            progress!!.dismiss()
                        }
                    }
                })
            } else {
                saveTemplateFromServer()
            }
        }
    }

    /**
     * Any broadcast of the send-success action closes this screen.
     */
    private fun registerReceiver() {
        sendRedPacketSuccessReceiver = object: BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, IntentFilter(QrCodeTemplateDetailActivity.ACTION_SUCCESS_SEND_RED_PACKET))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration made in onCreate.
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    /**
     * Needs a non-empty picUrlList, which saveTemplate guarantees: with no photos the comma trim
     * below would cut from 0 to -1.
     */
    private fun saveTemplateFromServer() {
        val params = java.util.HashMap<String, String?>()
        params.put("templateType", "7")
        params.put("title", tempModel!!.title)
        params.put("brandContent", tempModel!!.brandContent)
        params.put("extensionSub", tempModel!!.extensionSub)
        params.put("extensionUrl", tempModel!!.extensionUrl)
        params.put("videoUrl", tempModel!!.videoUrl)
        params.put("templateId", tempModel!!.id.toString())
        params.put("groupId", groupId.toString() + "")
        var sb = StringBuilder("")
        for (myImage in tempModel!!.picUrlList) {
            sb.append(myImage.path).append(",")
        }
        // Drops the trailing comma: paths a and b build "a,b," and send "a,b".
        params.put("picUrls", if (sb.length > 0) sb.substring(0, sb.length - 1) else "")
        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                progress!!.dismiss()
                if (response.optBoolean("success", false)) {
                    // The server answer's data becomes the template id, so updateTemplateInfo and
                    // the second step use the saved id, not the one sent.
                    tempModel!!.id = response.optInt("data",0)
                    if(isChanged)
                        Toast.makeText(this@SendQrRedPacketOneActivity, R.string.success_save_template_hint, Toast.LENGTH_SHORT).show()
                    // Sent on every successful save, before the branch below, so template lists
                    // refresh even if the user then cancels.
                    sendBroadcast(Intent(ACTION_REFRESH_DATA))
                    if(isSend) {
                        if (isReSaveTemplate) {
                            // A re-save of a template whose pool already has a red packet updates
                            // straight away; all other send paths ask first.
                            if(isHaveRedPacket) {
                                updateTemplateInfo()
                            }else {
                                LollipopDialog.Builder(this@SendQrRedPacketOneActivity)
                                        .setCancelable(true)
                                        .setStyle(LollipopDialog.Style.STYLE_SELECT)
                                        .setContent(R.string.the_content_of_qr_code_replace_hint)
                                        .setPositiveButtonText(R.string.ok)
                                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                                when (buttonId) {
                                                    LollipopDialog.ButtonId.BUTTON_POSITIVE -> {
                                                        updateTemplateInfo()
                                                    }
                                                    // Declining closes the screen; the template stays
                                                    // saved.
                                                    LollipopDialog.ButtonId.BUTTON_NEGATIVE -> {
                                                        finish()
                                                    }
                                                    else -> {}
                                                }
                                            }
                                        }).build().show()
                            }
                        } else {
                            LollipopDialog.Builder(this@SendQrRedPacketOneActivity)
                                    .setCancelable(true)
                                    .setStyle(LollipopDialog.Style.STYLE_SELECT)
                                    .setContent(R.string.the_content_of_qr_code_replace_hint)
                                    .setPositiveButtonText(R.string.ok)
                                    .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                                        override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                            when (buttonId) {
                                                LollipopDialog.ButtonId.BUTTON_POSITIVE -> {
                                                    updateTemplateInfo()
                                                }
                                                LollipopDialog.ButtonId.BUTTON_NEGATIVE -> {
                                                    finish()
                                                }
                                                else -> {}
                                            }
                                        }
                                    }).build().show()
                        }
                    } else {
                        // Not sending yet: the saved template goes to the second step as a
                        // first-time send without recharge.
                        startActivity(Intent(this@SendQrRedPacketOneActivity, SendQrRedPacketTwoActivity::class.java)
                                .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_ID_INTEGER, tempModel!!.id)
                                .putExtra(SendQrRedPacketTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                                .putExtra(SendQrRedPacketTwoActivity.PARAM_TEMPLATE_MODEL_SERILAIZABEL, tempModel)
                                .putExtra(SendQrRedPacketTwoActivity.IS_RECHARGE_BOOLEAN, false)
                                .putExtra(SendQrRedPacketTwoActivity.IS_FIRST_SEND_QR_RED_PACKET_BOOLEAN, true)
                                .putExtra(SendQrRedPacketTwoActivity.PARAM_BRAND_LOGO_STRING, brandLogo))
                    }
                } else {
                    // A failed save closes the screen; the progress dialog was already dismissed
                    // above.
                    finish()
                }
            }
        })
    }

    /**
     * Links tempModel's id to redPoolId on the server; on success it asks lists to refresh and
     * closes, on failure it does nothing and the screen stays open.
     */
    fun updateTemplateInfo() {
        val params = java.util.HashMap<String, String>()
        params["redPoolId"] = "" + redPoolId
        params["templateId"] = tempModel?.id.toString()

        addRequest(Url.UPDATE_QR_TEMPLATE_INFO, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success")) {
                    sendBroadcast(Intent(SendQrRedPacketOneActivity.ACTION_REFRESH_DATA))
                    finish()
                }
            }
        })
    }

    /**
     * Fills the form from redPacketTemplateModel if one was passed; otherwise the fields stay
     * empty.
     */
    private fun bindData() {
        redPacketTemplateModel?.let {
            titleEdit!!.setText(it.title)
            brandContentEdit!!.setText(it.brandContent)
            extensionSubEdit!!.setText(it.extensionSub)
            photosListView!!.setDatas(it.picUrlList)
            extensionUrlEdit!!.setText(it.extensionUrl)
            videoUrlEdit!!.setText(it.videoUrl)
        }
        // Filling the fields fires the text and grid listeners, which set isChanged; resetting it
        // here means only user edits count.
        isChanged = false
    }


    /**
     * Image picker results are forwarded to the photo grid, which handles them itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photosListView!!.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * Local photo paths are passed as they are, so a preview can show images not uploaded yet;
     * nothing is saved.
     */
    private fun preview() {
        var images = ArrayList<String>()
        for (image in photosListView!!.datas) {
            images.add(image.path)
        }
        startActivity(Intent(this, PreviewQrCodeRedPacketActivity::class.java)
                .putExtra(PreviewQrCodeRedPacketActivity.PARAM_CONTENT_STRING, extensionSubEdit!!.text.toString())
                .putExtra(PreviewQrCodeRedPacketActivity.PARAM_IMAGES_ARRAYLIST, images)
                .putExtra(PreviewQrCodeRedPacketActivity.PARAM_AD_TIME_INTEGER, 5)
                .putExtra(PreviewQrCodeRedPacketActivity.PARAM_EXTENSION_URL, extensionUrlEdit!!.text.toString())
                .putExtra(PreviewQrCodeRedPacketActivity.PARAM_VIDEO_URL, videoUrlEdit!!.text.toString()))
    }

    /**
     * Uses the same three conditions as saveTemplate, except login, so the preview buttons are
     * enabled exactly when the form would pass validation.
     */
    fun checkData(){
        if (photosListView!!.datas.size == 0 ||
                "" == brandContentEdit!!.text.toString() ||
                "" == titleEdit!!.text.toString()) {
            previewView!!.isEnabled = false
            previewView!!.setBackgroundDrawable(resources.getDrawable(R.drawable.drawable_gray_background))
            previewViewMajia!!.isEnabled = false
            previewViewMajia!!.setBackgroundDrawable(resources.getDrawable(R.drawable.drawable_gray_background))
        } else {
            previewView!!.isEnabled = true
            previewView!!.setBackgroundDrawable(resources.getDrawable(R.drawable.red_round_button_selector))
            previewViewMajia!!.isEnabled = true
            previewViewMajia!!.setBackgroundDrawable(resources.getDrawable(R.drawable.red_round_button_selector))
        }
    }

    override fun afterTextChanged(p0: Editable?) {

    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * Runs for both the title and brand fields; the other text fields have no watcher and do not
     * set isChanged.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        checkData()
        isChanged = true
    }

    /**
     * Reads every extra, defaulting to 0, false or empty, and takes userId from the current login.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        redPacketTemplateModel = intent?.getSerializableExtra(PARAM_RED_PACKET_TEMPLATE_MODEL) as? RedPacketTemplateModel
        groupId = intent?.getIntExtra(PARAM_GROUP_ID, 0) ?: 0
        userId = TszApplication.getInstance().loginModel.id.toInt()
        isSend = intent?.getBooleanExtra(IS_SEND_QR_CODE_RED_PACKET_FLAG,false) ?: false
        isReSaveTemplate = intent?.getBooleanExtra(IS_RE_SAVE_TEMPLATE_FLAG,false) ?: false
        redPoolId = intent?.getIntExtra(PARAM_RED_POOL_ID_INTEGER, 0) ?: 0
        isHaveRedPacket = intent?.getBooleanExtra(IS_HAVE_RED_PACKET_FLAG, false) ?: false
        brandLogo = intent?.getStringExtra(PARAM_BRAND_LOGO_STRING)?: ""
        // Accepts the intent when a template was passed, or when both groupId and userId are
        // non-zero.
        return redPacketTemplateModel != null || (groupId != 0 && userId != 0)
    }



    /**
     * Extra keys read in checkIntent, plus the refresh action this screen broadcasts.
     */
    companion object {

        const val PARAM_RED_PACKET_TEMPLATE_MODEL = "redPacketTemplateModel"
        const val PARAM_GROUP_ID = "groupId"
        const val IS_SEND_QR_CODE_RED_PACKET_FLAG = "isSend"
        const val IS_RE_SAVE_TEMPLATE_FLAG = "isReSaveTemplate"
        const val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        const val IS_HAVE_RED_PACKET_FLAG = "isHaveRedPacket"
        const val PARAM_BRAND_LOGO_STRING = "brandLogo"

        /**
         * Broadcast after a successful save and after a successful updateTemplateInfo.
         */
        const val ACTION_REFRESH_DATA = "com.quatanor.tsz.redPacketTemplateRefresh"
    }

}
