/*
 * A form for editing an address made of a province, city and area chosen in SelectAreaActivity,
 * plus a typed detail line. Initial values arrive through checkIntent and are shown by bindData. A
 * Save button added to the action bar becomes enabled only when all three regions are set and the
 * trimmed detail is non-empty. Saving returns everything under the RESULT_ keys with code 200 and
 * finishes. Pressing back while Save is enabled asks for confirmation first.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.model.CityModel;
import com.quatanor.tsz.util.TextWatcherImpl;

public class AddressEditActivity extends BaseActivity {
    public static final String PARAM_PROVINCE_MODEL = "province";
    public static final String PARAM_CITY_MODEL = "city";
    public static final String PARAM_AREA_MODEL = "area";
    public static final String PARAM_DETAIL_ADDRESS_STRING = "detailAddress";
    public static final String RESULT_PROVINCE_MODEL = "resultProvince";
    public static final String RESULT_CITY_MODEL = "resultCity";
    public static final String RESULT_AREA_MODEL = "resultArea";
    public static final String RESULT_DETAIL_ADDRESS_STRING = "resultDetailAddress";
    /**
     * Each region stays null until it is supplied by the intent or by the area picker. All three
     * must be non-null for the label to be shown or for saving to be allowed.
     */
    private CityModel province;
    private CityModel city;
    private CityModel area;
    private String detailAddress;
    private TextView areaView;
    private EditText detailAddressView;
    private TextView saveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.address);
        setContentView(R.layout.activity_address_edit);

        //防止第一次弹出系统键盘
        findViewById(R.id.request_focus).requestFocus();
        // initActionBar must run before initView, because the text watcher uses saveView.
        initActionBar();
        initView();
        bindData();
        // bindData's setText fires the watcher that initView has already attached, which can
        // enable Save. Disabling it again here means an unedited prefilled address cannot be
        // saved.
        saveView.setEnabled(false);
    }

    @SuppressLint("SetTextI18n")
    private void bindData() {
        if (detailAddress != null) {
            detailAddressView.setText(detailAddress);
        }
        // The label is the three labels joined by single spaces, and it is shown only when every
        // part is present.
        if (province != null && city != null && area != null) {
            areaView.setText(province.label + " " + city.label + " " + area.label);
        }
    }

    private void initActionBar() {
        saveView = new TextView(this);
        saveView.setTextColor(ContextCompat.getColor(this, R.color.color_main));
        saveView.setTextSize(14);
        saveView.setText(R.string.save);
        saveView.setEnabled(false);
        int margin = getResources().getDimensionPixelSize(R.dimen.margin_middle_size);
        saveView.setPadding(2 * margin, margin, 2 * margin, margin);
        saveView.setOnClickListener(v -> resultData());
        saveView.setBackgroundResource(R.drawable.save_button_selector);
        saveView.setClickable(true);
        saveView.setGravity(Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = 2 * margin;
        getBaseActionBar().addView(saveView, layoutParams);
    }

    /**
     * 返回编辑后的地址数据
     */
    private void resultData() {
        // The result code is 200, not RESULT_OK, so the caller must compare against 200. Only the
        // detail text is trimmed.
        setResult(200, new Intent().putExtra(RESULT_PROVINCE_MODEL, province)
                .putExtra(RESULT_CITY_MODEL, city)
                .putExtra(RESULT_AREA_MODEL, area)
                .putExtra(RESULT_DETAIL_ADDRESS_STRING, detailAddressView.getText().toString().trim()));
        finish();
    }

    private void initView() {
        areaView = (TextView) findViewById(R.id.area);

        detailAddressView = (EditText) findViewById(R.id.detail_address);
        detailAddressView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Because of trim, whitespace-only text counts as empty and keeps Save disabled.
                if (province != null && city != null && area != null
                        && !"".equals(detailAddressView.getText().toString().trim())) {
                    saveView.setEnabled(true);
                } else {
                    saveView.setEnabled(false);
                }
            }
        });
    }

    public void selectAddress(View view) {
        // Request code 0 is not checked in onActivityResult.
        startActivityForResult(new Intent(this, SelectAreaActivity.class), 0x0);
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // An enabled Save stands in for unsaved changes. The dialog cannot be cancelled, and only
        // the positive button leaves; any other button keeps the screen open without saving.
        if (saveView.isEnabled()) {
            new LollipopDialog.Builder(AddressEditActivity.this)
                    .setCancelable(false)
                    .setContent(R.string.save_info_hint)
                    .setDialogListener(buttonId -> {
                        if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                            AddressEditActivity.super.onBackButtonClicked(view);
                        }
                    })
                    .build()
                    .show();
        } else {
            super.onBackButtonClicked(view);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries data overwrites all three regions, even with nulls, and the
        // request and result codes are ignored. If a part comes back null, the old label stays
        // while Save is disabled.
        if (data != null) {
            province = (CityModel) data.getSerializableExtra(RESULT_PROVINCE_MODEL);
            city = (CityModel) data.getSerializableExtra(RESULT_CITY_MODEL);
            area = (CityModel) data.getSerializableExtra(RESULT_AREA_MODEL);
            if (province != null && city != null && area != null) {
                areaView.setText(province.label + " " + city.label + " " + area.label);
            }

            if (province != null && city != null && area != null
                    && !"".equals(detailAddressView.getText().toString().trim())) {
                saveView.setEnabled(true);
            } else {
                saveView.setEnabled(false);
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        province = (CityModel) intent.getSerializableExtra(PARAM_PROVINCE_MODEL);
        city = (CityModel) intent.getSerializableExtra(PARAM_CITY_MODEL);
        area = (CityModel) intent.getSerializableExtra(PARAM_AREA_MODEL);
        detailAddress = intent.getStringExtra(PARAM_DETAIL_ADDRESS_STRING);

        // This always accepts the intent; missing extras simply leave the fields null.
        return true;
    }
}
