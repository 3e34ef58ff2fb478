/*
 * Shows the app's preference screen and reacts to changes in it. The shared preference listener is
 * registered in onStart and removed in onStop, so changes are handled only while the fragment is
 * started. Every change requests a backup; then, depending on the key, it resets the notification
 * alarm, starts or stops the network sync services, handles a user name change, or warns about
 * single-user battery use. confirmNameChange applies the new name to the stored user, and
 * restoreUserName puts the stored name back into the preference.
 */
package com.obmefen.momsays.activities;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.SyncAlarmReceiver;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.dialogs.CheckedPrefDialog;
import com.obmefen.momsays.services.NetworkServersService;
import com.obmefen.momsays.services.SyncService;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = SettingsFragment.class.getName();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        addPreferencesFromResource(R.xml.pref_all);
    }

    ;

    @Override
    public void onStart() {
        super.onStart();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        DebugLog.log(TAG, "onResume");
        // Reloads the primary user's name from UserDAO on every resume, so the summary and the
        // edit box show the stored name rather than whatever the preference last held.
        String curUserName = UserDAO.getPrimaryUser(getActivity()).mUser;
        findPreference(getString(R.string.pref_change_name_key)).setSummary(curUserName);
        ((EditTextPreference) findPreference(getString(R.string.pref_change_name_key))).getEditText().setText(curUserName);
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        DebugLog.log(TAG, "enter onPreferenceTreeClick, preference: " + preference.getTitle());
        // The user name preference is matched by its literal title "User Name", and its edit box
        // is then set to the stored name from UserDAO.
        if (preference instanceof EditTextPreference && preference.getTitle().equals("User Name")) {
            DebugLog.log(TAG, "clicked user name");
            ((EditTextPreference) preference).getEditText().setText(UserDAO.getPrimaryUser(getActivity()).mUser);
        }

        // The two reset items are also recognised by title, in separate ifs; every click still
        // reaches super.onPreferenceTreeClick, and its result is returned.
        if (preference.getTitle().equals(getString(R.string.reset_dialogs_pref_title))) {
            NetworkUtils.removeDialogPrefs(getActivity());
            Toast.makeText(getActivity(), "Dialogs Reset", Toast.LENGTH_LONG).show();
        }

        if (preference.getTitle().equals(getString(R.string.reset_help_pref_title))) {
            NetworkUtils.clearShowcasePrefs(getActivity());
            Toast.makeText(getActivity(), "Showcase help reset",  Toast.LENGTH_LONG).show();
        }

        boolean retVal = super.onPreferenceTreeClick(preferenceScreen, preference);
        DebugLog.log(TAG, "leave onPreferenceTreeClick");
        return retVal;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        DebugLog.log(TAG, "enter onSharedPreferenceChanged, key: " + key);

        // Any key change requests a backup through BackupManager.dataChanged before the
        // key-specific handling below.
        BackupManager mBackupManager = new BackupManager(getActivity());
        mBackupManager.dataChanged();

        if (key.equals(getString(R.string.pref_notification_freq_key))) {
            SyncAlarmReceiver.resetNotificationAlarm(getActivity());

        } else if (key.equals(getString(R.string.sync_switch_id))) {
            DebugLog.log(TAG, "sync change");

            // getString gives null when the key is absent; "wifi" and "both" start
            // NetworkServersService, "never" and "server" stop it and SyncService, and any other
            // value changes nothing.
            String newSyncPref = sharedPrefs.getString(key, null);
            DebugLog.log(TAG, "sync_switch: " + newSyncPref);

            if (newSyncPref != null) {
                if (newSyncPref.equals("wifi") || newSyncPref.equals("both")) {
                    Intent intent = new Intent(getActivity(), NetworkServersService.class);
                    getActivity().startService(intent);
                }
                if (newSyncPref.equals("never") || newSyncPref.equals("server")) {
                    NetworkServersService.stop(getActivity());
                    SyncService.stop(getActivity());
                }
            }
            else {
                // With no sync value at all, wifi syncing is also switched off in UtilityTable,
                // besides stopping both services.
                UtilityTable.setShouldSyncWifi(false, getActivity());
                NetworkServersService.stop(getActivity());
                SyncService.stop(getActivity());
            }
        } else if (key.equals(getString(R.string.pref_change_name_key))) {
            DebugLog.log(TAG, "Name change detected new: " + sharedPrefs.getString(key, "No Value"));

            String curUserName = UserDAO.getPrimaryUser(getActivity()).mUser;
            // The name is read back with an "UNSET" default, so a removed name preference is
            // ignored, and so is a name equal to the stored one.
            String newName = getPreferenceManager().getSharedPreferences().getString(key, "UNSET");
            if (!newName.equals("UNSET")) {
                DebugLog.log(TAG, "new name not UNSET");
                if (!newName.equals(curUserName)) {
                    String dialogKey = getString(R.string.pref_change_name_key) + ":dialog";
                    DebugLog.log(TAG, "new name different, dialogKey: " + dialogKey);

                    // The confirmation dialog is shown only while the key with ":dialog" appended
                    // is missing from the default shared preferences; once that key exists, the
                    // name is applied at once through confirmNameChange.
                    if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).contains(dialogKey)) {
                        CheckedPrefDialog cpd = new CheckedPrefDialog();
                        Bundle prefBundle = new Bundle();
                        prefBundle.putString("key_pref_key", key);
                        prefBundle.putString("key_message", getString(R.string.change_name_confirm_message));

                        cpd.setArguments(prefBundle);
                        cpd.show(getFragmentManager(), key);

                    } else {
                        confirmNameChange();
                    }
                }
            }
        } else if (key.equals(getString(R.string.pref_battery_saver_key))) {
            String newBatteryUsePref = sharedPrefs.getString(key, null);
            // Only a switch to the single-user battery value triggers the warning, and only while
            // key + ":dialog" is absent; in every other case nothing more happens for this key.
            if (newBatteryUsePref != null && newBatteryUsePref.equals(getString(R.string.single_user_battery_use_value))) {
                String dialogKey = key + ":dialog";
                if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).contains(dialogKey)) {
                    CheckedPrefDialog cpd = new CheckedPrefDialog();
                    Bundle prefBundle = new Bundle();
                    prefBundle.putString("key_pref_key", key);
                    prefBundle.putString("key_message", "Note! Setting Battery Use to Single User will stop all local (Wifi) and Internet syncing.  You will not be able to share tasks with your contacts.  Single User mode is engaged automatically when the battery level falls below 15 percent.");
                    prefBundle.putString("key_pos_mess", getString(R.string.ok));
                    cpd.setArguments(prefBundle);
                    cpd.show(getFragmentManager(), key);
                }
            }
        }

        DebugLog.log(TAG, "leave onSharedPreferenceChanged");
    }

    ;

    public void confirmNameChange() {
        DebugLog.log(TAG, "onConfirmNameChange");
        String curUserName = UserDAO.getPrimaryUser(getActivity()).mUser;
        // Reads the new name with an "UNSET" fallback, then passes it to setUserAndPhoneId with
        // the current time in milliseconds, as a string, as the second argument.
        String newName = getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_change_name_key), "UNSET");
        DebugLog.log(TAG, "old/new " + curUserName + "/" + newName);

        UtilityTable.setUserAndPhoneId(getActivity(), newName, Long.toString(System.currentTimeMillis()));

        // The summary is updated so the screen shows the applied name without waiting for the next
        // onResume.
        findPreference(getString(R.string.pref_change_name_key)).setSummary(newName);
    }

    public void restoreUserName() {
        // The listener is removed around the write, so that putting the stored name back does not
        // fire onSharedPreferenceChanged and start another name change round.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        String curUserName = UserDAO.getPrimaryUser(getActivity()).mUser;
        // commit writes synchronously, so the value is stored before the listener is registered
        // again.
        getPreferenceManager().getSharedPreferences().edit().putString(getString(R.string.pref_change_name_key), curUserName).commit();

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        DebugLog.log(TAG, "set summary and edit text to: " + curUserName);
        // The summary and the edit box are both set back to the stored name, matching what
        // onResume shows.
        findPreference(getString(R.string.pref_change_name_key)).setSummary(curUserName);
        ((EditTextPreference) findPreference(getString(R.string.pref_change_name_key))).getEditText().setText(curUserName);
    }

}
