/*
 * Runs an Android service that swaps tasks and peer-discovery entries with other devices listed in
 * an mDNS cache table, over plain sockets using Java object serialization. onStartCommand checks
 * the sync settings, then starts either a one-shot sync thread or a repeating timer thread, each
 * handed this service. syncWithClients contacts each cached peer in turn through
 * communicateWithHost and drops cache entries whose exchange returns false. Each exchange trades
 * version strings, users, payloads and a final acknowledgement, in a fixed order both sides must
 * follow. Task reads are guarded by the application's shared semaphore, and onDestroy interrupts
 * the worker threads.
 */
package com.obmefen.momsays.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.InetEndpoint;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.SyncPayload;
import com.obmefen.momsays.db.MdnsCacheTable;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncService extends Service {
    CountDownLatch startLatch;
    /**
     * Built in onCreate so the isAlive check in onStartCommand always has an object, and replaced
     * with a fresh instance whenever the old one has died.
     */
    SyncTimerThread syncTimerThread = null;

    Thread wakeLockInitThread;
    Thread syncOnlyThread = null;
    Boolean powerSaveMode = false;

    PowerManager.WakeLock wakeLock;

    public SyncService() {
    }

    /**
     * Only constructs the timer thread without starting it, so no sync begins until onStartCommand
     * allows it; wake lock setup runs on its own thread, off the main thread.
     */
    @Override
    public void onCreate() {
        DebugLog.log("WifiSyncService", "onCreate");
        super.onCreate();
        startLatch = new CountDownLatch(1);
        syncTimerThread = new SyncTimerThread(this, this);

        wakeLockInitThread = new Thread(new WakeLockInitializer(this));
        wakeLockInitThread.start();
    }

    /**
     * Always true, so the sync-and-wait branch of onStartCommand depends only on shouldSyncOnWifi.
     */
    private boolean isSyncAllowed() {
        return true;
    }

    /**
     * A null intent, or one without the sync-only extra, goes to the timer branch. A sync-only
     * request while the previous one-shot thread is still alive does nothing, so at most one such
     * thread runs. START_NOT_STICKY means the system won't recreate the service after its process
     * is killed unless a new start intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.log("WifiSyncService", "onStartCommand");
        if (!UtilityTable.shouldSync(this)) {
            DebugLog.log("WifiSyncService", "not starting cause should sync wifi is false");
            stopSelf();
        } else if (intent != null && intent.hasExtra("sync_only_key")) {
            DebugLog.log("WifiSyncService", "sync only");
            if (syncOnlyThread == null || !syncOnlyThread.isAlive()) {
                syncOnlyThread = new Thread(new SyncAndStopRunnable(this, this));
                syncOnlyThread.start();
            }
        } else {
            DebugLog.log("WifiSyncService", "sync and wait");
            if (isSyncAllowed() && shouldSyncOnWifi()) {
                if (!syncTimerThread.isAlive()) {
                    DebugLog.log("WifiSyncService", "start timer thread");
                    syncTimerThread = new SyncTimerThread(this, this); //Each thread can only be started once
                    syncTimerThread.start();
                }
            } else {
                DebugLog.log("WifiSyncService", "no changes, stopping");
                stopSelf();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A missing preference counts as "never". Only "wifi" or "both" return true; "never" or any
     * other stored value returns false and makes onStartCommand stop the service.
     */
    private boolean shouldSyncOnWifi() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String syncMode = sharedPref.getString(getString(R.string.sync_switch_id), null);
        if (syncMode == null) syncMode = "never";

        return syncMode.equals("wifi") ||
                syncMode.equals("both");

    }

    /**
     * Joins are bounded, at 1000 ms for the timer thread and 500 ms for the one-shot thread, so
     * destruction blocks the main thread for at most about 1.5 s. A thread still running after its
     * join keeps running. The wake lock thread is only interrupted, not joined.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("WifiSyncService", "onDestroy");
        if (syncTimerThread != null && syncTimerThread.isAlive()) {
            syncTimerThread.interrupt();
            try {
                syncTimerThread.join(1000);
                DebugLog.log("WifiSyncService", "after mSyncTimerThread.join");
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (wakeLockInitThread.isAlive()) {
            wakeLockInitThread.interrupt();
        }

        if (syncOnlyThread != null && syncOnlyThread.isAlive()) {
            syncOnlyThread.interrupt();
            try {
                syncOnlyThread.join(500);
                DebugLog.log("WifiSyncService", "after mSyncOnlyThread join");
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding is not supported; any bind attempt throws.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Synchronized, so the timer thread and the one-shot thread can't run exchanges at the same
     * time on this instance. Peers are contacted one after another. A false result deletes the
     * entry by service name, so that peer is skipped next time unless another exchange adds it
     * back. An UnknownHostException only logs and keeps the entry. An IllegalStateException from
     * communicateWithHost is not caught here and ends the loop.
     */
    final synchronized void syncWithClients(Long since, Context context) {
        final ArrayList<MDNSCacheDAO> clients = MdnsCacheTable.getMsaysServicesSince(context, since);

        DebugLog.log("WifiSyncService",
                "found " + clients.size() + " clients");

        DebugLog.log("WifiSyncService",
                "contacting clients, count: " + clients.size());
        InetAddress inetAddress;
        for (MDNSCacheDAO client : clients) {
            DebugLog.log("WifiSyncService",
                    "contacting " + client.mServiceName);
            try {
                inetAddress = InetAddress.getByName(client.mIPAddress);
                InetEndpoint endpoint = new InetEndpoint((Inet4Address) inetAddress, client.mPort);
                DebugLog.log("WifiSyncService",
                        "Call communicateWithHost: " + endpoint);
                if (communicateWithHost(endpoint)) {
                    DebugLog.log("WifiSyncService",
                            "succeeded: " + client.mServiceName);
                } else {
                    DebugLog.log("WifiSyncService",
                            "failed: " + client.mServiceName);
                    DebugLog.log("WifiSyncService",
                            "remove: " + client.mServiceName);
                    MdnsCacheTable.deleteByServiceName(context, client.mServiceName);
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The loop runs while attempts is below 2, and only socket construction can fail before
     * attempts is set to 3. For example, two refused connections give attempts 1 then 2 and return
     * false. Any exception after connecting, such as IOException (3 becomes 4), also ends the
     * loop. success becomes true once a version string is read, so a version mismatch keeps the
     * peer in the cache, while an I/O failure before that read returns false.
     */
    private boolean communicateWithHost(InetEndpoint clientEndpoint) {
        // every failed connection counts as an attempt; once connected no retry is made
        int attempts = 0;
        boolean success = false;
        boolean acquiredSemaphore = false;
        String errorSource;

        while (attempts < 2) {
            // A new watcher is started on every pass, given the calling thread, and cancelled in
            // finally if it is still alive.
            CommThreadWatcher commThreadWatcher = new CommThreadWatcher(Thread.currentThread());
            commThreadWatcher.start();

            Socket socket = null;
            try {
                DebugLog.log("WifiSyncService",
                        "creating socket on: " + clientEndpoint);
                socket = new Socket(clientEndpoint.mInet4Address, clientEndpoint.mPort);
                DebugLog.log("WifiSyncService",
                        "got connection");
                // Setting attempts past the limit means the loop exits after this pass, whatever
                // happens later in the exchange.
                attempts = 3;

                OutputStream socketOutputStream = socket.getOutputStream();
                errorSource = "socketOutputStream";
                if (socketOutputStream == null) throw new FailureException(errorSource);

                // The object output stream is built before the object input stream because its
                // constructor writes the serialization header right away. If both peers built the
                // input side first, each would block waiting for the other's header.
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(socketOutputStream);
                DebugLog.log("WifiSyncService",
                        "got outputStream");
                InputStream socketInputStream = socket.getInputStream();
                DebugLog.log("WifiSyncService",
                        "got input stream");
                errorSource = "socketInputStream";
                if (socketInputStream == null) throw new FailureException(errorSource);

                ObjectInputStream objectInputStream = new PeerObjectInputStream(socketInputStream);
                DebugLog.log("WifiSyncService",
                        "got objectinput stream");

                // Both sides must send the identical string. On a mismatch the payload phase is
                // skipped, but the exchange still counts as success and is reported as a completed
                // sync.
                String myVersion = "12";
                objectOutputStream.writeObject(myVersion);
                DebugLog.log("WifiSyncService",
                        "wrote my version: " + myVersion);
                errorSource = "serverVersion";
                String serverVersion = (String) objectInputStream.readObject();

                if (serverVersion == null) throw new FailureException(errorSource);
                DebugLog.log("WifiSyncService",
                        "read server version: " + serverVersion);
                success = true;
                if (!serverVersion.equals(myVersion)) {
                    DebugLog.log("WifiSyncService",
                            "bad network version");
                } else {
                    // The discovery and sync entries advertise the same IPv4 address, taken once
                    // from NetworkUtils, but each uses its own service name and port from
                    // UtilityTable.
                    SyncPayload syncPayload = new SyncPayload();
                    MDNSCacheDAO localDiscoveryServer = new MDNSCacheDAO();
                    localDiscoveryServer.mServiceName = UtilityTable.getDiscoveryServiceName(this);
                    localDiscoveryServer.mIPAddress = NetworkUtils.getIpv4Address();
                    localDiscoveryServer.mPort = UtilityTable.getDiscoveryPort(this);
                    syncPayload.mDiscServer = localDiscoveryServer;
                    DebugLog.log("WifiSyncService",
                            "sent mdnscachedao for disc server");

                    MDNSCacheDAO localSyncServer = new MDNSCacheDAO();

                    localSyncServer.mServiceName = UtilityTable.getSyncServiceName(this);
                    localSyncServer.mIPAddress = localDiscoveryServer.mIPAddress;
                    localSyncServer.mPort = UtilityTable.getSyncPort(this);

                    syncPayload.mSyncServer = localSyncServer;
                    DebugLog.log("WifiSyncService",
                            "wrote mdnsCacheDAO for local sync server");

                    // The primary user must exist. Null raises FailureException, which leaves this
                    // method as an IllegalStateException.
                    UserDAO localDefaultUser = UserDAO.getPrimaryUser(this);
                    errorSource = "myPrimaryUser";
                    if (localDefaultUser == null) throw new FailureException(errorSource);

                    objectOutputStream.writeObject(localDefaultUser);
                    DebugLog.log("WifiSyncService",
                            "wrote my user");

                    errorSource = "clientUser";
                    UserDAO clientUser = (UserDAO) objectInputStream.readObject();
                    if (clientUser == null) throw new FailureException(errorSource);

                    DebugLog.log("WifiSyncService",
                            "Communicating with: " + clientUser.mUser + ", phone id: " + clientUser.mPhoneId);
                    // localUser is null when the peer is unknown here. In that case its task rows
                    // are neither applied nor confirmed, and the ack carries no ids.
                    UserDAO localUser = UserDAO.retrieveByDAO(clientUser, this);
                    if (localUser != null) {
                        DebugLog.log("WifiSyncService",
                                "found user in db, phone id: " + localUser.mPhoneId);
                        localUser.updatePictureIfChanged(clientUser.mUserThumbnail, this);
                        // Key and server id are updated when the local key is missing but the peer
                        // has one, or when the key bytes differ. Arrays.equals treats two null
                        // arrays as equal, so if both keys are absent nothing is updated.
                        if ((localUser.getPublicKey() == null && clientUser.getPublicKey() != null)
                                || ! Arrays.equals(localUser.getPublicKeyBytes(), clientUser.getPublicKeyBytes())) {
                            DebugLog.log("WifiSyncService",
                                    "updating remote user public key/server id");
                            localUser.updateServerId(clientUser.mServerId, this);
                            localUser.updatePublicKey(clientUser.getPublicKeyBytes(), this);
                        }
                    }

                    try {
                        // Waits at most 2 seconds. If the semaphore isn't acquired, or the wait is
                        // interrupted, an empty task list is sent instead of blocking the
                        // exchange.
                        acquiredSemaphore = ((MainApplication) getApplication()).semaphore.tryAcquire(
                                2, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //make sure task array list exists, empty or not
                    syncPayload.mAcceptedTasks = null;
                    if (acquiredSemaphore) {
                        syncPayload.mTaskArrayList = TaskManager.getTasksForUser(localUser, this);
                    }
                    else {
                        syncPayload.mTaskArrayList = new ArrayList<>();
                    }

                    syncPayload.mAllMDNSCache = MdnsCacheTable.getModifiedSince(this, null);

                    objectOutputStream.writeObject(syncPayload);
                    DebugLog.log("WifiSyncService",
                            "wrote payload");

                    errorSource = "remotePayload1";

                    // The peer's two server entries and its whole cache are merged into the local
                    // cache, so discovery entries spread from device to device.
                    SyncPayload remotePayload = (SyncPayload) objectInputStream.readObject();
                    if (remotePayload == null) throw new FailureException(errorSource);

                    DebugLog.log("WifiSyncService",
                            "read remotePayload");

                    if (remotePayload.mDiscServer != null) {
                        remotePayload.mDiscServer.insertOrUpdate(this);
                    }
                    if (remotePayload.mSyncServer != null) {
                        remotePayload.mSyncServer.insertOrUpdate(this);
                    }
                    if (remotePayload.mAllMDNSCache != null) {
                        DebugLog.log("WifiSyncService",
                                "remote payload cache size: " + remotePayload.mAllMDNSCache.size());
                        MdnsCacheTable.saveAll(remotePayload.mAllMDNSCache, this);
                    }

                    errorSource = "remotePayloadTaskArray";
                    // A null list aborts the exchange, but a null element inside it is only
                    // reported to analytics and skipped.
                    if (remotePayload.mTaskArrayList == null) throw new FailureException(errorSource);
                    DebugLog.log("WifiSyncService",
                            "got changeCount: " + remotePayload.mTaskArrayList.size());

                    // When the local record of the peer is pending, incoming changes are held back
                    // rather than applied right away.
                    boolean pendingAlreadyExists = false;
                    if (localUser != null && localUser.isPending()) pendingAlreadyExists = true;

                    ArrayList<TaskDAO> pendingChanges = new ArrayList<>();
                    ArrayList<Long> confirmedChanges = new ArrayList<>();
                    for (TaskDAO changedRow : (ArrayList<TaskDAO>) remotePayload.mTaskArrayList) {
                        if (changedRow == null) {
                            Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
                            gaTracker.send(new HitBuilders.EventBuilder(
                                    getString(R.string.ga_category_failure),
                                    getString(R.string.ga_action_comm_null_ptr))
                                    .setLabel(Build.MODEL)
                                    .build());
                            continue;
                        }

                        if (localUser == null) continue;

                        if (pendingAlreadyExists) {
                            pendingChanges.add(changedRow);
                        }
                        else {
                            DebugLog.log("WifiSyncService",
                                    "calling applyAsChange");
                            changedRow.applyAsChange(this, localUser.mId);
                            DebugLog.log("WifiSyncService",
                                    "add " + changedRow.mId + " to confirmedChanges");
                            confirmedChanges.add(changedRow.mId);
                        }
                    }

                    boolean acceptUser = false;
                    if (pendingAlreadyExists) {
                        for (TaskDAO task : pendingChanges) {
                            if (!task.isUserAddTask(this)) continue;

                            // The title is cut at the length of the peer_task_title resource and
                            // trimmed, then compared with this device's primary user name. For
                            // example, with a 9-character prefix, a title of the prefix followed
                            // by " bob " gives "bob", which matches a primary user named bob.
                            if (task.mTitle.substring(getResources()
                                    .getString(R.string.peer_task_title).length())
                                    .trim().equals(localDefaultUser.mUser)) {
                                acceptUser = true;
                                ContentValues values = new ContentValues();
                                //accept pending user
                                values.put("pending_yn", "N");
                                localUser.update(this, values);
                                DebugLog.log("WifiSyncService",
                                        "accepting user: " + localUser.mUser);
                                break;
                            }
                        }
                    }

                    // If no matching user-add task arrived, the held changes are neither applied
                    // nor listed in the ack. localUser is non-null here because a pending state
                    // requires it.
                    if (acceptUser) {
                        //add all pending changes to confirmed
                        for (TaskDAO pendingChange: pendingChanges) {
                            DebugLog.log("WifiSyncService",
                                    "add " + pendingChange.mId + " to confirmedChanges");
                            confirmedChanges.add(pendingChange.mId);
                            pendingChange.applyAsChange(this, localUser.mId);
                        }
                    }

                    SyncPayload ack;
                    // These are ids the peer confirmed from this device's earlier task list, so
                    // the matching transmit rows for that user are removed.
                    if (remotePayload.mAcceptedTasks != null && remotePayload.mAcceptedTasks.size() > 0) {
                        if (localUser != null) {
                            DebugLog.log("WifiSyncService",
                                    "call removeRowsForUser for " + remotePayload.mAcceptedTasks.size() + " rows");
                            UserTaskTransmit.removeRowsForUser(localUser.mId, remotePayload.mAcceptedTasks, this);
                        }
                    }
                    // Released here and the flag reset so the finally block doesn't release a
                    // second time.
                    if (acquiredSemaphore) {
                        ((MainApplication) getApplication()).semaphore.release();
                        acquiredSemaphore = false;
                    }

                    // Notifies only when at least one change was applied in this exchange.
                    if (confirmedChanges.size() > 0) {
                        NotifyTools.notifyPending(this);
                    }
                    DebugLog.log("WifiSyncService",
                            "sending " + confirmedChanges.size() + " as confirmed change count");

                    // The ack is the last message, and nothing is read after it. Its list holds
                    // only the ids applied here, and the peer uses it the way this side uses
                    // remotePayload.mAcceptedTasks. The last sync time is stored only for a known
                    // peer.
                    ack = new SyncPayload();
                    ack.mAcceptedTasks = new ArrayList<>(confirmedChanges);
                    objectOutputStream.writeObject(ack);
                    if (localUser != null) {
                        ContentValues values = new ContentValues();
                        values.put("last_sync", System.currentTimeMillis());
                        DebugLog.log("WifiSyncService",
                                "update localUser last sync time");
                        localUser.update(this, values);
                    } else {
                        DebugLog.log("WifiSyncService",
                                "localClientUser is null");
                    }
                }
                DebugLog.log("WifiSyncService", "communication ends");
                // Reached after every completed pass that connected, including a version mismatch.
                Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
                gaTracker.send(new HitBuilders.EventBuilder(
                        getString(R.string.ga_category_success),
                        getString(R.string.ga_action_sync))
                        .setLabel(Build.MODEL)
                        .build());

            } catch (ConnectException e) {
                attempts++;
                DebugLog.log("WifiSyncService", "retrying for error: " + e.getMessage());
            } catch (InterruptedIOException e) {
                // Clearing the interrupted flag keeps a pending interrupt from breaking the
                // blocking socket calls of the next attempt.
                attempts++;
                DebugLog.log("WifiSyncService", "interruptedIOException");
                e.printStackTrace();
                // clear the thread's interrupted status
                Thread.interrupted();
            } catch (IOException e) {
                attempts++;
                Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
                gaTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(e.getMessage())
                        .build());
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                // This can only come from readObject after connecting, when attempts is already 3,
                // so it ends the loop with success unchanged.
                Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
                gaTracker.send(new HitBuilders.ExceptionBuilder()
                        .setDescription(e.getMessage())
                        .build());
                e.printStackTrace();
            } catch (FailureException fe) {
                // The failure is reported and rethrown unchecked. The finally block still cancels
                // the watcher, releases the semaphore and closes the socket before the exception
                // reaches syncWithClients.
                Tracker gaTracker = ((MainApplication) getApplication()).getTracker();
                gaTracker.send(new HitBuilders.EventBuilder(
                        getString(R.string.ga_category_failure),
                        fe.getMessage())
                        .setLabel(Build.MODEL)
                        .build());
                throw new IllegalStateException("BadCommException: " + fe.getMessage());
            } finally {
                if (commThreadWatcher.isAlive()) {
                    DebugLog.log("WifiSyncService", "call CommThreadWatcher.cancel");
                    CommThreadWatcher.cancel(commThreadWatcher);
                }

                // Covers every exit taken while the semaphore is still held, including exceptions
                // thrown between tryAcquire and the normal release.
                if (acquiredSemaphore) {
                    ((MainApplication) getApplication()).semaphore.release();
                    acquiredSemaphore = false;
                }

                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return success;
    }

    /**
     * Stopping through the context leads the system to call onDestroy, which interrupts any
     * running sync threads.
     */
    public static void stop(Context context) {
        Intent sendIntent = new Intent(context, SyncService.class);
        context.stopService(sendIntent);
    }

    static ServiceConnection serviceConnection = new EmptyServiceConnection();

}
