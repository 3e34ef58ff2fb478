/*
 * Runs a background thread that waits for the service's latch, binds a server socket on the
 * service's IP address at a system-chosen port, advertises it over mDNS as an "_http._tcp.local."
 * service, and stores the service name and port locally. It then accepts one peer connection at a
 * time and trades serialized objects: version strings, user records, payloads carrying mDNS cache
 * entries and tasks, and a final confirmation payload. Incoming tasks from a known, non-deleted
 * user are applied only after the confirmation is read. Tasks from a pending user are held back
 * until an add-user task accepts or removes that user. The application semaphore guards reading
 * this device's tasks for the peer, and on exit the mDNS service is unregistered and the socket
 * closed.
 */
package com.obmefen.momsays.services;

import android.content.ContentValues;
import android.content.Context;

import com.obmefen.momsays.DebugLog;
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

import javax.jmdns.ServiceInfo;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Message order per connection is fixed: read client version, write "12", read remote user, write
 * primary user, read remote payload, write own payload, read confirm payload; a peer that deviates
 * makes a read fail or block.
 */
public class WifiSyncServerThread extends Thread {

	/**
	 * Supplies the mDNS instance, its latch, the bind address, the local id used in the service
	 * name, the application semaphore and the task-id collection used below.
	 */
	final NetworkServersService service;
	public final String logTag = "WifiSyncServer";
    /**
     * Stays -1 until the server socket is bound in run().
     */
    private int port = -1;
	private Context context = null;
    private MainApplication app = null;

    public WifiSyncServerThread(NetworkServersService theService, Context theContext, MainApplication theApp) {
		super("msays.networkserver.sync");
		service = theService;
        DebugLog.log(logTag, "ctor");
        DebugLog.log("TAGCHECK", "ctor");
        context = theContext;
        app = theApp;
	}

    @Override
    public void run() {
        DebugLog.log(logTag, "run");
        ServerSocketChannel serverSocketChannel = null;
        ServiceInfo serviceInfo = null;

        try {
            DebugLog.log(logTag, "waiting latch");
            // Blocks until the service counts jmdnsLatch down; service.ipAddress and service.jmdns
            // are read only after that point.
            service.jmdnsLatch.await();
            DebugLog.log(logTag, "got latch");

            serverSocketChannel = ServerSocketChannel.open();
            InetAddress inetAddr = InetAddress.getByName(service.ipAddress);
            // Port 0 lets the operating system pick a free port, which is read back after binding.
            InetSocketAddress sockAddr = new InetSocketAddress(inetAddr, 0);

            // bind to any free port
            serverSocketChannel.socket().bind(sockAddr);

            port = serverSocketChannel.socket().getLocalPort();
            // Takes the last five characters of localId, so an id ending in "a1b2c" gives
            // "msayssa1b2c"; localId needs at least five characters or substring throws.
            String serviceName = "msayss" +
                    service.localId.substring(service.localId.length() - 5);

            HashMap<String,String> dataList = new HashMap<>();

            // Arguments are service type, name, port, weight 0, priority 0, persistent true, and
            // an empty property map.
            serviceInfo = ServiceInfo.create("_http._tcp.local.", serviceName, port, 0, 0, true, dataList);
            DebugLog.log(logTag, "call resgisterService for: " + serviceInfo.getName());
            service.jmdns.registerService(serviceInfo);

            // store the sync service name and port
            UtilityTable.setSyncServiceName(serviceName, context);
            // Stored before any connection is accepted because each sync payload reads the name
            // and port back from UtilityTable.
            UtilityTable.setSyncPort(port, context);

            // NOW WAIT FOR CONNECTIONS FROM USERS
            while(!isInterrupted()) {
                DebugLog.log(logTag, "Sync server waiting connection on "
                        + serverSocketChannel.socket().getInetAddress().getHostAddress()
                        + ":" + serverSocketChannel.socket().getLocalPort());
                // Blocks until a peer connects; interrupting the thread while it waits here closes
                // the channel and throws ClosedByInterruptException, which is an IOException and
                // ends the loop through the outer catch.
                SocketChannel socketChannel = serverSocketChannel.accept();
                DebugLog.log(logTag, "Sync Server got connection");

                // Tracks whether the finally block below must release the semaphore for this
                // connection.
                boolean gotSyncSemaphore = false;

                try {
                    ObjectOutputStream writer = new ObjectOutputStream(
                            socketChannel.socket().getOutputStream());
                    ObjectInputStream reader = new PeerObjectInputStream(
                            socketChannel.socket().getInputStream());

                    // --- version exchange ---
                    // get version, check if it is compatible
                    String clientVersion = (String) reader.readObject();
                    DebugLog.log(logTag, "got client version: " + clientVersion);

                    // The server always answers with its own version, even when the client's does
                    // not match, and only then decides whether to continue.
                    writer.writeObject("12");
                    DebugLog.log(logTag, "wrote network version: 12");

                    if (clientVersion != null && clientVersion.equals("12")) {
                        // --- exchange done, continue with user exchange ----
                        SyncPayload mySyncPayload = new SyncPayload();
                        UserDAO localCopy = null;

                        // first serialize MDNSCache for this device
                        MDNSCacheDAO myDisc = new MDNSCacheDAO();
                        myDisc.mServiceName = UtilityTable.getDiscoveryServiceName(context);
                        // The same IPv4 address is used for both the discovery and sync entries.
                        String myIPAddr = myDisc.mIPAddress = NetworkUtils.getIpv4Address();
                        myDisc.mPort = UtilityTable.getDiscoveryPort(context);

                        mySyncPayload.mDiscServer = myDisc;

                        MDNSCacheDAO mySync = new MDNSCacheDAO();
                        mySync.mServiceName = UtilityTable.getSyncServiceName(context);
                        mySync.mIPAddress = myIPAddr;
                        mySync.mPort = UtilityTable.getSyncPort(context);

                        mySyncPayload.mSyncServer = mySync;

                        // A null user throws InvalidObjectException, an IOException, so the
                        // connection is closed and the accept loop continues.
                        UserDAO remoteInitialCopy = (UserDAO) reader.readObject();
                        if (remoteInitialCopy == null) {
                            throw new InvalidObjectException("no remote user");
                        }
                        DebugLog.log(logTag, "Sync with " + remoteInitialCopy.mUser);

                        // get .localClientUser for this remote user
                        localCopy = UserDAO.retrieveByDAO(remoteInitialCopy, context);

                        if (localCopy != null) {
                            localCopy.updatePictureIfChanged(remoteInitialCopy.mUserThumbnail, context);
                            // Updates when only the remote side has a key or the key bytes differ;
                            // if both keys are null, Arrays.equals returns true and nothing is
                            // updated.
                            if ((localCopy.getPublicKey() == null && remoteInitialCopy.getPublicKey() != null) ||
                                    !Arrays.equals(localCopy.getPublicKeyBytes(), remoteInitialCopy.getPublicKeyBytes())) {
                                DebugLog.log(logTag, "updating remote user public key/server id");
                                localCopy.updateServerId(remoteInitialCopy.mServerId, context);
                                localCopy.updatePublicKey(remoteInitialCopy.getPublicKeyBytes(), context);
                            }
                        }
                        // get local primary user
                        UserDAO localPrimary = UserDAO.getPrimaryUser(context);

                        writer.writeObject(localPrimary);
                        DebugLog.log(logTag, "wrote my user");
                        // The remote payload's task list must be non-null, because its size is
                        // read unconditionally below.
                        SyncPayload remotePayload = (SyncPayload) reader.readObject();

                        if (remotePayload.mDiscServer != null) {
                            remotePayload.mDiscServer.insertOrUpdate(context);
                        }

                        if (remotePayload.mSyncServer != null) {
                            remotePayload.mSyncServer.insertOrUpdate(context);
                        }

                        if (remotePayload.mAllMDNSCache != null) {
                            DebugLog.log(logTag, "remote payload size: "
                                    + remotePayload.mAllMDNSCache.size());
                            MdnsCacheTable.saveAll(remotePayload.mAllMDNSCache, context);
                        }

                        DebugLog.log(logTag, "read remote payload");

                        // This is the number of tasks the peer sent.
                        Integer changeCount = remotePayload.mTaskArrayList.size();

                        DebugLog.log(logTag, "got " + changeCount + "as changecount");

                        if (changeCount != 0) {
                            DebugLog.log(logTag, "CHANGES!!!!!!!!!!!!!!!!!!!!!!!!");

                        }
                        boolean localUserIsPending = (localCopy != null && localCopy.isPending());

                        ArrayList<TaskDAO> pendingTaskList = new ArrayList<>();
                        ArrayList<TaskDAO> taskListToApplyAsChange = new ArrayList<>();

                        // Tasks are kept only when the remote user is known locally and not
                        // deleted; they go to the pending list if that user is still pending,
                        // otherwise straight to the change list.
                        for (int taskIndex = 0; taskIndex < changeCount; taskIndex++) {
                            DebugLog.log(logTag, "reading task " + taskIndex);
                            TaskDAO remotePayloadTask = (TaskDAO) remotePayload.mTaskArrayList.get(taskIndex);
                            DebugLog.log(logTag, "read TaskDAO from remote. title: " + remotePayloadTask.mTitle);

                            if (localCopy != null && !localCopy.mDeleted) {
                                DebugLog.log(logTag, "localClientUser not null");
                                if (localUserIsPending) {
                                    DebugLog.log(logTag, "add to pending list");
                                    pendingTaskList.add(remotePayloadTask);
                                } else {
                                    DebugLog.log(logTag, "queue applyAsChange call");
                                    taskListToApplyAsChange.add(remotePayloadTask);
                                }
                            }
                        }

                        // localUserIsPending is true only when localCopy is non-null, so the
                        // short-circuit keeps localCopy.mDeleted from being read on null.
                        if (localUserIsPending && !localCopy.mDeleted) {
                            DebugLog.log(logTag, "userIsPending");
                            boolean addToQueue= false;

                            // the first add-user task naming the primary user decides:
                            // completed accepts the pending user, deleted removes it
                            for (TaskDAO pendingTask : pendingTaskList) {
                                if (pendingTask.isUserAddTask(context)) {
                                    // Strips as many leading characters as the peer_task_title
                                    // string has, trims the rest and compares it to the primary
                                    // user's name; with a 10-character prefix the name is
                                    // everything after position 10.
                                    if (pendingTask.mTitle.substring(context.getResources().getString(R.string.peer_task_title).length())
                                            .trim().equals(localPrimary.mUser)) {
                                        // A completed, undeleted task accepts the user and
                                        // releases every pending task; a deleted one removes the
                                        // user and applies only that task; a task with neither
                                        // date stops the search with no change, and pending tasks
                                        // that are not accepted are dropped.
                                        if (pendingTask.mDeletionDate == null
                                                && pendingTask.mCompletionDate != null) {
                                            addToQueue= true;
                                            ContentValues cv = new ContentValues();
                                            cv.put("pending_yn","N");
                                            localCopy.update(context, cv);
                                            DebugLog.log(logTag, "accepting user: " + localCopy.mUser);
                                        } else if (pendingTask.mDeletionDate != null) {
                                            DebugLog.log(logTag, "deleting user " + localCopy.mUser);
                                            localCopy.delete(context);
                                            taskListToApplyAsChange.add(pendingTask);
                                        }
                                        break;
                                    }
                                }
                            }
                            if (addToQueue) {
                                taskListToApplyAsChange.addAll(pendingTaskList);
                            }
                        }

                        try {
                            DebugLog.log(logTag, "acquire mSyncSemaphore");
                            // Waits at most two seconds for one permit of the application
                            // semaphore; on timeout the sync continues but sends this device no
                            // tasks.
                            gotSyncSemaphore = ((MainApplication) service.getApplication()).semaphore.tryAcquire(2, TimeUnit.SECONDS);
                            DebugLog.log(logTag, "got mSyncSemaphore");
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the thread's interrupt status,
                            // so it is set again here.
                            e.printStackTrace();
                            // keep the interrupt, so the accept loop ends
                            interrupt();
                        }

                        // Accepted ids are reported before the changes are applied locally;
                        // applying waits until the peer's confirmation has been read.
                        mySyncPayload.mAcceptedTasks = service.collectTaskIds(taskListToApplyAsChange);
                        if (gotSyncSemaphore) {
                            mySyncPayload.mTaskArrayList = TaskManager.getTasksForUser(localCopy, context);
                        } else {
                            mySyncPayload.mTaskArrayList = new ArrayList<>();
                        }

                        mySyncPayload.mAllMDNSCache = MdnsCacheTable.getModifiedSince(context, null);

                        writer.writeObject(mySyncPayload);
                        DebugLog.log(logTag, "wrote payload (including accepted tasks) with "
                                + mySyncPayload.mAcceptedTasks.size() + " changes");

                        // now read confirm payload
                        remotePayload = (SyncPayload) reader.readObject();
                        DebugLog.log(logTag, "read remotePayload");
                        if (remotePayload.mAcceptedTasks != null) {
                            DebugLog.log(logTag, "remotepayload has " + remotePayload.mAcceptedTasks.size()
                                    + " accepted changes");
                        } else {
                            DebugLog.log(logTag, "remotepayload is null");
                        }

                        if (localCopy != null && remotePayload.mAcceptedTasks != null
                                && remotePayload.mAcceptedTasks.size() > 0) {
                            // Only tasks the peer lists as accepted lose their transmit rows for
                            // this user; an empty or null list leaves all rows in place.
                            UserTaskTransmit.removeRowsForUser(localCopy.mId, remotePayload.mAcceptedTasks, context);
                        }

                        // release semaphore only if acquired
                        if (gotSyncSemaphore) {
                            ((MainApplication) service.getApplication()).semaphore.release();
                            // Clearing the flag keeps the finally block from releasing the same
                            // permit a second time.
                            gotSyncSemaphore = false;
                        } // end have semaphore

                        DebugLog.log(logTag, "applying confirmed changes");
                        boolean needNotificationUpdate = false;
                        // The change list is filled only when localCopy is non-null, so this loop
                        // never reaches localCopy.mId with a null user.
                        for (TaskDAO changedTask : taskListToApplyAsChange) {
                            changedTask.applyAsChange(context, localCopy.mId);
                            needNotificationUpdate = true;
                        }

                        // A single notification refresh covers however many tasks were applied.
                        if (needNotificationUpdate) {
                            NotifyTools.notifyPending(context);
                        }

                        if (localCopy == null) {
                            DebugLog.log(logTag, "localClientUser is null, or lastSyncTime has not changed");
                        } else {
                            ContentValues cv = new ContentValues();
                            // Stores the current time in milliseconds since the epoch, and only
                            // for a user known on this device.
                            cv.put("last_sync", System.currentTimeMillis());
                            DebugLog.log(logTag, "update localclientuser.last_sync with current time");
                            localCopy.update(context, cv);
                        }
                    } else { // incompatible version, ignore
                        DebugLog.log(logTag, "incompatible network version");
                    }
                } catch (IOException | ClassNotFoundException | ClassCastException e) {
                    e.printStackTrace();
                } finally {
                    DebugLog.log(logTag, "closing socket");
                    // Runs for every connection, including those rejected for an incompatible
                    // version.
                    socketChannel.close();
                    if (gotSyncSemaphore) {
                        DebugLog.log(logTag, "release mSyncSemaphore");
                        ((MainApplication) service.getApplication()).semaphore.release();
                    } else {
                        DebugLog.log(logTag, "didn't get semaphore to release");
                    }
                }

                DebugLog.log(logTag, "communication ends");
            } // while(!interrupted)
        } catch (InterruptedException e1) {
            // An interrupt before binding ends the thread with serviceInfo still null, so the
            // finally block skips unregistering.
            DebugLog.log(logTag, "latch wait interrupted");
            e1.printStackTrace();
        } catch (IOException e2) {
            // Any IOException from opening, binding or accepting lands here and ends the thread,
            // including the close caused by an interrupt during accept.
            DebugLog.log(logTag, "SyncServer Thread interrupted");
        } finally {
            DebugLog.log(logTag, "SyncService thread finally");
            // Unregisters only if registration was reached and NetworkUtils.isWifiUp reports Wi-Fi
            // as up; an IllegalArgumentException from JmDNS is logged and ignored.
            if (service.jmdns != null && serviceInfo != null) {
                try {
                    if (NetworkUtils.isWifiUp(context, this.app)) {
                        service.jmdns.unregisterService(serviceInfo);
                        DebugLog.log(logTag, "unregister sync mresgistrationlistener");
                    }
                } catch (IllegalArgumentException e) {
                    DebugLog.log(logTag, "unregisterServices throws illegal argument: " + e.getMessage());
                }
            }
            if (serverSocketChannel != null) {
                try {
                    // Closing the server channel frees the bound port; an error while closing is
                    // ignored since the thread is ending.
                    serverSocketChannel.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
        }
    }
}
