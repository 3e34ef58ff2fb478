/*
 * Cancel handler for the share dialog. Its onClick body is empty, so the click has no effect
 * beyond what the dialog itself does.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

class ShareCancelClickListener implements DialogInterface.OnClickListener {
    final ShareDialogFragment fragment;

    ShareCancelClickListener(ShareDialogFragment dialog) {
        fragment = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
