/*
 * Shows a paired user's name and picture under a question, with three buttons. Each button's
 * listener receives this fragment, and two of them also get the UserDAO from the arguments. The
 * arguments "user_key", "bitmap_key" and "user_dao_key" are all required. onCreateDialog refreshes
 * the activity field from the host, so it holds a ContactListActivity whichever constructor built
 * the fragment.
 */
package com.obmefen.momsays.dialogs;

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
import com.obmefen.momsays.db.dao.UserDAO;

public class PairWithUserDialogFragment extends DialogFragment {
    public static final String TAG = PairWithUserDialogFragment.class.getName();

    /**
     * The host screen, set by the first constructor and set again in onCreateDialog.
     */
    ContactListActivity activity;

    /**
     * Only instances built here have the activity before onCreateDialog runs. Re-created instances
     * get it there.
     */
    public PairWithUserDialogFragment(ContactListActivity activity) {

        this.activity = activity;
    }

    /** The framework re-creates the dialog with this, after a rotation for example. */
    public PairWithUserDialogFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reading the host again sets the field even after the no-argument constructor. The cast
        // throws ClassCastException if the host is not a ContactListActivity.
        activity = (ContactListActivity) getActivity();
        String user = getArguments().getString("user_key");
        Bitmap bitmap = getArguments().getParcelable("bitmap_key");
        UserDAO userDAO = (UserDAO) getArguments().getSerializable("user_dao_key");
        if ( bitmap == null || user == null || userDAO == null ) {
            throw new IllegalStateException("no user or no bitmap or no dao");
        }

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_pair_with_user, null);

        TextView textViewUserName = (TextView)layout.findViewById(R.id.textViewPairDialogUser);
        ImageView imageView = (ImageView)layout.findViewById(R.id.imageViewPairDialog);
        TextView textViewQuestion = (TextView)layout.findViewById(R.id.textViewPairDialogMessage);

        // The question text comes from a string resource. PairUserDialogFragment uses the same
        // layout but leaves this view unset.
        textViewQuestion.setText(getString(R.string.paired_user_dialog_text));
        textViewUserName.setText(user);
        imageView.setImageBitmap(bitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        // The positive button goes to DeleteUserClickListener and the neutral button to
        // CreateTaskClickListener, both given the UserDAO. The negative button goes to
        // CancelClickListener.
        builder.setPositiveButton(R.string.yes, new DeleteUserClickListener(this, userDAO));
        builder.setNegativeButton(R.string.no, new CancelClickListener(this));
        builder.setNeutralButton(R.string.create_task, new CreateTaskClickListener(this, userDAO));

        return builder.create();
    }




}
