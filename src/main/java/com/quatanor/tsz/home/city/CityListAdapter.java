/*
 * Renders a list of cities and returns the tapped city to the hosting activity. Each row shows the
 * city label, plus a capital heading only when it differs from the row above. Every inflated row
 * keeps a ViewHolder in its tag. getView fills that holder, and onClick reads the bound city back
 * from it. onClick then sets the activity result and finishes the activity.
 */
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

@SuppressLint("InflateParams")
public class CityListAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private List<CityModel> datas;

    public CityListAdapter(Context context, List<CityModel> datas) {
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
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            // A click listener is attached only when a row is first inflated, because recycled
            // views arrive with both the tag and the listener already set.
            view = inflater.inflate(R.layout.city_list_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.capitalView = (TextView) view.findViewById(R.id.capital);
            viewHolder.cityNameView = (TextView) view.findViewById(R.id.city_name);
            view.setTag(viewHolder);
            view.setOnClickListener(this);
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        CityModel cityModel = datas.get(i);

        viewHolder.cityNameView.setText(cityModel.label);
        viewHolder.capitalView.setText(cityModel.capital);

        // The heading shows on the first row and wherever the capital changes. For capitals A, A,
        // B, rows 0 and 2 show it and row 1 hides it, so the data must be grouped by capital.
        if (i == 0) {
            viewHolder.capitalView.setVisibility(View.VISIBLE);
        } else {
            if (!cityModel.capital.equals(datas.get(i - 1).capital)) {
                viewHolder.capitalView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.capitalView.setVisibility(View.GONE);
            }
        }

        // The holder's data is rebound on every call so that a recycled row reports the city it
        // currently shows, not the one it was inflated for.
        viewHolder.data = cityModel;
        return view;
    }

    @Override
    public void onClick(View view) {
        // This requires the adapter's context to be an Activity. The city is returned under the
        // key "selectedCity" with SelectCityActivity's result code.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ((Activity) context).setResult(SelectCityActivity.RESULT_CODE, new Intent().putExtra("selectedCity", viewHolder.data));
        ((Activity) context).finish();
    }

    private class ViewHolder {
        public CityModel data;
        public TextView capitalView;
        public TextView cityNameView;
    }
}
