/*
 * Shows an online store's verification record, passed in the arguments under "data": name,
 * platform, link, address, category and a grid of pictures. The change button opens
 * EditWebStoreAuthInfoActivity with the model. A return with code 200 and a
 * "resultStoreAuthInfoModel" extra replaces the model, binds it again and reports it to the host
 * StoreAuthInfoActivity. When auditState is 1 the change button is disabled.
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

import java.util.List;

/**
 * 网络店铺信息展示界面
 */
public class WebStoreAuthInfoFragment extends Fragment {
    private TextView storeNameView;
    private TextView storePlatfromView;
    private TextView storeLinkView;
    private TextView addressView;
    private TextView catagloryView;
    private View changeWebStoreInfoView;

    private ImageAdapter adapter;

    private StoreAuthInfoModel data;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_web_store_auth_info,container,false);
        // The adapter must exist before initView attaches it to the grid.
        adapter = new ImageAdapter(getActivity());
        initView(view);
        // The fragment needs arguments. A missing "data" entry makes bindData skip everything, so
        // the views keep their layout values.
        data = (StoreAuthInfoModel) getArguments().getSerializable("data");
        bindData();
        return view;
    }

    private void initView(View view) {
        storeNameView = (TextView) view.findViewById(R.id.store_name);
        storePlatfromView = (TextView) view.findViewById(R.id.web_store_platfrom);
        storeLinkView = (TextView) view.findViewById(R.id.store_link);
        addressView = (TextView) view.findViewById(R.id.address);
        catagloryView = (TextView) view.findViewById(R.id.cataglory);
        GridView picsView = (GridView) view.findViewById(R.id.pics);
        picsView.setAdapter(adapter);

        changeWebStoreInfoView = view.findViewById(R.id.change_store_info);
        // The model goes out under "storeAuthInfoModel". Request code 0 is not checked later; only
        // result code 200 is.
        changeWebStoreInfoView.setOnClickListener(v->{
            startActivityForResult(new Intent(getActivity(), EditWebStoreAuthInfoActivity.class).putExtra("storeAuthInfoModel", data), 0);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.background_slide_in_left);
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 200 && data!= null){
            StoreAuthInfoModel newData = (StoreAuthInfoModel) data.getSerializableExtra("resultStoreAuthInfoModel");
            // A null extra is ignored, so the shown record and the host stay as they were.
            if (newData != null){
                this.data = newData;
                // After rebinding, the host activity is cast to StoreAuthInfoActivity, so the
                // fragment has to live there.
                bindData();
                ((StoreAuthInfoActivity)getActivity()).onStoreInfoChanged(this.data);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void bindData(){
        if (data != null){
            // An auditState of 1 turns editing off, and any other value turns it back on, so
            // rebinding after an edit can change the button either way.
            switch (data.auditState){
                case 1:
                    changeWebStoreInfoView.setEnabled(false);
                    break;
                default:
                    changeWebStoreInfoView.setEnabled(true);
                    break;
            }
            storeNameView.setText(data.storeName);
            storePlatfromView.setText(data.webPlatform);
            storeLinkView.setText(data.storeLink);
            // The four address parts are joined directly, with no separator.
            addressView.setText(data.provinceName + data.cityName + data.areaName + data.address);
            catagloryView.setText(data.storeTypeName);
            // The adapter keeps the model's picUrl list itself rather than a copy.
            adapter.setDatas(data.picUrl);
        }
    }

    private class ImageAdapter extends BaseAdapter {
        private List<String> datas;
        private Context context;
        private AbsListView.LayoutParams params;

        public ImageAdapter(Context context){
            this.context = context;
            // Same sizing as the other store screen: (screen width − 5 large margins) / 4 per
            // square cell. For example, with 720 px and 16 px margins: (720 − 80) / 4 = 160 px.
            int width = (context.getResources().getDisplayMetrics().widthPixels - context.getResources().getDimensionPixelSize(R.dimen.margin_large_size) * 5) / 4;
            params = new AbsListView.LayoutParams(width,width);
        }

        public List<String> getDatas() {
            return datas;
        }

        /**
         * The given list replaces the stored reference and is not copied, so the grid shows
         * whatever that list holds the next time it redraws.
         */
        public void setDatas(List<String> datas) {
            this.datas = datas;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Until setDatas runs, datas is null and the grid has no cells.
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
            // Each URL is passed to MediaUtil unchanged, with no local-path handling.
            MediaUtil.displayImage(datas.get(position), (ImageView) convertView);
            return convertView;
        }
    }
}
