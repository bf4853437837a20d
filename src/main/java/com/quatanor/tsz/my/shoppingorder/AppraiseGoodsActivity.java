/*
 * A screen for reviewing the goods of one order. It shows the product picture, description and red
 * amount, and takes review text plus up to three images. On publish, the picked images that have
 * local paths are uploaded first in one multipart request of type "13". The returned URLs are
 * joined with commas and sent with the order id and the text as the review. When there are no
 * local images, the review is sent at once with an empty picture list. On a successful review it
 * broadcasts the order-status update action that AllOrdersFragment listens for, then closes with a
 * toast. initView and initData read model, which checkIntent fills from the intent extra.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.view.AddImageGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppraiseGoodsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The intent extra key under which the serialized OrderModel is passed in.
     */
    public static final String PARAM_ORDER_MODEL_SERILAZIBEL = "orderModel";
    private static final int REVIEW_ORDER_REQUEST_CODE = 1;
    private EditText writeAppraiseView;
    private TextView publishAppraiseView;
    private AddImageGridView addAppraiseView;
    private OrderModel model;
    private TextView appriaseRedView;
    private RelativeLayout goodAppraiseRedView;
    private TextView goodsDescView;
    private ImageView appraiseGoodsLogoView;
    private ArrayList<MultipartJSONObjectRequest.FileModel> files;
    private StringBuilder sbReviewPic;
    private ProgressBar progress;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.appraise1));
        setContentView(R.layout.activity_edit_appraise1);
        initView();
        initData();

    }

    private void initData() {
        // The redAmount is formatted through the goods_price string resource.
        appriaseRedView.setText(getResources().getString(R.string.goods_price, model.redAmount));
        MediaUtil.displayImage(model.productPic, appraiseGoodsLogoView);
        goodsDescView.setText(model.productContent);
    }

    private void initView() {
        progress = (ProgressBar) findViewById(R.id.progress);
        appraiseGoodsLogoView = (ImageView) findViewById(R.id.appraose1_goods_logo);
        goodsDescView = (TextView) findViewById(R.id.goods_desc);
        publishAppraiseView = (TextView) findViewById(R.id.publish_appraise1);
        publishAppraiseView.setOnClickListener(this);
        goodAppraiseRedView = (RelativeLayout) findViewById(R.id.good_appraise_red);
        writeAppraiseView = (EditText) findViewById(R.id.write_appraise1);
        addAppraiseView = (AddImageGridView) findViewById(R.id.add_image_grid_view);
        // Limits the grid to three picked images.
        addAppraiseView.setMaxCount(3);
        appriaseRedView = (TextView) findViewById(R.id.apprase1_red);
        // The red-reward row is shown only when redAmount is positive; zero or a negative value
        // hides it.
        if (model.redAmount > 0) {
            goodAppraiseRedView.setVisibility(View.VISIBLE);
        } else {
            goodAppraiseRedView.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so the grid can receive the images the user picked or captured.
        addAppraiseView.handleActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            case REVIEW_ORDER_REQUEST_CODE:
                // On failure the activity stays open and only the base handler below runs.
                if (!response.optBoolean("success", false)) {
                    break;
                }
                // The action string equals AllOrdersFragment.ACTION_UPDATE_SALE_MY_ORDER_LIST, so
                // the order list reloads from its first page.
                sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                finish();
                Toast.makeText(this, "点评成功", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        // The base handler runs for every request code, after the handling here.
        super.onResponse(response, requestCode);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // getSerializableExtra returns null when the extra is absent, so this returns false. An
        // extra of another type makes the cast throw.
        model = (OrderModel) intent.getSerializableExtra(PARAM_ORDER_MODEL_SERILAZIBEL);
        return model != null;


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.publish_appraise1:
                // Only exactly empty text is rejected; text made only of spaces still goes
                // through.
                if ("".equals(writeAppraiseView.getText().toString())) {
                    Toast.makeText(this, R.string.no_appraise_content_hint, Toast.LENGTH_SHORT).show();
                    return;
                }
                files = new ArrayList<>();
                List<AddImageGridView.ImageModel> datas = addAppraiseView.getDatas();
                if (datas.size() > 0) {
                    for (int i = 0; i < datas.size(); i++) {
                        // Paths starting with "http" are treated as already remote, so only local
                        // files go into the upload.
                        if (!datas.get(i).getPath().startsWith("http")) {
                            files.add(new MultipartJSONObjectRequest.FileModel("files", datas.get(i).getPath()));
                        }
                    }
                }
                if (files.size() > 0) {
                    // 上传订单处理图片
                    progress.setVisibility(View.VISIBLE);
                    // A new builder is created on each publish, so URLs from an earlier attempt
                    // are never carried over.
                    sbReviewPic = new StringBuilder();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("type", "13");
                    addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, (response, requestCode) -> {
                        progress.setVisibility(View.GONE);
                        if (response.optBoolean("success", false)) {
                            JSONArray data = response.optJSONArray("data");
                            // Joins the returned URLs with commas and no trailing comma; for
                            // example, results a and b give "a,b".
                            for (int i = 0; i < data.length(); i++) {

                                if (i == data.length() - 1) {
                                    sbReviewPic.append(data.optJSONObject(i).optString("url"));
                                } else {
                                    sbReviewPic.append(data.optJSONObject(i).optString("url"));
                                    sbReviewPic.append(",");
                                }

                            }
                        } else {
                            Toast.makeText(AppraiseGoodsActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // sbReviewPic was set before the upload; a failed upload returns above
                        // without sending the review.
                        if (sbReviewPic != null){
                            reviewOrderFromServer(sbReviewPic.toString());
                        }else {
                            reviewOrderFromServer("");
                        }

                    });
                } else {
                    // With no local images, the review is sent directly with an empty reviewPic.
                    reviewOrderFromServer("");
                }

                break;

            default:
                break;
        }
    }


    /**
     * The review text is read again when the request is sent; nothing is sent while the user is
     * logged out, so no response follows.
     */
    private void reviewOrderFromServer(String reviewPic) {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> params = new HashMap<>();
            params.put("orderId", model.orderId);
            params.put("reviewSub", writeAppraiseView.getText().toString());
            params.put("reviewPic", reviewPic);
            addRequest(Url.REVIEW_ORDER, params, REVIEW_ORDER_REQUEST_CODE);
        }
    }
}
