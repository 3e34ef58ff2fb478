package com.obmefen.momsays.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * Offers ways to share an invite link with a contact. Shown only for a user registered with the
 * server, since the link carries the server id.
 */
public class ShareDialogFragment extends DialogFragment {

    public ShareDialogFragment() {
        //Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setTitle(R.string.share_dialog_title);
        mBuilder.setPositiveButton(R.string.share_by_email, new ShareByEmailClickListener(this));
        mBuilder.setNegativeButton(R.string.cancel, new ShareCancelClickListener(this));
        return mBuilder.create();
    }
}
