/*
 * Shows a user's profile page from the id passed in the Intent, and offers blacklisting, remark
 * and label editing, private messaging and joining that user's red packet groups. checkIntent
 * reads the extras, then onCreate builds the action bar and views and starts two server calls. All
 * replies land in onResponse, and the request code chooses the branch. The profile reply fills the
 * shared model, calls bindData and then requests the user's labels. Menu, dialog, click and
 * activity-result paths change the server state and then fetch the profile again, so the screen
 * follows the model returned by the server.
 */
package com.quatanor.tsz.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.MoreRedPacketGroupModel;
import com.quatanor.tsz.model.PersonInfoModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.UserLabelModel;
import com.quatanor.tsz.redpacketgroup.PersonalMoveInBlackPopupWindow;
import com.quatanor.tsz.redpacketgroup.PersonalMoveOutBlackPopupWindow;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.more.AddToRedPacketGroupActivity;
import com.quatanor.tsz.redpacketgroup.my.RedPacketGroupLogoActivity;
import com.quatanor.tsz.redpacketgroup.my.RedPacketPhotoAlbumActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One activity covers both a stranger's profile and the logged-in user's own. The two are told
 * apart wherever the login id string equals personalId written as a decimal string.
 */
public class PersonalActivity extends BaseActivity implements View.OnClickListener {

    public static final String PARAM_PERSONAL_ID_LONG = "personalId";
    public static final String PARAM_IN_DOOR_INT = "door";
    public static final String PARAM_PERSONAL_HEAD_VIEW_STRING = "head_view";
    public static final String RESULT_IS_ADD_TO_BLACK_LIST_BOOLEAN = "isAddToBlackList";
    public static final String PARAM_PERSONAL_REMARK_IS_CHANGE_BOOLEAN = "personalRemarkIsChange";
    public static final String PARAM_PERSONAL_NAME_STRING = "personalName";
    /**
     * This key has the same string value as PARAM_GROUP_ID_INT, so either name reads the same
     * extra.
     */
    public static final String PARAM_PERSONL_IN_GROUP_ID = "groupId";
    public static final String PARAM_PERSONAL_USER_ID = "userId";

    public static final String PARAM_GROUPMASTER_BOOLEAN = "groupmaster";
    public static final String PARAM_GROUP_ID_INT = "groupId";
    /**
     * Public and static, so every instance shares it and code outside the activity can read it.
     * initView clears it to an empty string, and each successful profile load sets it to the
     * user's nickname.
     */
    public static String nickname;

    /**
     * The request codes below only route server replies inside onResponse.
     * REFRESH_PERSONMESSAGE_CODE and START_EDIT_LABEL_ACTIVITY_REQUEST_CODE are used instead as
     * activity request codes for onActivityResult.
     */
    private static final int ADD_OR_REMOVE_REQUEST_CODE = 7;
    private static final int GET_USER_INFO_REQUEST_CODE = 1;
    private static final int EDIT_REMARK_REQUEST_CODE = 5;
    private static final int REFRESH_PERSONMESSAGE_CODE = 6;
    /**
     * Result code sent to the caller by onBackButtonClicked. finish uses ChatActivity.REFRESH_DATA_NAME
     * instead.
     */
    private static final int RESULT_CODE = 2;
    private static final int START_EDIT_LABEL_ACTIVITY_REQUEST_CODE = 9;
    private static final int GET_USER_ALL_TAG_REQUEST_CODE = 8;
    private static final int UPDATA_GROUP_MEMBER_REMARKS_REQUEST_CODE = 11;
    private static final int GET_USER_IS_SEND_REQUEST_CODE = 18;
    private static final int GET_USER_RED_PACKET_REQUEST_CODE = 17;
    private static final int GET_RED_GROUP_REQUEST = 19;

    private RoundRectImageView thmubView;
    private TextView nickNameView;
    private ImageView genderView;
    private TextView petNameView;
    private TextView tszIdNumView;
    private RelativeLayout labelItemView;
    private TextView labelHintView;
    private TextView labelNameView;
    private TextView districkNameView;
    private ImageView labelNextHintView;
    private TextView signatureView;
    private TextView sendMsgView;
    /**
     * The overflow button that initActionBar builds in code, not taken from the layout. The
     * profile reply shows or hides it along with the label row and the message button.
     */
    private ImageView imageView;
    private PersonalMoveInBlackPopupWindow personalMoveInBlackPopupWindow;
    private PersonalMoveOutBlackPopupWindow personalMoveOutBlackPopupWindow;
    private LollipopDialog moveInBlacklistDialog;
    private LollipopDialog moveOutBlacklistDialog;

    private View progressBar;
    private View reloadView;
    private View userInfoLayout;

    private View view4;
    private long personalId;
    /**
     * Entry-point value taken from PARAM_IN_DOOR_INT, which defaults to 1. It is only passed on to
     * ChatActivity as "door".
     */
    private int door;
    /**
     * Null until the first successful profile reply. Every path that reads model.isBlack, remarks
     * or userId depends on that reply having arrived.
     */
    private PersonInfoModel model;

    /**
     * Kept in step with labelArray by index: labelId[i] is the id of the label named
     * labelArray[i]. Both are filled from the label reply and handed to EditRemarkActivity.
     */
    private long[] labelId;
    private View signLayout;

    private boolean isGroupMaster;

    private int groupId;
    private RelativeLayout redpacketGroupView;

    private View line3;
    private LinearLayout signatureLayoutView;

    private String remark;
    private String[] labelArray;
    private ImageView redPhotoView1;
    private ImageView redPhotoView2;
    private ImageView redPhotoView3;
    private ImageView redPhotoView4;

    /**
     * Appended to by every group-list reply. Its size decides whether a tap on the group row opens
     * a single group or the group picker.
     */
    private List<RedPacketGroupModel> redPacketGroupList;

    /**
     * Built from the first group in the group-list reply. GET_USER_IS_SEND_REQUEST_CODE and the
     * send-check callback both read it, so they need that reply to have arrived first.
     */
    private MoreRedPacketGroupModel moreRedPacketGroupModel;

    private ImageView groupPhotoView1;
    private ImageView groupPhotoView2;
    private ImageView groupPhotoView3;
    private ImageView groupPhotoView4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Calls run in this order: the action bar button must exist before any reply changes its
        // visibility, and the views must be bound before the replies write to them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        initActionBar();
        initView();
        getDataFromServer();
        getRedGroupDataFromServer();
        // reload(null) hides the reload hint, shows the progress bar and requests the profile
        // again, then sends the two refresh broadcasts.
        reload(null);
    }

    private void initView() {
        // Created here, and only once, because the group-list reply only ever appends to it.
        redPacketGroupList = new ArrayList<>();
        signatureLayoutView = (LinearLayout) findViewById(R.id.signature_layout);
        petNameView = (TextView) findViewById(R.id.pet_name);
        view4 = findViewById(R.id.view4);
        tszIdNumView = (TextView) findViewById(R.id.tsz_id_num);
        labelItemView = (RelativeLayout) findViewById(R.id.label_item);
        labelItemView.setOnClickListener(this);
        labelHintView = (TextView) findViewById(R.id.label_hint);
        labelNameView = (TextView) findViewById(R.id.label_name);
        labelNextHintView = (ImageView) findViewById(R.id.label_next_normal);
        districkNameView = (TextView) findViewById(R.id.districk_name);
        signatureView = (TextView) findViewById(R.id.signature);
        sendMsgView = (TextView) findViewById(R.id.send_private_msg);
        sendMsgView.setOnClickListener(this);
        line3 = findViewById(R.id.personal_line3);
        LinearLayout redPhotoAlbumView = (LinearLayout) findViewById(R.id.red_photo_album);
        redPhotoAlbumView.setOnClickListener(this);

        // Clears the shared nickname so another profile's name does not show before this profile's
        // reply arrives.
        nickname = "";
        progressBar = findViewById(R.id.progress);
        reloadView = findViewById(R.id.reload_hint);
        userInfoLayout = findViewById(R.id.user_info_layout);
        thmubView = (RoundRectImageView) findViewById(R.id.thmub);
        thmubView.setOnClickListener(this);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        genderView = (ImageView) findViewById(R.id.gender);
        signLayout = findViewById(R.id.sign_layout);

        redPhotoView1 = (ImageView) findViewById(R.id.red_photo1);
        redPhotoView2 = (ImageView) findViewById(R.id.red_photo2);
        redPhotoView3 = (ImageView) findViewById(R.id.red_photo3);
        redPhotoView4 = (ImageView) findViewById(R.id.red_photo4);
        groupPhotoView1 = (ImageView) findViewById(R.id.group_photo1);
        groupPhotoView2 = (ImageView) findViewById(R.id.group_photo2);
        groupPhotoView3 = (ImageView) findViewById(R.id.group_photo3);
        groupPhotoView4 = (ImageView) findViewById(R.id.group_photo4);
        redpacketGroupView = (RelativeLayout) findViewById(R.id.redpacket_group);
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // Sends the member's remark as it stands, "" when none is set, as this member's group
        // remark before the page closes. It is not sent if model has not loaded.
        updataGroupMemberRemarks(model == null ? "" : model.remarks);
        Intent intent = new Intent();
        // The caller always gets "remark changed" set to true on a back press, whether or not
        // anything was edited.
        intent.putExtra(PARAM_PERSONAL_REMARK_IS_CHANGE_BOOLEAN, true);
        setResult(RESULT_CODE, intent);
        super.onBackButtonClicked(view);
    }

    private void getDataFromServer() {
        // No request is made when personalId is 0 or nobody is logged in, which leaves the
        // progress bar showing with no reply to hide it.
        if (personalId != 0 && TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            if (TszApplication.getInstance().isLogin()) {
                params.put("visitUserId", "" + personalId);
            }
            params.put("groupId", groupId + "");
            // isGroupMaster comes from PARAM_GROUPMASTER_BOOLEAN and is sent as "1" or "0". The
            // reply's isGroup field later decides which action views are shown.
            if (isGroupMaster) {
                params.put("isGroup", "1");
            } else {
                params.put("isGroup", "0");
            }
            addRequest(Url.PERSON_STATUS_ITEM, params, GET_USER_INFO_REQUEST_CODE);
        }
    }

    private void getRedGroupDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            // The id of the profile being viewed is sent as "userId", so the groups listed belong
            // to that user and not to the logged-in one.
            params.put("userId", personalId + "");
            // Passes this activity as the reply listener, so the group list is handled in
            // onResponse under GET_USER_RED_PACKET_REQUEST_CODE.
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_USER_RED_PACKET_REQUEST_CODE,this);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_USER_INFO_REQUEST_CODE:
                // The progress bar is hidden for any profile reply. The reload hint then shows on
                // every failure branch below.
                progressBar.setVisibility(View.GONE);
                if (response.has("success")) {
                    if (response.optBoolean("success", false)) {
                        JSONObject data = response.optJSONObject("data");
                        // Only the first four redPhoto URLs are shown, each in its own slot, and
                        // later entries are skipped. With six URLs, indices 0 to 3 fill
                        // redPhotoView1 to 4 and indices 4 and 5 change nothing.
                        JSONArray redPhoto = data == null ? null : data.optJSONArray("redPhoto");
                        for (int i = 0; redPhoto != null && i < redPhoto.length(); i++) {
                            if (i == 0) {
                                MediaUtil.displayImage(redPhoto.optString(0), redPhotoView1);
                            }else if (i == 1){
                                MediaUtil.displayImage(redPhoto.optString(1), redPhotoView2);
                            }else if(i == 2){
                                MediaUtil.displayImage(redPhoto.optString(2), redPhotoView3);
                            }else if(i == 3){
                                MediaUtil.displayImage(redPhoto.optString(3), redPhotoView4);
                            }
                        }
                        if (data != null) {
                            model = new PersonInfoModel(data);
                            // Copies the loaded nickname into the static field, so it always
                            // matches the most recently loaded profile.
                            nickname = model.nickname;
                            bindData();
                            // The server's isGroup flag hides the overflow button, the label row,
                            // the message button and the divider when it is 1. The own-profile
                            // check just after sets the same four views again, and its result is
                            // what stays on screen.
                            if (model.isGroup == 1) {
                                labelItemView.setVisibility(View.GONE);
                                imageView.setVisibility(View.GONE);
                                sendMsgView.setVisibility(View.GONE);
                                line3.setVisibility(View.GONE);
                            } else {
                                labelItemView.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.VISIBLE);
                                sendMsgView.setVisibility(View.VISIBLE);
                                line3.setVisibility(View.VISIBLE);
                            }
                            // On one's own profile the blacklist menu, labels and private message
                            // are hidden. The login id is a string, so personalId is turned into a
                            // string before the comparison.
                            if (TszApplication.getInstance().getLoginModel().id.equals(personalId + "")) {
                                labelItemView.setVisibility(View.GONE);
                                imageView.setVisibility(View.GONE);
                                sendMsgView.setVisibility(View.GONE);
                                line3.setVisibility(View.GONE);
                            } else {
                                labelItemView.setVisibility(View.VISIBLE);
                                imageView.setVisibility(View.VISIBLE);
                                sendMsgView.setVisibility(View.VISIBLE);
                                line3.setVisibility(View.VISIBLE);
                            }
                        } else {
                            reloadView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        reloadView.setVisibility(View.VISIBLE);
                    }
                } else {
                    reloadView.setVisibility(View.VISIBLE);
                }
                // The label request is made even after a failed profile reply. getUserAllTag sends
                // nothing until model holds a non-empty userId.
                getUserAllTag();
                break;
            case GET_USER_ALL_TAG_REQUEST_CODE:
                if (response.optBoolean("success")) {
                    JSONArray data = response.optJSONArray("data");
                    StringBuilder sbUserAllLabel = new StringBuilder();
                    // Joins the label names with commas and no trailing comma. Labels "a", "b",
                    // "c" loop with i = 0, 1 and 2, append "a," and "b,", then append "c" alone on
                    // the last index, which gives "a,b,c".
                    if (data.length() > 0) {
                        labelArray = new String[data.length()];
                        labelId = new long[data.length()];
                        for (int i = 0; i < data.length(); i++) {
                            UserLabelModel labelMode = new UserLabelModel(data.optJSONObject(i));
                            labelArray[i] = labelMode.labelName;
                            labelId[i] = labelMode.id;
                            if (i != data.length() - 1) {
                                sbUserAllLabel.append(labelArray[i]);
                                sbUserAllLabel.append(",");
                            } else {
                                sbUserAllLabel.append(labelArray[i]);
                            }
                        }
                        labelHintView.setVisibility(View.VISIBLE);
                        labelHintView.setText(getResources().getString(R.string.label));
                        // With at least one label the row shows the plain label caption and hides
                        // the arrow. With none, it shows the remark-and-label prompt and the arrow
                        // instead.
                        labelNextHintView.setVisibility(View.GONE);
                        labelNameView.setText(sbUserAllLabel.toString());
                    } else {
                        labelHintView.setVisibility(View.VISIBLE);
                        labelNextHintView.setVisibility(View.VISIBLE);
                        labelHintView.setText(getResources().getString(R.string.remark_username_label));
                    }
                }
                break;
            case EDIT_REMARK_REQUEST_CODE:
                // A successful reply fetches the profile again, so the title and name come from
                // the server. A failed reply puts the plain nickname back on screen and in the
                // title.
                if (response.optBoolean("success", false)) {

                    if (response.optBoolean("success", false)) {
                        getDataFromServer();
                        // This reads the model that is still loaded, before the fresh profile
                        // reply arrives.
                        nickname = model.nickname;
                    } else {

                        if ("".equals(model.remarks)) {
                            nickNameView.setText(model.nickname);
                            setTitle(String.format(getString(R.string.personal_home_page), "" + model.nickname));
                        } else {
                            nickNameView.setText(model.remarks);
                            setTitle(String.format(getString(R.string.personal_home_page), "" + model.remarks));
                        }
                    }
                } else {
                    nickNameView.setText(model.nickname);
                    setTitle(String.format(getString(R.string.personal_home_page), "" + model.nickname));
                }
                break;
            case ADD_OR_REMOVE_REQUEST_CODE:
                // Any reply that has a success key, true or false, starts a new profile fetch. The
                // new isBlack value then decides which popup the overflow button opens next time.
                if (response.has("success")) {
                    getDataFromServer();
                }
                break;
            case GET_USER_IS_SEND_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    boolean data = response.optBoolean("data");
                    // When the server reports true in data, the user goes to the join screen.
                    // Otherwise a join request is made at once for the group in
                    // moreRedPacketGroupModel.
                    if (data) {
                        startActivity(new Intent(this, AddToRedPacketGroupActivity.class));
                    } else {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userId", TszApplication.getInstance().getLoginModel().id);
                        params.put("groupId", moreRedPacketGroupModel.getGroupId() + "");
                        params.put("groupUserId", moreRedPacketGroupModel.getUserId() + "");
                        // This request has its own callback, so its reply never reaches
                        // onResponse. A successful join refreshes the group list through a
                        // broadcast and opens the group chat, and a failure broadcasts a
                        // join-status refresh.
                        addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 1, ((response1, requestCode1) -> {
                            if (response1.optBoolean("success", false)) {
                                RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(response1.optJSONObject("data"));
                                sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));

                                startActivity(new Intent(this, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", redPacketGroupModel));
                            } else {
                                sendBroadcast(new Intent("com.quatanor.tsz.action.ActionRefreshAddGroupStatus"));
                            }
                        }));
                    }
                }
                break;
            case GET_USER_RED_PACKET_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("dataList");
                        // Every group is added to redPacketGroupList, but only the first four
                        // logos are shown, read from the "logoURl" key exactly as spelled. With
                        // five groups, five models are added and group slots 1 to 4 get logos.
                        if (dataList != null && dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {
                                redPacketGroupList.add(new RedPacketGroupModel(dataList.optJSONObject(i)));

                                if (i == 0) {
                                    MediaUtil.displayImage(dataList.optJSONObject(i).optString("logoURl"), groupPhotoView1);
                                } else if (i == 1) {
                                    MediaUtil.displayImage(dataList.optJSONObject(i).optString("logoURl"), groupPhotoView2);
                                } else if (i == 2) {
                                    MediaUtil.displayImage(dataList.optJSONObject(i).optString("logoURl"), groupPhotoView3);
                                } else if (i == 3) {
                                    MediaUtil.displayImage(dataList.optJSONObject(i).optString("logoURl"), groupPhotoView4);
                                }
                            }
                            // Only the first group feeds moreRedPacketGroupModel. Its constructor
                            // gets null and the fields are then copied one by one from that group.
                            RedPacketGroupModel model = redPacketGroupList.get(0);
                            moreRedPacketGroupModel = new MoreRedPacketGroupModel(null);

                            moreRedPacketGroupModel.setAuthType(model.getAuthType());
                            moreRedPacketGroupModel.setBrandContent(model.getBrandContent());
                            moreRedPacketGroupModel.setGroupId(model.getId());
                            moreRedPacketGroupModel.setUserId(model.getUserId2());
                            // The tap listener is set here, after the list is known, so tapping
                            // the row does nothing until at least one group has loaded. Each new
                            // reply replaces the listener.
                            redpacketGroupView.setOnClickListener(view1 -> {
                                // With exactly one group, the base info for the viewed user's
                                // group is requested and handled under GET_RED_GROUP_REQUEST. With
                                // more than one, the picker screen opens instead. In both cases a
                                // toast blocks joining one's own group.
                                if (redPacketGroupList.size() == 1) {

                                    if (TszApplication.getInstance().getLoginModel().id.equals(personalId + "")) {
                                        Toast.makeText(this, "不能加自己的群~", Toast.LENGTH_SHORT).show();
                                    } else {
                                        HashMap<String, String> hashMap = new HashMap<>();
                                        hashMap.put("userId", TszApplication.getInstance().getLoginModel().id);
                                        hashMap.put("visitUserId", personalId + "");
                                        addRequest(Url.GET_RED_GROUP_BASE_INFO, hashMap, GET_RED_GROUP_REQUEST);
                                    }
                                } else if (redPacketGroupList.size() > 1) {
                                    if (TszApplication.getInstance().getLoginModel().id.equals(personalId + "")) {
                                        Toast.makeText(this, "不能加自己的群~", Toast.LENGTH_SHORT).show();
                                    } else {
                                        startActivity(new Intent(this, AddPersonalGroupActivity.class).putExtra("userId", personalId));
                                    }
                                }
                            });
                        }
                    }
                }
                break;

            case GET_RED_GROUP_REQUEST:
                if (response.optBoolean("success", false)) {
                    // Only the first element of the data array is used. The checks below run in
                    // order: blacklisted, already a member, application pending, and otherwise the
                    // send check and then the join.
                    JSONObject groupData = response.optJSONArray("data").optJSONObject(0);
                    RedPacketGroupModel redPacketGroupModel = new RedPacketGroupModel(groupData);
                    // isBlack equal to 1 means the join is refused with a toast and no request is
                    // made.
                    if (groupData.optInt("isBlack") == 1) {
                        Toast.makeText(this, "加群失败~", Toast.LENGTH_SHORT).show();
                    } else {

                        // hasAdd equal to 1 means the user is already a member, so the group chat
                        // opens directly.
                        if (groupData.optInt("hasAdd") == 1) {
                            startActivity(new Intent(this, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", redPacketGroupModel));
                        } else {

                            // Any positive authState is treated as an application already sent and
                            // waiting, so no new request is made.
                            if (groupData.optInt("authState") > 0) {
                                Toast.makeText(this, "加群申请已经发送,请耐心等待~", Toast.LENGTH_SHORT).show();
                            } else {
                                HashMap<String, String> param = new HashMap<>();
                                // The send check is made for the group owner's id, and its reply
                                // goes to this lambda instead of onResponse.
                                param.put("userId", redPacketGroupModel.getUserId() + "");
                                addRequest(Url.GET_USER_IS_SEND, param, 0,(response1, requestCode1 )->{
                                    boolean isSend = response1.optBoolean("data");
                                    if (isSend) {
                                        // The join screen is given moreRedPacketGroupModel, which
                                        // the group-list reply built from the user's first group.
                                        startActivity(new Intent(this, AddToRedPacketGroupActivity.class).putExtra(AddToRedPacketGroupActivity.Companion.getPARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE(), moreRedPacketGroupModel));
                                    } else {
                                        HashMap<String, String> params = new HashMap<>();
                                        params.put("userId", TszApplication.getInstance().getLoginModel().id+"");
                                        params.put("groupId", redPacketGroupModel.getId() + "");
                                        params.put("groupUserId", redPacketGroupModel.getUserId() + "");
                                        addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, 0, (response11, requestCode11) -> {

                                            // On a successful join, isAddAuth() equal to 0 takes
                                            // the direct-join path: the reply's data becomes the
                                            // group model, the group list is refreshed by broadcast
                                            // and the chat opens. Any other value shows a toast
                                            // that the request is waiting for approval.
                                            if (!response11.optBoolean("success", false)) {
                                                return;
                                            }
                                            if (redPacketGroupModel.isAddAuth()==0) {
                                                RedPacketGroupModel  receiveGroupModel = new RedPacketGroupModel(response11.optJSONObject("data"));
                                                sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                                                startActivity(new Intent(this, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", receiveGroupModel));
                                            } else {
                                                Toast.makeText(this, "已经发送加群请求,请等待通过审核~", Toast.LENGTH_SHORT).show();
                                            }
                                        });

                                    }
                                });

                            }
                        }
                    }


                }
                break;
        }
    }

    /**
     * Writes the loaded model into the views and then makes the whole info layout visible. Call it
     * only after model is set.
     */
    private void bindData() {
        // A non-empty remark wins over the nickname in both the title and the name view, and both
        // pass through TextFormat.formatNickName. With remarks "Bob" and nickname "robert99", the
        // title uses "Bob". With an empty remark it uses "robert99".
        if (model.nickname != null && !"".equals(model.nickname)) {
            if (("" + personalId).equals(TszApplication.getInstance().getLoginModel().id)) {
                setTitle(R.string.my_home_page);
                if ("".equals(model.remarks)) {
                    setTitle(String.format(getString(R.string.personal_home_page), TextFormat.formatNickName(model.nickname)));
                    nickNameView.setText(TextFormat.formatNickName("" + model.nickname));
                } else {
                    setTitle(String.format(getString(R.string.personal_home_page), TextFormat.formatNickName(model.remarks)));
                    nickNameView.setText(TextFormat.formatNickName("" + model.remarks));
                }
            } else {
                if ("".equals(model.remarks)) {
                    setTitle(String.format(getString(R.string.personal_home_page), TextFormat.formatNickName(model.nickname)));
                    nickNameView.setText(TextFormat.formatNickName("" + model.nickname));
                } else {
                    setTitle(String.format(getString(R.string.personal_home_page), TextFormat.formatNickName(model.remarks)));
                    nickNameView.setText(TextFormat.formatNickName("" + model.remarks));
                }
            }
        } else {
            // When the nickname is null or empty, the title falls back to the generic home-page
            // string and nickNameView is left as it was.
            setTitle(R.string.other_home_page);
        }

        MediaUtil.displayImage(model.headPic, thmubView);
        // Only sex 1 picks the male icon. Any other value, including 0 or one the model did not
        // set, gets the other icon.
        if (model.sex == 1) {
            genderView.setImageResource(R.mipmap.male);
        } else {
            genderView.setImageResource(R.mipmap.famale);
        }

        // This view always shows the raw nickname, even when a remark replaces it in the name view
        // and the title.
        petNameView.setText(model.nickname);
        tszIdNumView.setText(model.tszNumber);
        districkNameView.setText(model.alwaysCity);
        // An empty or null signature hides the divider view4 and the whole signature block. A
        // non-empty one sets the text and shows the label name view too.
        if (model.sign != null && !"".equals(model.sign)) {
            signatureView.setText(model.sign);
            view4.setVisibility(View.VISIBLE);
            labelNameView.setVisibility(View.VISIBLE);
        } else {
            view4.setVisibility(View.GONE);
            signatureLayoutView.setVisibility(View.GONE);
        }

        userInfoLayout.setVisibility(View.VISIBLE);
    }

    private void initActionBar() {
        // The button is built in code and added to the base action bar at the right edge, centred
        // vertically. It stays hidden until the profile reply decides whether to show it.
        imageView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        imageView.setImageResource(R.mipmap.more_set);
        imageView.setBackgroundResource(R.drawable.lollipop_button_selector);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // The horizontal padding is twice the vertical padding. With a margin_middle_size of 8 px,
        // the insets are 16, 8, 16 and 8.
        imageView.setPadding(2 * padding, padding, 2 * padding, padding);
        imageView.setVisibility(View.GONE);
        imageView.setClickable(true);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup is placed using the action bar height, so it opens just below the bar
                // and clears the status bar on newer SDKs.
                int height = getActionBarHeight(PersonalActivity.this);
                // isBlack chooses the menu: 0 offers "move into blacklist", 1 offers "move out".
                // No menu opens for any other value. Each popup is created on first use and kept,
                // but its listener is set again on every tap.
                if (model.isBlack == 0) {
                    if (personalMoveInBlackPopupWindow == null) {
                        personalMoveInBlackPopupWindow = new PersonalMoveInBlackPopupWindow(PersonalActivity.this);
                    }
                    personalMoveInBlackPopupWindow.setOnMenuItemSelectedListener(new PersonalMoveInBlackPopupWindow.OnMenuItemSelectedListener() {

                        @Override
                        public void onMenuItemSelected(PersonalMoveInBlackPopupWindow.MenuItem item) {
                            if (item == PersonalMoveInBlackPopupWindow.MenuItem.ITEM_MOVE_IN_BLACK_LIST) {
                                personalMoveInBlackPopupWindow.dismiss();

                                if (moveInBlacklistDialog == null) {
                                    // The confirmation dialog is built once and reused. Its
                                    // positive button starts the blacklist toggle, and the reply
                                    // to that refreshes the profile.
                                    moveInBlacklistDialog = new LollipopDialog.Builder(PersonalActivity.this).setTitle(R.string.move_in_blacklist).setContent(R.string.hint_black_list)
                                            .setPositiveButtonText(R.string.ok).setNegativeButtonText(R.string.cancel).setDialogListener(new LollipopDialog.LollipopDialogListener() {

                                                @Override
                                                public void onButtonClick(LollipopDialog.ButtonId button) {
                                                    switch (button) {
                                                        case BUTTON_POSITIVE:
                                                            addOrRemoveUserToBlacklist();
                                                            break;
                                                        case BUTTON_NEGATIVE:
                                                            moveInBlacklistDialog.dismiss();
                                                            break;
                                                    }

                                                }

                                            }).build();
                                }
                                moveInBlacklistDialog.setCanceledOnTouchOutside(false);
                                moveInBlacklistDialog.show();

                            } else if (item == PersonalMoveInBlackPopupWindow.MenuItem.ITEM_SET_PERSONAL_TAG) {
                                // setRemark
                                if (model != null) {
                                    // EditRemarkActivity gets the current remark as oldRemark, or
                                    // the nickname when no remark is set, along with the label
                                    // text and the labelId array. Its result comes back in
                                    // onActivityResult under
                                    // START_EDIT_LABEL_ACTIVITY_REQUEST_CODE.
                                    if ("".equals(model.remarks)) {
                                        startActivityForResult(new Intent(PersonalActivity.this, EditRemarkActivity.class)
                                                .putExtra("userId", model.userId)
                                                .putExtra("personalId", personalId)
                                                .putExtra("groupId", groupId)
                                                .putExtra("labelArray", labelNameView.getText().toString())
                                                .putExtra("labelId", labelId)
                                                .putExtra("oldRemark", model.nickname), START_EDIT_LABEL_ACTIVITY_REQUEST_CODE);
                                    } else {
                                        startActivityForResult(new Intent(PersonalActivity.this, EditRemarkActivity.class)
                                                .putExtra("userId", model.userId)
                                                .putExtra("personalId", personalId)
                                                .putExtra("groupId", groupId)
                                                .putExtra("labelArray", labelNameView.getText().toString())
                                                .putExtra("labelId", labelId)
                                                .putExtra("oldRemark", model.remarks), START_EDIT_LABEL_ACTIVITY_REQUEST_CODE);
                                    }
                                }
                                personalMoveInBlackPopupWindow.dismiss();
                            }
                        }

                    });
                    personalMoveInBlackPopupWindow.show(height);
                } else if (model.isBlack == 1) {
                    if (personalMoveOutBlackPopupWindow == null) {
                        personalMoveOutBlackPopupWindow = new PersonalMoveOutBlackPopupWindow(PersonalActivity.this);
                    }
                    personalMoveOutBlackPopupWindow.setOnMenuItemSelectedListener(new PersonalMoveOutBlackPopupWindow.OnMenuItemSelectedListener() {

                        @Override
                        public void onMenuItemSelected(PersonalMoveOutBlackPopupWindow.MenuItem item) {
                            if (item == PersonalMoveOutBlackPopupWindow.MenuItem.ITEM_MOVE_OUT_BLACK_LIST) {
                                personalMoveOutBlackPopupWindow.dismiss();

                                if (moveOutBlacklistDialog == null) {
                                    moveOutBlacklistDialog = new LollipopDialog.Builder(PersonalActivity.this).setTitle(R.string.warmprompt).setContent(R.string.hint_black_list_out)
                                            .setPositiveButtonText(R.string.ok).setNegativeButtonText(R.string.cancel).setDialogListener(new LollipopDialog.LollipopDialogListener() {

                                                @Override
                                                public void onButtonClick(LollipopDialog.ButtonId button) {
                                                    switch (button) {
                                                        case BUTTON_POSITIVE:
                                                            // Confirming calls the same toggle as the move-in
                                                            // path. The toggle reads model.isBlack, which is 1
                                                            // here, so it sends "0".
                                                            addOrRemoveUserToBlacklist();
                                                            moveOutBlacklistDialog.dismiss();
                                                            break;
                                                        case BUTTON_NEGATIVE:
                                                            moveOutBlacklistDialog.dismiss();
                                                            break;
                                                    }

                                                }

                                            }).build();
                                }

                                moveOutBlacklistDialog.setCanceledOnTouchOutside(false);
                                moveOutBlacklistDialog.show();
                            } else if (item == PersonalMoveOutBlackPopupWindow.MenuItem.ITEM_SET_PERSONAL_TAG) {
                                // setRemark
                                startActivityForResult(new Intent(PersonalActivity.this, EditRemarkActivity.class)
                                        .putExtra("userId", model.userId)
                                        .putExtra("personalId", personalId)
                                        .putExtra("groupId", groupId)
                                        .putExtra("labelArray", labelNameView.getText().toString())
                                        .putExtra("labelId", labelId)
                                        .putExtra("oldRemark", nickNameView.getText().toString()), START_EDIT_LABEL_ACTIVITY_REQUEST_CODE);
                                personalMoveOutBlackPopupWindow.dismiss();
                            }
                        }

                    });
                    personalMoveOutBlackPopupWindow.show(height);
                }
            }
        });
        getBaseActionBar().addView(imageView, params);
    }

    /**
     * Flips the blacklist state from the loaded model: isBlack 0 sends "1" and any other value
     * sends "0". The viewed user's id and the model's groupId go with it, and the reply comes back
     * as ADD_OR_REMOVE_REQUEST_CODE, which fetches the profile again.
     */
    private void addOrRemoveUserToBlacklist() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + personalId);
            params.put("groupId", "" + model.groupId);
            if (model.isBlack == 0) {
                params.put("isBlack", "1");
            } else {
                params.put("isBlack", "0");
            }
            addRequest(Url.ADD_OR_REMOVE_BLACK_LIST, params, ADD_OR_REMOVE_REQUEST_CODE);
        }
    }

    /**
     * Public and given a View, so a layout click handler can call it; onCreate and onUserLogin
     * call it with null. It swaps the reload hint for the progress bar before fetching again.
     */
    public void reload(View view) {
        reloadView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        getDataFromServer();

        // These two broadcasts go out on every reload so that other parts of the app listening for
        // these actions can refresh.
        sendBroadcast(new Intent("tareceiveredpacket"));
        sendBroadcast(new Intent("tasendredpacket"));
    }

    @Override
    public void onUserLogin() {
        // After a login the profile is fetched again, which lets an unauthenticated start, where
        // checkIntent only opened the login screen, finish loading.
        reload(null);
    }

    private int getActionBarHeight(Context context) {
        // Up to SDK 19 the height is the action bar dimension alone. On newer SDKs the status bar
        // height is added, for example 144 px plus 72 px gives 216 px.
        return TszApplication.SDK_VERSION_CODE <= Build.VERSION_CODES.KITKAT ? context.getResources().getDimensionPixelSize(
                R.dimen.actionbar_height) : context.getResources().getDimensionPixelSize(R.dimen.actionbar_height)
                + TszApplication.getInstance().getStatusBarHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // This code is used when ChatActivity is opened, so coming back from a chat always
            // reloads the profile, whatever the result code.
            case REFRESH_PERSONMESSAGE_CODE:
                getDataFromServer();
                break;
            case START_EDIT_LABEL_ACTIVITY_REQUEST_CODE:
                // Only a non-null result Intent is handled, and the result code is not checked.
                // The returned remark replaces model.remarks straight away.
                if (data != null) {
                    remark = data.getStringExtra("resultRemark");
                    model.remarks = remark;
                    // A non-empty remark updates the name view and the title on the spot. An empty
                    // one fetches the profile again, so the server's nickname takes its place.
                    if (!remark.isEmpty()) {
                        nickNameView.setText(remark);
                        nickNameView.setVisibility(View.VISIBLE);
                        setTitle(String.format(getString(R.string.personal_home_page), "" + remark));
                    } else {
                        getDataFromServer();
                    }
                    labelArray = data.getStringArrayExtra("labelArray");
                    StringBuilder sb = new StringBuilder();
                    if (labelArray != null) {
                        // Joins the returned labels with commas, as the label reply does, so {"x",
                        // "y"} shows "x,y". An empty array gives "", which leaves the hint and the
                        // arrow as they were.
                        for (int i = 0; i < labelArray.length; i++) {
                            if (i != labelArray.length - 1) {
                                sb.append(labelArray[i]);
                                sb.append(",");
                            } else {
                                sb.append(labelArray[i]);
                            }
                        }
                        labelNameView.setText(sb.toString());
                        if (!"".equals(sb.toString())) {
                            labelNextHintView.setVisibility(View.GONE);
                            labelHintView.setText(getResources().getString(R.string.label));
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        if (model != null) {
            if (model.isBlack == 1) {
                intent.putExtra(RESULT_IS_ADD_TO_BLACK_LIST_BOOLEAN, true);
            }
            if (model != null) {
                intent.putExtra(PARAM_PERSONAL_NAME_STRING, "" + model.nickname);
            }
            setResult(ChatActivity.REFRESH_DATA_NAME, intent);
        }
        super.finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        boolean isVaild = false;
        personalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0);
        // Defaults when an extra is missing: door is 1, isGroupMaster is false and groupId is 0.
        door = intent.getIntExtra(PARAM_IN_DOOR_INT, 1);
        isGroupMaster = intent.getBooleanExtra(PARAM_GROUPMASTER_BOOLEAN, false);
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        if (personalId != 0) {
            if (!TszApplication.getInstance().isLogin()) {
                startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
            }
            isVaild = personalId != 0;
        }
        return isVaild;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.thmub:
                // The full-size view opens only when there is a non-empty avatar URL. The avatar's
                // window position and size are passed so that RedPacketGroupLogoActivity starts
                // from where the thumbnail is, and overridePendingTransition(0, 0) turns off the
                // default animation.
                if (model != null && model.headPic != null && !"".equals(model.headPic)) {
                    int[] location = new int[2];
                    thmubView.getLocationInWindow(location);
                    Intent intent = new Intent(PersonalActivity.this, RedPacketGroupLogoActivity.class);
                    intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_LOGO_URL_STRING(), model.headPic);
                    intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_WIDTH_INTEGER(), thmubView.getWidth());
                    intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_HEIGHT_INTEGER(), thmubView.getHeight());
                    intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_X_INTEGER(), location[0]);
                    intent.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_Y_INTEGER(), location[1]);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                break;
            case R.id.label_item:
                if (model != null) {
                    // Same oldRemark rule as the menu item: the nickname when no remark is set,
                    // otherwise the remark.
                    if ("".equals(model.remarks)) {
                        startActivityForResult(new Intent(PersonalActivity.this, EditRemarkActivity.class)
                                .putExtra("userId", model.userId)
                                .putExtra("personalId", personalId)
                                .putExtra("groupId", groupId)
                                .putExtra("labelArray", labelNameView.getText().toString())
                                .putExtra("labelId", labelId)
                                .putExtra("oldRemark", model.nickname), START_EDIT_LABEL_ACTIVITY_REQUEST_CODE);
                    } else {
                        startActivityForResult(new Intent(PersonalActivity.this, EditRemarkActivity.class)
                                .putExtra("userId", model.userId)
                                .putExtra("personalId", personalId)
                                .putExtra("groupId", groupId)
                                .putExtra("labelArray", labelNameView.getText().toString())
                                .putExtra("labelId", labelId)
                                .putExtra("oldRemark", model.remarks), START_EDIT_LABEL_ACTIVITY_REQUEST_CODE);
                    }
                }
                break;
            case R.id.redpacket_group:
                if (TszApplication.getInstance().getLoginModel().id.equals(personalId + "")) {
                    Toast.makeText(this, "不能加自己的群~", Toast.LENGTH_SHORT).show();
                } else {
                    // This path passes groupId under the PARAM_PERSONAL_ID_LONG key and the last
                    // remark returned by EditRemarkActivity as userName, which stays null until an
                    // edit returns.
                    startActivity(new Intent(PersonalActivity.this, AddToRedPacketGroupActivity.class)
                            .putExtra(PARAM_PERSONAL_ID_LONG, groupId)
                            .putExtra("userName", remark));
                }
                break;
            case R.id.red_photo_album:
                // The album screen gets the viewed user's id and the name on screen, so it shows
                // the remark when one is set.
                startActivity(new Intent(this, RedPacketPhotoAlbumActivity.class)
                        .putExtra(PARAM_PERSONAL_ID_LONG,personalId)
                        .putExtra("userName",nickNameView.getText().toString()));
                break;
            case R.id.send_private_msg:
                Intent intent;
                intent = new Intent(PersonalActivity.this, ChatActivity.class);
                // Needs a loaded model. The request code is REFRESH_PERSONMESSAGE_CODE, so
                // returning from the chat reloads this profile.
                intent.putExtra("isGroup", model.isGroup);
                intent.putExtra("door", door);
                intent.putExtra("userThumb", model.headPic);
                intent.putExtra("personalName", model.nickname);
                intent.putExtra("persionalId", personalId);
                intent.putExtra("groupId", groupId);
                startActivityForResult(intent, PersonalActivity.REFRESH_PERSONMESSAGE_CODE);
                break;
        }
    }

    /**
     * Asks for the labels this user holds within groupId. It does nothing until model has loaded
     * with a non-empty userId, and the reply arrives as GET_USER_ALL_TAG_REQUEST_CODE.
     */
    private void getUserAllTag() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            if (model != null && !model.userId.isEmpty()) {
                params.put("userId", model.userId);
                params.put("groupId", groupId + "");
                addRequest(Url.GAT_GROUP_MEMBER_ALL_TAG, params, GET_USER_ALL_TAG_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the given text as this member's remark within groupId. An empty string is sent as an
     * empty remarks value, and nothing is sent without a login or a loaded model.
     */
    private void updataGroupMemberRemarks(String remark) {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            if (model != null && !model.userId.isEmpty()) {
                params.put("userId", model.userId);
                params.put("groupId", groupId + "");
                if ("".equals(remark)) {
                    params.put("remarks", "");
                } else {
                    params.put("remarks", remark);
                }
                addRequest(Url.CHANGE_GROUP_MEMBER_REMARK, params, UPDATA_GROUP_MEMBER_REMARKS_REQUEST_CODE);
            }
        }
    }
}
