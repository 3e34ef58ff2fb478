package com.obmefen.momsays.services;

import android.content.Context;

/**
 * Runs a sync and then stops the service.
 * 
 */
class DelayedSyncStop implements Runnable {
	
	final SyncService service;
	final Context context;
	
	DelayedSyncStop(SyncService service, Context context) {
		this.service = service;
		this.context = context;
	}
	
	@Override
	public void run() {
		service.syncWithClients(null, context);
		service.stopSelf();
	}

}
