/*
 * Edits a web-store authentication record that arrives in the intent, and hands the edited record
 * back to the caller. checkIntent loads the StoreAuthInfoModel, and onCreate then builds the views
 * and copies the model into them. Text watchers, the image grid and the category and address
 * pickers all write into that same model and then call checkData, which turns both save buttons on
 * only when the required fields are filled and something has changed. saveEdit copies the image
 * paths into the model and returns it. A layout listener swaps between two bottom bars as the soft
 * keyboard opens and closes.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.model.CatagloryModel;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.model.StoreAuthInfoModel;
import com.quatanor.tsz.redpacketgroup.my.SelectCatagloryActivity;
import com.quatanor.tsz.util.TextWatcherImpl;
import com.quatanor.tsz.view.AddImageGridView;

import java.util.ArrayList;
import java.util.List;

public class EditWebStoreAuthInfoActivity extends BaseActivity {
    /**
     * Intent extra key under which the caller must pass a serializable StoreAuthInfoModel;
     * checkIntent reads it.
     */
    public static final String PARAM_STORE_AUTH_INFO_MODEL = "storeAuthInfoModel";
    public static final String RESULT_STORE_AUTH_INFO_MODEL = "resultStoreAuthInfoModel";

    /**
     * Request codes that onActivityResult uses to tell the category picker's result from the
     * address editor's.
     */
    private static final int SELECT_CATEGLORY_REQUEST_CODE = 1;
    private static final int SELECT_ADDRESS_REQUEST_CODE = 2;
    /**
     * Single mutable record shared by all edit paths; saveEdit returns this same object.
     */
    private StoreAuthInfoModel model;

    private TextView webStorePlatFromView;
    private TextView storeNameView;
    private TextView addressView;
    private TextView storeLinkView;
    private TextView catagloryView;
    private AddImageGridView addImageGridView;
    private ScrollView scrollView;
    private View bottomBar;
    private View bottomBarMajia;
    private View saveEditButton;
    private View saveEditButtonMajia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_web_store_info);
        setContentView(R.layout.activity_edit_web_store_auth_info);
        initView();
        bindData();
    }

    private void initView() {
        findViewById(R.id.request_focus).requestFocus();
        storeNameView = (TextView) findViewById(R.id.store_name);
        storeNameView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each watcher marks the form dirty and mirrors the trimmed text into the model,
                // so the model always holds the latest text.
                isDataChanged = true;
                model.storeName = storeNameView.getText().toString().trim();
                checkData();
            }
        });
        webStorePlatFromView = (TextView) findViewById(R.id.web_store_platfrom);
        webStorePlatFromView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isDataChanged = true;
                model.webPlatform = webStorePlatFromView.getText().toString().trim();
                checkData();
            }
        });
        addressView = (TextView) findViewById(R.id.address);
        storeLinkView = (TextView) findViewById(R.id.store_link);
        storeLinkView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                isDataChanged = true;
                model.storeLink = storeLinkView.getText().toString().trim();
                checkData();
            }
        });
        catagloryView = (TextView) findViewById(R.id.category);

        addImageGridView = (AddImageGridView) findViewById(R.id.add_image_grid_view);
        // Caps the grid at three pictures; checkData needs at least one before saving.
        addImageGridView.setMaxCount(3);
        addImageGridView.setOnDataChangedListener(() -> {
            isDataChanged = true;
            checkData();
        });

        findViewById(R.id.category_layout).setOnClickListener(this::selectCateglory);
        findViewById(R.id.address_layout).setOnClickListener(this::selectAddress);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarMajia = findViewById(R.id.bottom_bar_majia);
        saveEditButton = findViewById(R.id.save_edit);
        saveEditButtonMajia = findViewById(R.id.save_edit_majia);

        // One-element array so the posted lambda can store the bar height while the variable stays
        // effectively final for the nested listener.
        final int[] bottomBarHeight = new int[1];
        // Posting defers the read until after layout, when getHeight returns the measured height
        // rather than zero.
        bottomBar.post(() -> {
            bottomBarHeight[0] = bottomBar.getHeight();
            findViewById(R.id.activity_view).addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // A zero bottom means the view has not been laid out yet, so there is no real
                // resize to compare.
                if (oldBottom == 0 || bottom == 0) {
                    return;
                }
                // A shrink of at least the bar's height is taken as the keyboard opening. Example:
                // bar 120 px, bottom going from 1800 to 1000 is a drop of 800, so the scroll
                // position is saved and the spare bar is shown in place of the main one.
                if (oldBottom - bottom >= bottomBarHeight[0]) {
                    keyBroadShowScrollY = scrollView.getScrollY();
                    bottomBar.setVisibility(View.GONE);
                    bottomBarMajia.setVisibility(View.VISIBLE);
                } else if (bottom - oldBottom > bottomBarHeight[0]) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBarMajia.setVisibility(View.INVISIBLE);
                    //键盘隐藏了
                    scrollView.smoothScrollTo(0, keyBroadShowScrollY);
                }
            });
        });
    }

    private boolean isDataChanged;
    private int keyBroadShowScrollY;

    /**
     * Seeds the address editor with the current id/name pairs and detail text; its reply is read
     * under SELECT_ADDRESS_REQUEST_CODE.
     */
    final void selectAddress(View view) {
        startActivityForResult(new Intent(EditWebStoreAuthInfoActivity.this, AddressEditActivity.class)
                .putExtra("province", new CityModel(model.province, model.provinceName))
                .putExtra("city", new CityModel(model.city, model.cityName))
                .putExtra("area", new CityModel(model.area, model.areaName))
                .putExtra("detailAddress", model.address), SELECT_ADDRESS_REQUEST_CODE);
    }

    final void selectCateglory(View view) {
        startActivityForResult(new Intent(EditWebStoreAuthInfoActivity.this, SelectCatagloryActivity.class), SELECT_CATEGLORY_REQUEST_CODE);
    }

    @SuppressLint("SetTextI18n")
    private void bindData() {
        // When the model is null, every field stays empty and only the flag reset and button check
        // below run.
        if (model != null) {
            // These setText calls fire the text watchers, which set isDataChanged and rewrite the
            // model with the same values.
            storeNameView.setText(model.storeName);
            webStorePlatFromView.setText(model.webPlatform);
            addressView.setText(model.provinceName + " " + model.cityName + " " + model.areaName + " " + model.address);
            storeLinkView.setText(model.storeLink);
            catagloryView.setText(model.storeTypeName);

            List<AddImageGridView.ImageModel> imageModels = new ArrayList<>();
            for (String pic : model.picUrl) {
                imageModels.add(new AddImageGridView.ImageModel(pic));
            }
            addImageGridView.setDatas(imageModels);
        }
        // Must come after the setText calls above: it clears the dirty flag they set, so the
        // buttons start disabled until the user really edits something.
        isDataChanged = false;
        checkData();
    }

    private void checkData() {
        boolean isEnable = true;
        // Needs at least one image plus non-blank platform, name and link. Address and category
        // are not checked here.
        if (addImageGridView.getDatas().size() == 0) {
            isEnable = false;
        } else if (webStorePlatFromView.getText().toString().trim().length() == 0) {
            isEnable = false;
        } else if (storeNameView.getText().toString().trim().length() == 0) {
            isEnable = false;
        } else if (storeLinkView.getText().toString().trim().length() == 0) {
            isEnable = false;
        }
        // Even a complete form stays disabled until some edit has marked it changed.
        if (!isDataChanged) {
            isEnable = false;
        }
        // Both buttons get the same state, since either bar may be on screen.
        saveEditButton.setEnabled(isEnable);
        saveEditButtonMajia.setEnabled(isEnable);

    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to the grid first, so image-picker replies reach it whatever the
        // request code.
        addImageGridView.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_CATEGLORY_REQUEST_CODE: {
                // The chosen category is read from a static holder on the picker rather than from
                // the intent, and resultCode is not consulted.
                CatagloryModel selectedCataglory = SelectCatagloryActivity.Companion.getRESULT_SELECTED_CATAGLORY();
                if (selectedCataglory != null) {
                    model.storeTypeName = selectedCataglory.title;
                    model.storeType = selectedCataglory.id;
                    catagloryView.setText(selectedCataglory.title);
                    isDataChanged = true;
                    checkData();
                }
            }
            break;
            case SELECT_ADDRESS_REQUEST_CODE: {
                // A cancelled or empty reply, or one missing any of province, city or area,
                // returns early and leaves the model and label untouched.
                if (data == null) {
                    return;
                }
                CityModel province = (CityModel) data.getSerializableExtra("resultProvince");
                CityModel city = (CityModel) data.getSerializableExtra("resultCity");
                CityModel area = (CityModel) data.getSerializableExtra("resultArea");
                String detailAddress = data.getStringExtra("resultDetailAddress");
                // A missing detail address becomes an empty string, so the label and model never
                // contain the text null.
                if (detailAddress == null) {
                    detailAddress = "";
                }
                if (province == null || city == null || area == null) {
                    return;
                }
                model.province = province.id;
                model.provinceName = province.label;
                model.city = city.id;
                model.cityName = city.label;
                model.area = area.id;
                model.areaName = area.label;
                model.address = detailAddress;

                // Builds the label as province, city, area and detail joined by single spaces, in
                // the same format bindData uses.
                addressView.setText(model.provinceName + " " + model.cityName + " " + model.areaName + " " + model.address);
                isDataChanged = true;
                checkData();
            }
            break;
        }
    }

    public void saveEdit(View view) {
        List<AddImageGridView.ImageModel> imageModels = addImageGridView.getDatas();
        List<String> pics = new ArrayList<>();
        // The loop variable shadows the model field, so inside the loop model is the ImageModel;
        // after the loop it is the field again.
        for (AddImageGridView.ImageModel model : imageModels) {
            pics.add(model.getPath());
        }
        model.picUrl = pics;
        // Replies with result code 200 and the whole mutated model under
        // RESULT_STORE_AUTH_INFO_MODEL.
        setResult(200, new Intent().putExtra(RESULT_STORE_AUTH_INFO_MODEL, model));
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Returns false when the extra is missing, so the caller can reject the intent.
        model = (StoreAuthInfoModel) intent.getSerializableExtra(PARAM_STORE_AUTH_INFO_MODEL);
        return model != null;
    }
}
