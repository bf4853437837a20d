/*
 * Lets the user pick one of five fixed security questions from a drop-down list, type an answer,
 * and send both to the server. A success reply carries a validation code, which is passed with the
 * question id to WithdrawalPasswordActivity before the host activity finishes. The submit view is
 * enabled only while a question is chosen and the answer holds a non-blank character. The fragment
 * must be hosted by SetWithdrawalPasswordActivity, whose addRequest sends the request and takes
 * this fragment as the response listener. onActivityCreated runs initData before initView because
 * the list adapter needs the filled list, and runs initView before setListen because the listeners
 * attach to the found views.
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
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.SecurityIssuesModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetWithDrawalProblemFragment extends Fragment implements
		RequestQueue.OnResponseListener {

	/**
	 * Read as intent extra keys by WithdrawalPasswordActivity; onResponse writes the same keys as
	 * literals, so both places must change together.
	 */
	public static final String SECRITY_QUESTION_CODE = "validationCode";
	public static final String SECURITY_QUESTION_ID = "id";
	private RelativeLayout securityissQuestion;
	private TextView securityissQuestionText;
	private RelativeLayout securityissAnswen;
	private EditText securityHint;
	private TextView securityPassword;
	private LinearLayout dialogSecurity;
	private LinearLayout dialogSecurityItem;
	private ListView securityListview;
	private ArrayList<SecurityIssuesModel> list;
	private SetWithdrawalPasswordActivity activity;
	/**
	 * True means the drop-down is hidden and the next click on the question row opens it; the open
	 * branch sets it false and setDialogGone sets it back to true.
	 */
	private boolean isShow;
	private ImageView problemMore;
	private static final int SECURITY_QUESTION = 1;
	/**
	 * Starts empty so the enable check treats "no question picked yet" as missing; questionId
	 * stays 0 until a row is picked.
	 */
	private String question = "";
	private String answer;
	private int questionId;
	private View layout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because views are looked up later, in onActivityCreated, once the host
		// activity exists.
		layout = inflater.inflate(R.layout.fragment_setwithdrawalproblem,
				container, false);
		return layout;
	}

	@SuppressWarnings("unused")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Throws ClassCastException under any other host; the reference is used for addRequest,
		// colours and starting the next screen.
		activity = (SetWithdrawalPasswordActivity) getActivity();
		initData();
		initView(layout);
		setListen();
	}

	private void initData() {
		list = new ArrayList<SecurityIssuesModel>();
		// Ids 1 to 5 follow list order, so position 0 maps to id 1; the id is what the server
		// receives as "id".
		SecurityIssuesModel model1 = new SecurityIssuesModel(
				getString(R.string.question1), 1);
		SecurityIssuesModel model2 = new SecurityIssuesModel(
				getString(R.string.question2), 2);
		SecurityIssuesModel model3 = new SecurityIssuesModel(
				getString(R.string.question3), 3);
		SecurityIssuesModel model4 = new SecurityIssuesModel(
				getString(R.string.question4), 4);
		SecurityIssuesModel model5 = new SecurityIssuesModel(
				getString(R.string.question5), 5);
		list.add(model1);
		list.add(model2);
		list.add(model3);
		list.add(model4);
		list.add(model5);
		isShow = true;
	}

	private void setListen() {
		securityissQuestion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isShow) {
					// Scales the y axis from 0 to 1 with the pivot at the top edge, so the list
					// unrolls downward over 300 ms.
					ScaleAnimation animationShow = new ScaleAnimation(1, 1, 0,
							1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
					animationShow.setDuration(300);
					animationShow.setInterpolator(new AccelerateInterpolator());
					dialogSecurity.startAnimation(animationShow);
					dialogSecurity.setVisibility(View.VISIBLE);
					problemMore.setImageResource(R.mipmap.hide_more);
					isShow = false;
				} else {
					setDialogGone();
				}

			}
		});
		securityListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes this list directly because the adapter was built on the
				// same list instance.
				question = list.get(position).content.toString();
				questionId = list.get(position).id;
				securityissQuestionText.setTextColor(activity.getResources()
						.getColor(R.color.color_dark_grey));
				securityissQuestionText.setText(question);
				setDialogGone();
				// The same rule is checked in the text watcher, because either input may be
				// completed last; for example an answer typed first and a question picked
				// afterwards is enabled only here.
				if (!question.equals("") && securityHint.getText().toString().trim().length() >= 1) {

			securityPassword.setEnabled(true);
				} else {

			securityPassword.setEnabled(false);
				}
			}
		});
			securityHint.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit; an answer of only spaces trims to length 0 and keeps the
				// submit view disabled.
				if (!question.equals("") && securityHint.getText().toString().trim().length() >= 1) {

			securityPassword.setEnabled(true);
				} else {

			securityPassword.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		securityPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The raw text is stored; getDataFromSever trims it before checking and sending.
				answer = securityHint.getText().toString();
				getDataFromSever();
			}
		});

	}

	private void setDialogGone() {
		// Reverse of the open animation: the y scale goes from 1 to 0 around the top edge, then
		// the view is marked GONE.
		ScaleAnimation animationHide = new ScaleAnimation(1, 1, 1, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animationHide.setDuration(300);
		animationHide.setInterpolator(new AccelerateInterpolator());
		dialogSecurity.startAnimation(animationHide);
		dialogSecurity.setVisibility(View.GONE);
		problemMore.setImageResource(R.mipmap.show_more);
		isShow = true;
	}

	@SuppressWarnings("deprecation")
	private void initView(View layout) {
		securityissQuestion = (RelativeLayout) layout
				.findViewById(R.id.securityiss_question);
		securityissQuestionText = (TextView) layout
				.findViewById(R.id.securityiss_question_text);
		securityissAnswen = (RelativeLayout) layout
				.findViewById(R.id.securityiss_answen);
		securityHint = (EditText) layout.findViewById(R.id.security_hint);
		securityPassword = (TextView) layout
				.findViewById(R.id.security_password);
		securityPassword.setEnabled(false);
		dialogSecurity = (LinearLayout) layout
				.findViewById(R.id.dialog_security);
		dialogSecurityItem = (LinearLayout) layout
				.findViewById(R.id.dialog_security_item);
		securityListview = (ListView) layout.findViewById(R.id.security_listview);
		SecurityQuestionAdapter adapter = new SecurityQuestionAdapter(list,
				getActivity());
		securityListview.setAdapter(adapter);
		problemMore = (ImageView) layout.findViewById(R.id.problem_more);
		// Place the question drop-down just below the question row once it has been laid out
		securityissQuestion.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Copying the current params keeps the width and height and changes only
				// topMargin; for example a 120 px row with a 20 px margin gives a top margin of
				// 140 px.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dialogSecurity.getLayoutParams());
				params.topMargin = securityissQuestion.getLayoutParams().height+getResources().getDimensionPixelOffset(R.dimen.margin_size);
				dialogSecurity.setLayoutParams(params);
			}
		}, 100);
	}
	private void getDataFromSever() {

		// A blank answer only shows a toast; when nobody is logged in, nothing is sent and no
		// message is shown.
		if (answer.trim().length() == 0) {
			Toast.makeText(activity, getResources().getText(R.string.input_answer), Toast.LENGTH_SHORT).show();
		}else if(TszApplication.getInstance().isLogin()){
			Map<String, String> params = new HashMap<>();
			params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
			params.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");
			params.put("id", questionId +"");
			params.put("answer", answer.trim());
			// The request code is not checked in onResponse, since this fragment sends only this
			// one request.
			activity.addRequest(Url.SECURITY_QUESTION, params, SECURITY_QUESTION, this);
		}
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		// optBoolean yields false when the flag is absent, so a missing flag counts as failure,
		// and failure shows nothing.
		boolean success = response.optBoolean("success");
		if (success) {
			JSONObject jObject = response.optJSONObject("data");
			if (jObject!=null) {
				String code = jObject.optString("validationCode");
				Intent intent = new Intent(activity, WithdrawalPasswordActivity.class);
				intent.putExtra("id", questionId);
				intent.putExtra("validationCode", code);
				activity.startActivity(intent);
				// Finishing the host removes the question screen, so going back from the password
				// screen does not return to it.
				activity.finish();
			}
		}
		
	}



}
