/*
 * Shows the detail page for one red-packet group member whose id arrives as the groupmasterId
 * extra. checkIntent reads the id, getdDataFromServer asks the server for the group's base info
 * and member list, and onResponse, keyed by request code, fills the header and the member grid.
 * The member list is shared with GroupMemeberAdapter, so it is cleared and refilled in place
 * before notifyDataSetChanged. Clicks open the logo viewer, the full member list, a private chat,
 * or a confirmation dialog whose positive button sends the delete request. getMemeberType returns
 * 1 here; a subclass returning 2 opens the member list and member profiles in group-master mode.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMemeberModel;
import com.quatanor.tsz.model.MemeberUserInfoModel;
import com.quatanor.tsz.redpacketgroup.member.GroupMemberActivity;
import com.quatanor.tsz.redpacketgroup.my.RedPacketGroupLogoActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.MyGridView;
import com.quatanor.tsz.view.TszProgress;

import extra.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupMemeberActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Long extra read by checkIntent into userId; 0 means it is missing.
     */
    public static final String PARAM_GROUP_MASER_ID_LONG = "groupmasterId";
    /**
     * Request codes passed to addRequest and matched again in onResponse to tell the two replies
     * apart.
     */
    public static final int RED_GROUP_DETAIL_REQUST_CODE = 1;
    public static final int DELETE_REDGROUP_REQUST_CODE = 2;
    // 成员类型，类型为2时按群主身份打开
    protected int getMemeberType() {
        return 1;
    }
    private RoundRectImageView headThumbView;
    private TextView allGroupMemberView;
    private TextView nameView;
    private MyGridView gridview;
    private GroupMemeberAdapter adapte;
    /**
     * Null until the first successful detail response; bindData and the click handlers read its
     * id, logo and name.
     */
    public GroupMemeberModel model;
    /**
     * Same list instance the adapter reads, so it is changed in place rather than replaced.
     */
    private ArrayList<MemeberUserInfoModel> userInfos;
    private TszProgress progress;
    private long userId;
    /**
     * Built on the first delete click and reused afterwards.
     */
    private LollipopDialog deleteCollectionDialog;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.red_group_message1);
        setContentView(R.layout.activity_group_members);
        initView();
    }

    private void initView() {
        headThumbView = (RoundRectImageView)findViewById(R.id.head_thumb);
        headThumbView.setOnClickListener(this);
        userInfos = new ArrayList<>();
        nameView = (TextView)findViewById(R.id.name);
        TextView privateMsgView = (TextView) findViewById(R.id.private_msg);
        privateMsgView.setOnClickListener(this);
        allGroupMemberView = (TextView) findViewById(R.id.all_group_member);
        allGroupMemberView.setOnClickListener(this);
        TextView deleteExitView = (TextView) findViewById(R.id.delete_exit);
        deleteExitView.setOnClickListener(this);
        gridview = (MyGridView)findViewById(R.id.gridview);
        adapte = new GroupMemeberAdapter(this, userInfos);
        gridview.setAdapter(adapte);
        findViewById(R.id.layout).setVisibility(View.GONE);
        progress = (TszProgress) findViewById(R.id.progress);
        // The content layout stays hidden and the progress view shows loading until a detail
        // response with data arrives; onReload retries the same request.
        progress.loading();
        progress.setOnReloadListener(new TszProgress.OnReloadListener() {
            @Override
            public void onReload() {
                getdDataFromServer();
            }
        });
        getdDataFromServer();
    }

    @Override
    public void onUserLogin() {
        // A login while this screen is open reloads the detail, because getdDataFromServer sends
        // nothing while logged out.
        progress.loading();
        getdDataFromServer();
        super.onUserLogin();
    }

    final void getdDataFromServer() {
        // When logged out no request is sent and the progress view keeps showing loading until
        // onUserLogin retries.
        if(TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            // userId is the member being viewed and visitUserId is the logged-in viewer.
            params.put("userId", "" + userId);
            params.put("visitUserId", TszApplication.getInstance().getLoginModel().id);
            addRequest(Url.RED_GROUP_DETAIL, params, RED_GROUP_DETAIL_REQUST_CODE);
        }
    }
    private void getDeleteRedGroupFromServer() {
        HashMap<String, String> params = new HashMap<>();
        // The viewer is sent as userId, the group comes from the loaded model, and the viewed
        // member is sent as groupUserId.
        params.put("userId", TszApplication.getInstance().getLoginModel().id);
        params.put("groupId", ""+this.model.id);
        params.put("groupUserId", ""+userId);
        addRequest(Url.DELETE_REDGROUP, params, DELETE_REDGROUP_REQUST_CODE);
    }


    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case RED_GROUP_DETAIL_REQUST_CODE:
                if (response.optBoolean("success")) {
                    JSONObject data = response.optJSONObject("data");
                    // A successful reply without data leaves the loading view as it is.
                    if(data!=null) {
                        progress.setVisibility(View.GONE);
                        findViewById(R.id.layout).setVisibility(View.VISIBLE);
                        model = new GroupMemeberModel(data.optJSONObject("redGroupBaseInfo"));
                        bindData();
                        // Clearing before adding keeps a reload from duplicating members.
                        userInfos.clear();
                        JSONArray userInfo = data.optJSONArray("userInfos");
                        if(userInfo!=null) {
                            for (int i = 0; i < userInfo.length(); i++) {
                                JSONObject jsonObject = userInfo.optJSONObject(i);
                                userInfos.add(new MemeberUserInfoModel(jsonObject));
                            }
                        }
                        adapte.notifyDataSetChanged();
                        // With no members, the divider line and the grid are hidden.
                        if(userInfos.size()==0){
                            findViewById(R.id.line).setVisibility(View.GONE);
                            gridview.setVisibility(View.GONE);
                        }
                    }
                }else{
                    progress.loadingFailed();
                }
                break;
            case DELETE_REDGROUP_REQUST_CODE:
                // Here the result is read as a boolean in data, not in success; only true closes
                // the screen and broadcasts delete_redgroup.
                if(response.optBoolean("data")) {
                    finish();
                    sendBroadcast(new Intent("delete_redgroup"));
                }
                break;
        }
        // The base class receives every response after the cases above have run.
        super.onResponse(response, requestCode);
    }

    private void bindData() {
        MediaUtil.displayImage(model.logoURl, headThumbView);
        // The group name is shortened by formatNickName with a limit of 15, and the member count
        // is filled into the all_group_member string.
        nameView.setText(TextFormat.formatNickName(model.brandContent, 15));
        allGroupMemberView.setText(getString(R.string.all_group_member, model.countNumber));
    }

    public boolean checkIntent(Intent intent) {
        // Returns true only for a non-zero id; a logged-out user is also sent to LoginActivity,
        // but that does not change the result.
        userId = intent.getLongExtra(PARAM_GROUP_MASER_ID_LONG, 0l);
        if(!TszApplication.getInstance().isLogin()){
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        return userId != 0l;
    }

    @Override
    public void onClick(View v){
        switch (v.getId()){
            case R.id.head_thumb:
                // The thumbnail's window position and size, plus the R.dimen.round size, are
                // passed so the logo screen knows where the image starts;
                // overridePendingTransition(0, 0) turns off the default animation.
                int[] location = new int[2];
                headThumbView.getLocationInWindow(location);
                Intent intent1 = new Intent(GroupMemeberActivity.this,RedPacketGroupLogoActivity.class);
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_LOGO_URL_STRING(), model.logoURl);
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_HEIGHT_INTEGER(), headThumbView.getHeight());
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_WIDTH_INTEGER(), headThumbView.getWidth());
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_X_INTEGER(), location[0]);
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_START_Y_INTEGER(), location[1]);
                intent1.putExtra(RedPacketGroupLogoActivity.Companion.getPARAM_OFFSET_INTEGER(), getResources().getDimensionPixelSize(R.dimen.round));
                startActivity(intent1);
                overridePendingTransition(0, 0);
                break;
            case R.id.all_group_member:
                Intent intent=new Intent(GroupMemeberActivity.this, GroupMemberActivity.class);
                intent.putExtra("groupId",model.id);
                if(this.getMemeberType() == 2){
                    intent.putExtra("isGroupMaster",true);
                }
                startActivity(intent);
                break;
            case R.id.delete_exit:
                // Only BUTTON_POSITIVE triggers the delete request; other button ids do nothing in
                // this listener.
                if (deleteCollectionDialog == null) {
                    deleteCollectionDialog = new LollipopDialog.Builder(this)
                            .setTitle(R.string.warmprompt)
                            .setContent(R.string.delete_promte)
                            .setPositiveButtonText(R.string.delete)
                            .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                                @Override
                                public void onButtonClick(LollipopDialog.ButtonId id) {
                                    switch (id) {
                                        case BUTTON_POSITIVE:
                                            getDeleteRedGroupFromServer();
                                            break;
                                    }
                                }
                            })
                            .build();
                }
                deleteCollectionDialog.show();
                break;
            case R.id.private_msg:
                Intent intent2=new Intent(GroupMemeberActivity.this, ChatActivity.class);
                intent2.putExtra("groupId",model.id);
                // The chat opens with the viewed member's id, the group name as personalName, and
                // isGroup set to 0.
                intent2.putExtra("persionalId",userId);
                intent2.putExtra("personalName",model.brandContent);
                intent2.putExtra("isGroup",0);
                startActivity(intent2);
                break;
        }
    }

}
