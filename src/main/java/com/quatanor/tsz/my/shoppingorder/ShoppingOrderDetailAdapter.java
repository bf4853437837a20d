/*
 * Binds a list of shopping orders to list rows and turns taps on those rows into navigation,
 * network requests and confirmation dialogs. getView inflates or recycles a row, stores the row's
 * OrderModel in view tags, and picks the status text and the look of two action buttons from
 * orderState and isReview. onClick reads those tags back: the detail area and the first button
 * start other activities, and the second button goes through updateOrderStatus, which asks for
 * confirmation and then posts a request keyed by orderId. The service link loads a waiter list by
 * groupId into a popup. All requests go through the hosting ShoppingOrderDetialActivity, so the
 * context must be that activity, and after a successful change a broadcast is sent; deletions also
 * drop the order from the list.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.my.ShoppingOrderDetialActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.CircleImageView;
import extra.view.RoundRectImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every clickable view in every row, so onClick tells the views
 * apart by id and finds the order through the view's tag rather than through a position.
 */
public class ShoppingOrderDetailAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Request codes passed to addRequest and handed back to the response listener; only
     * GET_SHOP_WAITER_REQUEST_CODE is checked, in the waiter list response.
     */
    private static final int SURE_SIGN_REQUEST_CODE = 1;
    private static final int APPLY_REFUND_REQUEST_CODE = 2;
    private static final int GET_SHOP_WAITER_REQUEST_CODE = 3;
    /**
     * Used for inflating rows, reading resources, starting activities and sending broadcasts, and
     * cast to ShoppingOrderDetialActivity whenever a request is sent, so it must be that activity.
     */
    private Context context;
    /**
     * The caller's list itself, not a copy: deletions in updateOrderStatus remove items from the
     * list the caller holds.
     */
    private ArrayList<OrderModel> datas;
    /**
     * The popup created by the most recent successful waiter request; it stays null until then and
     * is dismissed on a fast double tap of the detail area or on a failed waiter request.
     */
    private TszShopWaiterPopupWindow shopWaiterPopupWindow;
    /**
     * Replaced with a new list on each accepted tap of the service link, then cleared and filled
     * when the response arrives.
     */
    private ArrayList<WaiterInfoModel> waiterInfoDatas;
    /**
     * One dialog per order state branch in updateOrderStatus, held in fields because each dialog's
     * listener is built inside the builder chain, before the dialog exists, and reaches it through
     * the field to dismiss it.
     */
    private LollipopDialog dialog1;
    private LollipopDialog dialog2;
    private LollipopDialog dialog3;
    private LollipopDialog dialog4;
    private LollipopDialog dialog5;
    /**
     * Time of the last tap that passed isFastDoubleClick; shared by the detail area and the
     * service link, so a tap on one can block a tap on the other within the window.
     */
    private long lastClickTime;

    /**
     * Rows are produced lazily from shoppingOrderDatas, so changes to that list show only after
     * notifyDataSetChanged.
     */
    public ShoppingOrderDetailAdapter(Context context, ArrayList<OrderModel> shoppingOrderDatas) {
        this.context = context;
        this.datas = shoppingOrderDatas;
    }

    @Override
    public int getCount() {
        // Reads the list size on every call, so the row count follows the shared list as it
        // changes.
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across a deletion that shifts later
        // rows.
        return position;
    }

    /**
     * Fills one row, reusing convertView when the list recycles a row; every view whose state
     * differs between orders is set again on each call because a recycled row still shows its
     * previous order.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up and listeners attached only when a row is first inflated; recycled
        // rows reuse the holder stored in the row's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.shopping_order_item, null);
            holder.userThumbView = (CircleImageView) convertView.findViewById(R.id.user_logo);
            holder.shopNameView = (TextView) convertView.findViewById(R.id.nick_name);
            holder.goodsStatusView = (TextView) convertView.findViewById(R.id.goods_status);
            holder.goodsPicView = (RoundRectImageView) convertView.findViewById(R.id.goods_logo);
            holder.goodsDescView = (TextView) convertView.findViewById(R.id.goods_desc);
            holder.goodsPriceView = (TextView) convertView.findViewById(R.id.goods_price);
            holder.expressAmountView = (TextView) convertView.findViewById(R.id.express_amount);
            holder.buyDataView = (TextView) convertView.findViewById(R.id.buy_data);
            holder.goodsOrderNumView = (TextView) convertView.findViewById(R.id.goods_order_num);
            holder.totalMoneyView = (TextView) convertView.findViewById(R.id.total_money);
            holder.chatServiceView = (TextView) convertView.findViewById(R.id.chat_with_service);
            // The adapter itself handles these clicks and switches on the view id in onClick.
            holder.chatServiceView.setOnClickListener(this);
            holder.button1 = (TextView) convertView.findViewById(R.id.button1);
            holder.button1.setOnClickListener(this);
            holder.button2 = (TextView) convertView.findViewById(R.id.button2);
            holder.button2.setOnClickListener(this);
            holder.goodApraLayoutView = (RelativeLayout) convertView.findViewById(R.id.good_appraise_layout);
            holder.goodApraView = (TextView) convertView.findViewById(R.id.praise_amount);
            holder.goodsDetailLayoutView = (RelativeLayout) convertView.findViewById(R.id.goods_detail_layout);
            holder.goodsDetailLayoutView.setOnClickListener(this);
            // The detail area carries the holder rather than the order, so onClick reads
            // holder.data, which is refreshed on every bind and thus always names the order now
            // shown.
            holder.goodsDetailLayoutView.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The tags are refreshed on each bind; without this a recycled row would act on the order
        // it showed before.
        OrderModel orderModel = datas.get(position);
        holder.data = orderModel;
        holder.button1.setTag(orderModel);
        holder.button2.setTag(orderModel);
        holder.chatServiceView.setTag(orderModel);
        MediaUtil.displayImage(orderModel.headPic, holder.userThumbView);
        holder.shopNameView.setText(orderModel.nickName);
        // Reset to a base state first, because the branches below only change what they need: only
        // the reviewed branch of state 3 shows the praise layout, and only state 0 hides button2.
        holder.goodApraLayoutView.setVisibility(View.GONE);
        holder.button2.setVisibility(View.VISIBLE);
        // Order state 0 shows a status text with both buttons hidden, so no action can be taken
        // from this row.
        if (orderModel.orderState == 0) {
            holder.button1.setVisibility(View.GONE);
            holder.button2.setVisibility(View.GONE);
            holder.goodsStatusView.setText(context.getResources().getString(R.string.not_send_goods));
        } else if (orderModel.orderState == 1) {
            // State 1 offers only the refund button; tapping it reaches the orderState 1 branch of
            // updateOrderStatus.
            holder.button1.setVisibility(View.GONE);
            holder.goodsStatusView.setText(context.getResources().getString(R.string.has_already_pay));
            holder.button2.setText(context.getResources().getString(R.string.apply_back_money));
            holder.button2.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.button2.setBackgroundResource(R.drawable.back_in_rob_red_bgcolor);
        } else if (orderModel.orderState == 2) {
            // State 2 offers a sign for receipt button, handled by the orderState 2 branch of
            // updateOrderStatus.
            holder.button1.setVisibility(View.GONE);
            holder.goodsStatusView.setText(context.getResources().getString(R.string.has_send_goods));
            holder.button2.setText(context.getResources().getString(R.string.sure_sign));
            holder.button2.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.button2.setBackgroundResource(R.drawable.red_button_selector_bg);
        } else if (orderModel.orderState == 3) {
            // State 3 always shows both buttons; isReview picks button1's text and what it opens
            // in onClick, where 0 leads to the appraise screen and any other value to the comment
            // details.
            if (orderModel.isReview == 0) {
                holder.button1.setVisibility(View.VISIBLE);
                holder.goodsStatusView.setText(context.getResources().getString(R.string.wait_comment));
                holder.button1.setText(context.getResources().getString(R.string.go_to_appraise1));
                holder.button1.setTextColor(context.getResources().getColor(R.color.color_white));
                holder.button1.setBackgroundResource(R.drawable.red_button_selector);
                holder.button2.setText(context.getResources().getString(R.string.delete_order));
                holder.button2.setTextColor(Color.parseColor("#000000"));
                holder.button2.setBackgroundResource(R.drawable.grey_button_selector);
            } else if (orderModel.isReview == 1) {
                // With isReview 1 the praise layout is shown with redAmount, and the status text
                // set three lines up is replaced by the have_comment text at the end of this
                // branch.
                holder.button1.setVisibility(View.VISIBLE);
                holder.goodsStatusView.setText(context.getResources().getString(R.string.wait_comment));
                holder.button1.setText(context.getResources().getString(R.string.comment_details));
                holder.button1.setTextColor(context.getResources().getColor(R.color.color_white));
                holder.button1.setBackgroundResource(R.drawable.red_button_selector);
                holder.button2.setText(context.getResources().getString(R.string.delete_order));
                holder.button2.setTextColor(Color.parseColor("#000000"));
                holder.button2.setBackgroundResource(R.drawable.grey_button_selector);
                holder.goodApraLayoutView.setVisibility(View.VISIBLE);
                holder.goodApraView.setText(context.getResources().getString(R.string.goods_price, orderModel.redAmount));
                holder.goodsStatusView.setText(context.getResources().getString(R.string.have_comment));
            } else {
                // Any isReview value other than 0 or 1 looks like the reviewed case but without
                // the praise layout and with the wait_comment status text.
                holder.button1.setVisibility(View.VISIBLE);
                holder.goodsStatusView.setText(context.getResources().getString(R.string.wait_comment));
                holder.button1.setText(context.getResources().getString(R.string.comment_details));
                holder.button1.setTextColor(context.getResources().getColor(R.color.color_white));
                holder.button1.setBackgroundResource(R.drawable.red_button_selector);
                holder.button2.setText(context.getResources().getString(R.string.delete_order));
                holder.button2.setTextColor(Color.parseColor("#000000"));
                holder.button2.setBackgroundResource(R.drawable.grey_button_selector);
            }
        } else if (orderModel.orderState == 4) {
            // State 4 offers cancelling the refund, handled by the orderState 4 branch of
            // updateOrderStatus.
            holder.button1.setVisibility(View.GONE);
            holder.goodsStatusView.setText(context.getResources().getString(R.string.apply_refunding));
            holder.button2.setText(context.getResources().getString(R.string.cancel_refund));
            holder.button2.setTextColor(context.getResources().getColor(R.color.color_white));
            holder.button2.setBackgroundResource(R.drawable.back_in_rob_red_bgcolor);
        } else {
            // Every other state, for example 5, shows the refund success text and a delete button,
            // matching the final else branch of updateOrderStatus.
            holder.button1.setVisibility(View.GONE);
            holder.goodsStatusView.setText(context.getResources().getString(R.string.apply_refunding_success));
            holder.button2.setText(context.getResources().getString(R.string.delete_order));
            holder.button2.setTextColor(Color.parseColor("#000000"));
            holder.button2.setBackgroundResource(R.drawable.grey_button_selector);
        }
        // Postage of exactly 0.0 shows the free text; any other value, for example 8.0, is
        // formatted into the express_price string.
        if (orderModel.postageAmount == 0.0) {
            holder.expressAmountView.setText(context.getResources().getString(R.string.is_free));
        } else {
            holder.expressAmountView.setText(context.getResources().getString(R.string.express_price, orderModel.postageAmount));
        }
        holder.buyDataView.setText(context.getResources().getString(R.string.buy_time, orderModel.createTime));
        holder.goodsPriceView.setText(context.getResources().getString(R.string.goods_price, orderModel.productAmount));
        holder.goodsDescView.setText(orderModel.productContent);
        MediaUtil.displayImage(orderModel.productPic, holder.goodsPicView);
        holder.goodsOrderNumView.setText(context.getResources().getString(R.string.order_number_, orderModel.orderId));
        // The total line is formatted from the item count, the sum and the postage, in that
        // argument order.
        holder.totalMoneyView.setText(context.getResources().getString(R.string.total_price_view, orderModel.orderNum, orderModel.sumAmount, orderModel.postageAmount));
        return convertView;
    }

    /**
     * Every click is routed by view id, and the order or holder is taken from the view's tag set
     * in getView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.goods_detail_layout:
                // A tap within 500 ms of the last accepted tap does not open the detail screen and
                // instead closes the waiter popup if one exists.
                if (isFastDoubleClick()) {//判断是否快速点击
                    if (shopWaiterPopupWindow != null) {
                        shopWaiterPopupWindow.dismiss();
                    }
                } else {
                    // The detail screen gets the whole order under "model" and the value 1 under
                    // "activityDoor".
                    ViewHolder viewHolder = (ViewHolder) v.getTag();
                    context.startActivity(new Intent(context, OrderDetailActivity.class).putExtra("model", viewHolder.data).putExtra("activityDoor", 1));
                }
                break;
            case R.id.button1:
                // Button1 is visible only in state 3, so the order here is one that is finished;
                // isReview 0 opens the appraise screen and any other value the comment detail
                // screen.
                OrderModel orderModel1 = (OrderModel) v.getTag();
                if (orderModel1.isReview == 0) {
                    context.startActivity(new Intent(context, AppraiseGoodsActivity.class).putExtra("orderModel", orderModel1));
                } else {
                    context.startActivity(new Intent(context, GoodsCommentDetail.class).putExtra("orderModel", orderModel1));
                }
                break;
            case R.id.button2:
                // Button2's action depends on the order's state and is chosen in
                // updateOrderStatus.
                OrderModel orderModel2 = (OrderModel) v.getTag();
                updateOrderStatus(orderModel2);
                break;
            case R.id.chat_with_service:
                // Only one waiter request is sent per accepted tap; a second tap within 500 ms is
                // ignored.
                if (!isFastDoubleClick()) {//判断是否快速点击
                    // A new list is made for each request, and the list passed to an earlier popup
                    // is left as it was.
                    waiterInfoDatas = new ArrayList<WaiterInfoModel>();
                    OrderModel orderModel = (OrderModel) v.getTag();
                    HashMap<String, String> params = new HashMap<>();
                    // The groupId is sent as a string by appending an empty string.
                    params.put("groupId", orderModel.groupId + "");
                    ((ShoppingOrderDetialActivity) context).addRequest(Url.WAITER_LIST, params, GET_SHOP_WAITER_REQUEST_CODE, new RequestQueue.OnResponseListener() {
                        @Override
                        public void onResponse(JSONObject response, int requestCode) {
                            switch (requestCode) {
                                case GET_SHOP_WAITER_REQUEST_CODE:
                                    // A missing "success" counts as false; then no popup is built
                                    // and any earlier popup is dismissed.
                                    if (response.optBoolean("success", false)) {
                                        waiterInfoDatas.clear();
                                        JSONArray jsonArray = response.optJSONArray("data");
                                        if (jsonArray != null) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                waiterInfoDatas.add(new WaiterInfoModel(jsonArray.optJSONObject(i)));
                                            }
                                        }
                                        // A new popup is created for each successful response,
                                        // anchored on the tapped service view; a missing "data"
                                        // array gives a popup with an empty list.
                                        shopWaiterPopupWindow = new TszShopWaiterPopupWindow(context, waiterInfoDatas);
                                        shopWaiterPopupWindow.show(v, 2);
                                    } else if (shopWaiterPopupWindow != null) {
                                        // A failed response closes the popup left from an earlier
                                        // request rather than keeping stale waiters on screen.
                                        shopWaiterPopupWindow.dismiss();
                                    }
                                    break;
                            }
                        }
                    });

                }
                break;
        }
    }

    /**
     * Returns true for a tap under 500 ms after the last accepted tap. Rejected taps leave
     * lastClickTime unchanged, so with taps at 1000, 1300 and 1600 ms the second is rejected (300
     * < 500) and the third is accepted (600 >= 500). The field starts at 0, so the first tap
     * always passes.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        boolean fastClick;
        // Only accepted taps move lastClickTime forward, so a run of quick taps cannot keep
        // pushing the window out.
        if (time - lastClickTime < 500) {
            fastClick = true;
        } else {
            lastClickTime = time;
            fastClick = false;
        }
        return fastClick;
    }

    /**
     * Shows a confirmation dialog chosen by orderState and, on the positive button, sends the
     * matching request with orderId through the host activity. States 1 and 4 apply for and cancel
     * a refund, state 2 confirms receipt, and state 3 and all other states delete the order. The
     * adapter changes no order state itself; it sends a broadcast on success so that its listeners
     * can reload.
     */
    private void updateOrderStatus(final OrderModel orderModel) {
        HashMap<String, String> params = new HashMap<>();
        // The same params map is captured by whichever dialog listener is built below and is sent
        // only if the user confirms.
        params.put("orderId", orderModel.orderId);
        // State 1: confirming sends an APPLY_REFUND request, and a successful reply triggers the
        // order update broadcast.
        if (orderModel.orderState == 1) {
            dialog1 = new LollipopDialog.Builder(context)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.apply_refund)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            // Any button other than the positive one only dismisses the dialog,
                            // and nothing is sent.
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                ((ShoppingOrderDetialActivity) context).addRequest(Url.APPLY_REFUND, params, APPLY_REFUND_REQUEST_CODE, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        // A reply without "success" counts as false and changes
                                        // nothing on screen.
                                        if (response.optBoolean("success")) {
                                            context.sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                                        }
                                    }
                                });
                            } else {
                                // Reached through dialog1, which was assigned when build returned,
                                // before the user could tap a button.
                                dialog1.dismiss();
                            }
                        }
                    }).build();
            dialog1.show();
        } else if (orderModel.orderState == 2) {
            // State 2: confirming sends a SURE_SIGN request, and success sends the update
            // broadcast so the order can be reloaded in its new state.
            dialog2 = new LollipopDialog.Builder(context)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.sure_take_goods_hint)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                ((ShoppingOrderDetialActivity) context).addRequest(Url.SURE_SIGN, params, SURE_SIGN_REQUEST_CODE, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        if (response.optBoolean("success")) {
                                            context.sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                                        }
                                    }
                                });
                            } else {
                                dialog2.dismiss();
                            }
                        }
                    }).build();
            dialog2.show();
        } else if (orderModel.orderState == 3) {
            // State 3: a confirmed delete removes the order from the shared list only after the
            // server reports success.
            dialog3 = new LollipopDialog.Builder(context)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.sure_to_delete)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                ((ShoppingOrderDetialActivity) context).addRequest(Url.DELETE_ORDER, params, 1, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        if (response.optBoolean("success")) {
                                            // Removal goes by object on the shared list, and
                                            // notifyDataSetChanged then redraws the rows without
                                            // it before the broadcast goes out.
                                            datas.remove(orderModel);
                                            notifyDataSetChanged();
                                            context.sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                                        }
                                    }
                                });
                            } else {
                                dialog3.dismiss();
                            }
                        }
                    }).build();
            dialog3.show();
        } else if (orderModel.orderState == 4) {
            // State 4: confirming sends a CANCEL_REFUND request; as in states 1 and 2 the list is
            // left as it is and only the broadcast follows success.
            dialog4 = new LollipopDialog.Builder(context)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.refund_hint)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                ((ShoppingOrderDetialActivity) context).addRequest(Url.CANCEL_REFUND, params, 1, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        if (response.optBoolean("success")) {
                                            context.sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                                        }
                                    }
                                });
                            } else {
                                dialog4.dismiss();
                            }
                        }
                    }).build();
            dialog4.show();
        } else {
            // Every state not handled above, for example 5, is treated as a delete. State 0 hides
            // button2 in getView, so it does not reach this method through a tap.
            dialog5 = new LollipopDialog.Builder(context)
                    .setTitle(R.string.warmprompt)
                    .setContent(R.string.sure_to_delete)
                    .setPositiveButtonText(R.string.sure)
                    .setNegativeButtonText(R.string.cancel)
                    .setDialogListener(new LollipopDialog.LollipopDialogListener() {
                        @Override
                        public void onButtonClick(LollipopDialog.ButtonId buttonId) {
                            if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                                ((ShoppingOrderDetialActivity) context).addRequest(Url.DELETE_ORDER, params, 1, new RequestQueue.OnResponseListener() {
                                    @Override
                                    public void onResponse(JSONObject response, int requestCode) {
                                        if (response.optBoolean("success")) {
                                            datas.remove(orderModel);
                                            notifyDataSetChanged();
                                            context.sendBroadcast(new Intent("com.quatanor.tsz.my.action_update_order_status"));
                                        }
                                    }
                                });
                            } else {
                                dialog5.dismiss();
                            }
                        }
                    }).build();
            dialog5.show();
        }

    }

    /**
     * Holds one row's view references, found once at inflation, and the order the row currently
     * shows in data, which getView replaces on each bind.
     */
    private class ViewHolder {
        private TextView shopNameView;
        private TextView goodsStatusView;
        private RoundRectImageView goodsPicView;
        private TextView goodsDescView;
        private TextView goodsPriceView;
        private TextView expressAmountView;
        private TextView buyDataView;
        private TextView goodsOrderNumView;
        private TextView totalMoneyView;
        private TextView chatServiceView;
        private TextView button1;
        private TextView button2;
        private OrderModel data;
        private RelativeLayout goodApraLayoutView;
        private TextView goodApraView;
        private RelativeLayout goodsDetailLayoutView;
        private CircleImageView userThumbView;
    }

}
