/*
 * Shows a discounted product's detail page with two bottom buttons: contact the shop's staff and
 * buy now. Both start disabled and grey; the detail response enables them only when the product
 * status is 0 and the viewer is not the seller. At layout creation the waiter list for the group
 * is also fetched. Once that list has loaded, the contact button opens a chat directly when
 * exactly one waiter exists, and otherwise shows a popup listing them. Buy now opens the payment
 * screen with the loaded product model.
 */
package com.quatanor.tsz.home;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.WaiterModel;
import com.quatanor.tsz.my.shoppingorder.TszPayOrderActivity;
import com.quatanor.tsz.redpacketgroup.my.AbstractTszHotDetailActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.view.WaiterListPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 同商赚——特惠——查看详情页面
 * <p>
 * 1、不能购买自己店铺的商品
 * 2、商品下架了不可以点击
 */

public class TszHotDetailActivity extends AbstractTszHotDetailActivity implements View.OnClickListener {
    /**
     * Extra key callers use to pass the seller's user id as a long.
     */
    public static final String USER_ID = "userId";

    /**
     * Stays 0 when the intent has no userId extra.
     */
    private long userId = 0;
    private TextView findShopServiceView;
    private TextView buyNowView;
    //对应底部布局的中间的那条线
    private View line;
    /**
     * Filled asynchronously; it is empty until the waiter request succeeds, so a tap before then
     * goes to the popup branch.
     */
    private List<WaiterModel> waiterModelList;

    @Override
    protected View onCreateContentLayout() {
        View rootView = LayoutInflater.from(this).inflate(R.layout.activity_show_tsz_hot_detail, null);

        findShopServiceView = (TextView) rootView.findViewById(R.id.find_shop_service);
        line = rootView.findViewById(R.id.line);
        findShopServiceView.setOnClickListener(this);
        // Disabled until the detail response confirms the product is on sale and not the viewer's
        // own.
        findShopServiceView.setEnabled(false);
        findShopServiceView.setBackgroundResource(R.color.color_light_grey);
        buyNowView = (TextView) rootView.findViewById(R.id.buy_now);
        buyNowView.setEnabled(false);
        line.setVisibility(View.VISIBLE);

        // Posted so it runs after layout; before that getHeight would return 0. It makes the
        // contact button as tall as the buy button.
        buyNowView.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = findShopServiceView.getLayoutParams();
                params.height = buyNowView.getHeight();
                findShopServiceView.setLayoutParams(params);
            }
        });

        buyNowView.setOnClickListener(this);
        waiterModelList = new ArrayList<>();
        // The waiter request reads groupId, so checkIntent must already have set it.
        getWaiterDataFromServer();
        return rootView;
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // productId and groupId are inherited fields that the base class uses for its own
        // requests.
        productId = intent.getIntExtra("productId", 0);
        groupId = intent.getIntExtra("groupId", 0);
        userId = intent.getLongExtra(USER_ID, 0);

        // The page opens only with non-zero product and group ids and a logged-in user.
        return productId != 0 && groupId != 0 && TszApplication.getInstance().isLogin();
    }

    /**
     * 如果底下的那条线显示的话说明不是在售状态不可以点击
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.find_shop_service:
                //只有一个服务员的话直接启动聊天页面，否则显示服务员列表
                if (waiterModelList.size() == 1) {
                    //启动聊天页面
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("personalName", waiterModelList.get(0).remarks);
                    // Converting through a string turns the group id into an int whatever its
                    // declared type, for example 42 becomes "42" and then 42.
                    intent.putExtra("groupId", Integer.parseInt(model.groupId + ""));
                    // The product model's userId is passed as the chat partner id.
                    intent.putExtra("persionalId", model.userId);
                    intent.putExtra("userThumb", waiterModelList.get(0).headPic);
                    intent.putExtra("isWaiter", 1);
                    startActivity(intent);
                } else {
                    //显示waiter
                    WaiterListPopupWindow waiterListPopupWindow = new WaiterListPopupWindow(this, waiterModelList);
                    waiterListPopupWindow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }).show(v);
                }


                break;
            case R.id.buy_now:
                // model is null until the detail response has arrived, so a tap before that does
                // nothing.
                if (model != null) {
                    startActivity(new Intent(this, TszPayOrderActivity.class).putExtra("tszHotGoodModel", model)
                            .putExtra("groupId", groupId).putExtra("productId", productId));
                }
                break;
        }
    }

    /**
     * 商品详情返回后，根据商品状态以及是否为自己的商品设置底部按钮
     *
     * @param response
     */
    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // The super call runs first; this class never assigns model itself, yet the checks below
        // read it.
        super.onResponse(response, requestCode);
        switch (requestCode) {
            case GET_DATA_FROM_SERVER_REQUEST_CODE:
                if (response.optBoolean("success", false)) {
                    // Status 0 is the only value that enables the buttons and hides the divider
                    // line.
                    if (model.status == 0) {
                        findShopServiceView.setBackgroundResource(R.drawable.list_item_selector);
                        findShopServiceView.setEnabled(true);
                        buyNowView.setEnabled(true);
                        line.setVisibility(View.GONE);

                    }
                    //判断userId是否是自己如果是的话就不能点击了，并且显示颜色为浅灰色
                    if (TszApplication.getInstance().isLogin() && userId == Integer.parseInt(TszApplication.getInstance().getLoginModel().id)) {
                        findShopServiceView.setBackgroundResource(R.color.color_light_grey);
                        findShopServiceView.setEnabled(false);
                        buyNowView.setEnabled(false);
                        line.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * 直接获取服务员
     */
    private void getWaiterDataFromServer() {
        Map<String, String> params = new HashMap<>();
        params.put("groupId", groupId + "");
        // Uses its own listener and request code 0, so this response never goes through onResponse
        // above.
        addRequest(Url.WAITER_LIST, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject response, int requestCode) {
                if (response.optBoolean("success", false)) {
                    JSONArray jsonArray = response.optJSONArray("data");
                    // The list is cleared only on success, so a failed reply keeps any waiters
                    // already loaded.
                    waiterModelList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        waiterModelList.add(new WaiterModel(jsonArray.optJSONObject(i)));
                    }
                }
            }
        });
    }


}
