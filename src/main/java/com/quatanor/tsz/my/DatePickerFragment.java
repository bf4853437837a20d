/*
 * Builds a date dialog from a stored birthday and sends the picked date to a listener that is
 * looked up at pick time. show(manager, tag, birthday) stores the string before the dialog exists.
 * onCreateDialog parses it, falling back to today, and onSaveInstanceState keeps it under
 * "birthday" so a recreated fragment opens on the same date. When a date is picked, onDateSet asks
 * findListener for a receiver, trying the constructor listener, then the target fragment, the
 * parent fragment and the activity.
 */
package com.quatanor.tsz.my;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Birthday picker of the profile screen: a date dialog opened on the current birthday (or today),
 * which hands the picked date to the listener. monthOfYear is 0-based, as in Calendar.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSelectedListener {
        void onDateSelected(int year, int monthOfYear, int dayOfMonth);
    }

    private final OnDateSelectedListener listener;
    private String birthday;

    /**
     * Needed when the framework recreates the fragment. Without a listener, the picked date goes
     * to a host that implements OnDateSelectedListener.
     */
    public DatePickerFragment() {
        this.listener = null;
    }

    /**
     * A listener given here is not saved in the state. After recreation the no-arg constructor is
     * used, and findListener falls back to the hosts.
     */
    public DatePickerFragment(OnDateSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * @param birthday the date to start on, "yyyy-MM-dd", or null for today
     */
    public void show(FragmentManager manager, String tag, String birthday) {
        this.birthday = birthday;
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated instance starts with a null birthday, so the saved string replaces it.
        if (savedInstanceState != null) {
            birthday = savedInstanceState.getString("birthday");
        }
        Calendar calendar = Calendar.getInstance();
        // Example: "1990-05-12" moves the calendar to that day, while null, "" or an unparsable
        // string leave it on today.
        if (birthday != null && !birthday.isEmpty()) {
            try {
                calendar.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthday));
            } catch (ParseException ignored) {
                // unreadable birthday: start on today
            }
        }
        // Calendar.MONTH is 0-based, as DatePickerDialog expects, so May is passed as 4.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        OnDateSelectedListener target = findListener();
        if (target != null) {
            target.onDateSelected(year, monthOfYear, dayOfMonth);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("birthday", birthday);
    }

    private OnDateSelectedListener findListener() {
        if (listener != null) {
            return listener;
        }
        Object host = getTargetFragment();
        // Each fallback is tried only when the previous candidate is missing or does not implement
        // the interface.
        if (!(host instanceof OnDateSelectedListener)) {
            host = getParentFragment();
        }
        if (!(host instanceof OnDateSelectedListener)) {
            host = getActivity();
        }
        return host instanceof OnDateSelectedListener ? (OnDateSelectedListener) host : null;
    }
}
