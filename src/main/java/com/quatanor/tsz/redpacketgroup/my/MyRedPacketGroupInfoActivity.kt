/*
 * Shows and edits one red packet group owned by the logged-in user. It loads the group detail from
 * the server and binds it into text views, two logo images and a member grid. The owner can change
 * the name, logo, store link, category and the add-auth flag. Each edit starts a child screen with
 * one request code; onActivityResult turns the result into a server request with another code, and
 * onResponse either reloads through getDataFromServer or patches model. model and groupId are the
 * shared state, and most click handlers dereference model with !!, so they expect the first load
 * to have succeeded.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.quatanor.tsz.R
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.CropImageActivity
import com.quatanor.tsz.application.PhotoPickerActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.RedPacketGroupInfoModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.my.ImageSelectorPopupWindow
import com.quatanor.tsz.personal.PersonalActivity
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity
import com.quatanor.tsz.util.MediaUtil
import com.quatanor.tsz.view.TszProgress
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

class MyRedPacketGroupInfoActivity : BaseActivity() {

    /**
     * Last group detail parsed in onResponse. It is null until the first successful load and is
     * replaced whole on every reload.
     */
    private var model: RedPacketGroupInfoModel? = null

    /**
     * Set from the launch intent in checkIntent and overwritten with baseInfo.id after each load.
     * It is sent as the groupId parameter of the detail request and of most edit requests.
     */
    private var groupId: Int? = 0

    private var progress: TszProgress? = null

    private var groupNameView: TextView? = null
    private var catagloryView: TextView? = null

    private var logoView: ImageView? = null

    private var allMemberListView: TextView? = null

    private var newMemberCountView: TextView? = null

    private var listView: GridView? = null

    private var blackListCountView: TextView? = null

    private var adapter: BaseAdapter? = null

    /**
     * Backing list shared with the grid adapter. bindData clears and refills it in place, so the
     * adapter keeps the same reference.
     */
    private val datas: MutableList<RedPacketGroupInfoModel.UserInfoModel> = ArrayList()

    private var authCheckBox: CheckBox? = null

    private var groupId_show: TextView? = null

    /**
     * Holds the link sent in a save-store-link request until the reply arrives, so only a
     * successful save is copied into model.
     */
    private var tempStoreLink: String? = null

    private var editGroupNameView: TextView? = null

    /**
     * Request codes are hex, so 0x10 comes after 0x09 as decimal 16. Codes for child screens are
     * compared only in onActivityResult and codes for server calls only in onResponse, so the two
     * if-chains never see each other's values.
     */
    private val GET_MY_RED_PACKET_INFO_REQUEST_CODE = 0x01

    private val START_EDIT_GROUP_NAME_REQUEST_CODE = 0x02

    private val EDIT_GROUP_NAME_REQUEST_CODE = 0x03

    /**
     * These two codes are left public, unlike the rest. They are used when the image selector
     * popup starts the camera or the photo picker.
     */
    val SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE = 0x04

    val SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE = 0x05

    private val CROP_IMAGE_FROM_GALLERY_REQUEST_CODE = 0x06

    private val UPLOAD_IMAGE_REQUEST_CODE = 0x07

    private val START_EDIT_STORE_LINK_REQUEST_CODE = 0x08

    private val SAVE_STORE_LINK_REQUEST_CODE = 0x09

    private val START_SELECT_CATAGLORY_REQUEST_CODE = 0x10

    private val SAVE_GROUP_CATAGLORY_REQUEST_CODE = 0x11

    private val START_NEW_MEMBER_ACTIVITY_REQUEST_CODE = 0x12

    private val START_BLACK_LIST_ACTIVITY_REQUEST_CODE = 0x13

    private val START_DIVIDE_GROUP_LABEL_REQUEST_CODE = 0x14

    private val START_GROUP_MEMBER_ACTIVITY_REQUEST_CODE = 0x15

    private val START_PERSONAL_ACTIVITY_REQUEST_CODE = 0x16

    /**
     * Code for the server call that stores an uploaded logo URL. It is compared only inside
     * onResponse.
     */
    private val EDIT_GROUP_LOGO_REQUEST_CODE = 0x08

    var editGroupLogoView: ImageView? = null

    var imageSelectorPopupWindow: ImageSelectorPopupWindow? = null

    /**
     * Camera output file in the external cache dir. It is deleted when cropping returns, because
     * only the cropped copy is uploaded.
     */
    var tempFile: File? = null

    /**
     * Output path handed to CropImageActivity. If this file exists when the crop returns, it is
     * uploaded.
     */
    private var tempCropFile: File? = null

    /**
     * initData must run before initView, because initView assigns adapter to the grid and would
     * otherwise get null. initView must run before loading(), because it is what assigns progress.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.group_info1)
        setContentView(R.layout.activity_my_red_packet_group_info)

        initData()
        initView()

        progress!!.loading()
        getDataFromServer()
    }

    private fun initData() {
        adapter = MyRedPacketGroupUserListAdapter(this, datas)
    }

    /**
     * Runs after a login finishes. It reloads because getDataFromServer sends nothing while logged
     * out, which is the case when checkIntent has sent the user to LoginActivity.
     */
    override fun onUserLogin() {
        progress!!.loading()
        getDataFromServer()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Looks up every view and wires the click handlers. Most handlers read model with !!, so a tap
     * before the first successful load throws.
     */
    private fun initView() {
        progress = findViewById<TszProgress>(R.id.progress)
        // A retry after a failed load sends the detail request again without calling loading()
        // first.
        progress!!.setOnReloadListener(object : TszProgress.OnReloadListener {
            override fun onReload() {
                getDataFromServer()
            }

        })
        logoView = findViewById<ImageView>(R.id.logo)
        logoView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The logo's window coordinates, its width and height, and the
                        // R.dimen.round offset are all passed to RedPacketGroupLogoActivity.
                        // headPic may be null before the first load.
                        val imageLocation = IntArray(2)
                        logoView!!.getLocationInWindow(imageLocation)

                        startActivity(Intent(this@MyRedPacketGroupInfoActivity, RedPacketGroupLogoActivity::class.java)
                                .putExtra(RedPacketGroupLogoActivity.PARAM_LOGO_URL_STRING, model?.baseInfo?.headPic)
                                .putExtra(RedPacketGroupLogoActivity.PARAM_START_X_INTEGER, imageLocation[0])
                                .putExtra(RedPacketGroupLogoActivity.PARAM_START_Y_INTEGER, imageLocation[1])
                                .putExtra(RedPacketGroupLogoActivity.PARAM_OFFSET_INTEGER, resources.getDimensionPixelSize(R.dimen.round))
                                .putExtra(RedPacketGroupLogoActivity.PARAM_START_WIDTH_INTEGER, logoView!!.width)
                                .putExtra(RedPacketGroupLogoActivity.PARAM_START_HEIGHT_INTEGER, logoView!!.height)
                        ).also {
                            // Passing 0, 0 turns off the default enter and exit animations for
                            // this switch.
                            overridePendingTransition(0, 0)
                        }
                    }
                }
        )
        groupNameView = findViewById<TextView>(R.id.name)
        // 编辑小B logo
        editGroupLogoView = findViewById<ImageView>(R.id.edit_group_logo)
        // 编辑小B名称
        editGroupNameView = findViewById<TextView>(R.id.edit_group_name)

        allMemberListView = findViewById<TextView>(R.id.all_member_list)
        allMemberListView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, GroupMemberActivity::class.java)
                                        .putExtra(GroupMemberActivity.PARAM_GROUP_ID_INTEGER, model?.baseInfo?.id)
                                        .putExtra(GroupMemberActivity.PARAM_IS_GROUP_MASTER_BOOLEAN, true),
                                START_GROUP_MEMBER_ACTIVITY_REQUEST_CODE
                        )
                    }

                }
        )

        findViewById<View>(R.id.edit_group_name_layout).setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        // Groups with isAuth set and authType 2 or 3 keep their name, so the click
                        // does nothing for them. Any other combination, including authType 2 with
                        // isAuth false, opens the name editor.
                        model!!.let { model->

                            if (model.baseInfo.isAuth && model.baseInfo.authType == 2)
                                return

                            if (model.baseInfo.isAuth && model.baseInfo.authType == 3)
                                return

                            startActivityForResult(
                                    Intent(this@MyRedPacketGroupInfoActivity, EditGroupNameActivity::class.java)
                                            .putExtra(EditGroupNameActivity.PARAM_OLD_GROUP_NAME_STRING, model.baseInfo?.brandContent),
                                    START_EDIT_GROUP_NAME_REQUEST_CODE
                            )
                        }
                    }

                }
        )

        findViewById<View>(R.id.edit_group_logo_layout).setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(v: View?) {
                        // The popup and its listener are built on the first click and reused after
                        // that. Type 1 starts the camera and type 2 starts the in-app picker; any
                        // other value does nothing.
                        if (imageSelectorPopupWindow == null) {
                            imageSelectorPopupWindow = ImageSelectorPopupWindow(this@MyRedPacketGroupInfoActivity)
                            imageSelectorPopupWindow!!.setOnSelectedListener(
                                    object : ImageSelectorPopupWindow.OnSelectedListener {
                                        override fun onSelected(type: Int) {
                                            when (type) {
                                                ImageSelectorPopupWindow.OnSelectedListener.TYPE_CAMERA -> {
                                                    // Each capture gets a new file named with the
                                                    // current millis, so a retake never writes over the
                                                    // previous temp file. The camera is told to save to
                                                    // that file through EXTRA_OUTPUT.
                                                    tempFile = File(externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
                                                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                                                    intent.putExtra("return-data", false)
                                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile))
                                                    startActivityForResult(intent, SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE)
                                                }
                                                ImageSelectorPopupWindow.OnSelectedListener.TYPE_GALLERY -> {
                                                    // Asks the picker for at most one image and to
                                                    // finish as soon as it is chosen.
                                                    startActivityForResult(Intent(this@MyRedPacketGroupInfoActivity, PhotoPickerActivity::class.java)
                                                            .putExtra("autoComplete", true)
                                                            .putExtra("maxNum", 1),
                                                            SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE)
                                                }
                                            }
                                        }
                                    })
                        }
                        imageSelectorPopupWindow!!.show(editGroupLogoView!!)
                    }

                }
        )

        newMemberCountView = findViewById<TextView>(R.id.new_member_list)
        newMemberCountView!!.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        // The whole detail model is passed as an extra, not only the group id.
                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, MyRedPacketGroupNewMemberActivity::class.java)
                                        .putExtra(MyRedPacketGroupNewMemberActivity.PARAM_RED_PACKET_INFO_MODEL, model),
                                START_NEW_MEMBER_ACTIVITY_REQUEST_CODE
                        )
                    }

                }
        )

        blackListCountView = findViewById<TextView>(R.id.black_list)
        blackListCountView!!.setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(it: View?) {
                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, BlackListActivity::class.java)
                                        .putExtra(BlackListActivity.PARAM_GROUP_ID_INTEGER, model!!.baseInfo!!.id)
                                        .putExtra(BlackListActivity.PARAM_BLACK_LIST_COUNT_INTEGER, model!!.baseInfo!!.isBlack),
                                START_BLACK_LIST_ACTIVITY_REQUEST_CODE
                        )
                    }

                }
        )

        findViewById<View>(R.id.group_label).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, DivideGroupTagMainActivity::class.java)
                                        .putExtra("groupId", model!!.baseInfo!!.id)
                                        .putExtra("userId", model!!.baseInfo!!.userId),
                                START_DIVIDE_GROUP_LABEL_REQUEST_CODE
                        )
                    }

                }
        )

        findViewById<View>(R.id.edit_store_link_layout).setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(it: View?) {
                        // There are three outcomes here. authType 2 opens the crawler shop screen
                        // with a RedPacketGroupModel built from baseInfo and the logged-in user
                        // id. authType 3 opens the link editor in preview mode and does not wait
                        // for a result. Otherwise the editor opens for a result, which
                        // onActivityResult saves.
                        if (model!!.baseInfo.isAuth && model!!.baseInfo.authType == 2) {
                            val redPacketModel = RedPacketGroupModel(null)
                            redPacketModel.busiId = model!!.baseInfo!!.busiId
                            redPacketModel.brandContent = model!!.baseInfo!!.brandContent
                            redPacketModel.id = groupId!!
                            // The logged-in user's Int id is widened to Long for groupUserId.
                            redPacketModel.groupUserId = TszApplication.getInstance().loginModel.id.toLong()
                            redPacketModel.authType = 2
                            startActivity(Intent(this@MyRedPacketGroupInfoActivity, CrawlerShopActivity::class.java)
                                    .putExtra("activityFlag", 2)
                                    .putExtra("redPacketModel", redPacketModel)
                            )
                            return
                        }
                        if (model!!.baseInfo.isAuth && model!!.baseInfo.authType == 3) {
                            startActivity(
                                    Intent(this@MyRedPacketGroupInfoActivity, EditStoreLinkActivity::class.java)
                                            .putExtra(EditStoreLinkActivity.PARAM_IS_PREVIEW_MODE_BOOLEAN, true)
                                            .putExtra(EditStoreLinkActivity.PARAM_OLD_STORE_LINK_STRING, model!!.baseInfo.shopLink)
                            )
                            return
                        }

                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, EditStoreLinkActivity::class.java)
                                        .putExtra(EditStoreLinkActivity.PARAM_OLD_STORE_LINK_STRING, model!!.baseInfo.shopLink),
                                START_EDIT_STORE_LINK_REQUEST_CODE
                        )
                    }
                }
        )

        findViewById<View>(R.id.edit_cataglory_layout).setOnClickListener(
                object : View.OnClickListener {

                    override fun onClick(it: View?) {

                        // Category editing is locked for the same auth cases as the name.
                        if (model!!.baseInfo.isAuth && model!!.baseInfo.authType == 2)
                            return

                        if (model!!.baseInfo.isAuth && model!!.baseInfo.authType == 3)
                            return

                        startActivityForResult(
                                Intent(this@MyRedPacketGroupInfoActivity, SelectCatagloryActivity::class.java),
                                START_SELECT_CATAGLORY_REQUEST_CODE
                        )
                    }

                }
        )

        authCheckBox = findViewById<CheckBox>(R.id.add_auth)
        // Both the row and add_auth_majia toggle the same server flag. The checkbox itself is not
        // changed here; bindData sets it after the reload.
        findViewById<View>(R.id.add_auth_layout).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        changeIsAddAuthFromServer()
                    }

                }
        )

        findViewById<View>(R.id.add_auth_majia).setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        changeIsAddAuthFromServer()
                    }

                }
        )

        catagloryView = findViewById<TextView>(R.id.cataglory)
        listView = findViewById<GridView>(R.id.member_list)
        listView!!.adapter = adapter

        groupId_show = findViewById<TextView>(R.id.group_id_show)
    }

    /**
     * Sends the opposite of the current isAddAuth as "1" or "0", so isAddAuth true sends "0".
     * Request code 0 and a dedicated listener keep the reply out of onResponse, and the detail
     * reloads whatever the reply says.
     */
    private fun changeIsAddAuthFromServer() {
        val params = HashMap<String, String>()
        params.put("isAddAuth", if (!model!!.baseInfo.isAddAuth) "1" else "0")
        params.put("groupId", groupId.toString())

        addRequest(Url.EDIT_GROUP_INFO, params, 0,
                object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject?, requestCode: Int) {
                        getDataFromServer()
                    }

                }
        )
    }

    /**
     * Opens a member's profile flagged as viewed by the group master. The group reloads when that
     * screen returns.
     */
    fun toPersonalHomePageActivity(model: RedPacketGroupInfoModel.UserInfoModel) {
        startActivityForResult(
                Intent(this@MyRedPacketGroupInfoActivity, PersonalActivity::class.java)
                        .putExtra("personalId", model.userId)
                        .putExtra("personalName", model.nickName)
                        .putExtra("groupId", groupId)
                        .putExtra("groupmaster", true),
                START_PERSONAL_ACTIVITY_REQUEST_CODE
        )
    }

    /**
     * Does nothing while logged out, which leaves a progress view that is in loading state still
     * loading. The reply arrives in onResponse under GET_MY_RED_PACKET_INFO_REQUEST_CODE.
     */
    private fun getDataFromServer() {
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params.put("visitUserId", "" + TszApplication.getInstance().loginModel.id)
            params.put("groupId", groupId!!.toString())

            addRequest(Url.MY_RED_PACKET_GROUP_INFO_DETAIL, params, GET_MY_RED_PACKET_INFO_REQUEST_CODE)
        }
    }

    /**
     * Every crop gets a new timestamped output file and a fixed 750 by 750 size. The result comes
     * back under CROP_IMAGE_FROM_GALLERY_REQUEST_CODE whether the image came from the camera or
     * the gallery.
     */
    private fun cropImage(path: String?) {
        tempCropFile = File(externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")

        startActivityForResult(Intent(this@MyRedPacketGroupInfoActivity, CropImageActivity::class.java)
                .putExtra("sourceImagePath", path)
                .putExtra("outputPath", tempCropFile!!.absolutePath)
                .putExtra("clipWidthSize", 750)
                .putExtra("clipHeightSize", 750),
                CROP_IMAGE_FROM_GALLERY_REQUEST_CODE)
    }

    /**
     * Matches server replies by request code. Only the detail load touches the progress view.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_MY_RED_PACKET_INFO_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                model = RedPacketGroupInfoModel(data)
                // groupId is replaced by the id the server returned, so later edits use that id.
                groupId = model!!.baseInfo.id
                bindData()
                progress!!.loadingSuccess()
            } else
                progress!!.loadingFailed()
        } else if (requestCode == EDIT_GROUP_NAME_REQUEST_CODE) {
            // A name save reloads whether or not it succeeded, so the label always shows the
            // server's value.
            getDataFromServer()
        } else if (requestCode == SAVE_STORE_LINK_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                Toast.makeText(this@MyRedPacketGroupInfoActivity, R.string.setting_success_, Toast.LENGTH_SHORT).show()
                // This is the only place the new link is copied into model. A null stash becomes
                // an empty string, and the stash is then cleared. A failed save leaves model
                // unchanged and shows no message.
                model?.baseInfo?.shopLink = tempStoreLink ?: ""
                tempStoreLink = ""
            }
        } else if (requestCode == UPLOAD_IMAGE_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                val data = response.optJSONObject("data")
                // A missing data object or url gives an empty string, and that empty string is
                // still sent as the new logoURl.
                val imageUrl = data?.optString("url", "") ?: ""
                val params = HashMap<String, String>()
                params.put("logoURl", imageUrl)
                params.put("groupId", groupId.toString())
                addRequest(Url.EDIT_GROUP_INFO, params, EDIT_GROUP_LOGO_REQUEST_CODE)
            } else {
                // After a failed upload, both images are redrawn from model, so the stored logos
                // show again.
                MediaUtil.displayImage(model!!.baseInfo.headPic, logoView)
                MediaUtil.displayImage(model!!.baseInfo.logoURl, editGroupLogoView)
            }
        } else if (requestCode == EDIT_GROUP_LOGO_REQUEST_CODE) {
            getDataFromServer()
        } else if (requestCode == SAVE_GROUP_CATAGLORY_REQUEST_CODE) {
            // The category label was already changed before the save. A failure puts back
            // industryName from model.
            if (response.optBoolean("success", false))
                getDataFromServer()
            else
                catagloryView!!.text = model!!.baseInfo.industryName
        }
    }

    /**
     * Turns each child screen's result into a server request or a reload. Every branch still ends
     * in the call to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == START_EDIT_GROUP_NAME_REQUEST_CODE) {
            // Only a result code of 200 from the name editor is accepted. The name is read from
            // EditGroupNameActivity.RESULT_NEW_GROUP_NAME_STRING rather than from data, and an
            // empty name sends nothing.
            if (resultCode == 200) {
                val newGroupName = EditGroupNameActivity.RESULT_NEW_GROUP_NAME_STRING

                if ("" != newGroupName) {
                    val params = HashMap<String, String>()
                    params.put("brandContent", newGroupName)
                    params.put("groupId", groupId.toString())
                    addRequest(Url.EDIT_GROUP_INFO, params, EDIT_GROUP_NAME_REQUEST_CODE)
                }
            }
        } else if (requestCode == SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE) {
            // The camera branch ignores resultCode and goes on whenever the temp file exists.
            if (tempFile != null && tempFile!!.exists()) {
                cropImage(tempFile!!.absolutePath)
            }
        } else if (requestCode == SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // resultData is read as a list of paths. A missing extra, a different type or an
                // empty list ends the flow; otherwise the first path is cropped.
                val selects = data?.getSerializableExtra("resultData") as? List<String>
                if ((selects?.size ?: 0) > 0) {
                    cropImage(selects!![0])
                }
            }
        } else if (requestCode == CROP_IMAGE_FROM_GALLERY_REQUEST_CODE) {
            // The raw camera file is deleted before the upload, since only the cropped copy is
            // sent.
            if (tempFile != null && tempFile!!.exists()) {
                tempFile!!.delete()
            }

            if (tempCropFile != null && tempCropFile!!.exists()) {
                val params = HashMap<String, String>()
                // Uploads the cropped file as the multipart part named "file" with type "9". The
                // URL comes back in onResponse under UPLOAD_IMAGE_REQUEST_CODE.
                params.put("type", "9")
                val files = ArrayList<MultipartJSONObjectRequest.FileModel>()
                files.add(MultipartJSONObjectRequest.FileModel("file", tempCropFile!!.absolutePath))
                addUploadRequest(Url.UPLOAD_FILE, params, files, UPLOAD_IMAGE_REQUEST_CODE, this)
            }
        } else if (requestCode == START_EDIT_STORE_LINK_REQUEST_CODE) {
            // The link is read from EditStoreLinkActivity.RESULT_NEW_GROUP_NAME_STRING without
            // checking resultCode. Because of trim, a value of only spaces counts as blank and
            // sends nothing.
            val storeLink = EditStoreLinkActivity.RESULT_NEW_GROUP_NAME_STRING

            if (storeLink.trim().isNotEmpty()) {
                tempStoreLink = storeLink
                val params = HashMap<String, String>()
                params.put("groupId", groupId.toString())
                params.put("shopLink", storeLink)
                addRequest(Url.SAVE_SHOP_LINK, params, SAVE_STORE_LINK_REQUEST_CODE)
            }
        } else if (requestCode == START_SELECT_CATAGLORY_REQUEST_CODE) {
            // The selection is read from a static field and cleared at once, so a later cancel
            // cannot reuse it. The label is updated before the save is confirmed.
            val catagloryModel = SelectCatagloryActivity.RESULT_SELECTED_CATAGLORY
            SelectCatagloryActivity.RESULT_SELECTED_CATAGLORY = null
            catagloryModel?.let {
                catagloryView!!.text = it.title
                val params = HashMap<String, String>()
                params.put("groupId", model!!.baseInfo.id.toString())
                params.put("industry", catagloryModel.id.toString())
                addRequest(Url.SAVE_GROUP_CATAGLORY, params, SAVE_GROUP_CATAGLORY_REQUEST_CODE)
            }
        } else if (requestCode == START_NEW_MEMBER_ACTIVITY_REQUEST_CODE) {
            // Returning from the new-member, black list, member, profile or label screens always
            // reloads, whatever the result code.
            getDataFromServer()
        } else if (requestCode == START_BLACK_LIST_ACTIVITY_REQUEST_CODE) {
            getDataFromServer()
        } else if (requestCode == START_GROUP_MEMBER_ACTIVITY_REQUEST_CODE) {
            getDataFromServer()
        } else if (requestCode == START_PERSONAL_ACTIVITY_REQUEST_CODE) {
            getDataFromServer()
        } else if (requestCode == START_DIVIDE_GROUP_LABEL_REQUEST_CODE) {
            getDataFromServer()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Copies model into the views. It relies on initView having assigned every view.
     */
    private fun bindData() {
        model!!.let {model->
            if (model.baseInfo.isAuth && (model.baseInfo.authType == 2 || model.baseInfo.authType == 3)) {
                catagloryView!!.setCompoundDrawables(null, null, null, null)
            }

            if (model.baseInfo.isAuth && model.baseInfo.authType == 2) {
                editGroupNameView!!.setCompoundDrawables(null, null, null, null)
            }

            MediaUtil.displayImage(model.baseInfo!!.headPic, logoView)
            MediaUtil.displayImage(model.baseInfo.logoURl, editGroupLogoView)
            groupId_show!!.text = groupId.toString()
            groupNameView!!.text = model.baseInfo.nickName
            editGroupNameView!!.text = model.baseInfo.brandContent
            allMemberListView!!.text = getString(R.string.all_member_count_, model.baseInfo.countNumber)
            newMemberCountView!!.text = getString(R.string.new_member_count, model.baseInfo.newMemberNumber)
            // For example, a newMemberNumber of 3 uses color_main, while 0 uses color_dark_grey.
            if (model.baseInfo.newMemberNumber > 0) {
                newMemberCountView!!.setTextColor(ContextCompat.getColor(this, com.quatanor.tsz.R.color.color_main))
            } else {
                newMemberCountView!!.setTextColor(ContextCompat.getColor(this, com.quatanor.tsz.R.color.color_dark_grey))
            }
            blackListCountView!!.text = getString(R.string.black_list_count, model.baseInfo!!.isBlack)
            catagloryView!!.text = model.baseInfo.industryName

            // Clearing and refilling keeps the adapter's list reference, and notifyDataSetChanged
            // then redraws the grid.
            datas.clear()
            datas.addAll(model.userInfos)
            adapter!!.notifyDataSetChanged()

            // The box is checked when isAddAuth is false and unchecked when it is true.
            authCheckBox!!.isChecked = !model.baseInfo.isAddAuth
        }
    }

    /**
     * Before closing, broadcasts the current link, counts and logo from model, plus the name shown
     * on screen. If no load has succeeded, those model extras are null. It then signals
     * RedPacketGroupFragment to refresh.
     */
    override fun onBackButtonClicked(view: View?) {
        sendBroadcast(Intent(MyRedPacketGroupActivity.ACTION_REFRESH_DATA)
                .putExtra("storeLink", model?.baseInfo?.shopLink)
                .putExtra("newMemberNumber",model?.baseInfo?.newMemberNumber)
                .putExtra("countNumber",model?.baseInfo?.countNumber)
                .putExtra("groupLogo",model?.baseInfo?.logoURl)
                .putExtra("newGroupName",editGroupNameView!!.text.toString())
        )

        sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO))
        super.onBackButtonClicked(view)
    }

    /**
     * Logged-out users are sent to LoginActivity, but the check carries on. With the store-link
     * flag set, the link editor opens at once with the passed link or an empty one. It returns
     * true only for a non-zero group id, and a missing extra reads as 0.
     */
    override fun checkIntent(intent: Intent): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this@MyRedPacketGroupInfoActivity, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true)
            )
        }

        val isToEditStoreLinkActivity = intent.getBooleanExtra(PARAM_IS_TO_EDIT_STORE_LINK_ACTIVITY_BOOLEAN, false)
        if (isToEditStoreLinkActivity) {
            startActivityForResult(
                    Intent(this@MyRedPacketGroupInfoActivity, EditStoreLinkActivity::class.java)
                            .putExtra(EditStoreLinkActivity.PARAM_OLD_STORE_LINK_STRING, intent.getStringExtra(MyRedPacketGroupInfoActivity.PARAM_STORE_LINK_STRING) ?: ""),
                    START_EDIT_STORE_LINK_REQUEST_CODE)
        }

        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0)
        return groupId != 0
    }

    companion object {
        @JvmField
        val PARAM_GROUP_ID_INT = "groupId"
        @JvmField
        val PARAM_IS_TO_EDIT_STORE_LINK_ACTIVITY_BOOLEAN = "isToEditStoreLinkActivity"
        @JvmField
        val PARAM_STORE_LINK_STRING = "storeLink"
    }
}
