/*
 * Lets the user pick due and overdue points on two number pickers and reports them to the host's
 * PointsCallbacks. onAttach installs the host as callbacks, and onDetach puts the no-op default
 * back. PointsOkListener reads both pickers when OK is clicked and calls onPointsChosen through
 * that field.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import com.obmefen.momsays.R;

public class PointsEntryDialogFragment extends DialogFragment {
    private static PointsCallbacks defaultCallbacks = new NoOpPointsCallbacks();


    PointsCallbacks callbacks = defaultCallbacks;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PointsCallbacks) {
            callbacks = (PointsCallbacks) activity;

        } else {
            throw new IllegalStateException("activity must implement callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a late OK click reaches the no-op object instead of the departed activity.
        callbacks = defaultCallbacks;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        NumberPicker dueNumberPicker;
        NumberPicker overdueNumberPicker;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.dialog_custom_points_entry, null);

        dueNumberPicker = (NumberPicker)layout.findViewById(R.id.numberPickerDue);
        overdueNumberPicker = (NumberPicker)layout.findViewById(R.id.numberPickerOverdue);
        // The 0 to 99 range is set before any value, so the initial values below are placed within
        // it.
        dueNumberPicker.setMinValue(0);
        overdueNumberPicker.setMinValue(0);
        dueNumberPicker.setMaxValue(99);
        overdueNumberPicker.setMaxValue(99);

        // Optional array of at least two entries: index 0 seeds the due picker and index 1 the
        // overdue picker. For example, {5, 2} opens on 5 and 2. getArguments() must be non-null
        // even when the array is absent.
        int [] values = getArguments().getIntArray("points_array_key");

        if (values != null) {
            dueNumberPicker.setValue(values[0]);
            overdueNumberPicker.setValue(values[1]);
        }

        builder.setPositiveButton(R.string.ok, new PointsOkListener(this, dueNumberPicker, overdueNumberPicker) );
        builder.setNegativeButton(R.string.cancel, new PointsCancelListener(this) );


        builder.setView( layout );

        return builder.create();
    }
}
