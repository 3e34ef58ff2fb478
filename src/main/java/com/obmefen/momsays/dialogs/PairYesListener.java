/*
 * Positive button of PairUserDialogFragment. It logs the click, reports a successful pairing to
 * the attached ContactListActivity, then dismisses the dialog.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

import com.obmefen.momsays.DebugLog;

class PairYesListener implements DialogInterface.OnClickListener {

    final PairUserDialogFragment owner;

    PairYesListener(PairUserDialogFragment owner) {
        this.owner = owner;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugLog.log("UserPairDialogFragment", "clicked yes");
        owner.activity.onPairingFinished(true);
        owner.dismiss();
    }


}
