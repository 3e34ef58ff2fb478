/*
 * Dialog click listener whose handler does nothing, so a button wired to it just lets the
 * AlertDialog dismiss itself.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final PairWithUserDialogFragment fragment;

    CancelClickListener(final PairWithUserDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No-Op
    }
}
