/*
 * Shows whether the signed-in account is linked to WeChat, QQ and Weibo, and links any that are
 * not. On start and after each login, getDataFormServer fetches the link list into three boolean
 * flags, and updateBindStatusUI paints them. Tapping an unlinked row runs that platform's login
 * helper, and on success bind sends the platform profile to the server. The server's reply
 * replaces the stored user id and verify code and re-logs the user in. The flags are then fetched
 * again so the labels refresh.
 */
package com.quatanor.tsz.my.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.my.wallet.MyWalletActivity;
import com.quatanor.tsz.qqapi.QQLoginHelper;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.util.OtherAccountLoginHelper;
import com.quatanor.tsz.weiboapi.WeiboLoginHelper;
import com.quatanor.tsz.wxapi.WXLoginHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BindOtherAccountActivity extends BaseActivity{

    /**
     * Link flags per platform, where true means linked. bindWX, bindQQ and bindWeibo only start a
     * third-party login while their flag is false.
     */
    private boolean bindWXStatus,bindQQStatus,bindWeiboStatus;
    private TextView bindWXStatusView,bindQQStatusView,bindWeiboStatusView;
    /**
     * Sets every flag to true before the fetch, so no row can start a link until the server
     * reports it as unlinked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.bind_other_account);
        setContentView(R.layout.activity_bind_other_account);

        bindWXStatus=true;
        bindQQStatus=true;
        bindWeiboStatus=true;

        initView();
        getDataFormServer();
    }

    /**
     * Refetches link status once a login finishes, which covers the case where checkIntent sent
     * the user to LoginActivity.
     */
    @Override
    public void onUserLogin() {
        getDataFormServer();
    }

    /**
     * Runs only when logged in; otherwise the flags stay as they are and the labels keep their
     * layout text. Each entry maps channel 1 to WeChat, 2 to QQ and 3 to Weibo, and a nonzero
     * isValid counts as linked. Entries with another or missing channel (default 0) are skipped.
     * Platforms absent from the list keep their previous flag. For example,
     * [{channel:2,isValid:0}] clears only the QQ flag.
     */
    private void getDataFormServer() {
        if (TszApplication.getInstance().isLogin()) {
            addRequest(Url.GET_USER_THIRD_INFO, null, 0, (response,requestCode)->{
                if (response.optBoolean("success", false)){
                    JSONArray jsonArray=response.optJSONArray("data");
                    if (jsonArray!=null){
                        for (int i=0;i<jsonArray.length();i++){
                            int isBind=jsonArray.optJSONObject(i).optInt("isValid",0);
                            int channel=jsonArray.optJSONObject(i).optInt("channel",0);
                            switch (channel){
                                case 1:
                                    bindWXStatus=isBind!=0;
                                    break;
                                case 2:
                                    bindQQStatus=isBind!=0;
                                    break;
                                case 3:
                                    bindWeiboStatus=isBind!=0;
                                    break;
                            }
                        }
                    }
                }
                // Repaints even when success is false or data is missing, so the labels then show
                // the flags as they stood.
                updateBindStatusUI();
            });
        }
    }

    /**
     * Expects the third-party profile from a successful platform login. The dialog cannot be
     * cancelled, so the screen stays blocked until the response callback dismisses it.
     */
    private void bind(int channel,String belongName,String belongThumb,String openId) {
        TszLoadingDialog loadingDialog = new TszLoadingDialog.Builder(this).setCancelable(false).setHint(R.string.merge_account_ing).build();
        loadingDialog.show();
        Map<String,String> map=new HashMap<>();
        // Each value is concatenated with "", so a null name, thumb or id is sent as the text
        // "null".
        map.put("channel",channel+"");
        map.put("belongName",belongName+"");
        map.put("belongThumb",belongThumb+"");
        map.put("openId",openId+"");
        map.put("cityId",TszApplication.getInstance().getLocationCityModel().id+"");
        addRequest(Url.BIND_USER_THIRD_INFO, map, 0, (response,requestCode)->{
            if (response.optBoolean("success", false)) {
                JSONObject jsonObject=response.optJSONObject("data");
                if (jsonObject != null) {
                    String userId=jsonObject.optString("userId","");
                    String verifyCode=jsonObject.optString("verifyCode","");

                    // The server's userId and verifyCode overwrite the current login model, and
                    // the user is logged in again with it. After that, the red-packet group info
                    // refresh is broadcast and link status is fetched again.
                    LoginModel loginModel = TszApplication.getInstance().getLoginModel();
                    loginModel.id = userId;
                    loginModel.verifyCode=verifyCode;
                    TszApplication.getInstance().login(loginModel, false);
                    sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO()));
                    getDataFormServer();
                }
            }
            // Sits outside the success branch, so the dialog closes on any response that reaches
            // this callback.
            loadingDialog.dismiss();
        });

    }

    private void initView(){
        // When the screen was not opened from SettingsActivity or MyWalletActivity (as named in
        // the fromActivityName extra), the standard back button is replaced with a close icon.
        // Opened from either of those, the hint view is hidden instead.
        if (!SettingsActivity.class.getName().equals(getIntent().getStringExtra("fromActivityName")) && !MyWalletActivity.class.getName().equals(getIntent().getStringExtra("fromActivityName"))) {
            setBackButtonEnabled(false);
            ImageView backView = new ImageView(this);
            backView.setImageResource(R.mipmap.close);
            backView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            backView.setBackgroundResource(R.drawable.lollipop_button_selector);
            int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
            // The right padding is double the margin, which keeps the icon clear of the title.
            backView.setPadding(padding, padding, padding * 2, padding);
            backView.setClickable(true);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            getBaseActionBar().addView(backView, layoutParams);
            // The close icon has no R.id.back id, so onBackButtonClicked also plays the
            // slide-out-bottom exit.
            backView.setOnClickListener(view -> {
                onBackButtonClicked(view);
            });
        }else {
            findViewById(R.id.hint).setVisibility(View.GONE);
        }
        bindWXStatusView=(TextView)findViewById(R.id.bind_wx_status);
        bindQQStatusView=(TextView)findViewById(R.id.bind_qq_status);
        bindWeiboStatusView=(TextView)findViewById(R.id.bind_weibo_status);
    }

    /**
     * Linked rows show the linked text in light grey; unlinked rows show the not-linked text in
     * the main colour.
     */
    private void updateBindStatusUI(){
        if (bindWXStatus){
            bindWXStatusView.setText(R.string.bindded);
            bindWXStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_light_grey));
        }else {
            bindWXStatusView.setText(R.string.not_bind);
            bindWXStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_main));
        }
        if (bindQQStatus){
            bindQQStatusView.setText(R.string.bindded);
            bindQQStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_light_grey));
        }else {
            bindQQStatusView.setText(R.string.not_bind);
            bindQQStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_main));
        }
        if (bindWeiboStatus){
            bindWeiboStatusView.setText(R.string.bindded);
            bindWeiboStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_light_grey));
        }else {
            bindWeiboStatusView.setText(R.string.not_bind);
            bindWeiboStatusView.setTextColor(ContextCompat.getColor(this,R.color.color_main));
        }
    }

    /**
     * Does nothing if WeChat is already linked. Login errors other than ERROR_OK are ignored
     * without a message, and a successful login links channel 1.
     */
    public void bindWX(View v){
        if (!bindWXStatus){
            WXLoginHelper.getInstance().login((error, model)-> {
                if (error == OtherAccountLoginHelper.LoginError.ERROR_OK) {// 返回信息,登录成功
                    bind( 1, model.name,model.thumb, model.id);
                }
            });
        }
    }
    /**
     * A KEYCODE_UNKNOWN key-up closes the screen and broadcasts infoMessageCast, and the event is
     * still passed on to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            finish();
            sendBroadcast(new Intent("infoMessageCast"));
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The infoMessageCast broadcast goes out after the superclass handles back. The bottom
     * slide-out only runs for a non-null view that is not R.id.back, such as the close icon.
     */
    @Override
    protected void onBackButtonClicked(View v) {
        super.onBackButtonClicked(v);
        sendBroadcast(new Intent("infoMessageCast"));
        if(v != null && v.getId() != R.id.back){
            this.overridePendingTransition(R.anim.no_animation,R.anim.slide_out_bottom);

        }
    }

    /**
     * Same flow as bindWX, but for QQ on channel 2.
     */
    public void bindQQ(View v){
        if (!bindQQStatus){
            QQLoginHelper.getInstance().login((error, model)-> {
                if (error == OtherAccountLoginHelper.LoginError.ERROR_OK) {// 返回信息,登录成功
                   bind( 2, model.name,model.thumb, model.id);
                }
            });
        }
    }

    /**
     * Same flow as bindWX, but for Weibo on channel 3.
     */
    public void bindWeibo(View v){
        if (!bindWeiboStatus){
            WeiboLoginHelper.getInstance().login((error, model)-> {
                if (error == OtherAccountLoginHelper.LoginError.ERROR_OK) {// 返回信息,登录成功
                    bind(3, model.name,model.thumb,model.id);
                }
            });
        }
    }

    /**
     * Always returns true, so the screen opens even when logged out. In that case LoginActivity is
     * started on top, and onUserLogin loads the data afterwards.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin",true));
        }
        return true;
    }
}
