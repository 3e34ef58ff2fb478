/*
 * Dialog button handler that deletes the shown task and reports the outcome in a toast.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.TaskDAO;

class DeleteTodoClickListener implements DialogInterface.OnClickListener {
    final TaskViewDialogFragment fragment;
    final TaskDAO task;

    DeleteTodoClickListener(final TaskViewDialogFragment fragment, final TaskDAO task) {
        this.fragment = fragment;
        this.task = task;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The task list is refreshed only when the delete succeeds; a failure shows a toast and
        // leaves the list as it was.
        if (TaskManager.deleteTask(task, fragment.getActivity())) {
            Toast.makeText(fragment.getActivity(), "Todo deleted", Toast.LENGTH_LONG).show();
            fragment.activity.refreshTasks();
        } else {
            Toast.makeText(fragment.getActivity(), "Todo not deleted", Toast.LENGTH_LONG).show();
        }
    }
}
