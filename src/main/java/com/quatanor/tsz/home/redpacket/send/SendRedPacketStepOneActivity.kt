/*
 * First step of composing an ad red packet: the screen edits a title, body text, link and a photo
 * grid, all backed by one SendExtensionCacheModel that either arrives in the intent or is created
 * fresh in checkIntent. On creation it asks the server for user and amount data and copies
 * balance, rate and group fields into that model. Photos come from the camera or a picker, always
 * pass through the crop screen, and are appended to the model's uploadImages. Before the model is
 * handed to step two or checked on back, refreshModel copies the edit fields into it; step two's
 * result then replaces the model and bindCacheData redraws it. A broadcast receiver closes this
 * screen when a later step reports success.
 */
package com.quatanor.tsz.home.redpacket.send

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.GridView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.CropImageActivity
import com.quatanor.tsz.application.PhotoPickerActivity
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.SendExtensionCacheModel
import com.quatanor.tsz.my.ImageSelectorPopupWindow
import com.quatanor.tsz.view.TszProgressPopupWindow

import java.io.File
import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

/**
 * Implements the selector listener so the photo popup can report the camera or gallery choice back
 * through onSelected.
 */
class SendRedPacketStepOneActivity : BaseActivity(), ImageSelectorPopupWindow.OnSelectedListener {

    companion object {
        /**
         * This key and the result key below are the same string, so the model is read from step
         * two's result under the name it was sent with.
         */
        val PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE = "sendExtensionCacheModel"
        val RESULT_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE = "sendExtensionCacheModel"
        val PARAM_IS_SEND_TO_GROUP_BOOLEAN = "isSendToGroup"
    }

    /**
     * Request codes only need to differ from each other; onResponse and onActivityResult branch on
     * them.
     */
    private val GET_USER_AND_AMOUNT_REQUEST_CODE = 19
    private val START_STEP_TWO_ACTIVITY_REQUEST_CODE = 18
    private val SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE = 1
    private val SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE = 2
    private val CROP_IMAGE_REQUEST_CODE = 7

    /**
     * Created in onSelected just before the camera launch, then deleted and cleared once a crop
     * from it has been added.
     */
    private var cameraTempPhoto: File? = null
    /**
     * Output path given to the crop screen; when the crop result arrives, a file existing at this
     * path is what counts as success.
     */
    private var tempCropFile: File? = null
    /**
     * Measured once after the first layout pass, then used as the threshold for deciding that the
     * soft keyboard opened or closed.
     */
    private var bottomBarHeight = 0
    /**
     * Scroll position saved when the keyboard opens, restored when it closes.
     */
    private var keyBroadShowScrollY: Int = 0
    private var bottomBar: View? = null
    private var bottomBarMajia: View? = null
    private var scrollView: ScrollView? = null
    private var titleEdit: EditText? = null
    private var contentEdit: EditText? = null
    private var photosListView: GridView? = null
    private var linkEdit: EditText? = null//url

    /**
     * Set in checkIntent and possibly replaced after step two; most methods dereference it with
     * !!, so it must be non-null from initData onward.
     */
    private var sendExtensionCacheModel: SendExtensionCacheModel? = null
    private var oldImageIds = ArrayList<Int>()
    private var newImageIds = ArrayList<Int>()
    private var isSendToGroup = false
    /**
     * True only when the intent carried no model; it picks which back-dialog message is shown.
     */
    private var isNewSend = false
    /**
     * Defaults to 5 and is overwritten by the server's adTime, then passed to the preview screen.
     */
    private var adTime = 5

    private var imm: InputMethodManager? = null
    private var previewView: TextView? = null

    private var adapter: BaseAdapter? = null
    private var imageSelectorPopupWindow: ImageSelectorPopupWindow? = null
    private var progressPupupWindow: TszProgressPopupWindow? = null
    private var backDialog: LollipopDialog? = null

    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null

    /**
     * Refetches user and amount data; the fetch itself does nothing unless the application reports
     * a login.
     */
    override fun onUserLogin() {
        getUserAndAmountDataFromServer()
    }

    /**
     * Order matters: initData needs the model from checkIntent, initView needs the adapter from
     * initData, bindCacheData needs the views, and the server fetch posts onto bottomBar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_one)
        setTitle(R.string.set_ad_content)
        initData()
        initView()
        bindCacheData()
        getUserAndAmountDataFromServer()
        registerReceiver()
    }

    /**
     * A recharge success sets result code 200 before finishing, while a send success from step
     * three only finishes; the receiver is unregistered in onDestroy.
     */
    private fun registerReceiver() {
        val filter = IntentFilter(SendRedPacketStepThreeActivity.ACTION_SEND_RED_PACKET_SUCCESS)
        filter.addAction(SendRedPacketStepTwoActivity.ACTION_RECHARGE_RED_PACKET_SUCCESS)
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (SendRedPacketStepTwoActivity.ACTION_RECHARGE_RED_PACKET_SUCCESS == intent?.action) {
                    setResult(200)
                }
                finish()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, filter)
    }

    private fun initData() {
        // The adapter wraps the model's own uploadImages list, so adding to that list and
        // notifying is enough to show a new photo.
        val uploadImageModels = sendExtensionCacheModel!!.uploadImages
        adapter = PhotoListAdapter(this, uploadImageModels)
        imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private fun initView() {
        scrollView = findViewById<ScrollView>(R.id.scroll_view)
        titleEdit = findViewById<EditText>(R.id.extension_title)
        // Select-all stays on only until bindCacheData has set the cached title, then it is
        // switched off.
        titleEdit?.setSelectAllOnFocus(true)
        titleEdit?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Only title edits recheck the preview button; content and link text play no part
                // in checkData.
                checkData()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        contentEdit = findViewById<EditText>(R.id.extension_content)
        photosListView = findViewById<GridView>(R.id.photos)
        photosListView?.adapter = adapter
        linkEdit = findViewById<EditText>(R.id.extension_link)
        previewView = findViewById<TextView>(R.id.preview)
        previewView!!.setOnClickListener { preview() }
        bottomBar = findViewById(R.id.bottom_bar)
        bottomBarMajia = findViewById(R.id.bottom_bar_majia)

        // Both bind buttons start step two the same way, so whichever bar is visible works.
        findViewById<View>(R.id.bind_red_packet)?.setOnClickListener { bindRedPacket() }
        findViewById<View>(R.id.bind_red_packet_majia)?.setOnClickListener {
            bindRedPacket()
        }

        // Swap the bottom bar for its stand-in while the soft keyboard shrinks the layout
        bottomBar?.post {
            // Read inside post so the bar has been measured; a 0 here would make every layout
            // change cross the threshold.
            bottomBarHeight = bottomBar?.height ?: 0
            findViewById<View>(R.id.activity_view).addOnLayoutChangeListener(View.OnLayoutChangeListener { view, left, top, right, bottom,
                                                                                                    oldLeft, oldTop, oldRight, oldBottom ->
                if (oldBottom != 0 && bottom != 0) {
                    // Example: with a 120 px bar, bottom shrinking from 1800 to 1000 is an 800 px
                    // drop, so the keyboard is taken as open; a 50 px change does nothing.
                    if (oldBottom - bottom >= bottomBarHeight) {
                        keyBroadShowScrollY = scrollView?.scrollY ?: 0
                        bottomBar?.visibility = View.GONE
                        bottomBarMajia?.visibility = View.VISIBLE
                    } else if (bottom - oldBottom > bottomBarHeight) {
                        bottomBar?.visibility = View.VISIBLE
                        bottomBarMajia?.visibility = View.INVISIBLE
                        // Returns to the position saved when the keyboard opened, undoing any
                        // scroll the resize caused.
                        scrollView?.smoothScrollTo(0, keyBroadShowScrollY)
                    }
                }
            })
        }
    }


    /**
     * Runs at startup and again after step two returns, so every field is rewritten from the
     * current model.
     */
    private fun bindCacheData() {
        titleEdit?.requestFocus()
        titleEdit?.setText(sendExtensionCacheModel!!.brandContent)
        // Puts the cursor after the restored title instead of at its start.
        titleEdit?.setSelection(titleEdit?.text?.length ?: 0)
        titleEdit?.requestFocus()
        titleEdit?.setSelectAllOnFocus(false)
        contentEdit?.setText(sendExtensionCacheModel!!.content)
        val photoListAdapter = adapter as? PhotoListAdapter
        // The adapter is repointed because step two may return a different model instance with its
        // own image list.
        photoListAdapter?.datas = sendExtensionCacheModel!!.uploadImages
        adapter?.notifyDataSetChanged()
        linkEdit?.setText(sendExtensionCacheModel!!.extensionUrl)
        checkData()
    }

    /**
     * Posted onto bottomBar so the progress popup is shown only once the window has views
     * attached; without a login nothing is sent and no popup appears.
     */
    private fun getUserAndAmountDataFromServer() {
        bottomBar!!.post {
            if (TszApplication.getInstance().isLogin) {
                // The progress popup is built once and reused on later fetches.
                if (progressPupupWindow == null) {
                    progressPupupWindow = TszProgressPopupWindow(this@SendRedPacketStepOneActivity)
                }
                progressPupupWindow?.isFocusable = false
                progressPupupWindow?.show(R.string.loading_data)
                val params = HashMap<String, String>()
                params.put("userId", TszApplication.getInstance().getLoginModel().id.toString() + "")
                addRequest(Url.GET_USER_AND_AMOUNT, params, GET_USER_AND_AMOUNT_REQUEST_CODE)
            }
        }
    }

    private fun cropImage(path: String) {
        tempCropFile = File(externalCacheDir, "tsz_" + System.currentTimeMillis()
                + ".jpg")
        startActivityForResult(Intent(this, CropImageActivity::class.java)
                .putExtra("sourceImagePath", path)
                .putExtra("outputPath", tempCropFile?.absolutePath)
                .putExtra("clipWidthSize", 1080)
                .putExtra("clipHeightSize", 1460),
                CROP_IMAGE_REQUEST_CODE)
    }

    private fun bindRedPacket() {
        refreshModel()
        startActivityForResult(Intent(this@SendRedPacketStepOneActivity, SendRedPacketStepTwoActivity::class.java)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE, sendExtensionCacheModel)
                .putExtra(SendRedPacketStepTwoActivity.PARAM_IS_SEND_TO_GROUP_BOOLEAN, isSendToGroup),
                START_STEP_TWO_ACTIVITY_REQUEST_CODE)
    }

    /**
     * Only the user and amount request is handled; any failure flag closes the screen, and missing
     * data fields fall back to the defaults given below.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_USER_AND_AMOUNT_REQUEST_CODE) {
            progressPupupWindow?.dismiss()
            if (response.optBoolean("success", false)) {
                val dataObject = response.optJSONObject("data")
                sendExtensionCacheModel!!.minimumAmount = dataObject?.optString("MinimumAmount", "0") ?: "0"
                sendExtensionCacheModel!!.accountBalance = dataObject?.optDouble("AccountBalance", 0.0) ?: 0.0
                sendExtensionCacheModel!!.payRate = dataObject?.optDouble("payRateWeixin", 0.0) ?: 0.0
                sendExtensionCacheModel!!.blackList = dataObject?.optInt("isBlackList", 0) ?: 0
                sendExtensionCacheModel!!.redGroupLogo = dataObject?.optString("redGroupLogo", "") ?: ""
                sendExtensionCacheModel!!.isAgentStore = dataObject?.optInt("isAgentStore", 0) ?: 0 == 1
                sendExtensionCacheModel!!.type = dataObject?.optInt("type", 0) ?: 0
                sendExtensionCacheModel!!.redGroupName = dataObject?.optString("redGroupName", "") ?: ""
                sendExtensionCacheModel!!.rechargeAmount = dataObject?.optDouble("rechargeAmount", 0.0) ?: 0.0
                sendExtensionCacheModel!!.groupId = dataObject?.optInt("groupId", 0) ?: 0
                adTime = dataObject?.optInt("adTime", 5) ?: 5
                // Any non-zero blacklist value shows a toast and closes the screen even though the
                // other fields were already stored.
                if (sendExtensionCacheModel!!.blackList != 0) {
                    Toast.makeText(this, R.string.is_black_list_user, Toast.LENGTH_SHORT).show()
                    finish()
                }
            } else {
                finish()
            }
        }
    }

    /**
     * Reads the live edit texts directly instead of calling refreshModel, so the model is left
     * unchanged by a preview.
     */
    private fun preview() {
        val imagePaths = ArrayList<String?>()
        for (uploadImageModel in sendExtensionCacheModel!!.uploadImages) {
            imagePaths.add(uploadImageModel.path)
        }
        startActivity(Intent(this@SendRedPacketStepOneActivity, PreviewRedPacketStepOneActivity::class.java)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_BRAND_LOGO_STRING, sendExtensionCacheModel!!.redGroupLogo)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_BRAND_CONTENT_STRING, titleEdit!!.text.toString())
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_CONTENT_STRING, contentEdit!!.text.toString())
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_IMAGES_ARRAYLIST, imagePaths)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_AD_TIME_INTEGER, adTime)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_RED_GROUP_NAME_STRING, sendExtensionCacheModel!!.redGroupName)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_LINK_STRING, linkEdit!!.text.toString()))
    }

    /**
     * Photos flow camera or gallery, then crop, then model; step two's result rebinds the whole
     * screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE) {
            // Success is judged by the temp file existing rather than by resultCode.
            if (cameraTempPhoto != null && cameraTempPhoto!!.exists()) {
                cropImage(cameraTempPhoto!!.absolutePath)
            }
        } else if (requestCode == SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                val result = data?.getSerializableExtra("resultData") as? List<String>
                if (result?.size != 0) {
                    cropImage(result!![0])
                }
            }
        } else if (requestCode == CROP_IMAGE_REQUEST_CODE) {
            // Appends the cropped file as a new image, refreshes the grid, deletes the camera
            // original, and clears tempCropFile so the same crop cannot be added twice.
            if (tempCropFile != null && tempCropFile!!.exists()) {
                val uploadImageModel = SendExtensionCacheModel.UploadImageModel()
                uploadImageModel.path = tempCropFile?.absolutePath?:""
                sendExtensionCacheModel!!.uploadImages.add(uploadImageModel)
                val photoListAdapter = adapter as? PhotoListAdapter
                photoListAdapter?.datas = sendExtensionCacheModel!!.uploadImages
                adapter?.notifyDataSetChanged()
                if (cameraTempPhoto != null && cameraTempPhoto!!.exists()) {
                    cameraTempPhoto?.delete()
                    cameraTempPhoto = null

                }
                tempCropFile = null
            }
            // Runs even when the crop produced nothing, keeping the preview button in step with
            // the image count.
            checkData()
        } else if (requestCode == START_STEP_TWO_ACTIVITY_REQUEST_CODE) {
            // Keeps the current model if step two returned none, then redraws from whichever model
            // is kept.
            sendExtensionCacheModel = (data?.extras?.getSerializable(RESULT_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE) as? SendExtensionCacheModel) ?: sendExtensionCacheModel
            bindCacheData()
            // On result code 201, after 200 ms an empty title gets focus and the keyboard;
            // otherwise an empty photo list opens the selector anchored on the grid's first child.
            if (resultCode == 201) {
                titleEdit!!.postDelayed({
                    if (titleEdit!!.text.toString().length == 0) {
                        titleEdit!!.requestFocus()
                        imm!!.showSoftInput(currentFocus, InputMethodManager.SHOW_FORCED)
                    } else if (sendExtensionCacheModel!!.uploadImages.size == 0) {
                        val addPhotoView = photosListView!!.getChildAt(0)
                        addPhoto(addPhotoView)
                    }
                }, 200)
            }
        }
    }

    /**
     * Type 1 sends the camera output to a fresh cache file; any other type opens the picker
     * limited to one photo.
     */
    override fun onSelected(type: Int) {
        if (type == 1) {
            cameraTempPhoto = File(externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
            startActivityForResult(Intent("android.media.action.IMAGE_CAPTURE")
                    .putExtra("return-data", false)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTempPhoto)),
                    SELECT_PHOTO_FROM_CAMERA_REQUEST_CODE)
        } else {
            startActivityForResult(Intent(this, PhotoPickerActivity::class.java)
                    .putExtra("maxNum", 1)
                    .putExtra("autoComplete", true),
                    SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE)
        }
    }

    /**
     * Copies the edits first, then leaves at once only when amounts, counts, all three texts and
     * images are empty; otherwise it asks before exiting.
     */
    override fun onBackButtonClicked(view: View?) {
        refreshModel()
        if (sendExtensionCacheModel!!.redCount == 0 && sendExtensionCacheModel!!.redAmount == 0.0 && "" == sendExtensionCacheModel!!.brandContent && "" == sendExtensionCacheModel!!.content && "" == sendExtensionCacheModel!!.extensionUrl && sendExtensionCacheModel!!.uploadImages.size == 0) {
            super.onBackButtonClicked(view)
        } else {
            if (backDialog == null) {
                // Built once; only the negative button finishes the screen, and the message is
                // re-set on every show.
                backDialog = LollipopDialog.Builder(this)
                        .setTitle(R.string.warmprompt)
                        .setPositiveButtonText(R.string.not_exit)
                        .setNegativeButtonText(R.string.exit)
                        .setCancelable(true)
                        .setDialogListener(object : LollipopDialog.LollipopDialogListener {
                            override fun onButtonClick(buttonId: LollipopDialog.ButtonId) {
                                if (buttonId == LollipopDialog.ButtonId.BUTTON_NEGATIVE) {
                                    finish()
                                }
                            }

                        })
                        .build()
            }
            if (isNewSend) {
                backDialog!!.setContent(R.string.send_extension_red_packet_back_dialog_content)
            } else {
                backDialog!!.setContent(R.string.send_extension_red_packet_back_dialog_content2)
            }
            backDialog!!.show()
        }
    }

    /**
     * Copies just the three text fields; images and server values are already written to the model
     * elsewhere.
     */
    private fun refreshModel() {
        sendExtensionCacheModel!!.brandContent = titleEdit!!.text.toString()
        sendExtensionCacheModel!!.content = contentEdit!!.text.toString()
        sendExtensionCacheModel!!.extensionUrl = linkEdit!!.text.toString()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendRedPacketSuccessReceiver);
    }

    /**
     * Without a login it starts the login screen but still loads the model and returns true, so
     * this screen carries on creating.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
        sendExtensionCacheModel = intent?.getSerializableExtra(PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE) as? SendExtensionCacheModel
        if (sendExtensionCacheModel == null) {
            sendExtensionCacheModel = SendExtensionCacheModel()
            isNewSend = true
        }
        isSendToGroup = intent?.getBooleanExtra(PARAM_IS_SEND_TO_GROUP_BOOLEAN, false) ?: false
        return true
    }

    /**
     * Hides the keyboard before anchoring the popup on the given view; the popup is created once
     * and its listener reset on every call.
     */
    fun addPhoto(v: View) {
        imm?.hideSoftInputFromWindow(v.applicationWindowToken, 0)
        if (imageSelectorPopupWindow == null) {
            imageSelectorPopupWindow = ImageSelectorPopupWindow(this)
        }
        imageSelectorPopupWindow?.setOnSelectedListener(this)
        imageSelectorPopupWindow?.show(v)
    }


    /**
     * Preview is enabled only with at least one image and a non-empty title; for example one image
     * and an empty title leaves it grey and disabled.
     */
    fun checkData() {
        if (sendExtensionCacheModel!!.uploadImages.size == 0 || "" == (titleEdit?.text?.toString() ?: "")) {
            previewView?.isEnabled = false
            previewView?.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey))
        } else {
            previewView?.isEnabled = true
            previewView?.setTextColor(ContextCompat.getColor(this, R.color.color_main))
        }
    }
}
