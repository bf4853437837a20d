/*
 * Binds a list of TszHotModel items to ListView rows and sends taps on them to the hosting history
 * activity. getView reuses row views through a ViewHolder kept in each row's tag, fills the row
 * from the model at that position, and tags every button with that model. All click listeners are
 * the adapter itself, and onClick tells buttons apart by view id, with a whole-row tap as the
 * fallback. The context must be a MyTszHotHistoryActivity for delete, edit and row taps, because
 * onClick casts it.
 */
package com.quatanor.tsz.redpacketgroup.my;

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
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.List;

public class MyTszHotHistoryListAdapter extends BaseAdapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private List<TszHotModel> datas;
    private Context context;
    private int logoSize;

    public MyTszHotHistoryListAdapter(Context context, List<TszHotModel> datas) {
        this.context = context;
        this.datas = datas;
        inflater = LayoutInflater.from(context);
        // Scales a 420-pixel logo edge from a 1080-pixel-wide reference screen to the device
        // width. For example, a 720-pixel-wide screen gives 720 / 1080 * 420 = 280 pixels, which
        // the ViewHolder uses as both width and height.
        logoSize = (int) (context.getResources().getDisplayMetrics().widthPixels / 1080f * 420);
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

    @SuppressLint({"InflateParams", "SetTextI18n"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a freshly inflated row gets a ViewHolder, so listeners and the logo size are set
        // once per row view, not on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_tsz_hot_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        TszHotModel model = datas.get(position);

        MediaUtil.displayImage(model.productPic, false, holder.logoView);
        holder.titleView.setText(model.productContent);
        // An isFree of 0 shows the free-shipping text; any other value shows the currency sign
        // followed by the formatted postage amount.
        if (model.isFree == 0) {
            holder.expressView.setText(context.getString(R.string.express, context.getString(R.string.baoyou)));
        } else {
            holder.expressView.setText(context.getString(R.string.express, context.getString(R.string.rmb) + TextFormat.formatMoney(model.postageAmount)));
        }
        holder.addressView.setText(model.cityName);
        holder.timeView.setText(context.getString(R.string.shelves_time, model.createTime));
        holder.priceView.setText(context.getString(R.string.rmb) + TextFormat.formatMoney(model.productAmount));
        holder.scalesView.setText("" + model.saleNum);
        holder.browseCountView.setText("" + model.browseNum);
        // Only an empty string hides the play button; a null videoUrl fails the equals check and
        // leaves the button visible.
        if ("".equals(model.videoUrl)) {
            holder.playVideoView.setVisibility(View.GONE);
        } else {
            holder.playVideoView.setVisibility(View.VISIBLE);
        }
        // Buttons carry the model and the row carries its ViewHolder, so onClick reads buttons'
        // tags directly and row taps through holder.data. Both are rewritten on every bind because
        // a recycled row can show a different position.
        holder.playVideoView.setTag(model);
        holder.shelvesView.setTag(model);
        holder.deleteView.setTag(model);
        holder.data = model;

        return convertView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_goods:
                ((MyTszHotHistoryActivity) context).deleteProduct((TszHotModel) v.getTag());
                break;
            case R.id.shelves:
                ((MyTszHotHistoryActivity) context).editAndAddTszHot((TszHotModel) v.getTag());
                break;
            case R.id.play_video:
                // Opens the video URL in BrowserActivity under the "link" extra.
                context.startActivity(new Intent(context, BrowserActivity.class).putExtra("link", ((TszHotModel) v.getTag()).videoUrl));
                break;
            default:
                ((MyTszHotHistoryActivity) context).toTszHotDetail(((ViewHolder) v.getTag()).data);
                break;
        }
    }

    private class ViewHolder {
        public ImageView logoView;
        public TextView titleView;
        public TextView expressView;
        public TextView addressView;
        public TextView timeView;
        public TextView priceView;
        public TextView scalesView;
        public TextView browseCountView;
        public View playVideoView;
        public TextView shelvesView;
        public View deleteView;
        public TszHotModel data;

        /**
         * Registers the adapter as click listener on the row and its play, edit and delete
         * buttons, and squares the logo to logoSize. It also relabels the shelves button as
         * edit-and-add and forces the delete button visible.
         */
        public ViewHolder(View convertView) {
            convertView.setOnClickListener(MyTszHotHistoryListAdapter.this);
            logoView = (ImageView) convertView.findViewById(R.id.logo);
            logoView.getLayoutParams().width = logoSize;
            logoView.getLayoutParams().height = logoSize;
            playVideoView = convertView.findViewById(R.id.play_video);
            playVideoView.setOnClickListener(MyTszHotHistoryListAdapter.this);
            titleView = (TextView) convertView.findViewById(R.id.title);
            expressView = (TextView) convertView.findViewById(R.id.express);
            addressView = (TextView) convertView.findViewById(R.id.address);
            timeView = (TextView) convertView.findViewById(R.id.time);
            priceView = (TextView) convertView.findViewById(R.id.price);
            scalesView = (TextView) convertView.findViewById(R.id.scales);
            browseCountView = (TextView) convertView.findViewById(R.id.brose_count);
            shelvesView = (TextView) convertView.findViewById(R.id.shelves);
            shelvesView.setText(R.string.edit_and_add_goods);
            shelvesView.setOnClickListener(MyTszHotHistoryListAdapter.this);
            deleteView = convertView.findViewById(R.id.delete_goods);
            deleteView.setVisibility(View.VISIBLE);
            deleteView.setOnClickListener(MyTszHotHistoryListAdapter.this);
        }
    }
}
