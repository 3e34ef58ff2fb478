/*
 * Shows an indeterminate spinner that the user cannot dismiss while a subscription cancel runs,
 * and keeps the dialog in a field so the owner can close it when the result arrives.
 */
package com.obmefen.momsays.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class CancelProgressDialogFragment extends DialogFragment {
    ProgressDialog progressDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Canceling Subscription");
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    /**
     * Works only after onCreateDialog has built the dialog, because the field starts out null.
     */
    public void cancelProgress() {
        progressDialog.cancel();
    }
}
