/*
 * Supplies the shared tsz hot detail activity with the show-detail layout as its content view.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.view.LayoutInflater;
import android.view.View;

import com.quatanor.tsz.R;

public class PreviewTszHotActivity extends AbstractTszHotDetailActivity {

    @Override
    protected View onCreateContentLayout() {
        return LayoutInflater.from(this).inflate(R.layout.activity_show_tsz_hot_detail, null);
    }
}
