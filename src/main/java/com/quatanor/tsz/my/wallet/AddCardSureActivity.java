/*
 * Shows the card details passed from AddBankCardActivity for a final check and, on confirm, sends
 * them to the ADDBANKCARD endpoint. checkIntent fills the fields that initView displays, with the
 * number grouped into fours by cutCodeNum. A non-zero bankId turns the screen into an edit and
 * adds the bankcardId parameter. A successful response shows a toast, returns result 3 and closes
 * the screen.
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;

import org.json.JSONObject;

public class AddCardSureActivity extends BaseActivity implements View.OnClickListener {
    private TextView peopleNameText;
    private TextView cardNumberText;
    private TextView bankNameText;
    private TextView sure;
    private String cardnNmber;
    private String cardName;
    private String cardNum;
    private int isDefault;
    private TextView addCardDefault;
    /**
     * Non-zero means an existing card is being edited; it selects the title and toast and decides
     * whether bankcardId is sent.
     */
    private int bankId;
    /**
     * Id of the chosen bank, sent as depositBankId.
     */
    private int cardId;
    private String name;
    private final int ADD_BANKCARD = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addcard_sure);
        initView();
    }

    private void initView() {
        bankNameText = (TextView) findViewById(R.id.add_card_bankname);
        cardNumberText = (TextView) findViewById(R.id.add_card_cardnumber);
        peopleNameText = (TextView) findViewById(R.id.add_card_peoplename);
        cardNum = cutCodeNum(cardnNmber, 4, true);
        cardNumberText.setText(cardNum);
        bankNameText.setText(cardName);
        peopleNameText.setText(name);
        addCardDefault = (TextView) findViewById(R.id.add_card_default);
        // Shows the default badge for 1 and hides it for 0; any other value leaves the layout's
        // visibility as it is.
        if (isDefault == 1) {
            addCardDefault.setVisibility(View.VISIBLE);
        } else if (isDefault == 0) {
            addCardDefault.setVisibility(View.GONE);
        }
        if (bankId == 0) {
            setTitle(R.string.add_bank_card);
        } else {
            setTitle(R.string.edit_bankcard);
        }
        sure = (TextView) findViewById(R.id.add_card_sure);
        sure.setOnClickListener(this);
    }


    /**
     * Runs only for a logged-in user. isDefault goes out as "1" or "0", and the number is sent as
     * received, without spaces.
     */
    private void GetDataFromServer() {
        if (TszApplication.getInstance().isLogin()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("userId", TszApplication.getInstance().getLoginModel().id);
            map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode + "");
            map.put("name", name);
            map.put("cardNum", cardnNmber);
            map.put("depositBankId", cardId + "");
            map.put("isDefault", isDefault + "");
            if (bankId != 0) {
                map.put("bankcardId", bankId + "");
            }
            addRequest(Url.ADDBANKCARD, map, ADD_BANKCARD);
        }
    }

    @Override
    public void onResponse(JSONObject response, int requestCode) {
        boolean isSuccess = response.optBoolean("success");
        if (isSuccess) {
            // Result 3 equals AddBankCardActivity.BANKCARD_RESPONSE, which makes that screen
            // finish as well.
            if (bankId == 0) {
                Toast.makeText(this, getString(R.string.add_success), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getString(R.string.edit_sucess), Toast.LENGTH_SHORT).show();
            }
            setResult(3);
            finish();
            super.onResponse(response,requestCode);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Keys match AddBankCardActivity's PARAM constants; missing ints default to 0, which for
        // bankId means adding.
        cardName = intent.getStringExtra("card_name");
        cardnNmber = intent.getStringExtra("card_number");
        name = intent.getStringExtra("name");
        isDefault = intent.getIntExtra("isdefault", 0);
        cardId = intent.getIntExtra("id", 0);
        bankId = intent.getIntExtra("bankId", 0);
        return true;
    }

    /**
     * Splits code into groups of num characters separated by single spaces, with no trailing
     * space, and appends a short last group as it is. With num 4, "1234567890123456789" becomes
     * "1234 5678 9012 3456 789". When type is false the code is returned unchanged.
     */
    public static String cutCodeNum(String code, int num, boolean type) {
        StringBuilder builder = new StringBuilder();
        if (type) {
            int length = code.length();
            for (int i = 0; i < length; i++) {
                // At each group end the group is appended, followed by a space unless it ends at
                // the last character.
                if ((i + 1) % num == 0) {
                    if (i + 1 <= num && i + 1 != length) {
                        builder.append(code.substring(0, i + 1)).append(" ");
                    } else if (i + 1 == length) {
                        builder.append(code.substring(length - num, length));
                    } else {
                        builder.append(code.substring(i + 1 - num, i + 1)).append(" ");
                    }
                } else {
                    // A short final group never reaches a group end, so it is added at the last
                    // index: for length 19 and num 4, that is the last 19 % 4 = 3 characters.
                    if ((i + 1 == length) && length % num != 0) {
                        builder.append(code.substring((length - length % num), length));
                    }
                }
            }
        } else {
            builder.append(code);
        }
        return builder.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_card_sure:
                GetDataFromServer();
                break;
            default:
                break;
        }
    }
}
