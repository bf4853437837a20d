/*
 * Lets the logged-in user choose who to send a money transfer to, in one pull-to-refresh list. The
 * list's header shows a search box, a contacts row, the most recent transfer recipient, and a
 * nested list of the user's own groups. The rows below the header are recent contacts, loaded ten
 * at a time. onCreate starts three server requests, and every reply comes back through onResponse,
 * which dispatches on the request code. If the certification reply reports hasAuth, a fourth
 * request loads the groups. Each clickable row opens TransferMoneyActivity or another screen,
 * passing the chosen target as intent extras.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.ContactsModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.SearchContactsActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.TransferMoneyActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.MyListView;

import extra.view.RoundRectImageView;
import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择转账方Activity
 */

public class ChooseTransferAccountsActivity extends BaseActivity implements View.OnClickListener{
    /**
     * These request codes must be distinct, because onResponse tells replies apart only by this
     * value.
     */
    private final int GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE = 1;//获取到聊天红包群的请求码
    private final static int GET_RECENT_TRANSFER_REQUEST_CODE = 2;//获取最近转账人请求码
    private final static int GET_RECENT_CONTACTS_REQUEST_CODE = 3;//获取最近联系人请求码
    /**
     * Group id of the most recent transfer, filled from the recent-transfer reply and forwarded as
     * the "groupId" extra when that row is tapped.
     */
    private int groupId;//聊天红包群id

    private final static int GET_USER_INFO_REQUEST_CODE = 4;//获取用户信息请求，是为了判断用户是否开通了群


    private View layout;//list头布局
    private XListView listView;
    private TextView searchEditView;//搜索(按钮)，点击跳转查找
    private TextView groupNameView;//最近转账人名称
    private TextView recentTransferView;//最近转账选择
    private RelativeLayout contentLayoutView;//转账item布局
    private RoundRectImageView thumbView;//最近转账人头像
    private ProgressBar progress;
    private RelativeLayout contactsLayoutView;//通讯录item布局
    /**
     * Starts at 0, so the recent-transfer row stays hidden unless a successful reply supplies a
     * positive id.
     */
    private long userId;//最近转账人的useid
    private String nickName;//最近转账人的nickname
    private String headLogo;//最近转账人的头像
    /**
     * Paging cursor for recent contacts. 0 means first page, so the reply clears the lists;
     * afterwards it takes the server's nextStartIndex.
     */
    private int startIndex;

    /**
     * A boxed Boolean, so onCreate must set it before the first request; unboxing a null here
     * would throw in getRecentContactsFromServer.
     */
    private Boolean isRefreshing;//是否正在刷新数据

    /**
     * Rows of the main list. They are filled together with contactsDatas from the same dataList,
     * so both keep the same order and size.
     */
    private ArrayList<RedPacketGroupModel> datas;
    private ChooseTransferAccountsAdapter adapter;

    private ArrayList<RedPacketGroupModel> datas1;//数据源（封装RedPacketGroupModel对象：聊天群信息：群id，群名称，群头像）
    /**
     * The same contacts as datas, as ContactsModel objects, handed whole to the search screen.
     */
    private ArrayList<ContactsModel> contactsDatas;
    private MyGroupAccountAdapter myGroupAdapter;//显示用户自己的群


    private boolean hasAuth;//用于判断用户是否开通群
    public ChooseTransferAccountsActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(getResources().getString(R.string.choose_transfer_accounts));
        setContentView(R.layout.activity_choose_tranfer_account);
        // Reset before any request, because getRecentContactsFromServer reads both fields.
        startIndex = 0;
        isRefreshing = false;
        // initData must come first: initView attaches the adapters it creates.
        initData();
        initView();
        getRecentContactsFromServer();
        getRecentTranferContactsFromServer();
        getCertificationInfoFromServer();
    }

    /**
     * 获取用户认证信息，判断用户是否开通了群
     */

    private void getCertificationInfoFromServer(){
        HashMap<String,String> params = new HashMap<>();
        // Both ids are the logged-in user's own id, so the server reports on the user themselves;
        // the reply's hasAuth decides whether the group list is fetched.
        params.put("userId", TszApplication.getInstance().getLoginModel().id);
        params.put("visitUserId", TszApplication.getInstance().getLoginModel().id);
        params.put("isGroup","0");
        addRequest(Url.PERSON_STATUS_ITEM, params, GET_USER_INFO_REQUEST_CODE, this);
    }

    /**
     * 获取最近转账人
     */
    private void getRecentTranferContactsFromServer(){
        if(TszApplication.getInstance().isLogin()){
            HashMap<String,String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id+"");
            addRequest(Url.PRIVATE_TRANSFER_LIST, params, GET_RECENT_TRANSFER_REQUEST_CODE, this);
        }
    }

    /**
     * 获取最近联系人
     */
    private void getRecentContactsFromServer(){
        // The isRefreshing guard stops overlapping page requests from pull-to-refresh and
        // load-more. The flag is cleared when the contacts reply is handled.
        if(TszApplication.getInstance().isLogin() && !isRefreshing){
            isRefreshing = true;
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
            params.put("startIndex", startIndex + "");
            // Fixed page size of 10; the server's nextStartIndex drives the next request.
            params.put("pageSize", "10");
            addRequest(Url.PRIVATE_INFO_LIST, params, GET_RECENT_CONTACTS_REQUEST_CODE, this);
        }
    }

    /**
     * 获取我的群列表
     */
    private void getMyGroupListFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            // Stays visible until a successful group reply hides it at the end of that case.
            progress.setVisibility(View.VISIBLE);
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id + "");
            addRequest(Url.MY_RED_PACKET_GROUP_INFO, params, GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE, this);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        JSONObject data;
        switch (requestCode) {
            case GET_MY_RED_PACKET_GROUP_INFO_REQUEST_CODE:
                // On an unsuccessful reply, the existing groups and the progress bar are left as
                // they were.
                if (response.optBoolean("success", false)) {
                    // Cleared before refilling, so each reply replaces the group list instead of
                    // appending to it.
                    datas1.clear();
                    data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray dataList = data.optJSONArray("dataList");
                        if (dataList != null && dataList.length() > 0) {
                            for (int i = 0; i < dataList.length(); i++) {
                                datas1.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    progress.setVisibility(View.GONE);
                    myGroupAdapter.notifyDataSetChanged();
                }
                break;
            case GET_RECENT_TRANSFER_REQUEST_CODE:
                if(response.optBoolean("success", false)){
                    data = response.optJSONObject("data");
                    if(data != null){
                        userId = data.optLong("id");
                        groupId = data.optInt("groupId");
                        nickName = data.optString("nickname");
                        headLogo = data.optString("head_pic");
                    }
                }
                // Checked outside the success branch, so a failed reply still hides the row when
                // no earlier id was stored.
                if(userId > 0){
                    recentTransferView.setVisibility(View.VISIBLE);
                    contentLayoutView.setVisibility(View.VISIBLE);

                    // The nickname is formatted with a limit of 10 for the header row.
                    groupNameView.setText(TextFormat.formatNickName(nickName, 10));
                    MediaUtil.displayImage(headLogo, thumbView);
                }else {
                    recentTransferView.setVisibility(View.GONE);
                    contentLayoutView.setVisibility(View.GONE);
                }
                break;
            case GET_RECENT_CONTACTS_REQUEST_CODE:
                // First page: refresh and load-more indicators stop after 1000 ms. Later pages
                // stop only the load-more indicator, at once.
                if (startIndex == 0) {
                    listView.postDelayed(() -> {
                        listView.stopRefresh();
                        listView.stopLoadMore();
                    }, 1000);
                }else {
                    listView.stopLoadMore();
                }
                if(response.optBoolean("success", false)){
                    data = response.optJSONObject("data");
                    // Lists are cleared only for the first page, so a refresh replaces the rows
                    // while a load-more appends.
                    if(startIndex == 0){
                        datas.clear();
                        contactsDatas.clear();
                    }
                    JSONArray dataList = data.optJSONArray("dataList");
                    for(int i = 0;i < dataList.length();i++){
                        datas.add(new RedPacketGroupModel(dataList.optJSONObject(i)));
                        contactsDatas.add(new ContactsModel(dataList.optJSONObject(i)));
                    }
                    // Example: a reply with nextStartIndex 10 makes the next load-more send
                    // startIndex=10. A reply of -1, or a missing key (optInt gives 0), turns
                    // load-more off.
                    startIndex = data.optInt("nextStartIndex");
                    if(startIndex == -1 || startIndex == 0){
                        listView.setPullLoadEnable(false);
                    }else {
                        listView.setPullLoadEnable(true);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Cleared whether or not the reply succeeded, so the next refresh or load-more can
                // fire.
                isRefreshing = false;
                break;
            case GET_USER_INFO_REQUEST_CODE:
                if(response.optBoolean("success", false)){
                    data = response.optJSONObject("data");
                    // Only certified users get the group request; for others, the nested group
                    // list stays empty.
                    hasAuth = data.optBoolean("hasAuth");
                    if (hasAuth) {
                        getMyGroupListFromServer();
                    }
                }
                break;
        }
        // The base class sees every reply after this screen has handled it.
        super.onResponse(response, requestCode);
    }
    private void initData() {
        datas = new ArrayList<>();
        datas1 = new ArrayList<>();
        contactsDatas = new ArrayList<>();
        myGroupAdapter = new MyGroupAccountAdapter();
        // The adapter receives datas, which onResponse later fills before calling
        // notifyDataSetChanged; 3 is passed as given.
        adapter = new ChooseTransferAccountsAdapter(this, datas, 3);
    }

    private void initView() {
        listView = (XListView) findViewById(R.id.list_view);
        // Turned on at first; each contacts reply turns it off or on again from nextStartIndex.
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull during an in-flight request is ignored. stopRefresh still runs so the
                // refresh indicator doesn't keep spinning.
                if (isRefreshing) {
                    listView.stopRefresh();
                    return;
                }
                // Going back to 0 makes the coming reply clear the lists instead of appending.
                startIndex = 0;
                getRecentContactsFromServer();
            }

            @Override
            public void onLoadMore() {
                // Requests the page at the current startIndex; if a request is already running,
                // the isRefreshing guard drops this call.
                getRecentContactsFromServer();
            }
        });
        progress = (ProgressBar) findViewById(R.id.progress);
        // The header holds the search, contacts, recent-transfer and group-list views, which are
        // all looked up from it below.
        layout = LayoutInflater.from(this).inflate(R.layout.choose_transfer_account_head,null);
        searchEditView = (TextView) layout.findViewById(R.id.search_edit);
        searchEditView.setOnClickListener(this);
        myAccountListView = (MyListView) layout.findViewById(R.id.my_account_listview);
        contactsLayoutView = (RelativeLayout) layout.findViewById(R.id.contacts_layout);
        contactsLayoutView.setOnClickListener(this);

        thumbView = (RoundRectImageView) layout.findViewById(R.id.red_packet_group_logo);
        groupNameView = (TextView) layout.findViewById(R.id.red_packet_group_name);
        recentTransferView = (TextView) layout.findViewById(R.id.recent_transfer);
        contentLayoutView = (RelativeLayout) layout.findViewById(R.id.content_layout);
        contentLayoutView.setOnClickListener(this);
        // The header scrolls with the contacts list as its first item.
        listView.addHeaderView(layout);
        myAccountListView.setAdapter(myGroupAdapter);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        return true;
    }

    /**
     * Declared here but assigned in initView, which must run before the group adapter is attached.
     */
    private MyListView myAccountListView;
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            // Recent-transfer row: it sends the stored recipient's id, name, avatar and group,
            // with transferType 5 and isGroup 1.
            case R.id.content_layout:
                startActivity(new Intent(this,TransferMoneyActivity.class).
                        //群成员头像
                        putExtra("acceptThumb",headLogo).
                        //被转账人姓名
                        putExtra("acceptNickName",nickName).
                        //被转账人ID
                        putExtra("acceptId",userId).

                        //转账类型
                        putExtra("transferType", 5).

                        //是否群转账
                        putExtra("isGroup", 1)

                        //群id
                        .putExtra("groupId", groupId)
                );
                break;
            case R.id.search_edit:
                // The search screen gets the full contactsDatas list along with isGroupMaster true
                // and activityFlag 1; the fade applies to this transition.
                startActivity(new Intent(this, SearchContactsActivity.class).putExtra("sourceDatas", contactsDatas).putExtra("isGroupMaster",true).putExtra("activityFlag", 1));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.contacts_layout:
                // Contacts row: opens the group list screen with activityFlag 6.
                startActivity(new Intent(this,MyGroupListActivity.class).putExtra("activityFlag",6));
                break;
        }
    }

    /**
     * Backs the nested header list of the user's own groups. It reads datas1 directly, so
     * onResponse must call notifyDataSetChanged after changing that list.
     */
    private class MyGroupAccountAdapter extends BaseAdapter implements View.OnClickListener {

        @Override
        public int getCount() {
            return datas1.size();
        }

        @Override
        public Object getItem(int i) {
            return datas1.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the item id.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Each row layout is inflated and looked up only once; recycled views reuse the holder
            // stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(ChooseTransferAccountsActivity.this).inflate(R.layout.choose_tranfer_account_item, null);
                holder.myGroupAccountView = (TextView) convertView.findViewById(R.id.my_group_account);
                holder.groupNameView = (TextView) convertView.findViewById(R.id.red_packet_group_name);
                holder.contentLayoutView = (RelativeLayout) convertView.findViewById(R.id.content_layout);
                // One listener, the adapter itself, serves every row; the group it acts on comes
                // from the tag set on each bind.
                holder.contentLayoutView.setOnClickListener(this);
                holder.headerView = (RoundRectImageView) convertView.findViewById(R.id.red_packet_group_logo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RedPacketGroupModel model = datas1.get(position);
            // Only the first row shows the "my group account" label, so it acts as a section
            // heading above the groups.
            if(position == 0){
                holder.myGroupAccountView.setVisibility(View.VISIBLE);
                holder.myGroupAccountView.setText(getResources().getString(R.string.my_group_account));
            }else{
                holder.myGroupAccountView.setVisibility(View.GONE);
            }
            // Reset on every bind, so a recycled row opens its current group and not the one it
            // showed before.
            holder.contentLayoutView.setTag(model);
            MediaUtil.displayImage(model.getLogoURl(), holder.headerView);
            holder.groupNameView.setText(TextFormat.formatNickName(model.getBrandContent(), 15));
            return convertView;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.content_layout:
                    // Recovers the group bound to this row in getView.
                    RedPacketGroupModel model = (RedPacketGroupModel) view.getTag();
                    startActivity(new Intent(ChooseTransferAccountsActivity.this, TransferMoneyActivity.class)
                            //用户id
                            .putExtra("acceptId", Long.parseLong(TszApplication.getInstance().getLoginModel().id))

                            //群id
                            .putExtra("groupId", model.getId())

                            //群logo
                            .putExtra("acceptThumb", model.getLogoURl())

                            //转账类型
                            .putExtra("transferType", 1)

                            //是否群转账
                            .putExtra("isGroup", 1)

                            //群name
                            .putExtra("acceptNickName", model.getBrandContent()));
                    break;
            }
        }

        /**
         * Caches the row's subviews so getView doesn't repeat findViewById on recycled rows.
         */
        private class ViewHolder {
            private TextView myGroupAccountView;
            private RelativeLayout contentLayoutView;
            private RoundRectImageView headerView;
            private TextView groupNameView;
        }
    }
}
