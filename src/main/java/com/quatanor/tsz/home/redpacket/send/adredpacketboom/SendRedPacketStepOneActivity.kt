/*
 * Collects the ad content for a red-packet boom (title, brand text, sub text, pictures, link and
 * video link), saves it to the server as a template, and can then hand it on to
 * SendRedPacketStepTwoActivity. Intent extras are read in checkIntent. onCreate builds the views,
 * fills them from any template that was passed in, and registers a receiver that closes the screen
 * when step two reports success. Saving runs saveTemplate, then an optional upload of local
 * pictures, then saveTemplateFromServer; tempModel and isSendRedPacketFlag carry state across
 * these asynchronous callbacks. A layout listener swaps bottomBar and bottomBarMajia as the
 * keyboard opens and closes, and checkData enables the preview buttons only while the required
 * fields are filled.
 */
package com.quatanor.tsz.home.redpacket.send.adredpacketboom

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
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
import com.quatanor.tsz.model.PersonInfoModel
import com.quatanor.tsz.model.RedPacketTemplateModel
import com.quatanor.tsz.view.AddImageGridView

import java.io.Serializable

import org.json.JSONObject

class SendRedPacketStepOneActivity : BaseActivity(), TextWatcher {
    companion object {
        val PARAM_SEND_EXTENSION_CACHE_MODEL_SERIALIZABLE = "sendExtensionCacheModel"


        /**
         * Intent extra keys read in checkIntent; missing extras fall back to 0, false or null
         * there.
         */
        const val PARAM_GROUP_ID_INTEGER = "groupId"
        const val PARAM_IS_RECHARE_QRCODE_BOOLEAN = "isRecharheQRCode"
        const val PARAM_DOOR_INTEGER = "door"
        const val PARAM_RED_POOL_ID_INTEGER = "redPoolId"
        const val PARAM_RED_PACKET_TEMPLATE_MODEL = "redPacketTemplateModel"
    }
    /**
     * Request code for the login screen; onActivityResult matches it to retry saveTemplate after
     * login.
     */
    private var LOGIN_REQUST_CODE = 1


    var scrollView: ScrollView? = null
    private var titleEdit: EditText? = null
    private var brandContentEdit: EditText? = null
    private var extensionSubEdit: EditText? = null
    private var photosListView: AddImageGridView? = null
    private var extensionUrlEdit: EditText? = null
    private var videoUrlEdit: EditText? = null
    private var previewView: TextView? = null

    var bottomBar: View? = null
    var bottomBarMajia: View? = null
    /**
     * Measured height of bottomBar in pixels, read once after the first layout; it is the
     * threshold for deciding that the keyboard opened or closed.
     */
    internal var bottomBarHeight = 0
    /**
     * Scroll position saved when the keyboard opens, so the layout listener can scroll back to it
     * when the keyboard closes.
     */
    internal var keyBroadShowScrollY = 0
    private var previewViewMajia: TextView? = null
    private var saveTMajia: TextView? = null
    private var previewViewOld: TextView? = null


    /**
     * True only while a save was started from a bind button; saveTemplateFromServer then moves on
     * to step two instead of finishing. It is reset on every validation failure, upload failure
     * and save response.
     */
    private var isSendRedPacketFlag = false
    private var groupId = 0
    private var door = 0
    private var isRechargeQRCode = false
    private var redPoolId = 0

    private var redPacketTemplateModel: RedPacketTemplateModel? = null

    /**
     * initView must run before bindData, because bindData writes the template's values into the
     * views that initView looks up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_red_packet_step_one)
        setTitle(R.string.set_ad_content)
        initActionBar()
        initView()
        bindData()
        registerReceiver()
    }

    private fun initActionBar() {
        val margin = resources.getDimensionPixelSize(R.dimen.margin_size)
        val helpView = ImageView(this)
        helpView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        helpView.isClickable = true
        helpView.setPadding(margin, 0, margin, 0)
        helpView.setImageResource(R.mipmap.sned_ad_red_packet_boom_help)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        baseActionBar.addView(helpView, layoutParams)
        // The loading dialog cannot be cancelled and is dismissed on any response; a browser opens
        // with the returned "data" link only when "success" is true.
        helpView.setOnClickListener {
            val dialog = TszLoadingDialog.Builder(this@SendRedPacketStepOneActivity).setCancelable(false).setHint(R.string.please_wait).build()
            dialog.show()
            addRequest(Url.GET_AD_RED_PACKET_HELP, null, 0, RequestQueue.OnResponseListener { response, requestCode ->
                dialog.dismiss()
                if (response.optBoolean("success", false)) {
                    startActivity(Intent(this@SendRedPacketStepOneActivity, BrowserActivity::class.java).putExtra("link", response.optString("data", "")))
                }
            })
        }
    }

    /**
     * Fills the inputs only when checkIntent found a RedPacketTemplateModel extra; otherwise the
     * form starts empty.
     */
    private fun bindData() {
        if (null != redPacketTemplateModel) {
            titleEdit!!.setText(redPacketTemplateModel!!.title)
            brandContentEdit!!.setText(redPacketTemplateModel!!.brandContent)
            extensionSubEdit!!.setText(redPacketTemplateModel!!.extensionSub)
            photosListView!!.datas = redPacketTemplateModel!!.picUrlList
            extensionUrlEdit!!.setText(redPacketTemplateModel!!.extensionUrl)
            videoUrlEdit!!.setText(redPacketTemplateModel!!.videoUrl)
        }
    }

    /**
     * Model built by the most recent saveTemplate call. After a successful save it holds the
     * server id, so later saves on this screen reuse that id as templateId.
     */
    private var tempModel: RedPacketTemplateModel? = null

    /**
     * Closes this screen when step two reports either success action. Only the recharge action
     * also sets result code 200 for the caller.
     */
    private var sendRedPacketSuccessReceiver: BroadcastReceiver? = null
    private fun registerReceiver() {
        val intentFilter = IntentFilter(SendRedPacketStepTwoActivity.ACTION_SEND_AD_RED_PACKET_BOOM_SUCCESS)
        intentFilter.addAction(SendRedPacketStepTwoActivity.ACTION_RECHARGE_RED_PACKET_SUCCESS)
        sendRedPacketSuccessReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (SendRedPacketStepTwoActivity.ACTION_RECHARGE_RED_PACKET_SUCCESS.equals(intent?.action)) {
                    setResult(200)
                }
                finish()
            }
        }
        registerReceiver(sendRedPacketSuccessReceiver, intentFilter)
    }

    private fun initView() {
        // Moves initial focus to the request_focus view so that no EditText holds focus when the
        // screen opens.
        findViewById<View>(R.id.request_focus).requestFocus()
        scrollView = findViewById<ScrollView>(R.id.scroll_view)


        titleEdit = findViewById<EditText>(R.id.red_packet_title)
        // Only the title and brand edits get this watcher, because those are the required text
        // fields that checkData tests.
        titleEdit!!.addTextChangedListener(this)
        brandContentEdit = findViewById<EditText>(R.id.extension_title)
        brandContentEdit!!.addTextChangedListener(this)
        extensionSubEdit = findViewById<EditText>(R.id.extension_content)
        photosListView = findViewById<AddImageGridView>(R.id.photos)
        // Adding or removing pictures also re-runs checkData, since at least one picture is
        // required.
        photosListView!!.setOnDataChangedListener(object : AddImageGridView.OnDataChangedListener {
            override fun onDataChanged() {
                checkData()
            }
        })
        extensionUrlEdit = findViewById<EditText>(R.id.extension_link)
        videoUrlEdit = findViewById<EditText>(R.id.video_link)

        previewView = findViewById<TextView>(R.id.preview)
        previewView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                preview()
            }
        })
        previewViewMajia = findViewById<TextView>(R.id.preview_majia)
        previewViewOld = findViewById<TextView>(R.id.preview_old)
        saveTMajia = findViewById<TextView>(R.id.save_template_majia)
        previewViewMajia!!.setOnClickListener() {
            preview()
        }

        bottomBar = findViewById(R.id.bottom_bar)
        bottomBarMajia = findViewById(R.id.bottom_bar_majia)
        // Both bind buttons, the normal one and the majia one, start the same save-then-continue
        // flow.
        findViewById<View>(R.id.bind_red_packet)!!.setOnClickListener(View.OnClickListener { bindRedPacket() })

        findViewById<View>(R.id.bind_red_packet_majia)!!.setOnClickListener(View.OnClickListener { bindRedPacket() })

        // The save_template_majia button runs preview, the same as the preview buttons.
        findViewById<View>(R.id.save_template_majia)!!.setOnClickListener(View.OnClickListener { preview() })


        /**
         * 键盘事件监听处理
         * 1、键盘输出时，底部呼出的预览等按钮切换，由于建盘输出等同于Activity高度的变化，所以监听activity  layout变化
         * 2、记录键盘弹起时的滚动位置，键盘收起后滚动回该位置。
         */
        bottomBar?.post(Runnable {
            // The height is read inside post because a view has no measured height until layout
            // has run; before that it would read 0.
            bottomBarHeight = bottomBar?.height ?: 0
            //监听键盘是否弹起，如果高度降低时隐藏预览按钮，显示换一个上去。
            val activityView = findViewById<View>(R.id.activity_view)
            activityView.addOnLayoutChangeListener { v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
                /*非法数据排查
                 * */
                if(oldBottom == 0 || bottom == 0){
                    return@addOnLayoutChangeListener
                }
                /*
                * 键盘弹起
                * */
                if(oldBottom - bottom >= bottomBarHeight){
                    keyBroadShowScrollY = scrollView?.scrollY ?: 0
                    bottomBar?.visibility = View.GONE
                    bottomBarMajia?.visibility = View.VISIBLE
                }else if(bottom - oldBottom > bottomBarHeight ){
                    bottomBar?.visibility = View.VISIBLE
                    bottomBarMajia?.visibility = View.INVISIBLE
                    scrollView?.smoothScrollTo(0,keyBroadShowScrollY)
                }
            }
        })



    }

    /**
     * Marks the save as a send request, so that on success the flow opens step two rather than
     * finishing.
     */
    private fun bindRedPacket() {
        isSendRedPacketFlag = true
        saveTemplate()
    }

    private var progress: TszLoadingDialog? = null

    /**
     * Checks login first. Then it validates title, brand content and at least one picture, and on
     * failure clears the send flag. On success it copies the form into a fresh tempModel and
     * uploads any local pictures before saving.
     */
    private fun saveTemplate() {
        if(!TszApplication.getInstance().isLogin){
            // After login, onActivityResult calls saveTemplate again whatever the result code, so
            // the user does not have to press the button again.
            startActivityForResult(Intent(this,LoginActivity::class.java).putExtra("isFromRelogin",true),LOGIN_REQUST_CODE)
            return
        }
        if ("" == titleEdit!!.text.toString()) {
            Toast.makeText(this@SendRedPacketStepOneActivity, R.string.red_packet_boom_label_not_null_hint, Toast.LENGTH_SHORT).show()
            isSendRedPacketFlag = false
        } else if ("" == brandContentEdit!!.text.toString()) {
            Toast.makeText(this@SendRedPacketStepOneActivity, R.string.send_extension_hint3, Toast.LENGTH_SHORT).show()
            isSendRedPacketFlag = false
        } else if (photosListView!!.datas.size == 0) {
            Toast.makeText(this@SendRedPacketStepOneActivity, R.string.send_extension_hint4, Toast.LENGTH_SHORT).show()
            isSendRedPacketFlag = false
        } else {
            // Keeps the id from an earlier save on this screen, else the id of the template passed
            // in, else 0.
            var id = tempModel?.id ?: redPacketTemplateModel?.id ?: 0
            tempModel = RedPacketTemplateModel(null)
            tempModel!!.title = titleEdit!!.text.toString()
            tempModel!!.brandContent = brandContentEdit!!.text.toString()
            tempModel!!.extensionSub = extensionSubEdit!!.text.toString()
            tempModel!!.picUrlList = photosListView!!.datas
            tempModel!!.extensionUrl = extensionUrlEdit!!.text.toString()
            tempModel!!.videoUrl = videoUrlEdit!!.text.toString()
            tempModel!!.id = id

            // One loading dialog is created once and reused on every save; it is dismissed on
            // upload failure or in the save response.
            if (progress == null) {
                progress = TszLoadingDialog.Builder(this@SendRedPacketStepOneActivity).setCancelable(false).setHint(R.string.saveing_template).build()
            }
            progress!!.show()
            val files = ArrayList<MultipartJSONObjectRequest.FileModel>()

            // Pictures whose path starts with "http" are already on the server and are sent as
            // they are; all others are local files to upload.
            for (model in tempModel!!.picUrlList) {//不是http开头的才需要上传
                if (!model.path.startsWith("http")) {
                    files.add(MultipartJSONObjectRequest.FileModel("files", model.path))
                }
            }

            if (files.size != 0) {
                val params = HashMap<String, String>()
                params.put("type",13.toString())//上传类型
                addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, RequestQueue.OnResponseListener { response, requestCode ->
                    if (response.optBoolean("success", false)) {
                        val data = response.optJSONArray("data")
                        val size = data?.length() ?: 0
                        for (i in 0..size - 1) {
                            for (model in tempModel!!.picUrlList) {
                                if (model.path.startsWith("http")) {
                                    continue
                                }
                                model.path = data?.optJSONObject(i)?.optString("url","") ?:""
                                break
                            }
                        }
                        saveTemplateFromServer()
                    } else {
                        progress!!.dismiss()
                        isSendRedPacketFlag = false
                    }
                })
            } else {
                saveTemplateFromServer()
            }

        }
    }

    /**
     * Sends tempModel as template type 1. On success it stores the returned id, broadcasts
     * ACTION_REFRESH_DATA so template lists reload, and then either opens step two or finishes. On
     * failure the screen stays open.
     */
    private fun saveTemplateFromServer() {
        val params = HashMap<String, String>()
        params.put("templateType", 1.toString())
        params.put("title", tempModel!!.title)
        params.put("brandContent", tempModel!!.brandContent)
        params.put("extensionSub", tempModel!!.extensionSub)
        params.put("extensionUrl", tempModel!!.extensionUrl)
        params.put("videoUrl", tempModel!!.videoUrl)
        params.put("templateId", tempModel!!.id.toString())
        // Joins the picture paths with commas and drops the trailing comma, so [a, b] gives "a,b".
        // saveTemplate only calls this with at least one picture, which the trim needs.
        val strBuilder = StringBuilder("")
        for (model in tempModel!!.picUrlList) {
            strBuilder.append(model.path).append(",")
        }
        params.put("picUrls", strBuilder.substring(0, strBuilder.length - 1))

        addRequest(Url.SAVE_TEMPLATE_INFO, params, 0, RequestQueue.OnResponseListener { response, requestCode ->
                progress!!.dismiss()
                if (response.optBoolean("success", false)) {
                    // The id is kept on tempModel so that a later save from this screen updates
                    // the same template.
                    tempModel!!.id = response.optInt("data", 0)
                    sendBroadcast(Intent(GroupRedPacketTemplateActivity.ACTION_REFRESH_DATA))

                    if(isSendRedPacketFlag){
                        startActivity(Intent(this@SendRedPacketStepOneActivity, SendRedPacketStepTwoActivity::class.java)
                                .putExtra(SendRedPacketStepTwoActivity.PARAM_TEMPLATE_ID_INTEGER, tempModel!!.id)
                                .putExtra(SendRedPacketStepTwoActivity.PARAM_DOOR_INTEGER, door)
                                .putExtra(SendRedPacketStepTwoActivity.PARAM_RED_POOL_ID, redPoolId)
                                .putExtra(SendRedPacketStepTwoActivity.PARAM_GROUP_ID_INTEGER, groupId)
                                .putExtra(SendRedPacketStepTwoActivity.PARAM_TEMPLATE_MODEL_SERILAIZABEL, tempModel as Serializable))
                    }else{
                        finish()
                    }
                }
                // Cleared after every response, success or not, so a later plain save does not
                // move on to step two.
                isSendRedPacketFlag = false
        })
    }

    /**
     * Opens the preview using the current form values, a fixed 5 for the ad-time extra, and the
     * head picture and nickname taken from the cached "myInfo" JSON in the my_info_cache
     * preferences, or the login's nickname and no picture when nothing is cached.
     * Local picture paths are passed as they are, without uploading.
     */
    private fun preview() {
        val images = ArrayList<String>()
        for (model in photosListView!!.datas) {
            images.add(model.path)
        }
        /*1.获取我的信息，拿到红包群名称，和头像，用于预览
        * */
        val preference = getSharedPreferences("my_info_cache", Context.MODE_PRIVATE)
        val myInfoStr = preference.getString("myInfo", null)
        // Only the my tab writes that cache; until it has been opened, the login's nickname stands in.
        val jsonObject = JSONObject(myInfoStr ?: "{}")
        val personInfoModel = PersonInfoModel(jsonObject.optJSONObject("data")
                ?: JSONObject().put("nickname", TszApplication.getInstance().loginModel.nickName));
        startActivity(Intent(this, PreviewRedPacketStepOneActivity::class.java).putExtra(PreviewRedPacketStepOneActivity.PARAM_BRAND_LOGO_STRING, personInfoModel.headPic)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_BRAND_CONTENT_STRING, brandContentEdit!!.text.toString())
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_CONTENT_STRING, extensionSubEdit!!.text.toString())
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_IMAGES_ARRAYLIST, images)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_AD_TIME_INTEGER, 5)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_RED_GROUP_NAME_STRING, personInfoModel.nickname)
                .putExtra(PreviewRedPacketStepOneActivity.PARAM_LINK_STRING,extensionUrlEdit!!.text.toString()))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than login go to the picture grid, which handles its own picture-picking
        // results.
        if (requestCode == LOGIN_REQUST_CODE) {
            if (TszApplication.getInstance().isLogin) {
                saveTemplate()
            } else {
                isSendRedPacketFlag = false
            }
        } else {
            photosListView!!.handleActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with registerReceiver in onCreate, so the receiver lives exactly as long as the
        // activity.
        unregisterReceiver(sendRedPacketSuccessReceiver)
    }

    /**
     * Stores all extras in fields for bindData and step two, and returns true only when a positive
     * door value was supplied.
     */
    override fun checkIntent(intent: Intent): Boolean {
        redPacketTemplateModel = intent.getSerializableExtra(SendRedPacketStepOneActivity.PARAM_RED_PACKET_TEMPLATE_MODEL) as? RedPacketTemplateModel
        groupId = intent.getIntExtra(SendRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, 0)
        isRechargeQRCode = intent.getBooleanExtra(SendRedPacketStepOneActivity.PARAM_IS_RECHARE_QRCODE_BOOLEAN, false)
        door = intent.getIntExtra(SendRedPacketStepOneActivity.PARAM_DOOR_INTEGER, 0)
        redPoolId = intent.getIntExtra(SendRedPacketStepOneActivity.PARAM_RED_POOL_ID_INTEGER, 0)
        return door > 0
    }

    /**
     * The preview buttons and save_template_majia are disabled while there are no pictures or the
     * brand content or title is empty, and enabled once all three are present.
     */
    fun checkData() {
        if (photosListView!!.datas.size == 0 || "" == brandContentEdit!!.text.toString() || "" == titleEdit!!.text.toString()) {
            previewView!!.setText(R.string.preview)
            previewView!!.setTextColor(R.color.color_white)
            previewView!!.isEnabled = false
            previewView!!.setTextColor(ContextCompat.getColor(this@SendRedPacketStepOneActivity, R.color.color_white))

            previewViewMajia!!.isEnabled = false
            saveTMajia!!.isEnabled = false
            previewViewMajia!!.isEnabled = false
            previewViewMajia!!.setTextColor(ContextCompat.getColor(this@SendRedPacketStepOneActivity, R.color.color_light_grey))

        } else {
            previewView!!.isEnabled = true
            previewView!!.setTextColor(ContextCompat.getColor(this@SendRedPacketStepOneActivity, R.color.color_white))

            previewViewMajia!!.isEnabled = true
            saveTMajia!!.isEnabled = true
            previewViewMajia!!.isEnabled = true
            previewViewMajia!!.setTextColor(ContextCompat.getColor(this@SendRedPacketStepOneActivity, R.color.color_white))
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Re-checks the required fields on every keystroke in the title or brand edit.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        checkData()
    }

}
