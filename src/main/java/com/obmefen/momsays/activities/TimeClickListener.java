/*
 * Opens a time picker preset to the time in the edit form's time text, parsed with the activity's
 * timeFormat.
 */
package com.obmefen.momsays.activities;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.dialogs.TimePickerFragment;

import java.text.ParseException;
import java.util.Date;

class TimeClickListener implements View.OnClickListener {
    final TaskListActivity activity;
    TimeClickListener(TaskListActivity act) { activity = act; }
    @Override
    public void onClick(View view) {
        CharSequence timeText = activity.editFields.timeText.getText();
        try {
            Date parsedTime = activity.timeFormat.parse(timeText.toString());
            // Both log lines only trace the parsed value through the date and time formats.
            DebugLog.log("TaskListActivity", "date after parse time: " + activity.dateFormat.format(parsedTime));
            DebugLog.log("TaskListActivity", "time after parse time: " + activity.timeFormat.format(parsedTime));
            DialogFragment timeFrag = new TimePickerFragment();
            Bundle timeArgs = new Bundle();
            timeArgs.putSerializable("date", parsedTime);
            timeFrag.setArguments(timeArgs);
            timeFrag.show(activity.getFragmentManager(), "timePicker");
        } catch (ParseException e) {
            // Unlike DueDateClickListener, which falls back to the current date, a parse failure
            // here prints the stack trace and opens no picker at all.
            e.printStackTrace();
        }
    }
}
