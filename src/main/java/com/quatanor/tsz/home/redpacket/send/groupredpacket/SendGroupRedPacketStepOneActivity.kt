/*
 * Collects the title and optional image-and-text content for a group red packet, then hands a
 * RedPacketTemplateModel to SendGroupRedPacketStepTwoActivity. The intent supplies the packet
 * type, an optional template to prefill, and the group id, and checkIntent must read them before
 * onCreate uses them. With the content checkbox off, next() goes straight to step two with only
 * the title. With it on, local images are uploaded first and their paths replaced by the returned
 * URLs; the template is then saved on the server, and only after that is step two started. A
 * success broadcast from step two closes this screen, and layout-height changes swap the bottom
 * bar while the soft keyboard is shown.
 */
package com.quatanor.tsz.home.redpacket.send.groupredpacket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.view.AddImageGridView

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONObject

class SendGroupRedPacketStepOneActivity : BaseActivity() {
    /**
     * Kept apart from step two's enum of the same name, so it is converted by comparison wherever
     * step two is started.
     */
    enum class RedPacketType{
        TYPE_GENERAL_RED_PACKET, TYPE_ROUND_RED_PACKET
    }
    private var redPacketType : RedPacketType = RedPacketType.TYPE_GENERAL_RED_PACKET
    private var redPacketTemplateModel : RedPacketTemplateModel? = null
    private var groupId : Int = 0
    /**
     * Returns true only when the type extra is present and is a RedPacketType. The template extra
     * may be absent (null), and the group id falls back to 0.
     */
    override fun checkIntent(intent: Intent): Boolean {
        val type = intent.getSerializableExtra(PARAM_RED_PACKET_TYPE_ENUM) as? RedPacketType
        type?.let {
            redPacketType = it
        }
        redPacketTemplateModel = intent.getSerializableExtra(PARAM_RED_PACKET_TEMPLATE_MODEL) as? RedPacketTemplateModel
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0)
        return type != null
    }

    private lateinit var photosListView : AddImageGridView
    private var progress : TszLoadingDialog? = null
    /**
     * Registered in onCreate and unregistered in onDestroy, so it must be initialised before
     * onDestroy can run.
     */
    private lateinit var sendRroupRedPacketSuccessReceiver : BroadcastReceiver
    /**
     * initView must run before bindData, because bindData writes the lateinit views and checking
     * the box fires a listener that reads photosListView and preview1View.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.set_red_packet_title_and_content)
        setContentView(R.layout.activity_send_group_red_packet_step_one)
        initView()
        bindData()
        registerReceiver()
    }

    /**
     * Step two broadcasts success, and this screen then finishes so it is not left on the back
     * stack.
     */
    private fun registerReceiver() {
        sendRroupRedPacketSuccessReceiver = object : BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                finish()
            }
        }
        registerReceiver(
            sendRroupRedPacketSuccessReceiver,
            IntentFilter(SendGroupRedPacketStepTwoActivity.ACTION_SEND_GROUP_RED_PACKET_SUCCESS)
        )
    }

    private lateinit var preview1View : View
    private lateinit var previewView : TextView
    private lateinit var titleView : EditText
    private lateinit var checkBox : CheckBox
    /**
     * Only one of bottomBar and bottonBarMajia is shown at a time; the layout listener swaps them
     * when the keyboard opens or closes.
     */
    lateinit var bottomBar : View
    lateinit var bottonBarMajia : View
    private fun initView() {
        previewView = findViewById(R.id.preview)
        previewView.isEnabled = false
        // Focus goes to a separate view so the title field does not start focused when the screen
        // opens.
        findViewById<View>(R.id.request_focus).requestFocus()
        scrollView = findViewById(R.id.scroll_view)
        titleView = findViewById(R.id.red_packet_title)
        val titleContentLengthView = findViewById<View>(R.id.title_length_hint)
        titleView.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            // The length hint is visible only while the title is empty.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()) {
                    titleContentLengthView.visibility = View.VISIBLE
                } else {
                    titleContentLengthView.visibility = View.GONE
                }
            }

        })
        val contentLayout = findViewById<View>(R.id.image_and_text_content_layout)
        checkBox = findViewById(R.id.add_image_and_text_content)
        checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            // Preview is enabled only when the box is checked and at least one photo exists;
            // unchecking always disables both preview views and hides the content area.
            override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                if (isChecked) {
                    contentLayout.visibility = View.VISIBLE
                    if (photosListView.getDatas().size > 0) {
                        previewView.isEnabled = true
                        preview1View.isEnabled = true
                    } else {
                        previewView.isEnabled = false
                        preview1View.isEnabled = false
                    }
                } else {
                    previewView.isEnabled = false
                    preview1View.isEnabled = false
                    contentLayout.visibility = View.GONE
                }
            }

        })
        photosListView = findViewById(R.id.photos)
        // Whenever the photo list changes, preview is re-evaluated from the photo count alone.
        photosListView.setOnDataChangedListener(object : AddImageGridView.OnDataChangedListener{
            override fun onDataChanged() {
                if (photosListView.getDatas().size > 0) {
                    previewView.isEnabled = true
                    preview1View.isEnabled = true
                } else {
                    previewView.isEnabled = false
                    preview1View.isEnabled = false
                }
            }

        })
        bottomBar = findViewById(R.id.bottom_bar)
        bottonBarMajia = findViewById(R.id.bottom_bar_majia)
        redPacketContentEdit= findViewById(R.id.red_packet_content)
        redPacketMovieLinkEdit = findViewById(R.id.movie_link)
        findViewById<View>(R.id.to_bind_red).setOnClickListener {
            next()
        }
        findViewById<View>(R.id.to_bind_red1).setOnClickListener {
            next()
        }
        preview1View = findViewById(R.id.preview1)
        preview1View.setOnClickListener {
            preview()
        }
        // The height is read in a posted runnable so it is taken after layout, when it is
        // non-zero. It then serves as the threshold for keyboard detection.
        bottomBar.post(object : Runnable{
            override fun run() {
                bottomBarHeight = bottomBar.height
                // Detect the soft keyboard from layout height changes and swap the bottom bar accordingly
                findViewById<View>(R.id.activity_view).addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
                    if (oldBottom != 0 && bottom != 0) {
                        // For example, with bottomBarHeight 120, oldBottom 1800 and bottom 1000,
                        // the view shrank by 800 ≥ 120, so the keyboard is treated as opened. The
                        // bar is swapped only when the content area is in use.
                        if (oldBottom - bottom >= bottomBarHeight) {
                            if (checkBox.isChecked) {
                                // The scroll position is saved here so it can be restored when the
                                // keyboard closes.
                                keyBroadShowScrollY = scrollView.scrollY
                                bottomBar.visibility = View.GONE
                                bottonBarMajia.visibility = View.VISIBLE

                                return@addOnLayoutChangeListener
                            }
                        }
                        // Growth must be strictly greater than the bar height, whereas shrinking
                        // uses ≥.
                        if (bottom - oldBottom > bottomBarHeight) {
                            bottomBar.visibility = View.VISIBLE
                            bottonBarMajia.visibility = View.INVISIBLE
                            if (scrollView != null)
                                scrollView.smoothScrollTo(0, keyBroadShowScrollY)
                        }
                    }
                }
            }

        })
        previewView.setOnClickListener { preview() }
    }

    /**
     * Previews the current edit state, not the saved template: local or remote image paths, the
     * content text and the video link.
     */
    private fun preview() {
        val arr = ArrayList<String>()
        for (photo in photosListView.getDatas()) {
            arr.add(photo.path)
        }
        startActivity(
            Intent(this, SendRedPacketPreviewActivity::class.java).putExtra(SendRedPacketPreviewActivity.PARAM_CONTENT_STRING, redPacketContentEdit.text.toString()).
                putExtra(SendRedPacketPreviewActivity.PARAM_IMAGES_ARRAYLIST, arr).
                putExtra(SendRedPacketPreviewActivity.PARAM_VIDEO_URL_STRING, redPacketMovieLinkEdit.text.toString())
        )
    }

    private lateinit var redPacketContentEdit : EditText
    private lateinit var redPacketMovieLinkEdit : EditText
    /**
     * Does nothing when no template was passed. Checking the box makes the content area visible
     * through the checkbox listener.
     */
    private fun bindData() {
        redPacketTemplateModel?.let {
            titleView.setText(it.title)
            photosListView.setDatas(ArrayList(it.picUrlList))
            redPacketContentEdit.setText(it.extensionSub)
            redPacketMovieLinkEdit.setText(it.videoUrl)
            findViewById<CheckBox>(R.id.add_image_and_text_content).isChecked = true
        }
    }
    companion object {
        const val PARAM_RED_PACKET_TYPE_ENUM = "redPacketType"
        const val PARAM_RED_PACKET_TEMPLATE_MODEL = "redPacketTemplateModel"
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val LOGIN_RQUEST_CODE = 1
    }
    /**
     * Requires at least one photo when content is enabled. This guarantees that
     * saveTemplateFromServer always has a path to join.
     */
    private fun next() {
        if (checkBox.isChecked) {
            if (photosListView.getDatas().size == 0) {
                Toast.makeText(this, R.string.send_extension_hint4, Toast.LENGTH_SHORT).show()
                return
            }
        }
        tempModel = RedPacketTemplateModel(null)
        // An empty title falls back to the field's hint text.
        tempModel!!.title  = if ("".equals(titleView.text.toString())) { titleView.getHint().toString()} else titleView.text.toString()
        if (checkBox.isChecked) {
            tempModel!!.videoUrl = redPacketMovieLinkEdit.getText().toString()
            tempModel!!.content = redPacketContentEdit.getText().toString()
            tempModel!!.picUrlList = photosListView.getDatas()
            // The id is 0 for a new template, or the passed template's id so the server can update
            // it.
            tempModel!!.id = if (redPacketTemplateModel == null) 0 else redPacketTemplateModel!!.id
            saveTemplate()
        } else {
            startActivity(Intent(this, SendGroupRedPacketStepTwoActivity::class.java)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TEMPLATE, tempModel)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TYPE_ENUM,
                    if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_GENERAL_RED_PACKET else SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_ROUND_RED_PACKET
                )
            )
        }
    }
    private lateinit var scrollView : ScrollView
    private var tempModel : RedPacketTemplateModel? = null
    /**
     * The dialog is built once and reused on repeat calls, and it cannot be cancelled by the user.
     */
    private fun saveTemplate() {
        if (progress == null) {
            progress = TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.saveing_template).build()
        }
        progress!!.show()
        val arr = ArrayList<MultipartJSONObjectRequest.FileModel>()
        for (photo in tempModel!!.picUrlList) {
            // Paths starting with "http" are already remote, so only local files are uploaded.
            if (!photo.path.startsWith("http")) {
                arr.add(MultipartJSONObjectRequest.FileModel("files", photo.path))
            }
        }
        if (arr.size != 0) {
            val map = HashMap<String, String>()
            map.put("type", "13")
            // Uses a fixed type field; a failed response dismisses the dialog and the screen stays
            // put.
            addUploadRequest(Url.UPLOAD_MORE_FILE, map, arr, 0, object : RequestQueue.OnResponseListener{
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        val dataArray = response.optJSONArray("data")
                        val size = dataArray?.length() ?: 0
                        // Each uploaded URL replaces the next local (non-http) image path in order
                        for (index in 0..size - 1) {
                            loop@ for (photo in tempModel!!.picUrlList) {
                                if (photo.path.startsWith("http")) {
                                    continue@loop
                                }
                                // A missing url becomes "", which does not start with "http". The
                                // next index would therefore overwrite that same slot.
                                photo.path = dataArray?.optJSONObject(index)?.optString("url", "") ?: ""
                                break
                            }
                        }
                        // Runs only after every returned URL has been written back, so the saved
                        // picUrls are all remote.
                        saveTemplateFromServer()
                    } else {
                        progress?.dismiss()
                    }
                }

            })
        } else {
            saveTemplateFromServer()
        }
    }

    /**
     * When not logged in, opens LoginActivity and returns without sending the save request.
     */
    private fun saveTemplateFromServer() {
        if (!TszApplication.getInstance().isLogin) {
            progress?.dismiss()
            awaitingLoginSave = true
            startActivityForResult(
                Intent(
                    this
                    , LoginActivity::class.java
                ).putExtra("isFromRelogin", true), LOGIN_RQUEST_CODE
            )
            return
        }
        val map = HashMap<String, String>()
        // A general red packet maps to templateType "4"; every other type maps to "3".
        map.put("templateType", (if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET)  {"4"} else "3"))
        map.put("title", tempModel!!.title)
        map.put("extensionSub", tempModel!!.content)
        map.put("videoUrl", tempModel!!.videoUrl)
        map.put("templateId", tempModel!!.id.toString())
        // Paths are joined with commas, and the trailing comma is cut off. This relies on next()
        // having ensured at least one photo.
        val str = StringBuilder("")
        for (photo in tempModel!!.picUrlList) {
            str.append(photo.path).append(",")
        }
        map.put("picUrls", str.substring(0, str.length - 1))
        addRequest(Url.SAVE_TEMPLATE_INFO, map, 0, object : RequestQueue.OnResponseListener{
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    // Stores the server-assigned id, falling back to 0, so step two receives the
                    // saved template's id.
                    tempModel?.id = response.optInt("data", 0)
                    // Tells the template list to reload, since a template may have been added or
                    // changed.
                    sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))
                    startActivity(
                        Intent(this@SendGroupRedPacketStepOneActivity, SendGroupRedPacketStepTwoActivity::class.java)
                            .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TEMPLATE, tempModel )
                            .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                            .putExtra(SendGroupRedPacketStepTwoActivity.PARAM_RED_PACKET_TYPE_ENUM,
                                if (redPacketType == RedPacketType.TYPE_GENERAL_RED_PACKET) SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_GENERAL_RED_PACKET else SendGroupRedPacketStepTwoActivity.RedPacketType.TYPE_ROUND_RED_PACKET
                            )
                    )
                }
                // Dismissed whether or not the save succeeded.
                progress?.dismiss()
            }

        })
    }
    /**
     * Scroll offset recorded when the keyboard opened, restored when it closes.
     */
    var keyBroadShowScrollY : Int = 0
    /**
     * Measured height of the bottom bar; it stays 0 until the posted runnable runs.
     */
    var bottomBarHeight : Int = 0
    /**
     * Set when saving was interrupted by the login screen, so the save runs again after login.
     */
    private var awaitingLoginSave : Boolean = false

    /**
     * Every result, including the login request's, is forwarded to the image grid, which handles
     * its own image-picking results.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        photosListView.handleActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_RQUEST_CODE && awaitingLoginSave) {
            awaitingLoginSave = false
            if (TszApplication.getInstance().isLogin && tempModel != null) {
                saveTemplate()
            }
        }
    }

    /**
     * Paired with the registration in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(sendRroupRedPacketSuccessReceiver)
    }
}
