/*
 * List adapter that turns a list of GoodsAppraiseModel into rows of the good_appraise_ranking_item
 * layout. getView inflates a row only when no recycled view is given, keeps its child views in a
 * ViewHolder stored as the row's tag, and puts the row's model on the goods-name view's tag. Every
 * goods-name view shares this adapter as its click listener, so onClick tells rows apart by that
 * tag.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;

import extra.view.RoundRectImageView;

import java.util.ArrayList;

public class GoodAppraiseAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    /**
     * Held by reference from the constructor, so the caller's later changes to the list appear
     * after notifyDataSetChanged.
     */
    private ArrayList<GoodsAppraiseModel> datas;

    public GoodAppraiseAdapter(Context context, ArrayList<GoodsAppraiseModel> datas){
        this.context = context;
        this.datas = datas;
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
        // The position doubles as the row id, so an item's id changes when items before it are
        // added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = View.inflate(context, R.layout.good_appraise_ranking_item, null);
            viewHolder.buyerThumbView = (RoundRectImageView) convertView.findViewById(R.id.buyer_thumb);
            viewHolder.goodImage1View = (RoundRectImageView) convertView.findViewById(R.id.good_images1);
            viewHolder.goodImage2View = (RoundRectImageView) convertView.findViewById(R.id.good_images2);
            viewHolder.goodImage3View = (RoundRectImageView) convertView.findViewById(R.id.good_images3);
            viewHolder.buyerNameView = (TextView) convertView.findViewById(R.id.nick_name);
            viewHolder.appraiseTimeView = (TextView) convertView.findViewById(R.id.appraise_time);
            viewHolder.appraiseContentView = (TextView) convertView.findViewById(R.id.appraise1_content);
            viewHolder.goodNameView = (TextView) convertView.findViewById(R.id.goods_name);
            viewHolder.goodNameView.setOnClickListener(this);
            convertView.setTag(viewHolder);
        }else {
            // A recycled row already carries its ViewHolder, so the findViewById lookups are not
            // repeated.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        GoodsAppraiseModel goodsAppraiseModel = datas.get(position);
        // Set on every bind, not only when inflating, so a recycled row points at the model for
        // its new position.
        viewHolder.goodNameView.setTag(goodsAppraiseModel);
        return convertView;
    }
    private class ViewHolder{
        private RoundRectImageView buyerThumbView;
        private RoundRectImageView goodImage1View;
        private RoundRectImageView goodImage2View;
        private RoundRectImageView goodImage3View;
        private TextView buyerNameView, appraiseTimeView, appraiseContentView, goodNameView;
    }
    @Override
    public void onClick(View view) {
        GoodsAppraiseModel goodsAppraiseModel;
        switch (view.getId()){
            case R.id.goods_name:
                // The tag holds the model of the row whose goods name was clicked.
                goodsAppraiseModel = (GoodsAppraiseModel) view.getTag();

                break;
            default:
                break;
        }
    }

}
