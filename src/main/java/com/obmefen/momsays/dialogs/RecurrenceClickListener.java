/*
 * Item listener for RecurrenceDialogFragment. It logs and forwards the tapped item's zero-based
 * position in R.array.recur_types, so the first entry gives 0.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

import com.obmefen.momsays.DebugLog;

class RecurrenceClickListener implements DialogInterface.OnClickListener {

    final RecurrenceDialogFragment owner;

    RecurrenceClickListener(RecurrenceDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugLog.log(RecurrenceDialogFragment.TAG,"onClick, which: " + which);
        owner.callbacks.onRecurrenceSelected(which);
    }
}
