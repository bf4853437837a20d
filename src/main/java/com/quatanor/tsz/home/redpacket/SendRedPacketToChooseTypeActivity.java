/*
 * Lets the user pick a kind of red packet and then opens either that kind's template list or its
 * creation screen. On start it asks the server for the user's group id and stores it in groupId,
 * so groupId stays 0 until that answer arrives. A tapped row either asks the server whether
 * templates of that type exist (when logged in) or opens the creation screen straight away (when
 * logged out). onResponse keeps the returned count and type in the shared fields templateNum and
 * type and picks the screen from them. The favourable comment and draw rows first open a group
 * picker, and onActivityResult then chains certification and template checks through callback
 * requests before opening the next screen.
 */
package com.quatanor.tsz.home.redpacket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.adredpacketboom.SendRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.GroupListActivity;
import com.quatanor.tsz.home.redpacket.send.drawredpacket.SendDrawRedPacketActivity;
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentListActivity;
import com.quatanor.tsz.home.redpacket.send.groupredpacket.SendGroupRedPacketStepOneActivity;
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity;
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity;
import com.quatanor.tsz.home.redpacket.template.QrCodeRedPacketTemplateListActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMemberModel;
import com.quatanor.tsz.redpacketgroup.my.SelectGroupListActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.AuthHomeActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择发红包类型
 */
public class SendRedPacketToChooseTypeActivity extends BaseActivity implements View.OnClickListener {


    /**
     * 获取群id的请求代码
     */
    private static final int GET_GROUP_ID_REQUEST_CODE = 1;
    /**
     * 选择群和和请求代码
     */
    private static final int SEND_PRIVATE_MSG_RED_PACKET_REQUEST_CODE = 2;
    /**
     * 打开私聊界面的请求代码
     */
    private static final int REFRESH_PERSONMESSAGE_CODE = 3;
    /**
     * 获取群里是否有某种红包类型的请求代码
     */
    private static final int GET_RED_PACKET_TYPE_LIST_REQUEST_CODE = 4;
    /**
     * 请求选择群，活动类型界面的代码
     */
    private static final int SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE = 34645;
    /**
     * 请求选择群，抽奖的代码
     */
    private static final int SELECT_DRAW_GROUP_REQUEST_CODE = 34646;
    /**
     * 用户id的参数名
     */
    public static final String GET_USER_ID_INTEGER = "userId";
    /**
     * 这个是保存群的id
     */
    private int groupId;
    /**
     * 保存该类型的模板数量，大于0表示有
     */
    private int templateNum;
    /**
     * * 保存的是模板类型(1广告红包 2好评优惠 3普通红包 4拼手气红包 5私聊消息红包 6大转盘)
     */
    private int type;


    /**
     * Accepts any launching intent, since the screen reads no extras.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run after this, because it looks up the rows inside this layout.
        setContentView(R.layout.activity_select_send_red_packet_type);
        setTitle(getResources().getString(R.string.red_packet_type));
        initView();
        // The request is asynchronous, so a row tapped before its answer arrives passes groupId 0
        // to the next screen.
        justGetGroupIdFromServer();
    }

    /**
     * This screen numbers normal 3 and lucky 4; the server and the template screens number lucky 3
     * and normal 4. Turns one numbering into the other (both ways).
     */
    private static int serverType(int type) {
        return type == 3 ? 4 : type == 4 ? 3 : type;
    }

    /**
     * 获取这个群服务端中有没有某种类型的红包（因为没有这种类型的，就直接进着类型的红包创建界面了）
     */
    private void getRedListTypeFromServer(int templateType) {
        // When logged in, the user id and numeric type go to the server, and the answer is handled
        // in onResponse under GET_RED_PACKET_TYPE_LIST_REQUEST_CODE, which chooses between
        // template and creation. When logged out, the server is skipped and the creation screen
        // for that type opens directly.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put(GET_USER_ID_INTEGER, TszApplication.getInstance().getLoginModel().id);
            params.put("templateType", serverType(templateType) + "");
            addRequest(Url.GET_RED_PACKET_TYPE_LIST, params, GET_RED_PACKET_TYPE_LIST_REQUEST_CODE);
        } else {
            // The numbers follow the list on the type field. Type 5 has no branch here, so it
            // falls to default and no screen opens. Types 2 and 6 open group pickers with request
            // code 0, which onActivityResult passes straight to super.
            switch (templateType) {
                case 1:
                    // door 1 is the value this screen passes with every group-based kind; the
                    // private message kind uses 2.
                    startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendRedPacketStepOneActivity.class).putExtra("groupId",
                            groupId).putExtra("door", 1));
                    break;
                case 2:
                    startActivityForResult(new Intent(SendRedPacketToChooseTypeActivity.this, SelectGroupListActivity.class), 0);
                    break;
                case 3:
                    startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendGroupRedPacketStepOneActivity.class).putExtra
                            ("groupId", groupId).putExtra("redPacketType",
                            SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET));
                    break;
                case 4:
                    startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendGroupRedPacketStepOneActivity.class).putExtra
                            ("groupId", groupId).putExtra("redPacketType",
                            SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_ROUND_RED_PACKET));
                    break;
                case 6:
                    startActivityForResult(new Intent(SendRedPacketToChooseTypeActivity.this, GroupListActivity.class), 0);
                    break;
                default:
                    break;
            }
        }
    }

    private void initView() {
        RelativeLayout rl_ad_red_packet_item = (RelativeLayout) findViewById(R.id.ad_red_packet_item);
        rl_ad_red_packet_item.setOnClickListener(this);
        RelativeLayout rl_good_appraise_red_packet_item = (RelativeLayout) findViewById(R.id.good_appraise_red_packet_item);
        // This row has its own listener instead of onClick. A logged-out user is sent to login
        // with isFromRelogin set. A logged-in user picks a group, and the result comes back under
        // SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE for the certification and template checks.
        rl_good_appraise_red_packet_item.setOnClickListener((v) -> {
            if (!TszApplication.getInstance().isLogin()) {
                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, LoginActivity.class).putExtra
                        ("isFromRelogin", true));
            } else {
                startActivityForResult(new Intent(this, SelectGroupListActivity.class), SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE);
            }


        });
        RelativeLayout rl_spell_luck_red_packet_item = (RelativeLayout) findViewById(R.id.spell_luck_red_packet_item);
        // The spell-luck, normal, private message and QR rows share onClick, which maps each view
        // id to a template type.
        rl_spell_luck_red_packet_item.setOnClickListener(this);
        RelativeLayout rl_normal_red_packet_item = (RelativeLayout) findViewById(R.id.normal_red_packet_item);
        rl_normal_red_packet_item.setOnClickListener(this);
        RelativeLayout rl_private_msg_red_packet_item = (RelativeLayout) findViewById(R.id.private_msg_red_packet_item);
        rl_private_msg_red_packet_item.setOnClickListener(this);
        RelativeLayout rl_draw_red_packet_item = (RelativeLayout) findViewById(R.id.draw_red_packet_item);
        // The draw row follows the same pattern as the favourable comment row, but its picker
        // result returns under SELECT_DRAW_GROUP_REQUEST_CODE.
        rl_draw_red_packet_item.setOnClickListener((v) -> {
            if (!TszApplication.getInstance().isLogin()) {
                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, LoginActivity.class).putExtra
                        ("isFromRelogin", true));
            } else {
                startActivityForResult(new Intent(this, GroupListActivity.class), SELECT_DRAW_GROUP_REQUEST_CODE);
            }
        });
        RelativeLayout rl_qr_code_red_packet_item = (RelativeLayout) findViewById(R.id.qr_code_red_packet_item);
        rl_qr_code_red_packet_item.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Note the order of the codes: the spell-luck row sends 4 and the normal row sends 3,
        // matching the type list on the field rather than the order of the rows.
        switch (v.getId()) {
            /**
             * 广告红包
             */
            case R.id.ad_red_packet_item:
                getRedListTypeFromServer(1);
                break;
            /**
             * 好评优惠
             */
            case R.id.good_appraise_red_packet_item:
                getRedListTypeFromServer(2);
                break;
            /**
             * 拼手气红包
             */
            case R.id.spell_luck_red_packet_item:
                getRedListTypeFromServer(4);
                break;
            /**
             * 普通红包
             */
            case R.id.normal_red_packet_item:
                getRedListTypeFromServer(3);
                break;
            /**
             * 私聊消息红包
             */
            case R.id.private_msg_red_packet_item:
                getRedListTypeFromServer(5);
                break;
            /**
             * 二维码红包
             */
            case R.id.qr_code_red_packet_item:
                // The QR code row skips both the login check and the server template check and
                // opens its template list directly.
                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, QrCodeRedPacketTemplateListActivity.class));
                break;
            default:
                break;
        }
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            /**
             * 获取群id
             */
            case GET_GROUP_ID_REQUEST_CODE:
                // groupId changes only on a successful answer; optInt gives 0 when the key is
                // missing, so groupId can stay 0 even after a successful call.
                if (response.optBoolean("success")) {
                    JSONObject data = response.optJSONObject("data");
                    groupId = data.optInt("groupId");
                }
                break;
            /**
             * 跳转到没有这种类型的红包界面,这个是处理从服务端获取该群的模板类型的结果
             */
            case GET_RED_PACKET_TYPE_LIST_REQUEST_CODE:
                if (response.optBoolean("success")) {
                    JSONArray data = response.optJSONArray("data");
                    // Each pass overwrites the shared fields, so after the loop they hold the last
                    // entry. For example, [{"type":3,"templateNum":2}] leaves templateNum 2 and
                    // type 3, which opens the general template screen. An empty array leaves 0 and
                    // 0, and 0 matches no branch.
                    templateNum = 0;
                    type = 0;
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject jsonObject = data.optJSONObject(i);
                        templateNum = jsonObject.optInt("templateNum");
                        type = serverType(jsonObject.optInt("type"));
                    }
                    // A positive count leads to the template screen for that type. The break
                    // inside this block leaves the outer case, so the creation switch below never
                    // runs for the same answer.
                    if (templateNum > 0) {
                        switch (type) {
                            case 1:
                                // Each group template screen receives the template kind, groupId,
                                // the literal personalName and door 1.
                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class)
                                        .putExtra("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_RED_PACKET_BOOM).putExtra(
                                                "groupId", groupId).putExtra("personalName", "XXX").putExtra("door"
                                        , 1));
                                break;
                            case 2:
                                // Types 2 and 6 reopen group pickers with request code 0, not
                                // SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE or
                                // SELECT_DRAW_GROUP_REQUEST_CODE, so their result does not go
                                // through the certification chain in onActivityResult.
                                startActivityForResult(new Intent(this, SelectGroupListActivity.class), 0);
                                break;
                            case 3:
                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class).putExtra
                                        ("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_GENERAL_RED_PACKET).putExtra("groupId", groupId).putExtra("personalName", "XXX")
                                        .putExtra("door", 1));
                                break;
                            case 4:
                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class).putExtra
                                        ("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_RANDOM_RED_PACKET).putExtra("groupId", groupId).putExtra("personalName", "XXX")
                                        .putExtra("door", 1));
                                break;
                            case 5:
                                // The private message template gets no groupId and uses door 2,
                                // unlike the group kinds.
                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class).putExtra
                                        ("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET).putExtra("personalName", "XXX").putExtra
                                        ("door", 2));
                                break;
                            case 6:
                                startActivityForResult(new Intent(this, GroupListActivity.class), 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // This is reached only when templateNum is 0 or less, so with no template the
                    // creation screen for the type opens. Types 2 and 6 have no creation branch
                    // here.
                    switch (type) {
                        case 1:
                            startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendRedPacketStepOneActivity.class).
                                    putExtra("groupId",
                                            groupId).putExtra("door",
                                    1));
                            break;
                        case 3:
                            startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendGroupRedPacketStepOneActivity.class).putExtra
                                    ("groupId", groupId).putExtra("redPacketType",
                                    SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_GENERAL_RED_PACKET));
                            break;
                        case 4:
                            startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendGroupRedPacketStepOneActivity.class).putExtra
                                    ("groupId", groupId).putExtra("redPacketType",
                                    SendGroupRedPacketStepOneActivity.RedPacketType.TYPE_ROUND_RED_PACKET));
                            break;
                        case 5:
                            // The private message creation screen gets groupId and door 2, so it
                            // can receive 0 if the group id answer has not yet arrived.
                            startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, PrivatemsgRedpacketActivity.class).putExtra
                                    ("groupId", groupId).putExtra("door",
                                    2));
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        // Every answer is passed to the base class after local handling, including request codes
        // not listed here.
        super.onResponse(response, requestCode);
    }


    /**
     * 从服务端获取群id
     */
    private void justGetGroupIdFromServer() {
        // When logged out, no request is sent and groupId stays 0 for the whole life of the
        // screen.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> justRequestParams = new HashMap<>();
            justRequestParams.put(GET_USER_ID_INTEGER, TszApplication.getInstance().getLoginModel().id);
            addRequest(Url.JUST_GET_GROUP_ID_REQUEST, justRequestParams, GET_GROUP_ID_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SEND_PRIVATE_MSG_RED_PACKET_REQUEST_CODE:
                // data is null when the picker returns without a result. Only the first selected
                // member is used to open the chat, and the rest of the list is ignored.
                if (data != null) {
                    ArrayList<GroupMemberModel> memberList = (ArrayList<GroupMemberModel>) data.getSerializableExtra("result_Datas");
                    if (memberList != null && memberList.size() > 0) {
                        Intent intent = new Intent(SendRedPacketToChooseTypeActivity.this, ChatActivity.class);
                        intent.putExtra("isGroup", 1);
                        intent.putExtra("personalName", memberList.get(0).getNickName());
                        intent.putExtra("persionalId", memberList.get(0).getUserId());
                        intent.putExtra("groupId", groupId);
                        startActivityForResult(intent, REFRESH_PERSONMESSAGE_CODE);
                        // This screen closes as soon as the chat is started, so the user does not
                        // come back to the type list from the chat.
                        finish();
                    }
                }
                break;
            /**
             * 好评优惠的选择在服务上的群ID
             */
            case SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE:
                // 200 is the result code the picker uses for a chosen group; any other code, or
                // missing data, ends the flow silently.
                if (resultCode == 200 && data != null) {
                    // This local variable hides the field, so the picked group (0 if the extra is
                    // missing) is used in every request and screen below, and the field groupId
                    // keeps its old value.
                    int groupId = data.getIntExtra("resultGroupId", 0);
                    //判断是否认证
                    Map<String, String> requestParams = new HashMap<String, String>();
                    requestParams.put("groupId", groupId + "");
                    // Certification is checked first, and the answer is handled by this lambda
                    // instead of onResponse's switch.
                    addRequest(Url.GET_CERTIFICATION_LIST,requestParams, 0,(response, requestCode1) -> {
                        if (response.optBoolean("success", false)) {
                            JSONObject data1 = response.optJSONObject("data");
                            if (data1 != null) {
                                int storeState = data1.optInt("storeState", 0);
                                // Any storeState other than 2, including the default 0 for a
                                // missing key, counts as not certified. In that case a dialog
                                // appears whose positive button opens AuthHomeActivity for the
                                // picked group.
                                if (storeState != 2) {
                                    LollipopDialog.Builder mLdBuilder = new LollipopDialog.Builder(SendRedPacketToChooseTypeActivity.this);
                                    mLdBuilder.setContent(R.string.sotre_auth_hint)
                                            .setPositiveButtonText(R.string.go_to_auth)
                                            .setDialogListener((btn_id) -> {
                                                if (btn_id == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                                    startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, AuthHomeActivity.class)
                                                            .putExtra("groupId", groupId));
                                                }
                                            }).build().show();
                                } else {
                                    //已认证，判断是否有好评返现的模板
                                    HashMap<String, String> params = new HashMap<>();
                                    // Unlike getRedListTypeFromServer, this request carries only
                                    // the template type and no user id.
                                    params.put("templateType", "2");
                                    addRequest(Url.GET_RED_PACKET_TYPE_LIST, params, 0, (response2, requestCode2) -> {
                                        if (response2.optBoolean("success", false)) {
                                            JSONArray jsonArray = response2.optJSONArray("data");
                                            // A missing or empty array opens nothing. Otherwise
                                            // only the first entry's templateNum decides between
                                            // creation and the template list.
                                            if (jsonArray == null || jsonArray.length() == 0) {
                                                return;
                                            }
                                            JSONObject jsonObject = jsonArray.optJSONObject(0);
                                            int templateNum = jsonObject.optInt("templateNum");
                                            // For example, templateNum 0 opens
                                            // FavorableCommentListActivity to create a template,
                                            // and 3 opens the favourable comment template list
                                            // with door 1.
                                            if (templateNum == 0) {
                                                //当前群不存在好评返现的模板，直接跳到创建
                                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, FavorableCommentListActivity.class)
                                                        .putExtra("groupId", groupId));
                                            } else {
                                                //打开模板
                                                startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class)
                                                        .putExtra("door", 1)
                                                        .putExtra("groupId", groupId)
                                                        .putExtra("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_FAVORABLE_COMMENT));
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                break;
            /**
             * 抽奖的选择在服务上的群ID
             */
            case SELECT_DRAW_GROUP_REQUEST_CODE:
                // The same 200 and non-null check as
                // SELECT_FAVORABLE_COMMENT_GROUP_REQUEST_CODE applies. The final local groupId is
                // captured by the nested lambdas below.
                if (resultCode == 200 && data != null) {
                    final int groupId = data.getIntExtra("resultGroupId", 0);
                    //判断是否认证
                    addRequest(Url.GET_RED_GROUP_INFO, null, 0, (response, requestCode1) -> {
                        if (response.optBoolean("data")) {
                            // 看是否有模板，有就到模板，没有模板就到创建
                            HashMap<String, String> draw_params = new HashMap<>();
                            draw_params.put("templateType", "6");
                            // Type 6 templates are looked up for the draw flow. Only the first
                            // array entry is read, the same way as in the favourable comment flow.
                            addRequest(Url.GET_RED_PACKET_TYPE_LIST, draw_params, 0, (response1, requestCode2) -> {
                                if (response1.optBoolean("success", false)) {
                                    JSONArray jsonArray = response1.optJSONArray("data");
                                    JSONObject jsonObject = jsonArray == null ? null : jsonArray.optJSONObject(0);
                                    int templateNum = jsonObject == null ? 0 : jsonObject.optInt("templateNum");
                                    // A positive count opens the draw template list with door 6. A
                                    // count of 0 opens SendDrawRedPacketActivity to create one.
                                    if (templateNum > 0) {
                                        //跳到模板
                                        startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, GroupRedPacketTemplateActivity.class)
                                                .putExtra("templateType", GroupRedPacketTemplateActivity.TemplateType.TYPE_DRAW_RED_PACKET).putExtra
                                                        ("door",
                                                                6)
                                                .putExtra("groupId", groupId));

                                    } else {
                                        // 创建
                                        startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, SendDrawRedPacketActivity.class)
                                                .putExtra("groupId", groupId));
                                    }
                                }
                            });
                        } else {
                            // When "data" is false or missing, this dialog is shown, and only its
                            // positive button leads to AuthHomeActivity for the picked group.
                            LollipopDialog.Builder mLdBuilder = new LollipopDialog.Builder(SendRedPacketToChooseTypeActivity.this);
                            mLdBuilder.setContent(R.string.certification_info)
                                    .setDialogListener((btn_id) -> {
                                        if (btn_id == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                            startActivity(new Intent(SendRedPacketToChooseTypeActivity.this, AuthHomeActivity.class)
                                                    .putExtra("groupId", groupId));
                                        }
                                    }).build().show();
                        }
                    });
                }
                break;
            default:
                break;
        }
        // The base class always gets the result after the local handling, including results for
        // request code 0 that this switch ignores.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
