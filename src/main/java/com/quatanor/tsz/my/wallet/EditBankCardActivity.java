/*
 * Edits an existing bank card. The card from the intent fills the bank label, a space-grouped
 * number, the holder name and the default-card image, and a detail request is sent while the views
 * are built. Tapping the bank row fetches the bank list and shows it in a full-screen popup;
 * closing the popup, like any edit to number or name, re-decides whether confirm is enabled.
 * Confirm strips spaces, accepts 16 or 19 digits and passes the values to AddCardSureActivity, and
 * this screen finishes when that one answers with BANKCARD_RESPONSE. A watcher regroups the number
 * into blocks of four while typing.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.BankCardMode;
import com.quatanor.tsz.model.SelectBankCardModel;
import com.quatanor.tsz.view.TszProgressPopupWindow;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 编辑银行卡
 */
public class EditBankCardActivity extends BaseActivity implements View.OnClickListener {


    // 参数定义
    public static final String PARAM_CARD_NAME_STRING = "card_name";
    /**
     * Extra keys for the intent to AddCardSureActivity; the _STRING and _INT suffixes give the
     * value type stored under each key.
     */
    public static final String PARAM_CARD_NUMBER_STRING = "card_number";
    public static final String PARAM_NAME_STRING = "name";
    public static final String PARAM_ISDEFAULT_INT = "isdefault";
    public static final String PARAM_CARD_ID_INT = "id";
    public static final String PARAM_BankId_INT = "bankId";


    // 请求码定义
    private final int BANKCARDLIST = 1;
    /**
     * Along with BANKCARDLIST, tags the two server requests for onResponse, which handles only
     * BANKCARDLIST itself.
     */
    private final int BACKCARD_DETAIL = 2;
    /**
     * Used as the request code for AddCardSureActivity and also as the result code on which
     * onActivityResult finishes this screen.
     */
    public static final int BANKCARD_RESPONSE = 3;
    public static final int EDITBANKCARDLIST = 4;


    /**
     * Bank rows from the latest list response; cleared and refilled each time, then wrapped in a
     * new adapter.
     */
    private ArrayList<SelectBankCardModel> list;
    /**
     * Static, so it is shared across instances, and initView replaces it with a fresh model; at
     * confirm a non-zero id here is sent in place of mode.bankId.
     */
    public static SelectBankCardModel data;

    /**
     * Card being edited, read from the "bankcard_edit" extra. Its title, cardNum, name and
     * isDefault seed the form, and its id and bankId go out on confirm.
     */
    private BankCardMode mode;

    private AddBankCardAdapter adapter;
    private ListView cardChooseList;

    private RelativeLayout bankCardChoose;
    private EditText addBankCardNumber;
    private ImageView addBankCardSwitch;
    private TextView addBankCardSure;
    private EditText addBankCardName;

    /**
     * Switch state: true shows card02, false card01; sent as 1 or 0 under PARAM_ISDEFAULT_INT.
     */
    private boolean isDefault;
    private TszProgressPopupWindow progressPopupWindow;


    /**
     * Static like selectPopuWindow; onDestroy nulls both only while this label still belongs to
     * the instance being destroyed.
     */
    public static TextView addCardBank;
    private TextView addBankcardSure;

    public static PopupWindow selectPopuWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbankcard);
        setTitle(R.string.edit_bankcard);
        initData();
        // initView must come after checkIntent has set mode and before setListen. It fills the
        // number and name before the watchers exist, so that starting text is not reformatted.
        initView();
        setListen();
    }

    private void initData() {
        list = new ArrayList<>();
    }

    private void setListen() {
        // 绑定银行卡默认样式按钮点击事件
        addBankCardSwitch.setOnClickListener(v -> {
            // 一键切换样式
            if (mode.isDefault == 1) {
                // A card that arrived as default only gets this message. Only a non-default card
                // toggles between card01 (off) and card02 (on).
                Toast.makeText(this, getString(R.string.edit_bank_card), Toast.LENGTH_SHORT).show();
            } else {
                if (isDefault) {
                    isDefault = false;
                    addBankCardSwitch.setImageResource(R.mipmap.card01);
                } else {
                    isDefault = true;
                    addBankCardSwitch.setImageResource(R.mipmap.card02);
                }
            }
        });

        // 银行卡姓名输入变化监听
        addBankCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each name edit re-checks whether confirm may be enabled.
                setAddBankCardSure();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        addBankCardNumber.addTextChangedListener(new TextWatcher() {
            // State shared by the three callbacks of one edit: the lengths before and after, the
            // isChanged flag, the cursor target, the new text in buffer and the space count of the
            // old text.
            int beforeTextLength = 0;//删除前总长度
            int onTextLength = 0;//添加后总长度
            boolean isChanged = false;//状态改变判断
            int location = 0;//当前光标的位置
            private char[] tempChar;
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;


            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                setAddBankCardSure();
                onTextLength = s.length();
                // beforeTextChanged emptied buffer, so after this it holds exactly the new text.
                buffer.append(s.toString());
                // Only a length change to more than three characters is reformatted. When
                // isChanged is already true, the call comes from the setText in afterTextChanged,
                // so the flag is cleared and the nested pass does nothing.
                if (onTextLength == beforeTextLength || onTextLength <= 3
                        || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                beforeTextLength = s.length();
                // Empties buffer for the new text and counts the spaces in the old text.
                // afterTextChanged compares that count with the spaces it inserts to shift the
                // cursor.
                if (buffer.length() > 0) {
                    buffer.delete(0, buffer.length());
                }
                konggeNumberB = 0;
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == ' ') {
                        konggeNumberB++;
                    }
                }
            }


            @Override
            public void afterTextChanged(Editable s) {
                if (isChanged) {
                    location = addBankCardNumber.getSelectionEnd();
                    int index = 0;
                    // Removes every space; index advances only when nothing was deleted, so
                    // adjacent spaces all go.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ') {
                            buffer.deleteCharAt(index);
                        } else {
                            index++;
                        }
                    }

                    // Inserts a space before digits 5, 9, 13 and 17. Each insertion is skipped
                    // over, so positions 4, 9, 14 and 19 refer to the spaced text. Example:
                    // "123456789" becomes "1234 5678 9"; digits after the 16th stay in one block.
                    index = 0;
                    int konggeNumberC = 0;
                    while (index < buffer.length()) {
                        if ((index == 4 || index == 9 || index == 14 || index == 19)) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // New spaces push the cursor forward so it stays after the typed digit.
                    // Example: typing 5 after "1234" leaves the cursor at 5; one space is added,
                    // so it moves to 6, the end of "1234 5".
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    // Keeps the cursor inside the new text. Example: deleting "5" from "1234 5"
                    // leaves "1234 " with the cursor at 5; stripping gives "1234", so the cursor
                    // is clamped to 4.
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // This setText re-enters the watcher. The isChanged check in onTextChanged
                    // stops the nested pass, and the flag is reset once it returns.
                    addBankCardNumber.setText(str);
                    Editable etable = addBankCardNumber.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }

            }
        });
    }

    public void initView() {
        // 银行卡选择器
        bankCardChoose = (RelativeLayout) findViewById(R.id.bankcard_choose);
        bankCardChoose.setOnClickListener(this);

        addCardBank = (TextView) findViewById(R.id.add_card_bank);
        addCardBank.setText(mode.title);

        // 设置银行卡号码
        addBankCardNumber = (EditText) findViewById(R.id.add_bankcard_number);

        // Gives the same blocks of four that the watcher builds, so the starting number looks like
        // typed input.
        String cardNum = cutCodeNum(mode.cardNum, 4, true);

        addBankCardNumber.setText(cardNum);
        // Cursor starts at the end of the number.
        addBankCardNumber.setSelection(cardNum.length());

        // 设置姓名
        addBankCardName = (EditText) findViewById(R.id.add_bankcard_name);
        addBankCardName.setText(mode.name);
        // 设置卡样式
        addBankCardSwitch = (ImageView) findViewById(R.id.add_bankcard_switch);
        if (mode.isDefault == 1) {
            isDefault = true;
            addBankCardSwitch.setImageResource(R.mipmap.card02);
        } else {
            isDefault = false;
            addBankCardSwitch.setImageResource(R.mipmap.card01);

        }


        // 确认按钮
        addBankcardSure = (TextView) findViewById(R.id.add_bankcard_sure);

        // Enabled without the setAddBankCardSure check; the first edit or popup dismissal
        // re-evaluates it.
        addBankcardSure.setEnabled(true);

        addBankcardSure.setOnClickListener(this);

        // The popup must exist before a list response arrives, because onResponse shows it.
        initPopuwindow();

        progressPopupWindow = new TszProgressPopupWindow(this);
        // Replaces any model an earlier instance left in the static field.
        data = new SelectBankCardModel();
        // 请求网络，获取银行卡信息
        getDataFromServer(BACKCARD_DETAIL);
    }


    private void initPopuwindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.diaog_select_bankcard, null);
        selectPopuWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        selectPopuWindow.setClippingEnabled(false);
        selectPopuWindow.setAnimationStyle(R.style.lollipop_dialog_animation);
        cardChooseList = (ListView) contentView.findViewById(R.id.card_choose_list);
        // Runs only for presses that no child of the content consumes, such as taps outside the
        // list. Those dismiss the popup, and returning false leaves the event unconsumed.
        contentView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    selectPopuWindow.dismiss();
                    break;
            }
            return false;
        });

        // The bank label may have changed while the popup was open, so closing it re-checks
        // confirm.
        selectPopuWindow.setOnDismissListener(() -> setAddBankCardSure());

    }


    private void getDataFromServer(int type) {
        // Nothing is sent when logged out. The list request carries an empty map; the detail
        // request carries the user id and verify code.
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            switch (type) {
                case BANKCARDLIST:
                    addRequest(Url.BANKCARD_LIST, map, BANKCARDLIST);
                    break;
                case BACKCARD_DETAIL:
                    map.put("userId", TszApplication.getInstance().getLoginModel().id);
                    map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");
                    addRequest(Url.BACK_CARD, map, BACKCARD_DETAIL);
                    break;
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Accepts every intent, but initView dereferences mode, so the extra must be present.
        mode = ((BankCardMode) (intent.getSerializableExtra("bankcard_edit")));
        return true;
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // Only the bank-list response is handled here; the detail response goes only to super. On
        // failure the progress window closes and no popup appears.
        switch (requestCode) {
            case BANKCARDLIST:
                boolean success = response.optBoolean("success");
                progressPopupWindow.dismiss();
                if (success) {
                    JSONObject object = response.optJSONObject("data");
                    if (object != null) {
                        JSONArray dataList = object.optJSONArray("dataList");
                        if (dataList != null) {
                            list.clear();
                            for (int i = 0; i < dataList.length(); i++) {
                                // The list is cleared first, so each tap on the chooser shows the
                                // server rows once.
                                list.add(new SelectBankCardModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    adapter = new AddBankCardAdapter(this, list, EDITBANKCARDLIST);
                    cardChooseList.setAdapter(adapter);
                    // The new TextView is only an anchor for showAsDropDown; with MATCH_PARENT size
                    // the popup still fills the screen. (A post on the unattached list would never run.)
                    selectPopuWindow.showAsDropDown(new TextView(this));
                }
                break;

        }
        super.onResponse(response, requestCode);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bankcard_choose:
                // The progress window is closed in onResponse when the list answer arrives.
                progressPopupWindow.show(R.string.loading_data);
                getDataFromServer(BANKCARDLIST);
                break;
            case R.id.add_bankcard_sure:
                String cardNumber = addBankCardNumber.getText().toString().replace(" ", "");


                // Writing the bare digits back fires the number watcher, which regroups them
                // because the length changed: 19 characters with 3 spaces become 16 and are spaced
                // again.
                addBankCardNumber.setText(cardNumber);
                // Only 16 or 19 digits pass; any other count shows the length toast and stays on
                // this screen.
                if (cardNumber.length() != 16 && cardNumber.length() != 19) {
                    Toast.makeText(this, getString(R.string.card_length), Toast.LENGTH_SHORT).show();
                } else {

                    Intent intent = new Intent(this, AddCardSureActivity.class);
                    intent.putExtra(PARAM_NAME_STRING, addBankCardName.getText().toString());
                    if (isDefault) {
                        intent.putExtra(PARAM_ISDEFAULT_INT, 1);
                    } else {
                        intent.putExtra(PARAM_ISDEFAULT_INT, 0);
                    }
                    intent.putExtra(PARAM_CARD_NUMBER_STRING, cardNumber);
                    intent.putExtra(PARAM_CARD_NAME_STRING, addCardBank.getText().toString().trim());
                    // The extras are crossed over: the "id" key carries the bank (the one picked
                    // in the popup, else mode.bankId), and the "bankId" key carries mode.id. Both
                    // keys are read by AddCardSureActivity.
                    intent.putExtra(PARAM_CARD_ID_INT, data.id != 0 ? data.id : mode.bankId);
                    intent.putExtra(PARAM_BankId_INT, mode.id);
                    // When AddCardSureActivity answers with BANKCARD_RESPONSE, onActivityResult
                    // closes this screen too.
                    startActivityForResult(intent, BANKCARD_RESPONSE);
                }
                break;
        }

    }


    /**
     * Enabled only when the number has any character, the trimmed name is non-empty and a bank
     * label is shown. A name made only of spaces keeps confirm disabled.
     */
    private void setAddBankCardSure() {
        if (addBankCardNumber.getText().toString().length() > 0 && addBankCardName.getText().toString().trim().length() > 0
                && !addCardBank.getText().toString().isEmpty()) {
            addBankcardSure.setEnabled(true);
        } else {
            addBankcardSure.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


    }

    @Override
    protected void onDestroy() {
        // The statics may already belong to a newer instance. The context check skips cleanup in
        // that case, so the later screen keeps its popup and label.
        if (addCardBank != null && addCardBank.getContext() == this) {
            if (selectPopuWindow != null) {
                selectPopuWindow.dismiss();
            }
            addCardBank = null;
            selectPopuWindow = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches on resultCode, not requestCode, so any child activity returning 3 finishes this
        // screen.
        switch (resultCode) {
            case BANKCARD_RESPONSE:
                finish();
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     *  隐藏选择银行卡POPwindow
     */
    @Override
    protected void onBackButtonClicked(View view) {
        // When no popup is showing, back finishes the screen.
        if (selectPopuWindow.isShowing()) {
            selectPopuWindow.dismiss();
        } else {
            finish();
        }
    }


    /**第1个参数为转换字符串，如果type为false，这代表直接为银行卡号码
     * 第2个参数为间隔数，即第一块到第二块等
     *布尔值为是否加分割符，比如空格
     */
    public static String cutCodeNum(String code, int num, boolean type) {

        // Appends a block each time a multiple of num is reached, then any shorter remainder at
        // the end. Example with num 4: "1234567890" gives "1234 5678 90", and 16 digits end with a
        // block cut from length - num with no trailing space. An empty code gives "", and type
        // false returns the code unchanged.
        StringBuilder builder = new StringBuilder();
        if (type) {
            int length = code.length();
            for (int i = 0; i < length; i++) {
                if ((i + 1) % num == 0) {
                    if (i + 1 <= num) {
                        builder.append(code.substring(0, i + 1)).append(" ");
                    } else {
                        if (i + 1 == length) {
                            builder.append(code.substring(length - num, length));
                        } else {
                            builder.append(code.substring(i + 1 - num, i + 1)).append(" ");
                        }
                    }
                } else {
                    if (i + 1 == length) {
                        if (length % num != 0) {
                            builder.append(code.substring(length - length % num, length));
                        }
                    }

                }
            }
        } else {
            builder.append(code);
        }

        return builder.toString();
    }



}
