/*
 * Negative button listener for PairServerDialogFragment; onClick does nothing, so no pair request
 * is made and the dialog simply dismisses.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class PairCancelClickListener implements DialogInterface.OnClickListener {

    final PairServerDialogFragment fragment;
    PairCancelClickListener(PairServerDialogFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

    }
}
