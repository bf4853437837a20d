/*
 * Binds each review to a list row showing avatar, nickname, time, review text, product name, order
 * time and a grid of review pictures. The layout depends on the host activity's flag: flag 1 hides
 * the next button and shows the order-time hint, and any other value shows the next button. The
 * adapter is itself the click listener for the product name and the next button. Each clicked view
 * carries its row's review as its tag, so onClick can open the product detail, show a sold-out
 * dialog, or start sending a favorable comment. The context is cast to
 * FavorableCommentListActivity, so only that activity can host this adapter.
 */
package com.quatanor.tsz.home.redpacket.send.favorablecomment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.TszHotDetailActivity;
import com.quatanor.tsz.model.UserReviewsModel;
import com.quatanor.tsz.redpacketgroup.my.reviews.SendFavorableCommentStep1Activity;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * datas is the same list the activity fills, and getCount reads its size on every call.
 */
public class FavorableCommentListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<UserReviewsModel> datas;
    private int groupId;

    public FavorableCommentListAdapter(Context context, int groupId, List<UserReviewsModel> datas) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
        this.groupId = groupId;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder is built only when a row is first inflated and is stored as the row's tag.
        // Recycled rows therefore reuse the view lookups, the click listeners and the nested
        // ImageAdapter.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.favorable_comment_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        UserReviewsModel data = datas.get(position);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Tags are set on every bind because a recycled row would otherwise still carry the
        // previous row's review. The next button is tagged only in the mode where it is visible.
        holder.productNameView.setTag(data);
        // In flag-1 mode the product name is also turned blue.
        if (((FavorableCommentListActivity) context).getActivityFlag() == 1) {//抢红包模式显示产品及购买时间
            holder.nextView.setVisibility(View.GONE);
            holder.orderTimeHint.setVisibility(View.VISIBLE);
            holder.productNameView.setTextColor(context.getResources().getColor(R.color.color_blue));
        } else {//非抢红包模式显示下一步按钮
            holder.nextView.setVisibility(View.VISIBLE);
            holder.orderTimeHint.setVisibility(View.GONE);
            holder.nextView.setTag(data);
        }
        MediaUtil.displayImage(data.headPic, holder.thumbView);
        holder.nickNameView.setText(TextFormat.formatNickName(data.nickName));
        holder.timeView.setText(data.createTime);
        holder.reviewSubView.setText(data.reviewSub);
        holder.productNameView.setText(data.productName);
        holder.orderTimeView.setText(data.orderTime);
        // Each bind replaces the grid's picture list, so a recycled row never keeps the previous
        // review's pictures.
        holder.adapter.setDatas(data.picList);
        return convertView;
    }

    @Override
    public void onClick(View view) {
        UserReviewsModel data = (UserReviewsModel) view.getTag();
        // Only the product name and the next button register this listener, so every click other
        // than on the product name is a next-button click.
        switch (view.getId()) {
            case R.id.product_name:
                // Status 0 opens the product detail with productId and groupId. Status 1 or 2
                // shows the sold-out dialog. Any other status does nothing.
                if (data.status == 0) {//0上架代卖中
                    context.startActivity(new Intent(context, TszHotDetailActivity.class)
                            .putExtra("productId", data.productId)
                            .putExtra("groupId", groupId)
                    );
                } else if (data.status == 1 || data.status == 2) {//1下架  ,2已售罄
                    goodSoldOut();
                }
                break;
            default:
                context.startActivity(new Intent(context, SendFavorableCommentStep1Activity.class)
                        .putExtra("groupId", groupId)
                        .putExtra("reviewId", data.id));
                break;
        }

    }

    /**
     * 商品已下架/已售罄
     */
    private void goodSoldOut() {
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.chat_appreciates_enough_layout, null);
        TextView soldTv = (TextView) view.findViewById(R.id.hint);
        soldTv.setText(context.getResources().getString(R.string.sorry_goods_sold_out));
        soldTv.setTextSize(16);
        soldTv.setTextColor(context.getResources().getColor(R.color.color_main));

        // The window size and content are set after show(), so the inflated layout replaces the
        // one AlertDialog installs when it is first shown. The width is 80% of the display: on a
        // 1080 px screen that gives 864 px.
        Dialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        WindowManager windowManager = ((FavorableCommentListActivity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = (int) (display.getWidth() * 0.8);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setContentView(view);
        // The i_know button in the inflated layout only dismisses the dialog.
        view.findViewById(R.id.i_know).setOnClickListener(view1 -> dialog.dismiss());
    }

    private class ViewHolder {

        public ImageView thumbView;
        public TextView nickNameView;
        public TextView timeView;
        public TextView reviewSubView;
        public TextView productNameView;
        public TextView orderTimeView;
        public TextView orderTimeHint;
        public ImageAdapter adapter;
        public View nextView;

        /**
         * Each row registers both click listeners once, here. The holder's ImageAdapter becomes
         * this row's grid adapter, and getView later feeds it pictures.
         */
        public ViewHolder(View convertView) {
            orderTimeHint = (TextView) convertView.findViewById(R.id.order_time_hint);
            thumbView = (ImageView) convertView.findViewById(R.id.thumb);
            nickNameView = (TextView) convertView.findViewById(R.id.nick_name);
            timeView = (TextView) convertView.findViewById(R.id.time);
            reviewSubView = (TextView) convertView.findViewById(R.id.review_sub);
            productNameView = (TextView) convertView.findViewById(R.id.product_name);
            productNameView.setOnClickListener(FavorableCommentListAdapter.this);
            orderTimeView = (TextView) convertView.findViewById(R.id.order_time);
            GridView pics = (GridView) convertView.findViewById(R.id.pics);
            pics.setAdapter(adapter = new ImageAdapter(context));
            nextView = convertView.findViewById(R.id.next);
            nextView.setOnClickListener(FavorableCommentListAdapter.this);
        }


    }

    /**
     * Supplies square picture cells for one row's grid. The cell size is computed once per adapter
     * from the screen width.
     */
    private class ImageAdapter extends BaseAdapter {
        private Context context;
        private List<String> pics;
        private AbsListView.LayoutParams params;

        public ImageAdapter(Context context) {
            this.context = context;
            pics = new ArrayList<>();
            // Three cells fit across the screen minus two margins. Example: 1080 px width and a 30
            // px margin gives (1080 − 60) / 3 = 340 px, using integer division.
            int widthSize = (context.getResources().getDisplayMetrics().widthPixels -
                    context.getResources().getDimensionPixelSize(R.dimen.margin_size) * 2) / 3;
            // One LayoutParams instance is shared by every cell this adapter creates.
            params = new AbsListView.LayoutParams(widthSize, widthSize);
        }

        public void setDatas(List<String> datas) {
            pics.clear();
            // The pictures are copied into this adapter's own list. A null argument would make
            // ArrayList.addAll throw.
            pics.addAll(datas);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is created only when no view is recycled. Its scale type and size
            // are set once, and later binds only change the image.
            if (convertView == null) {
                convertView = new ImageView(context);
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView.setLayoutParams(params);
            }
            MediaUtil.displayImage(pics.get(position), (ImageView) convertView);
            return convertView;
        }
    }


}
