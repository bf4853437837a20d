/*
 * Binds TaSendRedPacketModel entries to rows of item_tasendredpacket, each with a square
 * thumbnail, time, title and content text. The list is held by reference and is not copied here,
 * so whoever changes it must call notifyDataSetChanged. Clicking a row opens
 * CollectionRedDetailActivity with that entry's batchId. Only the last row shows the margin line
 * instead of the divider line.
 */
package com.quatanor.tsz.personal;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.redpacket.detail.AbstractRedPacketDetailActivity;
import com.quatanor.tsz.model.TaSendRedPacketModel;
import com.quatanor.tsz.my.CollectionRedDetailActivity;
import com.quatanor.tsz.util.MediaUtil;

import java.util.ArrayList;

//他发出的红包Adapter
public class TaSendRedPacketAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<TaSendRedPacketModel> datas ;
    /**
     * Thumbnail side in pixels, 20% of screen width; on a 1080-pixel-wide screen (int)(1080 * 0.2)
     * gives 216.
     */
    private int thmubWidth;

    public TaSendRedPacketAdapter(Context context, ArrayList<TaSendRedPacketModel> datas) {
        this.context = context;
        this.datas = datas;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        thmubWidth = (int) (screenWidth* 0.2);
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, but getItem and getView index it without a null check.
        return datas==null?0:datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Thumbnail size is set only when a row is inflated; recycled rows keep that size and
        // their cached holder.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_tasendredpacket, null);
            holder.collectTimeView = (TextView) convertView.findViewById(R.id.collect_time);
            holder.adverstingImageView = (ImageView) convertView.findViewById(R.id.adversting_image);
            holder.brandTitleView = (TextView) convertView.findViewById(R.id.brand_title);
            holder.brandContentView = (TextView) convertView.findViewById(R.id.brand_content);
            holder.marginLineView= convertView.findViewById(R.id.margin_line);
            holder.lineView= convertView.findViewById(R.id.line);
            android.view.ViewGroup.LayoutParams layoutParams = holder.adverstingImageView.getLayoutParams();
            layoutParams.height = thmubWidth;
            layoutParams.width = thmubWidth;

            holder.adverstingImageView.setLayoutParams(layoutParams);

            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bound field is overwritten on each call so recycled rows show no stale content.
        String pic=datas.get(position).batchPic;
        MediaUtil.displayImage(pic,    holder.adverstingImageView);
        holder.collectTimeView.setText(datas.get(position).dateTime);
        holder.brandTitleView.setText(datas.get(position).brandContent);
        holder.brandContentView.setText(datas.get(position).extensionSub);


        // The listener is replaced on every bind so a recycled row opens the entry at its current
        // position; batchId is read when the click happens.
        convertView.setOnClickListener(v -> {
            Intent intent=new Intent(context, CollectionRedDetailActivity.class);
            int batchId=datas.get(position).batchId;

            intent.putExtra(AbstractRedPacketDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(),batchId);
            context.startActivity(intent);
        });
        // The last row is chosen by comparing with the current list size, so appending a page
        // moves the margin line to the new last row.
        if (position==datas.size()-1){
            holder.marginLineView.setVisibility((View.VISIBLE));
            holder.lineView.setVisibility((View.GONE));
        }else {
            holder.marginLineView.setVisibility((View.GONE));
            holder.lineView.setVisibility((View.VISIBLE));
        }

        return convertView;
    }


    /**
     * Cached in the row's tag so findViewById runs only once for each inflated row.
     */
    class ViewHolder{
        private TextView collectTimeView;
        private ImageView adverstingImageView;
        private TextView brandTitleView;
        private TextView brandContentView;
        private View marginLineView;
        private View lineView;
    }

}
