/*
 * Builds a yes/no dialog that asks to confirm pairing with a named user; yes passes the server id
 * and name to PairConfirmClickListener, and no goes to PairCancelClickListener.
 */
package com.obmefen.momsays.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

public class PairServerDialogFragment extends DialogFragment {

    public PairServerDialogFragment() {
        //Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String user = args.getString("user_name");
        // Arguments must be set with user_name and server_id; Bundle.getInt gives 0 when server_id
        // is absent, and the message is the confirm string directly followed by the name and "?".
        Integer serverId = args.getInt("server_id");
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setMessage(getString(R.string.confirm_pair_dialog_message) + user + "?");
        mBuilder.setPositiveButton(R.string.yes, new PairConfirmClickListener(this, serverId, user));
        mBuilder.setNegativeButton(R.string.no, new PairCancelClickListener(this));
        return mBuilder.create();
    }
}
