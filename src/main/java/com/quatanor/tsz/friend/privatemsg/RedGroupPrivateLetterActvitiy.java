/*
 * Shows a paged list of private letters for one red-packet group. checkIntent reads the group id
 * and brand text from the launching Intent and accepts only a non-zero group id. iniView binds an
 * XListView to an adapter that wraps the shared list. A refresh resets startIndex to 0, while
 * load-more keeps the current cursor; both send the same request. onResponse fills the list and
 * moves startIndex to the server's nextStartIndex. Coming back from a request with code
 * CHATLISTRESULT reloads from the first page.
 */
package com.quatanor.tsz.friend.privatemsg;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.PrivateLetterListModel;
import com.quatanor.tsz.util.TextFormat;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//红包群私信
public class RedGroupPrivateLetterActvitiy extends BaseActivity implements XListView.IXListViewListener {

    public static final String RED_GROUPID_PARAM = "groupId";
    private int groupId;

    private XListView listView;
    private ArrayList<PrivateLetterListModel> list;
    private PrivateLettersAdapter adapter;
    /**
     * Paging cursor sent as startIndex. A value of 0 asks for the first page, and each successful
     * response replaces it with nextStartIndex.
     */
    private long startIndex;

    private static final int USER_PRIVATE_RESPONSE = 1;
    public static final int CHATLISTRESULT = 3;

    public static final String BRAND_CONTENT_PARAM = "brandContent";
    private String brandcontent;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redgroup_privateletter);
        setTitle(TextFormat.formatNickName(brandcontent,13));
        iniView();

    }

    private void iniView() {
        listView = (XListView) findViewById(R.id.private_listview);
        listView.setXListViewListener(this);
        list = new ArrayList<>();
        adapter = new PrivateLettersAdapter(this, list);
        listView.setAdapter(adapter);
        listView.loading();
    }

    @Override
    public void onUserLogin() {
        listView.loading();
        super.onUserLogin();
    }

    /**
     * When no user is logged in, nothing is sent, so the list indicators are only stopped once
     * some response arrives.
     */
    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> map = new HashMap<>();
            map.put("userId", TszApplication.getInstance().getLoginModel().id);
            map.put("startIndex", "" + startIndex);
            map.put("pageSize", "20");
            map.put("groupId", "" + groupId);
            addRequest(Url.USERPRIVATES, map, USER_PRIVATE_RESPONSE);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // On a first-page load, both the refresh and the load-more indicators are stopped one
        // second later. On later pages only load-more is stopped, and it stops at once.
        if (startIndex == 0) {
            listView.postDelayed(() -> {
                listView.stopRefresh();
                listView.stopLoadMore();
            }, 1000);
        } else {
            listView.stopLoadMore();
        }
        // Clearing only when the cursor is 0 means a refresh replaces the rows while load-more
        // appends to them.
        if (startIndex == 0) {
            list.clear();
            adapter.notifyDataSetChanged();
        }
        if (response.optBoolean("success")) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                JSONArray dataList = data.optJSONArray("dataList");
                for (int i = 0; i < dataList.length(); i++) {
                    list.add(new PrivateLetterListModel(dataList.optJSONObject(i)));
                }
                // A missing key gives 0. For example, nextStartIndex 20 keeps load-more enabled
                // and the next onLoadMore sends startIndex=20. A value of 0 or -1 turns pulling
                // for more off.
                startIndex = data.optLong("nextStartIndex", 0);
                if (startIndex == 0 || startIndex == -1) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
                adapter.notifyDataSetChanged();
            }
        }
        listView.updateStatus();
        super.onResponse(response, requestCode);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        if(!TszApplication.getInstance().isLogin()){
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        }
        brandcontent = intent.getStringExtra(BRAND_CONTENT_PARAM);
        groupId = intent.getIntExtra(RED_GROUPID_PARAM,0);
        // Returns true only for a non-zero group id. The login screen is started when the user is
        // logged out, but the extras are still read either way.
        return groupId != 0;
    }

    @Override
    public void onRefresh() {
        startIndex = 0;
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        getDataFromServer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHATLISTRESULT:
                onRefresh();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
