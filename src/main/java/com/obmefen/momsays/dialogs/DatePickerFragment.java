/*
 * Shows a date picker and sends the chosen day to the host's DateCallbacks, picking the callback
 * by the "caller_id_arg" value. onCreateDialog reads the date, task id and caller id first from
 * saved state, then from the arguments, which override it when present. onSaveInstanceState writes
 * the same keys back. onDateSet builds a Date from the picker's year, month and day. It passes
 * that Date with the task id to onTaskDateChosen, or alone to onPurgeDateChosen.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import com.obmefen.momsays.DebugLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Dialog fragment that allows a date to be selected.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public static final String TAG = DatePickerFragment.class.getName();

    /**
     * The starting date shown by the picker. It is not updated when the user moves the picker.
     */
    private Date date;
    private String taskId;
    /**
     * Must be "caller_id_task" or "caller_id_history" for onDateSet to report anything; any other
     * value triggers no callback.
     */
    private String callerId;

    // Callbacks
    private DateCallbacks callbacks = defaultCallbacks;
    private static DateCallbacks defaultCallbacks = new NoOpDateCallbacks();
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DateCallbacks) {
            callbacks = (DateCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        // A new GregorianCalendar holds the current time, so without a date the picker opens on
        // today.
        Calendar calendar = new GregorianCalendar();
        date = null;
        if (savedInstance != null) {
            date = (Date) savedInstance.getSerializable("date");
            taskId = savedInstance.getString("task_id_arg");
            callerId = savedInstance.getString("caller_id_arg");
        }
        // Arguments are applied after the saved state, so when they exist their values win. A key
        // absent from them sets the field to null.
        Bundle args = getArguments();
        if (args != null) {
            date = (Date) args.getSerializable("date");
            taskId = args.getString("task_id_arg");
            callerId = args.getString("caller_id_arg");
        }
        // Without a caller id, onDateSet could not choose a callback, so creation fails here.
        if (callerId == null) {
            throw new IllegalStateException("no caller id in DatePickerDialogFragment");
        }
        if (date != null) {
            calendar.setTime(date);
        }
        DatePickerDialog d = new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Only the purge flow gets this title.
        if (callerId.equals("caller_id_history")) {
            d.setTitle("Choose purge date");
        }

        return  d;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only non-null values are saved, under the same keys that onCreateDialog reads back.
        if (taskId != null) {
            outState.putString("task_id_arg", taskId);
        }
        if (date != null) {
            outState.putSerializable("date", date);
        }
        if (callerId != null) {
            outState.putString("caller_id_arg", callerId);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

        // monthOfYear is zero-based, as Calendar expects, so it passes through unchanged: month 0
        // is January.
        Calendar calendar = new GregorianCalendar(year, monthOfYear, dayOfMonth);
        if (callerId != null) {

            if (callerId.equals("caller_id_task")) {
                DebugLog.log(TAG, "CallerID is task");
                // taskId can be null if neither the saved state nor the arguments carried it.
                callbacks.onTaskDateChosen(new Date(calendar.getTimeInMillis()),
                        taskId);
            } else if (callerId.equals("caller_id_history")) {
                DebugLog.log(TAG, "callerid is history");
                // Set hour/min/sec to 12a
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                callbacks.onPurgeDateChosen(new Date(calendar.getTimeInMillis()));
            }
        }
    }



}
