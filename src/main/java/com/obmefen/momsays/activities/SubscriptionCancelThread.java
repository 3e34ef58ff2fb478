/*
 * Background worker that asks the app's server to cancel the stored subscription and posts the
 * result to InAppPurchaseActivity.purchaseHandler. It reads the purchase token and SKU from
 * preferences, makes a fresh AES key and IV, and tries to connect up to three times. It sends the
 * key RSA-encrypted, then trades AES-encrypted serialized objects in order: an ack, a version
 * check, the command, the SKU and the token, waiting for the server's reply at each step. Any
 * failure is logged and ends the exchange. The socket is then closed before exactly one message, 0
 * or 1, is sent.
 */
package com.obmefen.momsays.activities;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmefen.momsays.AckMismatchException;
import com.obmefen.momsays.ByteBlockPair;
import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerProtocolException;
import com.obmefen.momsays.ServerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class SubscriptionCancelThread extends Thread {
    /**
     * Weak so the thread does not keep the activity in memory while it is blocked on network I/O.
     */
    private final WeakReference activityRef;

    public SubscriptionCancelThread(InAppPurchaseActivity activity) {
        activityRef = new WeakReference(activity);
    }

    // the server only ever sends encrypted byte blocks over the socket
    private static ObjectInputStream openByteBlockInputStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Rejects any class descriptor other than byte[] before it is loaded, so
                // readObject can only produce byte arrays, which the casts to byte[] below rely
                // on.
                if (!byte[].class.getName().equals(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        };
    }

    @Override
    public void run() {
        // ask the server to cancel the stored subscription, then report the outcome to the
        // purchase handler (0 on success, 1 on failure)
        Boolean cancelSucceeded = null;
        // Declared outside the try so the socket can be closed whatever the outcome.
        Socket serverSocket = null;
        try {
            InAppPurchaseActivity activity = (InAppPurchaseActivity) activityRef.get();
            // ServerCancelException is caught below, so an activity that has gone away is reported
            // as a failure.
            if (activity == null) {
                throw new ServerCancelException();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            String token = prefs.getString(activity.getString(R.string.no_ad_purchase_token_key), null);
            String sku = prefs.getString(activity.getString(R.string.no_ad_purchase_sku_key), null);
            // This IllegalStateException is also caught below, so missing purchase data also ends
            // in message 1.
            if (token == null || sku == null) {
                throw new IllegalStateException("must have token and sku");
            }
            // get an AES key we can use to communicate
            ByteBlockPair[] byteBlockPairs = ServerUtils.generateAesKeys(1);
            SecretKeySpec aesKeySpec = new SecretKeySpec(byteBlockPairs[0].second, "AES");
            IvParameterSpec initVectorParameterSpec = new IvParameterSpec(byteBlockPairs[0].first);
            // the IV followed by the key
            byte[] combinedKeyBytes = new byte[32];
            // Bytes 0 to 15 get the IV and bytes 16 to 31 the key, so the server receives both in
            // one encrypted value.
            System.arraycopy(byteBlockPairs[0].first, 0, combinedKeyBytes, 0, 16);
            System.arraycopy(byteBlockPairs[0].second, 0, combinedKeyBytes, 16, 16);
            // might need to try this a few times it seems
            int attemptCount = 0;
            Inet4Address serverInetAddress = null;
            // Each pass resolves the name again and opens the port. An IOException is logged and
            // counted, so after three failures serverSocket is still null.
            while (attemptCount < 3) {
                try {
                    serverInetAddress = (Inet4Address) Inet4Address.getByName(ServerUtils.serverAddress);
                    DebugLog.log("InAppPurchaseActivity", "attempting connection");
                    serverSocket = new Socket(serverInetAddress, 8000);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                attemptCount++;
            }
            // ServerProtocolException is caught below and reported as a failure.
            if (serverSocket == null) {
                throw new ServerProtocolException();
            }
            // The output stream is created before the input stream because the ObjectInputStream
            // constructor blocks until it reads the peer's stream header; opening input first on
            // both ends could stall.
            ObjectOutputStream serverOutputStream = new ObjectOutputStream(serverSocket.getOutputStream());
            DebugLog.log("InAppPurchaseActivity", "got output stream");
            ObjectInputStream serverInputStream = openByteBlockInputStream(serverSocket.getInputStream());
            DebugLog.log("InAppPurchaseActivity", "got input stream");
            // AES key exchange
            serverOutputStream.writeObject(ServerUtils.rsaEncryptWithPublicKey(combinedKeyBytes, ServerUtils.loadBundledPublicKey(activity)));
            DebugLog.log("InAppPurchaseActivity", "wrote aes key");
            // verify
            String readString = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes((byte[]) serverInputStream.readObject(), aesKeySpec, initVectorParameterSpec));
            DebugLog.log("InAppPurchaseActivity", "got ack: " + readString);
            if (!readString.equals("ack")) {
                throw new AckMismatchException();
            }
            // server version exchange
            serverOutputStream.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, "4", initVectorParameterSpec));
            DebugLog.log("InAppPurchaseActivity", "wrote server version: 4");
            readString = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes((byte[]) serverInputStream.readObject(), aesKeySpec, initVectorParameterSpec));
            DebugLog.log("InAppPurchaseActivity", "got server app server version: " + readString);
            // If the server reports a different version, no command is sent, cancelSucceeded stays
            // null and a failure is reported.
            if (readString.equals("4")) {
                // send the subscription cancel command
                serverOutputStream.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, "SUBCANCEL", initVectorParameterSpec));
                DebugLog.log("InAppPurchaseActivity", "sent command: " + "SUBCANCEL");
                // server should ack back
                readString = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes((byte[]) serverInputStream.readObject(), aesKeySpec, initVectorParameterSpec));
                DebugLog.log("InAppPurchaseActivity", "got ack: " + readString);
                if (!readString.equals("ack")) {
                    throw new AckMismatchException();
                }
                serverOutputStream.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, sku, initVectorParameterSpec));
                DebugLog.log("InAppPurchaseActivity", "wrote sku: " + sku);
                readString = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes((byte[]) serverInputStream.readObject(), aesKeySpec, initVectorParameterSpec));
                DebugLog.log("InAppPurchaseActivity", "got ack: " + readString);
                if (!readString.equals("ack")) {
                    throw new AckMismatchException();
                }
                // The reply to the token is the Boolean result rather than an ack; a false result
                // and a null result both count as failure below.
                serverOutputStream.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, token, initVectorParameterSpec));
                DebugLog.log("InAppPurchaseActivity", "sent token");
                cancelSucceeded = (Boolean) ServerUtils.deserialize(ServerUtils.aesDecryptBytes((byte[]) serverInputStream.readObject(), aesKeySpec, initVectorParameterSpec));
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (ServerProtocolException e) {
            e.printStackTrace();
        } catch (IOException | BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException | InvalidKeySpecException | ClassNotFoundException | AckMismatchException | InvalidAlgorithmParameterException | ServerCancelException e) {
            e.printStackTrace();
        }
        // Placed after the try rather than in a finally, and reached after the normal path or any
        // caught exception.
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Checked for null before unboxing. For example, a true reply gives message 0, a false
        // reply gives message 1, and a version mismatch leaves null, which also gives message 1.
        if (cancelSucceeded != null && cancelSucceeded) {
            InAppPurchaseActivity.purchaseHandler.sendEmptyMessage(0);
        } else {
            InAppPurchaseActivity.purchaseHandler.sendEmptyMessage(1);
        }
    }
}
