/*
 * Undoes a pending completion by putting the wrapped TaskDAO back in place of the TaskHolder at
 * the bound position and redrawing that row.
 */
package com.obmefen.momsays;

import android.view.View;

  class UndoCompleteListener implements View.OnClickListener {


    final TaskListAdapter adapter;
    final int position;

    UndoCompleteListener(TaskListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {

        TaskHolder holder = (TaskHolder) this.adapter.items.get(this.position);
        // The shared countdown keeps running, but when it fires this row is no longer a
        // TaskHolder, so it is not committed.
        this.adapter.items.set(this.position, holder.task);
        this.adapter.notifyItemChanged(this.position);

    }


}
