/*
 * Complaint dialog that collects free text and hands it to a listener. The commit button is
 * enabled only while the trimmed text is non-empty. Tapping it passes the raw text to the listener
 * and then closes the dialog.
 */
package com.quatanor.tsz.my;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;

import com.quatanor.tsz.R;
import com.quatanor.tsz.util.TextWatcherImpl;

public class ComplaintsDialog extends Dialog {
    private OnComplateListener listener;

    public ComplaintsDialog(Context context) {
        // The Holo no-action-bar dialog theme, with the window background then set to fully
        // transparent, leaves only the inflated layout visible.
        super(context, android.R.style.Theme_Holo_Dialog_NoActionBar);
        setContentView(R.layout.dialog_complaints2);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        View cancel = findViewById(R.id.cancel);
        View line2 = findViewById(R.id.line2);
        // Heights are only known after layout, so the divider's height is copied from the cancel
        // button in a posted runnable rather than immediately.
        cancel.post(() -> {
            line2.getLayoutParams().height = cancel.getHeight();
            line2.requestLayout();
        });
        cancel.setOnClickListener(v -> dismiss());

        EditText contentEdit = (EditText) findViewById(R.id.content);
        View commitView = findViewById(R.id.commit);
        contentEdit.addTextChangedListener(new TextWatcherImpl() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Whitespace-only input counts as empty, so "  " keeps commit disabled while " a"
                // enables it.
                if (contentEdit.getText().toString().trim().length() != 0) {
                    commitView.setEnabled(true);
                } else {
                    commitView.setEnabled(false);
                }
            }
        });
        // Without a listener the tap does nothing and the dialog stays open. Otherwise the
        // untrimmed text is delivered before dismissing.
        commitView.setOnClickListener(v -> {
            if (listener != null) {
                String content = contentEdit.getText().toString();
                listener.onComplate(content);
                dismiss();
            }
        });

    }


    public ComplaintsDialog setOnComplateListener(OnComplateListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnComplateListener {
        public void onComplate(String content);
    }
}
