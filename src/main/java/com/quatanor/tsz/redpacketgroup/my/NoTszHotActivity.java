/*
 * Shown when the user has no hot items yet. It adds a help button to the action bar, loads a
 * background image on a worker thread, and offers a button that replaces this screen with
 * AddTszHotActivity. The bitmap and destroyed fields are shared between the worker thread and
 * onDestroy and are guarded by the activity's monitor. checkIntent takes groupId from the intent
 * and userId from the login model.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quatanor.tsz.R;
import com.quatanor.tsz.application.BaseActivity;
import com.quatanor.tsz.application.TszApplication;

public class NoTszHotActivity extends BaseActivity {

    public final static String PARAM_USER_ID_LONG = "userId";
    public final static String PARAM_GROUP_ID_INTEGER = "groupId";

    private ImageView bgView;
    private Bitmap bitmap;
    private boolean destroyed;

    private long userId;
    private int groupId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.my_tsz_hot);
        setContentView(R.layout.activity_no_tsz_hot);
        // The help button placed on the action bar's right.
        TextView helpView = new TextView(this);

        helpView.setTextColor(ContextCompat.getColor(this, R.color.color_white));
        helpView.setTextSize(14);
        helpView.setText(R.string.transaction_help);
        helpView.setBackgroundResource(R.drawable.lollipop_button_selector);
        helpView.setClickable(true);

        helpView.setGravity(Gravity.CENTER_VERTICAL);
        helpView.setOnClickListener(view -> new TransactionHelpDialog(NoTszHotActivity.this, getString(R.string.tsz_transcation_help_title), getString(R.string.tsz_transcation_help_content)).show());
        int padding = getResources().getDimensionPixelSize(R.dimen.margin_size);

        helpView.setPadding(padding, padding, padding, padding);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        getBaseActionBar().addView(helpView, params);

        bgView = (ImageView) findViewById(R.id.bg);
        // Created on the main thread in onCreate, so the image is set on the UI thread. It is
        // skipped once the activity is destroyed.
        Handler handler = new Handler(message -> {
            if (!destroyed) {
                bgView.setImageBitmap(bitmap);
            }
            return true;
        });

        new Thread(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves the
                // memory of this background.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap decoded = BitmapFactory.decodeResource(getResources(), R.mipmap.no_tsz_hot, options);
                // The lock makes the worker and onDestroy agree on an order. Either the worker
                // sees destroyed and recycles its own result, or it stores the bitmap first and
                // onDestroy recycles it.
                synchronized (NoTszHotActivity.this) {
                    if (destroyed) {
                        if (decoded != null) {
                            decoded.recycle();
                        }
                        return;
                    }
                    bitmap = decoded;
                }
                // The handler ignores the message code; any message triggers the image update.
                handler.sendEmptyMessage(200);
            } catch (Exception ignored) {
            }
        }).start();

        findViewById(R.id.add_tsz_hot).setOnClickListener(this::addTszHot);
    }

    final void addTszHot(View view) {
        // finish comes first so that this empty-state screen is not left behind AddTszHotActivity
        // in the back stack.
        finish();
        startActivity(new Intent(this, AddTszHotActivity.class).putExtra("groupId", groupId).putExtra("userId", userId));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bgView.setImageBitmap(null);
        // If decoding has not finished, bitmap is still null here and the recycle call throws.
        // That exception is swallowed, and the worker then sees destroyed and recycles its own
        // result.
        synchronized (this) {
            destroyed = true;
            try {
                bitmap.recycle();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean checkIntent(Intent intent) {
        groupId = intent.getIntExtra(PARAM_GROUP_ID_INTEGER, 0);
        userId = intent.getIntExtra(PARAM_USER_ID_LONG, 0);
        // The userId read from the intent is replaced by the logged-in user's id. parseLong throws
        // if that id is not numeric.
        userId = Long.parseLong(TszApplication.getInstance().getLoginModel().id);
        // The screen opens only when both ids are non-zero.
        return groupId != 0 && userId != 0;
    }
}
