/*
 * Lets the user change the withdrawal password by entering the old password, a new one and the new
 * one again, each in a PassWordInputView. Each field reports either an edit or a complete entry.
 * Three flags track completion, and the confirm control is enabled only when all three are set.
 * Completing a field moves focus to the next one. Setting up the views also requests the security
 * question. Its id and text are kept for the forget-password link. Both requests go through the
 * host activity and come back to onResponse, where the request code tells them apart.
 */
package com.quatanor.tsz.my.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.util.PassWordInputView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements View.OnClickListener,PassWordInputView.OnInputChangeTextListen,PassWordInputView.OnInputSuccessListener,View.OnFocusChangeListener,RequestQueue.OnResponseListener{

    /**
     * Request codes for the two calls. Both responses arrive in the same onResponse, which
     * switches on these values.
     */
    public static final int SET_PASSWORD=1;
    //    GET_SECURITY_QUESTION    获取支付密码提示问题
    public static final int GET_SECURITY_QUESTION = 2;

    private SetWithdrawalPasswordActivity activity;

    private FragmentManager manage;
    private FragmentTransaction ft;

    private PassWordInputView oldSecrityPassword;
    private PassWordInputView securityPassword;
    private PassWordInputView securityPasswordAgin;

    private TextView securityPasswordForget;
    private TextView modifyMakesure;

    /**
     * Filled from the GET_SECURITY_QUESTION response. Until that response arrives, id stays 0 and
     * question stays null, and those values are what forgetPassword receives.
     */
    private int id;
    private String question;
    private int questionId;

    private View layout;


    /**
     * Each flag is true once its field has reported a complete entry, and any later edit to that
     * field clears it. Confirm is enabled only when all three are true.
     */
    private boolean isOldPassWord=false;
    private boolean isPassword=false;
    private boolean isPasswordAgin=false;

    /**
     * Height in pixels given to each password field. It is computed in onActivityCreated before
     * initView reads it.
     */
    private int size;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout=inflater.inflate(R.layout.fragment_changepassword,container,false);
        return layout;

    }

    private void initView(View layout){
        // The question is requested as soon as the views are being set up. The reply arrives
        // later, so the forget link can be tapped before id and question are filled.
        getSecurityQuestionDataFromServer();
        oldSecrityPassword=(PassWordInputView) layout.findViewById(R.id.oldsecritypassword);
        oldSecrityPassword.getLayoutParams().height=size;
        securityPasswordAgin=(PassWordInputView) layout.findViewById(R.id.securitypasswordagin);
        securityPasswordAgin.getLayoutParams().height=size;
        securityPassword=(PassWordInputView) layout.findViewById(R.id.securitypassword);
        securityPassword.getLayoutParams().height=size;

        oldSecrityPassword.setOnChangeTextListen(this);
        oldSecrityPassword.setOnFocusChangeListener(this);
        oldSecrityPassword.setOnInputSuccessListener(this);

        securityPassword.setOnFocusChangeListener(this);
        securityPassword.setOnInputSuccessListener(this);
        securityPassword.setOnChangeTextListen(this);

        securityPasswordAgin.setOnChangeTextListen(this);
        securityPasswordAgin.setOnFocusChangeListener(this);
        securityPasswordAgin.setOnInputSuccessListener(this);

        securityPasswordForget=(TextView)layout.findViewById(R.id.securitypassword_forget);
        securityPasswordForget.setOnClickListener(this);
        modifyMakesure=(TextView)layout.findViewById(R.id.modify_makesure);
        modifyMakesure.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One sixth of the screen width, less twice margin_size. For example, a width of 1080 with
        // a margin of 30 gives (1080 - 60) / 6 = 170.
        size=(getResources().getDisplayMetrics().widthPixels-getResources().getDimensionPixelSize(R.dimen.margin_size)*2)/6;
        activity=(SetWithdrawalPasswordActivity)getActivity();
        initView(layout);
        Bundle bundle=getArguments();
        // If the "ID" argument is absent, questionId is 1. It is read after initView and is used
        // only as "id" in the set-password request.
        questionId=bundle.getInt("ID",1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.securitypassword_forget:
                activity.forgetPassword(id,question);
                break;
            case R.id.modify_makesure:
                // Only the new password and its repeat are compared. The old one is checked by the
                // server. A mismatch shows the input_agin toast and sends nothing.
                if(!securityPasswordAgin.getPassword().toString().equals(securityPassword.getPassword().toString())){
                    Toast.makeText(activity, R.string.input_agin,Toast.LENGTH_SHORT).show();
                }else{
                    getDataFromSever();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only one field holds focus at a time. Whichever field gains focus makes the other two
        // call removeFocus. Losing focus is ignored.
        if(hasFocus){
            switch (v.getId()){
                case R.id.oldsecritypassword:
                    securityPasswordAgin.removeFocus();
                    securityPassword.removeFocus();
                    break;
                case R.id.securitypassword:
                    oldSecrityPassword.removeFocus();
                    securityPasswordAgin.removeFocus();
                    break;
                case R.id.securitypasswordagin:
                    oldSecrityPassword.removeFocus();
                    securityPassword.removeFocus();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onTextChange(PassWordInputView passWordInputView,String passWord) {
        // Any edit to a field clears its completion flag and disables confirm, so a changed entry
        // must be completed again.
        switch (passWordInputView.getId()){
            case R.id.oldsecritypassword:
                isOldPassWord=false;
                modifyMakesure.setEnabled(false);
                break;
            case R.id.securitypassword:
                isPassword=false;
                modifyMakesure.setEnabled(false);
                break;
            case R.id.securitypasswordagin:
                isPasswordAgin=false;
                modifyMakesure.setEnabled(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void onInputSuccess(PassWordInputView passWordInputView,String passWord) {
        // Completing the old field moves focus to the new field, and completing the new field
        // moves it to the repeat field. Each case re-checks all three flags, so the fields can be
        // finished in any order.
        switch (passWordInputView.getId()){
            case R.id.oldsecritypassword:
                securityPassword.addFocus();
                isOldPassWord=true;
                if(isPasswordAgin&&isOldPassWord&&isPassword){
                    modifyMakesure.setEnabled(true);
                }
                break;
            case R.id.securitypassword:
                securityPasswordAgin.addFocus();
                isPassword=true;
                if(isPasswordAgin&&isOldPassWord&&isPassword){
                    modifyMakesure.setEnabled(true);
                }
                break;
            case R.id.securitypasswordagin:
                // The last field clears focus from all three fields instead of moving on.
                securityPassword.removeFocus();
                oldSecrityPassword.removeFocus();
                securityPasswordAgin.removeFocus();
                isPasswordAgin=true;
                if(isPasswordAgin&&isOldPassWord&&isPassword){
                    modifyMakesure.setEnabled(true);
                }
                break;
            default:
                break;
        }
    }
    private void getDataFromSever() {
        if(TszApplication.getInstance().isLogin()){
            Map<String,String> params=new HashMap<>();
            params.put("userId",""+TszApplication.getInstance().getLoginModel().id);
            params.put("verifyCode",""+TszApplication.getInstance().getLoginModel().verifyCode);
            params.put("id",""+questionId);
            // newPwd is taken from the repeat field. onClick sends only when it equals the new
            // field, so either field gives the same value.
            params.put("newPwd",securityPasswordAgin.getPassword().toString());
            params.put("curPwd",oldSecrityPassword.getPassword().toString());
            activity.addRequest(Url.SET_PASSWORD,params,SET_PASSWORD,this);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        boolean success=response.optBoolean("success");
        switch (requestCode){
            case SET_PASSWORD:
                if(success){
                    // The data value is read as a string. "1" shows success and closes the host.
                    // "-2" shows set_password_failed. Any other value, or success being false,
                    // shows nothing.
                    String data=response.optString("data");
                    if(data.equals("1")){
                        Toast.makeText(getActivity(), R.string.setting_success,Toast.LENGTH_SHORT).show();
                        activity.finish();
                    }else if(data.equals("-2")){
                        Toast.makeText(getActivity(),getString(R.string.set_password_failed),Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case GET_SECURITY_QUESTION:
                if(success){
                    JSONObject data=response.optJSONObject("data");
                    if(data!=null){
                        question=data.optString("question");
                        // If the id is missing from the response, id is 1. A response without data
                        // leaves both fields unchanged.
                        id=data.optInt("id",1);
                    }
                }
                break;
            default:
                break;
        }
    }

    //    获取支付密码提示问题
    private void getSecurityQuestionDataFromServer() {
        if(TszApplication.getInstance().isLogin()){
            Map<String,String> params=new HashMap<>();
            params.put("userId",""+TszApplication.getInstance().getLoginModel().id);
            params.put("verifyCode",""+TszApplication.getInstance().getLoginModel().verifyCode);
            activity.addRequest(Url.GET_SECURITY_QUESTION,params,GET_SECURITY_QUESTION,this);
        }
    }

}
