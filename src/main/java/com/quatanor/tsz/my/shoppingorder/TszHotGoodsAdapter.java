/*
 * Binds a list of TszHotModel products to rows inflated from tsz_hot_goods_item, using a
 * ViewHolder so that recycled rows skip view lookups. One onClick method handles every row click.
 * The buy button carries its model as its tag and opens TszPayOrderActivity, the guarantee label
 * opens a TransactionHelpDialog, and a tap on the row itself reads the ViewHolder tag and opens
 * TszHotGoodsDetailActivity. The RedPacketGroupModel given to the constructor is passed on to both
 * activities.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.redpacketgroup.my.TransactionHelpDialog;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;

public class TszHotGoodsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<TszHotModel> datas;
    private RedPacketGroupModel redPacketModel;
    private int logoSize;

    /**
     * The caller's list is kept by reference, so the caller must call notifyDataSetChanged after
     * changing it.
     */
    public TszHotGoodsAdapter(Context context, ArrayList<TszHotModel> datas, RedPacketGroupModel redPacketModel) {
        this.context = context;
        this.datas = datas;
        this.redPacketModel = redPacketModel;
        // The logo side is scaled from the screen width with float division and then truncated.
        // For example, a screen 720 px wide gives 720 / 1080 × 420 = 280 px.
        logoSize = (int) (context.getResources().getDisplayMetrics().widthPixels / 1080f * 420);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself is used as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;

        // Listeners and the logo size do not depend on the position, so they are set only when a
        // row is first inflated.
        if (convertView == null) {

            holder = new ViewHolder();

            convertView = View.inflate(context, R.layout.tsz_hot_goods_item, null);
            holder.goodsNameView = (TextView) convertView.findViewById(R.id.goods_name);
            holder.addressView = (TextView) convertView.findViewById(R.id.address);
            holder.goodLogoView = (ImageView) convertView.findViewById(R.id.goods_logo);
            holder.goodLogoView.getLayoutParams().width = logoSize;
            holder.goodLogoView.getLayoutParams().height = logoSize;
            holder.takeTipView = (TextView) convertView.findViewById(R.id.take_tip);
            holder.goodsPriceView = (TextView) convertView.findViewById(R.id.goods_price);
            holder.saleNumView = (TextView) convertView.findViewById(R.id.sale_num);
            holder.putAwayTimeView = (TextView) convertView.findViewById(R.id.putaway_time);
            holder.buyNowView = (TextView) convertView.findViewById(R.id.buy_now);
            // All three click targets share this adapter as their listener, and onClick tells them
            // apart by view id.
            holder.buyNowView.setOnClickListener(this);
            holder.guaranteeTransactionView = (TextView) convertView.findViewById(R.id.guarantee_transaction);
            holder.guaranteeTransactionView.setOnClickListener(this);
            // A click on the row root falls to the default branch of onClick, which relies on the
            // holder tag set just below.
            convertView.setOnClickListener(this);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TszHotModel tszHotGoodsModel = datas.get(position);
        // Both bindings are reset on every call, so a recycled row always points at the model for
        // its current position.
        holder.data = tszHotGoodsModel;
        holder.buyNowView.setTag(tszHotGoodsModel);
        /**
         * 地址
         */
        holder.addressView.setText(tszHotGoodsModel.cityName);
        /**
         * 商品图片
         */
        MediaUtil.displayImage(tszHotGoodsModel.productPic, false, holder.goodLogoView);
        /**
         * 商品描述
         */
        holder.goodsNameView.setText(tszHotGoodsModel.productContent);

        /**
         * 邮费
         */
        if (tszHotGoodsModel.isFree == 0) {
            // An isFree value of 0 shows the free-shipping text, and any other value shows
            // postageAmount.
            holder.takeTipView.setText(context.getResources().getString(R.string.is_free));
        } else {
            holder.takeTipView.setText(context.getResources().getString(R.string.express_price, tszHotGoodsModel.postageAmount));
        }

        /**
         * 商品价格
         */
        holder.goodsPriceView.setText(context.getResources().getString(R.string.goods_price, TextFormat.formatMoney(tszHotGoodsModel.productAmount)));
        // The color is set on every bind, so a recycled row never keeps another color.
        holder.goodsPriceView.setTextColor(0xFFFF0000);

        /**
         * 售卖数量
         */
        holder.saleNumView.setText(context.getResources().getString(R.string.hava_sale, tszHotGoodsModel.saleNum));

        /**
         * 商品上架时间
         */
        holder.putAwayTimeView.setText(context.getResources().getString(R.string.putaway_time, tszHotGoodsModel.createTime));


        return convertView;
    }

    /**
     * Caches the child views of one row, while data holds the model that the row currently shows.
     */
    private class ViewHolder {
        private ImageView goodLogoView;
        private TextView goodsNameView;
        private TextView addressView;
        private TextView takeTipView;
        private TextView putAwayTimeView;
        private TextView goodsPriceView;
        private TextView saleNumView;
        private TextView buyNowView;
        private TextView guaranteeTransactionView;

        private TszHotModel data;
    }

    @Override
    public void onClick(View view) {
        // Only the buy_now and guarantee_transaction ids are matched directly, so any other view
        // with this listener, which means the row root, goes to the default branch.
        switch (view.getId()) {
            case R.id.buy_now:
                /**
                 * 直接购买
                 */
                TszHotModel tszHotGoodsModel = (TszHotModel) view.getTag();
                // TszHotGoodsDetailActivity uses the same extra keys, including the spelling
                // "redPakcetModel", when it starts this activity.
                context.startActivity(new Intent(context, TszPayOrderActivity.class)
                        .putExtra("productId", tszHotGoodsModel.id)
                        .putExtra("groupId", tszHotGoodsModel.groupId)
                        .putExtra("tszHotGoodModel", tszHotGoodsModel)
                        .putExtra("redPakcetModel", redPacketModel));
                break;
            case R.id.guarantee_transaction:
                /**
                 * 保障交易
                 */
                new TransactionHelpDialog(context, context.getResources().getString(R.string.what_secured_transaction), context.getResources().getString(R.string.secured_transaction)).show();
                break;
            default:
                /**
                 * 商品详情
                 */
                ViewHolder holder = (ViewHolder) view.getTag();
                context.startActivity(new Intent(context, TszHotGoodsDetailActivity.class)
                        .putExtra("redPacketModel", redPacketModel)
                        .putExtra("productId", holder.data.id)
                        .putExtra("groupId", holder.data.groupId)
                );
                break;
        }
    }
}
