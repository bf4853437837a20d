/*
 * Shows a physical store's verification record, passed in the arguments under "data", together
 * with a four-column grid of its pictures. The change button opens EditStoreAuthInfoActivity with
 * the current model. When that screen returns code 200 with a "resultStoreAuthInfoModel" extra,
 * the fragment swaps in the new model, binds it again and passes it to the host
 * StoreAuthInfoActivity. An auditState of 1 disables the change button, and every other value
 * enables it.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.StoreAuthInfoModel;
import com.quatanor.tsz.util.MediaUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体店铺信息展示界面
 */
public class StoreAuthInfoFragment extends Fragment{
    private TextView lncNameView;
    private TextView brandContentNameView;
    private TextView addressView;
    private TextView contactPhoneView;
    private TextView timeView;
    private TextView catagloryView;
    private View changeStoreInfoView;

    private ImageAdapter adapter;

    private StoreAuthInfoModel data;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_store_auth_info,container,false);
        // The adapter is built before initView because initView attaches it to the grid.
        adapter = new ImageAdapter(getActivity());
        initView(view);
        // The fragment must be created with arguments. The model is read only after the views are
        // found because bindData writes into them. A missing "data" entry leaves every view as the
        // layout defines it.
        data = (StoreAuthInfoModel) getArguments().getSerializable("data");
        bindData();
        return view;
    }

    private void initView(View view) {
        lncNameView = (TextView) view.findViewById(R.id.lnc_name);
        brandContentNameView = (TextView) view.findViewById(R.id.brand_content_name);
        addressView = (TextView) view.findViewById(R.id.address);
        contactPhoneView = (TextView) view.findViewById(R.id.contact_phone);
        timeView = (TextView) view.findViewById(R.id.time);
        catagloryView = (TextView) view.findViewById(R.id.cataglory);
        GridView picsView = (GridView) view.findViewById(R.id.pics);
        picsView.setAdapter(adapter);

        changeStoreInfoView = view.findViewById(R.id.change_store_info);
        // The current model goes out under the key "storeAuthInfoModel". onActivityResult does not
        // check request code 0, only the result code.
        changeStoreInfoView.setOnClickListener(v->{
            startActivityForResult(new Intent(getActivity(), EditStoreAuthInfoActivity.class).putExtra("storeAuthInfoModel", data), 0);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
        });
    }

    @SuppressLint("SetTextI18n")
    private void bindData(){
        // With a null model nothing is bound, and the change button keeps its enabled state from
        // the layout.
        if (data != null){
            switch (data.auditState){
                case 1:
                    changeStoreInfoView.setEnabled(false);
                    break;
                default:
                    changeStoreInfoView.setEnabled(true);
                    break;
            }
            lncNameView.setText(data.companyName);
            brandContentNameView.setText(data.storeName);
            // Province, city, area and street are joined with no separator into one address line.
            addressView.setText(data.provinceName + data.cityName + data.areaName + data.address);
            contactPhoneView.setText(data.phone);
            timeView.setText(data.businessTime);
            catagloryView.setText(data.storeTypeName);
            // setDatas copies the URLs into the adapter's own list, so the grid does not share the
            // model's list.
            adapter.setDatas(data.picUrl);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 200 with a non-null intent is handled. Other returns, such as a
        // cancelled edit, leave the shown record unchanged.
        if (resultCode == 200 && data!= null){
            StoreAuthInfoModel newData = (StoreAuthInfoModel) data.getSerializableExtra("resultStoreAuthInfoModel");
            if (newData != null){
                this.data = newData;
                // After rebinding, the host activity is cast to StoreAuthInfoActivity, so this
                // fragment must be hosted there.
                bindData();
                ((StoreAuthInfoActivity)getActivity()).onStoreInfoChanged(this.data);
            }
        }
    }

    /**
     * 图片列表适配器
     */
    private class ImageAdapter extends BaseAdapter {
        private List<String> datas;
        private Context context;
        /**
         * A single LayoutParams object is shared by every cell, so all pictures get the same
         * square size.
         */
        private AbsListView.LayoutParams params;

        public ImageAdapter(Context context){
            this.context = context;

            // Cell side = (screen width − 5 large margins) / 4. For example, with a 1080 px screen
            // and 24 px margins: (1080 − 120) / 4 = 240 px.
            int width = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin_large_size) * 5) / 4;
            params = new AbsListView.LayoutParams(width,width);
            datas = new ArrayList<>();
        }

        /**
         * The adapter keeps its own list: it clears it and copies the given entries in, so later
         * changes to the caller's list reach the grid only through another setDatas call.
         */
        public void setDatas(List<String> datas){
            this.datas.clear();
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return datas != null ? datas.size() : 0;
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
            if(convertView == null){
                convertView = new ImageView(context);
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_CROP);
                convertView.setLayoutParams(params);
            }

            if (datas.get(position).startsWith("/")){
                MediaUtil.displayImage("file://" + datas.get(position), (ImageView) convertView);
            }else {
                MediaUtil.displayImage(datas.get(position), (ImageView) convertView);
            }
            return convertView;
        }
    }
}
