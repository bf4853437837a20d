/*
 * Shows the logged-in user's bank cards and lets the user pick, add, edit, delete or make a card
 * the default. Server calls go through addRequest, keyed by a request-type code. The replies come
 * back in onResponse, which fills the shared list behind the adapter. A long press stores the
 * pressed card in data and opens a popup whose buttons act on that card. Every change clears the
 * list and reloads it from the server, because the detail reply only appends. The screen ends
 * either with the card the user tapped (result 6) or, on back, with the card passed in and a flag
 * telling whether the default card may have changed (result 7).
 */
package com.quatanor.tsz.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 银行卡
 */
public class BankCardListActivity extends BaseActivity {
    private BankCardAdapter adapter;
    private ListView bankCardList;
    private ArrayList<BankCardMode> list;
    private TszProgress bankCardProgress;
    /**
     * The codes 1 to 4 name server request types; 2 is also the request code for the edit screen,
     * and 5 is used for the add screen.
     */
    private final int BACKCARD_DETAIL = 1;
    private final int BACKCADE_EDIT = 2;
    private final int BACKCADE_DELETE = 3;
    private final int BACKCADE_DEFAULT = 4;
    public static final String BANKCEAD_EDIT = "bankcard_edit";
    public final int BankCard_RESQUSE = 5;
    private TextView addView;
    private PopupWindow editBankCard;
    private View contentView;
    private Button bankCardEdit;
    private Button bankCardDelete;
    private Button bankCardSetDefault;
    /**
     * The card most recently tapped or long-pressed; the popup's edit, delete and set-default
     * actions all act on it.
     */
    private BankCardMode data;
    public static final String BANKCARD = "backcard";
    public static final String ISSETTINGDEFAULT = "issettingdefault";
    /**
     * The first card in the list, saved just before a reload that follows editing or adding; the
     * next detail reply compares against it.
     */
    private BankCardMode mode;
    private boolean isSettingDefault;
    /**
     * The card passed in by the caller through checkIntent; it is handed back unchanged on back.
     */
    private BankCardMode cardMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bankcardlist);
        initView();
        setTitle(R.string.bank_card);
        setListen();
        isSettingDefault=false;
    }

    private void setListen() {
        // A tap returns the card to the caller with result code 6 and closes the screen.
        bankCardList.setOnItemClickListener((parent, view, position, id) -> {
            BankCardAdapter.ViewHolder holder=(BankCardAdapter.ViewHolder)view.getTag();
            if (holder != null) {
                data=holder.data;
                setResult(6, new Intent().putExtra(BANKCARD, data));
                finish();
            }
        });
        bankCardList.setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            editBankCard .showAsDropDown(new TextView(BankCardListActivity.this));
            BankCardAdapter.ViewHolder holder=(BankCardAdapter.ViewHolder)view.getTag();
            if (holder != null) {
                data = holder.data;
            }
            return true;
        });
        bankCardEdit.setOnClickListener((v) -> {
            Intent intent=new Intent(BankCardListActivity.this,EditBankCardActivity.class);
            intent.putExtra(BANKCEAD_EDIT,data);
            startActivityForResult(intent,BACKCADE_EDIT);
            editBankCard.dismiss();
        });
        bankCardDelete.setOnClickListener((v) -> {
            editBankCard.dismiss();
            getDataFromServer(BACKCADE_DELETE);
        });
        // The flag is set when the request is sent, not when the server confirms it.
        bankCardSetDefault.setOnClickListener((v) -> {
            editBankCard.dismiss();
            getDataFromServer(BACKCADE_DEFAULT);
            isSettingDefault = true;
        });
    }
    private void initAddView() {
        addView = new TextView(this);
        addView.setText(getString(R.string.add) + " ");
        addView.setSingleLine(true);
        addView.setTextSize(14);
        addView.setBackgroundResource(R.drawable.lollipop_button_selector);
        addView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first card the user adds is flagged to become the default.
                if (list.size()==0) {
                    startActivityForResult(new Intent(BankCardListActivity.this, AddBankCardActivity.class).putExtra("isdefault",
                            true), BankCard_RESQUSE);
                }else {
                    startActivityForResult(new Intent(BankCardListActivity.this, AddBankCardActivity.class).putExtra("isdefault", false), BankCard_RESQUSE);
                }
            }
        });
        // The add button is placed on the right of the action bar, centred vertically.
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        int rightMargin = getResources().getDimensionPixelSize(R.dimen.margin_size);

        // The padding is asymmetric vertically: with a margin of 16 px it is 16 left and right, 24
        // on top and 8 at the bottom.
        addView.setPadding(rightMargin, rightMargin * 3 / 2, rightMargin, rightMargin / 2);
        addView.setTextColor(getResources().getColor(R.color.color_white));
        // The add button stays disabled until the first detail reply. Its click handler picks the
        // isdefault extra from list.size(), so the list must be loaded first.
        addView.setClickable(false);
        getBaseActionBar().addView(addView, rlp);
    }

    private void initView() {
        bankCardList=(ListView)findViewById(R.id.bank_card_list);
        bankCardProgress = (TszProgress) findViewById(R.id.bank_card_progress);
        initAddView();
        initPopuWindow();
        // The list must exist before the adapter is built, because the adapter keeps this same
        // list and later refreshes read from it.
        list=new ArrayList<>();
        adapter=new BankCardAdapter(this,list);
        bankCardList.setAdapter(adapter);
        bankCardProgress.loading();
        // A reload from the progress view sends the detail request again; nothing is sent unless
        // the user is logged in.
        bankCardProgress.setOnReloadListener(() -> {
            getDataFromServer(BACKCARD_DETAIL);
        });
        getDataFromServer(BACKCARD_DETAIL);

    }



    private void initPopuWindow() {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_editbankcard,null);
        editBankCard = new PopupWindow(contentView,android.app.ActionBar.LayoutParams.MATCH_PARENT,
                android.app.ActionBar.LayoutParams.MATCH_PARENT);
        editBankCard.setClippingEnabled(false);
        editBankCard.setAnimationStyle(R.style.lollipop_dialog_animation);
        bankCardEdit = (Button) contentView.findViewById(R.id.bank_card_edit);
        bankCardDelete=(Button)contentView.findViewById(R.id.bank_card_delete);
        bankCardSetDefault=(Button)contentView.findViewById(R.id.bank_card_set_default);
        // A press that no popup button consumes reaches this listener and dismisses the popup.
        // Returning false leaves the event unconsumed.
        contentView.setOnTouchListener((View v, MotionEvent event)-> {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        editBankCard.dismiss();
                    break;
                }
                return false;
        });
    }


    /**
     * Builds the form for the chosen request type and queues it. Requests are sent only when
     * logged in; otherwise nothing happens and no reply arrives. Delete and set-default read the
     * stored card in data, so data must be set by a tap or long press first.
     */
    private void getDataFromServer(final int type) {
        if (TszApplication.getInstance().isLogin()){
            HashMap<String,String> map=new HashMap<>();
            switch (type){
                case BACKCARD_DETAIL:
                    map.put("userId", TszApplication.getInstance().getLoginModel().id);
                    map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode+"");
                    addRequest(Url.BACK_CARD,map, BACKCARD_DETAIL);
                    break;
                case BACKCADE_DELETE:
                    map.put("userId", TszApplication.getInstance().getLoginModel().id);
                    map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode+"");
                    map.put("bankcardId",data.id+"");
                    addRequest(Url.DEL_BANKCARD,map, BACKCADE_DELETE);
                    break;
                // Setting the default re-sends the card's full details with isDefault set to "1"
                // to the same URL used for adding a card.
                case BACKCADE_DEFAULT:
                    map.put("userId", TszApplication.getInstance().getLoginModel().id);
                    map.put("verifyCode", TszApplication.getInstance().getLoginModel().verifyCode+"");
                    map.put("cardNum",data.cardNum);
                    map.put("depositBankId",data.bankId+"");
                    map.put("isDefault","1");
                    map.put("bankcardId",data.id+"");
                    map.put("name",data.name);
                    addRequest(Url.ADDBANKCARD,map, BACKCADE_DEFAULT);
                    break;
            }
        }
    }
    @Override
    public void onResponse(JSONObject response, int requestCode) {
        // Replies are matched by the request-type code passed to addRequest. The base class still
        // gets every reply afterwards.
        switch (requestCode){
            case BACKCARD_DETAIL:
                boolean success = response.optBoolean("success");
                // Any detail reply, successful or not, enables the add button.
                addView.setClickable(true);
                if (success) {
                    bankCardProgress.loadingSuccess();
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        JSONArray arry = data.optJSONArray("dataList");
                        if (arry != null) {
                            // Cards are appended, not replacing the list, so every path that
                            // reloads clears the list first.
                            for (int i = 0; i < arry.length(); i++) {
                                BankCardMode mode=new BankCardMode(arry.optJSONObject(i));
                                list.add(mode);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // A data object without dataList counts as a failed load.
                            bankCardProgress.loadingFailed();
                        }
                        if (mode!=null && !list.isEmpty()){// first card differs from the one before editing/adding
                            if (list.get(0).id!=mode.id){
                                isSettingDefault = true;
                            }else {
                                isSettingDefault = false;
                            }
                        }

                    }
                }else {
                    bankCardProgress.loadingFailed();
                }

                break;
            case BACKCADE_DELETE:
                boolean issuccess=response.optBoolean("success");
                if (issuccess){
                    Toast.makeText(this,R.string.delete_card_success,Toast.LENGTH_SHORT).show();
                    mode=list.isEmpty() ? null : list.get(0);
                    if (mode!=null && mode.id==data.id){
                        isSettingDefault = true;
                    }
                    // After a successful delete or set-default, the list is cleared and reloaded
                    // so the server's new order and default flags are shown. On failure the list
                    // is left as it was.
                    list.clear();
                    getDataFromServer(BACKCARD_DETAIL);
                }
                break;
            case BACKCADE_DEFAULT:
                boolean isSuccess=response.optBoolean("success");
                if (isSuccess){
                    Toast.makeText(this,R.string.set_default_card_success,Toast.LENGTH_SHORT).show();
                    list.clear();
                    getDataFromServer(BACKCARD_DETAIL);
                }
                break;
        }
        super.onResponse(response, requestCode);

    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onBackButtonClicked(View v) {
        // Back first closes an open popup. Only a second back returns result 7 with the caller's
        // card and the default-change flag.
        if(editBankCard.isShowing()){
            editBankCard.dismiss();
        }else {
            setResult(7, new Intent().putExtra(BANKCARD,cardMode).putExtra(ISSETTINGDEFAULT,isSettingDefault));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored: after the edit or add screen closes, the list is always
        // reloaded. The current first card is saved first so the reply can tell whether it
        // changed.
        switch (requestCode){
            case BACKCADE_EDIT:
                mode=list.isEmpty() ? null : list.get(0);
                list.clear();
                getDataFromServer(BACKCARD_DETAIL);
                break;
            case BankCard_RESQUSE:
                mode=list.isEmpty() ? null : list.get(0);
                list.clear();
                getDataFromServer(BACKCARD_DETAIL);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Always accepts the intent; cardMode is null when the caller passed no "cardMode" extra.
        cardMode = (BankCardMode) intent.getSerializableExtra("cardMode");
        return true;
    }
}
