/*
 * Base activity for the app that gives every screen its own RequestQueue, tracks it on the
 * application's activity stack, and relays login and logout broadcasts to the onUserLogin and
 * onUserLogout hooks. Requests sent through addRequest or addUploadRequest without a listener
 * report back to this activity's onResponse. It also reports page lifecycle to the analytics agent
 * and plugins, and tags outgoing intents with the source activity name. It applies a translucent
 * status bar after setContentView and sets transition animations for starting and finishing
 * activities, which subclasses may override.
 */
package com.quatanor.tsz.application;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.plugin.PluginManager;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 
 * 所有Activity基类
 * 
 * 
 */
public abstract class RootActivity extends FragmentActivity implements
		RequestQueue.OnResponseListener {

	/**
	 * 从哪个Activity打开的标记
	 */
	public static final String FROM_ACTIVITY_NAME = "fromActivityName";

	/**
	 * 请求队列
	 */
	private RequestQueue requestQueue;

	/**
	 * 接收用户登录、登出广播的接收者
	 */
	private BroadcastReceiver userLoginOutRecevier;

	// 创建资源
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 检查Intent
		if (!checkIntent(getIntent())) {
			// finish() does not return from onCreate, so the queue, receiver and stack entry are
			// still set up here and released in onDestroy.
			finish();
		}
		// 创建请求队列
		createRequestQueue();
		// 创建广播接收者
		userLoginOutRecevier = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if ("com.quatanor.tsz.action_UserLogin".equals(intent.getAction())) {
					// 用户登录成功
					onUserLogin();
				} else if ("com.quatanor.tsz.action_UserLogout".equals(intent
						.getAction())) {
					// 用户登出
					onUserLogout();
				}
			}
		};
		// Only these two actions are delivered; any other action reaching onReceive is ignored.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.quatanor.tsz.action_UserLogin");
		filter.addAction("com.quatanor.tsz.action_UserLogout");
		// Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as
		// the activity.
		registerReceiver(userLoginOutRecevier, filter);
		// 添加到Activity栈
		TszApplication.getInstance().pushToActivityStack(this);
	}

	// 加载资源
	@Override
	protected void onResume() {
		super.onResume();
		// 调用插件的加载资源
		PluginManager.getInstance().onActivityCreated(this);
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}

	// 暂停时清理资源
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

	/**
	 * 创建请求队列
	 */
	private void createRequestQueue() {
		try {
			Class<RequestQueue> clazz = RequestQueue.class;
			// newInstance is private, so reflection is the only way to reach it from here.
			// invoke() ignores the receiver for a static method. On any failure requestQueue stays
			// null and all request methods become silent no-ops.
			Method newInstance = clazz.getDeclaredMethod("newInstance", Context.class);
			newInstance.setAccessible(true);
			requestQueue = (RequestQueue) newInstance.invoke(clazz, this);
		} catch (Exception e) {
		}
	}

	/**
	 * 添加请求
	 * 
	 * @param url
	 *            请求接口URL
	 * @param params
	 *            请求接口参数
	 * @param requestCode
	 *            请求码(对应请求)
	 */
	public void addRequest(String url, Map<String, String> params,
			int requestCode) {
		// Routes the result to this activity's onResponse, where subclasses switch on requestCode.
		addRequest(url, params, requestCode, this);
	}

	/**
	 * 添加请求
	 * 
	 * @param url
	 *            请求接口URL
	 * @param params
	 *            请求接口参数
	 * @param requestCode
	 *            请求码(对应请求)
	 * @param listener
	 *            请求回调函数
	 */
	public void addRequest(String url, Map<String, String> params,
			int requestCode, RequestQueue.OnResponseListener listener) {
		// The null check covers a failed queue creation; no callback fires in that case.
		if (requestQueue != null) {
			requestQueue.postRequest(url, params, requestCode, listener);
		}
	}

	/**
	 * 添加上传请求
	 * 
	 * @param url
	 *            请求接口URL
	 * @param params
	 *            请求接口参数
	 * @param files
	 *            上传的文件
	 * @param requestCode
	 *            请求码(对应请求)
	 */
	public void addUploadRequest(String url, Map<String, String> params,
			List<MultipartJSONObjectRequest.FileModel> files, int requestCode) {
		addUploadRequest(url, params, files, requestCode, this);
	}

	/**
	 * 添加上传请求
	 * 
	 * @param url
	 *            请求接口URL
	 * @param params
	 *            请求接口参数
	 * @param files
	 *            上传的文件
	 * @param requestCode
	 *            请求码(对应请求)
	 * @param listener
	 *            请求回调函数
	 */
	public void addUploadRequest(String url, Map<String, String> params,
			List<MultipartJSONObjectRequest.FileModel> files, int requestCode, RequestQueue.OnResponseListener listener) {
		// Like addRequest, this drops the upload without a callback when no queue exists.
		if (requestQueue != null) {
			requestQueue.uploadRequest(url, params, files, requestCode,
					listener);
		}
	}

	/**
	 * No-op default, so subclasses that send requests with this activity as listener must override
	 * it to see results.
	 */
	@Override
	public void onResponse(JSONObject response, int requestCode) {
	}

	/**
	 * 检查Intent 如果检查没通过，将finish
	 * 
	 * @param intent
	 * @return
	 */
	public abstract boolean checkIntent(Intent intent);

	/**
	 * 用户登录成功后回调函数
	 */
	public void onUserLogin() {
	}

	/**
	 * 用户登出后回调函数
	 */
	public void onUserLogout() {
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// Each setContentView overload adds the flag after the content is set, and only on KitKat
		// and later, where the flag exists.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			enableTranslucentStatusBar();
		}
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			enableTranslucentStatusBar();
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			enableTranslucentStatusBar();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 销毁请求队列
		if (requestQueue != null) {
			// The queue is destroyed first, cancelling its pending requests before the activity
			// leaves the stack that relogin and settings dialogs use.
			requestQueue.destroy();
		}
		// 取消注册
		unregisterReceiver(userLoginOutRecevier);
		// 从Activity栈中移除
		TszApplication.getInstance().pullFromActivityStack(this);
		// 释放插件资源
		PluginManager.getInstance().onActivityDestroyed(this);
	}
	
	/**
	 * 重写activity跳转，在intent中压入从哪个activity跳转的标志
	 */
	@Override
	public void startActivity(Intent intent) {
		// Every launch records this activity's class name under FROM_ACTIVITY_NAME, overwriting
		// any value the caller set.
		intent.putExtra(FROM_ACTIVITY_NAME, getClass().getName());
		super.startActivity(intent);
		int[] ids = getStartActivityAnimation();
		overridePendingTransition(ids[0], ids[1]);
	}

	/**
	 * 重写activity跳转，在intent中压入从哪个activity跳转的标志
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		intent.putExtra(FROM_ACTIVITY_NAME, getClass().getName());
		super.startActivityForResult(intent, requestCode);
		int[] ids = getStartActivityAnimation();
		overridePendingTransition(ids[0], ids[1]);
	}

	/**
	 * 获取当前Activity启动其他activity时的转场动画
	 * 
	 * @return 当前动画
	 */
	protected int[] getStartActivityAnimation() {
		// The override uses index 0 as the enter animation and index 1 as the exit animation, so
		// an override must return at least two ids.
		return new int[] {R.anim.slide_in_left, R.anim.background_slide_in_left};
	}

	/**
	 * 获取当前Activity要结束时的转场动画
	 * 
	 * @return 当前动画
	 */
	protected int[] getThisActivityFinishAnimation() {
		return new int[] { R.anim.background_slide_out_right,
				R.anim.slide_out_right };
	}

	@Override
	public void finish() {
		super.finish();
		// Also runs when onCreate finishes on a failed checkIntent, so the exit animation plays
		// there too.
		int[] ids = getThisActivityFinishAnimation();
		overridePendingTransition(ids[0], ids[1]);
	}
	
	/** 
	   * 设置状态栏透明  
	   */  
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void enableTranslucentStatusBar() { 
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// The flag is OR-ed into the existing attributes, so other window flags are kept.
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		getWindow().setAttributes(layoutParams);
	}
	
}
