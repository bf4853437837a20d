/*
 * Shows the signed-in user's own profile page: name, avatar, gender, signature, red dots, and
 * entry points to wallet, settings, sharing and records. On creation it first shows a profile
 * cached in SharedPreferences, if that cache belongs to the current login id, and then fetches a
 * fresh copy from the server. Most server replies come back through onResponse and are routed by
 * request code; results from started activities go through onActivityResult the same way. Changing
 * the avatar is a chain: camera or gallery, then crop, then upload, then set avatar, then refetch.
 * Login and info broadcasts also trigger a refetch, and each red-dot reply is rebroadcast so the
 * host can mark the tab.
 */
package com.quatanor.tsz.my;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.application.CropImageActivity;
import com.quatanor.tsz.application.PhotoPickerActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.monitor.SentRedPacketActivity;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.LoginModel;
import com.quatanor.tsz.model.PersonInfoModel;
import com.quatanor.tsz.model.ShareModel;
import com.quatanor.tsz.my.groupaccount.GroupAccountActivity;
import com.quatanor.tsz.my.settings.SettingsActivity;
import com.quatanor.tsz.my.wallet.MyWalletActivity;
import com.quatanor.tsz.qqapi.QQShareHelper;
import com.quatanor.tsz.redpacketgroup.RedPacketGroupFragment;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.view.TszProgressPopupWindow;
import com.quatanor.tsz.weiboapi.WeiboShareHelper;
import com.quatanor.tsz.wxapi.WXShareHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Two dispatchers share the integer constants below. onResponse handles server codes 1, 2, 5, 6,
 * 9, 17 and 18, and onActivityResult handles activity codes 3, 4, 7 and 8. Codes must stay
 * distinct within each dispatcher, and 0 is left for requests that carry their own inline
 * listener.
 */
public class MyFragment extends Fragment implements RequestQueue.OnResponseListener, View.OnClickListener {
    /**
     * Key for the id of the user whose profile JSON is stored under MY_INFO, so initData can
     * ignore a cache left by a different account.
     */
    private static final String CACHEUSER = "cacheUser";
    private static final int CROP_IMAGE_FROM_GALLERY_REQUEST_CODE = 4;
    private static final int EDIT_USER_INFO_REQUEST_CODE = 8;
    private static final int GET_MY_QRCODE_REQUEST_CODE = 2;
    private static final int GET_USER_INFO_REQUEST_CODE = 1;
    /**
     * Public action: any broadcast of it makes this fragment refetch the profile, through the
     * receiver registered in onActivityCreated.
     */
    public static final String INFO_MESSAGE_BRAODCAST = "infoMessageCast";
    private static final int MERCHANT_POMOTE_REQUSET_CODE = 18;
    private static final String MY_INFO = "myInfo";
    private static final String MY_INFO_CACHE_FILE = "my_info_cache";
    private static final String MY_QRCODE_URL = "myQRCodeUrl";
    private static final int POS_HELP_CONTENT_REQUEST_CODE = 17;
    private static final int SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE = 7;
    private static final int SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE = 3;
    private static final int SET_USER_THUMB_REQUEST_CODE = 6;
    private static final int UPDATE_USER_INFO_REQUEST_CODE = 9;
    private static final int UPLOAD_IMAGE_REQUEST_CODE = 5;
    private RootActivity activity;
    private View countLineView;
    private TextView drawRecorderView;
    private ImageView genderView;
    private RelativeLayout groupAccountLayout;
    private TextView groupCountView;
    private PromoteHelpPopupwindow helpPopupwindow;
    private ImageSelectorPopupWindow imageSelectorPopupWindow;
    private BroadcastReceiver infoReceive;
    /**
     * When true, the next onResume refetches the profile. It is set at creation and by each
     * handled activity result, and cleared whenever a user-info reply arrives.
     */
    private boolean isResultFormEditUserInfo;
    private BroadcastReceiver loginReceiver;
    /**
     * Filled by the first successful merchant-promote reply, so later calls to
     * getMerchantDataFromServer open the browser without a request.
     */
    private String merChantPromoteUrl;
    private SharedPreferences myInfoPrefrences;
    private MyQRCodePopUpWindow myQRCodeView;
    private View nameAndGenderLayout;
    private TextView nickView;
    private RelativeLayout noLoginItemView;
    private View progressBar;
    private String promoteHelpContent;
    private View qRCodeView;
    private TextView redPacketMonitorView;
    private View reloadHintView;
    private InviteFriendsPopupWindow shareAppPopupWindow;
    private View shopOrderDotView;
    private View shoppingOrderView;
    private TextView signView;
    /**
     * Output of the crop step, named by timestamp in cropImage. It is uploaded, then deleted once
     * the upload reply arrives.
     */
    private File tempCropFile;
    /**
     * Camera output path. It is kept across recreation by onSaveInstanceState, so the camera
     * result can still find the photo after the fragment is rebuilt.
     */
    private File tempFile;
    private LinearLayout thisView;
    private ImageView thmubView;
    private TszProgressPopupWindow tszProgressPopupWindow;
    private RelativeLayout userInfoLayout;
    /**
     * Stays null until the first successful bindUserInfoData. While null, loading shows a progress
     * bar or a reload hint instead of a profile, and tapping the user area retries the fetch.
     */
    private PersonInfoModel userInfoModel;
    private View winRecorderDotView;
    private View winRecorderView;

    public MyFragment() {
    }

    /**
     * The cast means the host activity must be a RootActivity; any other host throws
     * ClassCastException.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        this.thisView = (LinearLayout) inflater.inflate(R.layout.fragment_my, container, false);
        // From KitKat up, the status_bar placeholder is sized to the system status bar height
        // reported by the application object.
        if (TszApplication.SDK_VERSION_CODE >= Build.VERSION_CODES.KITKAT) {
            this.thisView.findViewById(R.id.status_bar).getLayoutParams().height = TszApplication.getInstance().getStatusBarHeight();
        }
        this.activity = (RootActivity) getActivity();
        return this.thisView;
    }

    /**
     * initView must run before initData, because bindUserInfoData writes into the views that
     * initView looks up. Both receivers are registered on the activity here and unregistered in
     * onDestroy, so the two calls must stay paired.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the camera output path saved by onSaveInstanceState, for a camera result that
        // arrives after recreation.
        if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
            this.tempFile = new File(savedInstanceState.getString("tempFile"));
        }
        // Set so that the first onResume fetches fresh data.
        this.isResultFormEditUserInfo = true;
        initView();
        initThisView();
        initData();
        // After a login, the fragment fetches the new user's profile and swaps the "not logged in"
        // item for the profile layout.
        this.loginReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                MyFragment.this.getDataFromServer();
                MyFragment.this.userInfoLayout.setVisibility(View.VISIBLE);
                MyFragment.this.noLoginItemView.setVisibility(View.GONE);
            }
        };
        this.activity.registerReceiver(this.loginReceiver, new IntentFilter("com.quatanor.tsz.action_UserLogin"));
        this.infoReceive = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                MyFragment.this.getDataFromServer();
            }
        };
        this.activity.registerReceiver(this.infoReceive, new IntentFilter(INFO_MESSAGE_BRAODCAST));
    }

    /**
     * Red dots are requested again on every visibility change, when the fragment is shown and when
     * it is hidden.
     */
    public void onHiddenChanged(boolean hidden) {
        getDotFromServer();
        super.onHiddenChanged(hidden);
    }

    /**
     * The profile is refetched only when the flag is set and a network is available. Red dots are
     * requested on every resume, and the group account row is hidden while logged out.
     */
    public void onResume() {
        super.onResume();
        if (this.isResultFormEditUserInfo && isConncetion()) {
            getDataFromServer();
        }
        getDotFromServer();
        if (!TszApplication.getInstance().getLoginModel().isLogin) {
            this.groupAccountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Uses request code 0 with an inline listener, so the reply skips onResponse. Missing counts
     * default to 0 and any positive count shows its dot. If the reply is not a success, or carries
     * no data, nothing changes and nothing is broadcast.
     */
    private void getDotFromServer() {
        this.activity.addRequest(Url.MY_REDDOT, null, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    int orderRedDot = data.optInt("orderRedDot", 0);
                    int winRedDot = data.optInt("winRedDot", 0);
                    if (orderRedDot > 0) {
                        this.shopOrderDotView.setVisibility(View.VISIBLE);
                    } else {
                        this.shopOrderDotView.setVisibility(View.GONE);
                    }
                    if (winRedDot > 0) {
                        this.winRecorderDotView.setVisibility(View.VISIBLE);
                    } else {
                        this.winRecorderDotView.setVisibility(View.GONE);
                    }
                    // The sum decides the tab dot: for example orderRedDot 0 and winRedDot 2 gives
                    // 2, so isShowDot is true.
                    if (orderRedDot + winRedDot > 0) {
                        // The activity kept from onCreateView is used, since getActivity() can be
                        // null if the reply lands after the fragment is detached.
                        this.activity.sendBroadcast(new Intent("com.quatanor.tsz.action/actionMyTabDot").putExtra("isShowDot", true));
                    } else {
                        this.activity.sendBroadcast(new Intent("com.quatanor.tsz.action/actionMyTabDot").putExtra("isShowDot", false));
                    }
                }
            }
        });
    }

    /**
     * Only the camera file path is saved; tempCropFile is not.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.tempFile != null) {
            outState.putString("tempFile", this.tempFile.getAbsolutePath());
        }
    }

    public void onDestroy() {
        this.activity.unregisterReceiver(this.infoReceive);
        this.activity.unregisterReceiver(this.loginReceiver);
        super.onDestroy();
    }

    /**
     * Returns false when there is no active network. "connectivity" is the string value of
     * Context.CONNECTIVITY_SERVICE.
     */
    private boolean isConncetion() {
        boolean isConncetion = false;
        ConnectivityManager conManager = (ConnectivityManager) TszApplication.getInstance().getSystemService("connectivity");
        NetworkInfo network = conManager.getActiveNetworkInfo();
        if (network != null) {
            isConncetion = conManager.getActiveNetworkInfo().isAvailable();
        }
        return isConncetion;
    }

    /**
     * Shows the cached profile straight away, before any server reply. The cache is used only when
     * its owner id equals the current login id.
     */
    private void initData() {
        this.myInfoPrefrences = this.activity.getSharedPreferences(MY_INFO_CACHE_FILE, Context.MODE_PRIVATE);
        String userId = this.myInfoPrefrences.getString(CACHEUSER, null);
        if (userId != null && userId.equals(TszApplication.getInstance().getLoginModel().id)) {
            JSONObject jsonObject = null;
            // A missing MY_INFO entry gives a null string, and a malformed one gives bad JSON;
            // either makes the constructor throw, and the views keep their inflated state.
            try {
                jsonObject = new JSONObject(this.myInfoPrefrences.getString(MY_INFO, null));
            } catch (Exception e) {
            }
            if (jsonObject != null) {
                bindUserInfoData(jsonObject);
            }
        }
    }

    /**
     * Looks up and stores the views, and sends their clicks to onClick. Login state decides which
     * one of userInfoLayout and noLoginItemView is visible.
     */
    private void initView() {
        this.winRecorderDotView = this.thisView.findViewById(R.id.win_recorder_dot);
        this.shopOrderDotView = this.thisView.findViewById(R.id.shop_order_dot);
        this.thmubView = (ImageView) this.thisView.findViewById(R.id.thmub);
        this.nickView = (TextView) this.thisView.findViewById(R.id.name);
        this.noLoginItemView = (RelativeLayout) this.thisView.findViewById(R.id.no_login_item);
        this.noLoginItemView.setOnClickListener(this);
        this.shoppingOrderView = this.thisView.findViewById(R.id.shopping_order);
        this.shoppingOrderView.setOnClickListener(this);
        this.countLineView = this.thisView.findViewById(R.id.group_count_line);
        this.groupCountView = (TextView) this.thisView.findViewById(R.id.group_count);
        this.groupCountView.setOnClickListener(this);
        this.groupAccountLayout = (RelativeLayout) this.thisView.findViewById(R.id.group_account_layout);
        TextView privateMsgView = (TextView) this.thisView.findViewById(R.id.private_msg);
        privateMsgView.setOnClickListener(this);
        this.thmubView.setOnClickListener(this);
        this.genderView = (ImageView) this.thisView.findViewById(R.id.gender);
        this.signView = (TextView) this.thisView.findViewById(R.id.sign);
        this.qRCodeView = this.thisView.findViewById(R.id.qr_code);
        this.qRCodeView.setOnClickListener(this);
        this.thisView.findViewById(R.id.my_wallet).setOnClickListener(this);
        this.thisView.findViewById(R.id.my_collection).setOnClickListener(this);
        this.thisView.findViewById(R.id.settings).setOnClickListener(this);
        this.progressBar = this.thisView.findViewById(R.id.progress);
        this.reloadHintView = this.thisView.findViewById(R.id.reload_hint);
        this.nameAndGenderLayout = this.thisView.findViewById(R.id.user_name_and_gender_layout);
        this.userInfoLayout = (RelativeLayout) this.thisView.findViewById(R.id.userinfo_layout);
        this.userInfoLayout.setOnClickListener(this);
        if (!TszApplication.getInstance().getLoginModel().isLogin) {
            this.userInfoLayout.setVisibility(View.GONE);
            this.noLoginItemView.setVisibility(View.VISIBLE);
        } else {
            this.userInfoLayout.setVisibility(View.VISIBLE);
            this.noLoginItemView.setVisibility(View.GONE);
        }
        TextView visitFriendView = (TextView) this.thisView.findViewById(R.id.visit_friend);
        visitFriendView.setOnClickListener(this);
        this.drawRecorderView = (TextView) this.thisView.findViewById(R.id.draw_recorder);
        this.drawRecorderView.setOnClickListener(this);
        this.winRecorderView = this.thisView.findViewById(R.id.win_recorder);
        this.winRecorderView.setOnClickListener(this);
        this.redPacketMonitorView = (TextView) this.thisView.findViewById(R.id.red_packet_monitor);
        this.redPacketMonitorView.setOnClickListener(this);
    }

    /**
     * The progress bar replaces the name row only while no profile has been bound, so later
     * refreshes keep the old profile on screen until the reply arrives.
     */
    final void getDataFromServer() {
        if (this.userInfoModel == null) {
            this.progressBar.setVisibility(View.VISIBLE);
            this.reloadHintView.setVisibility(View.GONE);
            this.nameAndGenderLayout.setVisibility(View.GONE);
        }
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            // Both ids are the current user's, which asks for the user's own status item; isGroup
            // is sent as "0".
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("visitUserId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("isGroup", "0");
            this.activity.addRequest(Url.PERSON_STATUS_ITEM, params, GET_USER_INFO_REQUEST_CODE, this);
        }
    }

    /**
     * The reply comes back under GET_MY_QRCODE_REQUEST_CODE and is shown by the QR code popup in
     * onResponse.
     */
    private void getMyQRCodeUrlFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> params = new HashMap<>();
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("shareType", "20");
            params.put("name", "noname");
            params.put("amount", "1.23");
            this.activity.addRequest(Url.GET_SHARE_URL, params, GET_MY_QRCODE_REQUEST_CODE, this);
        }
    }

    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case GET_USER_INFO_REQUEST_CODE:
                // Cleared on every reply, success or not, so onResume will not refetch again until
                // the next handled activity result or recreation.
                this.isResultFormEditUserInfo = false;
                if (response.optBoolean("success", false)) {
                    // Only successful replies are cached, stamped with the current login id as
                    // owner for initData's check.
                    this.myInfoPrefrences.edit().putString(MY_INFO, response.toString()).putString(CACHEUSER, TszApplication.getInstance().getLoginModel().id).apply();
                }
                // Bound even on failure, so bindUserInfoData can show the reload hint on a first
                // load.
                bindUserInfoData(response);
                return;
            case GET_MY_QRCODE_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    try {
                        JSONObject data = response.optJSONObject("data");
                        if (data != null) {
                            // Appends the user id as a query string. For example, a shareUrl of
                            // "s" with user id 42 becomes "s?userId=42".
                            String shareUrl = data.optString("shareUrl") + "?userId=" + TszApplication.getInstance().getLoginModel().id;
                            // The popup is built once and then reused for each later tap.
                            if (this.myQRCodeView == null) {
                                this.myQRCodeView = new MyQRCodePopUpWindow(this.activity);
                            }
                            this.myQRCodeView.show(shareUrl, this.userInfoModel, this.thisView.findViewById(R.id.qr_code));
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            case UPLOAD_IMAGE_REQUEST_CODE:
                // setUserThumb sends the set-avatar request on success. The crop file is deleted
                // whatever the outcome, and the profile is refetched.
                setUserThumb(response);
                if (this.tempCropFile != null && this.tempCropFile.exists()) {
                    this.tempCropFile.delete();
                }
                getDataFromServer();
                return;
            case SET_USER_THUMB_REQUEST_CODE:
                // onActivityResult already put the cropped bitmap into thmubView. On failure, a
                // refetch 500 ms later rebinds the server's headPic over it.
                if (!response.optBoolean("success", false)) {
                    Toast.makeText(this.activity, R.string.set_thumb_failed, Toast.LENGTH_SHORT).show();
                    this.thmubView.postDelayed(() -> {
                        getDataFromServer();
                    }, 500);
                    return;
                }
                // On success, other screens are told through RedPacketGroupFragment's refresh
                // action to reload the sender info they show.
                this.activity.sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO()));
                return;
            case UPDATE_USER_INFO_REQUEST_CODE:
                if (!response.optBoolean("success", false)) {
                    Toast.makeText(this.activity, R.string.save_user_info_failed, Toast.LENGTH_SHORT).show();
                } else {
                    // nickView already holds the new nickname set by updateUserInfo, so its text
                    // is copied into the login model and saved with login(model, false).
                    LoginModel model = TszApplication.getInstance().getLoginModel();
                    model.nickName = this.nickView.getText().toString();
                    TszApplication.getInstance().login(model, false);
                    this.activity.sendBroadcast(new Intent(RedPacketGroupFragment.Companion.getACTION_REFRESH_MY_SEND_RED_PACKET_GROUP_INFO()));
                }
                getDataFromServer();
                return;
            case POS_HELP_CONTENT_REQUEST_CODE:
                // The progress popup is dismissed before success is checked, so it closes on
                // failures too.
                if (this.tszProgressPopupWindow != null) {
                    this.tszProgressPopupWindow.dismiss();
                }
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        this.promoteHelpContent = data.optString("content");
                        // Empty or absent content shows no popup.
                        if (this.promoteHelpContent != null && !"".equals(this.promoteHelpContent)) {
                            showPosHelpPopupwindow();
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case MERCHANT_POMOTE_REQUSET_CODE:
                if (this.tszProgressPopupWindow != null) {
                    this.tszProgressPopupWindow.dismiss();
                }
                // The one-argument optBoolean defaults to false, the same as the other checks.
                if (response.optBoolean("success")) {
                    this.merChantPromoteUrl = response.optString("data");
                    Intent intent = new Intent(this.activity, BrowserActivity.class);
                    intent.putExtra("link", this.merChantPromoteUrl);
                    this.activity.startActivity(intent);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Second step of the avatar chain: takes the uploaded image's id and url and sends them to
     * SET_AVATAR with the user's verify code. A success with no data ends the chain silently; a
     * failure shows a toast.
     */
    private void setUserThumb(JSONObject response) {
        if (response.optBoolean("success", false)) {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                long imageId = data.optLong("id");
                String imageUrl = data.optString("url");
                Map<String, String> params = new HashMap<>();
                params.put("verifyCode", "" + TszApplication.getInstance().getLoginModel().verifyCode);
                params.put("photoId", "" + imageId);
                params.put("photoUrl", imageUrl);
                params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
                this.activity.addRequest(Url.SET_AVATAR, params, SET_USER_THUMB_REQUEST_CODE, this);
                return;
            }
            return;
        }
        Toast.makeText(this.activity, R.string.upload_thumb_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * On success it reads hasAuth to show or hide the group account row, rebuilds userInfoModel
     * from data, and fills the avatar, nickname, gender and signature views. On failure it keeps
     * any profile already bound; only a first load switches to the reload hint. The group account
     * row is always hidden after a failed reply.
     */
    private void bindUserInfoData(JSONObject response) {
        if (response.optBoolean("success", false)) {
            boolean hasAuth = response.optJSONObject("data").optBoolean("hasAuth", false);
            if (hasAuth) {
                this.groupAccountLayout.setVisibility(View.VISIBLE);
            } else {
                this.groupAccountLayout.setVisibility(View.GONE);
            }
            this.userInfoModel = new PersonInfoModel(response.optJSONObject("data"));
            MediaUtil.displayImage(this.userInfoModel.headPic, this.thmubView);
            this.nickView.setText(TextFormat.formatNickName("" + this.userInfoModel.nickname));
            // Sex 1 picks the male icon; every other value picks famale.
            if (this.userInfoModel.sex == 1) {
                this.genderView.setImageResource(R.mipmap.male);
            } else {
                this.genderView.setImageResource(R.mipmap.famale);
            }
            if (this.userInfoModel.sign != null && !this.userInfoModel.sign.equals("")) {
                // Grey out the leading signature label
                SpannableString spanText = new SpannableString(getResources().getString(R.string.signature) + this.userInfoModel.sign);
                // The grey span covers characters 0 to 5, so it assumes the signature label string
                // is exactly 5 characters long.
                spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.color_middle_grey)), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                this.signView.setText(spanText);
            } else {
                // An empty or null signature shows the edit hint instead.
                this.signView.setText(getString(R.string.edit_sign_hint));
            }
            // Reveals the avatar, name row and QR entry, which the loading and failure states
            // hide.
            this.thmubView.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
            this.reloadHintView.setVisibility(View.GONE);
            this.nameAndGenderLayout.setVisibility(View.VISIBLE);
            this.qRCodeView.setVisibility(View.VISIBLE);
            return;
        }
        if (this.userInfoModel == null) {
            this.progressBar.setVisibility(View.GONE);
            this.reloadHintView.setVisibility(View.VISIBLE);
            this.nameAndGenderLayout.setVisibility(View.GONE);
            this.qRCodeView.setVisibility(View.GONE);
        }
        this.groupAccountLayout.setVisibility(View.GONE);
    }

    /**
     * Every handled code sets isResultFormEditUserInfo, so the following onResume refetches the
     * profile.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Gallery picker result (code 3). Only RESULT_OK with at least one path goes on
            // to cropping, and only the first path is used.
            case SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the selected paths as a serializable list under
                    // "resultData".
                    List<String> selects = (List) data.getSerializableExtra("resultData");
                    if (selects != null && selects.size() != 0) {
                        this.isResultFormEditUserInfo = true;
                        cropImage(selects.get(0));
                        return;
                    }
                    return;
                }
                return;
            case CROP_IMAGE_FROM_GALLERY_REQUEST_CODE:
                // Handled whatever the resultCode is: whether the crop file exists decides what
                // happens. The camera photo is deleted first, because cropping wrote to its own
                // file.
                this.isResultFormEditUserInfo = true;
                if (this.tempFile != null && this.tempFile.exists()) {
                    this.tempFile.delete();
                }
                if (this.tempCropFile.exists()) {
                    // The crop is shown at once, then uploaded as multipart field "file" with type
                    // "9"; the reply arrives as UPLOAD_IMAGE_REQUEST_CODE.
                    this.thmubView.setImageBitmap(BitmapFactory.decodeFile(this.tempCropFile.getAbsolutePath()));
                    Map<String, String> params = new HashMap<>();
                    params.put("type", "9");
                    List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
                    files.add(new MultipartJSONObjectRequest.FileModel("file", this.tempCropFile.getAbsolutePath()));
                    this.activity.addUploadRequest(Url.UPLOAD_FILE, params, files, UPLOAD_IMAGE_REQUEST_CODE, this);
                    return;
                }
                return;
            // The camera writes into tempFile rather than returning data, so the file's existence,
            // not resultCode, decides whether cropping starts.
            case SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE:
                this.isResultFormEditUserInfo = true;
                if (this.tempFile.exists()) {
                    cropImage(this.tempFile.getAbsolutePath());
                    return;
                }
                return;
            case EDIT_USER_INFO_REQUEST_CODE:
                this.isResultFormEditUserInfo = true;
                // Only MyInfoActivity.RESULT_CODE carries edited values; any other result is
                // ignored apart from the refresh flag.
                if (resultCode == MyInfoActivity.RESULT_CODE) {
                    updateUserInfo(data);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reads the edited nickname, gender, city and signature. Gender falls back to the current sex
     * when the extra is absent.
     */
    private void updateUserInfo(Intent data) {
        String nickName = data.getStringExtra("resultNickName");
        int gender = data.getIntExtra("resultGender", this.userInfoModel.sex);
        String alwaysPlace = data.getStringExtra("resultAlwaysPlace");
        String sign = data.getStringExtra("resultSign");
        // A request is sent only if at least one of the four values differs. For example, if only
        // the signature changed, the negated conjunction is true and the update goes out.
        if (!(nickName.equals(this.userInfoModel.nickname) && alwaysPlace.equals(this.userInfoModel.alwaysCity) && sign.equals(this.userInfoModel.sign) && gender == this.userInfoModel.sex)) {
            this.nickView.setText(TextFormat.formatNickName(nickName));
            if (this.userInfoModel.sign != null && !this.userInfoModel.sign.equals("")) {
                SpannableString spanText = new SpannableString(getResources().getString(R.string.signature) + this.userInfoModel.sign);
                spanText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.activity, R.color.color_middle_grey)), 0, 5, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            } else {
                this.signView.setText(getString(R.string.edit_sign_hint));
            }
            if (gender == 1) {
                this.genderView.setImageResource(R.mipmap.male);
            } else {
                this.genderView.setImageResource(R.mipmap.famale);
            }
            // The "" + prefix turns each value into a non-null string, which ConcurrentHashMap
            // requires, since it rejects null values.
            Map<String, String> params = new ConcurrentHashMap<>();
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("verifyCode", "" + TszApplication.getInstance().getLoginModel().verifyCode);
            params.put("nick", "" + nickName);
            params.put("gender", "" + gender);
            params.put("locale", "" + alwaysPlace);
            params.put("sign", "" + sign);
            this.activity.addRequest(Url.EDIT_USER_INFO, params, UPDATE_USER_INFO_REQUEST_CODE, this);
        }
    }

    /**
     * Each crop gets a new timestamped file in the external cache directory. The crop activity is
     * asked for a 750 by 750 output written to that path, and its result returns as code 4.
     */
    private void cropImage(String path) {
        this.tempCropFile = new File(this.activity.getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
        startActivityForResult(new Intent(this.activity, CropImageActivity.class).putExtra("sourceImagePath", path).putExtra("outputPath", this.tempCropFile.getAbsolutePath()).putExtra("clipWidthSize", 750).putExtra("clipHeightSize", 750), CROP_IMAGE_FROM_GALLERY_REQUEST_CODE);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_count:
                this.activity.startActivity(new Intent(this.activity, GroupAccountActivity.class));
                return;
            case R.id.my_collection:
                this.activity.startActivity(new Intent(this.activity, RedCollectionActivity.class));
                return;
            case R.id.my_wallet:
                this.activity.startActivity(new Intent(this.activity, MyWalletActivity.class));
                return;
            case R.id.no_login_item:
                this.activity.startActivity(new Intent(this.activity, LoginActivity.class).putExtra("isFromRelogin", true));
                return;
            case R.id.qr_code:
                getMyQRCodeUrlFromServer();
                return;
            case R.id.red_packet_monitor:
                this.activity.startActivity(new Intent(this.activity, SentRedPacketActivity.class));
                return;
            case R.id.settings:
                this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
                return;
            case R.id.shopping_order:
                this.activity.startActivity(new Intent(this.activity, ShoppingOrderDetialActivity.class));
                return;
            case R.id.thmub:
                // The selector popup and its listener are created once and reused.
                if (this.imageSelectorPopupWindow == null) {
                    this.imageSelectorPopupWindow = new ImageSelectorPopupWindow(this.activity);
                    this.imageSelectorPopupWindow.setOnSelectedListener((type) -> {
                        switch (type) {
                            case ImageSelectorPopupWindow.OnSelectedListener.TYPE_CAMERA:
                                // The camera branch passes a file Uri under "output", the value of
                                // MediaStore.EXTRA_OUTPUT, so the photo is written to tempFile and
                                // later picked up by code 7.
                                this.tempFile = new File(this.activity.getExternalCacheDir(), "tsz_" + System.currentTimeMillis() + ".jpg");
                                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                                intent.putExtra("return-data", false);
                                intent.putExtra("output", Uri.fromFile(this.tempFile));
                                startActivityForResult(intent, SELECT_IMAGE_FROM_CAMERA_REQUEST_CODE);
                                return;
                            case ImageSelectorPopupWindow.OnSelectedListener.TYPE_GALLERY:
                                // The gallery branch opens the picker limited to one image with
                                // autoComplete on; the result returns as code 3.
                                startActivityForResult(new Intent(this.activity, PhotoPickerActivity.class).putExtra("autoComplete", true).putExtra("maxNum", 1), SELECT_IMAGE_FROM_GALLERY_REQUEST_CODE);
                                return;
                            default:
                                return;
                        }
                    });
                }
                this.imageSelectorPopupWindow.show(this.thmubView);
                return;
            case R.id.userinfo_layout:
                // Without a bound profile there is nothing to edit, so the tap retries the fetch
                // instead.
                if (this.userInfoModel == null) {
                    getDataFromServer();
                    return;
                } else {
                    // The current model is passed to MyInfoActivity, and its edited values come
                    // back through EDIT_USER_INFO_REQUEST_CODE.
                    startActivityForResult(new Intent(this.activity, MyInfoActivity.class).putExtra("userInfoModel", this.userInfoModel), EDIT_USER_INFO_REQUEST_CODE);
                    this.activity.overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
                    return;
                }
            case R.id.visit_friend:
                showSharePopupWindiow();
                return;
            case R.id.win_recorder:
                this.activity.startActivity(new Intent(this.activity, WinningRecordActivity.class));
                return;
            case R.id.draw_recorder:
                this.activity.startActivity(new Intent(this.activity, LotteryRecordActivity.class));
                return;
            default:
                return;
        }
    }

    /**
     * The first call shows a progress popup and requests the URL; later calls reuse
     * merChantPromoteUrl and open it directly in BrowserActivity.
     */
    private void getMerchantDataFromServer() {
        if (this.merChantPromoteUrl == null || this.merChantPromoteUrl.equals("")) {
            if (this.tszProgressPopupWindow == null) {
                this.tszProgressPopupWindow = new TszProgressPopupWindow(this.activity);
            }
            this.tszProgressPopupWindow.show(R.string.loading);
            this.activity.addRequest(Url.MERCHANT_RED_PROMOTE, null, MERCHANT_POMOTE_REQUSET_CODE, this);
            return;
        }
        Intent intent = new Intent(this.activity, BrowserActivity.class);
        intent.putExtra("link", this.merChantPromoteUrl);
        this.activity.startActivity(intent);
    }

    private void initThisView() {
    }

    /**
     * The share popup is built once, with a callback that forwards the chosen platform to share.
     */
    private void showSharePopupWindiow() {
        if (this.shareAppPopupWindow == null) {
            this.shareAppPopupWindow = new InviteFriendsPopupWindow(this.activity, (platform) -> {
                share(platform);
            });
        }
        this.shareAppPopupWindow.show(false);
    }

    /**
     * Maps each choice to a numeric platform code for getShareUrlFromServer. It also passes a
     * Handler, bound to the looper of the thread calling share, that receives the ShareModel as
     * msg.obj and hands it to the matching SDK helper.
     */
    final void share(int type) {
        switch (type) {
            case InviteFriendsPopupWindow.OnSelectedListener.SELECTED_WX_TIMELINE:
                // WeChat timeline and session use the same helper and differ only in platform code
                // and WX scene.
                getShareUrlFromServer(4, new Handler((msg) -> {
                    ShareModel shareModel = (ShareModel) msg.obj;
                    WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneTimeline, shareModel.thumb, null);
                    return true;
                }));
                return;
            case InviteFriendsPopupWindow.OnSelectedListener.SELECTED_WX_SESSION:
                getShareUrlFromServer(3, new Handler((msg) -> {
                    ShareModel shareModel = (ShareModel) msg.obj;
                    WXShareHelper.getInstance().sendToWX(shareModel.shareUrl, shareModel.title, shareModel.content, SendMessageToWX.Req.WXSceneSession, shareModel.thumb, null);
                    return true;
                }));
                return;
            case InviteFriendsPopupWindow.OnSelectedListener.SELECTED_SINA_WEIBO:
                getShareUrlFromServer(1, new Handler((msg) -> {
                    ShareModel shareModel = (ShareModel) msg.obj;
                    // Weibo adds a step: the share URL is shortened first, and the post is sent
                    // only when that handler receives what 200 with the new URL in obj. Any other
                    // reply shares nothing.
                    WeiboShareHelper.getInstance().getWeiboShortUrl(shareModel.shareUrl, new Handler((msg1) -> {
                        if (msg1.what == 200) {
                            shareModel.shareUrl = msg1.obj.toString();
                            WeiboShareHelper.getInstance().sendToWeibo(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, null);
                        }
                        return true;
                    }));
                    return true;
                }));
                return;
            case InviteFriendsPopupWindow.OnSelectedListener.SELECTED_QQ:
                getShareUrlFromServer(6, new Handler((msg) -> {
                    ShareModel shareModel = (ShareModel) msg.obj;
                    // Each QQ and QQ Zone share gets a new transaction value from
                    // createTransaction.
                    QQShareHelper.getInstance().sendToQQ(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), null);
                    return true;
                }));
                return;
            case InviteFriendsPopupWindow.OnSelectedListener.SELECTED_QQ_ZONE:
                getShareUrlFromServer(7, new Handler((msg) -> {
                    ShareModel shareModel = (ShareModel) msg.obj;
                    QQShareHelper.getInstance().sendToQQZone(shareModel.shareUrl, shareModel.title, shareModel.content, shareModel.thumb, QQShareHelper.createTransaction(), null);
                    return true;
                }));
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing when handler is null. Platform 1 is left out of the request parameters but is
     * still appended to the URL.
     */
    private void getShareUrlFromServer(int platform, Handler handler) {
        if (handler != null) {
            Map<String, String> params = new HashMap<>();
            params.put("shareType", "20");
            params.put("userId", "" + TszApplication.getInstance().getLoginModel().id);
            params.put("name", "name");
            params.put("amount", "1.23");
            if (platform != 1) {
                params.put("platform", "" + platform);
            }
            this.activity.addRequest(Url.GET_SHARE_URL, params, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    ShareModel shareModel = new ShareModel(response.optJSONObject("data"));
                    // For example, platform 3 with user id 42 appends "?userId=42&platform=3" to
                    // the returned shareUrl.
                    shareModel.shareUrl += "?userId=" + TszApplication.getInstance().getLoginModel().id + "&platform=" + platform;
                    // Only a successful reply posts a message; the platform handlers read msg.obj
                    // without checking what.
                    handler.sendMessage(handler.obtainMessage(200, shareModel));
                }
                // Closes the progress popup that was opened below, on success and failure alike.
                if (this.tszProgressPopupWindow != null) {
                    this.tszProgressPopupWindow.dismiss();
                }
            });
            // Shown after the request is queued and closed by its reply; the instance is shared
            // with the merchant and help flows.
            if (this.tszProgressPopupWindow == null) {
                this.tszProgressPopupWindow = new TszProgressPopupWindow(this.activity);
            }
            this.tszProgressPopupWindow.show(R.string.get_share_url);
        }
    }

    /**
     * The help popup is built once and shows the content saved from the last successful
     * help-content reply.
     */
    private void showPosHelpPopupwindow() {
        if (this.helpPopupwindow == null) {
            this.helpPopupwindow = new PromoteHelpPopupwindow(this.activity);
        }
        this.helpPopupwindow.show(this.promoteHelpContent);
    }
}
