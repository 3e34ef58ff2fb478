/*
 * Wait dialog shown while the app talks to the Play store. Text set before the dialog exists is
 * kept in message and applied when onCreateDialog runs; text set later goes straight to the live
 * dialog. Dismissing or cancelling clears the pending text, so the next showing starts from the
 * default.
 */
package com.obmefen.momsays.activities;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obmefen.momsays.DebugLog;

public class PlayCommDialogFragment extends DialogFragment{

    ProgressDialog progressDialog;
    String message = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DebugLog.log("PlayCommDialogFragment", "onCreateDialog");
        // Any earlier dialog is cancelled before the fragment builds a new one, so only one is
        // open at a time.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        if (message != null) {
            progressDialog.setMessage(message);
        } else {
            progressDialog.setMessage("Connecting to Google Play Store");
        }
        progressDialog.setCancelable(false);
        return progressDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DebugLog.log("PlayCommDialogFragment", "onDismiss");
        super.onDismiss(dialog);
        message = null;
    }

    public void setMessage(String message) {
        DebugLog.log("PlayCommDialogFragment", "setMessage: " + message);
        if (progressDialog != null) {
            progressDialog.setMessage(message);
        } else {
            // Held until onCreateDialog builds the dialog.
            this.message = message;
        }
    }
    public void cancelDialog() {
        DebugLog.log("PlayCommDialogFragment", "cancel");
        progressDialog.cancel();
        message = null;
    }
}
