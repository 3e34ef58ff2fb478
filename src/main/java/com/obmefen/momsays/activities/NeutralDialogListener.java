/*
 * A dialog button listener whose onClick does nothing, so pressing its button only lets the dialog
 * dismiss itself.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class NeutralDialogListener implements DialogInterface.OnClickListener {
    final BlankTitleDialog owner;
    NeutralDialogListener(BlankTitleDialog own) { owner = own; }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
