/*
 * Shows one favorable-comment review. The reviewer's avatar and nickname come from the intent,
 * while the time, text, picture grid and product are fetched from the server by order id and
 * reviewer id. checkIntent fills the id fields; onCreate then builds the adapter before the views
 * that use it, shows the progress view in its loading state and starts the request. The progress
 * view's reload hook repeats the same request. A broadcast with a fixed action closes the screen,
 * and resend forwards the template, group and review ids to the next step of sending a red packet.
 */
package com.quatanor.tsz.home.redpacket.send.favorablecomment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.home.redpacket.send.favorablecommentredpacketboom.SendFavorableCommentStepTwoActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 查看好评评价详细界面
 */
public class FavorableCommentDetailActivity extends BaseActivity {

    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_REVIEW_ID_INTEGER = "reviewId";
    public static final String PARAM_TEMPLATE_ID_INTEGER = "templateId";
    public static final String PARAM_HEAD_PIC_STRING = "headPic";
    public static final String PARAM_NICK_NAME_STRING = "nickName";
    public static final String PARAM_ORDER_ID_STRING = "orderId";
    public static final String PARAM_REVIEW_USER_ID_LONG = "reviewUserId";

    private int groupId;
    private int reviewId;
    private int templateId;
    private String headPic;
    private String nickName;
    private String orderId;
    private long reviewUserId;

    private ImageView thumbView;
    private TextView nickNameView;
    private TextView timeView;
    private TextView reviewSubView;
    private GridView picsView;
    private ImageView productLogoView;
    private TextView productNameView;

    private List<String> pics;

    private BaseAdapter picsAdapter;

    private AbsListView.LayoutParams picListItemParams;

    private TszProgress progress;

    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.favorable_comment_detail);
        setContentView(R.layout.activity_favorable_comment_detail);
        // initData must run first, because initView hands picsAdapter to the grid, and the adapter
        // and its item size are created in initData.
        initData();
        initView();

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Any broadcast with this action ends the screen. The receiver stays registered until
        // onDestroy unregisters it.
        registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.action/actionSenbdFavorableCommentRedPacketSuccess"));

        progress.loading();
        getDataFromServer();
    }

    private void initData() {
        int columnSpacing = getResources().getDimensionPixelSize(R.dimen.margin_size);
        // Fits three square cells across the screen width with two gaps between them. For example,
        // a width of 1080 and spacing of 30 give (1080 - 60) / 3 = 340 px per side.
        int itemSize = (int) ((getResources().getDisplayMetrics().widthPixels - 2 * columnSpacing) / 3.0);
        picListItemParams = new AbsListView.LayoutParams(itemSize, itemSize);

        pics = new ArrayList<>();

        picsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Only a new cell gets the crop scale type and the square layout params. A
                // recycled cell already has them and just receives the next picture URL.
                if (convertView == null) {
                    ImageView imageView = new ImageView(FavorableCommentDetailActivity.this);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setLayoutParams(picListItemParams);
                    convertView = imageView;
                }

                MediaUtil.displayImage(pics.get(position), (ImageView) convertView);
                return convertView;
            }
        };
    }

    private void initView() {
        thumbView = (ImageView) findViewById(R.id.thumb);
        nickNameView = (TextView) findViewById(R.id.nick_name);
        timeView = (TextView) findViewById(R.id.time);
        reviewSubView = (TextView) findViewById(R.id.review_sub);
        picsView = (GridView) findViewById(R.id.pics);
        picsView.setAdapter(picsAdapter);
        productLogoView = (ImageView) findViewById(R.id.product_logo);
        // The logo side scales with screen width as 220 parts in 1080; for example, a 720 px wide
        // screen gives 146 px. Width and height are set the same to keep the logo square.
        int logoWidth = (int) (getResources().getDisplayMetrics().widthPixels * 220 / 1080.0);
        productLogoView.getLayoutParams().width = logoWidth;
        productLogoView.getLayoutParams().height = logoWidth;
        productNameView = (TextView) findViewById(R.id.product_name);
        progress = (TszProgress) findViewById(R.id.progress);
        progress.setOnReloadListener(new TszProgress.OnReloadListener() {
            @Override
            public void onReload() {
                getDataFromServer();
            }
        });
    }

    final void getDataFromServer() {
        // Without both ids no request is sent, and the progress view keeps whatever state it is
        // in.
        if (groupId != 0 && reviewId != 0) {
            Map<String, String> params = new HashMap<>();
            params.put("orderId", "" + orderId);
            params.put("userId", "" + reviewUserId);
            addRequest(Url.GET_REVIEW_DETAIL, params, 0, new RequestQueue.OnResponseListener() {
                @Override
                public void onResponse(JSONObject response, int id) {
                    // A response without success true is shown as a failed load, and the user can
                    // retry through the reload listener.
                    if (response.optBoolean("success", false)) {
                        JSONObject result = response.optJSONObject("data");
                        if (result != null) {
                            // Avatar and nickname come from the intent extras, not from the
                            // response, and are set only once a response with data arrives.
                            MediaUtil.displayImage("" + headPic, thumbView);
                            nickNameView.setText("" + nickName);
                            timeView.setText(result.optString("createTime", "1970-01-01"));
                            reviewSubView.setText(result.optString("reviewSub", ""));
                            JSONArray picsJsonArray = result.optJSONArray("reviewPics");
                            // Cleared first so that a reload replaces the previous pictures
                            // instead of appending to them.
                            pics.clear();
                            if (picsJsonArray != null) {
                                for (int i = 0; i < picsJsonArray.length(); i++) {
                                    pics.add(picsJsonArray.optString(i, ""));
                                }
                            }
                            picsAdapter.notifyDataSetChanged();
                            // The grid is hidden when the review has no pictures, so it takes no
                            // space in the layout.
                            if (pics.size() == 0) {
                                picsView.setVisibility(View.GONE);
                            } else {
                                picsView.setVisibility(View.VISIBLE);
                            }
                            productNameView.setText(result.optString("productName", ""));
                            MediaUtil.displayImage(result.optString("productPic", ""), productLogoView);
                        }
                        // Also reached on success when data is missing; in that case the views
                        // keep their previous content.
                        progress.loadingSuccess();
                    } else {
                        progress.loadingFailed();
                    }
                }
            });
        }
    }

    /**
     * 重新发表红包
     */
    public void resend(View view) {
        // The extras use the same key strings as this class's own parameter constants, and carry
        // only the three ids.
        startActivity(new Intent(this, SendFavorableCommentStepTwoActivity.class)
                .putExtra("templateId", templateId)
                .putExtra("groupId", groupId)
                .putExtra("reviewId", reviewId)
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        reviewId = intent.getIntExtra(PARAM_REVIEW_ID_INTEGER, 0);
        templateId = intent.getIntExtra(PARAM_TEMPLATE_ID_INTEGER, 0);
        orderId = intent.getStringExtra(PARAM_ORDER_ID_STRING);
        nickName = intent.getStringExtra(PARAM_NICK_NAME_STRING);
        headPic = intent.getStringExtra(PARAM_HEAD_PIC_STRING);
        reviewUserId = intent.getLongExtra(PARAM_REVIEW_USER_ID_LONG, 0);
        // templateId is required even though the request does not use it, because resend passes it
        // on. headPic and nickName are not checked, and orderId must be non-null and non-empty.
        return groupId != 0
                && reviewId != 0
                && templateId != 0
                && orderId != null
                && !"".equals(orderId)
                && reviewUserId != 0;
    }
}
