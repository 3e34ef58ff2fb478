package com.obmefen.momsays.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * Message dialog with an empty title and a single OK button. The message comes from the
 * "message_key" argument.
 */
public class BlankTitleDialog extends DialogFragment {

    public BlankTitleDialog() {
        //Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle("");
        mBuilder.setMessage(getArguments().getString("message_key"));
        mBuilder.setNeutralButton(R.string.ok, new NeutralDialogListener(this));
        return mBuilder.create();
    }
}
