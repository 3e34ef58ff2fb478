/*
 * Marks a row as pending completion by swapping its TaskDAO for a TaskHolder that wraps it, then
 * asks the list to redraw that row.
 */
package com.obmefen.momsays;

import android.view.View;

import com.obmefen.momsays.db.dao.TaskDAO;

  class CompleteClickListener implements View.OnClickListener{

    final int position;
    final TaskListAdapter adapter;


    CompleteClickListener(TaskListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        TaskHolder holder = new TaskHolder();
        holder.task = (TaskDAO) this.adapter.items.get(this.position);
        // A TaskHolder entry binds as a COMPLETED row, and binding that row starts the completion
        // countdown.
        this.adapter.items.set(this.position, holder);
        this.adapter.notifyItemChanged(this.position);


    }
}
