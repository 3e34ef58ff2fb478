/*
 * Shows the point_values string array as a list and delivers the tapped label to the host
 * activity. onAttach throws unless that activity implements PointValueCallback. After detaching,
 * callbacks falls back to a shared no-op instance, so a click that arrives late is ignored.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.obmefen.momsays.R;

/**
 * A {@link DialogFragment} that displays the point levels, and delivers the selected one to a user
 * of type {@link PointValueCallback}.
 */
public class PointValuesDialogFragment extends DialogFragment {

    private static PointValueCallback defaultCallbacks = new NoOpPointValueCallback();

    PointValueCallback callbacks = defaultCallbacks;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof PointValueCallback)) {
            throw new IllegalStateException("Activity must implement callbacks");
        }

        this.callbacks = (PointValueCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.callbacks = defaultCallbacks;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Loads the same array that the list displays, so the listener's index lines up with the
        // tapped entry.
        final String[] items = getActivity().getResources().getStringArray(R.array.point_values);
        builder.setItems(R.array.point_values, new PointValueClickListener(this, items));

        return builder.create();
    }
}
