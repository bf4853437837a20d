package com.quatanor.tsz.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts only an amount of money: digits with at most one point and two decimals ("12", "12.",
 * "12.5", "12.50"). Deletions always pass.
 */
public class MoneyInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (start == end) {
            return null;
        }
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        return result.matches("\\d+(\\.\\d{0,2})?") ? null : "";
    }
}
