/*
 * Adapts a list of TaReceiveRedModel entries to rows from item_red_collection. Each row shows an
 * avatar, a nickname, a time, two brand texts and a square advertising image. Tapping a row opens
 * CollectionRedDetailActivity for that entry's batchId. The last row shows a margin line in place
 * of the normal separator.
 */
package com.quatanor.tsz.personal;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.TaReceiveRedModel;
import com.quatanor.tsz.my.CollectionRedDetailActivity;
import com.quatanor.tsz.util.MediaUtil;

import extra.view.CircleImageView;

import java.util.ArrayList;

/**
 * 他的点赞红包adapter
 */

public class TaReceiveRedPacketAdapter extends BaseAdapter {

    private ArrayList<TaReceiveRedModel> datas;
    private Context context;
    /**
     * The side of the square advertising image, computed once for all rows.
     */
    private int thmubWidth;


    public TaReceiveRedPacketAdapter(ArrayList<TaReceiveRedModel> item, Context context) {
        this.datas = item;
        this.context = context;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // One fifth of the screen width, e.g. 1080 px gives 216 px.
        thmubWidth = (int) (screenWidth * 0.20);

    }

    @Override
    public int getCount() {
        // A null list shows as empty. getItem and getView still index the list directly.
        return datas == null ? 0 : datas.size();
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
    public View getView(final int i, View view, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // Views are looked up and the image is sized only when a row is inflated, because recycled
        // rows keep their holder and layout params through the tag.
        if (null == view) {
            viewHolder = new ViewHolder();
            view = View.inflate(context, R.layout.item_red_collection, null);
            viewHolder.thumbView = (CircleImageView) view.findViewById(R.id.thumb);
            viewHolder.nicknameView = (TextView) view.findViewById(R.id.collect_nickname);
            viewHolder.collectTimeView = (TextView) view.findViewById(R.id.collect_time);
            viewHolder.adverstingImageView = (ImageView) view.findViewById(R.id.adversting_image);
            viewHolder.brandTitleView = (TextView) view.findViewById(R.id.brand_title);
            viewHolder.brandContentView = (TextView) view.findViewById(R.id.brand_content);
            viewHolder.marginLineView = view.findViewById(R.id.margin_line);
            viewHolder.lineView = view.findViewById(R.id.line);
            ViewGroup.LayoutParams layoutParams = viewHolder.adverstingImageView.getLayoutParams();
            layoutParams.height = thmubWidth;
            layoutParams.width = thmubWidth;
            viewHolder.adverstingImageView.setLayoutParams(layoutParams);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        MediaUtil.displayImage(datas.get(i).headPic, viewHolder.thumbView);
        viewHolder.nicknameView.setText(datas.get(i).nickname);

        String batchUrl = datas.get(i).batchPic;
        MediaUtil.displayImage(batchUrl, viewHolder.adverstingImageView);
        viewHolder.collectTimeView.setText(datas.get(i).dateTime);
        viewHolder.brandTitleView.setText(datas.get(i).brandContent);
        viewHolder.brandContentView.setText(datas.get(i).extensionSub);

        // The listener is set again on every bind, so a recycled row opens the entry at its
        // current position.
        view.setOnClickListener(v -> {

            Intent intent = new Intent(context, CollectionRedDetailActivity.class);
            // The extra key comes from the activity's companion object, so both sides use the same
            // name.
            intent.putExtra(CollectionRedDetailActivity.Companion.getPARAM_RED_POOL_ID_INTEGER(), datas.get(i).batchId);
            context.startActivity(intent);

        });
        // Visibility is set in both branches because a recycled view may have last been bound as
        // the final row, or as an ordinary one.
        if (i == datas.size() - 1) {
            viewHolder.marginLineView.setVisibility(View.VISIBLE);
            viewHolder.lineView.setVisibility(View.GONE);
        } else {
            viewHolder.marginLineView.setVisibility(View.GONE);
            viewHolder.lineView.setVisibility(View.VISIBLE);
        }


        return view;
    }

    /**
     * Holds the row's child views so that getView does not call findViewById again for reused
     * rows.
     */
    class ViewHolder {
        private CircleImageView thumbView;
        private TextView nicknameView;
        private TextView collectTimeView;
        private ImageView adverstingImageView;
        private TextView brandTitleView;
        private TextView brandContentView;
        private View marginLineView;
        private View lineView;
    }


}
