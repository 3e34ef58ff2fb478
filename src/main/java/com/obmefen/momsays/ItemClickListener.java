/*
 * Forwards a tap on a task row to the activity. It passes the task, the row's position, and
 * whether the row's check button was clickable at the moment of the tap.
 */
package com.obmefen.momsays;

import android.view.View;

import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.viewholders.DailyCardViewHolder;

class ItemClickListener implements View.OnClickListener {


    final TaskListAdapter adapter;
    final int position;
    final DailyCardViewHolder holder;

    ItemClickListener(TaskListAdapter adapter, int position, DailyCardViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The clickable flag reflects the completion rules that bindTaskViewHolder applied to this
        // row.
        this.adapter.activity.onTaskClicked((TaskDAO) adapter.items.get(this.position), this.position, this.holder.checkButton.isClickable());
    }


}
