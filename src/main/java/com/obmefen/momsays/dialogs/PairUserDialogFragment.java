/*
 * Asks whether to pair with a user, showing the name from "user_key" and the picture from
 * "bitmap_key". The host must be a ContactListActivity, which onAttach keeps in activity.
 * PairYesListener and PairNoListener call its onPairingFinished with true or false, then dismiss
 * the dialog.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmefen.momsays.R;
import com.obmefen.momsays.activities.ContactListActivity;

public class PairUserDialogFragment extends DialogFragment {

    /**
     * Set in onAttach. The button listeners read it directly, so it must be set before any click.
     */
    ContactListActivity activity;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ContactListActivity) {
            this.activity = (ContactListActivity) activity;
        } else {
            throw new IllegalStateException("can only be used from ContactListActivity");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String user = getArguments().getString("user_key");
        Bitmap bitmap = getArguments().getParcelable("bitmap_key");
        // Both arguments are required, so a missing one fails at creation rather than leaving an
        // empty name or picture.
        if ( bitmap == null || user == null ) {
            throw new IllegalStateException("no user or no bitmap");
        }

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_pair_with_user, null);

        TextView textViewUserName = (TextView)layout.findViewById(R.id.textViewPairDialogUser);
        ImageView imageView = (ImageView)layout.findViewById(R.id.imageViewPairDialog);

        textViewUserName.setText(user);
        imageView.setImageBitmap(bitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        builder.setPositiveButton(R.string.yes, new PairYesListener(this));
        builder.setNegativeButton(R.string.no, new PairNoListener(this));

        return builder.create();
    }

}
