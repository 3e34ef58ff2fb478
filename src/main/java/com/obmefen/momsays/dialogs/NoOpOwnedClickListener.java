/*
 * Click listener that keeps its owner but ignores clicks, so the button only closes the dialog.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class NoOpOwnedClickListener implements DialogInterface.OnClickListener {

    final ClickListenerOwner owner;

    NoOpOwnedClickListener(ClickListenerOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
