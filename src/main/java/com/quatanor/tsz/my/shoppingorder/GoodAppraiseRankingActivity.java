/*
 * Screen titled with the good_appraise_ranking string; it loads its layout, finds the XListView
 * and builds an adapter over a new, empty list of GoodsAppraiseModel.
 */
package com.quatanor.tsz.my.shoppingorder;

import android.content.Intent;
import android.os.Bundle;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;

import extra.view.xlistview.XListView;

import java.util.ArrayList;

public class GoodAppraiseRankingActivity extends BaseActivity {
    private XListView goodAppraiseListView;
    private ArrayList<GoodsAppraiseModel> datas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.good_appraise_ranking));
        setContentView(R.layout.activity_good_appraise_ranking);

        initView();
        initData();
    }

    private void initData() {
        datas = new ArrayList<GoodsAppraiseModel>();
        GoodAppraiseAdapter goodAppraiseAdapter = new GoodAppraiseAdapter(this, datas);

    }

    private void initView() {
        goodAppraiseListView = (XListView) findViewById(R.id.good_appraise_listview);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Accepts any launching intent, since this screen reads no extras.
        return true;
    }
}
