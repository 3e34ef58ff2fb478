/*
 * Android service that keeps one background thread running the mDNS cache loop in MdnsRunnable. It
 * also exposes a messenger whose handler only logs a hello. The thread is started in onCreate and
 * replaced on each start command. onDestroy interrupts the thread and waits up to half a second
 * for it to end. Bound clients receive the messenger's binder, so they can send it messages.
 */
package com.obmefen.momsays.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import com.obmefen.momsays.DebugLog;

public class MDNSCacheService extends Service {
    public static final String TAG = MDNSCacheService.class.getName();

    Thread mdnsThread;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service, so
     * messages are handled there.
     */
    final Messenger messenger = new Messenger(new HelloHandler());

    public MDNSCacheService() {
        DebugLog.log(TAG, "ctor");
    }

    public void onCreate() {
        super.onCreate();
        DebugLog.log(TAG, "onCreate");
        mdnsThread = new Thread(new MdnsRunnable(this));
        mdnsThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(TAG, "onStartCommand");
        // A thread that is still running is stopped first; a new thread starts either way, so
        // one that ended (no accepted access point yet) is started again.
        if (mdnsThread != null && mdnsThread.isAlive()) {
            mdnsThread.interrupt();
            try {
                // The wait is bounded at half a second, so a stop request never blocks the caller
                // for long.
                mdnsThread.join(500);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
        mdnsThread = new Thread(new MdnsRunnable(this));
        mdnsThread.start();
        // Not sticky: if the process is killed, the system does not recreate the service until
        // another start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(TAG, "onDestroy");
        if (mdnsThread != null && mdnsThread.isAlive()) {
            mdnsThread.interrupt();
            try {
                // The bounded join keeps onDestroy from holding up the main thread while the loop
                // ends.
                mdnsThread.join(500);
            } catch (InterruptedException ex) {
                // do nothing
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.log(TAG, "onBind");
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.log(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLog.log(TAG, "onRebind");
        super.onRebind(intent);
    }
}
