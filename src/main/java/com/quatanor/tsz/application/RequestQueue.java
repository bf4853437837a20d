/*
 * Wraps a Volley request queue for one Android context, sending form POSTs and multipart uploads
 * and passing the parsed JSON back through OnResponseListener with the caller's request code. Both
 * send paths share the same response handling. Certain error codes schedule a relogin dialog on
 * reloginHandler. Other failures show the server's error text as a toast. Transport errors check
 * connectivity and then either run a background ping, whose result comes back through
 * connectionExceptionHandler as a toast, or open the network settings screen. Instances come only
 * from the private static newInstance, and destroy must be called when the owning context goes
 * away.
 */
package com.quatanor.tsz.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.quatanor.tsz.R;
import com.quatanor.tsz.SplashActivity;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.netreq.HttpsHurlStack;
import com.quatanor.tsz.app.netreq.JSONObjectRequest;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.my.settings.ShowRequestLinkManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class RequestQueue {
	
	/**
	 * Read once when the class loads, and it gates every call to debug().
	 */
	private static boolean IS_DEBUG = false;
	
	/**
	 * 初始化调试
	 */
	static {
		try {
			// The flag comes from the application manifest's meta-data key IS_DEBUG. Any
			// exception, including a null metaData bundle, is swallowed and leaves the flag false.
			IS_DEBUG = TszApplication.getInstance().getPackageManager().getApplicationInfo(TszApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("IS_DEBUG", false);
		} catch (Exception e) {}
	}
	
	/**
	 * 回调接口
	 *
	 */
	public static interface OnResponseListener {
		
		/**
		 * Called on the Volley delivery path for both successful and failed requests; a failed
		 * request passes an empty JSONObject, so implementations must not rely on any key being
		 * present.
		 */
		public void onResponse(JSONObject response, int requestCode);
		
	}
	
	/*
	 * 重连策略 (不自动重连)
	 */
	private static final RetryPolicy RETRY_POLICY = new DefaultRetryPolicy(10000, 0, 1f);
	
	private com.android.volley.RequestQueue requestQueue;
	private Context context;
	
	/**
	 * 重新登录handler
	 */
	private Handler reloginHandler;
	/**
	 * 连接异常handler
	 */
	private Handler connectionExceptionHandler;
	/**
	 * 是否正在ping
	 */
	private boolean isPing;
	
	/**
	 * 重新登陆对话框
	 */
	private LollipopDialog reloginDialog;
	/**
	 * 创建新的请求队列
	 * 
	 * @param context
	 * @return
	 */
	private static RequestQueue newInstance(Context context) {
		return new RequestQueue(context);
	}
	
	private RequestQueue(Context context) {
		// A custom HurlStack is passed to Volley, and the queue is started at once so requests
		// added later are dispatched without a further call.
		requestQueue = Volley.newRequestQueue(context, new HttpsHurlStack());
		requestQueue.start();
		this.context = context;
		// 重新登陆
		reloginHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// The message arrives 500 ms after a relogin error code. The dialog is built and
				// shown only while the app still reports a login, and logout runs before the
				// dialog is built.
				if (TszApplication.getInstance().isLogin()) {
					TszApplication.getInstance().logout();
					initReloginDialog(msg.obj.toString());
					reloginDialog.show();
				}
				return true;
			}
		});
		// 链接异常
		connectionExceptionHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(final Message msg) {
				// 连接不到服务器
				if(msg.what == 0) {
					// The message's what field is the ping process exit status from ping(). A
					// status of 0 means the outside host answered, so the server alone is
					// unreachable. Any other status, including -1 from an exec failure, shows the
					// general connection message.
					Toast.makeText(TszApplication.getInstance(), R.string.connection_server_failed, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(TszApplication.getInstance(), R.string.connection_exception, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
		});
	}
	
	/**
	 * 销毁
	 */
	public void destroy() {
		// Every request is tagged with this context before being queued, so cancelAll(context)
		// drops all pending requests. stop() then halts the dispatcher threads.
		requestQueue.cancelAll(context);
		requestQueue.stop();
	}

	private void initReloginDialog(String msg) {
		// The dialog is attached to the activity at the top of the application's activity stack
		// and cannot be cancelled, so the user has to pick relogin or exit.
		reloginDialog = new LollipopDialog.Builder(
				TszApplication.getInstance().getActivityStackTop())
				.setTitle(R.string.app_name)
				.setStyle(LollipopDialog.Style.STYLE_PROMPT)
				.setCancelable(false)
				.setPositiveButtonText(R.string.relogin)
				.setNegativeButtonText(TszApplication.getInstance().getString(R.string.exit))
				.setContent(msg)
				.setDialogListener(new LollipopDialog.LollipopDialogListener() {
					@Override
					public void onButtonClick(LollipopDialog.ButtonId buttonId) {
						switch (buttonId) {
						case BUTTON_POSITIVE:
							// LoginActivity receives isFromRelogin=true, which lets it tell this
							// entry apart from a normal login.
							TszApplication
									.getInstance()
									.getActivityStackTop()
									.startActivity(
											new Intent(
													TszApplication
															.getInstance()
															.getActivityStackTop(),
													LoginActivity.class)
													.putExtra("isFromRelogin", true));
							break;
						case BUTTON_NEGATIVE:
							// Exit finishes every stacked activity and then kills the process
							// outright.
							TszApplication.getInstance().finishAllFromActivityStack();
							android.os.Process.killProcess(android.os.Process
									.myPid());
							break;
						default:
							break;
						}
					}
				})
				.build();
	}

	/**
	 * 调用POST接口
	 * 
	 * @param url
	 * @param params
	 * @param requestCode
	 * @param listener
	 */
	public void postRequest(String url, Map<String, String> params,
			final int requestCode, final OnResponseListener listener) {
		// 空值判断
		if (params == null) {
			// A null map is replaced by a new one. A non-null map is mutated in place, so the
			// caller's map gains the login keys added below.
			params = new HashMap<String, String>();
		}

		// 处理登陆信息
		if (!params.keySet().contains("userId")) {
			// Caller-supplied userId and verifyCode are kept, and only missing ones are filled
			// from the login model. For example, passing {userId=5} keeps 5 but adds the stored
			// verifyCode.
			params.put("userId", ""
					+ TszApplication.getInstance().getLoginModel().id);
		}
		// verifyUserId, added just below, is written unconditionally and always carries the
		// logged-in id, even when the caller set userId to another value.
		if (!params.keySet().contains("verifyCode")) {
			params.put("verifyCode",
					"" + TszApplication.getInstance().getLoginModel().verifyCode);
		}
		// 添加处理人
		params.put("verifyUserId",
				"" + TszApplication.getInstance().getLoginModel().id);

		// 调试信息
		debug(url, params);
		
		// 添加到请求队列
		JSONObjectRequest request = new JSONObjectRequest(url, params,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						// 判断是否需要重新登陆
						if (isReLogin(json.optInt("errorcode"))) {
							// Relogin codes take this branch, and the listener is not called for
							// them. The server's errorstr travels in msg.obj to become the dialog
							// text.
							reloginHandler.sendMessageDelayed(
									reloginHandler.obtainMessage(200, json.optString("errorstr", "")), 500);
						} else {
							// 提示信息
							if (!json.optBoolean("success", false)) {
								// A response without success=true toasts its errorstr when it is
								// non-empty. The listener is still called afterwards, so callers
								// must check success themselves.
								String errorStr = json.optString("errorstr");
								if (errorStr != null && !"".equals(errorStr)) {
									Toast.makeText(TszApplication.getInstance(), errorStr, Toast.LENGTH_SHORT).show();
								}
							}
							// 回调监听器
							if (listener != null) {
								listener.onResponse(json, requestCode);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// 判断网络链接
						if (isConncetion()) {
							// 服务器连接不上
							ping();
						} else {
							openCollectionDialog();
						}
						// 回调监听器
						if (listener != null) {
							// Errors still reach the listener, with an empty JSONObject, so
							// screens waiting on a request code always get a callback.
							listener.onResponse(new JSONObject(), requestCode);
						}
					}
				});
		// The shared policy allows 10 s per attempt and zero retries. The tag links the request to
		// destroy()'s cancelAll.
		request.setRetryPolicy(RETRY_POLICY);
		request.setTag(context);
		requestQueue.add(request);
	}

	public void uploadRequest(String url, Map<String, String> params,
			List<MultipartJSONObjectRequest.FileModel> files, final int requestCode,
			final OnResponseListener listener) {
		// 空值判断
		if (params == null) {
			params = new HashMap<String, String>();
		}

		// Unlike postRequest, no userId, verifyCode or verifyUserId is added; uploads send only
		// the parameters given. The response and error handling below repeats postRequest's.
		debug(url, params);
		
		// 添加到请求队列
		MultipartJSONObjectRequest request = new MultipartJSONObjectRequest(
				url, params, files, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject json) {
						// 判断是否需要重新登陆
						if (isReLogin(json.optInt("errorcode"))) {
							reloginHandler.sendMessageDelayed(
									reloginHandler.obtainMessage(200, json.optString("errorstr", "")), 500);
						} else {
							// 提示信息
							if (!json.optBoolean("success", false)) {
								String errorStr = json.optString("errorstr");
								if (errorStr != null && !"".equals(errorStr)) {
									Toast.makeText(TszApplication.getInstance(), errorStr, Toast.LENGTH_SHORT).show();
								}
							}
							// 回调监听器
							if (listener != null) {
								listener.onResponse(json, requestCode);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// 判断网络链接
						if (isConncetion()) {
							// 服务器连接不上
							ping();
						} else {
							openCollectionDialog();
						}
						// 回调监听器
						if (listener != null) {
							listener.onResponse(new JSONObject(), requestCode);
						}
					}
				});
		request.setRetryPolicy(RETRY_POLICY);
		request.setTag(context);
		requestQueue.add(request);
	}

	/**
	 * 判断是否要重新登陆
	 * 
	 * @return
	 */
	private boolean isReLogin(int errorCode) {
		// Only these four codes trigger the relogin flow; any other value, including 0 from a
		// missing errorcode, is treated as a normal response.
		switch (errorCode) {
		case 100003:
		case 100004:
		case 100005:
		case 100006:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * 判断当前是否联网
	 * 
	 * @return 如果返回true，说明网络已连接
	 */
	private boolean isConncetion() {
		boolean isConncetion = false;
		ConnectivityManager conManager = (ConnectivityManager) TszApplication
				.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network gives false; otherwise the result is the active network's
		// isAvailable().
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			isConncetion = conManager.getActiveNetworkInfo().isAvailable();
		}
		return isConncetion;
	}

	/**
	 * ping
	 */
	private void ping() {
		if(!isPing) {
			// Only one ping runs at a time. The flag is reset even when exec fails, because the
			// catch falls through.
			isPing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					String address = "www.baidu.com";
					Process process = null;
					try {
						// Runs the system ping binary with 3 packets and a 100 s deadline.
						// waitFor() blocks this worker thread, never the UI, and the exit status
						// is forwarded as the message's what field.
						process = Runtime.getRuntime().exec("ping -c 3 -w 100 " + address);
						connectionExceptionHandler.sendEmptyMessage(process.waitFor());
					} catch (Exception e){
						connectionExceptionHandler.sendEmptyMessage(-1);
					} finally {
						if(process != null) {
							process.destroy();
						}
					}
					isPing = false;
				}
			}).start();
		}
	}
	
	/**
	 * 弹出网络设置对话框
	 */
	private void openCollectionDialog() {
		// Uses the top of the activity stack, not the stored context, so the settings screen opens
		// over whatever is visible. Nothing opens when the stack is empty or the splash screen is
		// on top.
		Context context = TszApplication.getInstance().getActivityStackTop();
		if(context != null && !(context instanceof SplashActivity)) {
			context.startActivity(new Intent(context, OpenConnectionActivity.class));
		}
	}
	
	/**
	 * 调试请求接口
	 * @param url
	 * @param params
	 */
	private void debug(final String url, final Map<String, String> params) {
		if(IS_DEBUG) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Runs on its own thread, so logging never delays sending the request.
					if(url == null || "".equals(url)) {
						Log.i(RequestQueue.class.getSimpleName(), "Incorrect connection, the URL is empty!");
					} else {
						if(params == null || params.size() == 0) {
							Log.i(RequestQueue.class.getSimpleName(), "RequestURL: " + url);
						} else {
							// Builds a query-string form for logging. For url "u" and params
							// {a=1,b=2} the builder holds "u?a=1&b=2&", and the substring drops
							// the trailing '&'.
							StringBuilder sb = new StringBuilder(url);
							sb.append("?");
							Set<String> keys = params.keySet();
							for(String key : keys) {
								sb.append(key);
								sb.append("=");
								sb.append(params.get(key));
								sb.append("&");
							}
							Log.i(RequestQueue.class.getSimpleName(), "RequestURL: " + sb.substring(0, sb.length() - 1));
							// 将请求连接添加到调试链接管理器
							ShowRequestLinkManager.getInstance().post(sb.substring(0, sb.length() - 1));
						}
					}
				}
			}).start();
		}
	}
	
}
