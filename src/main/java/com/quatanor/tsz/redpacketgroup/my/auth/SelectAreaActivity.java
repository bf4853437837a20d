/*
 * Lets the user pick a region in three levels (province, city, then county) from lists fetched
 * from the server. The first request sends no parent id. Each tap stores the tapped row as
 * province or city and requests that row's children, and the third tap returns all three models to
 * the caller. The fields province and city record how far the choice has gone. The adapter reads
 * them to choose each row's arrow and what a tap does. The requesting flag blocks taps while a
 * level is loading.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.RequestQueue;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择省市县
 * 返回参数
 *      resultProvince 省
 *      resultCity 市
 *      resultArea 县
 */
public class SelectAreaActivity extends BaseActivity {
    /**
     * Extra keys under which the chosen CityModel objects are put into the result Intent; the
     * caller must read them back with these same keys.
     */
    public static final String RESULT_PROVINCE_MODEL = "resultProvince";
    public static final String RESULT_CITY_MODEL = "resultCity";
    public static final String RESULT_AREA_MODEL = "resultArea";

    /**
     * Both stay null until chosen, so their null state tells getDataFromServer, getView and
     * onClick which level the list is showing.
     */
    private CityModel province;
    private CityModel city;
    /**
     * The adapter holds this same list instance, so clearing and refilling it in onResponse
     * changes the rows once notifyDataSetChanged runs.
     */
    private List<CityModel> datas;
    private BaseAdapter adapter;
    /**
     * True while a request is pending; taps are ignored until the rows of the new level arrive.
     */
    private boolean requesting;

    private ListView listView;
    private TszProgress progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_area);
        setContentView(R.layout.activity_select_area);
        // initData must run before initView, which attaches the adapter it creates, and the first
        // request comes last because it uses the progress view found in initView.
        initData();
        initView();
        getDataFromServer();
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter = new AreaListAdapter(this,datas);
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        progress = (TszProgress) findViewById(R.id.progress);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Any launching intent is accepted, since the screen takes no input extras.
        return true;
    }

    /**
     * 从服务器获取数据
     */
    private void getDataFromServer() {
        progress.loading();
        // The flag is raised before the request goes out, so taps made while it is pending are
        // dropped in onClick.
        requesting = true;
        // When both province and city are null, params stays empty and the request asks for the
        // top level.
        Map<String, String> params = new HashMap<String, String>();
        // 省份未选时获取省份；市未选时获取与省份对应的市，否则获取与市对应的县
        if (city != null){
            params.put("parentId",city.id + "");
        }else if(province != null){
            params.put("parentId",province.id + "");
        }
        addRequest(Url.GET_DICTREGION, params, 0, new RequestQueue.OnResponseListener() {
            @Override
            public void onResponse(JSONObject jsonObject, int statuCode) {
                requesting = false;
                // Any response without a true "success" value counts as failure, including one
                // where the key is missing.
                if (jsonObject.optBoolean("success", false)) {
                    // The list is cleared only on success, so a failed request leaves the previous
                    // level's rows on screen.
                    datas.clear();
                    JSONArray array = jsonObject.optJSONArray("data");
                    // A successful response without a "data" array leaves the list empty.
                    if(array != null){
                        for(int i = 0; i < array.length(); i++){
                            datas.add(new CityModel(array.optJSONObject(i)));
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Posting delays setSelection until the list has handled the data change, so
                    // each new level starts scrolled to the top.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(0);
                        }
                    });
                    progress.loadingSuccess();
                }else{
                    // The choice just made is undone after a failure, so the shown rows and the
                    // selected level stay in step and a tap repeats the request.
                    if (city != null) {
                        city = null;
                    } else {
                        province = null;
                    }
                    progress.loadingFailed();
                }
            }
        });
    }

    /**
     * 省市县列表的Adapter
     */
    private class AreaListAdapter extends BaseAdapter implements View.OnClickListener{
        /**
         * The drawable's bounds are set once in the constructor because setCompoundDrawables draws
         * with the drawable's own bounds, and without them the arrow would not show.
         */
        private Drawable nextDrawable;
        private List<CityModel> datas;
        private SelectAreaActivity context;
        private int padding;//itemView的四边内边距

        public AreaListAdapter(SelectAreaActivity context,List<CityModel> datas){
            this.context = context;
            this.datas = datas;
            nextDrawable = ContextCompat.getDrawable(context,R.mipmap.next_normal);
            nextDrawable.setBounds(0,0,nextDrawable.getMinimumWidth(),nextDrawable.getMinimumHeight());
            padding = context.getResources().getDimensionPixelSize(R.dimen.margin_size);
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are TextViews built in code, and the click listener is attached only once. A
            // recycled row keeps its listener and has only its text, arrow and tag replaced.
            if(convertView == null){
                convertView = new TextView(context);
                convertView.setClickable(true);
                convertView.setBackgroundResource(R.drawable.list_item_selector);
                convertView.setPadding(padding,padding,padding,padding);
                ((TextView) convertView).setTextColor(ContextCompat.getColor(context,R.color.color_dark_grey));
                ((TextView) convertView).setTextSize(14);
                ((TextView) convertView).setCompoundDrawablePadding(padding / 2);//Drawable与文字内容间的水平距离
                convertView.setOnClickListener(this);
            }

            CityModel data = datas.get(position);
            ((TextView) convertView).setText(data.label);
            //若省市都已选定，则不再显示 > 符号
            if(province == null || city == null){
                ((TextView) convertView).setCompoundDrawables(null,null,nextDrawable,null);
            }else{
                ((TextView) convertView).setCompoundDrawables(null,null,null,null);
            }
            // The tag must be set on every bind, recycled views included, because onClick reads
            // the row's model from it.
            convertView.setTag(data);
            return convertView;
        }

        @Override
        public void onClick(View v) {
            // While a request is pending, province and city must not change. Otherwise the rows
            // that arrive would not match the level the fields describe.
            if (requesting) {
                return;
            }
            CityModel data = (CityModel)v.getTag();
            // The level comes from which field is still null. The first tap sets province and
            // loads its cities, the second sets city and loads its counties, and the third returns
            // the tapped county with both parents.
            if(province == null){
                province = data;
                getDataFromServer();
            }else if(city == null){
                city = data;
                getDataFromServer();
            }else{
                // The result code is 200 and the extras use the RESULT_ keys above; the screen
                // closes straight away.
                setResult(200,new Intent().putExtra(RESULT_PROVINCE_MODEL,province).putExtra(RESULT_CITY_MODEL,city).putExtra(RESULT_AREA_MODEL,data));
                finish();
            }
        }
    }
}
