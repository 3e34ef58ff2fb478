/*
 * OK-button listener for PointsEntryDialogFragment. It reads both pickers at click time and passes
 * the values, boxed to Integer, to the fragment's current callbacks.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;
import android.widget.NumberPicker;

class PointsOkListener implements DialogInterface.OnClickListener {

    final PointsEntryDialogFragment owner;
    final NumberPicker duePicker;
    final NumberPicker overduePicker;

    PointsOkListener(PointsEntryDialogFragment owner, NumberPicker duePicker, NumberPicker overduePicker) {
        this.owner = owner;
        this.duePicker = duePicker;
        this.overduePicker = overduePicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.callbacks.onPointsChosen(duePicker.getValue(),
                overduePicker.getValue());
    }
}
