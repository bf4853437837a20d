/*
 * Shows where a group's money can be moved: a first row for the user's personal wallet, then the
 * user's other groups. The wallet request runs first. On success it clears the list, adds the
 * wallet row and then starts the group request, so the wallet row sits at position 0, where the
 * adapter treats it as the wallet. Group rows are appended after it without clearing, and the
 * source group is skipped. A matching broadcast closes the screen.
 */
package com.quatanor.tsz.my.groupaccount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ListView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.RedPacketGroupModel;
import com.quatanor.tsz.view.TszProgress;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 转出至账户
 */
public class TransferAccountActivity extends BaseActivity {
    /**
     * Intent extra key for the id of the group money leaves; checkIntent returns true only when
     * this extra is present and nonzero.
     */
    public static final String TRANSFER_GROUP_ID_INTEGER = "transferGroupId";

    /**
     * Intent extra key for the balance, which is handed to the adapter and from there into every
     * transfer screen it opens.
     */
    public static String PARAM_GROUP_ACCOUNT_BALANCE = "groupAccountBalance";
    private List<RedPacketGroupModel> modelList;

    private int transferGroupId = 0; //转出群ID

    private int groupAccountBalance = 0; // 群账户余额或个人钱包余额

    private TransferAccountAdapter adapter;
    private ListView listView;
    private TszProgress progress;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_transfer_account);
        setTitle(R.string.choose_transfer_accounts);
        initView();
        initData();
        // The progress view stays in its loading state until a request callback switches it to
        // success or failure.
        progress.loading();
        getPersonWalletDataFromServer();
        registerReceiver();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.list_view);
        progress = (TszProgress) findViewById(R.id.progress);
        // Reload reruns the whole chain from the wallet request, which clears the list first, so a
        // retry does not stack duplicate rows.
        progress.setOnReloadListener(() -> getPersonWalletDataFromServer());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver called from onCreate; the receiver field is set there.
        unregisterReceiver(receiver);
    }

    private void initData() {
        modelList = new ArrayList<>();
        // The adapter holds this same list instance, so rows change only by adding to or clearing
        // modelList and then calling notifyDataSetChanged; assigning a new list would leave the
        // adapter on the old one.
        adapter = new TransferAccountAdapter(modelList, this, transferGroupId);
        listView.setAdapter(adapter);
    }

    private void registerReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any broadcast matching the filter below finishes this screen.
                finish();
            }
        };
        IntentFilter intentFilter = new IntentFilter("com.quatanor.tsz.action.ActionTransferMonetySuccess");
        registerReceiver(receiver, intentFilter);
    }

    private void getDataFromServer() {
        // Appends the user's groups after the wallet row without clearing, relying on
        // getPersonWalletDataFromServer having cleared the list just before.
        addRequest(Url.MY_RED_PACKET_GROUP_INFO, null, 0, (json, requestCode) -> {
            if (json.optBoolean("success", false)) {
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    JSONArray array = data.optJSONArray("dataList");
                    if (array != null && array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject arrayJson = array.optJSONObject(i);
                            RedPacketGroupModel model = new RedPacketGroupModel(arrayJson);
                            // Leaves out the source group: with transferGroupId 7, an entry whose
                            // id is 7 never becomes a target row.
                            if (model.getId() != transferGroupId) {
                                modelList.add(model);
                            }
                            // Notifies once per entry, so rows appear as they are added.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // Runs for every successful response, even one with no data or an empty list; the
                // wallet row is then the only row.
                progress.loadingSuccess();
            } else {
                progress.loadingFailed();
            }
        });
    }


    // 获取个人钱包数据
    final void getPersonWalletDataFromServer() {
        addRequest(Url.MYWALLET, null, 0, (json, requestCode) -> {
            if (json.optBoolean("success", false)) {
                // Clearing here rather than in getDataFromServer is what keeps repeated loads from
                // duplicating rows.
                modelList.clear();
                RedPacketGroupModel model;
                JSONObject data = json.optJSONObject("data");
                if (data != null) {
                    // The wallet row is built empty and filled through setters from the wallet
                    // response's own fields.
                    model = new RedPacketGroupModel(null);
                    model.setLogoURl(data.optString("headPic"));
                    model.setBrandContent(data.optString("nickName"));
                    model.setId(data.optInt(""));
                    modelList.add(model);
                    // The balance is set before notifying, so it is already in place when any row
                    // is tapped.
                    adapter.setGroupAccountBalance(groupAccountBalance);
                    adapter.notifyDataSetChanged();
                    // Chained inside this callback so group rows always come after the wallet row.
                    getDataFromServer();
                }
            } else {
                progress.loadingFailed();
            }
        });
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // Both extras default to 0 when absent.
        this.transferGroupId = intent.getIntExtra(TRANSFER_GROUP_ID_INTEGER, 0);
        this.groupAccountBalance = intent.getIntExtra(PARAM_GROUP_ACCOUNT_BALANCE, 0);
        return transferGroupId != 0;
    }
}
