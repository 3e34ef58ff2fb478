/*
 * Sets the task list activity's recurChanged flag whenever the acru checkbox toggles, in either
 * direction; nothing here ever sets the flag back to false.
 */
package com.obmefen.momsays.activities;

import android.widget.CompoundButton;

import com.obmefen.momsays.DebugLog;

class AcruCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final TaskListActivity activity;

    AcruCheckedListener(TaskListActivity act) { activity = act; }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        DebugLog.log("TaskListActivity", "checkboxAcru onCheckedChanged");
        activity.recurChanged = true;
    }
}
