/*
 * Runs the screen for sending a red packet by private message, where the user enters an amount,
 * picks or types a title, and may add ad content and images. onCreate wires the views and starts
 * three requests: one fills the title suggestions (datas), one fills a content list (list), and
 * one stores the account info (balance, phone flag, security-password flag). onResume repeats the
 * account-info request. A click on the payment view checks the amount, then hands the form, the
 * cached account info and the launch extras to PrivateMsgSelectPayWayPopupWindow. The suggestion
 * popup is built on first use once suggestions exist, and two receivers registered in onCreate
 * close the screen.
 */
package com.quatanor.tsz.home.redpacket.send.privatemsgredpacket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketTemplateModel;
import com.quatanor.tsz.my.ImageSelectorPopupWindow;
import com.quatanor.tsz.my.wallet.PrivateMsgSelectPayWayPopupWindow;
import com.quatanor.tsz.view.AddImageGridView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrivatemsgRedpacketActivity extends BaseActivity
        implements AdapterView.OnItemClickListener, View.OnClickListener, ImageSelectorPopupWindow.OnSelectedListener {

    /**
     * Balance from the latest account-info response; 0 until a response with data arrives, and
     * passed to the payment popup unchanged.
     */
    private int userResidue;
    /**
     * Recipient id read in checkIntent; getLongExtra leaves it 0 when the extra is absent.
     */
    private long personalId;
    private String personalName;
    /**
     * Read only when activityFlag is 1, to prefill images, title and ad text; it must be non-null
     * in that case.
     */
    private RedPacketTemplateModel model;//传入的模板
    private String groupThumb;
    // 选择标题的item内容
    private ArrayList<String> datas;
    /**
     * Stays null until initPopupWindow first runs with suggestions loaded; that instance is then
     * reused for every later show.
     */
    private PopupWindow popupView;// pop弹层
    private RelativeLayout normalMessage;
    private RelativeLayout lineView;
    private SelectMessageAdapter mSelectAdapter;
    private ListView listView;
    /**
     * Security-password flag from the account-info response; optInt yields 0 when the key is
     * missing, and 0 is also the value before any response.
     */
    private int isSecurityPwd;
    private EditText ad_url;// 广告内容
    private EditText amount;
    /**
     * Phone flag from the account-info response; false until a response with data sets it.
     */
    private boolean isPhoneNum;
    private AddImageGridView addImageGridView;
    private int groupId;
    /**
     * Launch mode from the intent; the value 1 makes onCreate prefill the form from model, and any
     * other value leaves the form empty.
     */
    private int activityFlag;
    /**
     * Read from the intent and passed as the first argument to the payment popup, with no other
     * use here.
     */
    private int door;
    /**
     * Filled by the content-list request, storing each array element through its toString.
     */
    private ArrayList<String> list;// 存放获取内容集合

    // 广告发送成功后的广播
    public static final String ACTION_SHARE_AD_RED_PACKET_SUCCESS = "com.quatanor.tsz.action.shareAdPacketSuccess";
    // 私信发赠成功的广播
    public static final String ACTION_SEND_PRIVATE_RED_PACKET = "com.quatanor.tsz.action.send/PrivateRedSuccess";// 发送红包成功广播
    /**
     * Fetched in onCreate and used to hide the keyboard when the title loses focus, before
     * payment, and when a suggestion is picked.
     */
    private InputMethodManager imm = null;
    // intent参数的key
    public static final String PARAM_RED_PACKET_TEMPLATE_MODEL = "privateTemlateModel";
    /**
     * Extra keys read by checkIntent; a missing int or long extra becomes 0, and a missing string
     * or model becomes null.
     */
    public static final String PARAM_START_ACTIVITY_FLAG = "activityFlag";
    public static final String PARAM_PERSONAL_ID_LONG = "personalId";
    public static final String PARAM_PERSONAL_NAME_STRING = "personalName";
    public static final String PARAM_BRAND_LOGO_STRING = "groupLogo";
    public static final String PARAM_GROUPID_INTEGER = "groupId";
    public static final String PARAM_DOOR_INTEGER = "door";

    /**
     * Finishes this screen when the ad-share success action is broadcast; it is registered in
     * onCreate and must be unregistered in onDestroy.
     */
    private BroadcastReceiver shareAdSuccessReceiver;

    /**
     * Finishes this screen when the private red packet send-success action is broadcast; its
     * registration is paired the same way.
     */
    private BroadcastReceiver sendPrivateRedPacketReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.set_privatemsg_red_packet);
        setContentView(R.layout.activity_privatemsg_redpacket);

        // Created before the requests below so the content-list callback always has a list to
        // append to.
        list = new ArrayList<>(); //用于放获取的集合
        //初始化控件与广播
        TextView payment_method = findViewById(R.id.payment_method);
        payment_method.setOnClickListener(this);
        RelativeLayout adUrlTitleView = findViewById(R.id.ad_url_title);
        adUrlTitleView.setOnClickListener(this);
        //输入法管理，用于隐藏键盘
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        //      图片的
        addImageGridView = findViewById(R.id.add_image_grid_view);

        amount = findViewById(R.id.amount);
        ad_url = findViewById(R.id.ad_context);
        ad_url.setOnClickListener(this);
        privateRedpacketTitle = findViewById(R.id.private_Redpacket_Title);

        privateRedpacketTitle.setOnClickListener(this);

        normalMessage = findViewById(R.id.second_title);
        lineView = findViewById(R.id.line_view);   //线的部分
        //      初始化集合
        datas = new ArrayList<>();


        // When the amount field gains focus while holding text, the caret moves to the end so new
        // digits append rather than insert.
        amount.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus&&!TextUtils.isEmpty(amount.getText())){
                amount.setSelection(amount.getText().length());
            }
        });


        // Clearing the title reopens the suggestion popup, but only once suggestions have loaded.
        // Non-empty text keeps the caret at the end, for example after a picked suggestion is set.
        privateRedpacketTitle.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        //拿到当前输入框的内容
                        if ("".equals(privateRedpacketTitle.getText().toString())) {
                            if (datas.size() > 0) {
                                // 显示pop
                                initPopupWindow();
                            }
                        }else{
                            // setSelection changes only the caret, not the text, so it does not
                            // fire this watcher again.
                            privateRedpacketTitle.setSelection(privateRedpacketTitle.getText().length());
                        }
                    }
                }
        );

        privateRedpacketTitle.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && !TextUtils.isEmpty(privateRedpacketTitle.getText())) {
                //关闭软件盘
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            }
        });


        // A new focus listener replaces the one set just above, so on the title only this one
        // runs. Gaining focus opens the popup, which returns at once while datas is still empty.
        privateRedpacketTitle.setOnFocusChangeListener((v, hasFocus) -> {

            if (hasFocus) {
                initPopupWindow();
            }
        });

        //获取内容列表
        addRequest(Url.PRIVATE_MSG_REDPACKET_GET_CONTEXTLIST, null, 0, (response, requestCode) -> {
            // Only a response with success true and a data array adds entries; any other response
            // leaves list empty.
            if (response.optBoolean("success", false)) {
                JSONArray data = response.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        list.add(data.opt(i).toString());
                    }
                }
            }
        });


        privateRedpacketTitle.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );

        // Stores the balance and the two flags that the payment popup needs; onResume sends the
        // same request again to refresh them.
        addRequest(Url.GET_SEND_PRIVATE_REDPACKET_INFO, null, 0, (response, requestCode) -> {
            //返回剩余余额、是否设置号码、是否设置安全密码
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    //剩余的额度
                    userResidue = data.optInt("userResidue");
                    //是否设置号码
                    isPhoneNum = data.optBoolean("isPhoneNum");
                    //是否设置安全密码
                    isSecurityPwd = data.optInt("isSecurityPwd");
                }
            }
        });


        //若果编辑框有字符串才提示输入图片
        if (!TextUtils.isEmpty(ad_url.getText())) {
            // The check runs once during creation, before any prefill below. It shows the hint
            // only when ad text exists and the grid holds no images.
            if (addImageGridView.getDatas().size() == 0) {
                Toast.makeText(this, getResources().getString(R.string.add_url_hint), Toast.LENGTH_LONG).show();
            }
        }

        // Prefills from the template when launched with flag 1; this dereferences model, so a
        // caller passing flag 1 must also pass the model extra.
        if (activityFlag == 1) {
            addImageGridView.setDatas(model.getPicUrlList());  //图片的布局赋值
            privateRedpacketTitle.setText(model.getExtensionSub());
            ad_url.setText(model.getVideoUrl());
        }

        // Loads the title suggestions that feed the popup and its adapter; until this response
        // arrives, initPopupWindow shows nothing.
        addRequest(Url.PRIVATE_MSG_RED_NORMAL_MESSAGE, null, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONArray data = response.optJSONArray("data");
                if (data != null) {
                    for (int i = 0; i < data.length(); i++) {
                        datas.add(data.optString(i));
                    }
                }
            }
        });




        //接受发布成功的广播 用于结束页面
        shareAdSuccessReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PrivatemsgRedpacketActivity.this.finish();
            }
        };

        // Registered here and removed in onDestroy; the two calls must stay paired, one for each
        // receiver.
        registerReceiver(shareAdSuccessReceiver, new IntentFilter(ACTION_SHARE_AD_RED_PACKET_SUCCESS));

        sendPrivateRedPacketReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PrivatemsgRedpacketActivity.this.finish();
            }
        };

        registerReceiver(sendPrivateRedPacketReceiver, new IntentFilter(ACTION_SEND_PRIVATE_RED_PACKET));
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the account info again on every resume so the payment popup gets the latest
        // values. On first start this runs in addition to the request made in onCreate.
        addRequest(Url.GET_SEND_PRIVATE_REDPACKET_INFO, null, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    //剩余的额度
                    userResidue = data.optInt("userResidue");
                    //是否设置号码
                    isPhoneNum = data.optBoolean("isPhoneNum");
                    //是否设置安全密码
                    isSecurityPwd = data.optInt("isSecurityPwd");
                }
            }
        });



    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Copies the launch extras into fields and always returns true, so no intent is refused
        // here.
        personalId = intent.getLongExtra(PARAM_PERSONAL_ID_LONG, 0);
        personalName = intent.getStringExtra(PARAM_PERSONAL_NAME_STRING);
        groupThumb = intent.getStringExtra(PARAM_BRAND_LOGO_STRING);
        groupId = intent.getIntExtra(PARAM_GROUPID_INTEGER, 0);
        activityFlag = intent.getIntExtra(PARAM_START_ACTIVITY_FLAG, 0);
        model = (RedPacketTemplateModel) intent.getSerializableExtra(PARAM_RED_PACKET_TEMPLATE_MODEL);
        door = intent.getIntExtra(PARAM_DOOR_INTEGER,0);
        return true;
    }

    @Override
    public void onSelected(int i) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards picker results to the image grid, whose data list is later passed to the
        // payment popup.
        addImageGridView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's id; only the title, the ad title row and the payment
        // views are handled.
        switch (v.getId()) {
            case R.id.private_Redpacket_Title:
                initPopupWindow();
                break;
            // Makes the ad content field focusable and moves focus to it, so tapping the title row
            // starts input in the field below.
            case R.id.ad_url_title:
                //如果点击的是广告的内容
                ad_url.setFocusable(true);
                ad_url.setFocusableInTouchMode(true);
                ad_url.requestFocus();
                ad_url.requestFocusFromTouch();
                break;
            case R.id.payment_method:
            case R.id.payment_method1:

                //隐藏键盘
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);

                // An empty amount is refused before parsing, with the same toast the parse failure
                // shows.
                if ("".equals(amount.getText().toString())) {
                    Toast.makeText(this, "请输入红包的金额~", Toast.LENGTH_SHORT).show();
                    return;
                }
                double money;
                try {
                    money = Double.valueOf(amount.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, "请输入红包的金额~", Toast.LENGTH_SHORT).show();
                    return;
                }
                PrivateMsgSelectPayWayPopupWindow privateMsgSelectPayWayPopupWindow = new PrivateMsgSelectPayWayPopupWindow(this);
                // The amount is parsed with Double.valueOf; text that does not parse is refused
                // above. The balance, phone flag and password flag passed here are whatever the
                // most recent info request stored.
                privateMsgSelectPayWayPopupWindow.show(door,isPhoneNum, true, money, userResidue, isSecurityPwd, personalId,  personalName, groupId, addImageGridView.getDatas(), groupThumb, privateRedpacketTitle.getText().toString());
                break;
        }
    }

    // 显示 初始化popwindow
    private void initPopupWindow() {

        // The popup, listView and popEidtTextView are created only on the first call made once
        // suggestions have loaded, and reused afterwards. Any code that touches listView or
        // popEidtTextView must run after that call.
        if (popupView == null && datas.isEmpty()) {
            return;
        }
        // Records whether this call builds the popup, so the edit-field watcher below is attached
        // only once rather than on each show.
        boolean firstCreate = popupView == null;
        if (popupView == null) {//如果第一此没创建，就渲染
            // 加载要显示的视图
            // 第一步 把该layout布局加载成view
            View view = LayoutInflater.from(this).inflate(R.layout.private_msg_red_pop_layout, null);

            // 关联listView
            listView = view.findViewById(R.id.pop_listview);
            // 找到控件
            popEidtTextView = view.findViewById(R.id.pop_layout_ed);
            //设置listview的分割线
            listView.setDividerHeight(1);

            mSelectAdapter = new SelectMessageAdapter();

            // The first row is measured to size the popup. The early return above guarantees datas
            // has an element at index 0 here. measure(0, 0) passes unspecified specs, so the row
            // takes its natural height.
            View childView = mSelectAdapter.getView(0, null, listView);
            // Popup height is 4 rows plus 4 dividers plus 6 margin_size units. With a 40px row, a
            // 1px divider and a 10px margin, that gives 160 + 4 + 60 = 224px. The width matches
            // normalMessage.
            childView.measure(0, 0);
            // 创建PopuWindow
            popupView = new PopupWindow(view, normalMessage.getMeasuredWidth(), childView.getMeasuredHeight() * 4 + listView.getDividerHeight() * 4 + getResources().getDimensionPixelSize(R.dimen.margin_size) * 5 + getResources().getDimensionPixelSize(R.dimen.margin_size), true);
        }
        //设置适配器
        listView.setAdapter(mSelectAdapter);
        //设置popwindow的背景
        popupView.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        //位置
        popupView.showAsDropDown(lineView);


        // Listview条目点击事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            //隐藏键盘
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
            //拿到列表中的当前条目的数据
            privateRedpacketTitle.setText(datas.get(position));
            //消失popwindow
            dismissPopWindow();
        });

        // 给popwindow 里面的editText 设置监听器
        if (firstCreate) popEidtTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The first change that leaves the field non-empty closes the popup and copies
                // that text into the title. Setting the title then fires the title watcher, which
                // moves the caret to the end.
                if (!"".equals(popEidtTextView.getText().toString())) {
                    // 让pop消失
                    popupView.dismiss();
                    // 让内容赋值给编辑框
                    privateRedpacketTitle.setText(popEidtTextView.getText().toString());
                    // Clearing the popup field makes this watcher run again with empty text, which
                    // the check above ignores. The watcher is added only when the popup is first
                    // created.
                    popEidtTextView.setText("");
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        // Unregisters both receivers registered in onCreate; each one must be registered exactly
        // once before this runs.
        super.onDestroy();
        unregisterReceiver(sendPrivateRedPacketReceiver);
        unregisterReceiver(shareAdSuccessReceiver);
    }

    /**
     * 让popwindow消失的方法
     */
    public void dismissPopWindow() {

        // Does nothing when the popup was never built or is already hidden, so callers need no
        // check of their own.
        if ((popupView != null) && popupView.isShowing()) {
            popupView.dismiss();
        }
    }

    // 定义适配器
    class SelectMessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Yields 0 for a null or empty list, otherwise the number of loaded suggestions.
            return datas != null && datas.size() > 0 ? datas.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the suggestion string at the given position, indexing the same datas list
            // the count is taken from.
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles row views: a new row is inflated and tagged with its holder, while a reused row
         * gets its holder back from the tag, and either way the text is set from datas.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            ViewHolder viewHolder = null;

            if (convertView == null) {
                //创建布局
                viewHolder = new ViewHolder();
                convertView = View.inflate(PrivatemsgRedpacketActivity.this, R.layout.private_msg_pop_item, null);
                //找到布局
                viewHolder.messageView = convertView.findViewById(R.id.message);

                // 设置tage
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            //给控件赋值
            viewHolder.messageView.setText(datas.get(position));
            return convertView;
        }
    }

    /**
     * Caches the row's text view so recycled rows skip a second findViewById.
     */
    class ViewHolder {
        TextView messageView;
    }

    /**
     * Created with the popup in initPopupWindow and null before then; its watcher copies typed
     * text into privateRedpacketTitle.
     */
    private EditText popEidtTextView;
    // 私信标题文字
    private EditText privateRedpacketTitle;

}
