/*
 * Collects a new bank card's holder name, card number, issuing bank and default flag, then hands
 * them to AddCardSureActivity for confirmation. On start it fetches the user's existing cards to
 * decide the default switch. Tapping the bank row fetches the bank list and shows it in a
 * full-screen popup, whose adapter writes the choice back through the static fields data,
 * addCardBank and selectPopuWindow. The text watchers and the popup's dismiss listener call
 * setAddBankCardSure, which enables the confirm button only when all three inputs are filled. A
 * success result from the confirmation screen closes this screen with result 8.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddBankCardActivity extends BaseActivity implements View.OnClickListener {

    private EditText addBankCardName;
    private EditText addBankCardNumber;
    private ImageView addBankCardSwitch;
    private TextView addBankcardSure;

    /**
     * Extra keys shared with AddCardSureActivity, which reads the same literal strings;
     * PARAM_ISDEFAULT_INT carries 1 or 0 rather than a boolean.
     */
    public static final String PARAM_NAME_STRING = "name";
    public static final String PARAM_CARD_NUMBER_STRING = "card_number";
    public static final String PARAM_CARD_ID_INT = "id";
    public static final String PARAM_CARD_NAME_STRING = "card_name";
    public static final String PARAM_ISDEFAULT_INT = "isdefault";

    /**
     * Used as the request code when starting the confirmation screen and also compared with the
     * result code in onActivityResult; AddCardSureActivity returns 3 on success.
     */
    public static final int BANKCARD_RESPONSE = 3;
    private ListView cardChooseList;
    /**
     * True means the card will be set as default; the switch image mirrors it, card02 for on and
     * card01 for off.
     */
    private boolean isDefault;

    private TszProgressPopupWindow progress;
    private ArrayList<SelectBankCardModel> list;
    /**
     * Request codes that getDataFromServer sends and onResponse switches on.
     */
    private final int BANKCARDLIST = 1;
    private final int BACKCARD_DETAIL = 2;
    /**
     * Static so AddBankCardAdapter can write the chosen bank into this screen; onDestroy clears
     * them only while they still belong to this instance.
     */
    public static TextView addCardBank;
    public static PopupWindow selectPopuWindow;
    /**
     * The user's existing cards, appended to by both card fetches; its size decides whether the
     * default switch may be toggled.
     */
    private ArrayList<BankCardMode> bankCardList;
    /**
     * Bank chosen in the popup, set by AddBankCardAdapter; its bankName and id go into the
     * confirmation intent.
     */
    public static SelectBankCardModel data;
    public static final int ADDBANKLIST_TYPE = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addbankcard);
        setTitle(R.string.add_bank_card);
        initData();
        initView();
        setListen();
    }

    private void initData() {
        list = new ArrayList<>();
    }

    private void setListen() {
        //设置是否默认按钮
        addBankCardSwitch.setOnClickListener(v -> {
            if (bankCardList.size() == 0) {
                Map<String, String> map = new HashMap<>();
                map.put("userId", TszApplication.getInstance().getLoginModel().id);
                map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");

                // The inline callback parses the response as BACKCARD_DETAIL does, then toggles
                // the switch only if cards were found.
                addRequest(Url.BACK_CARD, map, 4, (response, requestCode) -> {
                    boolean success = response.optBoolean("success");
                    if (success) {
                        JSONObject responseData = response.optJSONObject("data");
                        if (responseData != null) {
                            JSONArray array = responseData.optJSONArray("dataList");
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    BankCardMode mode = new BankCardMode(array.optJSONObject(i));
                                    bankCardList.add(mode);
                                }
                                if (bankCardList.size() == 0) {
                                    Toast.makeText(this, getString(R.string.frist_card_selected), Toast.LENGTH_SHORT).show();
                                } else {
                                    if (isDefault) {
                                        isDefault = false;
                                        addBankCardSwitch.setImageResource(R.mipmap.card01);
                                    } else {
                                        isDefault = true;
                                        addBankCardSwitch.setImageResource(R.mipmap.card02);
                                    }
                                }
                            }
                        }
                    }
                });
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

        addBankCardName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Re-evaluates the confirm button on every edit of the name.
                setAddBankCardSure();//检测输入框是不是空的
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Groups the card number into fours separated by spaces as the user types. For example,
        // typing a fifth digit into "1234" puts "12345" in the buffer; afterTextChanged strips
        // spaces, inserts one at index 4 to get "1234 5", counts one space against zero before,
        // and moves the cursor from 5 to 6.
        addBankCardNumber.addTextChangedListener(new TextWatcher() {
            int beforeTextLength = 0;// 改变前的字符串长度
            int onTextLength = 0;
            boolean isChanged = false;// 记录改变状态

            int location = 0;// 记录光标的位置
            private char[] tempChar;// 临时输入框中的数值，对没有格式的字符串进行操作的辅助字符串
            private StringBuffer buffer = new StringBuffer();
            int konggeNumberB = 0;// 改变前的空格数目

            // 改变后
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setAddBankCardSure();

                // The buffer receives the new text. No formatting runs when the length is
                // unchanged or at most 3. The isChanged check makes the nested call caused by
                // setText below clear the flag and return, so the text is not formatted twice.
                onTextLength = s.length();
                buffer.append(s.toString());
                if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                    isChanged = false;
                    return;
                }
                isChanged = true;
            }

            // 改变前
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Records the old length and space count; the space count is compared with the new
                // one later to shift the cursor.
                beforeTextLength = s.length();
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
                    // Cursor position after the user's edit, taken before formatting.
                    location = addBankCardNumber.getSelectionEnd();
                    int index = 0;
                    // Removes every space so the groups are rebuilt from plain digits; index
                    // advances only when nothing was deleted, so adjacent spaces are all removed.
                    while (index < buffer.length()) {
                        if (buffer.charAt(index) == ' ')
                            buffer.deleteCharAt(index);
                        else
                            index++;
                    }

                    index = 0;
                    int konggeNumberC = 0;
                    // Indices 4, 9, 14 and 19 are checked while the buffer grows, so each space
                    // lands after four digits plus the spaces already inserted: "1234567890"
                    // becomes "1234 5678 90".
                    while (index < buffer.length()) {
                        if (index == 4 || index == 9 || index == 14 || index == 19) {
                            buffer.insert(index, ' ');
                            konggeNumberC++;
                        }
                        index++;
                    }

                    // Only a rise in the space count moves the cursor forward. After a deletion it
                    // stays where the edit put it, and the clamp below keeps it inside the new
                    // text.
                    if (konggeNumberC > konggeNumberB) {
                        location += (konggeNumberC - konggeNumberB);
                    }

                    tempChar = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), tempChar, 0);
                    String str = buffer.toString();
                    if (location > str.length()) {
                        location = str.length();
                    } else if (location < 0) {
                        location = 0;
                    }

                    // setText re-enters this watcher; isChanged is still true at this point, which
                    // is what makes the nested onTextChanged return early.
                    addBankCardNumber.setText(str);
                    Editable etable = addBankCardNumber.getText();
                    Selection.setSelection(etable, location);
                    isChanged = false;
                }
            }
        });
        // Runs once, while the listeners are attached, against the field's length at that moment,
        // not on each edit.
        if (addBankCardNumber.length() > 23) {
            Toast.makeText(this, getString(R.string.card_limit), Toast.LENGTH_SHORT).show();
        }
    }

    public void initView() {
        // Created before any request, since both card fetches append to it.
        bankCardList = new ArrayList<>();
        RelativeLayout bankCardChoose = (RelativeLayout) findViewById(R.id.bankcard_choose);
        bankCardChoose.setOnClickListener(this);
        addCardBank = (TextView) findViewById(R.id.add_card_bank);
        addBankCardNumber = (EditText) findViewById(R.id.add_bankcard_number);
        addBankCardName = (EditText) findViewById(R.id.add_bankcard_name);
        addBankCardSwitch = (ImageView) findViewById(R.id.add_bankcard_switch);
        addBankcardSure = (TextView) findViewById(R.id.add_bankcard_sure);
        addBankcardSure.setOnClickListener(this);

        // The popup must exist before the bank list can be shown. The card fetch starts at once,
        // while progress is created afterwards because only the bank-list request uses it.
        initPopuwindow();
        getDataFromServer(BACKCARD_DETAIL);
        progress = new TszProgressPopupWindow(this);

        // Initial image comes from the isdefault extra read in checkIntent; the BACKCARD_DETAIL
        // response later overwrites both the flag and the image.
        if (isDefault) {//是否是默认设置按钮的开关
            addBankCardSwitch.setImageResource(R.mipmap.card02);
        } else {
            addBankCardSwitch.setImageResource(R.mipmap.card01);
            addBankCardSwitch.setEnabled(true);
        }
    }

    private void initPopuwindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.diaog_select_bankcard, null);
        // The popup covers the screen. A touch anywhere on it closes it, and closing re-checks the
        // confirm button.
        selectPopuWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        selectPopuWindow.setClippingEnabled(false);
        selectPopuWindow.setAnimationStyle(R.style.lollipop_dialog_animation);
        cardChooseList = (ListView) contentView.findViewById(R.id.card_choose_list);
        // Returns false so the touch is not consumed after the popup is dismissed.
        contentView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    selectPopuWindow.dismiss();
                    break;
            }
            return false;
        });
        selectPopuWindow.setOnDismissListener(() -> setAddBankCardSure());
    }

    /**
     * Sends nothing unless the user is logged in. The bank-list request carries no parameters and
     * shows the progress popup, which onResponse dismisses; the card request identifies the user
     * by id and verifyCode.
     */
    private void getDataFromServer(int type) {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            switch (type) {
                case BANKCARDLIST:
                    progress.show(getString(R.string.loading_data));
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
    public void onResponse(JSONObject response, int requestCode) {
        switch (requestCode) {
            // Replaces the bank list, builds a new adapter tagged ADDBANKLIST_TYPE so its row taps
            // write back to this screen, and shows the popup. On failure only the progress is
            // dismissed and no popup appears.
            case BANKCARDLIST:
                progress.dismiss();
                boolean success = response.optBoolean("success");
                if (success) {
                    JSONObject object = response.optJSONObject("data");
                    if (object != null) {
                        JSONArray dataList = object.optJSONArray("dataList");
                        if (dataList != null) {
                            list.clear();
                            for (int i = 0; i < dataList.length(); i++) {
                                list.add(new SelectBankCardModel(dataList.optJSONObject(i)));
                            }
                        }
                    }
                    AddBankCardAdapter adapter = new AddBankCardAdapter(this, list,ADDBANKLIST_TYPE);
                    cardChooseList.setAdapter(adapter);
                    // The window's decor view is used only as an anchor for showing the
                    // popup.
                    selectPopuWindow.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
                }
                break;
            // A user with no cards must make this one default, so the flag is forced true;
            // otherwise it starts false and the switch can toggle it.
            case BACKCARD_DETAIL:
                boolean isSuccess = response.optBoolean("success");
                if (isSuccess) {
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray array = data.optJSONArray("dataList");
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                BankCardMode mode = new BankCardMode(array.optJSONObject(i));
                                bankCardList.add(mode);
                            }
                            if (bankCardList.size() == 0) {
                                isDefault = true;
                                addBankCardSwitch.setImageResource(R.mipmap.card02);
                            } else {
                                isDefault = false;
                                addBankCardSwitch.setImageResource(R.mipmap.card01);
                                addBankCardSwitch.setEnabled(true);
                            }
                        }
                    }
                }
                break;

        }
        // Reached after this screen's own handling for every request code.
        super.onResponse(response, requestCode);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // The caller's isdefault extra sets the starting flag; the card fetch may override it.
        isDefault = intent.getBooleanExtra("isdefault", false);
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bankcard_choose:
                //银行卡选择
                getDataFromServer(BANKCARDLIST);
                break;
            case R.id.add_bankcard_sure:
                //确定按钮
                String cardNumber = addBankCardNumber.getText().toString().replace(" ", "");
                addBankCardNumber.setText(cardNumber);
                if (cardNumber.length() == 16 || cardNumber.length() == 19) {
                    Intent intent = new Intent(this, AddCardSureActivity.class);
                    intent.putExtra(PARAM_NAME_STRING, addBankCardName.getText().toString().trim());
                    if (isDefault) {
                        intent.putExtra(PARAM_ISDEFAULT_INT, 1);
                    } else {
                        intent.putExtra(PARAM_ISDEFAULT_INT, 0);
                    }
                    intent.putExtra(PARAM_CARD_NUMBER_STRING, cardNumber);
                    // data holds the bank picked in the popup.
                    intent.putExtra(PARAM_CARD_NAME_STRING, data.bankName);
                    intent.putExtra(PARAM_CARD_ID_INT, data.id);
                    // bankId is put as a String, while AddCardSureActivity reads it with
                    // getIntExtra; a String value yields that call's default 0, which selects the
                    // add path there.
                    intent.putExtra("bankId", "");
                    startActivityForResult(intent, BANKCARD_RESPONSE);
                } else {
                    Toast.makeText(this, getString(R.string.bank_card_limit), Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    /**
     * 改变按钮样式
     */
    public void setAddBankCardSure() {
        // Enabled only when the number has any characters, the trimmed name is non-empty and a
        // bank name is shown; spaces count toward the number here, and the 16/19-digit check in
        // onClick still applies afterwards.
        if (addBankCardNumber.getText().toString().length() > 0 && addBankCardName.getText().toString().trim().length() > 0 && !addCardBank.getText().toString().isEmpty()) {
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
        // The static fields may already point to a newer instance's views. Clearing them only when
        // they belong to this activity leaves that instance's state intact and releases this one's
        // views.
        if (selectPopuWindow != null && selectPopuWindow.getContentView().getContext() == this) {
            selectPopuWindow.dismiss();
            selectPopuWindow = null;
        }
        if (addCardBank != null && addCardBank.getContext() == this) {
            addCardBank = null;
        }
        super.onDestroy();
    }

    /**
     * 绑定成功跳转回去页面关闭
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches on the result code: AddCardSureActivity sets 3 after a successful save, and this
        // screen then returns 8 to its own caller and closes. Any other result leaves it open.
        switch (resultCode) {
            case BANKCARD_RESPONSE:
                setResult(8);
                finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onBackButtonClicked(View view) {
        // Back first closes an open bank popup; the next press leaves the screen.
        if (selectPopuWindow.isShowing()) {
            selectPopuWindow.dismiss();
        } else {
            finish();
        }
    }
}
