/*
 * Negative button of PairUserDialogFragment. It tells the attached ContactListActivity that
 * pairing was declined, then dismisses the dialog.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class PairNoListener implements DialogInterface.OnClickListener {

    final PairUserDialogFragment owner;

    PairNoListener(PairUserDialogFragment owner) {
        this.owner = owner;



    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.activity.onPairingFinished(false);
        owner.dismiss();
    }


}
