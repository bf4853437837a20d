/*
 * Shows the user agreement text read from local data. onCreate builds the view, then initData
 * creates a main-thread Handler and starts a background thread. The thread loads general content
 * record 1003, stores its label in the shared userAgreement field, and signals the Handler, which
 * copies that field into the TextView. A registered broadcast receiver starts the same load again
 * whenever a general_content table update reports success. initView must run before initData so
 * contentView is set before any message arrives.
 */
package com.quatanor.tsz.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.model.GeneralContentModel;

public class UserAgreementActivity extends BaseActivity {

	private TextView contentView; 
	/**
	 * Set in onDestroy so a load finishing after the activity is gone no longer touches the view.
	 */
	private boolean isDestroy ;
	private String userAgreement;
	private Handler updateDataSuccessHandler;
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.user_agreement);
		setContentView(R.layout.activity_user_agreement);
		
		initView();
		initData();
	
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Both the table name and the status must match; a missing status extra reads as
				// 0.
				if("general_content".equals(intent.getStringExtra("tableName"))&&intent.getIntExtra("status", 0) == TszLocalDataPrivider.STATUS_SUCCESS){
					new UpdateDataTask().execute();
				}
			}
		};
		registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.aciton_updateDataStatus"));
	}

	private void initData(){
		// Created in onCreate, so the callback runs on the main thread; it must exist before any
		// UpdateDataTask starts, because run() sends to it.
		updateDataSuccessHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(!isDestroy){
					contentView.setText(userAgreement);
				}
				return true;
			}
		});
		new UpdateDataTask().execute();
	}
	
	private void initView(){
		contentView = (TextView) findViewById(R.id.content);
	}
	
	@Override
	public boolean checkIntent(Intent intent)
	{
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		isDestroy = true;
	}
	
	//从本地数据读取用户协议
	private class UpdateDataTask extends Thread {

		@Override
		public void run() {
			GeneralContentModel generalContentModel = TszLocalDataPrivider.getInstance().getGeneralContent(1003);
			if(generalContentModel != null){
				userAgreement = generalContentModel.label;
			}else{
				// A missing record gives blank text instead of leaving the previous agreement in
				// place.
				userAgreement = "";
			}
			// The callback ignores the message code and reads userAgreement directly.
			updateDataSuccessHandler.sendEmptyMessage(200);
		}
		
		public void execute(){
			start();
		}
	}
	
}
