/*
 * Hosts the withdrawal-password flow and picks which fragment fills the password_fragment
 * container from two server replies. Creation first requests the user's status; when isSecurityPwd
 * is "0" it then requests the stored security question. A null question payload shows
 * SetWithDrawalProblemFragment to choose one, a present one shows AuthenticationSecurityFragment
 * with its question and id, and any other status shows ChangePasswordFragment. Both replies reach
 * onResponse and are told apart by request code, while the TszProgress view shows loading until a
 * fragment is placed and its reload repeats the status request.
 */
package com.quatanor.tsz.my.settings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.view.TszProgress;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SetWithdrawalPasswordActivity extends BaseActivity {

	private TszProgress passwordLoading;
	private FrameLayout passWordFragment;
	private SetWithDrawalProblemFragment setProblemFragment;
	private FragmentManager manager;
	/**
	 * Request codes that onResponse switches on to tell the two replies apart.
	 */
	private static final int WITH_DRAWAL_PASSWORD = 1;
	private static final int GET_SECURITY_QUESTION = 2;
	private AuthenticationSecurityFragment forgetPasswordFragment;
	private ChangePasswordFragment changePasswordFragment;
	private AuthenticationSecurityFragment authenticationFragment;
	/**
	 * Keys for the argument bundles built in onResponse and forgetPassword.
	 */
	public static final String ID = "ID";
	public static final String QUESTION = "question";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setdrawalpassword);
		initData();
		initView();
	}

	private void initData() {
		getDataFromServer();
	}

	private void initView() {
		passWordFragment = (FrameLayout) findViewById(R.id.password_fragment);
		passwordLoading = (TszProgress) findViewById(R.id.password_loading);
		// Shows the loading state until onResponse calls loadingSuccess or loadingFailed.
		passwordLoading.loading();
		passwordLoading.setOnReloadListener(new TszProgress.OnReloadListener() {

			@Override
			public void onReload() {

				// Reload restarts the whole flow from the status request.
				initData();
			}
		});
		// onResponse, forgetPassword and onBackButtonClicked all use this manager for their
		// transactions.
		manager = getFragmentManager();

	}

	private void getDataFromServer() {
		if (TszApplication.getInstance().isLogin()) {
			Map<String, String> map = new HashMap<String, String>();
			// Sends the logged-in id as both userId and visitUserId, with isGroup "0".
			map.put("userId", TszApplication.getInstance().getLoginModel().id);
			if(TszApplication.getInstance().isLogin()){
				map.put("visitUserId", TszApplication.getInstance().getLoginModel().id);
			}
			map.put("isGroup", "0");
			// When nobody is logged in, no request is sent and the loading view stays as it is.
			addRequest(Url.PERSON_STATUS_ITEM, map, WITH_DRAWAL_PASSWORD, this);
		}
	}

	private void getSecurityQuestionDataFromServer() {
		if (TszApplication.getInstance().isLogin()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("userId", TszApplication.getInstance().getLoginModel().id + "");
			map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");
			addRequest(Url.GET_SECURITY_QUESTION, map, GET_SECURITY_QUESTION, this);
		}
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		switch (requestCode) {
		case WITH_DRAWAL_PASSWORD:
			boolean success = response.optBoolean("success");
			if (success) {
				JSONObject jObject = response.optJSONObject("data");
				if (jObject != null) {
					// optString returns an empty string when the key is missing, which does not
					// equal "0" and so leads to the change-password branch.
					String status = jObject.optString("isSecurityPwd");
					// "0": no withdrawal password yet, so go through the security question first
					if ("0".equals(status)) {
						
						
						getSecurityQuestionDataFromServer();
					} else {
						setTitle(R.string.modifywithdrawalpassword);
						passwordLoading.loadingSuccess();
						boolean success2 = response.optBoolean("success");
						if (success2) {
							JSONObject jObject2 = response.optJSONObject("data");
							if (jObject2 != null) {
								// optInt yields 0 when "id" is absent; the value reaches
								// ChangePasswordFragment under the ID key.
								int id = jObject2.optInt("id");
								FragmentTransaction beginTransaction = manager.beginTransaction();
								changePasswordFragment = new ChangePasswordFragment();
								Bundle bundle = new Bundle();
								bundle.putInt(ID, id);
								changePasswordFragment.setArguments(bundle);
								beginTransaction.replace(R.id.password_fragment, changePasswordFragment);
								// Adding to the back stack gives a count of one; forgetPassword
								// adds a second entry, which onBackButtonClicked can then pop.
								beginTransaction.addToBackStack(null);
								beginTransaction.commit();
							}
						}
					}
					// Returning here skips super.onResponse for a successful status reply with
					// data; a failure, or success with null data, falls through to it.
					return;
				}
			} else {
				passwordLoading.loadingFailed();
				setTitle(R.string.setwithdrawalpassword);
			}
			break;
		case GET_SECURITY_QUESTION:
			boolean success3 = response.optBoolean("success");
			if (success3) {
				JSONObject jObject = response.optJSONObject("data");
				// A null payload means the user has no security question yet, so one must be
				// chosen first.
				if (jObject == null) {
					setTitle(R.string.setting_security_issues);
					setProblemFragment = new SetWithDrawalProblemFragment();
					FragmentTransaction beginTransaction = manager.beginTransaction();
					beginTransaction.replace(R.id.password_fragment, setProblemFragment);
					beginTransaction.commit();
				} else {
					setTitle(R.string.sure_security_question);
					String  question = jObject.optString("question");
					// A missing id defaults to 1.
					int id = jObject.optInt("id", 1);
					authenticationFragment = new AuthenticationSecurityFragment();
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.replace(R.id.password_fragment, authenticationFragment);
					Bundle bundle = new Bundle();
					bundle.putString(QUESTION, question);
					bundle.putInt(ID, id);
					authenticationFragment.setArguments(bundle);
					transaction.commit();
				}
				// Runs after either branch, once a fragment has been committed.
				passwordLoading.loadingSuccess();
			} else {
				// A failed GET_SECURITY_QUESTION response shows the reload option instead.
				passwordLoading.loadingFailed();
			}
			break;

		default:
			break;
		}
		super.onResponse(response, requestCode);
	}

	@Override
	protected void onBackButtonClicked(View view) {

		// For example, after the change-password fragment and then forgetPassword the count is 2,
		// so one back press pops to the change screen and restores its title; at 1 or 0 the
		// activity finishes.
		int num = manager.getBackStackEntryCount();
		if (num > 1) {
			--num;
			manager.popBackStack();
			setTitle(R.string.modifywithdrawalpassword);
		}else {
			finish();	
		}

	}
	/**
	 * 点击忘记密码开始验证密保的Frament
	 * @param id  问题id
	 * @param questionStrint  问题名称
	 */
	public void forgetPassword(int id ,String questionStrint) {
		setTitle(R.string.sure_security_question);
		forgetPasswordFragment = new AuthenticationSecurityFragment();
		FragmentTransaction beginTransaction = manager.beginTransaction();
		beginTransaction.replace(R.id.password_fragment, forgetPasswordFragment);
		Bundle bundle = new Bundle();
		bundle.putString(QUESTION, questionStrint);
		bundle.putInt(ID, id);
		forgetPasswordFragment.setArguments(bundle);
		beginTransaction.addToBackStack(null);
		beginTransaction.commit();
	}

	@Override
	public boolean checkIntent(Intent intent) {
		// Opens login when logged out but still returns true, so this activity carries on;
		// onUserLogin then restarts the flow.
		if (!TszApplication.getInstance().isLogin()) {
			Intent loginIntent = new Intent(this, LoginActivity.class).putExtra(
					"isFromRelogin", true);
			startActivity(loginIntent);
		}
		return true;
	}
	@Override
    public void onUserLogin() {
        // Repeats the status request once a login completes.
        initData();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
