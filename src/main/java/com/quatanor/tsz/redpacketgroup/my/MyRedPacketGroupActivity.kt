/*
 * Shows and drives the chat screen of one red-packet group, where the group owner posts text and
 * image messages to chosen member labels and launches red-packet sending flows. Messages go into
 * the local ChatRecordDBHelper first and the list always redraws from that store, while server
 * pulls (on resume, on broadcast, after each send) write fresh rows into it and trigger a reload
 * from page zero. Server replies come either through inline listeners or through the shared
 * onResponse, which dispatches on the integer request codes kept as fields and companion
 * constants. Sending runs in a fixed order: a send trigger sets sendMsgType, the label list is
 * fetched, SelectLabelDialog picks labels, and only then does sendTextMsg or sendImageMsg run.
 * Views, the adapter and the database helper are created in onCreate and used as non-null
 * afterwards, and redPacketGroupModel must already be filled by checkIntent.
 */
package com.quatanor.tsz.redpacketgroup.my

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Display
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.ScaleAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.quatanor.tsz.R
import com.quatanor.tsz.app.LollipopDialog
import com.quatanor.tsz.app.TszLoadingDialog
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest
import com.quatanor.tsz.application.BaseActivity
import com.quatanor.tsz.application.BrowserActivity
import com.quatanor.tsz.application.RequestQueue
import com.quatanor.tsz.application.TszApplication
import com.quatanor.tsz.constant.Url
import com.quatanor.tsz.database.ChatRecordDBHelper
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepThreeActivity
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity
import com.quatanor.tsz.login.LoginActivity
import com.quatanor.tsz.model.GroupLabelModel
import com.quatanor.tsz.model.GroupMessageModel
import com.quatanor.tsz.model.RedPacketGroupModel
import com.quatanor.tsz.my.wallet.BalanceRechargeActivity
import com.quatanor.tsz.my.wallet.RechargeSuccessDialog
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment
import com.quatanor.tsz.redpacketgroup.SetMenuPopupWindow
import com.quatanor.tsz.redpacketgroup.privatemsg.RedGroupPrivateLetterActvitiy
import com.quatanor.tsz.util.TextFormat

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements TextWatcher to swap the add and send buttons as the input changes, and
 * OnFocusChangeListener to close the extra bar when the input gains focus.
 */
class MyRedPacketGroupActivity : BaseActivity(), TextWatcher, View.OnFocusChangeListener {
    var redPacketGroupModel: RedPacketGroupModel? = null
    var bottomBar: View? = null
    var bottomBar2: View? = null
    var setMenuPopupWindow: SetMenuPopupWindow? = null
    var extraBar: View? = null
    var imm: InputMethodManager? = null
    private var adapter: MyRedPacketGroupMsgListAdapter? = null
    private var listView: ListView? = null
    private var labelListView: ListView? = null
    private var hasNewMsgView: View? = null
    private var addView: View? = null
    private var tszHotDotView: View? = null
    private var newMemberView: View? = null
    var deleteCollectionDialog: LollipopDialog? = null
    var contentEdit: EditText? = null
    private var sendView: View? = null
    private var groupListAdapter: BaseAdapter? = null
    private var selectLabelLayout: View? = null
    private var selectLabelView: View? = null
    private var guide2View: View? = null
    private var titleView: TextView? = null
    /**
     * Request codes that onResponse matches to tell apart the message list pull, the two label
     * fetches and the paid-message help link; each must stay distinct from the others and from the
     * companion codes.
     */
    private val GET_MY_SEND_RED_PACKET_GROUP_MSG_LIST_REQUEST_CODE = 0x01
    private val GET_RED_MESSAGE_DESC_REQUEST_CODE = 0x03
    private val GET_GROUP_LABEL_REQUEST_CODE = 0x02
    private val GET_GROUP_LABEL_REQUEST_CODE2 = 0x04
    val GROUP_NEW_REMARK_NAME_REQUEST_CODE = 0x05
    /**
     * Entry value read from PARAM_IN_DOOR_INTEGER in checkIntent and passed unchanged to the
     * private-letter screen.
     */
    var door = 0
    var height = 0
    /**
     * Counts taken from the message list response; a dot on the hot button is shown when
     * orderNumber plus reviewNumber is above zero.
     */
    var reviewNumber = 0
    var orderNumber = 0
    var productNumber = 0
    /**
     * Result of the picture-toll check: code 1 means a hint dialog is shown before labels are
     * fetched, any other value goes straight to the label step.
     */
    private var code: Int = 0
    private var message = ""

    /**
     * True while a page is being read from the database, so the scroll listener does not start a
     * second page load before the list has been redrawn.
     */
    private var isLoadingData = false
    /**
     * Zero-based page of 40 local records; zero means clear the list and reload from the newest
     * end, higher values prepend another page above the rows shown.
     */
    internal var pageIndex = 0
    /**
     * Absolute path of the image waiting to be sent; set by the gallery, camera and resend paths
     * and read by sendImageMsg after labels are chosen.
     */
    private var tempImagePath = ""
    var chatRecordDBHelper: ChatRecordDBHelper? = null
    /**
     * File the camera app writes to; after capture it is replaced by a recompressed copy with a
     * new timestamped name.
     */
    private var cameraTempPhoto: File? = null
    /**
     * Backing list shared with MyRedPacketGroupMsgListAdapter, so every change must be followed by
     * notifyDataSetChanged.
     */
    private val datas = ArrayList<GroupMessageModel>()
    /**
     * Same pattern is used to write createTime on local records and to parse it back in
     * revokeGroupMessage, so both must keep this layout.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    /**
     * Shared 100 ms pop-in of scale 0.8 to 1 around the view centre plus fade in, played on
     * whichever of the add and send buttons becomes visible.
     */
    private var viewShowAnimation: AnimationSet = AnimationSet(false).apply {
        addAnimation(ScaleAnimation(0.8f, 1f, 0.8f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f))
        addAnimation(AlphaAnimation(0f, 1f))
        duration = 100
    }

    /**
     * Set when a send-label fetch starts and cleared 500 ms after its reply, so repeated taps on
     * send, add, resend or a returning picture are ignored meanwhile.
     */
    private var isGetGroupLabeling = false
    /**
     * Kind of message waiting for labels: 0 text, 1 image, -1 none; reset to -1 after the label
     * dialog reports or the label fetch fails.
     */
    private var sendMsgType = -1
    /**
     * Rows of the title dropdown: the first is always a synthetic whole-group entry with id 0,
     * followed by the labels from the server.
     */
    private val groupLabels = ArrayList<GroupLabelModel>()
    /**
     * Label whose id filters the local message query and is highlighted in the dropdown; it starts
     * as a model built from null.
     */
    private var currentGroupLabel = GroupLabelModel(null)
    private var refreshDataReceiver: BroadcastReceiver? = null


    /**
     * Extra keys, broadcast action and activity-result codes; result codes start at 0x1000 so they
     * do not clash with the small request codes held as fields.
     */
    companion object {
        val PARAM_RED_PACKET_TYPE_INT = "redGroupType"
        private const val ACCOUNT_BALANCE_RECHARGE_REQUEST_CODE = 0x1000
        val PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE = "redPacketGroupModel"
        private const val GET_RED_MSG_DESC_REQUEST_CODE = 0x1001
        val ACTION_REFRESH_DATA = "com.quatanor.tsz.redPacketGroup.mySedRedPacketGroup.action/refreshData"
        val PARAM_IN_DOOR_INTEGER = "door"
        private const val SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE = 0x1002
        private const val START_CAMERA_ACTIVITY_REQUEST_CODE = 0x1003
        private const val START_RED_PACKET_INFO_ACTIVITY_REQUEST_CODE = 0x1004
        private const val START_PRIVATE_LETTER_ACTIVITY_REQUEST_CODE = 0x1005
    }

    /**
     * Order matters: initActionBar creates the new-member dot and title view, initData builds the
     * adapter and database helper that initView hands to the list, and the receiver is registered
     * before the first local load so refresh broadcasts are not missed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Title shows the formatted group name and member count, with an empty name and zero count
        // when the model fields are null.
        title = getString(R.string._red_packet_group_name_,
                TextFormat.formatNickName(redPacketGroupModel?.brandContent ?: ""),
                redPacketGroupModel?.countNumber ?: 0)

        setContentView(R.layout.activity_my_send_red_packet_group)
        initActionBar()
        initData()
        initView()
        initPrivateMsgButton()
        registerReceiver()
        // Page zero makes getDataFromDataBase clear the list and scroll to the bottom once the
        // first page is drawn.
        pageIndex = 0
        getDataFromDataBase()

        // Asks whether unread private letters exist; groupUserId falls back to the logged-in user
        // when the model's userId is 0, and the unread dot shows for any non-zero data value.
        val params = HashMap<String, String>()
        params["groupId"] = (redPacketGroupModel?.id ?: 0).toString()
        params["groupUserId"] = (if ((redPacketGroupModel?.userId ?: 0L) == 0L) TszApplication.getInstance().loginModel.id
        else redPacketGroupModel!!.userId).toString()
        addRequest(Url.GET_MY_PRIVATE_MSG_DOT, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val data = response.optInt("data", 0)
                    if (data == 0) {
                        hasNewMsgView!!.visibility = View.GONE
                    } else {
                        hasNewMsgView!!.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Pulls new messages on every resume, including the first one right after onCreate.
     */
    override fun onResume() {
        super.onResume()
        getDataFromServer()
    }

    /**
     * Checks with the server whether sending a picture to this group carries a charge before the
     * label step; only the gallery path goes through here.
     */
    private fun sendPicTollFromServer() {
        val params = HashMap<String, String>()
        params["groupId"] = redPacketGroupModel!!.id.toString()
        addRequest(Url.SEND_GROUP_MESSAGE_ALERT, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val data = response.optJSONObject("data")
                    code = data.optInt("code")
                    message = data.optString("message")
                    // When the check returns code 1, the server message and a local hint string
                    // are joined and shown in showTollHint; the label fetch then waits for the
                    // user to confirm.
                    if (code == 1) {
                        val msg = getString(R.string.send_pic_toll_hint)
                        val hintString = SpannableString(message + msg)
                        val red = ForegroundColorSpan(ContextCompat.getColor(this@MyRedPacketGroupActivity, R.color.color_main))
                        hintString.setSpan(red, 0, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        showTollHint(hintString.toString())
                    } else {
                        getGroupLabelFromServer()
                    }
                }
            }
        })
    }

    /**
     * Builds a custom dialog set to 80% of the display width; for a 1080 px wide screen the window
     * becomes 864 px. The window layout is changed after show, since the window attributes are
     * applied to a shown dialog.
     */
    private fun showTollHint(msg: String) {
        val inflater = LayoutInflater.from(this)
        val dialogLayout = inflater.inflate(R.layout.chat_appreciates_enough_layout, null) as RelativeLayout
        val hintView = dialogLayout.findViewById<View>(R.id.hint) as TextView
        hintView.text = msg
        val dialog = AlertDialog.Builder(this).create()
        dialog.show()
        val display: Display = windowManager.defaultDisplay
        val lp: WindowManager.LayoutParams = dialog.window.attributes
        lp.width = (display.width * 0.8).toInt()
        dialog.window.attributes = lp
        dialog.window.setContentView(dialogLayout)
        // Tapping the hint text asks for the help link; onResponse opens it in BrowserActivity
        // under GET_RED_MESSAGE_DESC_REQUEST_CODE.
        dialogLayout.findViewById<View>(R.id.hint).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                addRequest(Url.GET_RED_MESSAGE_DESC, null, GET_RED_MESSAGE_DESC_REQUEST_CODE)
            }
        })
        // Confirming continues the picture send by fetching labels, which leads to
        // SelectLabelDialog and then sendImageMsg because sendMsgType is already 1.
        dialogLayout.findViewById<View>(R.id.i_know).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                getGroupLabelFromServer()
                dialog.dismiss()
            }
        })
    }

    /**
     * Makes the private-letter button draggable inside its parent layout while still letting a
     * plain tap reach its click listener.
     */
    private fun initPrivateMsgButton() {
        val privateMsgLayout = findViewById<View>(R.id.private_msg_layout)
        val privateMsgButton = findViewById<View>(R.id.private_msg) as ImageView
        val privateMsgParentLayout = findViewById<View>(R.id.private_msg_parent_layout)
        // Limits are measured on each ACTION_DOWN, since the parent and button sizes are only
        // known after layout; maximum translations are 0, so the button moves only left and up
        // from its resting place.
        privateMsgButton.setOnTouchListener(object : View.OnTouchListener {
            private var startX = 0f
            private var startY = 0f
            private var isMoving = false

            //translationX的最小值（左）
            var minTranslationX = 0f
            //translationX的最大值（右）
            val maxTranslationX = 0f
            //translationY的最小值
            var minTranslationY = 0f
            //translationY的最大值
            val maxTranslationY = 0f
            // Returning false on down and move lets the view keep receiving the gesture and its
            // click handling; returning isMoving on up swallows the click after a drag.
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        privateMsgButton.setImageResource(R.mipmap.private_msg_pressed)
                        startX = event.x
                        startY = event.y
                        // Negated free space: with a 1080 px parent, a 120 px button and a 20 px
                        // margin, minTranslationX is -(1080 - 120 - 40) = -920.
                        minTranslationX = (privateMsgParentLayout.width - privateMsgLayout.width -
                                resources.getDimensionPixelSize(R.dimen.margin_size) * 2).toFloat()
                        minTranslationX = -minTranslationX
                        minTranslationY = (privateMsgParentLayout.height - privateMsgLayout.height -
                                resources.getDimensionPixelSize(R.dimen.margin_size) * 2).toFloat()
                        minTranslationY = -minTranslationY
                        isMoving = false
                        return false
                    }
                    // On release the button snaps horizontally to the nearer side: with min -920 a
                    // translation of -400 is at least -460 and goes back to 0, while -500 goes to
                    // -920. Vertical position is kept.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                        val tx = privateMsgLayout.translationX
                        if (tx >= minTranslationX / 2) {
                            privateMsgLayout.animate()
                                    .setDuration(100)
                                    .translationX(maxTranslationX)
                                    .start()
                        } else {
                            privateMsgLayout.animate()
                                    .setDuration(100)
                                    .translationX(minTranslationX)
                                    .start()
                        }
                        privateMsgButton.setImageResource(R.mipmap.private_msg_normal)
                        return isMoving
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Moves under 3 px on both axes are ignored, so a slightly shaky tap is
                        // still treated as a click.
                        if (Math.abs(startX - event.x) > 2 || Math.abs(startY - event.y) > 2) {
                            // New translation is the finger's offset from the down point added to
                            // the current translation, then clamped to the range min to 0 on each
                            // axis.
                            val mtx: Float = -(startX - event.x - privateMsgLayout.translationX)
                            val mtx0: Float
                            mtx0 = if (mtx < minTranslationX) {
                                minTranslationX
                            } else if (mtx > maxTranslationX) {
                                maxTranslationX
                            } else {
                                mtx
                            }
                            val mty: Float = -(startY - event.y - privateMsgLayout.translationY)
                            val mty0: Float
                            mty0 = if (mty < minTranslationY) {
                                minTranslationY
                            } else if (mty > maxTranslationY) {
                                maxTranslationY
                            } else {
                                mty
                            }
                            // Zero duration applies the new position at once so the button follows
                            // the finger.
                            privateMsgLayout.animate()
                                    .setDuration(0)
                                    .translationX(mtx0)
                                    .translationY(mty0)
                                    .start()
                            isMoving = true
                        }
                        return false
                    }
                    else -> return false
                }
            }
        })
    }

    /**
     * Listens for a successful ad red-packet share and for ACTION_REFRESH_DATA; every broadcast
     * ends with a fresh server pull. The receiver is removed in onDestroy.
     */
    private fun registerReceiver() {
        refreshDataReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                // A share success only adds one to the model's redNumber.
                if (action == SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS) {
                    redPacketGroupModel!!.redNumber++
                } else if (action == ACTION_REFRESH_DATA) {
                    val newGroupName = intent?.getStringExtra("newGroupName") ?: ""
                    val countNumber = intent?.getIntExtra("countNumber", 0) ?: 0
                    val newMemberNumber = intent?.getIntExtra("newMemberNumber", 0) ?: 0
                    // Refresh broadcasts carry newMemberNumber, countNumber, newGroupName and
                    // storeLink; the member dot follows the number, and empty name or link extras
                    // leave the model unchanged.
                    if (newMemberNumber == 0) {
                        newMemberView!!.visibility = View.GONE
                    } else {
                        newMemberView!!.visibility = View.VISIBLE
                    }
                    if ("" != newGroupName) {
                        title = getString(R.string._red_packet_group_name_,
                                TextFormat.formatNickName(newGroupName), countNumber)
                        redPacketGroupModel!!.brandContent = newGroupName
                    }
                    val shopLink = intent?.getStringExtra("storeLink") ?: ""
                    if ("" != shopLink) {
                        redPacketGroupModel!!.shopLink = shopLink
                    }
                }
                getDataFromServer()
            }

        }
        val filter = IntentFilter()
        filter.addAction(SendRedPacketStepThreeActivity.ACTION_SHARE_AD_RED_PACKET_SUCCESS)
        filter.addAction(ACTION_REFRESH_DATA)
        registerReceiver(refreshDataReceiver, filter)
    }

    /**
     * After a login both sources are read again: the server pull fills the database, and the local
     * read redraws the list.
     */
    override fun onUserLogin() {
        getDataFromServer()
        getDataFromDataBase()
    }

    /**
     * The database helper is keyed by the group owner's userId as text; at start, records of this
     * group with status 2 are passed with 1 to updateMyGroupChatRecordSendStatus.
     */
    private fun initData() {
        adapter = MyRedPacketGroupMsgListAdapter(this, datas, redPacketGroupModel!!.logoURl)
        imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        groupListAdapter = GroupLabelListAdapter()
        chatRecordDBHelper = ChatRecordDBHelper(this, redPacketGroupModel!!.userId.toString())
        chatRecordDBHelper!!.updateMyGroupChatRecordSendStatus(redPacketGroupModel!!.id, 2, 1)
    }

    /**
     * The owner, identified by a userId of 0 or one equal to the logged-in id, gets a group-info
     * button, a new-member dot and a title that opens the label dropdown; anyone else gets only a
     * more-settings button.
     */
    private fun initActionBar() {
        if (redPacketGroupModel!!.userId == 0L || redPacketGroupModel!!.userId == TszApplication.getInstance().loginModel.id.toLong()) {
            val groupInfoView = ImageView(this)
            groupInfoView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            groupInfoView.setImageResource(R.mipmap.red_friend_03)
            groupInfoView.setBackgroundResource(R.drawable.lollipop_button_selector)
            groupInfoView.isClickable = true
            groupInfoView.setOnClickListener {
                // Opening group info also hides the guide overlay if it is showing.
                startActivityForResult(Intent(this@MyRedPacketGroupActivity, MyRedPacketGroupInfoActivity::class.java)
                        .putExtra(MyRedPacketGroupInfoActivity.PARAM_GROUP_ID_INT, redPacketGroupModel!!.id),
                        START_RED_PACKET_INFO_ACTIVITY_REQUEST_CODE)
                hideGuideView()
            }
            // The id lets the new-member dot align its top and right edges with this button.
            groupInfoView.id = R.id.my_red_packet_group_member
            val groupInfoViewPadding = resources.getDimensionPixelSize(R.dimen.margin_size)
            groupInfoView.setPadding(groupInfoViewPadding * 2, groupInfoViewPadding, groupInfoViewPadding, groupInfoViewPadding)
            val groupInfoViewParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            groupInfoViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            baseActionBar.addView(groupInfoView, groupInfoViewParams)

            newMemberView = View(this)
            newMemberView!!.setBackgroundResource(R.drawable.new_message_sharp_white)
            val newMemberViewParams = RelativeLayout.LayoutParams(groupInfoViewPadding, groupInfoViewPadding)
            newMemberViewParams.addRule(RelativeLayout.ALIGN_TOP, R.id.my_red_packet_group_member)
            newMemberViewParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.my_red_packet_group_member)
            // Dot offsets are fractions of the margin size: with a 16 px margin the dot is 16 px
            // square, 20 px from the top and 12 px from the right edge.
            newMemberViewParams.topMargin = (groupInfoViewPadding * 1.25f).toInt()
            newMemberViewParams.rightMargin = (groupInfoViewPadding * 0.75f).toInt()
            baseActionBar.addView(newMemberView, newMemberViewParams)

            if (redPacketGroupModel?.newMemberNumber ?: 0 == 0) {
                newMemberView!!.visibility = View.GONE
            } else {
                newMemberView!!.visibility = View.VISIBLE
            }
        } else {
            // Non-owner branch: the more-settings button is added and the method returns, so
            // titleView is never set and the title stays inert for non-owners.
            val imageView = ImageView(this)
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            imageView.setImageResource(R.mipmap.more_set)
            imageView.setBackgroundResource(R.drawable.lollipop_button_selector)
            imageView.isClickable = true
            val padding = resources.getDimensionPixelSize(R.dimen.margin_size)
            imageView.setPadding(padding, padding, padding, padding)
            imageView.setOnClickListener(ActionBarMenuClickListener(this))
            baseActionBar.addView(imageView, layoutParams)
            return
        }
        // Title is given a down arrow that showSelectLabel and hideSelectLabel swap for up and
        // down.
        titleView = findViewById<View>(R.id.title) as TextView
        val titleArrow = ContextCompat.getDrawable(this, R.mipmap.arrow_white_bottom)
        titleArrow.setBounds(0, 0, titleArrow.minimumWidth, titleArrow.minimumHeight)
        titleView!!.setCompoundDrawables(null, null, titleArrow, null)
        titleView!!.compoundDrawablePadding = resources.getDimensionPixelSize(R.dimen.margin_small_size)
        titleView!!.isClickable = true
        // Opening the dropdown always refetches labels with the second request code, so the rows
        // reflect server changes.
        titleView!!.setOnClickListener {
            if (selectLabelView!!.visibility == View.VISIBLE) {
                hideSelectLabel()
            } else {
                showSelectLabel()
                getGroupLabelFromServer2()
            }
        }
    }

    /**
     * Asks the server to delete this group for the logged-in user; on success a refresh broadcast
     * is sent and the screen closes.
     */
    fun getDeleteRedGroupFromServer() {
        val params = HashMap<String, String>()
        params["userId"] = TszApplication.getInstance().loginModel.id
        params["groupId"] = redPacketGroupModel!!.id.toString()
        params["groupUserId"] = redPacketGroupModel!!.userId.toString()
        addRequest(Url.DELETE_REDGROUP, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_WAITER_RED_PACKET_GROUP_INFO))
                    finish()
                }
            }
        })
    }

    /**
     * Pins this group for the logged-in user; nothing is sent when logged out, and a short toast
     * appears on success.
     */
    fun stickyMyAttetionGroup() {
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            params["groupId"] = redPacketGroupModel!!.id.toString()
            addRequest(Url.UPDATE_RED_GROUP, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        Toast.makeText(this@MyRedPacketGroupActivity, "置顶成功~", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }


    /**
     * Below KitKat only the action bar dimension is returned; from KitKat on the status bar height
     * is added, since content there extends under the status bar.
     */
    fun getActionBarHeight(context: Context): Int {
        return if (TszApplication.SDK_VERSION_CODE < Build.VERSION_CODES.KITKAT) {
            context.resources.getDimensionPixelSize(R.dimen.actionbar_height)
        } else {
            context.resources.getDimensionPixelSize(R.dimen.actionbar_height) + TszApplication.getInstance().statusBarHeight
        }
    }

    /**
     * Any touch above the top of the input field on screen hides the keyboard and the extra bar.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchY = event.rawY
        val location = IntArray(2)
        contentEdit!!.getLocationOnScreen(location)
        val onScreenBottom = location[1]
        if (touchY < onScreenBottom) {
            imm!!.hideSoftInputFromWindow(currentFocus?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            extraBar!!.visibility = View.GONE
        }
        return super.onTouchEvent(event)
    }

    /**
     * Same check as onTouchEvent but run before children get the event, so taps on the list also
     * close the keyboard and extra bar; the event is still passed on.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val touchY = ev.rawY
        val location = IntArray(2)
        contentEdit!!.getLocationOnScreen(location)
        val onScreenBottom = location[1]
        if (touchY < onScreenBottom) {
            imm!!.hideSoftInputFromWindow(currentFocus?.applicationWindowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            extraBar!!.visibility = View.GONE
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Finds and wires the bottom bars, the input and its buttons, the message list, the guide
     * overlay, the label dropdown and the private-letter entry.
     */
    private fun initView() {
        tszHotDotView = findViewById<View>(R.id.new_tsz_hot_dot)
        bottomBar = findViewById<View>(R.id.bottom_bar)
        bottomBar2 = findViewById<View>(R.id.bottom_bar2)
        // Runs after layout so bottomBar has a measured height; bottomBar2 takes that height and
        // ALIGN_TOP is cleared by passing 0 as the anchor.
        bottomBar!!.post(object : Runnable {
            override fun run() {
                val params = bottomBar2!!.layoutParams as RelativeLayout.LayoutParams
                params.height = bottomBar!!.height
                params.addRule(RelativeLayout.ALIGN_TOP, 0)
                bottomBar2!!.layoutParams = params
            }
        })
        findViewById<View>(R.id.switch_func2).setOnClickListener(BottomBar2ClickListener(this))
        findViewById<View>(R.id.switch_func).setOnClickListener(ExtraBarCloseClickListener(this@MyRedPacketGroupActivity))
        findViewById<View>(R.id.tsz_hot).setOnClickListener(PopupOnClickListener(this))
        findViewById<View>(R.id.my_store_).setOnClickListener(StorePopupOnClickListener(this))
        extraBar = findViewById<View>(R.id.extra_bar)
        addView = findViewById<View>(R.id.add)
        // Add toggles the extra bar unless a label fetch is running, and always closes the
        // keyboard and drops input focus. The focus is dropped first: the window may hand it back
        // to the input at once, and that closes the bar (onFocusChange).
        addView!!.setOnClickListener {
            val open = extraBar!!.visibility != View.VISIBLE
            imm!!.hideSoftInputFromWindow(contentEdit!!.applicationWindowToken, 0)
            contentEdit!!.clearFocus()
            if (!isGetGroupLabeling) {
                extraBar!!.visibility = if (open) View.VISIBLE else View.GONE
            }
        }
        sendView = findViewById<View>(R.id.send)
        // Send only starts the label fetch; the text is read later in sendTextMsg, once labels are
        // picked.
        sendView!!.setOnClickListener {
            if (!isGetGroupLabeling) {
                sendMsgType = 0
                getGroupLabelFromServer()
            }
        }
        contentEdit = findViewById<View>(R.id.content) as EditText
        contentEdit!!.addTextChangedListener(this)
        contentEdit!!.clearFocus()
        contentEdit!!.onFocusChangeListener = this
        findViewById<View>(R.id.send_red_packet).setOnClickListener(RedTypeOnClickListener(this))
        // Camera photo is written to a timestamped file in the external cache; onActivityResult
        // reads the same cameraTempPhoto.
        findViewById<View>(R.id.cameara).setOnClickListener {
            extraBar!!.visibility = View.GONE
            cameraTempPhoto = File(externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra("return-data", false)
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraTempPhoto)), START_CAMERA_ACTIVITY_REQUEST_CODE)
        }
        // Gallery picks go through PreviewImageActivity, which returns the chosen path under
        // RESULT_PIC_PATH_STRING.
        findViewById<View>(R.id.picture).setOnClickListener {
            extraBar!!.visibility = View.GONE
            startActivityForResult(Intent(this@MyRedPacketGroupActivity, PreviewImageActivity::class.java)
                    , SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE)
        }
        listView = findViewById<View>(R.id.list_view) as ListView
        listView!!.adapter = adapter
        // Loads older pages when the user scrolls up near the top: it compares where the last
        // visible row was when the touch scroll began with where it is when scrolling stops.
        listView!!.setOnScrollListener(object : AbsListView.OnScrollListener {
            /**
             * 开始滑动时最后一个可见项的位置
             */
            private var lastIndex = 0

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                when (scrollState) {
                    // A page loads only if the last visible position fell during the scroll, no
                    // load is running and the first visible row is 20 or less; e.g. last 35 at
                    // touch, 12 at rest, first 5 loads page pageIndex + 1.
                    AbsListView.OnScrollListener.SCROLL_STATE_IDLE//当屏幕停止滚动
                    -> if (view.lastVisiblePosition < lastIndex && !isLoadingData && listView!!.firstVisiblePosition <= 20) {
                        pageIndex++
                        getDataFromDataBase()
                    }
                    AbsListView.OnScrollListener.SCROLL_STATE_FLING//滚动做惯性滚动
                    -> {
                    }
                    // Records the last visible position at the start of a touch scroll for the
                    // idle check.
                    AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL//正在滚动
                    -> lastIndex = view.lastVisiblePosition
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

            }
        })
        // Tapping the guide overlay fades it out; the back button does the same while it is
        // visible.
        guide2View = findViewById<View>(R.id.guide_2)
        guide2View!!.setOnClickListener { _ ->
            hideGuideView()
        }
        // The dimmed select-label view wraps the dropdown; tapping outside the list closes it.
        selectLabelLayout = findViewById<View>(R.id.select_label_layout)
        selectLabelView = findViewById<View>(R.id.select_label_view)
        selectLabelView!!.setOnClickListener {
            hideSelectLabel()
        }
        labelListView = findViewById<View>(R.id.label_list) as ListView
        labelListView!!.adapter = groupListAdapter
        // Editing labels closes the dropdown and opens the label manager for this group id.
        findViewById<View>(R.id.edit_group_label).setOnClickListener {
            hideSelectLabel()
            startActivity(Intent(this@MyRedPacketGroupActivity, DivideGroupTagMainActivity::class.java)
                    .putExtra("groupId", redPacketGroupModel!!.id))
        }

        hasNewMsgView = findViewById<View>(R.id.has_new_msg)
        // The private-letter screen is started for a result so the unread dot is rechecked on
        // return.
        findViewById<View>(R.id.private_msg).setOnClickListener {
            startActivityForResult(Intent(this@MyRedPacketGroupActivity, RedGroupPrivateLetterActvitiy::class.java)
                    .putExtra("door", door).putExtra("brandContent", redPacketGroupModel!!.brandContent)
                    .putExtra("groupId", redPacketGroupModel!!.id), START_PRIVATE_LETTER_ACTIVITY_REQUEST_CODE)
        }

        findViewById<View>(R.id.send_draw_red_packet).setOnClickListener(RedGroupInfoClickListener(this))
    }

    /**
     * Asks the server for red-packet types, finds the template count for the tapped button, and
     * opens either the template list or the first sending step; the loading dialog is not
     * cancelable and is dismissed on any reply.
     */
    fun hasRedPacketTemplate(buttonId: SelectSendGroupRedTypeDialog.ButtonId) {
        val progress: TszLoadingDialog = TszLoadingDialog.Builder(this).setCancelable(false)
                .setHint(R.string.requesting_data).build()
        progress.show()
        addRequest(Url.GET_RED_PACKET_TYPE_LIST, null, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                if (response.optBoolean("success", false)) {
                    val data = response.optJSONArray("data") ?: JSONArray()
                    // Buttons map to server type numbers: ad red packet 1, random 3, general 4.
                    val type = when (buttonId) {
                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_AD_RED -> 1
                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_RANDOM_RED -> 3
                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_GENERAL_RED -> 4
                    }
                    var templateCount = 0
                    var n = 0
                    // Scans for the first entry whose type matches; a missing entry or missing
                    // templateNum leaves the count at 0, which means no templates.
                    while (n < data.length()) {
                        val redPacketType = (data.optJSONObject(n) ?: JSONObject()).optInt("type", 0)
                        if (redPacketType == type) {
                            templateCount = (data.optJSONObject(n) ?: JSONObject()).optInt("templateNum", 0)
                            break
                        }
                        ++n
                    }
                    // With templates the template screen opens with door 2 and a template type
                    // matching the button.
                    if (templateCount != 0) {
                        startActivity(Intent(this@MyRedPacketGroupActivity, GroupRedPacketTemplateActivity::class.java)
                                .putExtra(GroupRedPacketTemplateActivity.PARAM_GROUP_ID_INTEGER, redPacketGroupModel!!.id)
                                .putExtra(GroupRedPacketTemplateActivity.PARAM_DOOR_INTEGER, 2)
                                .apply {
                                    when (buttonId) {
                                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_AD_RED -> putExtra(GroupRedPacketTemplateActivity.PARAM_TEMPLATE_TYPE_ENUM,
                                                GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM)
                                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_RANDOM_RED -> putExtra(GroupRedPacketTemplateActivity.PARAM_TEMPLATE_TYPE_ENUM,
                                                GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET)
                                        SelectSendGroupRedTypeDialog.ButtonId.BUTTON_GENERAL_RED -> putExtra(GroupRedPacketTemplateActivity.PARAM_TEMPLATE_TYPE_ENUM,
                                                GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET)
                                    }
                                })
                    } else {
                        // Without templates, ad packets go to SendRedPacketStepOneActivity with
                        // door 2, while random and general packets share
                        // SendGroupRedPacketStepOneActivity with different type enums.
                        when (buttonId) {
                            SelectSendGroupRedTypeDialog.ButtonId.BUTTON_AD_RED -> {
                                startActivity(Intent(this@MyRedPacketGroupActivity, SendRedPacketStepOneActivity::class.java)
                                        .putExtra(SendRedPacketStepOneActivity.PARAM_DOOR_INTEGER, 2)
                                        .putExtra(SendRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, redPacketGroupModel!!.id))
                            }
                            SelectSendGroupRedTypeDialog.ButtonId.BUTTON_RANDOM_RED -> {
                                startActivity(Intent(this@MyRedPacketGroupActivity, SendGroupRedPacketStepOneActivity::class.java)
                                        .putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, redPacketGroupModel!!.id)
                                        .putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM,
                                                SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_ROUND_RED_PACKET))
                            }
                            SelectSendGroupRedTypeDialog.ButtonId.BUTTON_GENERAL_RED -> {
                                startActivity(Intent(this@MyRedPacketGroupActivity, SendGroupRedPacketStepOneActivity::class.java)
                                        .putExtra(SendGroupRedPacketStepOneActivity.PARAM_GROUP_ID_INTEGER, redPacketGroupModel!!.id)
                                        .putExtra(SendGroupRedPacketStepOneActivity.PARAM_RED_PACKET_TYPE_ENUM,
                                                SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET))
                            }
                        }
                    }
                }
                progress.dismiss()
            }
        })
    }

    /**
     * Both the dim view and the list animate over 200 ms: the list grows downward from its top
     * edge while the backdrop fades in, and the title arrow turns up.
     */
    private fun showSelectLabel() {
        if (selectLabelView!!.visibility != View.VISIBLE) {
            val viewAlphaAnimation = AlphaAnimation(0f, 1f)
            viewAlphaAnimation.duration = 200
            viewAlphaAnimation.interpolator = AccelerateInterpolator()
            selectLabelView!!.startAnimation(viewAlphaAnimation)
            val layoutScaleAnimation = ScaleAnimation(1f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f)
            layoutScaleAnimation.duration = 200
            layoutScaleAnimation.interpolator = AccelerateInterpolator()
            selectLabelLayout!!.startAnimation(layoutScaleAnimation)
            selectLabelView!!.visibility = View.VISIBLE
            val titleArrow = ContextCompat.getDrawable(this, R.mipmap.arrow_white_top)
            titleArrow.setBounds(0, 0, titleArrow.minimumWidth, titleArrow.minimumHeight)
            titleView!!.setCompoundDrawables(null, null, titleArrow, null)
        }
    }

    /**
     * Reverse of showSelectLabel: the list shrinks toward its top and the backdrop fades out, then
     * the arrow points down again. Both do nothing when already in the target state.
     */
    private fun hideSelectLabel() {
        if (selectLabelView!!.visibility == View.VISIBLE) {
            val viewAlphaAnimation = AlphaAnimation(1f, 0f)
            viewAlphaAnimation.duration = 200
            viewAlphaAnimation.interpolator = DecelerateInterpolator()
            selectLabelView!!.startAnimation(viewAlphaAnimation)
            val layoutScaleAnimation = ScaleAnimation(1f, 1f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0f)
            layoutScaleAnimation.duration = 200
            layoutScaleAnimation.interpolator = DecelerateInterpolator()
            selectLabelLayout!!.startAnimation(layoutScaleAnimation)
            selectLabelView!!.visibility = View.GONE
            val titleArrow = ContextCompat.getDrawable(this, R.mipmap.arrow_white_bottom)
            titleArrow.setBounds(0, 0, titleArrow.minimumWidth, titleArrow.minimumHeight)
            titleView!!.setCompoundDrawables(null, null, titleArrow, null)
        }
    }

    /**
     * Fades the guide overlay out over 200 ms only when visible, so it is safe to call from any
     * click.
     */
    private fun hideGuideView() {
        if (guide2View!!.visibility == View.VISIBLE) {
            val animation = AlphaAnimation(1f, 0f)
            animation.duration = 200
            animation.interpolator = DecelerateInterpolator()
            guide2View!!.startAnimation(animation)
            guide2View!!.visibility = View.GONE
        }
    }

    /**
     * 查看部分成员渠道
     */
    fun toVisibleMembers(model: GroupMessageModel) {
        // Strips a single leading and a single trailing comma, e.g. ",3,5," becomes "3,5", before
        // passing the id list to VisibleMembersActivity.
        var labelIds = model.labelIds
        if (labelIds.startsWith(",")) {
            labelIds = labelIds.substring(1)
        }
        if (labelIds.endsWith(",")) {
            labelIds = labelIds.substring(0, labelIds.length - 1)
        }
        startActivity(Intent(this, VisibleMembersActivity::class.java)
                .putExtra(VisibleMembersActivity.PARAM_GROUP_ID_INTEGER, redPacketGroupModel!!.id)
                .putExtra(VisibleMembersActivity.PARAM_LABEL_IDS_STRING, labelIds))
    }


    /**
     * Trimmed empty text is dropped; otherwise the input is cleared and a local record with
     * sendStatus 1 and type 0 is saved and shown before the server call.
     */
    private fun sendTextMsg(labels: String) {
        val msg = contentEdit!!.text.toString().trim()
        if (msg.isEmpty()) {
            return
        }
        contentEdit!!.setText("")
        // sendTime from the current clock doubles as the record's local key: handleResponse
        // deletes or updates this record by it.
        val tempModel = GroupMessageModel().apply {
            sendStatus = 1
            messageType = 0
            groupMessage = msg
            sendTime = System.currentTimeMillis()
            groupId = redPacketGroupModel!!.id
            createTime = format.format(Date(sendTime))
        }
        chatRecordDBHelper!!.saveMyGroupChatRecord(tempModel)
        // Reloading page zero shows the new local record at the bottom at once.
        pageIndex = 0
        getDataFromDataBase()
        val params = HashMap<String, String>()
        params["groupId"] = redPacketGroupModel!!.id.toString()
        params["groupMessage"] = msg
        params["labelId"] = labels
        params["messageType"] = "0"
        // labels is the id string from SelectLabelDialog; the reply goes to handleResponse with
        // the same local record.
        addRequest(Url.SAVE_GROUP_MESSAGE, params, 0, object : RequestQueue.OnResponseListener {
            override fun onResponse(response: JSONObject, requestCode: Int) {
                handleResponse(response, tempModel)
            }
        })
    }

    /**
     * Sends a message again through the normal label flow; ignored while a label fetch runs, and
     * only text (type 0) and image (type 7) records are handled.
     */
    fun resend(model: GroupMessageModel) {
        if (!isGetGroupLabeling) {
            when (model.messageType) {
                0 -> {
                    sendMsgType = 0
                    contentEdit!!.setText(model.groupMessage)
                    getGroupLabelFromServer()
                }
                7 -> {
                    val groupMessage = model.groupMessage
                    //去掉"file://"前缀
                    val filePath = File(groupMessage.substring(7))
                    if (filePath.exists()) {
                        sendMsgType = 1
                        tempImagePath = filePath.absolutePath
                        getGroupLabelFromServer()
                    } else {
                        Toast.makeText(this, R.string.resend_pic_not_esitx, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun sendImageMsg(labels: String) {
        if ("" != tempImagePath) {
            val tempModel = GroupMessageModel().apply {
                sendStatus = 1
                messageType = 7
                groupMessage = "file://" + tempImagePath
                sendTime = System.currentTimeMillis()
                groupId = redPacketGroupModel!!.id
                createTime = format.format(Date(sendTime))
            }
            chatRecordDBHelper!!.saveMyGroupChatRecord(tempModel)
            pageIndex = 0
            getDataFromDataBase()

            val params = HashMap<String, String>()
            params["type"] = "9"
            val files = ArrayList<MultipartJSONObjectRequest.FileModel>()
            files.add(MultipartJSONObjectRequest.FileModel("file", tempImagePath))
            addUploadRequest(Url.UPLOAD_FILE, params, files, 0, SendImageResponseListener(this, labels, tempModel))
        }
    }

    /**
     * Settles a local record after a send: failure marks it with status 2, messageState 0 deletes
     * it and pulls the server copy, and any other state marks it 2 and offers the insufficient
     * balance dialog.
     */
    fun handleResponse(response: JSONObject, tempModel: GroupMessageModel) {
        if (response.optBoolean("success", false)) {
            val data = response.optJSONObject("data") ?: JSONObject()
            val messageState = data.optInt("messageState", 0)
            if (messageState == 0) {
                chatRecordDBHelper!!.deleteMyGroupChatRecord(tempModel.sendTime)
                getDataFromServer()
            } else {
                // Records are matched by group id and the sendTime key, and the list is redrawn
                // from page zero so the new status shows.
                chatRecordDBHelper!!.updateMyGroupChatRecordSendStatus(redPacketGroupModel!!.id, tempModel.sendTime, 2)
                pageIndex = 0
                getDataFromDataBase()

                // Help opens the paid-message description through onResponse; recharge closes the
                // keyboard and starts BalanceRechargeActivity for a result, handled under
                // ACCOUNT_BALANCE_RECHARGE_REQUEST_CODE.
                val dialog = InsufficientBalanceDialog(this, object : InsufficientBalanceDialog.OnClickListener {
                    override fun onClick(dialog: InsufficientBalanceDialog, button: InsufficientBalanceDialog.Button) {
                        when (button) {
                            InsufficientBalanceDialog.Button.BUTTON_CANCEL -> dialog.dismiss()
                            InsufficientBalanceDialog.Button.BUTTON_HELP -> addRequest(Url.GET_RED_MSG_DESC, null, GET_RED_MSG_DESC_REQUEST_CODE)
                            InsufficientBalanceDialog.Button.BUTTON_RECHARGE -> {
                                dialog.dismiss()
                                imm!!.hideSoftInputFromWindow(currentFocus?.applicationWindowToken, 0)
                                startActivityForResult(Intent(this@MyRedPacketGroupActivity, BalanceRechargeActivity::class.java)
                                        .putExtra(BalanceRechargeActivity.PARAM_PAY_RATE_DOUBLE, data.optDouble("labelId")),
                                        ACCOUNT_BALANCE_RECHARGE_REQUEST_CODE)
                            }
                        }
                    }
                })
                dialog.show()
            }
        } else {
            chatRecordDBHelper!!.updateMyGroupChatRecordSendStatus(redPacketGroupModel!!.id, tempModel.sendTime, 2)
            pageIndex = 0
            getDataFromDataBase()
        }
    }

    /**
     * Pulls messages newer than the latest local record by sending its id and createTime; with an
     * empty store those keys are left out. Nothing is sent when logged out.
     */
    private fun getDataFromServer() {
        if (TszApplication.getInstance().isLogin) {
            val params = HashMap<String, String>()
            // Owner id falls back to the logged-in user when the model's userId is 0, as in
            // onCreate.
            params["userId"] = if ((redPacketGroupModel?.userId ?: 0L) == 0L) TszApplication.getInstance().loginModel.id
            else redPacketGroupModel!!.userId.toString()
            params["groupId"] = redPacketGroupModel!!.id.toString()
            val model = chatRecordDBHelper!!.getLastMyGroupChatRecord(redPacketGroupModel!!.id)
            if (model != null) {
                params["lastUpdateId"] = model.id.toString()
                params["updateTime"] = model.createTime.toString()
            }
            addRequest(Url.MY_RED_GROUP_MESSAGE_LIST, params, GET_MY_SEND_RED_PACKET_GROUP_MSG_LIST_REQUEST_CODE)
        }
    }

    /**
     * Reads one page of 40 records for the current label and puts them in front of the rows
     * already listed, so later pages appear above. Page zero first clears the list.
     */
    fun getDataFromDataBase() {
        isLoadingData = true
        if (TszApplication.getInstance().isLogin) {
            if (pageIndex == 0) {
                datas.clear()
                adapter!!.notifyDataSetChanged()
            }
            // Filtering uses currentGroupLabel.id; the whole-group dropdown entry has id 0.
            datas.addAll(0, chatRecordDBHelper!!.getMyGroupChatRecord(redPacketGroupModel!!.id, currentGroupLabel.id, pageIndex, 40))
            if (pageIndex == 0) {
                // On page zero the redraw and scroll are posted so they run after the list has
                // taken the cleared data; setSelection with the list's bottom coordinate, which is
                // larger than the row count, lands on the last row.
                listView!!.post(object : Runnable {
                    override fun run() {
                        adapter!!.notifyDataSetChanged()
                        listView!!.setSelection(listView!!.count - 1)
                        isLoadingData = false
                    }
                })
            } else {
                adapter!!.notifyDataSetChanged()
                isLoadingData = false
            }
            // The first-send prompt is shown only when no records exist for the current label.
            if (datas.size == 0) {
                findViewById<View>(R.id.first_send_layout).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.first_send_layout).visibility = View.GONE
            }
        }
    }

    /**
     * 此方法为获取选择标签弹窗所需数据
     */
    private fun getGroupLabelFromServer() {
        // Marks the send in progress and requests labels under GET_GROUP_LABEL_REQUEST_CODE;
        // onResponse then shows SelectLabelDialog and clears the flag.
        isGetGroupLabeling = true
        val params = HashMap<String, String>()
        params["groupId"] = redPacketGroupModel!!.id.toString()
        addRequest(Url.GET_ALL_GROUP_LABEL, params, GET_GROUP_LABEL_REQUEST_CODE)
    }

    /**
     * 此方法为获取标签栏目数据
     */
    private fun getGroupLabelFromServer2() {
        // Same endpoint as the send path but a different request code, so onResponse fills the
        // title dropdown instead of opening the picker.
        val params = HashMap<String, String>()
        params["groupId"] = redPacketGroupModel!!.id.toString()
        addRequest(Url.GET_ALL_GROUP_LABEL, params, GET_GROUP_LABEL_REQUEST_CODE2)
    }

    /**
     * Recall is allowed for 120000 ms, i.e. two minutes after createTime; a message created at
     * 10:00:00 can be recalled until 10:02:00.
     */
    fun revokeGroupMessage(message: GroupMessageModel) {
        val sendTime = format.parse(message.createTime).time
        if (System.currentTimeMillis() - sendTime > 120000) {
            Toast.makeText(this, R.string.cancel_message_failed, Toast.LENGTH_SHORT).show()
        } else {
            // Only records with sendStatus 0 are sent for recall; other statuses do nothing. On
            // success the row leaves the list and the local store.
            if (message.sendStatus == 0) {
                val params = HashMap<String, String>()
                params["groupId"] = redPacketGroupModel!!.id.toString()
                params["messageId"] = message.id.toString()
                addRequest(Url.REVOKE_GROUP_MESSAGE, params, 0, object : RequestQueue.OnResponseListener {
                    override fun onResponse(response: JSONObject, requestCode: Int) {
                        if (response.optBoolean("success", false)) {
                            datas.remove(message)
                            adapter!!.notifyDataSetChanged()
                            chatRecordDBHelper!!.deleteMyGroupChatRecord(message.id, message.messageType, message.groupId)
                            Toast.makeText(this@MyRedPacketGroupActivity, R.string.cancel_message_success, Toast.LENGTH_SHORT).show()
                        }
                    }
                })
            }
        }
    }

    /**
     * Shared handler for requests added without an inline listener, dispatched by request code.
     */
    override fun onResponse(response: JSONObject, requestCode: Int) {
        if (requestCode == GET_MY_SEND_RED_PACKET_GROUP_MSG_LIST_REQUEST_CODE) {
            if (response.optBoolean("success", false)) {
                // Counts come from the data object; a missing object gives 0 for each.
                productNumber = response.optJSONObject("data")?.optInt("productNumber", 0) ?: 0
                orderNumber = response.optJSONObject("data")?.optInt("orderNumber", 0) ?: 0
                reviewNumber = response.optJSONObject("data")?.optInt("reviewNumber", 0) ?: 0

                if (orderNumber + reviewNumber > 0) {
                    tszHotDotView!!.visibility = View.VISIBLE
                } else {
                    tszHotDotView!!.visibility = View.GONE
                }

                // Each returned message is tagged with this group id and saved locally; the newest
                // stored createTime is then reported back to the server, and the list reloads from
                // page zero.
                val datas = response.optJSONObject("data")?.optJSONArray("data") ?: JSONArray()
                if (datas.length() != 0) {
                    for (i in 0 until datas.length()) {
                        val data = datas.optJSONObject(i)
                        val model = GroupMessageModel(data)
                        model.groupId = redPacketGroupModel!!.id
                        chatRecordDBHelper!!.saveMyGroupChatRecord(model)
                    }
                    val params = HashMap<String, String>()
                    params["groupId"] = redPacketGroupModel!!.id.toString()
                    // Reads page 0 of size 1 with label 0, i.e. one record, and sends its
                    // createTime as updateTime; the list is known non-empty here because rows were
                    // just saved.
                    params["updateTime"] = chatRecordDBHelper!!.getMyGroupChatRecord(redPacketGroupModel!!.id, 0, 0, 1)[0].createTime
                    addRequest(Url.MY_RED_GROUP_MESSAGE_CALL_BACK, params, 0)
                    pageIndex = 0
                    getDataFromDataBase()
                }
            }
        } else if (requestCode == GET_GROUP_LABEL_REQUEST_CODE) {
            // Builds the picker's labels; the chosen ids are routed by sendMsgType to the text or
            // image sender.
            if (response.optBoolean("success", false)) {
                val labelModels = ArrayList<GroupLabelModel>()
                val data = response.optJSONArray("data") ?: JSONArray()
                for (i in 0..(data.length() - 1)) {
                    val labelModel = GroupLabelModel(data.optJSONObject(i))
                    labelModels.add(labelModel)
                }
                SelectLabelDialog(this, labelModels, object : SelectLabelDialog.OnSelectedListener {
                    override fun onSelected(selectedIds: String) {
                        when (sendMsgType) {
                            0 -> sendTextMsg(selectedIds)
                            1 -> sendImageMsg(selectedIds)
                        }
                        // sendMsgType is cleared after either sender runs, so the next pick
                        // without a new trigger does nothing.
                        sendMsgType = -1
                    }
                }).show()
            } else {
                sendMsgType = -1
            }
            // The busy flag clears 500 ms after the reply, whether the fetch succeeded or not,
            // which blocks double taps on send.
            sendView!!.postDelayed({ isGetGroupLabeling = false }, 500)
        } else if (requestCode == GET_GROUP_LABEL_REQUEST_CODE2) {
            // Refills the dropdown: the whole-group entry uses id 0, the group name cut to 14 and
            // the member count.
            if (response.optBoolean("success", false)) {

                val data = response.optJSONArray("data") ?: JSONArray()
                groupLabels.clear()
                groupLabels.add(0, GroupLabelModel(0, TextFormat.formatNickName(redPacketGroupModel!!.brandContent, 14), redPacketGroupModel!!.countNumber))
                for (i in 0..(data.length() - 1)) {
                    val labelModel = GroupLabelModel(data.optJSONObject(i))
                    groupLabels.add(labelModel)
                }
                //标签多于6个时限制列表高度
                if (groupLabels.size > 6) {
                    // More than 6 rows caps the list at 4.5 action-bar heights, e.g. 48 px bars
                    // give 216 px, with the half row hinting that it scrolls.
                    labelListView!!.layoutParams.height = (resources.getDimensionPixelSize(R.dimen.actionbar_height) * 4.5f).toInt()
                } else {
                    labelListView!!.layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT
                }
                groupListAdapter!!.notifyDataSetChanged()
            }
        } else if (requestCode == GET_RED_MSG_DESC_REQUEST_CODE) {
            // Both description codes open the returned link in BrowserActivity; this one uses an
            // empty link when data is missing.
            if (response.optBoolean("success", false)) {
                startActivity(Intent(this, BrowserActivity::class.java)
                        .putExtra("link", response.optString("data", "")))
            }
        } else if (requestCode == GET_RED_MESSAGE_DESC_REQUEST_CODE) {
            if (response.optBoolean("success")) {
                val link = response.optString("data")
                startActivity(Intent(this, BrowserActivity::class.java)
                        .putExtra("link", link))
            }
        }
    }

    /**
     * Handles returns from recharge, the gallery preview, the camera, the private-letter screen
     * and the remark-name screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == ACCOUNT_BALANCE_RECHARGE_REQUEST_CODE) {
            if (resultCode == BalanceRechargeActivity.RESULT_PAY_SUCCESS_CODE) {
                // Recharge success shows a summary dialog with the paid amount and new balance
                // after a 200 ms delay; missing extras give 0.0.
                listView!!.postDelayed({
                    val rechargeAmount = data?.getDoubleExtra(BalanceRechargeActivity.RESULT_PAY_AMOUNT_DOUBLE, 0.0) ?: 0.0
                    val accountBalance = data?.getDoubleExtra(BalanceRechargeActivity.RESULT_ACCOUNT_BALANCE_DOUBLE, 0.0) ?: 0.0
                    RechargeSuccessDialog(this, rechargeAmount, accountBalance).show()
                }, 200)
            }
        } else if (requestCode == SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE) {
            // A picked picture enters the send flow through the toll check; an empty path or a
            // label fetch in progress ignores it.
            val picPath = data?.getStringExtra(PreviewImageActivity.RESULT_PIC_PATH_STRING) ?: ""
            if ("" != picPath) {
                if (!isGetGroupLabeling) {
                    sendMsgType = 1
                    tempImagePath = picPath
                    sendPicTollFromServer()
                }
            }
        } else if (requestCode == START_CAMERA_ACTIVITY_REQUEST_CODE) {
            // The camera photo is decoded, recompressed as JPEG quality 30, and written to a new
            // timestamped file; the original file is deleted.
            if (resultCode == RESULT_OK && cameraTempPhoto != null && cameraTempPhoto!!.exists()) {
                val bitmap: Bitmap = BitmapFactory.decodeFile(cameraTempPhoto!!.absolutePath) ?: return
                val baos = ByteArrayOutputStream()
                //压缩...
                bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos)
                val bytes: ByteArray = baos.toByteArray()
                baos.close()
                bitmap.recycle()
                cameraTempPhoto!!.delete()
                // The new file name differs from the original, so tempImagePath points at the
                // compressed copy.
                cameraTempPhoto = File(externalCacheDir, "tsz_" + System.currentTimeMillis() + ".jpg")
                FileOutputStream(cameraTempPhoto).use { it.write(bytes) }
                val picPath = cameraTempPhoto!!.absolutePath
                if ("" != picPath) {
                    if (!isGetGroupLabeling) {
                        sendMsgType = 1
                        tempImagePath = picPath
                        // Camera photos skip the toll check and go straight to the label step.
                        getGroupLabelFromServer()
                    }
                }
            }
        } else if (requestCode == START_PRIVATE_LETTER_ACTIVITY_REQUEST_CODE) {
            // Rechecks the unread private-letter dot on return, with the same parameters as in
            // onCreate.
            val params = HashMap<String, String>()
            params["groupId"] = (redPacketGroupModel?.id ?: 0).toString()
            params["groupUserId"] = (if ((redPacketGroupModel?.userId ?: 0L) == 0L) TszApplication.getInstance().loginModel.id
            else redPacketGroupModel!!.userId).toString()
            addRequest(Url.GET_MY_PRIVATE_MSG_DOT, params, 0, object : RequestQueue.OnResponseListener {
                override fun onResponse(response: JSONObject, requestCode: Int) {
                    if (response.optBoolean("success", false)) {
                        val data = response.optInt("data", 0)
                        if (data == 0) {
                            hasNewMsgView!!.visibility = View.GONE
                        } else {
                            hasNewMsgView!!.visibility = View.VISIBLE
                        }
                    }
                }
            })
        } else if (requestCode == GROUP_NEW_REMARK_NAME_REQUEST_CODE) {
            // A non-empty remark renames the group in the model and title, cut to 8 characters,
            // redraws the list and broadcasts a refresh.
            val newRemarkName = data!!.getStringExtra("newRemarkName")
            if (newRemarkName != null && "" != newRemarkName) {
                redPacketGroupModel!!.brandContent = newRemarkName
                title = getString(R.string.red_group_name, TextFormat.formatNickName(newRemarkName, 8), redPacketGroupModel!!.countNumber)
                adapter!!.notifyDataSetChanged()
                sendBroadcast(Intent(RedPacketGroupFragment.ACTION_REFRESH_MY_WAITER_RED_PACKET_GROUP_INFO))
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Text that is not blank after trimming swaps add for send; blank text swaps back with send
     * set to INVISIBLE so it keeps its space. Each swap runs only once per state change.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        if (s.trim().isNotEmpty()) {
            if (addView!!.visibility == View.VISIBLE) {
                addView!!.visibility = View.GONE
                sendView!!.startAnimation(viewShowAnimation)
                sendView!!.visibility = View.VISIBLE
            }
        } else {
            if (sendView!!.visibility == View.VISIBLE) {
                sendView!!.visibility = View.INVISIBLE
                addView!!.startAnimation(viewShowAnimation)
                addView!!.visibility = View.VISIBLE
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Focusing the input closes the extra bar so the keyboard and the bar are not shown together.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus && v == contentEdit) {
            extraBar!!.visibility = View.GONE
        }
    }

    /**
     * When logged out, the login screen is opened; the extras are still read, and the activity
     * proceeds only if a RedPacketGroupModel was passed.
     */
    override fun checkIntent(intent: Intent?): Boolean {
        if (!TszApplication.getInstance().isLogin) {
            startActivity(Intent(this, LoginActivity::class.java)
                    .putExtra("isFromRelogin", true))
        }
        redPacketGroupModel = intent?.getSerializableExtra(PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE) as? RedPacketGroupModel
        door = intent?.getIntExtra(PARAM_IN_DOOR_INTEGER, 0) ?: 0
        return redPacketGroupModel != null
    }

    /**
     * Back first dismisses a visible guide overlay and leaves the screen only on a later press.
     */
    override fun onBackButtonClicked(view: View?) {
        if (guide2View!!.visibility == View.VISIBLE) {
            hideGuideView()
        } else {
            super.onBackButtonClicked(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(refreshDataReceiver)
    }

    /**
     * Backs the title dropdown from groupLabels; each row is a plain TextView whose tag holds its
     * label, which onClick uses to switch the filter.
     */
    private inner class GroupLabelListAdapter() : BaseAdapter(), View.OnClickListener {

        /**
         * Unselected rows use a light grey and the selected row the main colour on a rounded
         * background.
         */
        private val textColorNormal = Color.parseColor("#EBEBEB")
        private val textColorSelected = ContextCompat.getColor(this@MyRedPacketGroupActivity, R.color.color_main)
        private val paddingSize = resources.getDimensionPixelSize(R.dimen.margin_size)

        override fun getCount(): Int {
            return groupLabels.size
        }

        /**
         * Rows are read through groupLabels and view tags, so getItem and getItemId return
         * placeholder values.
         */
        override fun getItem(position: Int): Void? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        /**
         * Recycled TextViews are restyled on every call, so selected and unselected looks never
         * linger from a previous row.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
            var convertView = convertView
            if (convertView == null) {
                convertView = TextView(this@MyRedPacketGroupActivity)
            }
            val view = convertView as TextView
            view.setOnClickListener(this@GroupLabelListAdapter)
            if (currentGroupLabel.id == groupLabels[position].id) {
                view.setTextColor(textColorSelected)
                view.setBackgroundResource(R.drawable.transparent_white_round_shape)
            } else {
                view.setTextColor(textColorNormal)
                view.setBackgroundColor(Color.TRANSPARENT)
            }
            view.textSize = 13f
            view.setPadding(paddingSize, paddingSize, paddingSize, paddingSize)
            // Row text is the formatted label name followed by its member count in brackets, e.g.
            // "Friends(12)".
            view.text = TextFormat.formatNickName(groupLabels[position].labelName) + "(" + groupLabels[position].userNumber + ")"
            view.tag = groupLabels[position]
            return view
        }

        /**
         * Picking a label sets it as the filter, renames the title with the name cut to 20 plus
         * the count, closes the dropdown and reloads page zero for that label.
         */
        override fun onClick(v: View) {
            currentGroupLabel = v.tag as GroupLabelModel
            title = TextFormat.formatNickName(currentGroupLabel.labelName, 20) +
                    "(" + currentGroupLabel.userNumber + ")"
            notifyDataSetChanged()
            hideSelectLabel()
            // The list is cleared and redrawn before the reload, so rows of the previous label
            // never mix with the new ones.
            datas.clear()
            adapter!!.notifyDataSetChanged()
            pageIndex = 0
            getDataFromDataBase()
        }
    }
}
