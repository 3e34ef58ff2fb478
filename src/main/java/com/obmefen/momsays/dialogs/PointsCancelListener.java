/*
 * Cancel-button listener for PointsEntryDialogFragment. It reports nothing, so cancelling never
 * calls the callbacks.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class PointsCancelListener implements DialogInterface.OnClickListener {

    final PointsEntryDialogFragment owner;

    PointsCancelListener(PointsEntryDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
