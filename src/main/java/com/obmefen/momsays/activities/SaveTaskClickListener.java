/*
 * Saves the task typed into the edit form: a valid title leads to a TaskDAO built from the fields,
 * added to the adapter with the repeat text and the acru checkbox state, then the keyboard hides
 * and the view switcher flips back.
 */
package com.obmefen.momsays.activities;

import android.view.View;

import com.obmefen.momsays.db.dao.TaskDAO;

class SaveTaskClickListener implements View.OnClickListener {
    final TaskListActivity activity;

    SaveTaskClickListener(TaskListActivity act) {
        activity = act;
    }

    @Override
    public void onClick(View view) {
        // A failed validation leaves the form open and unchanged.
        if (activity.validateTitle()) {
            TaskDAO task = activity.createTaskFromEditFields();

            activity.taskAdapter.addItem(task, activity.editFields.repeatView.getText().toString(), activity.editFields.acruCheckBox.isChecked());
            activity.hideKeyboard();
            activity.viewSwitcher.showPrevious();
        }
    }
}
