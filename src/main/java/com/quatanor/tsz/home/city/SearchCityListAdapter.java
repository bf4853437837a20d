package com.quatanor.tsz.home.city;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.model.CityModel;

import java.util.List;

/**
 * Rows of the city search results and of the search history: one city name per row. Taps are
 * handled by the list's item click listener in SearchCityActivity.
 */
@SuppressLint("InflateParams")
public class SearchCityListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<CityModel> datas;

    public SearchCityListAdapter(Context context, List<CityModel> datas) {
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
            view = inflater.inflate(R.layout.search_city_list_item, null);
        }
        ((TextView) view.findViewById(R.id.city_name)).setText(datas.get(i).label);
        return view;
    }
}
