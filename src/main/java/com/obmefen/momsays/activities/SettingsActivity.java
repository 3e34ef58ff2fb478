package com.obmefen.momsays.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.dialogs.PrefCallbacks;

/**
 * Hosts the {@link SettingsFragment}. The confirm dialogs the fragment shows report back here
 * through {@link PrefCallbacks}, keyed by the preference key.
 */
public class SettingsActivity extends Activity implements PrefCallbacks {

    SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("SettingsActivity", "onCreate");
        // After a recreate the framework restores the fragment itself, so it is only looked up.
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (settingsFragment == null) {
            settingsFragment = new SettingsFragment();
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, settingsFragment, SettingsFragment.TAG)
                    .commit();
        }
    }

    /**
     * Yes on the rename dialog applies the new name. The battery saver notice has only OK, which
     * needs no action.
     */
    @Override
    public void onPositive(String lastConfirmKey) {
        DebugLog.log("SettingsActivity", "onPositive, key: " + lastConfirmKey);
        if (getString(R.string.pref_change_name_key).equals(lastConfirmKey)) {
            settingsFragment.confirmNameChange();
        }
    }

    @Override
    public Context getAppContext() {
        return this;
    }

    /**
     * No on the rename dialog puts the stored name back into the preference.
     */
    @Override
    public void onNegative(String lastConfirmKey) {
        DebugLog.log("SettingsActivity", "onNegative, key: " + lastConfirmKey);
        if (getString(R.string.pref_change_name_key).equals(lastConfirmKey)) {
            settingsFragment.restoreUserName();
        }
    }
}
