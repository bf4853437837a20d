/*
 * Shows the review left on one order: the product picture and name, the review text and time, up
 * to three review pictures and, when the review earned one, a red amount. checkIntent must first
 * store the OrderModel from the intent, because onCreate sends the GET_REVIEW_DETAIL request with
 * its orderId. onResponse copies the reply's fields into the activity's fields and loads the
 * review pictures. It then calls bindData, which pushes those fields into the views found by
 * initView.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.util.MediaUtil;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoodsCommentDetail extends BaseActivity {
    private ImageView logoView;
    private TextView goodsDescView;
    private TextView praiseAmoutView;
    private TextView goodsPraiseView;
    private TextView commentTimeView;
    private OrderModel model;
    /**
     * Intent extra key under which the caller passes the OrderModel.
     */
    public static final String PARAM_ORDER_MODEL_SERILAZIBEL = "orderModel";
    private ImageView appraiseLogoView;
    private double redAmount;
    private String productName;
    /**
     * Read from the reply: 1 shows the red amount block, and any other value hides it.
     */
    private int isPraise;
    private String reviewSub;
    private String productPic;
    private String createTime;
    private RelativeLayout goodsAppraiseLayoutView;
    private ImageView imageView1, imageView2, imageView3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.comment));
        setContentView(R.layout.activity_comment_detail);
        getDataFromServer();
        initView();

    }

    private void initView() {
        logoView = (ImageView) findViewById(R.id.goods_logo);
        goodsDescView = (TextView) findViewById(R.id.goods_desc);
        praiseAmoutView = (TextView) findViewById(R.id.praise_amount);
        goodsPraiseView = (TextView) findViewById(R.id.goods_praise);
        commentTimeView = (TextView) findViewById(R.id.comment_time);
        goodsAppraiseLayoutView = (RelativeLayout) findViewById(R.id.good_appraise_layout);
        appraiseLogoView = (ImageView) findViewById(R.id.appraise_logo);
        imageView1 = (ImageView) findViewById(R.id.image1);
        imageView2 = (ImageView) findViewById(R.id.image2);
        imageView3 = (ImageView) findViewById(R.id.image3);
    }

    /**
     * Reads only the fields that onResponse has just set, so it is called after a successful
     * reply.
     */
    private void bindData() {
        MediaUtil.displayImage(productPic, logoView);
        goodsDescView.setText(productName);
        if (isPraise == 0) {
            goodsAppraiseLayoutView.setVisibility(View.GONE);
            appraiseLogoView.setVisibility(View.GONE);
        } else if (isPraise == 1) {
            goodsAppraiseLayoutView.setVisibility(View.VISIBLE);
            appraiseLogoView.setVisibility(View.VISIBLE);
            // redAmount is passed as a double into the goods_price format string.
            praiseAmoutView.setText(getResources().getString(R.string.goods_price, redAmount));
        } else {
            appraiseLogoView.setVisibility(View.GONE);
            goodsAppraiseLayoutView.setVisibility(View.GONE);
        }
        goodsPraiseView.setText(reviewSub);
        commentTimeView.setText(createTime);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        model = (OrderModel) intent.getSerializableExtra(PARAM_ORDER_MODEL_SERILAZIBEL);
        // A missing extra leaves model null and returns false.
        return model == null ? false : true;
    }

    private void getDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("orderId", model.orderId);
            // Request code 0 is the case onResponse matches to handle this reply.
            addRequest(Url.GET_REVIEW_DETAIL, params, 0);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case 0:
                if (response.optBoolean("success", false)) {
                    JSONObject data = response.optJSONObject("data");
                    createTime = data.optString("createTime");
                    // optInt gives 0 for a missing isPraise, so the red amount block is hidden; a
                    // missing redAmount reads as NaN from optDouble.
                    isPraise = data.optInt("isPraise");
                    productName = data.optString("productName");
                    productPic = data.optString("productPic");
                    redAmount = data.optDouble("redAmount");
                    reviewSub = data.optString("reviewSub");
                    JSONArray reviewPics = data.optJSONArray("reviewPics");
                    // Pictures map by index to imageView1, imageView2 and imageView3, and index 2
                    // and every later index all go to imageView3. With four pictures, the fourth
                    // is the one left showing there; fewer pictures leave the remaining views
                    // untouched.
                    for (int i = 0; reviewPics != null && i < reviewPics.length(); i ++) {
                        if (i == 0) {
                            MediaUtil.displayImage(reviewPics.optString(i), imageView1);
                        }else if (i == 1) {
                            MediaUtil.displayImage(reviewPics.optString(i), imageView2);
                        }else {
                            MediaUtil.displayImage(reviewPics.optString(i), imageView3);
                        }
                    }
                    bindData();
                }
                break;

            default:
                break;
        }
        // Runs for every reply after the switch, whether or not it succeeded.
        super.onResponse(response, requestCode);
    }
}
