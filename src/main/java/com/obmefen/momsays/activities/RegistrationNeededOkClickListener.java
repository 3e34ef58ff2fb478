/*
 * Click listener for the OK button of the registration notice; its onClick does nothing, and the
 * alert dialog closes itself on the click.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class RegistrationNeededOkClickListener implements DialogInterface.OnClickListener {
    final RegistrationNeededDialogFragment owner;

    RegistrationNeededOkClickListener(RegistrationNeededDialogFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
