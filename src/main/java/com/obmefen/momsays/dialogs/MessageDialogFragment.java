/*
 * Shows the single message from the "message_key" argument, with an OK button that only closes the
 * dialog.
 */
package com.obmefen.momsays.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * The public no-argument constructor lets the framework re-create the fragment, for example
     * after a rotation.
     */
    public MessageDialogFragment() {
        super();
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message_key");
        // A missing message fails at creation instead of showing an empty dialog.
        if (message == null) {
            throw new IllegalStateException("must have message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new MessageOkListener(this));
        return builder.create();

    }


}
