/*
 * Asks the user to answer a security question. When the server accepts the answer, it opens
 * WithdrawalPasswordActivity with the question id and a validation code, then closes the host
 * activity. The question text and id come from the fragment arguments in onActivityCreated. That
 * step must follow onCreateView, because initView looks up views in the inflated layout. The
 * submit control stays disabled until the answer field holds text. Clicking it copies the answer
 * and posts the check through the host activity, with this fragment as the response listener.
 */
package com.quatanor.tsz.my.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthenticationSecurityFragment extends Fragment implements TextWatcher,RequestQueue.OnResponseListener{

    public static final int VALIDATION_SECURITY_QUESTION=1;    //    验证密保

    private ImageView problemMore;

    private RelativeLayout securityissAnswen;

    private TextView securityissQuestionText;

    private EditText securityHint;

    private TextView securityPassword;

    private View layout;

    private SetWithdrawalPasswordActivity activity;

    private String question;

    private int questionId;

    private String answer;

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {

        layout=inflater.inflate(R.layout.fragment_setwithdrawalproblem,container,false);
        return layout;
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This cast fails unless the host is a SetWithdrawalPasswordActivity. That activity is
        // used for resources, toasts, sending the request, and starting and finishing screens.
        activity=(SetWithdrawalPasswordActivity)getActivity();
        Bundle bundle=getArguments();
        question=bundle.getString("question");
        // If the "ID" argument is absent, questionId is 1, and that value is sent as "id" with the
        // answer.
        questionId=bundle.getInt("ID",1);
        initView(layout);
        setListen();
    }

    private void setListen() {
        securityPassword.setOnClickListener(v -> {
            answer=securityHint.getText().toString();
            getDataFromSever();
        });
    }

   private  void initView(View layout){
        securityissQuestionText=(TextView)layout.findViewById(R.id.securityiss_question_text);
        securityissQuestionText.setText(question);
       securityissQuestionText.setTextColor(activity.getResources().getColor(R.color.color_dark_grey));
       securityissAnswen=(RelativeLayout)layout.findViewById(R.id.securityiss_answen);
       securityHint=(EditText)layout.findViewById(R.id.security_hint);
       securityHint.addTextChangedListener(this);
       securityPassword=(TextView)layout.findViewById(R.id.security_password);
       securityPassword.setEnabled(false);
       problemMore=(ImageView)layout.findViewById(R.id.problem_more);
       problemMore.setVisibility(View.GONE);
    }

    private void getDataFromSever() {
        // An answer of only spaces, such as "  ", has length 2, so onTextChanged enables the
        // button. Its trimmed length is 0, so the user gets the input_answer toast and no request
        // is sent.
        if(answer.trim().length()==0){
            Toast.makeText(activity,getResources().getText(R.string.input_answer),Toast.LENGTH_SHORT).show();
        }else{
            // When the user is logged out, the click does nothing at all, with no toast and no
            // request.
            if(TszApplication.getInstance().isLogin()){
                Map<String,String> params=new HashMap<>();
                params.put("userId",""+TszApplication.getInstance().getLoginModel().id);
                params.put("verifyCode",""+TszApplication.getInstance().getLoginModel().verifyCode);
                params.put("id",""+questionId);
                params.put("answer",answer.trim());
                activity.addRequest(Url.VALIDATION_SECURITY_QUESTION,params,VALIDATION_SECURITY_QUESTION,this);
            }
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This reads the EditText rather than s. The submit control turns on for any text of at
        // least one character, spaces included, and turns off when the field is emptied.
        if(securityHint.getText().toString().length()>=1){
            securityPassword.setEnabled(true);
        }else{
            securityPassword.setEnabled(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // A failed response, or one without a data object, does nothing, and the user stays on
        // this screen.
        boolean success=response.optBoolean("success");
        if(success){
            JSONObject data=response.optJSONObject("data");
            if(data!=null){
                String validationCode=data.optString("validationCode");
                Intent intent=new Intent(activity,WithdrawalPasswordActivity.class);
                intent.putExtra("id",questionId);
                intent.putExtra("validationCode",validationCode);
                activity.startActivity(intent);
                activity.finish();
            }
        }

    }
}
