/*
 * Adds a "put on shelves" button to the hot-item detail screen. After the user confirms in a
 * dialog, it posts groupId, the product id, userId and status 1 to Url.SHELVES_EXPLOSION. On
 * success it shows a toast, broadcasts a list-refresh action and finishes. checkIntent reads
 * userId first and rejects any intent that lacks a non-zero one.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanor.tsz.R;
import com.quatanor.tsz.app.LollipopDialog;
import com.quatanor.tsz.app.TszLoadingDialog;
import com.quatanor.tsz.constant.Url;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyTszHotDetailActivity extends AbstractTszHotDetailActivity {
    /**
     * The same key names both the intent extra and the userId request parameter.
     */
    public static final String PARAM_USER_ID_LONG = "userId";

    private long userId;

    @Override
    protected View onCreateContentLayout() {
        TextView shelves = new TextView(this);
        shelves.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        shelves.setTextSize(16.0f);
        shelves.setGravity(Gravity.CENTER);
        shelves.setBackgroundResource(R.drawable.red_button_selector);
        shelves.setClickable(true);
        shelves.setText(R.string.goods_shelves);
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_large_size);
        shelves.setPadding(padding, padding, padding, padding);

        // Only the dialog's positive button starts the request; any other button does nothing.
        shelves.setOnClickListener(v -> new LollipopDialog.Builder(this)
                .setContent(R.string.goods_shelves_prompt)
                .setDialogListener(buttonId -> {
                    if (buttonId == LollipopDialog.ButtonId.BUTTON_POSITIVE) {
                        // The loading dialog is not cancelable, so the screen stays blocked until
                        // the response callback runs.
                        TszLoadingDialog loadingDialog = new TszLoadingDialog.Builder(this).setHint(R.string.please_wait).setCancelable(false).build();
                        loadingDialog.show();

                        Map<String, String> params = new HashMap<>();
                        params.put("groupId", "" + groupId);
                        params.put("productId", "" + model.id);
                        params.put(MyTszHotDetailActivity.PARAM_USER_ID_LONG, "" + userId);
                        params.put("status", "" + 1);

                        addRequest(Url.SHELVES_EXPLOSION, params, 0, (JSONObject response, int requestCode) -> {
                            // If "success" is false or missing, there is no toast, no broadcast
                            // and no finish. The user stays on the screen and only the loading
                            // dialog closes.
                            if (response.optBoolean("success", false)) {
                                Toast.makeText(MyTszHotDetailActivity.this, R.string.shelves_tsz_hot_success, Toast.LENGTH_SHORT).show();
                                sendBroadcast(new Intent("com.quatanor.tsz.action/ActionRefreshTszHotList"));

                                finish();
                            }
                            // This runs on both success and failure, after finish on success.
                            loadingDialog.dismiss();
                        });
                    }
                }).build().show());

        return shelves;
    }

    @Override
    public boolean checkIntent(Intent intent) {
        // A missing extra defaults to 0, and 0 is treated as invalid. Both the base check and a
        // non-zero userId are required.
        userId = intent.getLongExtra(PARAM_USER_ID_LONG, 0);

        return super.checkIntent(intent) && (userId != 0);
    }
}
