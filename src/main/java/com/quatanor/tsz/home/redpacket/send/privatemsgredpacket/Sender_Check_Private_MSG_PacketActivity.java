/*
 * Shows the sender's view of one private red packet: the sender's avatar and nickname, the
 * packet's text, its claim status and, once claimed, who took it, when and how much. checkIntent
 * supplies redId and the avatar URL. onCreate then starts two server requests through addRequest
 * before initView looks up the views, and both response handlers write to those views. One request
 * fills the sender nickname; the other fills the text, status and receiver row, choosing what to
 * show from the redState and isAdvert strings.
 */
package com.quatanor.tsz.home.redpacket.send.privatemsgredpacket;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.CircleImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class Sender_Check_Private_MSG_PacketActivity extends BaseActivity {


    /**
     * Intent extra key for the packet id; checkIntent reads it as an int.
     */
    public static final String RED_PACKET_ID = "redId";
    private String contextFromServer;    //文案
    private String isAdvertFromServer;
    private String leadDescFromServer;  //领取状态的文案
    private String redStateFromServer;//红包状态
    private String amountFromServer;
    private String updateTimeFromServer;
    private String headPicFromServer;
    private String remarksFromServer;
    private String myNickname;
    private String noLeadDeacFromServer;

    private TextView context;    //文案
    private TextView sender_name;
    private TextView check_redpacket_isAdvert;
    private TextView red_packet_amount_status;   //领取状态的文案
    private RelativeLayout receiver_title;

    private ImageView receiver_thumbview;
    private TextView receiver_name;
    private TextView receiver_time;
    private TextView receive_amount;
    private TextView redpacket_receive_tips;

    public static final String SENDER_THUMB = "thumb";
    /**
     * Stays 0 when the extra is missing, which checkIntent reports as invalid; otherwise it is
     * sent as the redId request parameter.
     */
    private int redId = 0;
    private String thumb;
    private CircleImageView circleImageView;
    private ImageView topBackgroundImageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender__check__private__msg__packet);
        setTitle("红包详情");

        // initData runs before initView, yet both response handlers write to views that initView
        // assigns, so they rely on the responses arriving after onCreate returns.
        initData();

        initView();

    }


    private void initData() {
        getDataFromServer();
        getMyDataFromServer();
    }

    private void getMyDataFromServer() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Sends no parameters; on success it shows the data object's nickname as the sender name,
        // and any exception inside is caught and ignored, leaving the name unchanged.
        addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, int requestCode) {
                JSONObject json = response.optJSONObject("data");

                try {
                    boolean success = response.optBoolean("success");
                    if (success) {

                        if (json != null) {

                            myNickname = json.optString("nickname");
                        }
                        sender_name.setText(myNickname);

                    }
                } catch (Exception e) {

                }

            }
        });

    }

    private void initView() {
        topBackgroundImageView = (ImageView) findViewById(R.id.bg_envelope_cover);
        circleImageView = (CircleImageView) findViewById(R.id.sender_thumbview);
        // thumb comes from the SENDER_THUMB extra read in checkIntent.
        MediaUtil.displayImage(thumb, circleImageView);
        final View top_relativelayout = findViewById(R.id.top_relativelayout);
        // Posting delays the measurement until layout has given the views their heights; read
        // directly here, getHeight would still return 0.
        top_relativelayout.post(new Runnable() {
            @Override
            public void run() {
                double coverHeight = topBackgroundImageView.getHeight();
                double avatarHeight = circleImageView.getHeight();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circleImageView.getLayoutParams();
                // Puts the avatar's top two fifths of its height above the cover's bottom: a 300
                // px cover and a 100 px avatar give 300 - 2*100/5 = 260, so 40 px of the avatar
                // overlap the cover when both start at the same top.
                params.topMargin=(int)(coverHeight - 2 * (avatarHeight) / 5);
                circleImageView.setLayoutParams(params);
            }
        });


        sender_name = (TextView) findViewById(R.id.sender_name);

        context = (TextView) findViewById(R.id.context);
        check_redpacket_isAdvert = (TextView) findViewById(R.id.check_redpacket_isAdvert);

        red_packet_amount_status = (TextView) findViewById(R.id.red_packet_amount_status);

        receiver_title = (RelativeLayout) findViewById(R.id.receiver_title);
        receiver_thumbview = (ImageView) findViewById(R.id.receiver_thumbview);
        receiver_name = (TextView) findViewById(R.id.receiver_name);
        receiver_time = (TextView) findViewById(R.id.receiver_time);
        receive_amount = (TextView) findViewById(R.id.receive_amount);

        redpacket_receive_tips = (TextView) findViewById(R.id.redpacket_receive_tips);

    }

    private void getDataFromServer() {

        //获取服务器的数据
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("redId", "" + redId);
        // When data is absent, the fields below keep their previous values (null at first), yet
        // the views are still set from them.
        addRequest(Url.GET_SEND_PRIVATE_REDPACKET_RECEIVEINFO, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, int requestCode) {

                JSONObject json = response.optJSONObject("data");

                try {
                    boolean success = response.optBoolean("success");
                    if (success) {

                        if (json != null) {

                            contextFromServer = json.optString("extensionSub");
                            isAdvertFromServer = json.optString("isAdvert");
                            leadDescFromServer = json.optString("leadDesc");
                            noLeadDeacFromServer = json.optString("noLeadDeac");

                            redStateFromServer = json.optString("redState");

                            // 状态为3时读取领取人信息
                            if ("3".equals(redStateFromServer)) {
                                // Only state 3 reads userInfo; if it is missing, optJSONObject
                                // returns null, the next line throws, and the catch below skips
                                // every view update that follows.
                                JSONObject userInfo = json.optJSONObject("userInfo");

                                amountFromServer = userInfo.optString("amount");
                                updateTimeFromServer = userInfo.optString("updateTime");
                                headPicFromServer = userInfo.optString("headPic");
                                remarksFromServer = userInfo.optString("remarks");

                            }
                        }

                        context.setText(contextFromServer);
                        red_packet_amount_status.setText(leadDescFromServer);

                        // State 3 reveals the receiver row and state 1 reveals the tip text; any
                        // other state shows neither.
                        if ("3".equals(redStateFromServer)) {
                            receiver_title.setVisibility(View.VISIBLE);
                        }
                        if ("1".equals(redStateFromServer)) {
                            redpacket_receive_tips.setVisibility(View.VISIBLE);
                            redpacket_receive_tips.setText(noLeadDeacFromServer);
                        }
                        if ("1".equals(isAdvertFromServer)) {
                            check_redpacket_isAdvert.setVisibility(View.VISIBLE);
                            check_redpacket_isAdvert.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }

                        // The receiver row is filled on every successful response, whatever the
                        // state; the amount gets the currency unit 元 appended.
                        MediaUtil.displayImage(headPicFromServer, receiver_thumbview);
                        receiver_name.setText(remarksFromServer);
                        receiver_time.setText(updateTimeFromServer);
                        receive_amount.setText(amountFromServer + "元");


                    }
                } catch (Exception e) {

                }

            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing id defaults to 0, so the method then returns false; thumb is null when its
        // extra is absent.
        redId = intent.getIntExtra(RED_PACKET_ID, 0);
        thumb = intent.getStringExtra(Sender_Check_Private_MSG_PacketActivity.SENDER_THUMB);
        return redId != 0;
    }
}
