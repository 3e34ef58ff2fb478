package com.obmefen.momsays.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * Tells the user that sharing needs a server registration. Shown instead of the share dialog
 * while the primary user has no server id.
 */
public class RegistrationNeededDialogFragment extends DialogFragment {

    public RegistrationNeededDialogFragment() {
        //Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setMessage(R.string.share_needs_registration);
        mBuilder.setPositiveButton(R.string.ok, new RegistrationNeededOkClickListener(this));
        return mBuilder.create();
    }
}
