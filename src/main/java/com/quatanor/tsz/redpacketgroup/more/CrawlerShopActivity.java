/*
 * Shows one shop's details for a red-packet group and lets the user join its group or start store
 * certification. checkIntent reads the intent extras (one of two group models plus a flag), and
 * onCreate issues the shop-info request and builds the views. onResponse fills the text fields,
 * picture carousel and certification button from the reply, then calls bindData. Joining chains
 * server calls through onResponse by request code. When no group exists yet, a save-group call
 * runs first, and its reply triggers the join. Dialling goes through a permission screen whose
 * result arrives in onActivityResult.
 */
package com.quatanor.tsz.redpacketgroup.more;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.MoreRedPacketGroupModel;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.redpacketgroup.fight.ReceiveRedChatActivity;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;
import com.quatanor.tsz.redpacketgroup.my.auth.PersonalAuthActivity;
import com.quatanor.tsz.redpacketgroup.my.auth.StoreAuthInfoActivity;
import com.quatanor.tsz.view.AutoScrollViewPager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：爬取商家信息
 */
public class CrawlerShopActivity extends BaseActivity implements ViewPager.OnPageChangeListener ,View.OnClickListener{
    /**
     * Intent extra keys read by checkIntent. A caller supplies at least one of the two serialized
     * models, and the flag defaults to 0 when absent.
     */
    public static final String PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE = "moreRedPacketModel";
    public static final String PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE = "redPacketModel";
    public static final String PARAM_ACTIVITY_FLAG_INT = "activityFlag";
    private MoreRedPacketGroupModel moreRedPacketGroupModel;
    private RedPacketGroupModel redPacketGroupModel;
    private TextView findMasterIntroduce;//找总代
    /**
     * Values used by the code: 0 and 5 read moreRedPacketGroupModel for the shop request, and any
     * other value reads redPacketGroupModel. 1 shows the find-master block, 2 hides both action
     * areas, and every other value shows the join button.
     */
    private int activityFlag;// 0显示参加和抢几抢活动时显示 1表示大于一级表示参加加盟商活动  2 表示圈粉操作
    private ShopScrollPagerAdater adater;
    /**
     * Refilled in place on each shop-info reply, because this same list instance is handed to the
     * adapter in initData.
     */
    private ArrayList<String> picDatas; // 图片轮播的数据源
    private TransactionHelpDialog dialog;//交易帮助
    private String phone;
    private TextView phoneView;//商家电话
    /**
     * Coordinate string from the shop reply, passed unchanged to ShopLocationActivity when the
     * address is tapped.
     */
    private String coordBd;
    private TextView shopTypeView;//商家类型
    private String categoryName;
    private TextView shopNameView;//商家名字
    private String name;
    private TextView personalConsumeView;//人均消费
    private String perFee;
    private TextView cityView;//商家城市
    private String provinceName;
    private TextView shopAddrView;//商家地址
    private String address;
    private TextView serviceTimeView;// 营业时间
    private String businessTime;
    private TextView serviceView;// 商家服务描述
    private String storeService;
    /**
     * Codes 1, 3, 4 and 5 tag server requests handled in onResponse. Codes 2, 6 and 7 tag screens
     * started for a result.
     */
    private static final int FIND_GROUP_MASTER_REQUEST_CODE = 6;//找几抢活动
    private static final int JOIN_TO_SHOP_GROUP_REQUEST_CODE = 5;//圈粉之后加入到圈粉群
    private static final int PERMISSION_REQUEST_CODE = 2;//拨打电话请求
    private static final int JOIN_TO_RED_PACKET_GROUP_REQUEST_CODE = 3;//加入到红包群
    private static final int SAVE_BUSI_GROUP_REQUEST_CODE = 4;//创建一个店铺对应的红包群
    private static final int START_LOGIN_REQUEST_CODE = 7;
    private RelativeLayout findMasterView;
    private LinearLayout dotLayout;
    /**
     * Shared size and side margins for every carousel dot built in updateDotLayout.
     */
    private LinearLayout.LayoutParams dotParams;
    private TextView findMasterTv;
    private TextView joinInView;
    private AutoScrollViewPager viewPager;
    /**
     * Holds the id returned by the save-group call, so the later join reply can pass it to
     * FindGroupMasterActivity.
     */
    private int groupId;
    private static final int GET_SHOP_INFO_REQUEST_CODE = 1;
    /**
     * Stays null until the first shop reply, so tapping find-master before that matches no branch
     * in onClick and does nothing.
     */
    private String auditState;

    /**
     * Sets the title from whichever model the flag selects, inflates the layout, requests the shop
     * info, then builds data and views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flags 0 and 5 read the title from moreRedPacketGroupModel, and all others from
        // redPacketGroupModel. A missing model leaves the title unset.
        if (activityFlag == 0 || activityFlag == 5) {
            if (moreRedPacketGroupModel != null) {
                setTitle(moreRedPacketGroupModel.getBrandContent());
            }
        } else {
            if (redPacketGroupModel != null) {
                setTitle(redPacketGroupModel.getBrandContent());
            }
        }
        setContentView(R.layout.activity_yet_claimed_shop);
        // The reply handler writes into picDatas, adater and the views, so it depends on initData
        // and initView having run by the time the reply is handled.
        getShopInfoFromServer();
        // Must run before initView, which installs adater on the pager. If the order were
        // reversed, a null adapter would be set.
        initData();
        initView();
    }

    private void initView() {
        findMasterIntroduce = (TextView) findViewById(R.id.introduce);
        findMasterIntroduce.setOnClickListener(this);
        findMasterView = (RelativeLayout) findViewById(R.id.find_master_layout);
        findMasterView.setOnClickListener(this);
        findMasterTv = (TextView) findViewById(R.id.find_master);
        findMasterTv.setOnClickListener(this);
        dotLayout = (LinearLayout) findViewById(R.id.dot_layout);
        joinInView = (TextView) findViewById(R.id.join_in);
        joinInView.setOnClickListener(this);
        shopNameView = (TextView) findViewById(R.id.shop_name);
        personalConsumeView = (TextView) findViewById(R.id.consume_persoanl);
        cityView = (TextView) findViewById(R.id.city);
        shopTypeView = (TextView) findViewById(R.id.shop_type);
        shopAddrView = (TextView) findViewById(R.id.shop_location);
        shopAddrView.setOnClickListener(this);
        phoneView = (TextView) findViewById(R.id.shop_phone);
        phoneView.setOnClickListener(this);
        serviceTimeView = (TextView) findViewById(R.id.shop_time);
        serviceView = (TextView) findViewById(R.id.shop_service);
        viewPager = (AutoScrollViewPager) findViewById(R.id.view_pager);
        // Keeps up to three pages on each side alive and advances the carousel every 4000 ms. Page
        // changes come back through onPageSelected to redraw the dots.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adater);
        viewPager.addOnPageChangeListener(this);
        viewPager.startScroll(4000);

        // Posted so the existing layout params are read after the view is attached.
        viewPager.post(() -> {
            ViewGroup.LayoutParams params = viewPager.getLayoutParams();
            // Scales 400 px against a 1080-px-tall screen. For example, a 1920-px screen gives
            // 1920 / 1080.0 * 400.0 = 711.1, which is cast to 711.
            params.height = (int) (getResources().getDisplayMetrics().heightPixels / 1080.0 * 400.0);
            viewPager.setLayoutParams(params);
        });

        // Flag 1 hides the join button and shows the find-master block. Flag 2 hides both. Flag 5
        // and every other value show only the join button.
        if (activityFlag == 1) {
            joinInView.setVisibility(View.GONE);
            findMasterView.setVisibility(View.VISIBLE);
            SpannableString spString = new SpannableString(getResources().getString(R.string.tsz_recharge_card_introduce));
            ForegroundColorSpan fcSpan = new ForegroundColorSpan(ContextCompat.getColor(CrawlerShopActivity.this, R.color.color_main));
            // The span bounds come from the text the introduce view already holds, not from
            // spString. With a length of 20, the span covers positions 14 to 19, which is five
            // characters, stopping one before the end.
            spString.setSpan(fcSpan, findMasterIntroduce.getText().length() - 6, findMasterIntroduce.getText().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            findMasterIntroduce.setText(spString);
        } else if (activityFlag == 2) {
            joinInView.setVisibility(View.GONE);
            findMasterView.setVisibility(View.GONE);
        } else if (activityFlag == 5) {  // 说明是从圈粉群中跳转过来的
            joinInView.setVisibility(View.VISIBLE);
            findMasterView.setVisibility(View.GONE);
        } else {
            joinInView.setVisibility(View.VISIBLE);
            findMasterView.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the fields from the last shop reply into the views. An empty service, phone, time or
     * address shows a placeholder string instead.
     */
    private void bindData() {
        shopNameView.setText(name);
        personalConsumeView.setText(getResources().getString(R.string.persoanl_consume, perFee));
        cityView.setText(provinceName);
        shopTypeView.setText(categoryName);
        // The reply's optString calls yield "" for a missing key, which is why the checks compare
        // against the empty string.
        if ("".equals(storeService)) {
            serviceView.setText(getResources().getString(R.string.no_service));
        } else {
            serviceView.setText(storeService);
        }
        if (!"".equals(phone)) {
            phoneView.setText(phone);
        } else {
            phoneView.setText(getResources().getString(R.string.no_));
        }
        if (!"".equals(businessTime)) {
            serviceTimeView.setText(businessTime);
        } else {
            serviceTimeView.setText(getResources().getString(R.string.no_));
        }
        if (!"".equals(address)) {
            shopAddrView.setText(address);
        } else {
            shopAddrView.setText(getResources().getString(R.string.no_));
        }
    }

    /**
     * 重新拉去店铺的信息 刷新view
     */
    private void getShopInfoFromServer() {
        // Flags 0 and 5 build identical parameters from moreRedPacketGroupModel. Other flags use
        // redPacketGroupModel, whose group id comes from getId rather than getGroupId. Also rerun
        // after the certification screen returns.
        if (activityFlag == 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("busiId", moreRedPacketGroupModel.getBusiId());
            params.put("authType", "" + moreRedPacketGroupModel.getAuthType());
            params.put("groupId", "" + moreRedPacketGroupModel.getGroupId());
            params.put("city", "" + TszApplication.getInstance().getLocationCityModel().id);
            params.put("flag","1");
            addRequest(Url.GET_CERTIFICATION_SHOP_INFO, params, GET_SHOP_INFO_REQUEST_CODE);
        } else if (activityFlag == 5) {
            HashMap<String, String> params = new HashMap<>();
            params.put("busiId", moreRedPacketGroupModel.getBusiId());
            params.put("authType", "" + moreRedPacketGroupModel.getAuthType());
            params.put("groupId", "" + moreRedPacketGroupModel.getGroupId());
            params.put("city", "" + TszApplication.getInstance().getLocationCityModel().id);
            params.put("flag","1");
            addRequest(Url.GET_CERTIFICATION_SHOP_INFO, params, GET_SHOP_INFO_REQUEST_CODE);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("busiId", redPacketGroupModel.getBusiId());
            params.put("authType", "" + redPacketGroupModel.getAuthType());
            params.put("groupId", "" + redPacketGroupModel.getId());
            params.put("city", "" + TszApplication.getInstance().getLocationCityModel().id);
            params.put("flag","1");
            addRequest(Url.GET_CERTIFICATION_SHOP_INFO, params, GET_SHOP_INFO_REQUEST_CODE);
        }
    }

    /**
     * Dispatches server replies by request code. Each handler acts only when "success" is true,
     * and every reply is then passed on to super.onResponse.
     */
    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_SHOP_INFO_REQUEST_CODE:
                // A successful reply with no data object skips the field updates but still calls
                // bindData, so the views show whatever values the fields already held.
                if (response.optBoolean("success")) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        coordBd = data.optString("coordBd");
                        phone = data.optString("phone");
                        perFee = data.optString("perFee");
                        provinceName = data.optString("provinceName");
                        address = data.optString("address");
                        categoryName = data.optString("categoryName");
                        name = data.optString("name");
                        businessTime = data.optString("businessTime");
                        storeService = data.optString("storeService");

                        auditState = data.optString("auditState");//0：无认证数据，1：审核中，2：认证失败，3：认证成功

                        // Per the state legend above, only a failed certification (2) or any
                        // unlisted value disables the button. Pending (1), success (3) and no data
                        // (0) keep it clickable with the find-master label.
                        if (!"0".equals(auditState) && !"1".equals(auditState) && !"3".equals(auditState)) {
                            findMasterTv.setClickable(false);
                            findMasterTv.setText(getResources().getString(R.string.certification_ing));
                            findMasterTv.setTextColor(getResources().getColor(R.color.color_white));
                            findMasterTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.drawable_gray_background));
                        } else {
                            findMasterTv.setClickable(true);
                            findMasterTv.setText(getResources().getString(R.string.find_master));
                            findMasterTv.setTextColor(getResources().getColor(R.color.color_white));
                            findMasterTv.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_round_button_selector));
                        }

                        // 重新拉取时替换原有的图片, 避免重复
                        picDatas.clear();
                        // The list is cleared before this block runs, so each reply replaces the
                        // pictures. A missing or empty picUrl array leaves the carousel empty.
                        JSONArray picUrl = data.optJSONArray("picUrl");
                        if (picUrl != null && picUrl.length() > 0) {
                            for (int i = 0; i < picUrl.length(); i++) {
                                picDatas.add(picUrl.optString(i));
                            }
                        }
                        // The adapter is notified after the list is mutated so that it redraws the
                        // new pictures.
                        adater.notifyDataSetChanged();
                    }
                    bindData();
                }
                break;
            // Reply to a join request. For a shop without isAddAuth, the reply data becomes a
            // RedPacketGroupModel, group lists are refreshed by broadcast, and the chat screen
            // opens. For a certified shop, the code only broadcasts refreshes and closes.
            case JOIN_TO_RED_PACKET_GROUP_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    if (moreRedPacketGroupModel.isAddAuth() == 0) {     // 表示不是认证好的店铺
                        RedPacketGroupModel model = new RedPacketGroupModel(response.optJSONObject("data"));
                        sendBroadcast(new Intent("com.quatanor.tsz.action/refreshGroupStatus"));
                        sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                        finish();
                        // finish is called first and the chat activity is started after it from
                        // the same screen. The new screen receives the group model built from this
                        // reply.
                        startActivity(new Intent(this, ReceiveRedChatActivity.class).putExtra("redPacketGroupModel", model));
                    } else {    // 表示已近认证的店铺
                        sendBroadcast(new Intent("com.quatanor.tsz.action/refreshGroupStatus"));
                        sendBroadcast(new Intent("com.quatanor.tsz.action.ActionRefreshAddGroupStatus"));
                        sendBroadcast(new Intent(SearchMoreRedPacketGroupActivity.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                        finish();
                    }
                }
                break;
            // Second step of joining a group that did not exist yet. A positive returned id is
            // stored in groupId and used for the join request. Zero or a missing value stops the
            // chain silently.
            case SAVE_BUSI_GROUP_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    groupId = response.optInt("data");
                    if (groupId > 0) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("userId", TszApplication.getInstance().getLoginModel().id);
                        params.put("groupId", "" + groupId);
                        params.put("groupUserId", "" + moreRedPacketGroupModel.getUserId());
                        addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, JOIN_TO_SHOP_GROUP_REQUEST_CODE);
                    }
                }
                break;
            // Final step of the create-then-join path. The user lands on FindGroupMasterActivity
            // with the shop name, busiId and the new groupId, three refresh broadcasts go out, and
            // this screen closes.
            case JOIN_TO_SHOP_GROUP_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    startActivity(new Intent(this, FindGroupMasterActivity.class).putExtra("shopName", moreRedPacketGroupModel.getBrandContent()).
                            putExtra("busiId", moreRedPacketGroupModel.getBusiId()).putExtra("groupId", groupId));
                    sendBroadcast(new Intent("com.quatanor.tsz.action/refreshGroupStatus"));
                    sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_FIGHT_RED_PACKET_GROUP_LIST()));
                    sendBroadcast(new Intent("com.quatanor.tsz.action.ActionRefreshAddGroupStatus"));
                    finish();
                }
                break;
        }
        super.onResponse(response, requestCode);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Prepares the carousel list, the dot size and the adapter that initView attaches.
        picDatas = new ArrayList<>();
        int size = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Enlarges the dot by two fifths using integer division. For example, 20 gives 20 + 20 / 5
        // * 2 = 28, and 12 gives 12 + 2 * 2 = 16.
        size += size / 5 * 2;
        dotParams = new LinearLayout.LayoutParams(size, size);
        int paddingSize = getResources().getDimensionPixelSize(R.dimen.margin_small_size);
        dotParams.leftMargin = paddingSize;
        dotParams.rightMargin = paddingSize;
        adater = new ShopScrollPagerAdater(this, picDatas);
    }

    @Override
    public void onClick(View view) {
        // Routes taps on the find-master button, the help text, address, phone and join button.
        // Other ids fall through with no action.
        switch (view.getId()) {
            case R.id.find_master:
                // Auth state "0" opens the personal-auth form in store mode and refreshes the shop
                // info when that form returns. States "1" and "3" open the certification details
                // view. Ids come from moreRedPacketGroupModel when present, otherwise from
                // redPacketGroupModel.
                if ("0".equals(auditState)) {
                    if (moreRedPacketGroupModel == null) {
                        startActivityForResult(new Intent(this, PersonalAuthActivity.class).putExtra("isStoreAuthMode", true)
                                .putExtra("busiId", redPacketGroupModel.getBusiId()).putExtra("groupId", redPacketGroupModel.getId()), FIND_GROUP_MASTER_REQUEST_CODE);
                    } else {
                        startActivityForResult(new Intent(this, PersonalAuthActivity.class).putExtra("isStoreAuthMode", true)
                                .putExtra("busiId", moreRedPacketGroupModel.getBusiId()).putExtra("groupId", moreRedPacketGroupModel.getGroupId()), FIND_GROUP_MASTER_REQUEST_CODE);
                    }
                } else if ("1".equals(auditState) || "3".equals(auditState)) {
                    if (moreRedPacketGroupModel == null) {
                        startActivity(new Intent(this, StoreAuthInfoActivity.class).putExtra("groupId", redPacketGroupModel.getId())
                                .putExtra("type", 2));
                    } else {
                        startActivity(new Intent(this, StoreAuthInfoActivity.class).putExtra("groupId", moreRedPacketGroupModel.getGroupId())
                                .putExtra("type", 2));
                    }
                }
                break;
            case R.id.introduce:
                // A new dialog is created on each tap and replaces the previous reference.
                dialog = new TransactionHelpDialog(this, getResources().getString(R.string.what_tsz_recharge_card), getResources().getString(R.string.tsz_recharge_card_introduce_detail));
                dialog.show();
                break;
            case R.id.shop_location:
                // Passes the coordinate string from the last reply. It is null if no reply has
                // arrived yet.
                startActivity(new Intent(this, ShopLocationActivity.class).putExtra("coordBD", coordBd).putExtra("activityFlag", 1));
                break;
            case R.id.shop_phone:
                // The number is not dialled here. The permission screen runs first, and
                // onActivityResult places the call with the text phoneView shows. Nothing is
                // started when the shop has no number.
                if (phone == null || "".equals(phone)) {
                    break;
                }
                // The permission screen is started from a posted runnable, and its result returns
                // under PERMISSION_REQUEST_CODE.
                phoneView.post(() -> startActivityForResult(
                        new Intent(CrawlerShopActivity.this, PermissionsActivity.class).putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(), new String[]{Manifest.permission.CALL_PHONE}).putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(), getString(R.string.call_phone)),
                        PERMISSION_REQUEST_CODE));
                break;
            case R.id.join_in:
                // A logged-out user is sent to login first, and joinToGroup runs through
                // onUserLogin. A logged-in user joins at once.
                if (!TszApplication.getInstance().isLogin()) {
                    startActivityForResult(new Intent(CrawlerShopActivity.this, LoginActivity.class).putExtra("isFromRelogin", true), START_LOGIN_REQUEST_CODE);
                } else {
                    joinToGroup();
                }
                break;

        }
    }

    /**
     * Callback after login, which continues the join the user started from the join button.
     */
    @Override
    public void onUserLogin() {
        joinToGroup();
    }

    /**
     * Reads only moreRedPacketGroupModel, which the join button uses. A positive group id joins
     * that group directly under code 3. Otherwise a group is first created for the shop's busiId
     * and city under code 4, and its reply chains the join.
     */
    private void joinToGroup() {
        if (moreRedPacketGroupModel.getGroupId() > 0) {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("groupId", "" + moreRedPacketGroupModel.getGroupId());
            params.put("groupUserId", "" + moreRedPacketGroupModel.getUserId());
            addRequest(Url.JOIN_TO_RED_PACKET_GROUP, params, JOIN_TO_RED_PACKET_GROUP_REQUEST_CODE);
        } else {
            HashMap<String, String> params = new HashMap<>();
            params.put("userId", TszApplication.getInstance().getLoginModel().id);
            params.put("cityId", "" + TszApplication.getInstance().getLocationCityModel().id);
            params.put("busiId", moreRedPacketGroupModel.getBusiId());
            addRequest(Url.SAVE_BUSI_GROUP_BASE, params, SAVE_BUSI_GROUP_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
                // Dials the text currently in phoneView, which is the phone value from bindData,
                // because onClick skips this flow when that value is empty.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneView.getText().toString()));
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneView.getText().toString()));
                }
                startActivity(intent);
            } else {
                // Any result other than the granted code shows a short "insufficient permissions"
                // toast and places no call.
                Toast.makeText(this, R.string.insufficient_permissions, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == FIND_GROUP_MASTER_REQUEST_CODE) {
            getShopInfoFromServer();
        }
    }

    /**
     * Reads the two models and the flag from the launching intent, with the flag defaulting to 0.
     * Returns true when at least one model is present.
     */
    @Override
    public boolean checkIntent(Intent intent) {
        moreRedPacketGroupModel = (MoreRedPacketGroupModel) intent.getSerializableExtra(PARAM_MORE_RED_PACKET_GROUP_MODEL_SERIALIZABLE);
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_RED_PACKET_GROUP_MODEL_SERIALIZABLE);
        activityFlag = intent.getIntExtra(PARAM_ACTIVITY_FLAG_INT, 0);//0显示参加和抢几抢活动时显示
        return moreRedPacketGroupModel != null || redPacketGroupModel != null;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each page change rebuilds the full dot row so the highlight follows the current page.
     */
    @Override
    public void onPageSelected(int position) {
        updateDotLayout();
    }

    /**
     * Replaces every dot with a new view, one per picture. The row is hidden when there are zero
     * or one pictures.
     */
    private void updateDotLayout() {
        dotLayout.removeAllViews();
        for (int i = 0; i < picDatas.size(); i++) {
            View view = new View(this);
            // Wraps the pager position onto the picture count. For example, item 7 with 3 pictures
            // gives 7 % 3 = 1, so dot 1 is highlighted. An empty list never reaches this line
            // because the loop does not run.
            if (viewPager.getCurrentItem() % picDatas.size() == i) {
                view.setBackgroundResource(R.drawable.guide_dot_highlight_shape);
            } else {
                view.setBackgroundResource(R.drawable.guide_dot_normal_shape);
            }
            dotLayout.addView(view, i, dotParams);
        }

        if (picDatas.size() == 0 || picDatas.size() == 1) {
            dotLayout.setVisibility(View.GONE);
        } else {
            dotLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
