/*
 * OK-button listener for MessageDialogFragment that does nothing. AlertDialog closes itself after
 * the click.
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;

class MessageOkListener implements DialogInterface.OnClickListener {

    final MessageDialogFragment owner;

    MessageOkListener(MessageDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // nothing to do
    }


}
