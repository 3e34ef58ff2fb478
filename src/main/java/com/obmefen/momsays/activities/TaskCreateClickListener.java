/*
 * Handles the create task button by logging and calling setupAndShowCreateTask on the task list
 * activity with a null argument.
 */
package com.obmefen.momsays.activities;

import android.view.View;

import com.obmefen.momsays.DebugLog;

class TaskCreateClickListener implements View.OnClickListener {
    final TaskListActivity activity;

    TaskCreateClickListener(TaskListActivity act) { activity = act; }

    @Override
    public void onClick(View view) {
        DebugLog.log("TaskListActivity", "onTaskCreateClick");
        activity.setupAndShowCreateTask(null);
    }

}
