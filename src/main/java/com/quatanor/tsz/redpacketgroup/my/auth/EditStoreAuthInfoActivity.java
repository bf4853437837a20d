/*
 * Lets the user edit a store's authentication details, which arrive as a serialized
 * StoreAuthInfoModel extra that checkIntent stores in model. The three text watchers, the image
 * grid, the chained time pickers and the results from the category and address screens each write
 * into that shared model and then call checkData. checkData enables the save button and its Majia
 * copy only when the data has changed and the required fields are filled. saveEdit copies the
 * image paths into the model and returns it to the caller. A layout listener hides the bottom bar
 * while the layout shrinks, as it does when the soft keyboard shows.
 */
package com.quatanor.tsz.redpacketgroup.my.auth;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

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

public class EditStoreAuthInfoActivity extends BaseActivity {

    /**
     * Intent keys for the model passed in and handed back; checkIntent and saveEdit spell out the
     * same strings literally rather than using these constants.
     */
    public static final String PARAM_STORE_AUTH_INFO_MODEL = "storeAuthInfoModel";
    public static final String RESULT_STORE_AUTH_INFO_MODEL = "resultStoreAuthInfoModel";
    private static final int SELECT_CATEGLORY_REQUEST_CODE = 1;
    private static final int SELECT_ADDRESS_REQUEST_CODE = 2;
    private StoreAuthInfoModel model;
    private AddImageGridView addImageGridView;
    private TextView timeView;
    private TextView catagloryView;
    /**
     * Last times picked in setTime, as 24-hour hour and minute values; they are used only to build
     * the business-time text.
     */
    private int startHourOfDay;
    private int endHourOfDay;
    private int startMinute;
    private int endMinute;
    private TextView addressView;
    private TextView brandContentNameView;
    private TextView contactPhoneView;
    private TextView lncNameView;
    private ScrollView scrollView;
    /**
     * Set by every edit path and cleared at the end of bindData, so the save button stays disabled
     * until the user changes something.
     */
    private boolean isDataChanged;
    private View saveEditButton, saveEditButtonMajia;
    private View bottomBar, bottomBarMajia;
    /**
     * keyBroadShowScrollY keeps the scroll position from when the layout shrank, so the view can
     * scroll back there when it grows again.
     */
    private int bottomBarHeight, keyBroadShowScrollY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.change_store_info);
        setContentView(R.layout.activity_edit_store_auth_info);
        initView();
        bindData();
    }

    private void initView() {
        findViewById(R.id.request_focus).requestFocus();

        lncNameView = findViewById(R.id.lnc_name);
        // Each watcher copies the trimmed text back into the model, so the values saved have no
        // leading or trailing spaces.
        lncNameView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                isDataChanged = true;
                model.companyName = lncNameView.getText().toString().trim();
                checkData();
            }
        });

        brandContentNameView = findViewById(R.id.brand_content_name);
        brandContentNameView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                isDataChanged = true;
                model.storeName = brandContentNameView.getText().toString().trim();
                checkData();
            }
        });

        contactPhoneView = findViewById(R.id.contact_phone);
        contactPhoneView.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                isDataChanged = true;
                model.phone = contactPhoneView.getText().toString().trim();
                checkData();
            }
        });

        addressView = findViewById(R.id.address);
        timeView = findViewById(R.id.time);
        catagloryView = findViewById(R.id.category);

        addImageGridView = findViewById(R.id.add_image_grid_view);
        // Caps the grid at three images; checkData needs at least one before saving is allowed.
        addImageGridView.setMaxCount(3);
        addImageGridView.setOnDataChangedListener(() -> {
            isDataChanged = true;
            checkData();
        });

        findViewById(R.id.time_layout).setOnClickListener(view -> setTime(view));
        findViewById(R.id.category_layout).setOnClickListener(view -> selectCateglory(view));
        findViewById(R.id.address_layout).setOnClickListener(view -> selectAddress(view));

        scrollView = findViewById(R.id.scroll_view);
        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarMajia = findViewById(R.id.bottom_bar_majia);
        saveEditButton = findViewById(R.id.save_edit);
        saveEditButtonMajia = findViewById(R.id.save_edit_majia);
        // The bar's height is only known after layout, so it is read in a posted runnable before
        // the listener that compares against it is added.
        bottomBar.post(() -> {
            bottomBarHeight = bottomBar.getHeight();
            // Swap the bottom bar for its placeholder while the soft keyboard shrinks the layout
            findViewById(R.id.activity_view).addOnLayoutChangeListener((view, left, top, right, newBottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // A zero bottom means one of the two layouts has not been measured yet, so that
                // change is skipped.
                if(oldBottom == 0 || newBottom == 0) return;
                // A shrink of at least the bar height counts as the keyboard showing. For example,
                // with a 150 px bar, a bottom going from 1920 to 1100 shrinks by 820, so the bar
                // is hidden. Smaller changes in either direction are ignored.
                if(oldBottom - newBottom >= bottomBarHeight) {
                    keyBroadShowScrollY = scrollView.getScrollY();
                    bottomBar.setVisibility(View.GONE);
                    bottomBarMajia.setVisibility(View.VISIBLE);
                } else if(newBottom - oldBottom > bottomBarHeight) {
                    bottomBar.setVisibility(View.VISIBLE);
                    bottomBarMajia.setVisibility(View.INVISIBLE);
                    scrollView.smoothScrollTo(0, keyBroadShowScrollY);
                }
            });
        });
    }

    final void selectAddress(View view) {
        // Sends the current region as id and name pairs plus the street address; the results come
        // back under "result"-prefixed keys in onActivityResult.
        startActivityForResult(new Intent(this, AddressEditActivity.class)
                .putExtra("province", new CityModel(model.province, model.provinceName))
                .putExtra("city", new CityModel(model.city, model.cityName))
                .putExtra("area", new CityModel(model.area, model.areaName))
                .putExtra("detailAddress", model.address)
                , SELECT_ADDRESS_REQUEST_CODE);
    }

    final void selectCateglory(View view) {
        startActivityForResult(new Intent(this, SelectCatagloryActivity.class), SELECT_CATEGLORY_REQUEST_CODE);
    }

    final void setTime(View view) {
        // Two chained 24-hour pickers: the start picker opens at 08:00 and its callback opens the
        // end picker at 17:00. Cancelling the start picker leaves everything unchanged. Cancelling
        // the end picker updates only the start fields, not the text.
        TimePickerDialog dialog = new TimePickerDialog(this, (picker, hourOfDay, minute) -> {
            startHourOfDay = hourOfDay;
            startMinute = minute;

            TimePickerDialog dialog1 = new TimePickerDialog(this, (timePicker, hourOfDay1, minute1) -> {
                endHourOfDay = hourOfDay1;
                endMinute = minute1;

                // Zero-pads each part, so picking 8:05 and 17:30 gives "08:05-17:30", which
                // becomes model.businessTime.
                StringBuilder sb = new StringBuilder();
                if(startHourOfDay < 10) sb.append(0);
                sb.append(startHourOfDay).append(":");
                if(startMinute < 10) sb.append(0);
                sb.append(startMinute).append("-");

                if(endHourOfDay < 10) sb.append(0);
                sb.append(endHourOfDay).append(":");
                if(endMinute < 10) sb.append("0");
                sb.append(endMinute);

                timeView.setText(sb.toString());
                model.businessTime = timeView.getText().toString();

                isDataChanged = true;
                checkData();
            }, 17, 0, true);
            dialog1.setTitle(R.string.end_time);
            // ColorDrawable(0) gives the dialog window a fully transparent background.
            dialog1.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog1.show();
        }, 8, 0, true);
        dialog.setTitle(R.string.start_time);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    private void bindData() {
        if(model != null) {
            lncNameView.setText(model.companyName);
            brandContentNameView.setText(model.storeName);
            contactPhoneView.setText(model.phone);

            // The address is shown as province, city, area and street joined by single spaces;
            // onActivityResult builds the same text after an address change.
            addressView.setText(model.provinceName + " " + model.cityName + " " + model.areaName + " " + model.address);
            timeView.setText(model.businessTime);
            catagloryView.setText(model.storeTypeName);

            List<AddImageGridView.ImageModel> imageModels = new ArrayList<>();
            for(String pic : model.picUrl) {
                imageModels.add(new AddImageGridView.ImageModel(pic));
            }
            addImageGridView.setDatas(imageModels);
        }
        // Setting the text above fires the watchers, which set isDataChanged; clearing it
        // afterwards means the preloaded values do not count as an edit.
        isDataChanged = false;
        checkData();
    }

    /**
     * The four required items are at least one image and non-blank phone, store name and company
     * name; address, time and category do not affect the result. Both buttons get the same state,
     * so either bar can be used.
     */
    private void checkData() {
        boolean isEnable = true;
        if(addImageGridView.getDatas().size() == 0) {
            isEnable = false;
        } else if(contactPhoneView.getText().toString().trim().length() == 0) {
            isEnable = false;
        } else if(brandContentNameView.getText().toString().trim().length() == 0) {
            isEnable = false;
        } else if(lncNameView.getText().toString().trim().length() == 0) {
            isEnable = false;
        }

        if(!isDataChanged) {
            isEnable = false;
        }
        saveEditButton.setEnabled(isEnable);
        saveEditButtonMajia.setEnabled(isEnable);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the image grid first, so the grid can handle its own picker results
        // before the request codes below are checked.
        addImageGridView.handleActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SELECT_CATEGLORY_REQUEST_CODE: {
                // The chosen category is read from a static field on SelectCatagloryActivity
                // rather than from the result intent, and resultCode is not checked. A null there
                // leaves the model untouched.
                CatagloryModel model = SelectCatagloryActivity.Companion.getRESULT_SELECTED_CATAGLORY();
                if(model != null) {
                    this.model.storeTypeName = model.title;
                    this.model.storeType = model.id;
                    catagloryView.setText(model.title);
                    isDataChanged = true;
                    checkData();
                }
                break;
            }
            case SELECT_ADDRESS_REQUEST_CODE:
                if(data != null) {
                    CityModel province = (CityModel) data.getSerializableExtra("resultProvince");
                    CityModel city = (CityModel) data.getSerializableExtra("resultCity");
                    CityModel area = (CityModel) data.getSerializableExtra("resultArea");
                    // A missing street address becomes an empty string, but all three region
                    // levels must be present, or the address is left as it was.
                    String detailAddress = data.getStringExtra("resultDetailAddress");
                    if(detailAddress == null) detailAddress = "";
                    if(province != null && city != null && area != null) {
                        model.province = province.id;
                        model.provinceName = province.label;
                        model.city = city.id;
                        model.cityName = city.label;
                        model.area = area.id;
                        model.areaName = area.label;
                        model.address = detailAddress;
                        addressView.setText(model.provinceName + " " + model.cityName + " " + model.areaName + " " + model.address);
                        isDataChanged = true;
                        checkData();
                    }
                }
                break;
        }
    }

    public void saveEdit(View view) {
        List<AddImageGridView.ImageModel> imageModels = addImageGridView.getDatas();
        List<String> pics = new ArrayList<>();
        for(AddImageGridView.ImageModel model : imageModels) {
            pics.add(model.getPath());
        }
        this.model.picUrl = pics;
        // The result code is the literal 200, not RESULT_OK, so the caller has to test for 200 to
        // read the edited model.
        setResult(200, new Intent().putExtra("resultStoreAuthInfoModel", this.model));
        finish();
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Any screen opened without a model under this key makes this return false.
        model = (StoreAuthInfoModel) intent.getSerializableExtra("storeAuthInfoModel");
        return model != null;
    }
}
