/*
 * Turns a tapped list index into its label and passes that label to the owning fragment's current
 * callbacks.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class PointValueClickListener implements DialogInterface.OnClickListener {

    final PointValuesDialogFragment owner;
    final String[] values;

    PointValueClickListener(final PointValuesDialogFragment owner, final String[] values) {
        this.owner = owner;
        this.values = values;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The index is only valid if values holds the same entries, in the same order, as the list
        // the dialog shows.
        this.owner.callbacks.onPointValueSelected(values[which]);
    }
}
