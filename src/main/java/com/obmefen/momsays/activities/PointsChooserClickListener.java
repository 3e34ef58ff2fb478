/*
 * Each click shows a new PointValuesDialogFragment on the task list activity's fragment manager,
 * under the tag points_chooser; no state is read or changed.
 */
package com.obmefen.momsays.activities;

import android.view.View;

import com.obmefen.momsays.dialogs.PointValuesDialogFragment;

class PointsChooserClickListener implements View.OnClickListener {
    final TaskListActivity activity;
    PointsChooserClickListener(TaskListActivity act) { activity = act; }

    @Override
    public void onClick(View view) {
        PointValuesDialogFragment pvdf = new PointValuesDialogFragment();
        pvdf.show(activity.getFragmentManager(), "points_chooser");
    }
}
