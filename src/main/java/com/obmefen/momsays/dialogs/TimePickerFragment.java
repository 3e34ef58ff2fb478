/*
 * Shows a time picker preset from a "date" argument and forwards the chosen hour and minute to the
 * host's TimeCallbacks, which onAttach installs. Only the hour and minute of the date are used.
 * The picker follows the device's 12/24-hour setting.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog fragment that allows a time to be chosen.
 *
 */
public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {


    private TimeCallbacks callbacks = defaultCallbacks;


    private static TimeCallbacks defaultCallbacks = new NoOpTimeCallbacks();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof TimeCallbacks) {
            callbacks = (TimeCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        Date date;
        Bundle args = getArguments();
        // Without arguments, the picker starts at the current time. With arguments but no "date"
        // entry, date is null and the else branch below also uses the current time.
        if (args != null) {
            date = (Date) args.getSerializable("date");
        } else {
            date = new Date();
        }
        GregorianCalendar calendar = new GregorianCalendar();
        if (date != null) {
            calendar.setTimeInMillis(date.getTime());
        } else {
            calendar.setTimeInMillis(System.currentTimeMillis());
        }

        return new TimePickerDialog(getActivity(), this, calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minuteOfHour) {
        // hourOfDay is 0 to 23 whatever the display format, so 2 PM arrives as 14.
        callbacks.onTimeChosen(hourOfDay, minuteOfHour);
    }


}
