package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.obmefen.momsays.activities.ContactListActivity;

/**
 * Show a progress dialog indicating there is a search running.
 */
public class SearchingDialogFragment extends DialogFragment {

    ContactListActivity activity;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ContactListActivity) {
            this.activity = (ContactListActivity) activity;
        } else {
            throw new IllegalStateException("must have contact list as parent");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // SearchProgressDialog stops the contact search when it stops. Any way of closing this
        // dialog therefore ends the search.
        ProgressDialog progressDialog = new SearchProgressDialog(this, getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Searching for nearby contacts");
        // Back cancels the dialog, which also ends in stopContactSearch.
        progressDialog.setCancelable(true);
        return progressDialog;
    }



}
