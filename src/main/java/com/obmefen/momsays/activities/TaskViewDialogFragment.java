/*
 * Shows one task's title and details in a dialog hosted by TaskListActivity. Complete and delete
 * buttons appear only when the arguments mark the task completable; an OK button is always
 * present. CompleteTaskClickListener uses the activity reference stored in onAttach to restart the
 * task loader.
 */
package com.obmefen.momsays.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.TaskDAO;

public class TaskViewDialogFragment extends DialogFragment {
    TaskListActivity activity;
    public TaskViewDialogFragment() {}

    @Override
    public void onAttach (Activity act) {
        super.onAttach(act);
        // Any other host fails at attach with IllegalStateException, so the listeners can rely on
        // activity being a TaskListActivity.
        if (act instanceof TaskListActivity) {
            activity = (TaskListActivity)act;
        } else {
            throw new IllegalStateException("bad parent activity");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must carry title_key, details_key, a serialized TaskDAO under task_dao and
        // task_completable_key; a missing boolean reads as false, which hides the complete and
        // delete buttons.
        String title = getArguments().getString("title_key");
        String details = getArguments().getString("details_key");
        TaskDAO task = (TaskDAO)getArguments().getSerializable("task_dao");
        boolean completable = getArguments().getBoolean("task_completable_key");
        View mDialogLayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_task_view, null);
        TextView titleView = (TextView)mDialogLayout.findViewById(R.id.textViewTitle);
        TextView detailsView = (TextView)mDialogLayout.findViewById(R.id.textViewDetails);

        titleView.setText(title);
        detailsView.setText(details);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setView(mDialogLayout);

        if (completable) {
            mBuilder.setPositiveButton(R.string.complete_task, new CompleteTaskClickListener(this, task));
            mBuilder.setNegativeButton(R.string.delete_task, new DeleteTodoClickListener(this, task));
        }
        mBuilder.setNeutralButton(R.string.ok, new NoOpClickListener(this));
        return mBuilder.create();
    }
}
