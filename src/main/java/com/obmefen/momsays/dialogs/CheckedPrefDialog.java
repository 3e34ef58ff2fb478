/*
 * Shows a confirmation built from fragment arguments: a message, one or two buttons, and a "do not
 * show again" check box. The host activity must implement PrefCallbacks. onAttach stores the host
 * in callbacks, and the two button listeners read that field and prefKey when a button is clicked.
 * Each listener reports the choice. If the box is ticked, it also stores a remembered flag under
 * prefKey with ":dialog" appended.
 */
package com.obmefen.momsays.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obmefen.momsays.R;

public class CheckedPrefDialog extends DialogFragment {
    /**
     * Both button listeners use this as their log tag.
     */
    public static final String TAG = CheckedPrefDialog.class.getName();


    /**
     * Set from the "key_pref_key" argument in onCreateDialog. The listeners use it for the
     * callback and to build the remembered-flag key.
     */
    String prefKey;

    String message;

    // callbacks
    PrefCallbacks callbacks = defaultCallbacks;
    /**
     * Placeholder until onAttach replaces it. Static fields are initialized when the class loads,
     * before any instance field can refer to this one.
     */
    private static PrefCallbacks defaultCallbacks = new NoOpPrefCallbacks();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without PrefCallbacks fails here on attach, rather than later when a button is
        // clicked.
        if (activity instanceof PrefCallbacks) {
            callbacks = (PrefCallbacks) activity;
        } else {
            throw new IllegalStateException("checkedpref activity must implement callbacks");
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getArguments() must be non-null, so the caller has to set the arguments before showing
        // the dialog.
        prefKey = getArguments().getString("key_pref_key");
        message = getArguments().getString("key_message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String positiveMessage = null;
        String negativeMessage = null;

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View container = inflater.inflate(R.layout.dialog_checked_pref, null);
        CheckBox checkBox = (CheckBox)container.findViewById(R.id.checkBoxDoNotShowAgain);
        if (getArguments().containsKey("key_pos_mess")) {
            positiveMessage = getArguments().getString("key_pos_mess");
        }
        if (getArguments().containsKey("key_neg_mess")) {
            negativeMessage = getArguments().getString("key_neg_mess");

        }
        // If neither label argument is present, the labels default to Yes and No. If only one is
        // present, only that button is added; for example, only "key_pos_mess" gives a single
        // positive button.
        if (positiveMessage == null && negativeMessage == null) {
            positiveMessage = getString(R.string.yes);
            negativeMessage = getString(R.string.no);
        }
        builder.setTitle(getString(R.string.app_name));
        TextView textView = (TextView)container.findViewById(R.id.textViewMessage);
        textView.setText(message);

        builder.setView(container);
        if (positiveMessage != null) {
            // Both listeners share the same check box, so its state is read when a button is
            // clicked, not here.
            builder.setPositiveButton(positiveMessage, new CheckedPrefPositiveListener(this, checkBox));
        }

        if (negativeMessage != null) {
            builder.setNegativeButton(negativeMessage, new CheckedPrefNegativeListener(this, checkBox));
        }
        return builder.create();
    }





}
