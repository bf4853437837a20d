/*
 * Runs a one-to-one chat screen: it loads message history page by page from the server and shows
 * it in a list. It also sends text, photos, red packets, transfers, rewards and likes to the other
 * party. Extras read in checkIntent set the peer, the group and the mode flags, and these choose
 * the endpoints, the ids sent and which controls are visible. Replies to requests sent with a
 * request code constant are handled in onResponse. History reloads follow one pattern: set
 * startIndex to 0, clear the lists, then call getDataFromServer. The displayed list datas is
 * rebuilt on each history reply from list (fetched rows) plus pushList (messages added locally
 * since the last full reload).
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.home.redpacket.send.privatemsgredpacket.PrivatemsgRedpacketActivity;
import com.quatanor.tsz.home.redpacket.template.GroupRedPacketTemplateActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.PrivateMsgModel;
import com.quatanor.tsz.my.wallet.BalanceRechargeActivity;
import com.quatanor.tsz.personal.PersonalActivity;
import com.quatanor.tsz.redpacketgroup.my.PreviewImageActivity;
import com.quatanor.tsz.util.TextFormat;
import com.tencent.android.tpush.XGNotifaction;
import com.tencent.android.tpush.XGPushManager;
import com.tencent.android.tpush.XGPushNotifactionCallback;

import extra.view.xlistview.XListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Codes passed to addRequest, each matched by a branch of onResponse.
	 */
	private static final int GET_CHAT_LIST_REQUEST_CODE = 0x1;
	private static final int GET_USER_INFO_REQUEST_CODE = 0x2;
	private static final int PUSH_NEW_MESSAGE_REQUEST_CODE = 0x3;
	private static final int GET_PRIVATE_MSG_LIST_TEMPLATE = 0x4;

	private static final int GET_OTHER_INFO_REQUEST_CODE = 0x5;
	private static final int GET_RED_PACKET_TYPE_LIST_REQUEST_CODE = 0x6;
	private static final int SEND_REWARD_RED_REQUEST_CODE = 0x8;
	private static final int USER_LIKE_WAITER_REQUEST_CODE = 0x9;
	/**
	 * These two are activity request codes, handled in onActivityResult rather than onResponse.
	 */
	private static final int SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE = 0x1002;
	private static final int START_CAMERA_ACTIVITY_REQUEST_CODE = 0x1003;

	/**
	 * Result code that onActivityResult checks to take a new personalName from the returned intent
	 * and retitle the screen; it is also the request code used when opening PersonalActivity.
	 */
	public static final int REFRESH_DATA_NAME = 4;

	private NewChatListAdapter adapter;

	/**
	 * Together with the transfer-success action, this action triggers the full history reload in
	 * registerReceiver's receiver.
	 */
	public static final String ACTION_SEND_PRIVATE_MSG_RED_PACKET_SUCCESS = "com.quatanor.tsz.Send_Private_MSG_Red_Packet_success";
	/**
	 * Extra keys read by checkIntent. The id is read with getLongExtra, so a sender that puts an
	 * int there gets 0 and checkIntent returns false.
	 */
	public static final String PARAM_PERSONAL_ID_LONG = "persionalId";
	public static final String PARAM_PERSONAL_NAME_STRING = "personalName";
	public static final String PARAM_ISGROUP_INT = "isGroup";
	public static final String PARAM_GROUPID_INTEGER = "groupId";
	public static final String PARAM_PERSONAL_THUMB_STRING = "userThumb";
	public static final String PARAM_PERSONAL_IS_WAITER_INT = "isWaiter";
	public static final String PARAM_IN_DOOR_INTEGER = "door";
	public static final String PARAM_IS_WAITER_CHAT_BOOLEAN = "isWaiterChat";
	public static final String PARAM_WAITER_ID_LONG = "waiterId";
    /**
     * Receivers of this action refresh the user info and reload history from the first page,
     * without clearing pushList.
     */
    public static final String ACTION_UPDATA_RED_STATUS = "com.quatanor.tsz.aciton_updatePrivateMsgRedStatus";
	private XListView listView;
	private EditText sendEdit;
	private InputMethodManager imm;
	private View extraBar;

	/**
	 * datas is the list passed to the adapter and is rebuilt on each history reply. list
	 * accumulates every fetched history row across pages since the last reset.
	 */
	private List<PrivateMsgModel> datas;
	private List <PrivateMsgModel> list;
	private ChatRecordDBHelper chatRecordDBHelper;
	private BroadcastReceiver broadcastReceiver;

	private long personalId;
	private String personalName;
	private int isGroup;
	private int groupId;
	private ImageView addView;
	private SimpleDateFormat simpleDateFormat;
	private AnimationSet viewShowAnimation;
	private String tempImagePath;
	private BroadcastReceiver updatePrivateRedReceiveStatus;
	private View contentView;
	private View layout;
	/**
	 * Count returned by the template list reply.
	 */
	private int templateCount;
	private int door;
	private String userThumb;
	private int isWaiter;
	private boolean isWaiterChat;
	private long waiterId;

	private ImageView exceptionalView;
	private LollipopDialog rechargeDialog;
	private TextView cancelView;
	private TextView dialogExcepView;
	/**
	 * Paging cursor sent to the server. 0 asks for the first page, and each reply's nextStartIndex
	 * replaces it; 0 or -1 after a reply means there is no older page, which turns off the
	 * top-of-list load.
	 */
	private int pageIndex;
	private int startIndex;
	/**
	 * startIndex as it was before the latest history reply, used to keep the scroll position after
	 * an older page is added on top.
	 */
	private long index;
	/**
	 * isScrolling blocks repeat page loads while the first row stays visible. isTop marks the
	 * pending reply as an older page, so onResponse restores the position instead of jumping to
	 * the bottom; both are reset in that branch.
	 */
	private boolean isScrolling;
	private boolean isTop;
	private TextView appreciatesView;
	private ImageView thumbUpView;
	/**
	 * Both are taken from the last element of the red packet type list reply. A templateNum above
	 * zero routes the red packet button to the template picker.
	 */
	private int templateNum;
	private int type;
	/**
	 * Messages appended to datas after the server history (local text and image sends). They are
	 * appended again after each rebuild so a page load doesn't drop them, and are cleared only on
	 * full reloads.
	 */
	private ArrayList<PrivateMsgModel> pushList;
	private double accountBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera output file, so a capture that outlives this activity instance can
		// still be found in onActivityResult.
		if (savedInstanceState != null && savedInstanceState.getString("cameraTempPhoto") != null)
			cameraTempPhoto = new File(savedInstanceState.getString("cameraTempPhoto"));
		setTitle(TextFormat.formatNickName(personalName + ""));

		contentView = LayoutInflater.from(this).inflate(R.layout.activity_chat, null);
		setContentView(contentView);

		// startIndex must be 0 before the template and history requests below, since both send it.
		startIndex = 0;
		// initData must run before initView, because initView hands the adapter to the list view.
		initData();
		initView();
		initActionBar();
		getMyInfoFromServer();
		getPrivateMsgTemplateList();
		getDataFromServer();
		registerReceiver();
		// Template type 5 matches the templateType sent by getPrivateMsgTemplateList.
		getRedListTypeFromServer(5);

		listView.setOnScrollListener(new XListView.OnXScrollListener() {
			@Override
			public void onXScrolling(View view) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Loads an older page only when the first row shows, no page load is pending and
				// the last reply reported more pages (startIndex neither 0 nor -1).
				if (firstVisibleItem == 0 && !isScrolling && startIndex != 0 && startIndex != -1) {
					isScrolling = true;
					getDataFromServer();
					isTop = true;
				}
			}
		});

        updatePrivateRedReceiveStatus = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
               // Only list is cleared here. datas is rebuilt by the reply, while pushList is kept
               // and appended again.
               getMyInfoFromServer();
                startIndex = 0;
                list.clear();
                getDataFromServer();
            }
        };

        registerReceiver(updatePrivateRedReceiveStatus,new IntentFilter(ACTION_UPDATA_RED_STATUS));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen on top owns the app's push callback again, after another chat replaced it.
        XGPushManager.setNotifactionCallback(new XGPushNotifactionCallback() {
            @Override
            public void handleNotify(XGNotifaction xGNotifaction) {
                // Custom content that fails to parse leaves object null; if a chat screen is on
                // top, no notification is then shown.
                JSONObject object = null;
                try {
                    object = new JSONObject(xGNotifaction.getCustomContent());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any ChatActivity on top counts, not only one for this sender. Type 10 there
                // reloads history silently instead of posting, and any other type is posted as
                // usual.
                if(TszApplication.getInstance().getActivityStackTop() instanceof ChatActivity){
                    if(object != null){
                        if (object.optInt("notificationType", 0) == 10) {
                            startIndex = 0;
                            datas.clear();
                            pushList.clear();
                            list.clear();
                            getDataFromServer();
                        }else{
                            xGNotifaction.doNotify();
                        }
                    }
                }else{
                    xGNotifaction.doNotify();
                }
            }
        });
	}


	private void initActionBar() {
		// Adds a right-aligned icon to the base action bar that opens the member profile for group
		// chats. The name returned from that screen is applied in onActivityResult through
		// REFRESH_DATA_NAME.
		ImageView imageView = new ImageView(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		imageView.setImageResource(R.mipmap.private_msg_03);
		imageView.setBackgroundResource(R.drawable.lollipop_button_selector);
		imageView.setClickable(true);
		int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
		imageView.setPadding(padding, padding, padding, padding);
		getBaseActionBar().addView(imageView, params);
		if (isGroup==0) {//非群聊天
			imageView.setVisibility(View.GONE);
		}

		imageView.setOnClickListener((View v) -> {
		    if (isGroup != 0) {
		    	startActivityForResult(new Intent(this, PersonalActivity.class)
				        .putExtra("personalId", personalId)
				        .putExtra("personalName", personalName)
				        .putExtra("groupId", groupId)
				        .putExtra("groupmaster", true), REFRESH_DATA_NAME);
		    }
		});
	}

	@Override
	protected void onBackButtonClicked(View v) {
		// Notifies receivers listening for these actions before closing. Each string must match a
		// receiver's filter exactly, including the leading spaces of the second one.
		sendBroadcast(new Intent( "com.quatanor.tsz.action.send/PrivateRedSuccess"));
		sendBroadcast(new Intent( "  com.quatanor.tsz.action.send/PrivateRedSuccess"));
		sendBroadcast(new Intent( "com.quatanor.tsz.action/sharePrivatePacketSuccess"));
		sendBroadcast(new Intent( "com.quatanor.tsz.action.sharePrivateRedSuccess"));

		finish();
	}

	@Override
	public void onUserLogin() {
		// getDataFromServer sends nothing while logged out, so after a login both the info and the
		// history are requested again here.
		getMyInfoFromServer();
		getDataFromServer();
	}

	@SuppressLint("SimpleDateFormat")
	private void initData() {
		pageIndex=0;
		chatRecordDBHelper = new ChatRecordDBHelper(this, TszApplication.getInstance().getLoginModel().id);
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		datas = new ArrayList<PrivateMsgModel>();
		list=new ArrayList<PrivateMsgModel>();

		// datas is passed to the adapter once and is only ever changed in place, each change
		// followed by notifyDataSetChanged.
		adapter = new NewChatListAdapter(this, datas, personalName, groupId, userThumb, isWaiterChat);
		// Formats the timestamps of locally sent messages.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		isScrolling = false;
		isTop=false;
		pushList=new ArrayList<PrivateMsgModel>();

		// Shared show animation: it scales from 80% to full size around the view's centre while
		// fading in, over 100 ms, and plays when the send and add buttons swap.
		viewShowAnimation = new AnimationSet(false);
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1f, 0.8f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		viewShowAnimation.addAnimation(scaleAnimation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
		viewShowAnimation.addAnimation(alphaAnimation);
		viewShowAnimation.setDuration(100);

	}

	private void initView() {
		listView = (XListView) findViewById(R.id.list_view);
		// Pull-to-refresh and load-more are off, because older pages load from onScroll instead.
		// The header view added below only shows while more pages exist.
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(adapter);
		layout = View.inflate(this, R.layout.chat_headview, null);
		layout.setVisibility(View.GONE);
		listView.addHeaderView(layout);
		sendEdit = (EditText) findViewById(R.id.send_edit);
		sendEdit.clearFocus();

		final TextView sendView = (TextView) findViewById(R.id.send);
		addView = (ImageView) findViewById(R.id.add);
		extraBar = findViewById(R.id.extra_bar);
		if (isGroup != 0) {
			addView.setVisibility(View.VISIBLE);
		} else {
			addView.setVisibility(View.VISIBLE);
		}
		// INVISIBLE keeps the send button's space in the layout while the add button shows.
		sendView.setVisibility(View.INVISIBLE);

		// Any focus change, gained or lost, closes the extra bar.
		sendEdit.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            extraBar.setVisibility(View.GONE);
        });

		sendEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Swaps the buttons once when the trimmed text becomes non-empty or empty, so
				// whitespace-only text counts as empty. The visibility checks stop the animation
				// replaying on every keystroke.
				if (s.toString().trim().length() != 0) {
					if (addView.getVisibility() == View.VISIBLE) {
						addView.setVisibility(View.GONE);
						sendView.startAnimation(viewShowAnimation);
						sendView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sendView.getVisibility() == View.VISIBLE) {
						sendView.setVisibility(View.INVISIBLE);
						addView.startAnimation(viewShowAnimation);
						addView.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		addView.setOnClickListener((View v) -> {
            // Clears focus and hides the keyboard, then toggles the extra bar.
            sendEdit.clearFocus();
            imm.hideSoftInputFromWindow(sendEdit.getApplicationWindowToken(), 0);
            if (extraBar.getVisibility() == View.GONE) {
                extraBar.setVisibility(View.VISIBLE);
            } else {
                extraBar.setVisibility(View.GONE);
            }
        });

		findViewById(R.id.send_red_packet_private).setOnClickListener((View v) -> {
            // templateNum comes from the red packet type list reply. Until that reply arrives it
            // is 0, so the direct red packet screen opens.
            if(templateNum > 0){
            	startActivity(new Intent(this,GroupRedPacketTemplateActivity.class)
				 .putExtra("templateType",GroupRedPacketTemplateActivity.TemplateType.TYPE_PRIVATE_MSG_RED_PACKET)
				 .putExtra("groupId", groupId)
				 .putExtra("personalId", personalId)
				 .putExtra("groupLogo", userThumb)
				 .putExtra("personalName", personalName)
				 .putExtra("door", door));
            }else{
		         Intent intent = new Intent(this, PrivatemsgRedpacketActivity.class);
		            intent.putExtra("personalId", personalId);
		            intent.putExtra("personalName", personalName);
		            intent.putExtra("groupLogo", userThumb);
		            intent.putExtra("door", door);
		            intent.putExtra("groupId", groupId);
		            startActivity(intent);
            }
        });

		sendView.setOnClickListener((View v) -> {

		    if (!sendEdit.getText().toString().equals("")) {
		        send(sendView);
		    }
		});

		// The IME send action calls send even on empty text; send itself ignores empty content but
		// still clears the field.
		sendEdit.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                send(v);
                handled = true;
            }
            return handled;
        });

		findViewById(R.id.picture).setOnClickListener(this);
		findViewById(R.id.camera).setOnClickListener(this);
		findViewById(R.id.transfer_accounts).setOnClickListener(this);

		exceptionalView = (ImageView) findViewById(R.id.exceptional);
		exceptionalView.setOnClickListener(this);

		thumbUpView = (ImageView) findViewById(R.id.thumb_up);
		thumbUpView.setOnClickListener(this);

		appreciatesView = (TextView) findViewById(R.id.add_one);

		// Reward and like show only when the peer is a waiter and isGroup is not 1.
		if (isWaiter == 0 || isGroup == 1) {
			exceptionalView.setVisibility(View.GONE);
			thumbUpView.setVisibility(View.GONE);
		} else {
			exceptionalView.setVisibility(View.VISIBLE);
			thumbUpView.setVisibility(View.VISIBLE);
		}
		// In a waiter chat the input bar is hidden, and history comes from the waiter detail
		// endpoint.
		if (isWaiterChat) {
			findViewById(R.id.input_bar).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches at or right of and below the input field's top-left corner keep transcript
		// scrolling on. Any other touch stops auto-scroll, hides the keyboard and closes the extra
		// bar. The event is passed on in both cases.
		float rawX = ev.getRawX();
		float rawY = ev.getRawY();

		int[] location = new int[2];
		sendEdit.getLocationOnScreen(location);
		if (rawX >= location[0] && rawY >= location[1]) {
			listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
			return super.dispatchTouchEvent(ev);
		} else {
			listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_DISABLED);
			// The decor view always has the window token, focused view or not.
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			extraBar.setVisibility(View.GONE);
			return super.dispatchTouchEvent(ev);
		}
	}

    private void getPrivateMsgTemplateList() {
        // Asks for the first 20 templates of type 5, since startIndex is still 0 when onCreate
        // calls this. Only the returned count is kept.
        Map<String, String> params = new HashMap<>();
        params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
        params.put("templateType", "5");
        params.put("startIndex", startIndex + "");
        params.put("pageSize", "20");
        addRequest(Url.GET_TEMPLATE_LIST, params, GET_PRIVATE_MSG_LIST_TEMPLATE);
    }

	private void getRedListTypeFromServer(int templateType) {
		// Sent only when logged in; the reply sets templateNum and type.
		if (TszApplication.getInstance().isLogin()) {
			HashMap<String, String> params = new HashMap<>();
			params.put("userId", TszApplication.getInstance().getLoginModel().id);
			params.put("templateType", templateType + "");
			addRequest(Url.GET_RED_PACKET_TYPE_LIST, params, GET_RED_PACKET_TYPE_LIST_REQUEST_CODE);
		}
	}

	private void getMyInfoFromServer() {
		Map<String, String> params = new HashMap<>();
		// In a waiter chat the info is fetched for waiterId, otherwise for the logged-in user. The
		// returned logoPic becomes the adapter's thumb.
		if (isWaiterChat) {
			params.put("userId", waiterId + "");
		} else {
			params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
		}
		params.put("groupId", groupId + "");
		addRequest(Url.CHAT_PRIVATE_LOGO, params, GET_USER_INFO_REQUEST_CODE, this);
	}

    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            // Normal chats page through the private message endpoint, with the logged-in user as
            // acceptId and the peer as userId. Waiter chats use the waiter detail endpoint, with
            // the waiter as memberId and the peer as acceptId.
            if (!isWaiterChat) {
                Map<String, String> params = new HashMap<>();
                params.put("acceptId", TszApplication.getInstance().getLoginModel().id);
                params.put("userId", personalId + "");
                params.put("groupId", groupId + "");
                params.put("startIndex", startIndex + "");
                params.put("isGroup", isGroup + "");
                addRequest(Url.GET_RED_PACKET_GROUP_PRIVATE_MSG_INFO, params, GET_CHAT_LIST_REQUEST_CODE, this);
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("groupId", groupId + "");
                params.put("memberId", waiterId + "");
                params.put("acceptId", personalId + "");
                params.put("startIndex", startIndex + "");
                addRequest(Url.GET_WAITER_PRIVATE_DETAIL, params, GET_CHAT_LIST_REQUEST_CODE, this);
            }
        }
	}

	@Override
	public void onResponse(JSONObject json, int requestCode) {
		switch (requestCode) {
		case GET_PRIVATE_MSG_LIST_TEMPLATE: {
			if (json.optBoolean("success")) {
				templateCount = json.optInt("count");
			}
		}
		break;
		
		case GET_RED_PACKET_TYPE_LIST_REQUEST_CODE: {
			if (json.optBoolean("success")) {
				JSONArray data = json.optJSONArray("data");
				// Each element overwrites templateNum and type, so only the last one counts. An
				// empty array leaves the previous values.
				for (int i = 0; i < data.length(); i++) {
					JSONObject jsonObject = data.optJSONObject(i);
					templateNum = jsonObject.optInt("templateNum");
					type = jsonObject.optInt("type");
				}
			}
		}
		break;

		case GET_USER_INFO_REQUEST_CODE: {
			if (json.optBoolean("success", false)) {
				String thumb = json.optJSONObject("data").optString("logoPic");
				adapter.setThumb(thumb);
				adapter.notifyDataSetChanged();
			}
		}
		break;

		case GET_CHAT_LIST_REQUEST_CODE: {
			if (json.optBoolean("success", false)) {
				// datas is cleared only on success, so a failed reply leaves the current rows on
				// screen.
				datas.clear();
				JSONObject data = json.optJSONObject("data");
				if (data != null) {
					JSONArray dataList = data.optJSONArray("dataList");
					if (dataList != null) {
					    // Rows are appended to list, and datas is rebuilt as list reversed, so a
					    // later page ends up above earlier ones. Example: pages [a,b] then [c,d]
					    // give list [a,b,c,d] and datas [d,c,b,a].
					    for (int i = 0; i < dataList.length(); i++) {
                            list.add(new PrivateMsgModel(dataList.optJSONObject(i)));
                        }
                        for(int i = list.size() - 1; i > -1; i--){
                            datas.add(list.get(i));
                        }
					}
					// Locally added messages stay at the bottom after every rebuild.
					datas.addAll(pushList);
					// index keeps the cursor this page was requested with before nextStartIndex
					// replaces it. A missing field reads as 0, which ends paging.
					index = startIndex;
					startIndex = data.optInt("nextStartIndex", 0);
					if (startIndex == 0 || startIndex == -1) {
						layout.setVisibility(View.GONE);
					}else{
						layout.setVisibility(View.VISIBLE);
					}
				}
				adapter.notifyDataSetChanged();
				// A first load or a reload jumps to the last row. After an older page, the
				// selection is datas.size() - index - pushList.size() + 2; with index 20, 40 rows
				// and 1 pushed message, that is 40 - 20 - 1 + 2 = 21.
				if (!isTop) {
					listView.setSelection(listView.getCount() - 1);
				} else {
					// Transcript mode is turned off first, so the data change doesn't auto-scroll
					// the list to the bottom.
					listView.setTranscriptMode(XListView.TRANSCRIPT_MODE_DISABLED);
					listView.setSelection(datas.size() - (int)index - pushList.size() + 2);
					isTop = false;
					// Clearing both flags re-enables the onScroll page load.
					isScrolling = false;
				}

			}
		}
		break;

		case PUSH_NEW_MESSAGE_REQUEST_CODE: {
			if (json.optBoolean("success", false)) {
				JSONArray data = json.optJSONArray("data");
				if (data != null) {
                    ArrayList<PrivateMsgModel> models = new ArrayList<>();
                    for(int i = 0; i < data.length(); i++){
                        models.add(new PrivateMsgModel(data.optJSONObject(i)));
                    }
                    for(int i = models.size() - 1; i > -1; i--){
                        datas.add(models.get(i));
                        pushList.add(models.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(listView.getCount() - 1);
				}
			}
		}
		break;

		case SEND_REWARD_RED_REQUEST_CODE: {
			if (json.optBoolean("success", false)) {
				JSONObject data = json.optJSONObject("data");
				// Code 1 shows the recharge dialog. Any other code reloads history from the first
				// page with all three lists cleared.
				if (data.optInt("code") == 1) {

					LayoutInflater inflater = LayoutInflater.from(this);
					RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.chat_dialog_recharge_layout, null);
					Dialog dialog = new AlertDialog.Builder(this).create();
					dialog.show();
					WindowManager windowManager = getWindowManager();
					Display display = windowManager.getDefaultDisplay();
					WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
					// The dialog is shown first and then sized to 80% of the display width. Its
					// window content is replaced by the inflated recharge layout.
					lp.width = (int) (display.getWidth() * 0.8);
					dialog.getWindow().setAttributes(lp);
					dialog.getWindow().setContentView(dialogLayout);

					cancelView = (TextView) dialogLayout.findViewById(R.id.cancel);
					cancelView.setOnClickListener((View v) -> {
                        dialog.dismiss();
                    });
					dialogExcepView = (TextView) dialogLayout.findViewById(R.id.go_to_recharge);
					dialogExcepView.setOnClickListener((View v) -> {
                        dialog.dismiss();
                        startActivity(new Intent(this, BalanceRechargeActivity.class));
                    });

				} else {
					startIndex = 0;
					pushList.clear();
					list.clear();
					datas.clear();
					getDataFromServer();
				}
			}
		}
		break;

		case USER_LIKE_WAITER_REQUEST_CODE: {
			if (json.optBoolean("success", false)) {
				JSONObject data = json.optJSONObject("data");
				int code = data.optInt("code");
				String msg = data.optString("msg");

				// A non-empty msg is shown in a dialog and nothing else happens. An empty msg
				// reloads history and plays a one-second fade and scale on the appreciates label.
				if (!"".equals(msg)) {
					initThumbUpDialog(msg);
				} else {
					startIndex = 0;
					list.clear();
					getDataFromServer();
					appreciatesView.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0, 1);
					ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(1000);
					animation.setDuration(1000);
					scaleAnimation.setFillAfter(false);
					animation.setFillAfter(false);
					appreciatesView.startAnimation(animation);
					appreciatesView.startAnimation(scaleAnimation);
					animation.startNow();
					scaleAnimation.startNow();

					// Either animation ending hides the label again, because fillAfter is false
					// and the label was made visible above.
					scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							appreciatesView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});

					animation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							appreciatesView.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}
					});
				}
			}
		}
		break;

		default: {

		}
		break;

		}
	}


	public void send(View view) {
		// Adds the message at once with flag 0, and the reply callback sets flag to 1 on success
		// or -1 on failure and redraws. The model is also put in pushList, so history rebuilds
		// keep it.
		final String content = sendEdit.getText().toString();
		if (!"".equals(content)) {
			final PrivateMsgModel model = new PrivateMsgModel();
			model.type=1;
			model.flag=0;
			model.newsContent=content;
			model.newsDate=simpleDateFormat.format(new Date(System.currentTimeMillis()));
			model.thumb="";
			datas.add(model);
			pushList.add(model);
			adapter.notifyDataSetChanged();
			listView.setSelection(listView.getCount() - 1);

			Map<String, String> params = new HashMap<>();
			params.put("userId", TszApplication.getInstance().getLoginModel().id);
			params.put("acceptId", personalId + "");
			params.put("groupId", groupId + "");
			params.put("isGroup", isGroup + "");
			params.put("type", "0");
			params.put("content", content + "");
			addRequest(Url.SEND_PRIVATE_MSG, params, 0, (JSONObject json, int requestCode) -> {
                if (json.optBoolean("success", false)) {
                    model.flag = 1;

                } else {
                    model.flag = -1;
                }
                adapter.notifyDataSetChanged();
            });
		}
		// The input is cleared in every case, including when content was empty.
		sendEdit.setText("");
	}



	private void sendImg(final String content) {
		// Follows the same flow as send, for an image whose content is the uploaded URL. msgType
		// is 4 locally and type is 4 on the server.
		final PrivateMsgModel model = new PrivateMsgModel();
		model.type=1;
		model.flag=0;
		model.newsContent= content;
		model.newsDate=simpleDateFormat.format(new Date(System.currentTimeMillis()));
		model.thumb="";
		model.msgType = 4;
		datas.add(model);
		pushList.add(model);
		adapter.notifyDataSetChanged();
		listView.setSelection(listView.getCount() - 1);

		Map<String, String> params = new HashMap<>();
		params.put("userId", TszApplication.getInstance().getLoginModel().id);
		params.put("acceptId", personalId + "");
		params.put("groupId", groupId + "");
		params.put("isGroup", isGroup + "");
		params.put("type", "4");
		params.put("content", content);

		addRequest(Url.SEND_PRIVATE_MSG, params, 0, (JSONObject json, int requestCode) -> {
            if (json.optBoolean("success", false)) {
                model.flag = 1;

            } else {
                model.flag = -1;
            }
            adapter.notifyDataSetChanged();
        });
	}

	@Override
	public boolean checkIntent(Intent intent) {
		// Logged-out users are sent to login, but the extras are still read. Returns false when
		// the peer id is 0 or the name is null or empty.
		if (!TszApplication.getInstance().isLogin()) {
			startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
		}

		this.personalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0);
		this.personalName = intent.getStringExtra(PARAM_PERSONAL_NAME_STRING);
		this.groupId = intent.getIntExtra(PARAM_GROUPID_INTEGER, 0);
		this.isGroup = intent.getIntExtra(PARAM_ISGROUP_INT, 0);
		this.userThumb = intent.getStringExtra(PARAM_PERSONAL_THUMB_STRING);
		this.isWaiter = intent.getIntExtra(PARAM_PERSONAL_IS_WAITER_INT, 0);
		this.isWaiterChat = intent.getBooleanExtra(PARAM_IS_WAITER_CHAT_BOOLEAN, false);
		this.waiterId = intent.getLongExtra(PARAM_WAITER_ID_LONG, 0);
		this.door = intent.getIntExtra(PARAM_IN_DOOR_INTEGER,0);
		if (personalId == 0 || personalName == null || "".equals(personalName)) {
			return false;
		}
		return true;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Matched on resultCode, so any returning screen that sets result 4 must return an intent
		// carrying personalName.
		switch (resultCode) {
			case REFRESH_DATA_NAME:
				personalName = data.getStringExtra("personalName");
				setTitle(TextFormat.formatNickName(personalName + ""));
				break;
		}


		switch (requestCode) {
		case SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE: {
			// A null intent gives an empty path, and nothing is sent.
			String photo = data == null ? "" : data.getStringExtra("resultPicPath");
			if (!"".equals(photo)) {
				tempImagePath = photo;
				sendImageMsg();
			}
		}
		break;
		case START_CAMERA_ACTIVITY_REQUEST_CODE: {
			// The result code isn't read; whether the output file exists decides if a photo is
			// sent.
			if (cameraTempPhoto.exists()) {
				// Re-encodes the capture as JPEG at quality 30, deletes the original, and writes
				// the bytes to a new timestamped file in the external cache. That new file is then
				// uploaded.
				Bitmap bitmap = BitmapFactory.decodeFile(cameraTempPhoto.getAbsolutePath());
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
				try {
					byte[] bytes = stream.toByteArray();
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					bitmap.recycle();
					cameraTempPhoto.delete();
					cameraTempPhoto = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
					FileOutputStream fos = new FileOutputStream(cameraTempPhoto);
					try {
						fos.write(bytes);
						fos.flush();
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// On a write error the break leaves the switch, so nothing is sent.
					break;
				}
				String photoPath = cameraTempPhoto.getAbsolutePath();
				if (!"".equals(photoPath)) {
					tempImagePath = photoPath;
					sendImageMsg();
				}
			}
		}
		break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void registerReceiver() {
		// A red-packet-sent or transfer-success broadcast closes the extra bar, refreshes user
		// info and reloads history from the first page with all three lists cleared.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SEND_PRIVATE_MSG_RED_PACKET_SUCCESS);
		intentFilter.addAction("com.quatanor.tsz.action.ActionTransferMonetySuccess");
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				extraBar.setVisibility(View.GONE);
				getMyInfoFromServer();
				startIndex = 0;
                list.clear();
                datas.clear();
				pushList.clear();
                getDataFromServer();
			}
		};
        registerReceiver(broadcastReceiver, intentFilter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the pending camera file path; onCreate rebuilds cameraTempPhoto from it.
		super.onSaveInstanceState(outState);
		if (cameraTempPhoto != null)
			outState.putString("cameraTempPhoto", cameraTempPhoto.getAbsolutePath());
	}

	@Override
	protected void onDestroy() {
		// Both receivers registered in onCreate are removed and the push callback is cleared. A
		// chat screen below that resumes sets its own callback again in onResume.
		unregisterReceiver(broadcastReceiver);
        unregisterReceiver(updatePrivateRedReceiveStatus);
		XGPushManager.setNotifactionCallback(null);
		super.onDestroy();
	}

	/**
	 * Output file for the pending camera capture. It is set when the camera is launched, replaced
	 * by the compressed copy, and kept across recreation through the saved state.
	 */
	private File cameraTempPhoto;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.picture: {
			startActivityForResult(new Intent(this, PreviewImageActivity.class), SELECT_PHOTO_FROM_GALLERY_REQUEST_CODE);
		}
		break;
		case R.id.camera: {
			// A new timestamped file in the external cache is passed as EXTRA_OUTPUT, so the
			// camera writes the full image there instead of returning data.
			cameraTempPhoto = new File(getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
			startActivityForResult(
					new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra("return-data", false).putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(cameraTempPhoto)), START_CAMERA_ACTIVITY_REQUEST_CODE);
		}
		break;
		case R.id.transfer_accounts: {
			// When the transfer-success action is broadcast, the receiver from registerReceiver
			// reloads this chat.
			startActivity(new Intent(this, TransferMoneyActivity.class).putExtra("acceptId", personalId)
					.putExtra("groupId", groupId)
					.putExtra("acceptThumb", userThumb)
					.putExtra("acceptNickName", personalName)
					.putExtra("transferType", 0).putExtra("isGroup", isGroup));
		}
		break;
		case R.id.exceptional: {
			initExceptionalDialog();
		}
		break;
		case R.id.thumb_up: {
			if (TszApplication.getInstance().isLogin()) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The peer's id is sent as userId. The reply's msg decides between the dialog and
				// the like animation.
				params.put("userId", personalId + "");
				params.put("groupId", groupId + "");
				addRequest(Url.USER_PRIVATE_LIKE_WAITER, params, USER_LIKE_WAITER_REQUEST_CODE);
			}
		}
		break;
		}
	}

	private void initThumbUpDialog(String msg) {
		// Shows msg in a dialog sized to 80% of the display width, dismissed by its i_know button.
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.chat_appreciates_enough_layout, null);
		final TextView hintView = (TextView) dialogLayout.findViewById(R.id.hint);
		hintView.setText(msg);
		Dialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = (int) (display.getWidth() * 0.8);
		dialog.getWindow().setAttributes(lp);
		dialog.getWindow().setContentView(dialogLayout);
		dialogLayout.findViewById(R.id.i_know).setOnClickListener((View v) -> {
            dialog.dismiss();
        });
	}

	private void initExceptionalDialog() {
		// The text typed into text_hint becomes the content of the reward red packet request.
		// cancelView and dialogExcepView are shared fields, reassigned for each dialog shown.
		View dialogLayout = LayoutInflater.from(this).inflate(R.layout.chat_dialog_layout, null);
		final EditText textHintEdit = (EditText) dialogLayout.findViewById(R.id.text_hint);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.setView(dialogLayout).create();
		dialog.show();
		cancelView = (TextView) dialogLayout.findViewById(R.id.cancel);
		cancelView.setOnClickListener((View v) -> {
            dialog.dismiss();
        });
		dialogExcepView = (TextView) dialogLayout.findViewById(R.id.exceptional);
		dialogExcepView.setOnClickListener((View v) -> {
            dialog.dismiss();
            sendRewardRedFromServer(textHintEdit.getText().toString());
        });
	}

	private void sendRewardRedFromServer(String content) {
		// Sent only when logged in; a reply with code 1 opens the recharge dialog in onResponse.
		if (TszApplication.getInstance().isLogin()) {
			HashMap<String, String> params = new HashMap<>();
			params.put("acceptId", personalId + "");
			params.put("groupId", groupId + "");
			params.put("userId", TszApplication.getInstance().getLoginModel().id);
			params.put("content", content);
			params.put("isGroup", isGroup + "");
			addRequest(Url.SEND_REWARD_RED, params, SEND_REWARD_RED_REQUEST_CODE);
		}
	}

	private void sendImageMsg() {
		// The image is uploaded first, as a multipart part named file with type 9. Only after a
		// successful upload is a chat message sent carrying the returned url, so a failed upload
		// adds nothing to the list.
		if (!"".equals(tempImagePath)) {
			final GroupMessageModel tempModel = new GroupMessageModel();
			tempModel.setSendStatus(1);
			tempModel.setMessageType(10);
			tempModel.setGroupMessage("file://" + tempImagePath);
			tempModel.setSendTime(System.currentTimeMillis());
			tempModel.setGroupId(groupId);
			tempModel.setCreateTime(simpleDateFormat.format(new Date(tempModel.getSendTime())));

			Map<String, String> params = new HashMap<>();
			params.put("type", "9");
			List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
			files.add(new MultipartJSONObjectRequest.FileModel("file", tempImagePath));
			addUploadRequest(Url.UPLOAD_FILE, params, files, 0, (JSONObject json, int requestCode) -> {
                if (json.optBoolean("success", false)) {
                    String url = json.optJSONObject("data").optString("url");
                    sendImg(url);
                }
            });
		}
	}
}
