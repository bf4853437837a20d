/*
 * Shows a city picker: a list of all cities under a header that holds the located city and a grid
 * of hot cities, with a letter bar for jumping and a search button in the action bar. Both city
 * lists are loaded on a background thread and handed to the main thread through
 * updateDataSuccessHandler, which refills the lists the adapters hold. Two broadcast receivers
 * reload the lists or refresh the location text. A city picked from the header or returned by
 * SearchCityActivity goes back to the caller as SELECTED_CITY with RESULT_CODE, and the activity
 * finishes.
 */
package com.quatanor.tsz.home.city;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.model.CityModel;

import extra.view.MyLetterListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择城市
 */
public class SelectCityActivity extends BaseActivity implements MyLetterListView.OnTouchingLetterChangedListener {

    /**
     * Result code and extra key used for every city returned to the caller, whether it comes from
     * the location shortcut or from the search screen.
     */
    public static final int RESULT_CODE = 200;
    private static final int START_SEARCH_CITY_ACTIVITY_REQUEST_CODE = 1;
    public static final String SELECTED_CITY = "selectedCity";

    private BaseAdapter adapter;
    private List<CityModel> datas;
    private BaseAdapter hotCityAdapter;
    private List<CityModel> hotCityDatas;
    private TextView locationCityView;
    /**
     * Set in onDestroy and checked by updateDataSuccessHandler, so a load that finishes after the
     * activity is gone leaves the lists and adapters alone.
     */
    private boolean isDestroy;
    private CityModel locationCityModel;
    protected MyLetterListView myLetterListView;
    private TextView overlayTextView;
    private ListView listView;
    private BroadcastReceiver cityUpdateReceiver, locationReceiver;
    private Handler overlayHandler, updateDataSuccessHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.select_city);
        setContentView(R.layout.activity_select_city);
        // Order matters: initView attaches the adapters created in initData, and getLocation
        // writes to locationCityView, which initView assigns.
        initData();
        initView();
        getLocation();
        registerReceiver();
    }


    /**
     * 注册广播
     */
    private void registerReceiver() {
        cityUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing status reads as 0, so only an intent that carries status 200 triggers
                // a reload of both lists.
                int status = intent.getIntExtra("status", 0);
                if (status == 200) {
                    new UpdateDataTask().execute();
                }
            }
        };
        registerReceiver(cityUpdateReceiver, new IntentFilter("com.quatanor.tsz.aciton_updateDataStatus"));
        locationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getLocation();
            }
        };
        registerReceiver(locationReceiver, new IntentFilter("com.quatanor.tsz.action_LocationCityChangeed"));
    }

    /**
     * 获取定位到的城市
     */
    private void getLocation() {
        // Shows the cached city, or a placeholder while none is known, and then asks the
        // application to refresh it. The location broadcast registered above calls this method
        // again to show the new value.
        locationCityModel = TszApplication.getInstance().getLocationCityModel();
        if (locationCityModel != null) {
            locationCityView.setText(locationCityModel.label);
        } else {
            locationCityView.setText(R.string.get_loationing);
        }
        TszApplication.getInstance().updateLocation();
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter = new CityListAdapter(this, datas);
        hotCityDatas = new ArrayList<>();
        hotCityAdapter = new HotCityListAdapter(this, hotCityDatas);
        // Any message hides the letter overlay; onTouchingLetterChanged schedules one after each
        // touch.
        overlayHandler = new Handler(msg -> {
            overlayTextView.setVisibility(View.GONE);
            return true;
        });
        // Built on the main thread during onCreate, so this callback runs there even though
        // UpdateDataTask posts from its own thread. result[0] is the hot list and result[1] the
        // full list, matching the array UpdateDataTask builds.
        updateDataSuccessHandler = new Handler(msg -> {
            if (!isDestroy) {
                Object[] result = (Object[]) msg.obj;
                // Clearing and refilling keeps the same list objects that the two adapters were
                // built on, so notifyDataSetChanged is enough to show the new data.
                hotCityDatas.clear();
                hotCityDatas.addAll((List<CityModel>) result[0]);
                datas.clear();
                datas.addAll((List<CityModel>) result[1]);
                hotCityAdapter.notifyDataSetChanged();
                adapter.notifyDataSetChanged();
            }
            return true;
        });
    }

    @SuppressLint("InflateParams")
    private void initView() {
        RelativeLayout actionBar = getBaseActionBar();
        //搜索
        ImageView searchView = new ImageView(this);
        searchView.setBackgroundResource(R.drawable.lollipop_button_selector);
        final int padding = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        // Left padding is four times the base margin and right padding twice it; with a 10px
        // margin that is 40px left, 20px right and 10px above and below.
        searchView.setPadding(padding * 4, padding, padding * 2, padding);
        searchView.setClickable(true);
        searchView.setImageResource(R.mipmap.search_white);
        searchView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        searchView.setOnClickListener(v -> {
            // The chosen city comes back through onActivityResult under this request code.
            startActivityForResult(new Intent(this, SearchCityActivity.class), START_SEARCH_CITY_ACTIVITY_REQUEST_CODE);
            overridePendingTransition(R.anim.no_animation, R.anim.no_animation);
        });
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        actionBar.addView(searchView, params);

        myLetterListView = (MyLetterListView) findViewById(R.id.letter_list);
        myLetterListView.setOnTouchingLetterChangedListener(this);
        listView = (ListView) findViewById(R.id.city_list);
        View headerView = LayoutInflater.from(this).inflate(R.layout.city_list_header, null);
        // The header takes list position 0, so data index i is list position i + 1.
        listView.addHeaderView(headerView);
        locationCityView = (TextView) headerView.findViewById(R.id.gps_location);
        GridView hotCityListView = (GridView) headerView.findViewById(R.id.hot_city_list);
        hotCityListView.setAdapter(hotCityAdapter);
        hotCityAdapter.notifyDataSetChanged();
        listView.setAdapter(adapter);
        overlayTextView = (TextView) findViewById(R.id.overlay);
        // Starts the first load only after both adapters are attached, so the handler's notify
        // calls reach the views.
        new UpdateDataTask().execute();
    }

    /**
     * 选择定位城市
     */
    public void selectOrGetLocation(View view) {
        // With no located city yet, a tap asks again for the location; once one is known, it is
        // returned to the caller.
        if (locationCityModel == null) {
            getLocation();
        } else {
            setResult(RESULT_CODE, new Intent().putExtra(SELECTED_CITY, locationCityModel));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case START_SEARCH_CITY_ACTIVITY_REQUEST_CODE:
                if (data != null) {
                    // The search screen returns its pick under "resultData"; if there is no intent
                    // or no city, this screen stays open.
                    CityModel selectedCityModel = (CityModel) data.getSerializableExtra("resultData");
                    if (selectedCityModel != null) {
                        setResult(RESULT_CODE, new Intent().putExtra(SELECTED_CITY, selectedCityModel));
                        this.finish();
                    }
                }
                break;
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Accepts any launching intent.
        return true;
    }

    @Override
    protected int[] getThisActivityFinishAnimation() {
        // Pairs no_animation with slide_out_bottom for this screen's finish.
        return new int[]{R.anim.no_animation, R.anim.slide_out_bottom};
    }

    @Override
    public void onTouchingLetterChanged(String letter) {
        overlayTextView.setText(letter);
        overlayTextView.setVisibility(View.VISIBLE);
        // Dropping the pending hide first restarts the 1.5 s timer on each touch; touches at 0 s
        // and 1 s hide the overlay at 2.5 s.
        overlayHandler.removeMessages(200);
        overlayHandler.sendEmptyMessageDelayed(200, 1500);
        // Position 0 is the header, so a character outside A–Z, or a letter no city has, scrolls
        // to the top.
        int position = 0;
        if (letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z') {
            for (int i = 0; i < datas.size(); i++) {
                // The first city whose capital equals the letter wins; with one header, a match at
                // data index 3 selects list position 4.
                if (letter.equals(datas.get(i).capital)) {
                    position = i + listView.getHeaderViewsCount();
                    break;
                }
            }
        }
        listView.setSelection(position);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Raising the flag lets a load still running in UpdateDataTask skip its update; both
        // receivers registered in onCreate are removed here.
        isDestroy = true;
        unregisterReceiver(cityUpdateReceiver);
        unregisterReceiver(locationReceiver);
    }

    /**
     * @Description 更新数据
     */
    private class UpdateDataTask extends Thread {

        /**
         * Reads both lists off the main thread and sends them together in one message with what
         * 200.
         */
        public void run() {
            updateDataSuccessHandler.sendMessage(updateDataSuccessHandler.obtainMessage(200,
                    new Object[]{TszLocalDataPrivider.getInstance().getHotCityList(), TszLocalDataPrivider.getInstance().getAllCityList()}));
        }

        public void execute() {
            // A Thread can start only once, so each reload builds a new UpdateDataTask.
            start();
        }
    }
}
