package com.quatanor.tsz.view;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * The date picker of the lottery screen, opened with a given theme.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, int theme, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, theme, listener, year, month, dayOfMonth);
    }
}
