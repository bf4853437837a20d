/*
 * Detail screen for a red packet sent in a private chat, showing the group's logo and name, the
 * packet's message and its draw status. checkIntent takes the packet id, logo URL and group name
 * from the intent. initView binds the logo and name and hides the status line and the drawer row.
 * getDataFromServer then requests the packet's receive info. On success it fills in the message
 * and picks one of three layouts by redState.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import extra.view.CircleImageView;
import extra.view.RoundRectImageView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 单聊消息详情
 *
 * */
public class PrivateMsgRedPacketDetailActivity extends BaseActivity {

    /**
     * Row showing the drawer's picture, name, time and amount; it is visible only for redState 3.
     */
    private RelativeLayout drawDetailLayout;

    private TextView drawTimeView;
    private TextView amountView;

    private String content;
    private String leadDesc;
    private String noLeadDeac;
    private String isAdvert;

    /**
     * State from the server: 1 shows the no-one-drew hint, 2 the refund text, and 3 the drawer row
     * with status; any other value sets only the message text.
     */
    private int redState;

    private String headPic;
    private String remarks;
    /**
     * Filled from userInfo only for states 2 and 3. It stays 0.0 when userInfo is absent, and
     * optDouble yields NaN when the key is missing.
     */
    private double amount;
    private String updateTime;

    private RoundRectImageView thumbView;

    private CircleImageView logoView;
    private TextView groupNameView;
    private TextView nickNameView;
    private TextView contentView;
    private TextView redStatusView;//红包领取状态

    private TextView noDrawHintView;//无人领取

    /**
     * Intent keys read by checkIntent; all three must be supplied or checkIntent returns false.
     */
    public static final String PARAM_RED_PACKET_GROUP_LOGO_STRING = "redPacketGroupLogo";//logo
    public static final String PARAM_RED_PACKET_GROUP_NAME_STRING = "redPacketGroupName";//店家名称
    public static final String PARAM_BATCHED_INT = "batchId";//批次id


    private int batchId;
    private String thumb;
    private String groupName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_private_msg_red_packet_detail);

        // initView runs before the request so that the views exist when the response callback
        // writes into them; it also uses thumb and groupName, which only checkIntent sets.
        initView();
        getDataFromServer();
    }

    private void initView() {
        logoView = (CircleImageView) findViewById(R.id.logo);
        groupNameView = (TextView) findViewById(R.id.red_packet_group_name);
        contentView = (TextView) findViewById(R.id.content);
        redStatusView = (TextView) findViewById(R.id.red_status);
        // The status line and the drawer row start hidden; only a successful response with state 2
        // or 3 reveals them.
        redStatusView.setVisibility(View.GONE);
        noDrawHintView = (TextView) findViewById(R.id.no_one_lead_hint);
        drawDetailLayout = (RelativeLayout) findViewById(R.id.share_max_layout);
        drawDetailLayout.setVisibility(View.GONE);
        thumbView = (RoundRectImageView) findViewById(R.id.thumb);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        drawTimeView = (TextView) findViewById(R.id.lead_time);
        amountView = (TextView) findViewById(R.id.share_max_amount);

        MediaUtil.displayImage(thumb, logoView);
        // Pull the logo up by half its height once it has been measured
        logoView.post(() ->{
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) logoView.getLayoutParams();
            // getHeight() is 0 before layout, which is why this runs inside post; for example, a
            // 96 px logo gets a top margin of -48.
            params.topMargin = -logoView.getHeight() / 2;
            logoView.setLayoutParams(params);
        });
        groupNameView.setText(getString(R.string.red_packet_name, groupName));
    }

    private void getDataFromServer() {

        Map<String, String> params = new HashMap<>();
        // batchId is sent as a decimal string under redId.
        params.put("redId", batchId + "");

        addRequest(Url.GET_SEND_PRIVATE_REDPACKET_RECEIVEINFO, params, 0, (response, requestCode) -> {
            JSONObject data = response.optJSONObject("data");
            // If success is false or data is absent, nothing on screen changes, and the views keep
            // the state initView gave them.
            if(response.optBoolean("success", false) && data != null){
                content = data.optString("extensionSub");
                isAdvert = data.optString("isAdvert");
                leadDesc = data.optString("leadDesc");
                noLeadDeac = data.optString("noLeadDeac");
                redState = data.optInt("redState");

                // userInfo is read in states 2 and 3, so the refund text shows the returned
                // amount.
                if(redState == 2 || redState == 3){
                    JSONObject userInfo = data.optJSONObject("userInfo");
                    if (userInfo != null) {
                        amount = userInfo.optDouble("amount");
                        updateTime = userInfo.optString("updateTime");
                        headPic = userInfo.optString("headPic");
                        remarks = userInfo.optString("remarks");
                    }
                }

                // The message text is set for every successful response, whatever the state.
                contentView.setText(content);

                // Each branch sets the drawer row, the status line and the hint, so the visibility
                // left over from an earlier state never remains.
                if(redState == 1){
                    drawDetailLayout.setVisibility(View.GONE);
                    redStatusView.setVisibility(View.GONE);
                    noDrawHintView.setVisibility(View.VISIBLE);
                }else if(redState == 2){
                    drawDetailLayout.setVisibility(View.GONE);
                    redStatusView.setVisibility(View.VISIBLE);
                    // In state 2 the amount from userInfo goes into the refund message.
                    redStatusView.setText(getResources().getString(R.string.back_money_to_your_account, TextFormat.formatMoney(amount)));
                    noDrawHintView.setVisibility(View.GONE);
                }else if(redState == 3){
                    drawDetailLayout.setVisibility(View.VISIBLE);
                    MediaUtil.displayImage(headPic, thumbView);
                    nickNameView.setText(remarks);
                    drawTimeView.setText(updateTime);
                    redStatusView.setVisibility(View.VISIBLE);
                    // In state 3 the status line states one packet totalling the formatted amount,
                    // and the same amount also fills the drawer row.
                    redStatusView.setText("1个红包共" + TextFormat.formatMoney(amount) + "元");
                    amountView.setText(getString(R.string._yuan, TextFormat.formatMoney(amount)));
                    noDrawHintView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // 0 is the default when the extra is absent, which is why an id of 0 counts as missing.
        batchId = intent.getIntExtra(PARAM_BATCHED_INT, 0);
        thumb = intent.getStringExtra(PARAM_RED_PACKET_GROUP_LOGO_STRING);
        groupName = intent.getStringExtra(PARAM_RED_PACKET_GROUP_NAME_STRING);

        // All three values must be present: a non-zero id, plus a non-empty logo URL and group
        // name.
        return batchId != 0 && thumb != null && !"".equals(thumb) && groupName !=null  && !"".equals(groupName);
    }
}
