/*
 * Runs one contact exchange with a discovered peer on a worker thread. It resolves the cached
 * address, connects over TCP, and retries once only if the connection itself fails. It then swaps
 * serialized objects in a fixed order: a protocol version string, this device's sync server entry,
 * its discovery server entry and its primary user info, each written and then answered by the peer
 * with its own. The remote sync server is stored, a known remote user gets its picture and key
 * refreshed, and the result is posted to the contact list's handler. If the last attempt ended
 * with an I/O error and the activity still exists, the peer's cache entry is deleted.
 */
package com.obmefen.momsays.activities;

import android.app.Activity;
import android.os.Message;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.InetEndpoint;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.UserListAdapter;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.MDNSCacheDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;

class ContactCommunicationTask implements Runnable {

    /**
     * isPairRequest is copied into the outgoing user info and chooses which handler message is
     * posted at the end.
     */
    public ContactCommunicationTask(final MDNSCacheDAO peer, final boolean isPairRequest, final WeakReference activityRef) {
        DebugLog.log("ContactCommunicationThread", "ctor");
        this.peer = peer;
        this.isPairRequest = isPairRequest;
        this.activityRef = activityRef;
    }
    /**
     * Weak so a running exchange does not keep the activity alive; it is read again after the loop
     * because it may have been cleared meanwhile.
     */
    private final WeakReference activityRef;
    MDNSCacheDAO peer;
    boolean isPairRequest = false;

    /**
     * Filter applied to each class name read from the stream. Array prefixes are stripped,
     * primitive arrays pass, and object arrays are unwrapped to their element type, which must
     * then sit under the app's package or java.lang. For example "[[I" reduces to "I" and passes,
     * while "[Ljava.lang.String;" becomes "java.lang.String" and passes.
     */
    private static boolean isAcceptedClass(final String className) {
        String name = className;
        boolean isArray = false;
        while (name.startsWith("[")) {
            name = name.substring(1);
            isArray = true;
        }
        if (isArray) {
            if (name.length() == 1) {
                return true;
            }
            if (name.startsWith("L") && name.endsWith(";")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        // Non-array names reach this check unchanged, so a plain "java.util.ArrayList" is refused.
        return name.startsWith("com.obmefen.momsays.") || name.startsWith("java.lang.");
    }


    @Override
    public void run() {
        DebugLog.log("ContactCommunicationThread", "run");
        Socket socket = null;
        boolean errored = false;
        try {
            // Name resolution happens once, outside the retry loop; an UnknownHostException skips
            // both attempts and leaves errored false, so the cache entry is kept.
            InetEndpoint ep = new InetEndpoint((Inet4Address)InetAddress.getByName(peer.mIPAddress), peer.mPort);
            // At most two attempts: a failed connect leaves i unchanged and loops again, while a
            // successful connect sets i to 2, so any later error ends the loop.
            for (int i = 0; i < 2; i++) {
                try {
                    DebugLog.log("ContactCommunicationThread", "attempting comm with: " + ep.mInet4Address + ", port: " + ep.mPort);
                    socket = new Socket(ep.mInet4Address, ep.mPort);
                    DebugLog.log("ContactCommunicationThread", "got socket");
                    errored = false;
                    // once connected, no further attempts are made
                    i = 2;
                    final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                    DebugLog.log("ContactCommunicationThread", "got objectoutputStream");
                    // Flushing sends the serialization stream header at once; the peer's
                    // ObjectInputStream constructor blocks until it reads that header, so without
                    // this both sides could wait on each other.
                    out.flush();

                    // Each class named in an incoming object is checked by isAcceptedClass before
                    // it is loaded; a refused one raises InvalidClassException, an IOException
                    // handled below.
                    final ObjectInputStream in = new ObjectInputStream(socket.getInputStream()) {
                        @Override
                        protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                            if (!isAcceptedClass(desc.getName())) {
                                throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    DebugLog.log("ContactCommunicationThread", "got objectinputstream");

                    // The activity supplies the context for every table lookup below, so nothing
                    // is exchanged without it.
                    final ContactListActivity activity = (ContactListActivity)activityRef.get();
                    if (null != activity) {

                        // CHECK SERVER VERSION
                        out.writeObject("12");
                        DebugLog.log("ContactCommunicationThread", "wrote server version: " + "12");

                        // Both ends must use the same version string; any other reply aborts with
                        // CommFailedException, which does not set errored, so the peer entry is
                        // kept.
                        final String serverProtoVersion = (String) in.readObject();
                        if ("12".equals(serverProtoVersion)) {
                            DebugLog.log("ContactCommunicationThread", "read server version: " + serverProtoVersion);
                        } else {
                            throw new CommFailedException("bad server version");
                        }

                        // EXCHANGE SYNC SERVER INFO
                        MDNSCacheDAO syncServer = new MDNSCacheDAO();

                        syncServer.mServiceName = UtilityTable.getSyncServiceName(activity);
                        // The same local IPv4 address is advertised for both the sync and the
                        // discovery server.
                        String myIp = NetworkUtils.getIpv4Address();
                        syncServer.mIPAddress = myIp;
                        syncServer.mPort = UtilityTable.getSyncPort(activity);

                        out.writeObject(syncServer);
                        DebugLog.log("ContactCommunicationThread", "write local sync server: " + syncServer.mServiceName);
                        final MDNSCacheDAO remoteSyncServer = (MDNSCacheDAO) in.readObject();
                        DebugLog.log("ContactCommunicationThread", "read remote sync server: " + remoteSyncServer.mServiceName);
                        // The peer's sync server entry is saved through the activity's context.
                        remoteSyncServer.insertOrUpdate(activity);

                        // WRITE LOCAL AND READ REMOTE DISCOVERY SERVER INFO
                        MDNSCacheDAO localDiscoveryServer = new MDNSCacheDAO();
                        localDiscoveryServer.mServiceName = UtilityTable.getDiscoveryServiceName(activity);
                        localDiscoveryServer.mIPAddress = myIp;
                        localDiscoveryServer.mPort = UtilityTable.getDiscoveryPort(activity);
                        out.writeObject(localDiscoveryServer);
                        DebugLog.log("ContactCommunicationThread", "write local disc server: " + localDiscoveryServer.mServiceName);
                        // The peer's discovery entry is read to keep the stream in step but is not
                        // stored.
                        in.readObject();
                        DebugLog.log("ContactCommunicationThread", "read remote disc server");

                        // WRITE LOCAL AND READ REMOTE USERDAO INFO
                        UserListAdapter.UserListInfo myInfo = new UserListAdapter.UserListInfo(UserDAO.getPrimaryUser(activity));
                        // Tells the peer whether this exchange is a pairing request.
                        myInfo.mIsPeerRequest = isPairRequest;
                        out.writeObject(myInfo);
                        DebugLog.log("ContactCommunicationThread", "write my user dao");

                        UserListAdapter.UserListInfo remoteUserInfo = (UserListAdapter.UserListInfo)in.readObject();
                        // A null reply, or one without a user, ends the exchange before any table
                        // is touched.
                        if (null == remoteUserInfo || null == remoteUserInfo.mUserDAO) {
                            throw new CommFailedException("no remote user");
                        }
                        DebugLog.log("ContactCommunicationThread", "Discovery with: " + remoteUserInfo.mUserDAO.mUser);

                        // Only a user already stored locally is refreshed; an unknown remote user
                        // is just passed on in the message below.
                        final UserDAO existingUserDAO = UserDAO.retrieveByDAO(remoteUserInfo.mUserDAO, activity);
                        if (null != existingUserDAO) {
                            existingUserDAO.updatePictureIfChanged(remoteUserInfo.mUserDAO.mUserThumbnail, activity);
                            // Key and server id are rewritten when the local key is missing but
                            // the remote one is present, or when the key bytes differ.
                            // Arrays.equals treats two null arrays as equal, so two missing keys
                            // cause no update.
                            if (null == existingUserDAO.getPublicKey() && null != remoteUserInfo.mUserDAO.getPublicKey() ||
                                    !Arrays.equals(existingUserDAO.getPublicKeyBytes(), remoteUserInfo.mUserDAO.getPublicKeyBytes())) {
                                DebugLog.log("ContactCommunicationThread", "updating remote user public key/server id");
                                existingUserDAO.updatePublicKey(remoteUserInfo.mUserDAO.getPublicKeyBytes(), activity);
                                existingUserDAO.updateServerId(remoteUserInfo.mUserDAO.mServerId, activity);
                            }
                        }

                        // Pairing posts message 5 with the remote user; discovery posts message 3
                        // after clearing that user's mId.
                        if (isPairRequest) {
                            DebugLog.log("ContactCommunicationThread", "sending pair request complete message");
                            Message msg = ContactListActivity.contactListUpdateHandler.obtainMessage(5, remoteUserInfo.mUserDAO);
                            msg.sendToTarget();
                        } else if (remoteUserInfo.mUserDAO != null) {
                            DebugLog.log("ContactCommunicationThread", "sending msg_found_contact message");
                            remoteUserInfo.mUserDAO.mId = null;
                            Message msg = ContactListActivity.contactListUpdateHandler.obtainMessage(3, remoteUserInfo.mUserDAO);
                            msg.sendToTarget();
                        }

                    } else {
                        // With no activity the peer gets "-1" where the version string belongs,
                        // then the exchange ends as a protocol failure, keeping the cache entry.
                        out.writeObject("-1");
                        throw new CommFailedException("activity is null");
                    }
                    // Leaves the loop after a completed exchange; the finally block still closes
                    // the socket.
                    break;
                } catch (final IOException e) {
                    DebugLog.log("ContactCommunicationThread", "IOException");
                    e.printStackTrace();
                    // Only I/O errors mark the peer as unreachable; if the second attempt then
                    // connects, errored is reset to false.
                    errored = true;
                } catch (final CommFailedException | ClassCastException e) {
                    DebugLog.log("ContactCommunicationThread", "CommFailedException");
                    e.printStackTrace();
                } catch (final ClassNotFoundException e) {
                    DebugLog.log("ContactCommunicationThread", "CommFailedException");
                    e.printStackTrace();
                } finally {
                    // The socket is closed after each attempt, whether it succeeded or failed.
                    if (null != socket)
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
        } catch (UnknownHostException e) {
            DebugLog.log("ContactCommunicationThread", "UnknownHostException");
            e.printStackTrace();
        }

        Activity activity = (Activity)activityRef.get();
        // The cached peer is deleted only when the final attempt ended with an I/O error and the
        // activity is still alive to supply a context.
        if (errored && null != activity) {
            DebugLog.log("ContactCommunicationThread", "remove mdnscache for failure to connect");
            peer.delete(activity);
        }

        DebugLog.log("ContactCommunicationThread", "thread ends");
    }
}
