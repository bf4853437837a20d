/*
 * Collects feedback text plus a phone number or email and posts it to the feedback endpoint. A
 * Commit label added to the action bar checks the form, sends the request and disables itself.
 * onResponse re-enables the label and closes the screen on success.
 */
package com.quatanor.tsz.my.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity{

    /**
     * Tags the feedback request so onResponse can tell its reply apart.
     */
    private final static int FEED_BACK_REQUEST_CODE=1;

    private TextView contentView;
    private TextView phoneOrEmailView;
    private TextView commitView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.feedback);
        setContentView(R.layout.activity_feedback);

        initView();
    }

    private void initView(){
        contentView=(TextView)findViewById(R.id.content);
        phoneOrEmailView=(TextView)findViewById(R.id.phone_or_email);

        // A missing phone number leaves the field empty so that the non-empty check applies.
        Object phoneNumber=TszApplication.getInstance().getLoginModel().phoneNumber;
        phoneOrEmailView.setText(phoneNumber==null ? "" : ""+phoneNumber);

        commitView = new TextView(this);
        commitView.setTextColor(getResources().getColor(R.color.color_white));
        commitView.setTextSize(14);
        commitView.setText(R.string.commit);
        commitView.setBackgroundResource(R.drawable.lollipop_button_selector);
        commitView.setClickable(true);
        commitView.setGravity(Gravity.CENTER_VERTICAL);
        commitView.setOnClickListener((v)->{
            // Both fields must be non-blank after trimming, and the content must be at least 10
            // characters once trimmed. For example, "  too short " trims to 9 characters and gets
            // the second hint. The content itself is sent untrimmed.
            if (contentView.getText().toString().trim().length()==0 || phoneOrEmailView.getText().toString().trim().length()==0){
                Toast.makeText(this,R.string.feedback_content_not_null_hint,Toast.LENGTH_SHORT).show();
            }else if(contentView.getText().toString().trim().length()<10){
                Toast.makeText(this,R.string.feedback_content_not_null_hint2,Toast.LENGTH_SHORT).show();
            }else {
                Map<String,String> map=new HashMap<String, String>();
                // deviceSrc is always sent as "2", alongside the logged-in user's id.
                map.put("deviceSrc","2");
                map.put("userId",""+TszApplication.getInstance().getLoginModel().id);
                map.put("content",""+contentView.getText().toString());
                map.put("contactor",""+ phoneOrEmailView.getText().toString());
                addRequest(Url.FEED_BACK,map,FEED_BACK_REQUEST_CODE);

                // Disabled until onResponse re-enables it, so one tap sends only one request.
                commitView.setEnabled(false);
            }
        });
        int padding=getResources().getDimensionPixelSize(R.dimen.margin_size);
        commitView.setPadding(padding,padding,padding,padding);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // Pins the Commit label to the right edge of the action bar, vertically centred.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(commitView,layoutParams);
    }

    @Override
    public void onResponse(JSONObject jsonObject, int requestCode) {
        switch (requestCode){
            case FEED_BACK_REQUEST_CODE:
                if (jsonObject.has("success") && jsonObject.optBoolean("success",false)){
                    Toast.makeText(FeedBackActivity.this,R.string.feedback_success_hint,Toast.LENGTH_SHORT).show();
                    onBackButtonClicked(null);
                }
                commitView.setEnabled(true);
                break;
        }
    }

    /**
     * Opens without any checks, and the intent is not read.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }
}
