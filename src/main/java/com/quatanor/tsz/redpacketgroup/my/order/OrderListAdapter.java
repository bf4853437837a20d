/*
 * Binds a list of orders into recycled rows and handles every click in those rows through one
 * shared listener. Each row shows the buyer, order state, product, price, postage and subtotal.
 * Clicks are routed by view id: the row opens the order detail, the contact view opens a chat, and
 * the action button confirms delivery or agrees to a chargeback, depending on state. Both actions
 * ask for confirmation, post a request through the hosting RootActivity, and on success remove the
 * order from the shared list and send a broadcast.
 */
package com.quatanor.tsz.redpacketgroup.my.order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.RootActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.my.shoppingorder.OrderDetailActivity;
import com.quatanor.tsz.redpacketgroup.privatemsg.ChatActivity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts both as the list adapter and as the click listener that every row's ViewHolder registers on
 * its views.
 */
public class OrderListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds the caller's list by reference, so removals after a successful action also change the
     * caller's list.
     */
    private List<OrderModel> datas;
    private int imageSize;
    private int groupId;

    public OrderListAdapter(Context context, List<OrderModel> list, int groupId) {
        this.context = context;
        this.datas = list;
        this.groupId = groupId;
        this.inflater = LayoutInflater.from(context);
        // The product image side is about 20.37% of screen width; on a 1080 px wide screen that
        // gives (int) 220.0 = 220 px, used for both width and height.
        this.imageSize = (int) (0.2037037037037037 * context.getResources().getDisplayMetrics().widthPixels);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int i, View convertview, ViewGroup viewGroup) {
        // Inflates and builds a ViewHolder only when no recycled row is given, so view lookups and
        // listener setup happen once per row view.
        if (convertview == null) {
            convertview = inflater.inflate(R.layout.order_list_item, null);
            convertview.setTag(new ViewHolder(convertview));
        }
        OrderModel model = datas.get(i);
        ViewHolder holder = (ViewHolder) convertview.getTag();
        MediaUtil.displayImage(model.headPic, holder.thumbView);
        holder.nickNameView.setText(model.nickName);
        // States 1 and 4 show the action button with different labels and hide the flag; states 2,
        // 3 and 5 show the flag and hide the button. Any other state sets none of these views, so
        // they keep whatever the recycled row last showed.
        switch (model.orderState) {
            case 1:
                holder.statusView.setText(R.string.order_state_1);
                holder.flagView.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.confirm_delivery);
                break;
            case 2:
                holder.statusView.setText(R.string.order_state_2);
                holder.flagView.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                break;
            case 3:
                holder.statusView.setText(R.string.order_state_3);
                holder.flagView.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                break;
            case 4:
                holder.statusView.setText(R.string.order_state_4);
                holder.flagView.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setText(R.string.agree_chargeback);
                break;
            case 5:
                holder.statusView.setText(R.string.order_state_5);
                holder.flagView.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
                break;
        }
        holder.orderIdView.setText(context.getString(R.string.order_id_, model.orderId));
        MediaUtil.displayImage(model.productPic, false, holder.productLogoView);
        holder.titleView.setText(model.productContent);
        holder.priceView.setText(context.getString(R.string.rmb) + TextFormat.formatMoney(model.productAmount));
        // A postage of zero shows the baoyou string in the express line instead of a money amount.
        if (model.postageAmount == 0) {
            holder.expressView.setText(context.getString(R.string.express1, context.getString(R.string.baoyou)));
        } else {
            holder.expressView.setText(context.getString(R.string.express1, context.getString(R.string.rmb) + TextFormat.formatMoney(model.postageAmount)));
        }
        holder.timeView.setText(context.getString(R.string.buy_time, model.createTime));
        // The subtotal string receives the order count, the total amount and the postage,
        // formatted with the same money formatter as the price.
        holder.subTotalView.setText(context.getString(R.string.sub_total, model.orderNum, TextFormat.formatMoney(model.sumAmount), TextFormat.formatMoney(model.postageAmount)));
        // The clicked child views carry the order as their tag. The row root keeps the ViewHolder
        // as its tag and reaches the order through the holder's data field, which is why onClick
        // casts the tag differently per branch.
        holder.contactBuyerView.setTag(model);
        holder.actionButton.setTag(model);
        holder.data = model;
        return convertview;
    }

    @Override
    public void onClick(View view) {
        // Case order does not matter in a Java switch, so the default branch runs only for ids
        // other than contact_buyer and action_button. That means the row root, whose tag is a
        // ViewHolder.
        switch (view.getId()) {
            default:
                ViewHolder holder = (ViewHolder) view.getTag();
                context.startActivity(new Intent(context, OrderDetailActivity.class).putExtra("model", holder.data).putExtra("activityDoor", 2));
                break;
            case R.id.contact_buyer:
                OrderModel model = (OrderModel) view.getTag();
                // Opens the chat with the buyer's picture, name and user id, plus the group id
                // given to the constructor.
                context.startActivity(new Intent(context, ChatActivity.class)
                        .putExtra("userThumb", model.headPic)
                        .putExtra("personalName", model.nickName)
                        .putExtra("isGroup", 1)
                        .putExtra("persionalId", model.userId)
                        .putExtra("groupId", groupId));
                break;
            case R.id.action_button:
                model = (OrderModel) view.getTag();
                // The button is visible only in states 1 and 4, so other states fall through with
                // no action.
                switch (model.orderState) {
                    case 1:
                        confirmDelivery(model);
                        break;
                    case 4:
                        agreeChargeback(model);
                        break;
                }
                break;
        }
    }

    /**
     * Shows a non-cancelable confirmation dialog; only the positive button starts the request.
     */
    private void confirmDelivery(OrderModel model) {
        LollipopDialog dialog = new LollipopDialog.Builder(context)
                .setCancelable(false)
                .setContent(R.string.confirm_delivery_hint)
                .setDialogListener(buttonId -> {
                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        TszLoadingDialog loadingDialog = new TszLoadingDialog.Builder(context)
                                .setCancelable(false)
                                .setHint(R.string.please_wait)
                                .build();
                        loadingDialog.show();
                        // The request carries the constructor's group id and the order id as
                        // strings. It is posted by casting context to RootActivity, so the adapter
                        // must be built with such an activity.
                        Map<String, String> params = new HashMap<>();
                        params.put("groupId", groupId + "");
                        params.put("orderId", model.orderId + "");
                        ((RootActivity) context).addRequest(Url.CONFIRM_EXPLOSION_ORDER, params, 0, (response, requestCode) -> {
                            // optBoolean yields false when "success" is absent or not a boolean,
                            // so the order stays in the list in that case. The loading dialog is
                            // dismissed either way.
                            if (response.optBoolean("success", false)) {
                                // List.remove(Object) drops the first element equal to this model,
                                // and notifyDataSetChanged then redraws the rows.
                                datas.remove(model);
                                notifyDataSetChanged();
                                // orderState is not changed here, so sourceState reports the state
                                // the order had when acted on, which is 1 on this path.
                                context.sendBroadcast(new Intent("com.quatanor.tsz.action/ActionOrderStateChanged").putExtra("sourceState", model.orderState));
                            }
                            loadingDialog.dismiss();
                        });
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * Follows the same flow as confirmDelivery but posts to the refund endpoint; the broadcast's
     * sourceState is 4 on this path.
     */
    private void agreeChargeback(OrderModel model) {
        LollipopDialog dialog = new LollipopDialog.Builder(context)
                .setCancelable(false)
                .setContent(R.string.agree_chargeback_hint)
                .setDialogListener(buttonId -> {
                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        TszLoadingDialog loadingDialog = new TszLoadingDialog.Builder(context)
                                .setCancelable(false)
                                .setHint(R.string.please_wait)
                                .build();
                        loadingDialog.show();
                        // Same parameters as the delivery confirmation: group id and order id.
                        Map<String, String> params = new HashMap<>();
                        params.put("groupId", groupId + "");
                        params.put("orderId", model.orderId + "");
                        ((RootActivity) context).addRequest(Url.CONFIRM_REFUND, params, 0, (response, requestCode) -> {
                            if (response.optBoolean("success", false)) {
                                datas.remove(model);
                                notifyDataSetChanged();
                                context.sendBroadcast(new Intent("com.quatanor.tsz.action/ActionOrderStateChanged").putExtra("sourceState", model.orderState));
                            }
                            loadingDialog.dismiss();
                        });
                    }
                })
                .build();
        dialog.show();
    }

    /**
     * An inner, non-static class, so it can read imageSize and register the enclosing adapter as
     * the click listener.
     */
    private class ViewHolder {
        public ImageView thumbView;
        public TextView nickNameView;
        public TextView statusView;
        public TextView orderIdView;
        public ImageView productLogoView;
        public TextView titleView;
        public TextView priceView;
        public TextView expressView;
        public TextView timeView;
        public TextView subTotalView;
        public View contactBuyerView;
        public TextView actionButton;
        public View flagView;
        /**
         * Holds the order last bound to this row, refreshed on every getView, for row-level
         * clicks.
         */
        public OrderModel data;

        public ViewHolder(View contentView) {
            // Only the root, the contact view and the action button get the listener, so clicks
            // elsewhere in the row reach the root's handler.
            contentView.setOnClickListener(OrderListAdapter.this);
            thumbView = contentView.findViewById(R.id.thumb);
            nickNameView = contentView.findViewById(R.id.nick_name);
            statusView = contentView.findViewById(R.id.status);
            orderIdView = contentView.findViewById(R.id.order_id);
            productLogoView = contentView.findViewById(R.id.product_logo);
            // Sets the layout params to a square of imageSize once, when the holder is built.
            productLogoView.getLayoutParams().width = imageSize;
            productLogoView.getLayoutParams().height = imageSize;
            titleView = contentView.findViewById(R.id.title);
            priceView = contentView.findViewById(R.id.price);
            expressView = contentView.findViewById(R.id.express);
            timeView = contentView.findViewById(R.id.time);
            subTotalView = contentView.findViewById(R.id.subtotal);
            contactBuyerView = contentView.findViewById(R.id.contact_buyer);
            contactBuyerView.setOnClickListener(OrderListAdapter.this);
            actionButton = contentView.findViewById(R.id.action_button);
            actionButton.setOnClickListener(OrderListAdapter.this);
            flagView = contentView.findViewById(R.id.flag);
        }
    }
}
