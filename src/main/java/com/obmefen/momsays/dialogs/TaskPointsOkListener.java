/*
 * OK-button listener for TaskPointsDialogFragment that does nothing; the click only closes the
 * dialog.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class TaskPointsOkListener implements DialogInterface.OnClickListener {

    final TaskPointsDialogFragment owner;

    TaskPointsOkListener(TaskPointsDialogFragment owner) {
        this.owner = owner;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
