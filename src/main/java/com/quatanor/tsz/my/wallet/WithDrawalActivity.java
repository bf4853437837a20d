/*
 * Runs a withdrawal screen: on creation it asks the server for the bank card list, whether a
 * security password is set, and the account balance, and each reply fills its part of the screen
 * in onResponse. Every edit to the amount, password or code field re-runs withDrawalButtonEnable,
 * which enables the submit button only when balance, card, amount, a six-character password and a
 * four-character code all qualify. Requesting an SMS code starts a background countdown thread
 * that posts ticks to handler. An SMS receiver is registered only after the permission screen
 * reports a grant, and it fills the code field. Cards picked, added or deleted in other screens
 * come back through onActivityResult, which either reloads the list or redraws the chosen card.
 */
package com.quatanor.tsz.my.wallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.permission.PermissionsActivity;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.TszLocalDataPrivider;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.login.LoginActivity;
import com.quatanor.tsz.model.BankCardMode;
import com.quatanor.tsz.model.GeneralContentModel;
import com.quatanor.tsz.my.settings.PaymentAndWithdrawalPwdActivity;
import com.quatanor.tsz.util.MediaUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener and text watcher, so one onClick switch on view id and one
 * onTextChanged hook serve every view wired up in initView.
 */
public class WithDrawalActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    public static final String WITH_DRAW_MONEY_INTEGER = "withDrawMoney";
    /**
     * Intent extra key read in checkIntent into isGroupAccountWithDrawFlag; it defaults to false
     * when the extra is absent.
     */
    public static final String IS_GROUP_ACCOUNT_WITH_DRAW_FLAG = "isGroupAccountWithDrawFlag";

    /**
     * Request tag passed to addRequest and handed back as the what argument of onResponse, which
     * switches on it; the tags up to WITHDRAWAL must all stay distinct.
     */
    private static final int GET_ACCOUT = 1;

    private static final int BACKCARD_DETAIL = 2;
    private static final int CHECKHASSETSECURITYPWD = 3;
    private static final int GET_VERICODE = 4;
    private static final int WITHDRAWAL = 5;

    /**
     * REQUEST, DELETE_REQUEST and ADD_REQUEST are matched in onActivityResult as result codes
     * coming back from the card screens; ADD_REQUEST is also the request code used to open the
     * add-card screen.
     */
    public static final int REQUEST = 6;

    public static final int DELETE_REQUEST = 7;

    public static final int ADD_REQUEST = 8;

    /**
     * Request code for the password screen, handled by the request-code switch in onActivityResult
     * rather than the result-code one.
     */
    private static final int WITHDRAWALPASSWORD = 9;
    private static final int PERMISSION_REQUEST_CODE = 17;
    /**
     * Last userResidue from the GET_ACCOUT reply; it stays 0 until that reply arrives, and it is
     * tested for zero in withDrawalButtonEnable and compared with the typed amount in onClick.
     */
    private double balance;
    /**
     * Card whose id is sent as bankcardId on withdrawal; it starts as an empty BankCardMode from
     * initView and is replaced whenever a card is matched or chosen.
     */
    private BankCardMode info;
    private ArrayList<BankCardMode> list;

    /**
     * Set when returning from the password screen so that the next CHECKHASSETSECURITYPWD reply
     * moves focus to the password field; cleared after every such reply.
     */
    private boolean isResultSetPwd;
    private boolean isGroupAccountWithDrawFlag = false;
    private TextView withDrawalButton;
    /**
     * Set in onDestroy; the countdown thread checks it on each tick and stops posting once it is
     * true.
     */
    private boolean isDestryed;
    private TextView infoView;
    /**
     * Written by UpdateDataTask on a worker thread and shown by updateSuccessHandler on the main
     * thread.
     */
    private String infoText;// 底部提示文字
    private Handler updateSuccessHandler;// 判断是否更新成功
    /**
     * Taken from a DELETE_REQUEST result; when true, the next card list reply selects the card
     * with isDefault 1 instead of trying to keep cardMode.
     */
    private boolean isSettingDefault;
    /**
     * Card currently shown and passed to the card list screen; its replacement comes back in
     * onActivityResult. Null means there is no selection to keep.
     */
    private BankCardMode cardMode;
    private RelativeLayout selectBankCard;
    /**
     * Reset at the start of each card list reply and set when cardMode is found in the new list,
     * which skips the fallback to the default card.
     */
    private boolean backIsRefresh;
    private TextView exprienceView;
    private int withDrawMoney = 0;
    /**
     * Main-thread handler for countdown messages: what 1 restores the get-code button and what 2
     * shows the remaining seconds.
     */
    private Handler handler;

    /** * 提现 */
    private EditText withDrawalAmount;
    /** * 默认银行卡名称 */
    private TextView withDrawalBankname;
    /** * 银行卡信息 */
    private TextView bankCardInfo;
    /** * 账户余额 */
    private TextView withDrawalBalance;
    /** * 密码 */
    private EditText withDrawalPassword;
    /** * 密码未设置 */
    private TextView withDrawalPasswordNot;
    /** * 验证码 */
    private EditText verifyCode;
    /** * 验证码下面的线 */
    private View getVerifyCodeLine;
    /**
     * Row holding the code field and get-code button; it is hidden when no security password is
     * set, and its height is copied to getVerifyCodeLine.
     */
    private RelativeLayout withdrawalGetCodeRl;
    /** * 获取验证码 */
    private TextView withDrawalGetCode;
    /** * 银行卡logo */
    private ImageView bankLogo;
    /**
     * Listens for data update broadcasts; it is registered in onCreate and always unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver;
    private IntentFilter smsFilter;
    /**
     * Created lazily in registerReceiver, so it stays null unless the SMS permission was granted.
     */
    private BroadcastReceiver smsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.immediatewithdrawal);
        setContentView(R.layout.activity_withdrawal);
        // initView must run first, because initData, the request replies and both handlers use the
        // views it looks up.
        initView();
        initData();
        receiver = new BroadcastReceiver() {

            @Override public void onReceive(Context context, Intent intent) {
                String tableName;
                int status;
                tableName = intent.getStringExtra("tableName");
                status = intent.getIntExtra("status", 0);
                // Only a general_content update with status 200 reloads the hint text; other
                // tables or statuses are ignored.
                if (!"general_content".equals(tableName)
                    || status != 200) {
                    return;
                }
                new UpdateDataTask().execute();
            }

        };
        registerReceiver(receiver, new IntentFilter("com.quatanor.tsz.aciton_updateDataStatus"));
        // Opens the permission screen 200 ms after creation to ask for RECEIVE_SMS; the answer
        // arrives in onActivityResult under PERMISSION_REQUEST_CODE.
        withDrawalBalance.postDelayed(new Runnable() {
            @Override public void run() {
                startActivityForResult(new Intent(WithDrawalActivity.this, PermissionsActivity.class)
                                           .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSIONS_STRING_ARRAY(),
                                               new String[]{"android.permission.RECEIVE_SMS"})
                                           .putExtra(PermissionsActivity.Companion.getPARAM_PERMISSION_NAME_STRING(),
                                               getString(R.string.read_sms)),
                    PERMISSION_REQUEST_CODE);

            }
        }, 200);
        // The three requests are queued together and their replies may arrive in any order; the
        // button state is rechecked after the card reply and on every text change.
        getDataFromServer(BACKCARD_DETAIL);
        getDataFromServer(CHECKHASSETSECURITYPWD);
        getDataFromServer(GET_ACCOUT);
        backIsRefresh = false;

    }

    /**
     * Creates updateSuccessHandler before starting UpdateDataTask, because the thread posts to
     * that handler as soon as it finishes.
     */
    private void initData() {
        infoText = "";
        // Built on the main thread so handleMessage runs there; the message itself is ignored and
        // infoText is read directly.
        updateSuccessHandler = new Handler(new Handler.Callback() {
            @Override public boolean handleMessage(Message msg) {
                infoView.setText(infoText);
                return true;
            }
        });
        new UpdateDataTask().execute();
    }

    /**
     * Builds the SMS filter and receiver only once, then registers the receiver; it is called only
     * after the permission grant.
     */
    private void registerReceiver() {
        if (smsFilter == null) {
            smsFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // A higher priority lets this receiver see the ordered SMS broadcast before
            // lower-priority receivers.
            smsFilter.setPriority(1000);
        }
        if (smsReceiver == null) {
            smsReceiver = new BroadcastReceiver() {
                @Override public void onReceive(Context context, Intent intent) {
                    Bundle bundle = intent.getExtras();// 通过getExtras方法获取短信内容
                    Object[] pdus;// pdu: Protocol Data Unit（协议数据单元）
                    SmsMessage msg;
                    String smsBody;
                    // 判断bundle是否为null
                    if (bundle != null) {
                        // 通过pdus可以获得接收到的所有短信消息
                        pdus = (Object[]) bundle.get("pdus");
                        // Treats each PDU as one message and stops at the first body that contains
                        // the security_code string.
                        for (Object obj : pdus) {
                            // 将得到的pdus数组的元素转换为byte类型
                            byte[] b = (byte[]) obj;
                            // 通过一个静态方法创建一个短信消息实体对象SmsMessage
                            msg = SmsMessage.createFromPdu(b);
                            // 通过调用getMessageBody()方法获得短信的内容
                            smsBody = msg.getMessageBody();
                            //判断短信内容中是否包含验证码字样，如果包含的话，则提取短信中的验证码
                            if (smsBody.indexOf(getString(R.string.security_code)) != -1
                                    && smsBody.length() >= 18 && smsBody.substring(14, 18).matches("\\d{4}")) {
                                // Takes the characters at indices 14 to 17 when they are four
                                // digits.
                                String code = smsBody.substring(14, 18);
                                // setText fires onTextChanged, so the button state is rechecked
                                // with the new code.
                                verifyCode.setText(code);
                                verifyCode.setSelection(code.length());
                                return;
                            }
                        }
                    }
                }
            };
        }
        registerReceiver(smsReceiver, smsFilter);
    }

    private void initView() {
        // Same lookup that UpdateDataTask performs; the result is discarded here.
        TszLocalDataPrivider.getInstance().getGeneralContent(1004);
        isDestryed = false;
        // Empty placeholder so that info.id can be read before any card list arrives.
        info = new BankCardMode();
        withDrawalBalance = findViewById(R.id.with_drawal_balance);
        infoView = findViewById(R.id.info);
        selectBankCard = findViewById(R.id.select_bank_card);
        selectBankCard.setOnClickListener(this);
        withDrawalBankname = findViewById(R.id.withdrawal_bankname);
        bankCardInfo = findViewById(R.id.bank_card_info);
        withDrawalAmount = findViewById(R.id.withdrawal_amount);
        // The amount, password and code fields share this watcher, so typing in any of them
        // re-runs withDrawalButtonEnable.
        withDrawalAmount.addTextChangedListener(this);
        withDrawalPassword = findViewById(R.id.withdrawal_password);
        withDrawalPassword.setOnClickListener(this);
        withDrawalPassword.addTextChangedListener(this);
        withDrawalPasswordNot = findViewById(R.id.withdrawal_password_not);
        withDrawalPasswordNot.setOnClickListener(this);
        verifyCode = findViewById(R.id.verify_code);
        verifyCode.addTextChangedListener(this);
        withDrawalGetCode = findViewById(R.id.withdrawal_get_code);
        withDrawalGetCode.setOnClickListener(this);
        withDrawalButton = findViewById(R.id.withdrawal_button);
        withDrawalButton.setOnClickListener(this);
        bankLogo = findViewById(R.id.bank_logo);
        withDrawalPasswordNot.setText(R.string.state_password);
        exprienceView = findViewById(R.id.exprience_money);
        getVerifyCodeLine = findViewById(R.id.get_verify_code_line);
        withdrawalGetCodeRl = findViewById(R.id.withdrawal_get_code_rl);
        // Deferred with post until after layout, because getHeight returns 0 before the row has
        // been measured.
        withdrawalGetCodeRl.post(new Runnable() {

            @Override
            public void run() {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getVerifyCodeLine
                                                     .getLayoutParams();
                lp.height = withdrawalGetCodeRl.getHeight();
                getVerifyCodeLine.setLayoutParams(lp);
            }
        });
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {

                switch (msg.what) {
                    case 1:
                        withDrawalGetCode
                            .setText(R.string.toobtain);
                        withDrawalGetCode.setEnabled(true);
                        break;
                    case 2:
                        // Integer division turns milliseconds into whole seconds; for example,
                        // 59000 shows 59.
                        withDrawalGetCode
                            .setText(String.format(
                                getString(R.string.seconds),
                                time / 1000));
                        break;

                    default:
                        break;
                }
                return true;
            }
        });

    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Opens the login screen when logged out but still returns true, so this screen keeps
        // running; getDataFromServer then sends nothing until a login happens.
        if (!TszApplication.getInstance().isLogin()) {
            // 跳转登录页面
            startActivity(new Intent(this, LoginActivity.class).putExtra(
                "isFromRelogin", true));
        }

        isGroupAccountWithDrawFlag = intent.getBooleanExtra(IS_GROUP_ACCOUNT_WITH_DRAW_FLAG, false);

        return true;
    }

    /**
     * Fills the form fields for one request tag and queues them with addRequest; it does nothing
     * when logged out, and an unknown tag sends nothing.
     */
    private void getDataFromServer(int what) {
        if (TszApplication.getInstance().isLogin()) {
            Map<String, String> map = new HashMap<String, String>();

            switch (what) {
                case GET_ACCOUT:
                    map.put("userId", TszApplication
                                                       .getInstance().getLoginModel().id);
                    addRequest(Url.USER_RESIDUE, map, GET_ACCOUT);
                    break;
                case BACKCARD_DETAIL:
                    map.put("userId", TszApplication
                                                       .getInstance().getLoginModel().id);
                    map.put("verifyCode", ""
                                                       + TszApplication.getInstance()
                                                                       .getLoginModel().verifyCode);
                    addRequest(Url.BACK_CARD, map, BACKCARD_DETAIL);
                    break;
                case CHECKHASSETSECURITYPWD:
                    map.put("userStatusId", TszApplication
                                                             .getInstance().getLoginModel().id);

                    addRequest(Url.USER_INFO, map, CHECKHASSETSECURITYPWD);
                    break;
                case GET_VERICODE:
                    map.put("type", "2");
                    map.put("cityId", "" + TszApplication
                                                            .getInstance()
                                                            .getUserSelectedCityModel().id);
                    map.put("mobileNum", TszApplication
                                                          .getInstance().getLoginModel().phoneNumber);
                    addRequest(Url.VERIFICATIONCODE, map, GET_VERICODE);
                    // Focus moves to the code field right away, before the reply arrives.
                    verifyCode.requestFocus();
                    break;
                case WITHDRAWAL:
                    map.put("userId", TszApplication
                                                       .getInstance().getLoginModel().id);
                    map.put("verifyCode", ""
                                                       + TszApplication.getInstance()
                                                                       .getLoginModel().verifyCode);
                    // The code, password and amount are sent exactly as typed, with no trimming or
                    // reformatting.
                    map.put("mobileCode", verifyCode.getText()
                                                                 .toString());
                    map.put("pwd", withDrawalPassword.getText()
                                                                  .toString());
                    map.put("amount", withDrawalAmount.getText()
                                                                   .toString());
                    // The card id comes from info, which the card list reply, the card picked in
                    // the list screen or the placeholder set.
                    map.put("bankcardId", "" + info.id);
                    addRequest(Url.WITHDRAW, map, WITHDRAWAL);
                    break;
            }
        }
    }

    @Override
    public void onResponse(JSONObject json, int what) {
        JSONObject dataJson;

        switch (what) {
            case GET_ACCOUT:
                boolean success = json.optBoolean("success");
                if (success) {
                    dataJson = json.optJSONObject("data");
                    if (dataJson != null) {
                        // A missing experienceAmount counts as 0, which hides the experience line;
                        // for example, userResidue 12.5 is shown as the money string followed by
                        // 12.50.
                        double experienceAmount = dataJson.optDouble("experienceAmount", 0);
                        balance = dataJson.optDouble("userResidue", 0);
                        withDrawalBalance.setText(getString(R.string.money) + new DecimalFormat("0.00").format(balance));
                        if (experienceAmount > 0) {
                            exprienceView.setText(getString(R.string.balance_title_hint, experienceAmount));
                        } else {
                            exprienceView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case BACKCARD_DETAIL:
                success = json.optBoolean("success");
                if (success) {
                    // Cleared before matching, so only a match in this reply keeps the previously
                    // chosen card.
                    backIsRefresh = false;
                    dataJson = json.optJSONObject("data");
                    JSONArray array;
                    if (dataJson != null) {
                        array = dataJson.optJSONArray("dataList");
                        if (array != null) {
                            // An empty list clears the card row; hiding bankCardInfo makes onClick
                            // open the add-card screen and keeps the submit button disabled.
                            if (array.length() == 0) {
                                bankCardInfo.setVisibility(View.GONE);
                                bankLogo.setVisibility(View.GONE);
                                withDrawalBankname.setText("");
                            }
                            list = new ArrayList<BankCardMode>();
                            for (int i = 0; i < array.length(); i++) {
                                BankCardMode mode = new BankCardMode(
                                    array.optJSONObject(i));
                                list.add(mode);
                            }

                            // After a delete that asked for it, selects the card with isDefault 1;
                            // the loop doesn't stop, so if several cards match, the last one wins.
                            if (isSettingDefault) {
                                for (int i = 0; i < list.size(); i++) {
                                    if (list.get(i).isDefault == 1) {
                                        cardMode = list.get(i);
                                        info = list
                                                   .get(i);
                                        updateCardInfo(cardMode);
                                    }
                                }
                            } else {
                                // Keeps the earlier choice when its cardNum is still in the list;
                                // the shown object stays the old cardMode, not the fresh list
                                // entry.
                                for (int i = 0; i < list.size(); i++) {
                                    if (cardMode != null
                                        && !"".equals(cardMode)) {
                                        if (list.get(i).cardNum
                                                .equals(cardMode.cardNum)) {
                                            backIsRefresh = true;
                                            updateCardInfo(cardMode);
                                            info = cardMode;
                                        }
                                    }

                                }

                                // When no earlier choice matched, falls back to the default card;
                                // if none has isDefault 1, the row keeps whatever it showed
                                // before.
                                if (!backIsRefresh) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).isDefault == 1) {
                                            cardMode = list.get(i);
                                            info = list
                                                       .get(i);
                                            updateCardInfo(cardMode);
                                        }
                                    }

                                }
                            }
                            // Card visibility may have changed, so the button is rechecked here.
                            withDrawalButtonEnable();
                        }
                    }
                }
                break;
            case CHECKHASSETSECURITYPWD:
                success = json.optBoolean("success");
                if (success) {
                    dataJson = json.optJSONObject("data");
                    if (dataJson != null) {
                        // A value of 1 hides the not-set text and shows the code row; any other
                        // value hides the code row and changes the link text.
                        if (dataJson.optInt("hasSetSecurityPwd",
                            0) == 1) {
                            withDrawalPasswordNot.setVisibility(View.GONE);
                            withdrawalGetCodeRl.setVisibility(View.VISIBLE);
                            if(isResultSetPwd){
                            	withDrawalPassword.requestFocus();
                            }
                        } else {
                            withdrawalGetCodeRl.setVisibility(View.GONE);
                            withDrawalPasswordNot.setText(R.string.isnotset);
                        }
                    }
                }
                // Cleared whether or not the reply succeeded, so focus moves at most once per
                // return from the password screen.
                isResultSetPwd = false;
                break;
            case GET_VERICODE:
                success = json.optBoolean("success");
                if (success) {
                    // Resets the countdown to 60000 ms and starts a new thread running mRunnable;
                    // on failure the button is re-enabled, because onClick disabled it.
                    time = 60*1000;
                    withDrawalGetCode.setEnabled(false);
                    new Thread(mRunnable).start();
                } else {
                    withDrawalGetCode.setEnabled(true);
                }
                break;
            case WITHDRAWAL:
                success = json.optBoolean("success");
                if (success) {
                    // Finishes on success; on failure the button stays disabled until a text
                    // change re-runs withDrawalButtonEnable.
                    finish();
                    Toast.makeText(this, R.string.withdrawal_success, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // The base class handles the reply after this screen's own handling.
        super.onResponse(json, what);
    }

    /**
     * Counts down in 1000 ms steps on a worker thread. Starting from 60000, it sends what 2 at
     * 59000 down to 1000, shown as 59 to 1, then sends what 1 at 0 and exits.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (time - 1000 >= 0) {
                    if (isDestryed) break;
                    time -= 1000;
                    if (time >= 1000) {
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(1);
                        break;
                    }
                    Thread.sleep(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Remaining countdown in milliseconds; the worker thread writes it and handler reads it on the
     * main thread.
     */
    private long time = 60*1000;


    /**
     * Shows the logo, the bank title, the last four digits of cardNum, and the last character of
     * name after an asterisk; for example, cardNum ending 5678 gives tailNumber plus "5678    *"
     * and that character. A cardNum shorter than four or an empty name throws.
     */
    private void updateCardInfo(BankCardMode info) {
        MediaUtil.displayImage(info.thumb, false, bankLogo);
        bankLogo.setVisibility(View.VISIBLE);
        withDrawalBankname.setText(info.title);
        bankCardInfo.setText(getString(R.string.tailNumber)
                             + info.cardNum.substring(info.cardNum
                                                          .length() - 4) + "    *"
                             + info.name.substring(info.name.length() - 1));
        // A visible row counts as having a card in withDrawalButtonEnable and onClick.
        bankCardInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Intent i;
        switch (v.getId()) {
            case R.id.withdrawal_button:
                // parseDouble throws on empty or non-numeric text; the button is enabled only
                // after withDrawalButtonEnable parsed an amount of at least 10.
                if (Double.parseDouble(withDrawalAmount.getText().toString()) > balance) {
                    Toast.makeText(this, R.string.lackofbalance, Toast.LENGTH_SHORT).show();
                } else {
                    getDataFromServer(WITHDRAWAL);
                    // Stays disabled while the request is pending; a successful reply closes the
                    // screen.
                    withDrawalButton.setEnabled(false);
                }
                break;
            case R.id.select_bank_card: //选择银行卡
                // A hidden card row means there is no card, so this opens the add screen marked as
                // default; otherwise it opens the list screen with the current card.
                if (bankCardInfo.getVisibility() == View.GONE) {
                    cardMode = null;
                    i = new Intent(this, AddBankCardActivity.class).putExtra(
                        "isdefault", true);
                    startActivityForResult(i, ADD_REQUEST);
                } else {
                    if (cardMode != null) {
                        i = new Intent(this, BankCardListActivity.class)
                                .putExtra("cardMode", cardMode);
                        startActivityForResult(i, REQUEST);
                    }
                }
                break;
            case R.id.withdrawal_password_not: //密码未设置/修改资金密码
                startActivityForResult(new Intent(this, PaymentAndWithdrawalPwdActivity.class),
                    WITHDRAWALPASSWORD);
                break;
            case R.id.withdrawal_get_code://获取验证码
                // Disabled before sending; the GET_VERICODE reply either starts the countdown or
                // re-enables the button.
                withDrawalGetCode.setEnabled(false);
                getDataFromServer(GET_VERICODE);
                break;
        }
    }

    /* 判断提现按钮能否点击 */
    private void withDrawalButtonEnable() {
        // An empty or unparseable amount stays 0 and fails the at-least-10 test.
        double withDrawAmount = 0;
        try {
            withDrawAmount = Double.parseDouble(withDrawalAmount.getText().toString());
        } catch (Exception e) {
        }

        int flag = 0;
        int balanceiIsZero = balance == 0 ? 0 : 1;
        int isSetdrawalCard = bankCardInfo.getVisibility() == View.VISIBLE ? 1 : 0;

        boolean isWinBackAmount = withDrawAmount >= 10;

        // Joins 0 or 1 flags with bitwise AND, so flag is 1 only when balance is nonzero, the card
        // row is visible, the amount is at least 10, and the password is exactly 6 characters; for
        // example, an amount of 9.99 gives 0.
        flag = balanceiIsZero & isSetdrawalCard;

        flag = flag & (isWinBackAmount ? 1 : 0) & (withDrawalPassword.getText().length() == 6 ? 1 : 0);

        // The code must also be exactly 4 characters; the amount is checked against the balance
        // later, in onClick.
        if (flag != 0 && verifyCode.getText().length() == 4) {
            withDrawalButton.setEnabled(true);
        } else {
            withDrawalButton.setEnabled(false);
        }
    }

    @Override
    public void onUserLogin() {
        super.onUserLogin();
    }

    @Override
    public void onUserLogout() {
        super.onUserLogout();
        // These requests go out only if isLogin still reports true after the base class handles
        // the logout.
        getDataFromServer(CHECKHASSETSECURITYPWD);
        getDataFromServer(BACKCARD_DETAIL);
    }

    /**
     * Worker thread that loads the hint label and passes it to the main thread through
     * updateSuccessHandler; a Thread can start only once, so each reload uses a new instance.
     */
    private class UpdateDataTask extends Thread {


        UpdateDataTask() {
            super();
        }

        @Override
        public void run() {
            GeneralContentModel info = TszLocalDataPrivider.getInstance()
                                                           .getGeneralContent(1004);
            if (info != null) {
                infoText = info.label;
            } else {
                infoText = "";
            }

            // The value 200 is not read by the handler; any message triggers the redraw.
            updateSuccessHandler.sendEmptyMessage(200);
        }

        public void execute() {
            start();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke in the amount, password or code field rechecks the button.
        withDrawalButtonEnable();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag lets the countdown thread stop at its next tick.
        isDestryed = true;

        // smsReceiver exists only after the permission grant, so it is unregistered only when set;
        // receiver was always registered in onCreate.
        if (smsReceiver != null) {
            unregisterReceiver(smsReceiver);
        }
        unregisterReceiver(receiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The first switch matches the request code of the password and permission screens; the
        // second matches result codes sent back by the card screens.
        switch (requestCode) {
            case WITHDRAWALPASSWORD:
                isResultSetPwd = true;
                getDataFromServer(CHECKHASSETSECURITYPWD);
                break;
            case PERMISSION_REQUEST_CODE:
                // registerReceiver runs only when the result equals the granted code from
                // PermissionsActivity.
                if (resultCode == PermissionsActivity.Companion.getRESULT_PERMISSIONS_GRANTED()) {
                    registerReceiver();
                }
                break;
            default:
                break;
        }
        switch (resultCode) {
            case REQUEST:
                // The list screen returns a card under backcard; null forces a reload of the list.
                // data must be non-null in this case.
                cardMode = (BankCardMode) data.getSerializableExtra("backcard");
                if (cardMode == null || cardMode.equals("")) {
                    getDataFromServer(BACKCARD_DETAIL);
                } else {
                    updateCardInfo(cardMode);
                    info = cardMode;
                }
                break;
            case DELETE_REQUEST:
                // The delete result also says whether the next reload should select the default
                // card.
                cardMode = (BankCardMode) data.getSerializableExtra("backcard");
                isSettingDefault = data.getBooleanExtra("issettingdefault",
                    false);
                getDataFromServer(BACKCARD_DETAIL);
                break;
            case ADD_REQUEST:
                getDataFromServer(BACKCARD_DETAIL);
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
