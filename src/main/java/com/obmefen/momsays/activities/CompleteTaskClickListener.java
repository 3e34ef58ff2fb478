/*
 * Handles the complete button of the task view dialog by asking TaskManager to complete the task
 * and then showing a toast with the outcome.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;
import android.widget.Toast;

import com.obmefen.momsays.R;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.dao.TaskDAO;

class CompleteTaskClickListener implements DialogInterface.OnClickListener {
    final TaskViewDialogFragment fragment;
    final TaskDAO task;
    CompleteTaskClickListener(TaskViewDialogFragment frag, TaskDAO t) {
        fragment = frag; task = t;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        boolean completionSuccess = TaskManager.completeTask(task, fragment.getActivity());
        if (completionSuccess) {
            Toast.makeText(fragment.getActivity(), fragment.getActivity().getString(R.string.todo_completed), Toast.LENGTH_LONG).show();
            // The task loader restarts only on success, through the activity that
            // TaskViewDialogFragment.onAttach stored, so the list picks up the change; on failure
            // the list is left as it was.
            fragment.activity.restartTaskLoader();
        } else {
            Toast.makeText(fragment.getActivity(), R.string.todo_not_completed, Toast.LENGTH_LONG).show();
        }
    }
}
