/*
 * Registers a backup helper for the preferences file named after the package plus "_preferences",
 * under the key "default_prefs".
 */
package com.obmefen.momsays;

import android.app.backup.BackupAgentHelper;

public class MSaysBackupAgent extends BackupAgentHelper{

	@Override
	public void onCreate() {
		PreferencesBackupHelper helper = new PreferencesBackupHelper(this, 
				this.getPackageName() + "_preferences");
		
		addHelper("default_prefs", helper);
		
	}
}
