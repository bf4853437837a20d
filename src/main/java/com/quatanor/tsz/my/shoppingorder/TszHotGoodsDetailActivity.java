/*
 * A product detail screen built on AbstractTszHotDetailActivity. It supplies the content layout,
 * reads the red-packet model from the intent in checkIntent, and uses the inherited model and
 * addRequest. A tap on the shop-service area asks the server for the waiters of the product's
 * group. If there are several, a TszShopWaiterPopupWindow is shown; if there is exactly one,
 * ChatActivity opens directly. The buy button starts TszPayOrderActivity with the same extras that
 * TszHotGoodsAdapter sends for its buy button.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.redpacketgroup.my.AbstractTszHotDetailActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TszHotGoodsDetailActivity extends AbstractTszHotDetailActivity implements View.OnClickListener{

    private static final int GET_SHOP_WAITER_REQUEST_CODE = 1;
    /**
     * TszHotGoodsAdapter sends the model under this same literal key.
     */
    public static final String PARAM_RED_GROUP_MODEL = "redPacketModel";
    private RelativeLayout shopServiceView;
    /**
     * This is used as the name of the request parameter, and its value is sent as a string.
     */
    public static final String PARAM_GROUP_ID_INT = "groupId";
    private TszShopWaiterPopupWindow shopWaiterPopupWindow;
    private TextView buyView;

    private RedPacketGroupModel redPacketGroupModel;


    /**
     * The list is reused for every click and refilled on each successful reply.
     */
    private ArrayList<WaiterInfoModel> waiterInfoDatas;
    private View view;
    @Override
    protected View onCreateContentLayout() {
        // onCreate looks up shop_service_layout inside this view after super.onCreate returns, so
        // the view must already be inflated by then.
        view = LayoutInflater.from(this).inflate(R.layout.activity_tsz_hot_goods_details, null);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        shopServiceView = (RelativeLayout) view.findViewById(R.id.shop_service_layout);
        shopServiceView.setOnClickListener(this);

        buyView = (TextView) findViewById(R.id.buy);
        buyView.setOnClickListener(this);
        waiterInfoDatas = new ArrayList<>();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // The model is read before the call is passed to super, whose result alone decides whether
        // the intent is accepted.
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(TszHotGoodsDetailActivity.PARAM_RED_GROUP_MODEL);
        return super.checkIntent(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.shop_service_layout:
                /**
                 * 进入店铺客服聊天界面
                 */
                HashMap<String, String> params = new HashMap<>();
                // The group id is sent as text, for example 12 becomes "12".
                params.put(PARAM_GROUP_ID_INT, "" + model.groupId);
                // Each click sends a new request. Inside the lambda, this refers to the activity.
                addRequest(Url.WAITER_LIST, params, GET_SHOP_WAITER_REQUEST_CODE, (JSONObject response, int requestCode) -> {
                    switch (requestCode) {
                        case GET_SHOP_WAITER_REQUEST_CODE:
                            if (response.optBoolean("success", false)) {
                                // Clearing first keeps repeated clicks from piling up duplicate
                                // waiters.
                                waiterInfoDatas.clear();
                                JSONArray datas = response.optJSONArray("data");
                                if (datas != null) {
                                    for (int i = 0; i < datas.length(); i++) {
                                        waiterInfoDatas.add(new WaiterInfoModel(datas.optJSONObject(i)));
                                    }
                                }
                                // Several waiters show the popup and exactly one opens the chat
                                // directly. An empty list does nothing.
                                if (waiterInfoDatas.size() > 1) {
                                    shopWaiterPopupWindow = new TszShopWaiterPopupWindow(this, waiterInfoDatas);
                                    shopWaiterPopupWindow.show(view, 1);
                                } else if (!waiterInfoDatas.isEmpty()) {
                                    startActivity(new Intent(this, ChatActivity.class)
                                            .putExtra("personalName", waiterInfoDatas.get(0).waiterName)
                                            .putExtra("persionalId", waiterInfoDatas.get(0).waiterId)
                                            .putExtra("groupId", waiterInfoDatas.get(0).groupId)
                                            .putExtra("isWaiter", 1));
                                }
                            } else if (shopWaiterPopupWindow != null) {
                                // On a failed reply, any popup left open by an earlier click is
                                // closed.
                                shopWaiterPopupWindow.dismiss();
                            }
                            break;
                    }
                });
                break;
            case R.id.buy:
                // These are the same keys and values that TszHotGoodsAdapter uses, including
                // "redPakcetModel" and "tszHotGoodModel".
                startActivity(new Intent(this, TszPayOrderActivity.class)
                        .putExtra("redPakcetModel", redPacketGroupModel)
                        .putExtra("productId", model.id)
                        .putExtra("groupId", model.groupId)
                        .putExtra("tszHotGoodModel", model));
                break;
        }
    }
}
