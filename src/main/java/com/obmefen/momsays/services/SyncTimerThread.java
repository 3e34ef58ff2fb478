/*
 * Runs one sync pass for SyncService on its own thread. It binds MDNSCacheService, then waits on
 * startLatch until WakeLockInitializer has set wakeLock and powerSaveMode. Unless power saving is
 * on, it holds the wake lock through two syncWithClients calls at least 30 seconds apart, followed
 * by RecurrenceManager.instantiateDueRecurs. The finally block always releases the wake lock,
 * dismisses the completed-items notification, unbinds if the bind succeeded and stops the service.
 */
package com.obmefen.momsays.services;

import android.content.Context;
import android.content.Intent;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.db.RecurrenceManager;

/**
 * Thread which runs a sync pass while holding the wake lock
 * and stops the service when done or interrupted.
 */
class SyncTimerThread extends Thread {

    final SyncService service;
    private final String TAG = SyncTimerThread.class.getName();
    /**
     * Volatile, so a value written by another thread is seen by the loop; run sets it on both the
     * normal and the interrupted path, so the loop body executes once.
     */
    volatile boolean finished = false;
    Context context;

    public SyncTimerThread(SyncService service, SyncService context) {
        super("msays.syncservice.timer");
        this.service = service;
        this.context = context;
    }

    @Override
    public void run() {
        while (!finished) {
            DebugLog.log(TAG, "top of while");
            boolean bound = false;

            try {
                // bound records whether bindService succeeded, so finally unbinds only a
                // connection that was made.
                bound = service.bindService(new Intent(context,
                                MDNSCacheService.class),
                        SyncService.serviceConnection, Context.BIND_AUTO_CREATE);

                //use a latch so we know the PowerManager is initialized
                //before we call acquire on the wake lock
                DebugLog.log(TAG, "wait mpowermanager latch");
                // An interrupt while waiting goes to the InterruptedException handler, which still
                // passes through finally.
                service.startLatch.await();

                //skip the sync when power saver mode is on
                if (!service.powerSaveMode) {
                    DebugLog.log(TAG, "acquire wake lock");
                    service.wakeLock.acquire();

                    NotifyTools.dismissChangesAvailable(context);
                    service.syncWithClients(null, context);
                    // The first pass gets null and the second gets the time captured just after
                    // the first finished; if the first pass ends at 1000 ms, the second gets 1000
                    // after sleeping at least 30000 ms.
                    Long syncTime = System.currentTimeMillis();

                    //wait before the second sync pass
                    long delay = 30000;
                    DebugLog.log(TAG, "Sleeping " + delay + " millis");
                    Thread.sleep(delay);

                    service.syncWithClients(syncTime, context);
                    RecurrenceManager.instantiateDueRecurs(context);
                }

                finished = true;
            } catch (InterruptedException ex) {
                finished = true;
                DebugLog.log(TAG, "Sync timer thread interrupted");
                break;
            } finally {
                DebugLog.log(TAG, "release wake lock");
                // Cleanup runs on success, on interrupt and on any other exception alike.
                service.wakeLock.release();
                NotifyTools.dismissItemsCompleted(context);

                if (bound) {
                    try {
                        service.unbindService(SyncService.serviceConnection);
                    } catch (IllegalArgumentException iae) {
                        DebugLog.log(TAG, "unbind throws IllegalArg");
                    }
                }

                // The service asks to stop once this single pass ends, whatever its outcome.
                service.stopSelf();
            }
        }

        DebugLog.log(TAG, "Thread ends: " + Thread.currentThread().getName());
    }
}
