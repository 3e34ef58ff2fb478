package com.obmefen.momsays.services;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

/**
 * Initializes the PowerManager state and wake lock of the SyncService,
 * then releases the start latch.
 * 
 */
class WakeLockInitializer implements Runnable {
	
	final SyncService service;

	WakeLockInitializer(SyncService service) {
		this.service = service;
	}

	@Override
	public void run() {
		PowerManager mgr = (PowerManager) service.getSystemService(Context.POWER_SERVICE);

		//record whether power saver mode is on
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			service.powerSaveMode = mgr.isPowerSaveMode();
		}

		service.wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WifiSyncService");
		service.wakeLock.setReferenceCounted(false);
		service.startLatch.countDown();
	}
}
