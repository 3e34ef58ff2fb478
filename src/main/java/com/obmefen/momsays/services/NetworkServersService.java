/*
 * Android service that runs this phone's discovery server and Wi-Fi sync server threads. It also
 * builds a JmDNS instance on a helper thread, which publishes the result through jmdnsLatch and
 * the volatile jmdns and ipAddress fields. Each start command stops the service if Wi-Fi is down.
 * When the intent carries the reset extra, it interrupts both servers and rereads the phone id. It
 * then starts any server thread that is not alive, provided UtilityTable says to sync. The first
 * start records a static time, and a start command after a day clears it and stops the service.
 * onDestroy interrupts and joins the threads, closes JmDNS and records the servers as down.
 */
package com.obmefen.momsays.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.TaskDAO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import javax.jmdns.JmDNS;

public class NetworkServersService extends Service {
    public static final String TAG = NetworkServersService.class.getName();
    MainApplication application;

    /**
     * Created in onCreate but started only from onStartCommand. Each server receives this service
     * both as context and as owner.
     */
    DiscoveryServer discoveryThread = null;
    WifiSyncServerThread syncThread = null;
    Thread jmdnsThread;
    /**
     * Written by JmdnsCreateRunnable on its own thread and read in onDestroy, hence volatile.
     */
    volatile JmDNS jmdns;

    /**
     * Counted down by JmdnsCreateRunnable only after jmdns has been set.
     */
    CountDownLatch jmdnsLatch = null;
    volatile String ipAddress = null;
    String localId;

    /**
     * Static, so the start time survives from one service instance to the next within the same
     * process.
     */
    private static Long lastStartTime = null;
    /**
     * 86400000 ms is 24 hours.
     */
    private static Long RESTART_INTERVAL_MS = 86400000L;

    @Override
    public void onCreate() {
        DebugLog.log(TAG, "onCreate");
        super.onCreate();
        discoveryThread = new DiscoveryServer(this, this, (MainApplication) getApplication());
        syncThread = new WifiSyncServerThread(this, this, (MainApplication) getApplication());

        application = (MainApplication) this.getApplication();

        // The latch must exist before the helper thread starts, because that thread counts it
        // down.
        jmdnsLatch = new CountDownLatch(1);
        // create jmdns on a separate thread
        jmdnsThread = new Thread(new JmdnsCreateRunnable(this), "msays.networkserver.getjmdns");
        jmdnsThread.start();

        localId = UtilityTable.getPhoneId(DatabaseHelper.getInstance(this).getReadableDatabase());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log(TAG, "onStartCommand");

        if(lastStartTime == null) {
            lastStartTime = System.currentTimeMillis();
        }

        if (!NetworkUtils.isWifiUp(this, (MainApplication) getApplication())) {
            DebugLog.log(TAG, "stopping for no wifi");
            stopSelf();
            return START_NOT_STICKY;
        }

        // If the servers end within their join timeouts, they are no longer alive, so the
        // shouldSync branch below starts fresh ones that see the reread localId.
        if(intent != null && intent.hasExtra("reset_servers_key")) {
            DebugLog.log(TAG, "intent hasExtra");

            if(syncThread != null && syncThread.isAlive()) {
                DebugLog.log(TAG, "interrupting sync thread");
                syncThread.interrupt();
                try {
                    syncThread.join(500);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            if(discoveryThread != null && discoveryThread.isAlive()) {
                DebugLog.log(TAG, "interrupting discovery thread");
                discoveryThread.interrupt();
                try {
                    discoveryThread.join(500);
                }
                catch(InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            localId = UtilityTable.getPhoneId(DatabaseHelper.getInstance(this).getReadableDatabase());
        }

        if (shouldSync()) {
            DebugLog.log(TAG, "shouldSync is true");

            // replace a stopped server and leave any alive one alone
            if (!discoveryThread.isAlive()) {
                DebugLog.log(TAG, "start discovery thread");

                discoveryThread = new DiscoveryServer(this, this, (MainApplication) this.getApplication());
                discoveryThread.start();
            }
            else {
                DebugLog.log(TAG, "discovery already active");
            }

            if(!syncThread.isAlive()) {
                DebugLog.log(TAG, "start sync thread");

                this.syncThread = new WifiSyncServerThread(this, this, (MainApplication) this.getApplication());
                this.syncThread.start();
            }
            else {
                DebugLog.log(TAG, "sync already active");
            }
        }
        else {
            DebugLog.log(TAG, "shouldSync returns false");
            stopSelf();
        }

        // Example: the first start is at time T. A start command after T plus 24 h finds the sum
        // in the past, clears lastStartTime and stops the service. The next onStartCommand then
        // records a new start time.
        if(lastStartTime + RESTART_INTERVAL_MS < System.currentTimeMillis()) {
            lastStartTime = null;
            DebugLog.log(TAG, "daily restart of servers");
            stopSelf();
        }

        DebugLog.log(TAG, "onStartCommand complete");

        // Sticky: if the process is killed, the system recreates the service and may call
        // onStartCommand with a null intent, which the reset check allows for.
        return START_STICKY;
    }

    private boolean shouldSync() {
        boolean retval = UtilityTable.shouldSync(this);

        DebugLog.log(TAG, "shouldSync returns: " + retval);
        return retval;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log(TAG, "onDestroy");

       discoveryThread.interrupt();
        try {
            discoveryThread.join(500);
            DebugLog.log(TAG, "joined discoveryserverthread");
        }
        catch(InterruptedException ex) {
            ex.printStackTrace();
        }

        syncThread.interrupt();
        try {
            syncThread.join(500);
            DebugLog.log(TAG, "joined syncserverthread");
        }
        catch(InterruptedException ex) {
            ex.printStackTrace();
        }

        // The creator thread gets half a second to finish on its own and is interrupted only if it
        // is still running after that.
        if(jmdnsThread.isAlive()) {
            try {
                jmdnsThread.join(500);
            }
            catch(InterruptedException ex) {
                ex.printStackTrace();
            }
            if(jmdnsThread.isAlive()) {
                jmdnsThread.interrupt();
            }
        }

        // jmdns stays null if the creator thread never assigned it, and in that case there is
        // nothing to close.
        if(jmdns != null) {
            try {
                DebugLog.log(TAG, "before mjmdns.close");
                jmdns.close();
                DebugLog.log(TAG, "after mjmdns.close");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        // Recorded after all shutdown steps, so the flag turns false only once the threads have
        // been asked to stop.
        UtilityTable.setServersUp(false, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Maps a raw list to the mId of each element. Every element must be a TaskDAO, or the loop's
     * cast throws.
     */
    ArrayList collectTaskIds(ArrayList dtos) {
        ArrayList array = new ArrayList();
        for(TaskDAO dto : (ArrayList<TaskDAO>) dtos) {
            array.add(dto.mId);
        }
        return array;
    }

    // static helper method to stop service
    public static void stop(Context context) {
        // An explicit intent targets this class directly, and stopService leads to onDestroy if
        // the service is running.
        Intent intent = new Intent(context, NetworkServersService.class);
        context.stopService(intent);
    }
}
