/*
 * Shows a transparent-background dialog with two review choices and a cancel button. Either choice
 * dismisses the dialog and then reports its Type to the listener, if one was given, and cancel
 * only dismisses it. The wording of the favorable option depends on whether the red amount is
 * positive.
 */
package com.quatanor.tsz.redpacketgroup.my.reviews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.quatanor.tsz.R;

public class UserReviewsDialog extends Dialog {

    public UserReviewsDialog(Context context, double redAmount, OnClickListener listener) {
        super(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_user_reviews);

        TextView isFavorableCommentView = (TextView) findViewById(R.id.is_favorable_comment);
        isFavorableCommentView.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick(Type.TYPE_IS_FAVORABLE_COMMENT);
            }
        });

        View notFavorableCommentView = findViewById(R.id.not_favorable_comment);
        notFavorableCommentView.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onClick(Type.TYPE_NOT_FAVORABLE_COMMENT);
            }
        });

        // A positive red amount selects one label text for the favorable option, while zero or a
        // negative amount selects the other.
        if (redAmount > 0) {
            isFavorableCommentView.setText(R.string.is_favorable_comment_not_has_red);
        } else {
            isFavorableCommentView.setText(R.string.is_favorable_comment_not_red);
        }

        View cancelView = findViewById(R.id.cancel);
        cancelView.setOnClickListener(v -> dismiss());
    }

    /**
     * Receives which of the two choices was tapped, after the dialog has already been dismissed.
     */
    interface OnClickListener {
        void onClick(Type type);
    }

    public enum Type {
        TYPE_IS_FAVORABLE_COMMENT, TYPE_NOT_FAVORABLE_COMMENT;
    }

}
