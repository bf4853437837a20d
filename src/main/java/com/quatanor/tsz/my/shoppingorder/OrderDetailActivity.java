/*
 * Fills an order detail screen entirely from the OrderModel passed in the intent, with no network
 * request. checkIntent stores the model and the activityDoor flag. onCreate then sets the layout,
 * and initView writes the order number, status, quantity, totals, product picture, text, price,
 * remarks and postage into the views before hiding the progress bar.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.model.OrderModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

/**
 * 订单详情
 */
public class OrderDetailActivity extends BaseActivity {

	public static final String PARAM_ORDER_MODEL_SERIALIZEBLE = "model";
	/**
	 * Intent extra that selects the status wording: 1 picks one set of status texts, and any other
	 * value, or a missing extra (read as 0), picks the other.
	 */
	public static final String PARAM_ORDER_ACTIVITY_DOOR_INT = "activityDoor";

	private OrderModel orderModel;

	private ProgressBar progressBar;
	
	private int activityDoor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.activity_order_detail));
		setContentView(R.layout.activity_order_detail);
		initView();
	}

	private void initView() {
		progressBar = (ProgressBar) findViewById(R.id.progress);
		TextView orderNumView = (TextView) findViewById(R.id.order_num);
		// orderModel must already be set by checkIntent, since this method uses it throughout.
		orderNumView.setText(getResources().getString(R.string.order_id_, orderModel.orderId));

		TextView orderStatusView = (TextView) findViewById(R.id.order_status);
		// The status text depends on orderState and activityDoor. For example, orderState 2 shows
		// has_send_goods when activityDoor is 1 and wait_buyer_get otherwise. State 0 shows
		// not_send_goods either way, and any state outside 0 to 4 falls through to the last
		// branch.
		if (orderModel.orderState == 0) {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.not_send_goods));
			}else{
				orderStatusView.setText(getResources().getString(R.string.not_send_goods));
			}
		} else if (orderModel.orderState == 1) {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.has_already_pay));
			}else{
				orderStatusView.setText(getResources().getString(R.string.wait_deliver));
			}
		} else if (orderModel.orderState == 2) {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.has_send_goods));
			}else{
				orderStatusView.setText(getResources().getString(R.string.wait_buyer_get));
			}
		} else if (orderModel.orderState == 3) {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.order_close));
			}else{
				orderStatusView.setText(getResources().getString(R.string.order_close_success));
			}
		} else if (orderModel.orderState == 4) {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.apply_refunding));
			}else{
				orderStatusView.setText(getResources().getString(R.string.order_state_4));
			}
		} else {
			if(activityDoor==1){
				orderStatusView.setText(getResources().getString(R.string.apply_refunding_success));
			}else{
				orderStatusView.setText(getResources().getString(R.string.order_state_5));
			}
		}

		TextView buyNumView = (TextView) findViewById(R.id.buy_num);
		buyNumView.setText(getResources().getString(R.string.goods_total_count, orderModel.orderNum));

		TextView totalMoneyView = (TextView) findViewById(R.id.total_money);
		// One format string takes both the order sum and the postage, each formatted by
		// TextFormat.formatMoney.
		totalMoneyView.setText(getResources().getString(R.string.money_total, TextFormat.formatMoney(orderModel.sumAmount), TextFormat.formatMoney(orderModel.postageAmount)));

		ImageView goodsLogoView = (ImageView) findViewById(R.id.goods_logo);
		MediaUtil.displayImage(orderModel.productPic, goodsLogoView);

		TextView goodsContentView = (TextView) findViewById(R.id.goods_content);
		goodsContentView.setText(orderModel.productContent);

		TextView goodsPriceView = (TextView) findViewById(R.id.goods_price);
		goodsPriceView.setText(getResources().getString(R.string.goods_price, TextFormat.formatMoney(orderModel.productAmount)));

		TextView expressAmountView = (TextView) findViewById(R.id.express_amount);
		TextView buyerRemark = (TextView) findViewById(R.id.goods_desc);
		buyerRemark.setText(orderModel.remarks);

		// Zero postage shows the is_free text instead of a formatted amount of 0.
		if(orderModel.postageAmount == 0){
			expressAmountView.setText(getResources().getString(R.string.is_free));
		}else{
			expressAmountView.setText(getResources().getString(R.string.express_price, TextFormat.formatMoney(orderModel.postageAmount)));
		}
		// Hidden only after every field has been filled in from the local model.
		progressBar.setVisibility(View.GONE);
	}

	@Override
	public boolean checkIntent(Intent intent) {
		orderModel = (OrderModel) intent.getSerializableExtra(PARAM_ORDER_MODEL_SERIALIZEBLE);
		activityDoor = intent.getIntExtra(PARAM_ORDER_ACTIVITY_DOOR_INT, 0);
		// A missing model returns false; activityDoor defaults to 0 when the extra is absent.
		return orderModel == null ? false : true;
	}

}
