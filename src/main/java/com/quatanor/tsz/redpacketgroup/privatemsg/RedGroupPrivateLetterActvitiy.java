/*
 * Shows a paged list of private letters for one red packet group, set up from a group id, title
 * text and entry value passed in the intent. Loading runs through the XListView callbacks.
 * onRefresh resets the paging cursor and onLoadMore reuses it, and both send the same request.
 * onResponse appends rows, advances the cursor and toggles load-more. The startIndex field is the
 * shared state that decides whether a response replaces the list or extends it. Returning with
 * CHATLISTRESULT, or logging in, starts loading again.
 */
package com.quatanor.tsz.redpacketgroup.privatemsg;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.PrivateLetterListModel;
import com.quatanor.tsz.redpacketgroup.ContactsActivity;
import com.quatanor.tsz.util.TextFormat;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedGroupPrivateLetterActvitiy extends BaseActivity implements XListView.IXListViewListener{

    /**
     * Request code for the letter list request; onResponse handles every response the same way and
     * does not check it.
     */
    private static final int USER_PRIVATE_RESPONSE=1;
    /**
     * When an activity returns with this request code, the list reloads from the first page
     * whatever the result code.
     */
    public static final int CHATLISTRESULT=3;

    public static final String BRAND_CONTENT_PARAM ="brandContent";
    public static final String RED_GROUPID_PARAM = "groupId";
    public static final String PARAM_IN_DOOR_INTEGER = "door";

    private XListView listView;
    private PrivateLettersAdapter adapter;
    private ArrayList<PrivateLetterListModel> list;
    private String brandcontent;
    private int groupId;
    /**
     * Paging cursor sent to the server. 0 means the first page, and after a successful response it
     * holds the server's nextStartIndex.
     */
    private long startIndex;
    /**
     * Entry value read from the intent, default 0, exposed only through getDoor.
     */
    private int door;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redgroup_privateletter);
        // brandcontent is assigned only in checkIntent, and formatNickName dereferences it, so it
        // must be set before this line runs.
        setTitle(TextFormat.formatNickName(brandcontent, 13));
        initActionBar();
        iniView();
    }

    private void iniView(){
        listView=(XListView)findViewById(R.id.private_listview);
        listView.setXListViewListener(this);
        list=new ArrayList<>();
        adapter=new PrivateLettersAdapter(RedGroupPrivateLetterActvitiy.this,list);
        listView.setAdapter(adapter);
        listView.loading();
    }

    private void initActionBar(){
        TextView contacts=new TextView(this);
        contacts.setText(R.string.my_group_contacts);
        contacts.setClickable(true);
        contacts.setTextColor(getResources().getColor(R.color.color_white));
        contacts.setBackgroundResource(R.drawable.lollipop_button_selector);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RedGroupPrivateLetterActvitiy.this, ContactsActivity.class).putExtra(RED_GROUPID_PARAM,groupId));
            }
        });
        int margin=getResources().getDimensionPixelSize(R.dimen.margin_size);
        contacts.setPadding(margin*2,margin,margin,margin);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(contacts, params);
    }

    @Override
    public void onUserLogin() {
        // Restarts list loading after login, since getDataFromServer sends nothing while logged
        // out.
        listView.loading();
        super.onUserLogin();
    }

    private void getDataFromServer(){
        // Without a login no request is sent.
        if(TszApplication.getInstance().isLogin()){
            Map<String, String> param = new HashMap<String, String>();
            param.put("userId", TszApplication.getInstance().getLoginModel().id);
            param.put("startIndex", startIndex + "");
            // Fixed page size of 20.
            param.put("pageSize", 20 + "");
            param.put(RED_GROUPID_PARAM, groupId + "");
            addRequest(Url.USERPRIVATES, param, USER_PRIVATE_RESPONSE);
        }
    }

    public int getDoor() {
        return door;
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // On the first page the refresh and load-more indicators stop after a one-second delay;
        // later pages stop load-more at once.
        if (startIndex == 0) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.stopRefresh();
                    listView.stopLoadMore();
                }
            }, 1000);
        }else {
            listView.stopLoadMore();
        }
        // The first page replaces the list. The clear happens before success is checked, so a
        // failed first-page response leaves the list empty.
        if(startIndex==0){
            list.clear();
            adapter.notifyDataSetChanged();
        }
        if(response.optBoolean("success")){
            JSONObject data=response.optJSONObject("data");
            if(data!=null){
                JSONArray dataList=data.optJSONArray("dataList");
                for(int i=0;i<dataList.length();i++){
                    list.add(new PrivateLetterListModel(dataList.optJSONObject(i)));
                }
                // A missing nextStartIndex reads as 0. For example, a value of 40 keeps load-more
                // on and the next onLoadMore sends startIndex=40, while 0 or -1 means there are no
                // further pages.
                startIndex = data.optLong("nextStartIndex", 0);
                if(startIndex==0||startIndex==-1){
                    listView.setPullLoadEnable(false);
                }else {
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
        // A logged-out user is sent to the login screen, yet the extras below are still read.
        if (!TszApplication.getInstance().isLogin())
            startActivity(new Intent(this, LoginActivity.class).putExtra("isFromRelogin", true));
        brandcontent=intent.getStringExtra(BRAND_CONTENT_PARAM);
        groupId=intent.getIntExtra(RED_GROUPID_PARAM,0);
        door = intent.getIntExtra(PARAM_IN_DOOR_INTEGER, 0);
        // Only a missing or zero group id makes the intent count as invalid.
        return groupId!=0;
    }

    @Override
    public void onRefresh() {
        // Resetting the cursor makes onResponse clear the list and treat the reply as the first
        // page.
        startIndex=0;
        getDataFromServer();
    }

    @Override
    public void onLoadMore() {
        // Continues from the cursor left by the last successful response.
        getDataFromServer();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case CHATLISTRESULT:
                onRefresh();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
