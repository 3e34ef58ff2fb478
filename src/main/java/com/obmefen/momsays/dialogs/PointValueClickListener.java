package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class PointValueClickListener implements DialogInterface.OnClickListener {

    final PointValuesDialogFragment dialog;
    final String[] values;

    PointValueClickListener(final PointValuesDialogFragment dialog, final String[] values) {
        this.dialog = dialog;
        this.values = values;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // The which index comes from the list built from the same array, so it stays in range.
        this.dialog.callbacks.onPointValueSelected(values[which]);
    }
}
