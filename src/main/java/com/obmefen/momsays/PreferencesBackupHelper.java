/*
 * Forwards backup and restore unchanged to SharedPreferencesBackupHelper after a DebugLog.log
 * call, which is empty, so behavior equals the base helper.
 */
package com.obmefen.momsays;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.os.ParcelFileDescriptor;

/**
 * Handles the backup of shared preferences and the restore of shared preferences onto
 * the device through <code>SharedPreferencesBackupHelper</code>, logging each call.
 *
 */
public class PreferencesBackupHelper extends SharedPreferencesBackupHelper {

    public PreferencesBackupHelper(Context context, String... prefGroups) {

        // Each prefGroups entry names a SharedPreferences file whose entries the base helper backs
        // up and restores.
        super(context, prefGroups);
        DebugLog.log("TalkingSharedPrefBackupHelper", "ctor");
    }

    @Override
    public void performBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) {

        DebugLog.log("TalkingSharedPrefBackupHelper", "performBackup");
        // The base call writes the preferences into data and records newState, which the next
        // backup compares against as its oldState.
        super.performBackup(oldState, data, newState);
    }

    @Override
    public void restoreEntity(BackupDataInputStream data) {

        DebugLog.log("TalkingSharedPrefBackupHelper", "restoreEntity");
        super.restoreEntity(data);
    }
}
