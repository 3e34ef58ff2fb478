package com.obmefen.momsays.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * Asks the user to confirm canceling the subscription given in the "sku_key" argument.
 * Must be shown by an {@link InAppPurchaseActivity}.
 */
public class ConfirmCancelDialogFragment extends DialogFragment {

    public ConfirmCancelDialogFragment() {
        //Required empty public constructor
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
        mBuilder.setMessage(R.string.confirm_cancel_subscription_message);
        mBuilder.setPositiveButton(R.string.yes, new ConfirmCancelClickListener(this));
        mBuilder.setNegativeButton(R.string.no, new ConfirmKeepClickListener(this));
        return mBuilder.create();
    }
}
