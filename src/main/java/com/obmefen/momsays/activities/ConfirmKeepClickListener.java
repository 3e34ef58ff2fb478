/*
 * Handles the keep option of the cancel-subscription dialog. It only logs the click, so the
 * subscription is left as it is.
 */
package com.obmefen.momsays.activities;

import android.content.DialogInterface;

import com.obmefen.momsays.DebugLog;

class ConfirmKeepClickListener implements DialogInterface.OnClickListener {
    final ConfirmCancelDialogFragment fragment;

    ConfirmKeepClickListener(ConfirmCancelDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DebugLog.log("InAppPurchaseActivity", "don't cancel clicked");
        // do nothing
    }
}
