/*
 * Shows a task's due and overdue points in a dialog when its points badge is tapped. The dialog
 * names the user passed in as owner, which the adapter sets to the task's assignee, or shows "You"
 * when that user is the current user.
 */
package com.obmefen.momsays;

import android.view.View;

import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.dialogs.TaskPointsDialogFragment;

import java.util.Date;

class PointsClickListener implements View.OnClickListener {



    final UserDAO owner;
    final UserDAO currentUser;
    final TaskDAO task;
    final TaskListAdapter adapter;

    PointsClickListener(TaskListAdapter adapter, UserDAO owner, UserDAO currentUser, TaskDAO task) {
        this.adapter = adapter;
        this.owner = owner;
        this.currentUser = currentUser;
        this.task = task;
    }

    @Override
    public void onClick(View v) {

        // When no user was found for the row, the tap does nothing.
        if (this.owner != null){

            String name = this.owner.mUser;
            if (this.owner.mUser.equals(this.currentUser.mUser)){

                name = "You";

            }

            // The due date is stored as epoch milliseconds and is wrapped in a Date for the
            // dialog.
            TaskPointsDialogFragment.showTaskPoints(this.task.mDuePoints, this.task.mOverduePoints,
                    name, new Date(this.task.mDueDate), this.adapter.activity.getFragmentManager());





        }


    }



}
