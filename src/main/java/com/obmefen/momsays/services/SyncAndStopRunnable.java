/*
 * Runs one sync, passing null as the first argument, then stops the service.
 */
package com.obmefen.momsays.services;

import android.content.Context;

/**
 * Runs a sync and then stops the service.
 * 
 */
class SyncAndStopRunnable implements Runnable {
	
	final SyncService service;
	final Context context;
	
	SyncAndStopRunnable(SyncService service, Context context) {
		this.service = service;
		this.context = context;
	}
	
	@Override
	public void run() {
		service.syncWithClients(null, context);
		// stopSelf only runs after syncWithClients has returned.
		service.stopSelf();
	}

}
