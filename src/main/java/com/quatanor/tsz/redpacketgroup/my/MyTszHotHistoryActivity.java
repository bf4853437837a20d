/*
 * Shows a user's shelved hot goods in a pull-to-refresh list and reloads it from the server.
 * `checkIntent` reads the group and user ids that every request sends. The `datas` list is shared
 * with the adapter, which also gets this activity. Each successful fetch or delete changes `datas`
 * in place, then notifies the adapter. The public methods each take one model from that list. They
 * delete it after a confirmation, or hand its ids to the editor or detail screen.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.BaseAdapter;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.constant.Url;
import com.quatanor.tsz.model.TszHotModel;

import extra.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's hot goods taken off the shelf: each can be deleted for good, edited and put back
 * (AddTszHotActivity), or opened in the detail screen, which can shelve it again. The list reloads
 * whenever one of those screens broadcasts ACTION_REFRESH_DATA_LIST.
 */
public class MyTszHotHistoryActivity extends BaseActivity {
    /**
     * Any broadcast with this action, whatever its extras, makes the receiver run a full
     * `getDataFromServer` reload.
     */
    public static final String ACTION_REFRESH_DATA_LIST = "com.quatanor.tsz.action/ActionRefreshHotHistoryList";
    public static final String PARAM_GROUP_ID_INTEGER = "groupId";
    public static final String PARAM_USER_ID_LONG = "userId";

    private BaseAdapter adapter;
    /**
     * The adapter was built on this exact list object. It is only cleared and refilled, never
     * reassigned, so the adapter always sees the current rows.
     */
    private List<TszHotModel> datas;
    private XListView listView;
    private int groupId;
    private long userId;
    private BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.history);
        setContentView(R.layout.activity_my_tsz_hot_history);
        datas = new ArrayList<>();
        adapter = new MyTszHotHistoryListAdapter(this, datas);
        listView = (XListView) findViewById(R.id.list_view);
        // There is no paging: each fetch replaces the whole list, so `onLoadMore` has nothing to
        // do.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                getDataFromServer();
            }

            @Override
            public void onLoadMore() {
            }
        });
        listView.setAdapter(adapter);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getDataFromServer();
            }
        };
        // The receiver stays registered until `onDestroy`. Broadcasts sent while another screen is
        // on top still reload this list.
        registerReceiver(receiver, new IntentFilter(ACTION_REFRESH_DATA_LIST));
        listView.loading();
    }

    private void getDataFromServer() {
        Map<String, String> params = new HashMap<>();
        // As in the shelf list, a groupId of 0 means all of the user's groups.
        if (groupId != 0) {
            params.put("groupId", "" + groupId);
        }
        params.put("userId", "" + userId);
        // `stopRefresh` runs on every response, so the pull indicator never stays stuck after a
        // failed request.
        addRequest(Url.GET_EXPLOSION_OLDLIST, params, 0, (response, requestCode) -> {
            listView.stopRefresh();
            if (response.optBoolean("success", false)) {
                // Clearing happens only after `success`. A failed request leaves the previous rows
                // on screen.
                datas.clear();
                JSONObject data = response.optJSONObject("data");
                // A missing `data` object or `dataList` array counts as an empty history, not an
                // error. The list is cleared and shown empty.
                JSONArray dataList = data == null ? null : data.optJSONArray("dataList");
                if (dataList != null) {
                    for (int i = 0; i < dataList.length(); i++) {
                        datas.add(new TszHotModel(dataList.optJSONObject(i)));
                    }
                }
                adapter.notifyDataSetChanged();
            }
            // `updateStatus` runs on success and failure alike, after the adapter is notified.
            listView.updateStatus();
        });
    }

    /**
     * Asks first, then deletes the item on the server and drops it from the list.
     */
    public void deleteProduct(TszHotModel model) {
        new LollipopDialog.Builder(this)
                .setContent(R.string.make_sure_to_delete)
                .setPositiveButtonText(R.string.delete)
                .setDialogListener(buttonId -> {
                    // Any button other than the positive one closes the dialog without a request.
                    if (buttonId != LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        return;
                    }
                    // The dialog cannot be cancelled, which blocks further taps until the delete
                    // answers. It is dismissed whatever the result.
                    TszLoadingDialog dialog = new TszLoadingDialog.Builder(this).setHint(R.string.please_wait).setCancelable(false).build();
                    dialog.show();
                    Map<String, String> params = new HashMap<>();
                    params.put("groupId", "" + groupIdOf(model));
                    params.put("productId", "" + model.id);
                    params.put("userId", "" + userId);
                    addRequest(Url.DEL_EXPLOSION, params, 0, (response, requestCode) -> {
                        dialog.dismiss();
                        if (response.optBoolean("success", false)) {
                            // The row is dropped locally instead of refetching. On failure nothing
                            // changes and no message is shown.
                            datas.remove(model);
                            adapter.notifyDataSetChanged();
                            listView.updateStatus();
                        }
                    });
                }).build().show();
    }

    /**
     * Opens the editor on this item; saving there broadcasts the refresh this screen listens for.
     */
    public void editAndAddTszHot(TszHotModel model) {
        startActivity(new Intent(this, AddTszHotActivity.class)
                .putExtra(AddTszHotActivity.PARAM_GROUP_ID_INTEGER, groupIdOf(model))
                .putExtra(AddTszHotActivity.PARAM_USER_ID_LONG, userId)
                .putExtra(AddTszHotActivity.PARAM_PRODUCT_ID_INTEGER, model.id));
    }

    public void toTszHotDetail(TszHotModel model) {
        startActivity(new Intent(this, MyTszHotDetailActivity.class)
                .putExtra(MyTszHotDetailActivity.PARAM_GROUP_ID_INTEGER, groupIdOf(model))
                .putExtra(MyTszHotDetailActivity.PARAM_USER_ID_LONG, userId)
                .putExtra(MyTszHotDetailActivity.PARAM_PRODUCT_ID_INTEGER, model.id));
    }

    /**
     * The item's own group; the screen's group when the server left it out.
     */
    private int groupIdOf(TszHotModel model) {
        // For example, a model with `groupId` 0 on a screen opened with `groupId` 5 gives 5. If
        // both are 0, the result is 0.
        return model.groupId != 0 ? model.groupId : groupId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check guards the `unregisterReceiver` call, which would throw for a receiver
        // that was never registered.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing group extra gives 0, meaning all groups. A missing user id gives 0, and the
        // intent is rejected.
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        userId = intent.getLongExtra(PARAM_USER_ID_LONG, 0);
        return userId != 0;
    }
}
