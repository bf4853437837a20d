/*
 * Binds a list of TszHotModel items into recycled rows and sends row clicks back to the hosting
 * activity. The constructor fixes one logo size for every row. getView fills a row from its model
 * and stores that model in the tags of the clickable views. The ViewHolder is built once per
 * inflated row and makes this adapter the click listener for the row, its video button and its
 * shelves button. onClick reads the model back from the tag and casts the context to
 * MyTszHotListActivity, so the adapter must be created with that activity as its context.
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
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BrowserActivity;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.util.MediaUtil;
import com.quatanor.tsz.util.TextFormat;

import java.util.List;

public class MyTszHotListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<TszHotModel> datas;
    private LayoutInflater inflater;
    private boolean isSelectorModel;

    private int GET_HOT_REQUEST_CODE = 1;
    private int logoSize;

    public MyTszHotListAdapter(Context context, List<TszHotModel> datas, boolean isSelectorModel) {
        this.context = context;
        this.datas = datas;
        this.isSelectorModel = isSelectorModel;
        this.inflater = LayoutInflater.from(context);
        // Scales a 420px logo from a 1080px-wide reference to the screen width: at 720px wide this
        // gives 720 / 1080 * 420 = 280px, and at 1080px it gives 420px.
        logoSize = (int) (context.getResources().getDisplayMetrics().widthPixels / 1080f * 420f);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        // Row data is not read through getItem; click handling gets it from view tags and from
        // ViewHolder.data instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only freshly inflated rows get a ViewHolder and listeners, and recycled rows reuse both.
        // So everything below must be set again on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_tsz_hot_list_item, null);
            convertView.setTag(new ViewHolder(convertView));
        }

        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TszHotModel albumTszHotModelListData = datas.get(position);

        MediaUtil.displayImage(albumTszHotModelListData.productPic, false, viewHolder.logoView);
        viewHolder.titleView.setText(albumTszHotModelListData.productContent);

        //快递费
        if (albumTszHotModelListData.isFree == 0) {
            // An isFree of 0 shows the free-shipping text, and any other value shows the currency
            // sign plus the formatted postage inside the express1 template.
            viewHolder.expressView.setText(context.getString(R.string.express1, context.getString(R.string.baoyou)));
        } else {
            viewHolder.expressView.setText(context.getString(R.string.express1, context.getString(R.string.rmb) + TextFormat.formatMoney(albumTszHotModelListData.postageAmount)));
        }

        viewHolder.addressView.setText(albumTszHotModelListData.cityName);
        viewHolder.timeView.setText(context.getString(R.string.added_time, albumTszHotModelListData.createTime));
        viewHolder.priceView.setText(context.getString(R.string.rmb) + TextFormat.formatMoney(albumTszHotModelListData.productAmount));
        viewHolder.scalesView.setText(albumTszHotModelListData.saleNum + "");
        viewHolder.browseCountView.setText(albumTszHotModelListData.browseNum + "");

        // Only an empty string hides the video button; a null videoUrl is not equal to "" and
        // leaves the button visible.
        if ("".equals(albumTszHotModelListData.videoUrl)) {
            viewHolder.playVideoView.setVisibility(View.GONE);
        } else {
            viewHolder.playVideoView.setVisibility(View.VISIBLE);
        }

        //如果 悬赏活动模式  按钮就变为选择
        if (isSelectorModel) {
            // In selector mode the shelves button becomes the pick action that onClick hands to
            // onSelected.
            viewHolder.shelvesView.setText(R.string.send_draw_red_packet_boom);
        } else {
            viewHolder.shelvesView.setText(R.string.goods_shelves);
        }

        // Tags are reset on every bind so that a recycled row never acts on the model it showed
        // before.
        viewHolder.playVideoView.setTag(albumTszHotModelListData);
        viewHolder.shelvesView.setTag(albumTszHotModelListData);
        // Read by the default branch of onClick when the row itself is tapped.
        viewHolder.data = albumTszHotModelListData;
        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The play and shelves buttons are matched by id, and any other view (the row root) falls
        // to the default branch.
        switch (view.getId()) {
            case R.id.play_video:
                // Opens the browser screen with the video URL passed as the "link" extra.
                context.startActivity(new Intent(context, BrowserActivity.class).putExtra("link", ((TszHotModel) view.getTag()).videoUrl));
                break;
            case R.id.shelves:
                //如果 悬赏活动模式  按钮就变为选择
                if (isSelectorModel) {
                    ((MyTszHotListActivity) context).onSelected((TszHotModel) view.getTag());
                    return;
                }

                // Outside selector mode the activity is asked to take the item down only after the
                // user confirms with the positive button. The tag is read when that button is
                // pressed.
                new LollipopDialog.Builder(context).setContent(R.string.goods_shelves_prompt).setDialogListener(buttonId -> {
                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        ((MyTszHotListActivity) context).shelvesTszHot((TszHotModel) view.getTag());
                    }
                }).build().show();
                break;
            // The row root's tag is the ViewHolder itself, so its data field identifies the tapped
            // item.
            default:
                ((MyTszHotListActivity) context).toTszHotDetail(((ViewHolder) view.getTag()).data);
                break;
        }
    }

    /**
     * Caches one row's child views so that findViewById runs once per inflated row.
     */
    private class ViewHolder {

        public TszHotModel data;
        public ImageView logoView;
        public View playVideoView;
        public TextView titleView;
        public TextView expressView;
        public TextView addressView;
        public TextView timeView;
        public TextView priceView;
        public TextView scalesView;
        public TextView browseCountView;
        public TextView shelvesView;


        public ViewHolder(View rootView) {

            rootView.setOnClickListener(MyTszHotListAdapter.this);
            logoView = (ImageView) rootView.findViewById(R.id.logo);
            // Both width and height are set to logoSize, which keeps the logo square.
            logoView.getLayoutParams().width = logoSize;
            logoView.getLayoutParams().height = logoSize;
            playVideoView = rootView.findViewById(R.id.play_video);
            playVideoView.setOnClickListener(MyTszHotListAdapter.this);
            titleView = (TextView) rootView.findViewById(R.id.title);
            expressView = (TextView) rootView.findViewById(R.id.express);
            addressView = (TextView) rootView.findViewById(R.id.address);
            timeView = (TextView) rootView.findViewById(R.id.time);
            priceView = (TextView) rootView.findViewById(R.id.price);
            scalesView = (TextView) rootView.findViewById(R.id.scales);
            browseCountView = (TextView) rootView.findViewById(R.id.brose_count);
            shelvesView = (TextView) rootView.findViewById(R.id.shelves);
            shelvesView.setOnClickListener(MyTszHotListAdapter.this);
        }
    }
}
