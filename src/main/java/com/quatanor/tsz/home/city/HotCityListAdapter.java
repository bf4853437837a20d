package com.quatanor.tsz.home.city;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.CityModel;

import java.util.List;

/**
 * Cells of the hot city grid in the city list header. Tapping a cell returns that city to the
 * calling activity, the same way a row of CityListAdapter does.
 */
@SuppressLint("InflateParams")
public class HotCityListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<CityModel> datas;

    /**
     * The context must be the SelectCityActivity, because a tap finishes it with the result.
     */
    public HotCityListAdapter(Context context, List<CityModel> datas) {
        this.context = context;
        this.datas = datas;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.hot_city_list_item, null);
            view.setOnClickListener(this);
        }
        CityModel cityModel = datas.get(i);
        ((TextView) view.findViewById(R.id.city_name)).setText(cityModel.label);
        view.setTag(cityModel);
        return view;
    }

    @Override
    public void onClick(View view) {
        ((Activity) context).setResult(SelectCityActivity.RESULT_CODE,
                new Intent().putExtra(SelectCityActivity.SELECTED_CITY, (CityModel) view.getTag()));
        ((Activity) context).finish();
    }
}
