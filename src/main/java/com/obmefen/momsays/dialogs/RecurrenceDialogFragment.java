/*
 * Shows the entries of R.array.recur_types as a plain list. Tapping one makes
 * RecurrenceClickListener pass its index to callbacks, which onAttach sets to the host's
 * RecurrenceCallbacks. The no-op default stays in place until then.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * Dialog to pick the recurrence period for a task.
 */
public class RecurrenceDialogFragment extends DialogFragment {
    public static final String TAG = RecurrenceDialogFragment.class.getName();
    private static RecurrenceCallbacks defaultCallbacks = new NoOpRecurrenceCallbacks();
    /**
     * Package-private so RecurrenceClickListener can call it through its owner.
     */
    RecurrenceCallbacks callbacks = defaultCallbacks;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RecurrenceCallbacks) {
            callbacks = (RecurrenceCallbacks) activity;
        } else {
            throw new IllegalStateException("Activity must implement callbacks");
        }

    }





    /**
     * Called to create a dialog.
     * @param savedInstanceState the saved instance state (unused).
     * @return the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = null;

        Activity activity = getActivity();
        // With no activity, no builder is made and the method returns null.
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setItems(R.array.recur_types, new RecurrenceClickListener(this));

            dialog = builder.create();
        }
        return dialog;

    }
}
