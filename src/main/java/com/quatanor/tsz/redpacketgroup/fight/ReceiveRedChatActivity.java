/*
 * Shows the message feed of one followed red-packet group and the tools around it: store, private
 * message, hot goods, reviews, share stats and a menu to delete, rename or pin the group. Messages
 * come from a local chat-record database in pages of 40 that fill the shared datas list behind the
 * adapter. A server sync sends the newest cached record, saves new messages, deletes removed ones
 * and then reloads page 0. Replies to requests sent with a request code go through onResponse by
 * that code. Broadcasts tie it to other screens: a delete-success action closes it and a
 * status-update action reloads it.
 */
package com.quatanor.tsz.redpacketgroup.fight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.database.ChatRecordDBHelper;
import com.quatanor.tsz.home.redpacket.send.favorablecomment.FavorableCommentListActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.GroupMessageModel;
import com.quatanor.tsz.model.PrivateLetterListModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.my.shoppingorder.TszHotGoodsItemActivity;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.SetMenuPopupWindow;
import com.quatanor.tsz.redpacketgroup.more.CrawlerShopActivity;
import com.quatanor.tsz.redpacketgroup.my.RedGroupRemarkActivity;
import com.quatanor.tsz.redpacketgroup.my.ShareAwardListActivity;
import com.quatanor.tsz.redpacketgroup.my.waiter.GroupWaiterListActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.TextFormat;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceiveRedChatActivity extends BaseActivity implements XListView.IXListViewListener, View.OnClickListener {

    /**
     * Each request code must be distinct because onResponse picks its branch by code alone;
     * requests sent with code 0 use an inline callback instead.
     */
    private static final int STICKY_MY_ATTETION_GROUP_REQUEST_CODE = 9;
    private static final int GROUP_NEW_REMARK_NAME_REQUEST_CODE = 4;
    private XListView listView;
    private View newPrivateMsgDotView;
    private ImageView privateMsg, hotGoodsView, commentView, shareRedView;
    private SetMenuPopupWindow setMenuPopupWindow;
    /**
     * Intent extra key for the serializable RedPacketGroupModel that checkIntent reads into model.
     */
    public static final String PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE = "redPacketGroupModel";
    public static final String PARAM_ISGROUP_INT = "isGroup";
    private static final int UPDATA_GROUP_REMARK_REQUEST_CODE = 5;
    private static final int DELETE_REDGROUP_REQUST_CODE = 3;
    private static final int SHARE_RED_PACKET_COUNT_REQUST_CODE = 8;
    private static final int GET_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE = 6;
    private static final int MAKE_SURE_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE = 7;
    /**
     * Receiving this action resets paging, reloads the cache from page 0 and starts a new server
     * sync.
     */
    public static final String ACTION_UPDATA_RED_STATUS_SUCESS = "com.quatanor.tsz.aciton_updateRedStatus";
    public static final int RED_PACKET_GROUP_REFRESH_REQUSE_CODE = 2;
    /**
     * Sent after the server confirms a delete; this activity's own receiver catches it, finishes
     * and asks the group list to refresh.
     */
    public static final String DELETE_RED_GROUP_SUCCESS = "delete_redgroup";
    /**
     * Measured once after layout in initView and exposed through getLastMessageHeight.
     */
    private int lastMessageHeight;
    private ChatRecordDBHelper chatRecordDBHelper;
    public RedPacketGroupModel model;
    /**
     * Shared by reference with the adapter; older pages are inserted at index 0, so earlier
     * records sit above newer ones.
     */
    private ArrayList<GroupMessageModel> datas;
    private ReceiveRedGroupAdapter adapter;
    /**
     * Blocks the scroll listener from requesting another page while a load is still pending.
     */
    private boolean isLoadingData;
    /**
     * Page number into the local cache, 40 records per page; 0 means rebuild the list from the
     * newest page.
     */
    private int pageIndex;
    private int shareRedCount;
    private ImageView storeImageView;
    private BroadcastReceiver receiver;
    private BroadcastReceiver updataRedStatusReceive;
    private LollipopDialog deleteCollectionDialog;
    private ProgressBar progressBar;
    /**
     * 1 means pinned; it flips only after the server confirms a pin request.
     */
    private int isTop;
    private int height;
    /**
     * Set in onDestroy so a load that is still running stops before touching the list.
     */
    private boolean isDestoryed;
    private String brandContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_red_chat);
        // model must already be set here; checkIntent fills it from the intent. The group name is
        // shortened with a limit of 13.
        setTitle(getString(R.string.red_group_name, TextFormat.formatNickName(model.getBrandContent(), 13), model.getCountNumber()));
        progressBar = (ProgressBar) findViewById(R.id.progress);
        // initView must come first: it creates datas, listView and the buttons that initData and
        // initActionBar use.
        initView();
        initData();
        initActionBar();
        isLoadingData = false;
        pageIndex = 0;
        // The helper must exist before the first load below and before either receiver can call
        // getDataFromDataBase.
        chatRecordDBHelper = new ChatRecordDBHelper(this, TszApplication.getInstance().getLoginModel().id);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
                sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
            }
        };
        IntentFilter filter = new IntentFilter(DELETE_RED_GROUP_SUCCESS);
        registerReceiver(receiver, filter);
        updataRedStatusReceive = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resetting to page 0 makes the load clear the list before filling it again.
                pageIndex = 0;
                getDataFromDataBase();
                getMyAttetionGroupMessageRequset();
            }
        };
        registerReceiver(updataRedStatusReceive, new IntentFilter(ACTION_UPDATA_RED_STATUS_SUCESS));
        // The cached page shows at once; the sync that follows reloads page 0 again only if the
        // server sent changes.
        getDataFromDataBase();
        getShareRedPacketCountFromServer();
        getMyAttetionGroupMessageRequset();
        // A positive isRead value shows the unread dot on the private-message button.
        if (model != null && model.isRead() > 0) {
            newPrivateMsgDotView.setVisibility(View.VISIBLE);
        } else {
            newPrivateMsgDotView.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // The adapter receives datas by reference plus shareRedCount and brandContent as they are
        // now, so later count or name changes need a new adapter.
        adapter = new ReceiveRedGroupAdapter(this, datas, model, shareRedCount, brandContent);
        listView.setAdapter(adapter);
    }

    private void getDataFromDataBase() {
        // The flag is raised before the login and destroyed checks.
        isLoadingData = true;
        if (!TszApplication.getInstance().isLogin() || isDestoryed) {
            return;
        }
        // Page 0 starts from an empty list; the adapter is told right away so it never shows stale
        // rows.
        if (pageIndex == 0) {
            datas.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        // Reads up to 40 records of this group for the current page.
        List<GroupMessageModel> models = chatRecordDBHelper.getMyAttetionGroupChatRecord(model.getId(), pageIndex, 40);
        if (isDestoryed) {
            return;
        }
        // Inserting at the front keeps the list ordered when an older page arrives while scrolling
        // up.
        datas.addAll(0, models);
        if (pageIndex == 0) {
            // Posted so the scroll to the end runs after the list has the new rows; isLoadingData
            // is cleared only then, so the jump cannot trigger paging.
            listView.post(() -> {
                adapter.notifyDataSetChanged();
                listView.setSelection(listView.getCount() - 1);
                isLoadingData = false;
            });
        } else {
            // Older pages only refresh the adapter and leave the scroll position alone.
            adapter.notifyDataSetChanged();
            isLoadingData = false;
        }
    }

    private void initActionBar() {
        // Builds the "more" menu button that is added to the right of the action bar at the end of
        // this method.
        ImageView imageView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setImageResource(R.mipmap.more_set);
        imageView.setBackgroundResource(R.drawable.lollipop_button_selector);
        imageView.setClickable(true);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);
        imageView.setPadding(padding, padding, padding, padding);
        // Hides the unread dot, then asks for the group's certification. With storeState 2 it
        // looks up the waiters: exactly one opens a chat with that waiter, any other count opens
        // the waiter list. Any other storeState opens a chat with the group owner. A reply without
        // success does nothing.
        privateMsg.setOnClickListener(view -> {
            newPrivateMsgDotView.setVisibility(View.GONE);
            Map<String, String> params1 = new HashMap<>();
            params1.put("groupId", model.getId() + "");
            addRequest(Url.GET_CERTIFICATION_LIST, params1, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    if (response.optJSONObject("data").optInt("storeState") == 2) {
                        Map<String, String> map = new HashMap<>();
                        map.put("groupId", model.getId() + "");
                        map.put("groupUserId", model.getUserId() + "");
                        addRequest(Url.GET_MY_WAITER_LIST, map, 0, (response1, requestCode1) -> {
                            if (response1.optBoolean("success", false)) {
                                if (response1.optJSONObject("data").optInt("count") == 1) {
                                    // With a count of 1, the single waiter is the first entry of
                                    // dataList.
                                    PrivateLetterListModel msgModel = new PrivateLetterListModel(response1.optJSONObject("data").optJSONArray("dataList").optJSONObject(0));
                                    Intent intent = new Intent(this, ChatActivity.class);
                                    intent.putExtra("groupId", msgModel.groupId);
                                    intent.putExtra("persionalId", msgModel.userId);
                                    intent.putExtra("personalName", msgModel.nickname);
                                    intent.putExtra("isGroup", 0);
                                    intent.putExtra("isWaiter", 1);
                                    intent.putExtra("door", 0);
                                    intent.putExtra("waiterId", msgModel.userId);
                                    intent.putExtra("userThumb", msgModel.headPic);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(this, GroupWaiterListActivity.class);
                                    intent.putExtra("groupId", model.getId());
                                    intent.putExtra("groupUserId", model.getUserId());
                                    intent.putExtra("groupName", model.getBrandContent());
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        Intent intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("groupId", model.getId());
                        intent.putExtra("persionalId", model.getUserId());
                        intent.putExtra("personalName", model.getBrandContent());
                        intent.putExtra("isGroup", 0);
                        intent.putExtra("userThumb", model.getLogoURl());
                        startActivity(intent);
                    }
                }
            });

        });
        imageView.setOnClickListener(view -> {
            // 给popwindow设置正确的高度
            height = getActionBarHeight(ReceiveRedChatActivity.this);
            // The popup is built once and reused, but its listener is set again on each click.
            if (null == setMenuPopupWindow) {
                setMenuPopupWindow = new SetMenuPopupWindow(ReceiveRedChatActivity.this);
            }
            setMenuPopupWindow.setOnMenuItemSelectedListener(item -> {
                if (item == SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_DELETE) {
                    setMenuPopupWindow.dismiss();
                    // The confirm dialog is built once; the positive button only sends the delete
                    // request, and a successful reply finishes the activity.
                    if (null == deleteCollectionDialog) {
                        deleteCollectionDialog = new LollipopDialog.Builder(ReceiveRedChatActivity.this)
                                .setTitle(R.string.warmprompt)
                                .setContent(R.string.delete_promte)
                                .setPositiveButtonText(R.string.delete)
                                .setDialogListener(buttonId -> {
                                    switch (buttonId) {
                                        case BUTTON_POSITIVE:
                                            getDeleteRedGroupFromServer();
                                            break;
                                        case BUTTON_NEGATIVE:
                                            deleteCollectionDialog.dismiss();
                                            break;
                                    }
                                }).build();
                    }
                    deleteCollectionDialog.setCanceledOnTouchOutside(false);
                    deleteCollectionDialog.show();
                } else if (item == SetMenuPopupWindow.MenuItem.ITEM_SET_GROUP_REMARKS) {
                    // 设置群备注
                    Intent intent = new Intent(ReceiveRedChatActivity.this, RedGroupRemarkActivity.class);
                    intent.putExtra("NickName", model.getBrandContent());
                    intent.putExtra("groupId", model.getId());
                    startActivityForResult(intent, GROUP_NEW_REMARK_NAME_REQUEST_CODE);
                    setMenuPopupWindow.dismiss();
                } else if (item == SetMenuPopupWindow.MenuItem.ITEM_STICKY_THIS_PACKET_GROUP) {
                    // 置顶
                    stickyMyAttetionGroup(isTop);
                    setMenuPopupWindow.dismiss();
                }
            });
            setMenuPopupWindow.show(height, isTop);
        });
        // Store icon: auth types 0 and 1, and any type other than 2, use the normal icon only when
        // a shop link exists; type 2 uses it only when isAuth is true.
        if (model.getAuthType() == 0 || model.getAuthType() == 1) {
            if (TextUtils.isEmpty(model.getShopLink())) {
                storeImageView.setImageResource(R.mipmap.my_store_disabled);
                storeImageView.setClickable(false);
            } else {
                storeImageView.setImageResource(R.mipmap.my_store_normal);
                storeImageView.setClickable(true);
            }
        } else if (model.getAuthType() == 2) {
            if (model.isAuth()) {
                storeImageView.setImageResource(R.mipmap.my_store_normal);
                storeImageView.setClickable(true);
            } else {
                storeImageView.setImageResource(R.mipmap.my_store_disabled);
                storeImageView.setClickable(false);
            }
        } else {
            if (TextUtils.isEmpty(model.getShopLink())) {
                storeImageView.setImageResource(R.mipmap.my_store_disabled);
                storeImageView.setClickable(false);
            } else {
                storeImageView.setImageResource(R.mipmap.my_store_normal);
                storeImageView.setClickable(true);
            }
        }
        // Type 2 opens CrawlerShopActivity only when authorized; every other type opens the shop
        // link in BrowserActivity.
        storeImageView.setOnClickListener(view -> {
            if (model.getAuthType() == 2) {
                if (model.isAuth()) {
                    startActivity(new Intent(ReceiveRedChatActivity.this, CrawlerShopActivity.class)
                            .putExtra("redPacketModel", model).putExtra("activityFlag", 2));
                }
            } else {
                Intent intent = new Intent(this, BrowserActivity.class);
                intent.putExtra("link", model.getShopLink());
                startActivity(intent);
            }
        });
        getBaseActionBar().addView(imageView, params);
    }

    private void initView() {
        // Created here, before initData hands it to the adapter.
        datas = new ArrayList<>();
        storeImageView = (ImageView) findViewById(R.id.goto_my_store);
        commentView = (ImageView) findViewById(R.id.comment_goods);
        commentView.setOnClickListener(this);
        privateMsg = (ImageView) findViewById(R.id.private_msg);
        // Posted so the height is read after layout: view height plus twice the bottom padding
        // plus 10 px, e.g. 60 + 2×8 + 10 = 86.
        privateMsg.post(() -> lastMessageHeight = privateMsg.getHeight() + privateMsg.getPaddingBottom() * 2 + 10);
        newPrivateMsgDotView = findViewById(R.id.new_private_msg_dot);
        hotGoodsView = (ImageView) findViewById(R.id.hot_goods);
        hotGoodsView.setOnClickListener(this);
        shareRedView = (ImageView) findViewById(R.id.share_red_door);
        listView = (XListView) findViewById(R.id.msg_list_view);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);

        /*
        滚动监听
         */
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Last visible position saved when a touch scroll begins, used to tell whether the
            // drag went upward.
            int lastIndex = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                switch (state) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // 向上滑动到顶部附近时加载更早的记录
                        if (view.getLastVisiblePosition() < lastIndex && !isLoadingData
                                && listView.getFirstVisiblePosition() <= 20) {
                            ++pageIndex;
                            getDataFromDataBase();
                        }
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        lastIndex = view.getLastVisiblePosition();
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        });

        shareRedView.setOnClickListener(view -> {
            // 跳转到分享统计页面
            Intent shareAwardIntent = new Intent(this, ShareAwardListActivity.class);
            shareAwardIntent.putExtra("groupUserId", model.getUserId());
            shareAwardIntent.putExtra("groupId", model.getId());
            startActivity(shareAwardIntent);
        });
    }

    /**
     * Exposes the height measured after layout in initView; it stays 0 until that posted step has
     * run.
     */
    public int getLastMessageHeight() {
        return lastMessageHeight;
    }

    @Override
    protected void onResume() {
        // Asks again on every resume so the share button matches any change made on other screens.
        getShareRedPacketCountFromServer();
        super.onResume();
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case DELETE_REDGROUP_REQUST_CODE:
                if (response.optBoolean("success")) {
                    sendBroadcast(new Intent(DELETE_RED_GROUP_SUCCESS));
                    finish();
                }
                break;
            case UPDATA_GROUP_REMARK_REQUEST_CODE:
                // Reacts whenever the reply carries a success key, whatever its value.
                if (response.has("success")) {
                    adapter.notifyDataSetChanged();
                }
                break;
            case GET_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE:
                // The spinner shown by getMyAttetionGroupMessageRequset is hidden for any reply,
                // success or not.
                progressBar.setVisibility(View.GONE);
                if (response.optBoolean("success")) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("data");
                        JSONArray delData = data.optJSONArray("delData");
                        int productNumber = data.optInt("productNumber");
                        int reviewNumber = data.optInt("reviewNumber");
                        if (null != dataList) {
                            // New messages are saved from the last array entry to the first, each
                            // tagged with this group's id.
                            for (int i = dataList.length() - 1; i >= 0; i--) {
                                JSONObject jsonObject = dataList.optJSONObject(i);
                                GroupMessageModel msgModel = new GroupMessageModel(jsonObject);
                                msgModel.setGroupId(model.getId());
                                chatRecordDBHelper.saveMyAttetionChatRecord(msgModel);
                            }
                        }

                        // After saving, the newest saved state is acknowledged: updateTime is the
                        // createTime of the last record in cache page 0, and it is left out when
                        // that page is empty.
                        if (dataList != null && dataList.length() > 0) {
                            HashMap<String, String> params = new HashMap<>();
                            List<GroupMessageModel> myAttetionGroupChatRecord = chatRecordDBHelper.getMyAttetionGroupChatRecord(model.getId(), 0, 40);
                            params.put("userId", TszApplication.getInstance().getLoginModel().id);
                            if (myAttetionGroupChatRecord.size() > 0) {
                                params.put("updateTime", myAttetionGroupChatRecord.get(myAttetionGroupChatRecord.size() - 1).getCreateTime());
                            }
                            params.put("groupId", model.getId() + "");
                            addRequest(Url.MAKE_SURE_MY_ATTETION_GROUP_MESSAGE, params, MAKE_SURE_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE);
                        }

                        // Each removed message is deleted from the cache by its id, message type
                        // and this group's id.
                        if (delData != null && delData.length() > 0) {
                            for (int i = 0; i < delData.length(); i++) {
                                GroupMessageModel messageModel = new GroupMessageModel(delData.optJSONObject(i));
                                chatRecordDBHelper.deleteMyAttetionGroupChatRecord(messageModel.getId(), messageModel.getMessageType(), model.getId());
                            }
                        }

                        // The list is rebuilt from page 0, and scrolled to the end, only when the
                        // sync added or removed something.
                        if ((dataList != null && dataList.length() > 0) || (delData != null && delData.length() > 0)) {
                            pageIndex = 0;
                            getDataFromDataBase();
                        }

                        // A zero count makes the button unclickable; a positive count makes it
                        // clickable again. Both change the image.
                        if (productNumber > 0) {
                            hotGoodsView.setClickable(true);
                            hotGoodsView.setImageResource(R.mipmap.hot_goods_not_empty);
                        } else {
                            hotGoodsView.setClickable(false);
                            hotGoodsView.setImageResource(R.mipmap.hot_goods_is_empty);
                        }
                        if (reviewNumber > 0) {
                            commentView.setClickable(true);
                            commentView.setImageResource(R.mipmap.has_remarks);
                        } else {
                            commentView.setClickable(false);
                            commentView.setImageResource(R.mipmap.has_not_remarks);
                        }
                    }
                }
                break;
            // The acknowledgement reply needs no handling.
            case MAKE_SURE_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE:
                break;
            case SHARE_RED_PACKET_COUNT_REQUST_CODE:
                if (response.has("success")) {
                    // Updates the field and the share button; the adapter keeps the count it was
                    // built with.
                    shareRedCount = response.optInt("data");
                    if (shareRedCount > 0) {
                        shareRedView.setVisibility(View.VISIBLE);
                    } else {
                        shareRedView.setVisibility(View.GONE);
                    }
                }
                break;
            case STICKY_MY_ATTETION_GROUP_REQUEST_CODE:
                // isTop flips only on success, and the toast says whether the group was unpinned
                // or pinned.
                if (response.optBoolean("success", false)) {
                    if (isTop == 1) {
                        isTop = 0;
                        Toast.makeText(this, "取消置顶~", Toast.LENGTH_SHORT).show();
                    } else {
                        isTop = 1;
                        Toast.makeText(this, "置顶成功~", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
        // The base class still sees every reply after the branches here.
        super.onResponse(response, requestCode);
    }

    @Override
    protected void onDestroy() {
        // Set first so a load that is still running returns before touching views; both receivers
        // from onCreate are unregistered here.
        isDestoryed = true;
        unregisterReceiver(receiver);
        unregisterReceiver(updataRedStatusReceive);
        super.onDestroy();
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // Tells other screens to refresh group status and the followed-group list before closing.
        sendBroadcast(new Intent("com.quatanor.tsz.action/refreshGroupStatus"));
        sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Returns false when the model extra is missing. A logged-out user is sent to login, but
        // the method still returns true.
        model = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE);
        if (model == null) {
            return false;
        }
        // isTop and brandContent are seeded from the model so the menu and adapter start with the
        // server's values.
        isTop = model.isTop();
        brandContent = model.getBrandContent();
        if (!TszApplication.getInstance().isLogin()) {
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        return model != null;
    }

    /**
     * Left empty: pull-to-refresh and load-more are both turned off in initView.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    //获得ActionBar高度(API 19及以上包含状态栏高度)
    private int getActionBarHeight(Context context) {
        // Below API 19 the result is the action-bar dimension alone; from 19 up the status-bar
        // height is added, e.g. 144 + 72 = 216 px.
        int version = TszApplication.SDK_VERSION_CODE;
        int actionBarHeight;
        if (version < Build.VERSION_CODES.KITKAT) {
            actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height);
        } else {
            actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.actionbar_height)
                    + TszApplication.getInstance().getStatusBarHeight();
        }

        return actionBarHeight;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the remark screen's result is handled; other codes go straight to the base class.
        switch (requestCode) {
            case GROUP_NEW_REMARK_NAME_REQUEST_CODE:
                // No data means the remark screen returned nothing, so the title and adapter stay
                // as they are.
                if (data == null) {
                    break;
                }
                String newRemarkName = data.getStringExtra("newRemarkName");
                if (model != null) {
                    model.setBrandContent(newRemarkName);
                }
                // The new remark becomes the title, shortened with a limit of 8 here.
                setTitle(getString(R.string.red_group_name, TextFormat.formatNickName(newRemarkName, 8), model.getCountNumber()));
                brandContent = newRemarkName;
                // A new adapter is built so it gets the new brandContent; it still shares the same
                // datas list.
                initData();
                adapter.notifyDataSetChanged();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 置顶或取消置顶我关注的红包群
     *
     * @param isTop 当前置顶状态, 1:已置顶(将取消置顶); 其他:未置顶(将置顶)
     */
    private void stickyMyAttetionGroup(int isTop) {
        // Sends nothing when logged out. A current value of 1 requests isTop "0"; any other value
        // requests "1".
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("groupId", model.getId() + "");
            if (isTop == 1) {
                params.put("isTop", "0");
            } else {
                params.put("isTop", "1");
            }
            addRequest(Url.UPDATE_RED_GROUP, params, STICKY_MY_ATTETION_GROUP_REQUEST_CODE);
        }
    }

    private void getMyAttetionGroupMessageRequset() {
        // The spinner is shown before the login check and hidden when the GET_MY_ATTETION reply
        // arrives.
        progressBar.setVisibility(View.VISIBLE);
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("groupId", model.getId() + "");
            params.put("groupUserId", model.getUserId() + "");
            // Incremental sync: the id and createTime of the newest cached record tell the server
            // where to resume; on a first visit neither is sent and the server decides what to
            // return.
            GroupMessageModel lastRecord = chatRecordDBHelper.getLastMyAttetionGroupChatRecord(model.getId());
            if (lastRecord != null) {
                params.put("lastUpdateId", lastRecord.getId() + "");
                params.put("updateTime", lastRecord.getCreateTime());
            }
            addRequest(Url.GAT_MY_ATTETION_GROUP_MESSAGE, params, GET_MY_ATTETION_GROUP_MESSAGE_REQUEST_CODE);
        }
    }

    /**
     * 查看分享红包数量
     */
    private void getShareRedPacketCountFromServer() {
        // The reply sets shareRedCount and shows the share button only when the count is positive.
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> param = new HashMap<>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("groupUserId", model.getUserId() + "");
            param.put("groupId", model.getId() + "");
            addRequest(Url.LOOK_SHARE_COUNT_REQUST, param, SHARE_RED_PACKET_COUNT_REQUST_CODE);
        }
    }

    /**
     * 删除红包群服务器数据
     */
    public void getDeleteRedGroupFromServer() {
        // Unlike the other requests there is no login check here; a successful reply broadcasts
        // DELETE_RED_GROUP_SUCCESS and finishes.
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", TszApplication.getInstance().getLoginModel().id);
        params.put("groupId", model.getId() + "");
        params.put("groupUserId", model.getUserId() + "");
        addRequest(Url.DELETE_REDGROUP, params, DELETE_REDGROUP_REQUST_CODE);

    }

    @Override
    public void onClick(View view) {
        // Handles the hot-goods and review buttons registered in initView; the hot-goods screen
        // gets the whole model plus its ids.
        switch (view.getId()) {
            case R.id.hot_goods:
                startActivity(new Intent(ReceiveRedChatActivity.this, TszHotGoodsItemActivity.class).putExtra("model", model).putExtra("groupId", model.getId()).putExtra("userId", model.getUserId()));
                break;
            case R.id.comment_goods:
                startActivity(new Intent(ReceiveRedChatActivity.this, FavorableCommentListActivity.class).putExtra("groupId", model.getId()).putExtra("activityFlag", 1));
                break;
        }
    }
}
