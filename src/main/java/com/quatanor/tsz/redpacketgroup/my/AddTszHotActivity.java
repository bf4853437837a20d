/*
 * An Android form for creating a product listing in a group, or editing one, with a title, images,
 * a video link, a price, baoyou or yunfei options and optional praise red settings. When productId
 * is non-zero, onCreate loads the existing listing from the server and binds it into the views.
 * Every field change reruns enableOrDisableActionButton, and price or proportion changes also
 * rerun calcAmount. Preview and submit both copy the form into the shared model field. Submit
 * validates the values, uploads local images, swaps in the returned URLs, and then calls the save
 * or update endpoint. The plain and majia button sets are kept in step because the bottom bar
 * swaps with its majia twin while the keyboard is shown.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.app.netreq.MultipartJSONObjectRequest;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.TszHotModel;
import com.quatanor.tsz.util.MoneyInputFilter;
import com.quatanor.tsz.util.TextFormat;
import com.quatanor.tsz.util.TextWatcherImpl;
import com.quatanor.tsz.view.AddImageGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class AddTszHotActivity extends BaseActivity {
    /**
     * These are the intent extra keys read by checkIntent. Group and user are required. A product
     * id of 0 or an absent product id means create mode.
     */
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_PRODUCT_ID_INTEGER = "productId";
    public static final String PARAM_USER_ID_LONG = "userId";
    /**
     * This action is broadcast only after a new listing is saved. The update path in saveEdit
     * sends other refresh actions instead.
     */
    public static final String ACTION_ADD_TSZ_HOT_SUCCESS = "com.quatanor.tsz.action/ActionAddTszHotSuccess";

    private InputMethodManager imm;
    private TszLoadingDialog progress;

    /**
     * bottomBarHeight is measured once after the first layout and serves as the threshold for
     * detecting the keyboard. keyBroadShowScrollY holds the scroll offset taken when the keyboard
     * appeared, and it is restored when the keyboard hides.
     */
    private int bottomBarHeight;
    private int keyBroadShowScrollY;

    private EditText titleEditText;
    private AddImageGridView addImageGridView;
    private EditText videoUrlEditText;
    private ScrollView scrollView;
    private EditText priceEditText;
    private View priceHintView;
    private View praiseSettingsLayout;
    private CheckBox isOpenPraiseRedCheckBox;
    private CheckBox baoyouCheckBox;
    private CheckBox yunfeiCheckBox;
    private EditText yunfeiEditText;
    private View yunfeiHintView;
    private CheckBox proportionCheckBox;
    private CheckBox amountCheckBox;
    private EditText proportionEditText;
    private View proportionHintView;
    private EditText amountEditText;
    private View amountHintView;
    private TextView amountOfProportionView;
    private TextView previewButton;
    private View addTszHotButton;
    private View saveEditButton;
    private TextView preViewButtonMajia;
    private View addTszHotButtonMajia;
    private View saveEditButtonMajia;
    private View bottomBar;
    private View bottomBarMajia;

    /**
     * These are filled from the launching intent. productId decides between create mode (0) and
     * edit mode, both here and in addTszHotFromServer.
     */
    private int groupId;
    private int productId;
    private long userId;

    /**
     * model stays null in create mode until preview or addTszHot creates it. In edit mode it is
     * built from the detail response. Preview and submit both overwrite its fields from the form
     * before using it.
     */
    private TszHotModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.add_tsz_hot_3);
        setContentView(R.layout.activity_add_tsz_hot);
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // A non-input view takes focus here so that no edit field starts out focused.
        findViewById(R.id.request_focus).requestFocus();
        initView();
        // The text watchers fire only on changes, so the computed amount label and the button
        // states get their initial values here.
        calcAmount();
        enableOrDisableActionButton();

        // Edit mode retitles the screen and shows the save-edit buttons and their divider lines in
        // both bars. The detail request below reverts these on failure.
        if (productId != 0) {
            setTitle(R.string.edit_and_add_goods);
            saveEditButton.setVisibility(View.VISIBLE);
            saveEditButtonMajia.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_bar_line3).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_bar_line3_majia).setVisibility(View.VISIBLE);

            getTszHotDetailFromServer();
        }
    }

    private void initView() {

        // This opens a help dialog with the praise help title and content strings.
        findViewById(R.id.praise_help).setOnClickListener(view -> new TransactionHelpDialog(this, getString(R.string.praise_help_title), getString(R.string.praise_help_content)).show());

        // This dialog is shared by the submit flow. addTszHot shows it, and each response callback
        // of the upload, save and update requests dismisses it. It cannot be cancelled, so the
        // user waits for the response.
        progress = new TszLoadingDialog.Builder(this)
                .setCancelable(false)
                .setHint(R.string.please_wait)
                .build();

        titleEditText = (EditText) findViewById(R.id.title_edit);
        titleEditText.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                enableOrDisableActionButton();
            }
        });

        addImageGridView = (AddImageGridView) findViewById(R.id.add_image_grid_view);
        addImageGridView.setOnDataChangedListener(() -> enableOrDisableActionButton());

        videoUrlEditText = (EditText) findViewById(R.id.video_link);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        priceEditText = (EditText) findViewById(R.id.price);
        priceHintView = findViewById(R.id.price_hint);
        // LengthFilter caps the text at 7 characters before MoneyInputFilter runs. The same pair
        // is applied to the yunfei, proportion and amount fields.
        priceEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7), new MoneyInputFilter()});
        priceEditText.setSelectAllOnFocus(true);
        priceEditText.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The hint view is visible only while the field is empty. The price feeds the
                // proportion amount label, so calcAmount reruns here.
                if ("".equals(priceEditText.getText().toString())) {
                    priceHintView.setVisibility(View.VISIBLE);
                } else {
                    priceHintView.setVisibility(View.GONE);
                }
                calcAmount();
                enableOrDisableActionButton();
            }
        });

        priceEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                priceEditText.setSelection(priceEditText.getText().length());
            }
        });

        praiseSettingsLayout = findViewById(R.id.praise_red_settings_layout);
        isOpenPraiseRedCheckBox = (CheckBox) findViewById(R.id.is_open_praise_red);
        // Showing or hiding the settings changes the layout height, so the scroll is posted to run
        // after the next layout pass. Otherwise fullScroll would use the old height.
        isOpenPraiseRedCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                praiseSettingsLayout.setVisibility(View.VISIBLE);
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            } else {
                praiseSettingsLayout.setVisibility(View.GONE);
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
            }
            enableOrDisableActionButton();
        });

        baoyouCheckBox = (CheckBox) findViewById(R.id.baoyou_check_box);
        yunfeiCheckBox = (CheckBox) findViewById(R.id.yunfei_check_box);
        yunfeiEditText = (EditText) findViewById(R.id.yunfei);
        yunfeiEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7), new MoneyInputFilter()});
        yunfeiEditText.setSelectAllOnFocus(true);
        yunfeiHintView = findViewById(R.id.yunfei_hint);

        // A click toggles the box before this listener runs, so both boxes are set explicitly to
        // keep them acting as an exclusive pair. This also keeps baoyou checked when it was
        // already checked. The yunfei text is cleared and focus dropped so that no yunfei value
        // remains while baoyou is selected.
        baoyouCheckBox.setOnClickListener(v -> {
            yunfeiEditText.setText("");
            imm.hideSoftInputFromWindow(yunfeiEditText.getApplicationWindowToken(), 0);
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
            yunfeiCheckBox.setChecked(false);
            baoyouCheckBox.setChecked(true);
            enableOrDisableActionButton();
        });

        // Selecting yunfei moves focus to its field and opens the keyboard. The button state is
        // rechecked because yunfei mode then needs a non-zero value.
        yunfeiCheckBox.setOnClickListener(v -> {
            baoyouCheckBox.setChecked(false);
            yunfeiCheckBox.setChecked(true);
            yunfeiEditText.requestFocus();
            imm.showSoftInput(yunfeiEditText, 0);
            enableOrDisableActionButton();
        });

        // Focusing the yunfei field by tapping it directly also switches the pair to yunfei, so
        // typing a value always means yunfei mode.
        yunfeiEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                yunfeiCheckBox.setChecked(true);
                baoyouCheckBox.setChecked(false);
                yunfeiEditText.setSelection(yunfeiEditText.getText().length());
            }
        });

        yunfeiEditText.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(yunfeiEditText.getText().toString())) {
                    yunfeiHintView.setVisibility(View.VISIBLE);
                } else {
                    yunfeiHintView.setVisibility(View.GONE);
                }
                enableOrDisableActionButton();
            }
        });

        proportionCheckBox = (CheckBox) findViewById(R.id.proportion_check_box);
        amountCheckBox = (CheckBox) findViewById(R.id.amount_check_box);
        proportionEditText = (EditText) findViewById(R.id.proportion);
        proportionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7), new MoneyInputFilter()});
        proportionEditText.setSelectAllOnFocus(true);
        proportionHintView = findViewById(R.id.proportion_hint);
        amountEditText = (EditText) findViewById(R.id.amount);
        amountEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7), new MoneyInputFilter()});
        amountEditText.setSelectAllOnFocus(true);
        amountHintView = findViewById(R.id.amount_hint);
        amountOfProportionView = (TextView) findViewById(R.id.amount_of_proportion);

        // Proportion and amount are exclusive. Choosing one empties the other's text, so only the
        // active mode's value is non-zero when enableOrDisableActionButton and addTszHot parse
        // both fields.
        proportionCheckBox.setOnClickListener(view -> {
            proportionCheckBox.setChecked(true);
            amountCheckBox.setChecked(false);
            amountEditText.setText("");
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
        });

        amountCheckBox.setOnClickListener(view -> {
            amountCheckBox.setChecked(true);
            proportionCheckBox.setChecked(false);
            proportionEditText.setText("");
            if (getCurrentFocus() != null) {
                getCurrentFocus().clearFocus();
            }
        });

        // The proportion text drives the amount label, so calcAmount reruns as well as the button
        // check.
        proportionEditText.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(proportionEditText.getText().toString())) {
                    proportionHintView.setVisibility(View.VISIBLE);
                } else {
                    proportionHintView.setVisibility(View.GONE);
                }
                calcAmount();
                enableOrDisableActionButton();
            }
        });

        amountEditText.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if ("".equals(amountEditText.getText().toString())) {
                    amountHintView.setVisibility(View.VISIBLE);
                } else {
                    amountHintView.setVisibility(View.GONE);
                }
                enableOrDisableActionButton();
            }
        });

        // Tapping into either field selects its mode and clears the other field, the same as
        // clicking its check box.
        proportionEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                proportionEditText.setSelection(proportionEditText.getText().length());
                amountEditText.setText("");
                amountCheckBox.setChecked(false);
                proportionCheckBox.setChecked(true);
            }
        });

        amountEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                amountEditText.setSelection(amountEditText.getText().length());
                proportionEditText.setText("");
                amountCheckBox.setChecked(true);
                proportionCheckBox.setChecked(false);
            }
        });

        previewButton = (TextView) findViewById(R.id.preview);
        previewButton.setOnClickListener(view -> preview(view));

        preViewButtonMajia = (TextView) findViewById(R.id.preview_majia);
        preViewButtonMajia.setOnClickListener(view -> preview(view));

        saveEditButton = findViewById(R.id.save_edit);
        saveEditButton.setOnClickListener(view -> addTszHot(view));

        saveEditButtonMajia = findViewById(R.id.save_edit_majia);
        saveEditButtonMajia.setOnClickListener(view -> addTszHot(view));

        addTszHotButton = findViewById(R.id.add_tsz_hot);
        addTszHotButton.setOnClickListener(view -> addTszHot(view));

        addTszHotButtonMajia = findViewById(R.id.add_tsz_hot_majia);
        addTszHotButtonMajia.setOnClickListener(view -> addTszHot(view));

        bottomBar = findViewById(R.id.bottom_bar);
        bottomBarMajia = findViewById(R.id.bottom_bar_majia);

        // Swap the bottom bar for its twin while the soft keyboard shrinks the layout
        bottomBar.post(() -> {
            // The bar's height is read in a posted runnable because it is zero until the first
            // layout has run.
            bottomBarHeight = bottomBar.getHeight();
            findViewById(R.id.activity_view).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // Events where either bottom is 0 are skipped, since they come before a real
                // layout size exists.
                if (oldBottom != 0 && bottom != 0) {
                    // A shrink of at least the bar height counts as the keyboard opening. For
                    // example, with a 120px bar, a bottom change from 1800 to 1000 shrinks by 800,
                    // so the bar is hidden and its majia twin is shown. A smaller change, such as
                    // 60, is ignored.
                    if (oldBottom - bottom >= bottomBarHeight) {
                        keyBroadShowScrollY = scrollView.getScrollY();
                        bottomBar.setVisibility(View.GONE);
                        bottomBarMajia.setVisibility(View.VISIBLE);
                    } else if (bottom - oldBottom > bottomBarHeight) {
                        bottomBar.setVisibility(View.VISIBLE);
                        bottomBarMajia.setVisibility(View.INVISIBLE);
                        scrollView.smoothScrollTo(0, keyBroadShowScrollY);
                    }
                }
            });
        });
    }

    private void getTszHotDetailFromServer() {

        // This dialog is separate from the shared progress dialog and is dismissed on both
        // outcomes of the detail request.
        final TszLoadingDialog dialog = new TszLoadingDialog.Builder(this)
                .setHint(R.string.please_wait)
                .setCancelable(false)
                .build();

        dialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        params.put("productId", "" + productId);
        params.put("userId", "" + userId);

        addRequest(Url.GET_EXPLOSION, params, 0, (response, requestCode) -> {
            // On success, the response's data object becomes the model and is bound into the
            // views. On failure, the screen reverts to the create-mode title and hides the edit
            // buttons, while productId keeps its value.
            if (response.optBoolean("success", false)) {
                this.model = new TszHotModel(response.optJSONObject("data"));
                bindData();
            } else {
                setTitle(R.string.add_tsz_hot_3);
                saveEditButton.setVisibility(View.GONE);
                saveEditButtonMajia.setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_line3).setVisibility(View.GONE);
                findViewById(R.id.bottom_bar_line3_majia).setVisibility(View.GONE);
            }
            dialog.dismiss();
        });
    }

    /**
     * Each setText below fires the field's text watcher, so hint visibility, the amount label and
     * the button state update as the data is bound.
     */
    private void bindData() {

        if (model == null) {
            return;
        }
        titleEditText.setText(model.productContent);
        final List<AddImageGridView.ImageModel> images = new ArrayList<>();
        for (String pic : model.productPics) {
            images.add(new AddImageGridView.ImageModel(pic));
        }
        addImageGridView.setDatas(images);
        videoUrlEditText.setText(model.videoUrl);
        priceEditText.setText(TextFormat.formatMoney(model.productAmount));
        // isFree 1 maps to yunfei mode, the same mapping preview and addTszHot write back. For any
        // other value, the check boxes keep their layout defaults.
        if (model.isFree == 1) {
            yunfeiCheckBox.setChecked(true);
            baoyouCheckBox.setChecked(false);
            yunfeiEditText.setText(TextFormat.formatMoney(model.postageAmount));
        }
        if (model.isPraiseRed == 1) {
            // Checking this fires its listener, which shows the praise settings and scrolls down.
            // praiseRedType 0 fills the proportion field and any other value fills the amount
            // field.
            isOpenPraiseRedCheckBox.setChecked(true);
            if (model.praiseRedType == 0) {
                proportionCheckBox.setChecked(true);
                amountCheckBox.setChecked(false);
                proportionEditText.setText(TextFormat.formatMoney(model.praiseRedAmount));
            } else {
                amountCheckBox.setChecked(true);
                proportionCheckBox.setChecked(false);
                amountEditText.setText(TextFormat.formatMoney(model.praiseRedAmount));
            }
        }
    }

    /**
     * This builds a preview from the current form with no validation or upload, so local image
     * paths are passed as they are. Each number field that is empty or not parseable counts as 0.
     * The model is passed as an intent extra, so TszHotModel must be a type putExtra accepts.
     * cityName is set here only, from a fixed string resource.
     */
    final void preview(View view) {
        double yunfei = 0.00;
        double price = 0.00;
        double proportion = 0.00;
        double amount = 0.00;

        try {
            yunfei = Double.parseDouble(yunfeiEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            price = Double.parseDouble(priceEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            proportion = Double.parseDouble(proportionEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            amount = Double.parseDouble(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        if (model == null) {
            model = new TszHotModel();
        }

        model.productContent = titleEditText.getText().toString();
        model.videoUrl = videoUrlEditText.getText().toString();
        model.productPics.clear();
        model.cityName = getString(R.string.shanghai);
        // The loop variable shadows the model field, so the field is reached through this.model.
        for (AddImageGridView.ImageModel model : addImageGridView.getDatas()) {
            this.model.productPics.add(model.getPath());
        }
        model.productAmount = price;
        // baoyou checked gives isFree 0, and otherwise it is 1. The postage is copied in either
        // mode. In baoyou mode the yunfei text was cleared, so it parses as 0.
        if (baoyouCheckBox.isChecked()) {
            model.isFree = 0;
        } else {
            model.isFree = 1;
        }
        model.postageAmount = yunfei;
        if (isOpenPraiseRedCheckBox.isChecked()) {
            model.isPraiseRed = 1;
            if (proportionCheckBox.isChecked()) {
                model.praiseRedType = 0;
                model.praiseRedAmount = proportion;
            } else {
                model.praiseRedType = 1;
                model.praiseRedAmount = amount;
            }
        } else {
            model.isPraiseRed = 0;
            model.praiseRedType = 0;
            model.praiseRedAmount = 0.00;
        }

        Intent intent = new Intent(this, PreviewTszHotActivity.class);
        intent.putExtra("tszHotModel", model);
        startActivity(intent);
    }

    /**
     * This sends the edited listing to the update endpoint. A status of 0 comes from the add
     * buttons and 1 from the save-edit buttons. Status 0 refreshes both the hot list and the
     * history list, while status 1 refreshes only the history list. On failure the activity stays
     * open with the form intact.
     */
    private void saveEdit(final int status) {

        Map<String, String> params = new HashMap<>();
        params.put("groupId", "" + groupId);
        // The productId extra is used rather than model.id, because model may be a new
        // TszHotModel if the detail request failed before the user saved.
        params.put("productId", "" + productId);
        params.put("userId", "" + userId);
        params.put("productContent", "" + model.productContent);
        params.put("videoUrl", "" + model.videoUrl);
        params.put("productAmount", "" + model.productAmount);
        params.put("isFree", "" + model.isFree);
        params.put("postageAmount", "" + model.postageAmount);
        params.put("isPraiseRed", "" + model.isPraiseRed);
        params.put("praiseRedType", "" + model.praiseRedType);
        params.put("praiseRedAmount", "" + model.praiseRedAmount);

        // The pictures are joined with commas and the trailing comma is cut off. For example,
        // ["a","b"] builds "a,b," and sends "a,b". At least one picture is needed, which
        // enableOrDisableActionButton requires before these buttons are enabled.
        StringBuilder sb = new StringBuilder();
        for (String pic : model.productPics) {
            sb.append(pic).append(",");
        }
        params.put("productPic", sb.substring(0, sb.length() - 1));

        params.put("status", "" + status);

        addRequest(Url.UPDATE_EXPLOSION, params, 0, (response, requestCode) -> {
            if (response.optBoolean("success", false)) {
                if (status == 0) {
                    Toast.makeText(this, R.string.edit_and_add_tsz_hot_success, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("com.quatanor.tsz.action/ActionRefreshTszHotList"));
                    sendBroadcast(new Intent("com.quatanor.tsz.action/ActionRefreshHotHistoryList"));
                } else {
                    Toast.makeText(this, R.string.edit_tsz_hot_success, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("com.quatanor.tsz.action/ActionRefreshHotHistoryList"));
                }
                finish();
            }
            progress.dismiss();
        });
    }

    /**
     * This is the submit handler for all four add and save buttons. It parses the fields as
     * preview does, with empty meaning 0, and runs two limit checks before showing the progress
     * dialog. The view is passed through so addTszHotFromServer can tell which button started the
     * save.
     */
    final void addTszHot(View view) {
        double yunfei = 0.00;
        double price = 0.00;
        double proportion = 0.00;
        double amount = 0.00;

        try {
            yunfei = Double.parseDouble(yunfeiEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            price = Double.parseDouble(priceEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            proportion = Double.parseDouble(proportionEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            amount = Double.parseDouble(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        // In proportion mode, a proportion above 10 is rejected. For example, 12 is rejected and
        // 10 is accepted.
        if (proportionCheckBox.isChecked() && proportion > 10f) {
            Toast.makeText(this, R.string.add_tsz_hot_hint1, Toast.LENGTH_SHORT).show();
            return;
        }

        // A fixed amount above 10% of the price is rejected. With a price of 50, an amount of 6
        // gives 0.12 and is rejected, while 5 gives exactly 0.1 and passes. In proportion mode the
        // amount field was cleared, so this ratio is 0.
        if (amount / price > 0.1) {
            Toast.makeText(this, R.string.add_tsz_hot_hint222, Toast.LENGTH_SHORT).show();
            return;
        }

        progress.show();

        if (model == null) {
            model = new TszHotModel();
        }

        model.productContent = titleEditText.getText().toString();
        model.videoUrl = videoUrlEditText.getText().toString();
        model.productPics.clear();
        for (AddImageGridView.ImageModel model : addImageGridView.getDatas()) {
            this.model.productPics.add(model.getPath());
        }
        model.productAmount = price;
        if (baoyouCheckBox.isChecked()) {
            model.isFree = 0;
        } else {
            model.isFree = 1;
        }
        model.postageAmount = yunfei;

        if (isOpenPraiseRedCheckBox.isChecked()) {
            model.isPraiseRed = 1;
            if (proportionCheckBox.isChecked()) {
                model.praiseRedType = 0;
                model.praiseRedAmount = proportion;
            } else {
                model.praiseRedType = 1;
                model.praiseRedAmount = amount;
            }
        } else {
            model.isPraiseRed = 0;
            model.praiseRedType = 0;
            model.praiseRedAmount = 0.00;
        }

        // Picture paths that do not start with "http" are treated as local files and uploaded
        // together under the "files" form field. Paths that already start with "http" are sent as
        // they are.
        List<MultipartJSONObjectRequest.FileModel> files = new ArrayList<>();
        for (String pic : model.productPics) {
            if (!pic.startsWith("http")) {
                files.add(new MultipartJSONObjectRequest.FileModel("files", pic));
            }
        }
        if (files.size() != 0) {
            Map<String, String> params = new HashMap<>();
            // The upload request sends a fixed type parameter of 13.
            params.put("type", "13");
            addUploadRequest(Url.UPLOAD_MORE_FILE, params, files, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    JSONArray data = response.optJSONArray("data");
                    if (data != null) {
                        List<String> tempPic = new ArrayList<>();
                        for (String pic : model.productPics) {
                            if (pic.startsWith("http")) {
                                tempPic.add(pic);
                            }
                        }
                        for (int i = 0; i < data.length(); i++) {
                            tempPic.add(data.optJSONObject(i).optString("url", ""));
                        }
                        model.productPics.clear();
                        model.productPics.addAll(tempPic);
                        // The save runs only after a successful upload. If the upload fails or has
                        // no data array, only the dialog is dismissed and the form remains.
                        addTszHotFromServer(view);
                    } else {
                        progress.dismiss();
                    }
                } else {
                    progress.dismiss();
                }
            });
        } else {
            //直接保存
            addTszHotFromServer(view);
        }
    }

    /**
     * A non-zero productId always goes to the update path, even if the detail request failed. The
     * add buttons send status 0, and the save-edit buttons send status 1. A productId of 0 posts a
     * new listing, and on success it broadcasts both the hot list refresh and
     * ACTION_ADD_TSZ_HOT_SUCCESS.
     */
    private void addTszHotFromServer(View view) {
        if (productId != 0) {
            if (view.equals(addTszHotButton) || view.equals(addTszHotButtonMajia)) {
                saveEdit(0);
            } else {
                saveEdit(1);
            }
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("groupId", "" + groupId);
            params.put("productContent", "" + model.productContent);
            params.put("videoUrl", "" + model.videoUrl);
            params.put("productAmount", "" + model.productAmount);
            params.put("isFree", "" + model.isFree);
            params.put("postageAmount", "" + model.postageAmount);
            params.put("isPraiseRed", "" + model.isPraiseRed);
            params.put("praiseRedType", "" + model.praiseRedType);
            params.put("praiseRedAmount", "" + model.praiseRedAmount);
            params.put("userId", "" + userId);

            StringBuilder sb = new StringBuilder();
            for (String pic : model.productPics) {
                sb.append(pic).append(",");
            }
            // This uses the same comma join and trailing-comma trim as saveEdit.
            params.put("productPic", sb.substring(0, sb.length() - 1));

            addRequest(Url.SAVE_EXPLOSION, params, 0, (response, requestCode) -> {
                if (response.optBoolean("success", false)) {
                    Toast.makeText(this, R.string.add_tsz_hot_success, Toast.LENGTH_SHORT).show();
                    sendBroadcast(new Intent("com.quatanor.tsz.action/ActionRefreshTszHotList"));
                    sendBroadcast(new Intent(ACTION_ADD_TSZ_HOT_SUCCESS));
                    finish();
                }
                progress.dismiss();
            });
        }
    }

    /**
     * The proportion is entered as a percentage and divided by 100. For example, a price of 200
     * and a proportion of 5 gives 0.05, shown as an amount of 10. An empty or unparseable
     * proportion shows a zero amount.
     */
    private void calcAmount() {
        double price = 0.00;
        double proportion = 0.00;

        try {
            price = Double.parseDouble(priceEditText.getText().toString());
        } catch (Exception e) {
        }
        try {
            proportion = Double.parseDouble(proportionEditText.getText().toString()) / 100f;
        } catch (Exception e) {
        }

        if (proportion == 0.00) {
            amountOfProportionView.setText(getString(R.string.amount_of_proportion, TextFormat.formatMoney(0.00)));
        } else {
            // The amount is formatted as money, the same way as the zero amount above.
            amountOfProportionView.setText(getString(R.string.amount_of_proportion, TextFormat.formatMoney(price * proportion)));
        }
    }

    /**
     * The checks run in order: title, images, price, then yunfei. The first failure disables both
     * preview and submit. When the praise red box is checked and both proportion and amount are 0,
     * only submit is disabled, so a preview is still possible. Only the preview buttons change
     * colour; the others change only their enabled state.
     */
    final void enableOrDisableActionButton() {
        boolean enablePreviewButton = true;
        boolean enableSaveAndAddButton = true;

        double yunfei = 0.00;
        double price = 0.00;
        double proportion = 0.00;
        double amount = 0.00;

        try {
            yunfei = Double.parseDouble(yunfeiEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            price = Double.parseDouble(priceEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            proportion = Double.parseDouble(proportionEditText.getText().toString());
        } catch (Exception e) {
        }

        try {
            amount = Double.parseDouble(amountEditText.getText().toString());
        } catch (Exception e) {
        }

        if ("".equals(titleEditText.getText().toString())) {
            enablePreviewButton = false;
            enableSaveAndAddButton = false;
        } else if (addImageGridView.getDatas().size() == 0) {
            enablePreviewButton = false;
            enableSaveAndAddButton = false;
        } else if (price == 0.00) {
            enablePreviewButton = false;
            enableSaveAndAddButton = false;
        } else if (yunfeiCheckBox.isChecked() && yunfei == 0.00) {
            enablePreviewButton = false;
            enableSaveAndAddButton = false;
        } else if (isOpenPraiseRedCheckBox.isChecked()) {
            if (proportion == 0.00 && amount == 0.00) {
                enableSaveAndAddButton = false;
            }
        }

        previewButton.setEnabled(enablePreviewButton);
        preViewButtonMajia.setEnabled(enablePreviewButton);
        if (enablePreviewButton) {
            previewButton.setTextColor(ContextCompat.getColor(this, R.color.color_main));
            preViewButtonMajia.setTextColor(ContextCompat.getColor(this, R.color.color_main));
        } else {
            previewButton.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
            preViewButtonMajia.setTextColor(ContextCompat.getColor(this, R.color.color_light_grey));
        }

        saveEditButton.setEnabled(enableSaveAndAddButton);
        saveEditButtonMajia.setEnabled(enableSaveAndAddButton);
        addTszHotButton.setEnabled(enableSaveAndAddButton);
        addTszHotButtonMajia.setEnabled(enableSaveAndAddButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded so the image grid can receive images returned by the picker it
        // launched. Its data-changed listener then reruns the button check.
        addImageGridView.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        productId = intent.getIntExtra(PARAM_PRODUCT_ID_INTEGER, 0);
        userId = intent.getLongExtra(PARAM_USER_ID_LONG, 0);

        return groupId != 0 && userId != 0;
    }
}
