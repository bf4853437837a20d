/*
 * Shows the result screen after a hot-goods payment and offers two exits, each of which finishes
 * this screen. Buying again reopens TszHotGoodsItemActivity for the same group and seller, and
 * viewing the order opens ShoppingOrderDetialActivity with the paid item. checkIntent stores the
 * group id, item model and group model that both click listeners later read.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.my.ShoppingOrderDetialActivity;

public class TszHotGoodsPaySuccess extends BaseActivity {

    public static final String PARAM_GROUP_ID_INT = "groupId";
    public static final String PARAM_ORDER_MODEL_SERIALIZEBLE = "model";
    public static final String PARAM_RED_GROUP_MODEL = "redPacketModel";

    private TszHotModel model;
    private int groupId;

    private RedPacketGroupModel redPacketGroupModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.pay_result));
        setContentView(R.layout.activity_pay_success);
        initView();
    }

    private void initView() {
        TextView buyAgainView = (TextView) findViewById(R.id.buy_again);
        buyAgainView.setOnClickListener((View v) -> {
            // The seller id comes from the paid item's userId. Reading model.userId relies on
            // checkIntent having required a non-null model.
            startActivity(new Intent(this, TszHotGoodsItemActivity.class).putExtra(TszHotGoodsItemActivity.PARAM_GROUP_ID_INT, groupId).putExtra(TszHotGoodsItemActivity.PARAM_GROUP_MODEL_SERIALIZABLE, redPacketGroupModel).putExtra(TszHotGoodsItemActivity.PARAM_SELLER_USER_ID, model.userId));
            finish();
        });

        TextView lookOrderView = (TextView) findViewById(R.id.look_order);
        lookOrderView.setOnClickListener((View v) -> {
            startActivity(new Intent(this, ShoppingOrderDetialActivity.class).putExtra("model", model));
            finish();
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INT, 0);
        model = (TszHotModel) intent.getSerializableExtra(PARAM_ORDER_MODEL_SERIALIZEBLE);
        redPacketGroupModel = (RedPacketGroupModel) intent.getSerializableExtra(PARAM_RED_GROUP_MODEL);
        // The red packet group model may be null and is passed on as it is. Only the group id and
        // the item model are required.
        return groupId > 0 && model != null;
    }
}
