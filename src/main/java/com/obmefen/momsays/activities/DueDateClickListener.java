/*
 * Opens a date picker preset to the date in the edit form's due date field.
 */
package com.obmefen.momsays.activities;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import com.obmefen.momsays.dialogs.DatePickerFragment;

import java.text.ParseException;
import java.util.Date;

class DueDateClickListener implements View.OnClickListener {
    final TaskListActivity activity;
    DueDateClickListener(TaskListActivity act) { activity = act; }
    @Override
    public void onClick(View view) {
        CharSequence dateText = activity.editFields.dueDateView.getText();
        Date oldDate = new Date();
        // If the text does not parse with the activity's dateFormat, the stack trace is printed
        // and the picker opens on the current date instead.
        try {
            oldDate = activity.dateFormat.parse(dateText.toString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        DialogFragment dateFrag = new DatePickerFragment();
        Bundle dateArgs = new Bundle();
        dateArgs.putSerializable("date", oldDate);
        dateArgs.putString("task_id_arg", null);
        dateArgs.putString("caller_id_arg", "caller_id_task");
        dateFrag.setArguments(dateArgs);
        dateFrag.show(activity.getFragmentManager(), "datepicker");
    }
}
