/*
 * Dialog button handler that does nothing, for buttons that should only dismiss the dialog.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
    final TaskViewDialogFragment fragment;

    NoOpClickListener(final TaskViewDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

    }
}
