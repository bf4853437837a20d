/*
 * Builds a cancelable help dialog that shows a caller-supplied title and body over a 0.4 dim, at
 * 80% of the screen width. A "got it" button dismisses it.
 */
package com.quatanor.tsz.redpacketgroup.my;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;

public class TransactionHelpDialog extends Dialog {

    public TransactionHelpDialog(Context context, String title, String content) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        setCancelable(true);

        getWindow().getAttributes().dimAmount = 0.4f;
        // A transparent window background lets the inflated layout's own shape show instead of the
        // theme frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_transaction_help, null);
        setContentView(contentView);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The width is set after setContentView, when layout params exist. Example: a 1080 px wide
        // screen gives 864 px.
        contentView.getLayoutParams().width = (int) (dm.widthPixels * 0.8);

        TextView titleView = (TextView) contentView.findViewById(R.id.title);
        titleView.setText(title);

        TextView textView = (TextView) contentView.findViewById(R.id.content);
        textView.setText(content);

        contentView.findViewById(R.id.got_it).setOnClickListener(view -> TransactionHelpDialog.this.dismiss());
    }

}
