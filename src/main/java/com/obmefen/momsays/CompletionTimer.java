/*
 * Runs the delayed commit of rows that were marked complete. When the countdown set up by
 * TaskListAdapter ends, each TaskHolder in the adapter's list is passed to
 * TaskManager.completeTask. Tasks that complete trigger one full view rebuild. Tasks that don't
 * complete are replaced by a fresh copy read from the database. Every processed task gets transmit
 * rows, and a single sync with all clients runs after the loop if any task was processed.
 */
package com.obmefen.momsays;

import android.os.CountDownTimer;

import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.dao.TaskDAO;

 class CompletionTimer extends CountDownTimer {


    final TaskListAdapter adapter;

    CompletionTimer(TaskListAdapter adapter, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.adapter = adapter;
    }

    public void onTick(long millisUntilFinished) {
        DebugLog.log("TaskListAdapter", "onTick ");
    }

    public void onFinish() {
        DebugLog.log("TaskListAdapter", "onFinish");
        // Clearing the reference records that no countdown is pending now that this one has fired.
        this.adapter.countDownTimer = null;

        boolean syncNeeded = false;
        boolean rebuildNeeded = false;
        for (int i = 0; i < this.adapter.items.size(); i++) {

            Object item = this.adapter.items.get(i);
            if (item instanceof TaskHolder) {
                TaskHolder holder = (TaskHolder) item;
                DebugLog.log("TaskListAdapter","Found completed item "+holder.task.mTitle);
                if (TaskManager.completeTask(holder.task, this.adapter.activity)){
                    DebugLog.log("TaskListAdapter", "completed item");
                    rebuildNeeded = true;
                }else{
                    // change item back... db not equal to new dto
                    DebugLog.log("TaskListAdapter", "changed item");

                    DebugLog.log("TaskListAdapter", "dbTaskDao id " + TaskDAO.retrieveById(this.adapter.activity, holder.task.mId).mId);
                    // Completion was refused, so the row goes back to the task as stored in the
                    // database and loses its completed state.
                    this.adapter.items.set(i, TaskDAO.retrieveById(this.adapter.activity, holder.task.mId));
                    this.adapter.notifyItemChanged(i);
                }

                UserTaskTransmit.createRowsForTask(holder.task.mId, this.adapter.activity);
                syncNeeded = true;

            }

        }


        // The rebuild and the sync each run once after the loop, not once per task.
        if (rebuildNeeded) {
            DebugLog.log("TaskListAdapter", "items completed, rebuild view");
            this.adapter.activity.rebuildView();
        }
        if (syncNeeded) {
            DebugLog.log("TaskListAdapter", "need to sync");
            NetworkUtils.syncWithAllClients(this.adapter.activity);
        }

    }
}
