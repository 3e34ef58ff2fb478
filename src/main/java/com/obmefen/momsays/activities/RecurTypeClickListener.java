/*
 * Each click shows a new RecurrenceDialogFragment on the task list activity's fragment manager,
 * under the tag recur_type_picker; no state is read or changed.
 */
package com.obmefen.momsays.activities;

import android.app.DialogFragment;
import android.view.View;

import com.obmefen.momsays.dialogs.RecurrenceDialogFragment;

class RecurTypeClickListener implements View.OnClickListener {
    final TaskListActivity activity;
    RecurTypeClickListener(TaskListActivity act) { activity = act; }

    @Override
    public void onClick(View view) {
        DialogFragment recurrFrag = new RecurrenceDialogFragment();
        recurrFrag.show(activity.getFragmentManager(), "recur_type_picker");
    }
}
