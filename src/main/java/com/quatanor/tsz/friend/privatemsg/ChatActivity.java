/*
 * Runs a one-to-one or group chat screen: it loads message history from the server a page at a
 * time, shows it through ChatListAdapter, and adds messages that the user sends or that arrive by
 * push. History replies rebuild the shared `datas` list from the accumulated pages in `list`
 * followed by `pushList`, so locally sent and pushed messages stay at the bottom after each
 * reload. Scrolling to the top requests the next older page using `startIndex`, and `isScrolling`
 * blocks repeat requests until the reply comes back. While resumed, a push callback turns
 * new-message notifications into a direct fetch instead of a system notification.
 */
package com.quatanor.tsz.friend.privatemsg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.PushConstant;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.util.TextFormat;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;

import extra.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信页面
 */
public class ChatActivity extends BaseActivity {
	public static final String PARAM_PERSONAL_ID_LONG = "persionalId";//聊天对象ID
	public static final String PARAM_PERSONAL_NAME_STRING = "personalName";//聊天对象名称
	public static final String PARAM_GROUPID_INTEGER = "groupId";//组ID
	public static final String PARAM_ISGROUP_INT = "isGroup";//聊天方式：0=单聊，非0=群聊
	public static final int REFRESH_DATA_NAME = 4;//返回刷新名称

	private final static int GET_CHAT_LIST_REQUEST_CODE = 1;// 获取列表请求码
	private final static int GET_USER_INFO_REQUEST_CODE = 2;// 获取用户信息请求码
	private final static int PUSH_NEW_MESSAGE_REQUEST_CODE = 3;// 推送新消息请求码

	/**
	 * Holds the value of `startIndex` that was used for the latest history reply, so the list
	 * position can be restored after an older page is prepended.
	 */
	private long index;// 记录我们角标值
	private boolean isScrolling;// 是否在 滑动
	private boolean isTop;// 是否在顶部
	
	/**
	 * Paging cursor sent with each history request and replaced by the reply's `nextStartIndex`; 0
	 * or -1 means there are no older pages.
	 */
	private long startIndex;//初始下拉刷新的值
	private long personalId;//私信ID
	private String personalName;//私信名称
	private int groupId;//群聊时的群ID
	private int isGroup;//是否是群聊：非0=群聊，0=私信

	private XListView listView;
	private List<PrivateMsgModel> datas;// 装载数据客户端
	/**
	 * Collects every history page received, newest first; reversing it gives chronological order
	 * for `datas`.
	 */
	private List<PrivateMsgModel> list;// 从服务器拿过来的数据
	private BaseAdapter adapter;// 适配器
	private EditText sendEdit;
	private String thumb;//自己的头像
	private View layout;//下拉布局

	private SimpleDateFormat simpleDateFormat;
	private InputMethodManager imm;// 键盘的管理类
	private View contentView;// 界面View
	/**
	 * Messages that were sent here or received by push since the screen opened; they are appended
	 * after the history on every reload so that a reload does not drop them.
	 */
	private ArrayList<PrivateMsgModel> pushList;//推送消息列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(TextFormat.formatNickName("" + personalName));// 设置标题
		contentView = LayoutInflater.from(this).inflate(R.layout.activity_chat, null);
		setContentView(contentView);

		initData();// 初始化数据
		initView();// 初始化View
		initActionBar();// 初始化ActionBar
		getMyInfoFromServer();
		getDataFromServer();

		// 设置拖动监听
		listView.setOnScrollListener(new XListView.OnXScrollListener() {
			@Override
			public void onXScrolling(View view) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Asks for the next older page only when the first row is visible, no request is
				// in flight, and the cursor still points at more history.
				if (firstVisibleItem == 0 && !isScrolling) {
					if (startIndex != 0 && startIndex != -1) {
						isScrolling = true;
						getDataFromServer();
						isTop = true;
					}
				}
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Replaces the push notification callback while this screen is in front; it is cleared in
		// onDestroy.
		XGPushManager.setNotifactionCallback(n->{
			JSONObject json = null;
			try {
				json = new JSONObject(n.getCustomContent());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Any ChatActivity on top of the stack takes over new-message pushes without checking
			// which conversation they belong to; if the custom content fails to parse, nothing is
			// shown.
			if(TszApplication.getInstance().getActivityStackTop() instanceof ChatActivity){
				if(json!=null){
					int notificationType = json.optInt("notificationType",0);
					// 私信类型的推送直接拉取新消息
					if(notificationType == PushConstant.CHAT_TYPE_NEWMESSAGE){
						getDataPushServer();
					}else{
						n.doNotify();
					}
				}
			}else{
				n.doNotify();
			}
		});
	}

	@Override
	protected void onDestroy() {
		XGPushManager.setNotifactionCallback(null);
		super.onDestroy();
	}

	/**
	 * 初始化ActionBar
	 */
	private void initActionBar() {
		ImageView root = new ImageView(this);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		root.setImageResource(R.mipmap.private_msg_03);
		root.setBackgroundResource(R.drawable.lollipop_button_selector);
		root.setClickable(true);

		int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
		root.setPadding(padding, padding, padding, padding);

		getBaseActionBar().addView(root, layoutParams);

		// The action bar button is only visible for group chats, where it opens PersonalActivity
		// and can hand back a new name through onActivityResult.
		if(isGroup == 0) {
			root.setVisibility(View.GONE);
		}

		root.setOnClickListener(v->{
			if(isGroup!=0) {
				startActivityForResult(new Intent(ChatActivity.this, PersonalActivity.class)
						.putExtra("personalId", personalId)
						.putExtra("personalName", personalName)
						.putExtra("groupmaster", true), REFRESH_DATA_NAME);
			}
		});
	}

	@Override
	public void onUserLogin() {
		getMyInfoFromServer();
		getDataFromServer();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		// 得到键盘管理类
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// `datas` is the same list object the adapter renders, so every later change to it must be
		// followed by notifyDataSetChanged.
		datas = new ArrayList<PrivateMsgModel>();
		list = new ArrayList<PrivateMsgModel>();
		adapter = new ChatListAdapter(this, datas);

		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		isScrolling = false;
		isTop = false;
		pushList = new ArrayList<>();
	}

	/**
	 * 初始化View
	 */
	private void initView() {
		listView = (XListView) findViewById(R.id.list_view);
		listView.setPullRefreshEnable(false);
		listView.setPullLoadEnable(false);// 关闭拖动
		listView.setAdapter(adapter);
		layout = View.inflate(this, R.layout.chat_headview, null);
		layout.setVisibility(View.GONE);
		listView.addHeaderView(layout);

		sendEdit = (EditText) findViewById(R.id.send_edit);
		TextView sendView = (TextView) findViewById(R.id.send);
		sendEdit.setOnClickListener(v -> {
			if (sendEdit.getText().toString().equals("")) {
				send(sendView);
			}
		});
		sendEdit.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_SEND) {
				send(v);
				return true;
			}
			return false;
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches at or to the right of and below the input box's top-left corner keep the list
		// pinned to the newest row; touches anywhere else stop auto-scrolling and hide the
		// keyboard.
		float rawX = ev.getRawX();
		float rawY = ev.getRawY();

		int[] location = new int[2];
		sendEdit.getLocationOnScreen(location);
		if (rawX >= location[0] && rawY >= location[1]) {
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			return super.dispatchTouchEvent(ev);
		} else {
			listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(currentFocus.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
			return super.dispatchTouchEvent(ev);
		}
	}
	
	/**
	 * 从服务器获取自己的信息
	 */
	private void getMyInfoFromServer(){
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", TszApplication.getInstance().getLoginModel().id+"");
		params.put("isGroup", isGroup+"");
		// The reply's `data` string becomes `thumb`, the avatar used for messages sent from this
		// screen.
		addRequest(Url.CHAT_PRIVATE_LOGO, params, GET_USER_INFO_REQUEST_CODE);
	}

	/**
	 * 从服务器获取数据
	 */
	private void getDataFromServer() {
		if(TszApplication.getInstance().isLogin()){
			Map<String, String> params = new HashMap<String, String>();
			params.put("acceptId", TszApplication.getInstance().getLoginModel().id);
			params.put("userId", personalId+"");
			params.put("groupId", groupId+"");
			params.put("startIndex", startIndex+"");
			params.put("isGroup", isGroup+"");
			addRequest(Url.PRIVATE_MSG_DETAIL, params, GET_CHAT_LIST_REQUEST_CODE);
		}
	}

	/**
	 * Fetches only messages that arrived by push; the request sends no paging cursor.
	 */
	private void getDataPushServer(){
		if(TszApplication.getInstance().isLogin()){
			Map<String, String> params = new HashMap<String, String>();
			params.put("acceptId", TszApplication.getInstance().getLoginModel().id);
			params.put("userId", personalId+"");
			params.put("groupId", groupId+"");
			params.put("isGroup", isGroup+"");
			addRequest(Url.PUSH_MESSAGE, params, PUSH_NEW_MESSAGE_REQUEST_CODE);
		}
	}

	@Override
	public void onResponse(JSONObject response, int requestCode) {
		switch (requestCode) {
		case GET_CHAT_LIST_REQUEST_CODE:
			// Clears the in-flight guard set in the scroll listener, so the next scroll to the top
			// can request another page.
			isScrolling = false;
			if (response.optBoolean("success", false)) {
				datas.clear();
				JSONObject data = response.optJSONObject("data");
				if (data != null) {
					// 处理数据列表
					JSONArray dataList = data.optJSONArray("dataList");
					if (dataList != null) {
						for (int i = 0; i < dataList.length(); i++) {
							list.add(new PrivateMsgModel(dataList.optJSONObject(i)));
						}
						// Pages are appended to `list` newest first, so walking it backwards puts
						// the oldest message at row 0.
						for(int q = list.size()-1;q>-1;q--){
							datas.add(list.get(q));
						}
					}
					datas.addAll(pushList);
					//进行角标赋值
					index = startIndex;
					//记录下一次初始值
					startIndex = data.optLong("nextStartIndex",0);
					// The extra header view is shown only while older history remains.
					if(startIndex != 0 && startIndex != -1){
						layout.setVisibility(View.VISIBLE);
					}else{
						layout.setVisibility(View.GONE);
					}
				}
				adapter.notifyDataSetChanged();
				// The first load jumps to the last row. After an older page, the position is
				// worked out from the new list size. For example, 40 rows with `index` 20 and 3
				// pushed messages give setSelection(40 - 20 - 3 + 2) = 19.
				if(!isTop){
					listView.setSelection(listView.getCount() - 1);
				}else{
					listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
					listView.setSelection(datas.size() - (int)index - pushList.size() + 2);
					isScrolling = false;
				}
			}
			break;
		case GET_USER_INFO_REQUEST_CODE:
			if (response.optBoolean("success", false)) {
				thumb = response.optString("data");
			}
			break;
		case PUSH_NEW_MESSAGE_REQUEST_CODE:
			if(response.optBoolean("success", false)){
				JSONArray data = response.optJSONArray("data");
				if(data!=null){
					ArrayList<PrivateMsgModel> models = new ArrayList<>();
					for (int i = 0; i < data.length(); i++) {
						models.add(new PrivateMsgModel(data.optJSONObject(i)));
					}
					// Pushed items are added in reverse order of the reply, and also to `pushList`
					// so that a later history reload keeps them.
					for(int q = models.size()-1;q>-1;q--){
						datas.add(models.get(q));
						pushList.add(models.get(q));
					}
					adapter.notifyDataSetChanged();
					listView.setSelection(listView.getCount() - 1);
				}
			}
			break;
		}
	}

	/**
	 * 发送消息
	 */
	public void send(View view) {
		String commentString = sendEdit.getText().toString();
		if (!"".equals(commentString)) {
			// The message is shown at once with `flag` 0 (sending). The request callback then sets
			// 1 on success or -1 on failure, and the adapter redraws the matching status icon.
			final PrivateMsgModel model = new PrivateMsgModel();
			model.type = 1;
			model.flag = 0;// 正在发送
			model.newsContent = commentString;
			model.newsDate = simpleDateFormat.format(new Date(System.currentTimeMillis()));
			// Stays empty if the own-avatar request has not returned yet.
			model.thumb = "";
			if(thumb!=null){
				model.thumb = "" + thumb;
			}
			datas.add(model);
			pushList.add(model);
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);

			Map<String, String> params = new HashMap<String, String>();
			params.put("userId", TszApplication.getInstance().getLoginModel().id);
			params.put("acceptId", personalId+"");
			params.put("groupId", groupId+"");
			params.put("isGroup", isGroup+"");
			params.put("content", commentString+"");

			// Uses request code 0 with its own callback, so the reply does not go through
			// onResponse.
			addRequest(Url.SEND_PRIVATE_MSG, params, 0, (response, requestCode) -> {
				if (response.optBoolean("success", false)) {
					model.flag = 1;
				} else {
					model.flag = -1;
				}
				adapter.notifyDataSetChanged();
			});
		}
		// The input is cleared even when nothing was sent.
		sendEdit.setText("");
	}

	@Override
	public boolean checkIntent(Intent intent) {
		// Only starts the login screen; the extras are still read and validated below.
		if(!TszApplication.getInstance().isLogin()){
			startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
		}
		personalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0);
		personalName = intent.getStringExtra(PARAM_PERSONAL_NAME_STRING);
		groupId = intent.getIntExtra(PARAM_GROUPID_INTEGER, 0);
		isGroup = intent.getIntExtra(PARAM_ISGROUP_INT, 0);
		// A missing or zero id, or a missing or empty name, makes the check fail.
		if (personalId == 0 || personalName == null || "".equals(personalName)) {
			return false;
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			// Switches on the result code, not the request code; a matching result replaces the
			// stored name and the title.
			case REFRESH_DATA_NAME:
				personalName = data.getStringExtra("personalName");
				setTitle(TextFormat.formatNickName(""+personalName));
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
