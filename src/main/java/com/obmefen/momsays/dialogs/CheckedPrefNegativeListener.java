/*
 * Handles the negative button of CheckedPrefDialog. It calls the host's onNegative with the
 * preference key. If the box is ticked, it then writes "Y" to the default shared preferences under
 * the key plus ":dialog"; for example, key "k" is stored as "k:dialog".
 */
package com.obmefen.momsays.dialogs;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.obmefen.momsays.DebugLog;

class CheckedPrefNegativeListener implements DialogInterface.OnClickListener {

    final CheckedPrefDialog owner;
    final CheckBox checkBox;

    CheckedPrefNegativeListener(CheckedPrefDialog owner, CheckBox checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The callback always runs first, whether or not the box is ticked.
        owner.callbacks.onNegative(owner.prefKey);
        if (checkBox != null && checkBox.isChecked()) {
            DebugLog.log(CheckedPrefDialog.TAG, "setting dialog remembered pref for key: " +
                    owner.prefKey + ":dialog");
            PreferenceManager.getDefaultSharedPreferences(owner.callbacks.getAppContext()).
                    edit().
                    putString(owner.prefKey + ":dialog", "Y").commit();
        }
    }
}
