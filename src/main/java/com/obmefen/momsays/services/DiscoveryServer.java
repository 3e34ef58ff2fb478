/*
 * Runs a blocking TCP server that advertises itself over mDNS and, for each incoming connection,
 * swaps service endpoints and user records with a peer device. The thread waits on the service's
 * jmdns latch, binds to the service's IP on a port the OS picks, registers that port with jmdns
 * and stores the name and port in UtilityTable, then handles one client at a time. Each exchange
 * is a fixed, strictly alternating sequence of serialized objects that the client must mirror in
 * the same order. Interrupting the thread ends the loop, and cleanup unregisters the mDNS record
 * and closes the listening socket.
 */
package com.obmefen.momsays.services;

import android.content.Context;
import android.os.Build;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.MainApplication;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.UserListAdapter.UserListInfo;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.ServiceInfo;

public class DiscoveryServer extends Thread {

    /**
     * Shared service that supplies jmdnsLatch, jmdns, ipAddress and localId; this thread reads the
     * last three only after the latch opens.
     */
    final NetworkServersService service;
    private MainApplication app;
    /**
     * Stays -1 until run binds the socket, then holds the OS-chosen port that is both advertised
     * and persisted.
     */
    private int port = -1;
    public final String TAG = DiscoveryServer.class.getName();

    private Context context = null;

    /**
     * app may be null: the analytics event is then skipped, and app is also passed to the Wi-Fi
     * check during cleanup.
     */
    public DiscoveryServer(NetworkServersService service, Context context, MainApplication app) {
        super("msays.networkserver.discovery");
        this.service = service;
        this.context = context;
        this.app = app;
        DebugLog.log(TAG, "ctor");
    }

    @Override
    public void run() {
        ServerSocketChannel discoveryServerSocket = null;
        ServiceInfo jmdnsServiceInfo = null;

        try {
            DebugLog.log(TAG, "run");

            DebugLog.log(TAG, "waiting nsd latch");
            // Blocks until the service counts the latch down; an interrupt here goes to the
            // InterruptedException handler before any socket or registration exists, so cleanup
            // has nothing to undo.
            service.jmdnsLatch.await();
            DebugLog.log(TAG, "got latch");

            discoveryServerSocket = ServerSocketChannel.open();
            InetAddress ip = InetAddress.getByName(service.ipAddress);
            //specify the ip address and port and port 0 means find any open ports
            SocketAddress socketAddress = new InetSocketAddress(ip,0);
            // Binding to port 0 lets the OS pick a free port, which is read back on the next line
            // so that the advertised and stored port match the real one.
            discoveryServerSocket.socket().bind(socketAddress);
            port = discoveryServerSocket.socket().getLocalPort();

            //the jmdns service name is built from the last 5 characters of the local id
            String serviceName = "msaysd" + service.localId.substring(service.localId.length() - 5);
            Map<String, String> props = new HashMap<>();
            // The name was built above from localId, so localId "abc12345" gives "msaysd12345";
            // localId must have at least five characters, or substring throws before anything is
            // registered. From this point jmdnsServiceInfo is non-null, so the finally block will
            // try to unregister it.
            jmdnsServiceInfo = ServiceInfo.create("_http._tcp.local.", serviceName, port, 0, 0, true, props);

            DebugLog.log(TAG, "Call jmdns registerService: " + serviceName);
            service.jmdns.registerService(jmdnsServiceInfo);

            //persist the discovery service name in the database
            UtilityTable.setDiscoveryServiceName(serviceName, context);

            //persist the discovery server port in the database
            UtilityTable.setDiscoveryPort(port, context);

            // Interrupting the thread while accept blocks closes this interruptible channel and
            // raises ClosedByInterruptException, an IOException caught by the outer handler, which
            // ends the loop.
            while (!isInterrupted()) {
                DebugLog.log(TAG, "discovery server waiting connection on " + discoveryServerSocket.socket().getInetAddress().getHostAddress() + ":" + discoveryServerSocket.socket().getLocalPort());

                //This call is blocking, waits indefinitely for a connection until it gets one
                SocketChannel clientSocket = discoveryServerSocket.accept();
                DebugLog.log(TAG, "discovery server got connection");

                // Failures within one exchange are caught below and drop only that client; its
                // socket is closed in finally and the loop keeps accepting.
                try {
                    //important to open the output stream first! otherwise client hangs
                    ObjectOutputStream out = new ObjectOutputStream(clientSocket.socket().getOutputStream());
                    // The ObjectOutputStream constructor writes a stream header, and the
                    // ObjectInputStream constructor blocks until it reads the peer's header;
                    // flushing ours first keeps the two sides from waiting on each other.
                    out.flush();
                    DebugLog.log(TAG, "got outputstream");

                    ObjectInputStream in = new PeerObjectInputStream(clientSocket.socket().getInputStream());
                    DebugLog.log(TAG, "got inputstream");

                    //read the version from the client; this will be used to confirm client and server version compatibility
                    String clientVersion = (String) in.readObject();
                    DebugLog.log(TAG, "read client version: " + clientVersion);

                    //write the server version
                    String serverVersion = "12";
                    // The server answers with its own version even when the client's differs, so a
                    // client with a different version still gets a reply before the socket is
                    // closed.
                    out.writeObject(serverVersion);
                    DebugLog.log(TAG, "wrote server version: " + serverVersion);

                    // Only an exact string match continues, and a mismatch or null ends the
                    // exchange here. The remaining steps alternate in a fixed order: sync endpoint
                    // in, sync endpoint out, discovery endpoint in, discovery endpoint out, user
                    // in, user out.
                    if (clientVersion != null && clientVersion.equals(serverVersion)) {

                        //read the remote sync server's MDNSCacheDAO and store it locally
                        MDNSCacheDAO remoteSyncServer = (MDNSCacheDAO) in.readObject();
                        DebugLog.log(TAG, "read remote sync server: " + remoteSyncServer.mServiceName);
                        // A client that sends a different type makes the cast above throw
                        // ClassCastException, which is caught below.
                        remoteSyncServer.insertOrUpdate(context);

                        //write the local sync server's MDNSCacheDAO back to client
                        MDNSCacheDAO localSyncServer = new MDNSCacheDAO();
                        // Name and port are read back from UtilityTable, while the IP is the
                        // service's current address.
                        localSyncServer.mServiceName = UtilityTable.getSyncServiceName(context);
                        localSyncServer.mIPAddress = service.ipAddress;
                        localSyncServer.mPort = UtilityTable.getSyncPort(context);
                        out.writeObject(localSyncServer);
                        DebugLog.log(TAG, "wrote local sync server: " + localSyncServer.mServiceName);

                        //read the remote discovery server's MDNSCacheDAO and store it locally
                        MDNSCacheDAO remoteDiscoveryServer = (MDNSCacheDAO) in.readObject();
                        DebugLog.log(TAG, "read remote disc server: " + remoteDiscoveryServer.mServiceName);
                        DebugLog.log(TAG, "calling insert or update for discovery mdnscachedao");
                        remoteDiscoveryServer.insertOrUpdate(context);

                        //write the local discovery server's MDNSCacheDAO back to client
                        MDNSCacheDAO localDiscoveryServer = new MDNSCacheDAO();
                        localDiscoveryServer.mServiceName = UtilityTable.getDiscoveryServiceName(context);
                        localDiscoveryServer.mIPAddress = service.ipAddress;
                        localDiscoveryServer.mPort = UtilityTable.getDiscoveryPort(context);
                        out.writeObject(localDiscoveryServer);
                        DebugLog.log(TAG, "wrote local disc server: " + localDiscoveryServer.mServiceName);

                        if (app != null) {
                            // Counts a successful discovery, labelled with the device model, once
                            // both endpoint pairs have been swapped and before the user records
                            // are.
                            app.getTracker().send(new HitBuilders.EventBuilder(service.getString(R.string.ga_category_success), service.getString(R.string.ga_action_discovery)).setLabel(Build.MODEL).build());
                        }

                        //read the incoming wrapped UserDAO
                        UserListInfo remoteUserListInfo = (UserListInfo) in.readObject();
                        // InvalidObjectException is an IOException, so a missing user drops this
                        // client through the handler below before the local primary user is sent.
                        if (remoteUserListInfo == null || remoteUserListInfo.mUserDAO == null) {
                            throw new InvalidObjectException("no remote user");
                        }
                        DebugLog.log(TAG, "discovery with " + remoteUserListInfo.mUserDAO.mUser);

                        //look up the remote user locally
                        UserDAO remoteUser = UserDAO.retrieveByDAO(remoteUserListInfo.mUserDAO, context);
                        if (remoteUser != null) {
                            remoteUser.updatePictureIfChanged(remoteUserListInfo.mUserDAO.mUserThumbnail, context);

                            // Precedence groups this as (stored key null and received key
                            // non-null) or (key bytes differ). For example, stored bytes [1,2]
                            // against received [1,3] make Arrays.equals false, so both key and
                            // server id are overwritten, while equal arrays leave the record
                            // unchanged.
                            if (remoteUser.getPublicKey() == null && remoteUserListInfo.mUserDAO.getPublicKey() != null || !Arrays.equals(remoteUser.getPublicKeyBytes(), remoteUserListInfo.mUserDAO.getPublicKeyBytes())) {

                                //update the peer record to have the server id and public key
                                remoteUser.updatePublicKey(remoteUserListInfo.mUserDAO.getPublicKeyBytes(), context);
                                remoteUser.updateServerId(remoteUserListInfo.mUserDAO.mServerId, context);
                                DebugLog.log(TAG, "updating public key/serverid for: " + remoteUser.mUser);
                            }
                        }

                        //write the primary user
                        UserDAO primaryUser = UserDAO.getPrimaryUser(context);
                        if (primaryUser.mUserThumbnail != null) {
                            DebugLog.log(TAG, "sending userdao with pic in it");
                        } else {
                            DebugLog.log(TAG, "sending userdao with no pic in it");
                        }

                        UserListInfo primaryUserListInfo = new UserListInfo(primaryUser);
                        // Sent whether or not the peer was known, so every client that passed the
                        // user check receives the primary user.
                        out.writeObject(primaryUserListInfo);

                        // For a peer request, an unknown sender is stored and gets an approval
                        // task, while a sender already known locally has its local record deleted.
                        if (remoteUserListInfo.mIsPeerRequest) {

                            //it could be a new/remote peer requesting a connection;
                            //if we don't know about them yet, then create a peer record and a
                            //todo item to request peer approval
                            if (remoteUser == null) {
                                remoteUserListInfo.mUserDAO.setPending(true);
                                remoteUserListInfo.mUserDAO.mLastSyncTime = null;
                                // The received DAO itself is stored, after being marked pending
                                // and having its last sync time cleared.
                                remoteUserListInfo.mUserDAO.insert(context);

                                //create a todo item to request peer approval
                                TaskDAO taskDAO = new TaskDAO();
                                // The task is assigned to the local primary user and owned by the
                                // requesting peer, and its title ends with the peer's user name.
                                taskDAO.mAssignee = primaryUserListInfo.mUserDAO.mUser;
                                taskDAO.mOwner = remoteUserListInfo.mUserDAO.mUser;

                                //due date is today
                                GregorianCalendar calendar = new GregorianCalendar();
                                calendar.setTimeInMillis(new Date().getTime());
                                // The calendar is set to now and read back unchanged, so the due
                                // date is the current time in milliseconds.
                                taskDAO.mDueDate = calendar.getTimeInMillis();

                                taskDAO.mTitle = service.getResources().getString(R.string.peer_task_title) + " " + remoteUserListInfo.mUserDAO.mUser;
                                taskDAO.mDescription = service.getResources().getString(R.string.peer_task_description);

                                taskDAO.mCreatorConfirmYN = "N";
                                taskDAO.insert(context);
                                NotifyTools.markChangesAvailable();
                                NotifyTools.notifyPending(context);
                            } else {
                                remoteUser.delete(context);
                            }
                        }
                    }
                } catch (ClassNotFoundException | IOException | ClassCastException e1) {
                    // Deserialization, stream and cast errors are printed, and the loop moves on
                    // to the next client.
                    e1.printStackTrace();
                } finally {
                    // Runs on success, on a version mismatch and after the errors above alike.
                    clientSocket.close();
                }
            }
        } catch (InterruptedException e) {
            DebugLog.log(TAG, "latch wait interrupted");
            e.printStackTrace();
        } catch (IOException e) {
            // Reached when socket setup or accept fails, including the ClosedByInterruptException
            // raised when the thread is interrupted during accept.
            DebugLog.log(TAG, "DiscoveryServer Thread interrupted");
        } finally {
            // jmdnsServiceInfo is non-null only once the record has been created, so a failure
            // before that skips unregistering.
            if (service.jmdns != null && jmdnsServiceInfo != null) {
                try {
                    // Unregistering is tried only while Wi-Fi is up, and an
                    // IllegalArgumentException from jmdns is logged so that the socket below is
                    // still closed.
                    if (NetworkUtils.isWifiUp(context, app)) {
                        DebugLog.log(TAG, "unregister discovery registrationlistener");
                        service.jmdns.unregisterService(jmdnsServiceInfo);
                    }
                } catch (IllegalArgumentException e) {
                    DebugLog.log(TAG, "unregisterService throws IllegalArgumentException");
                }
            }
            if (discoveryServerSocket != null) {
                try {
                    discoveryServerSocket.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
