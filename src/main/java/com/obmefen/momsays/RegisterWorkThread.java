/*
 * Runs one registration exchange with the server over a TCP socket on port 8000, then stops the
 * given service. run() connects in up to three attempts, sends a fresh AES key and IV under the
 * bundled RSA public key, and afterwards every message each way is an AES-encrypted serialized
 * object, read and written in strict alternation. After matching version strings it sends a new
 * public key, stores the server's status in default SharedPreferences, signs a test string, and on
 * a final ack saves the key and server id on the primary user. Failures are printed and end the
 * exchange.
 */
package com.obmefen.momsays;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.UserDAO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class RegisterWorkThread extends Thread {

    /**
     * Used to load the bundled RSA key, read preferences, fetch the private key and update the
     * primary user.
     */
    Context context;

    /**
     * Supplies the preference key strings and receives stopSelf when run ends, whether the
     * exchange succeeded or failed.
     */
    final ServerUtils$ServerRegisterService service;

    public RegisterWorkThread(ServerUtils$ServerRegisterService service, Context context) {

        super();
        this.service = service;
        this.context = context;
    }

    @Override
    public void run() {

        PublicKey publicKey;

        ByteBlockPair aesKeys;
        SecretKeySpec aesKeySpec;
        IvParameterSpec aesIVSpec;
        Socket socket = null;
        ObjectInputStream in;
        ObjectOutputStream out;
        try {

            // One pair is requested; its first array serves as the IV and its second as the AES
            // key for every message after the key exchange.
            aesKeys = ServerUtils.generateAesKeys(1)[0];
            aesKeySpec = new SecretKeySpec(aesKeys.second, "AES");
            aesIVSpec = new IvParameterSpec(aesKeys.first);
            // At most three attempts: a ConnectException waits 10 seconds before the next one, so
            // a refusing server costs about 30 seconds in total, while other IOExceptions, such as
            // an unresolvable host, retry at once.
            int i = 0;
            while (i < 3) {
                try {

                    Inet4Address serverAddr = (Inet4Address) InetAddress.getByName(ServerUtils.serverAddress);
                    DebugLog.log("ServerUtils.RegisterServer.WorkThread", "attempting connection");
                    socket = new Socket(serverAddr, 8000);
                    // Leaving the loop here is the only way socket becomes non-null.
                    break;
                }
                catch (ConnectException e) {

                    DebugLog.log("ServerUtils.RegisterServer.WorkThread", "Failed to connect (ConnectException), sleeping 10 secs");
                    Thread.sleep(10000);
                    i++;
                }
                catch (IOException e) {

                    i++;
                    e.printStackTrace();
                }
            }

            // After three failed attempts socket is still null; the exception thrown here is
            // caught by the multi-catch below, so the thread just ends through finally.
            if (socket == null) {

                throw new IllegalStateException("couldn't connect");
            }

            // get the streams for the socket
            OutputStream outputStream = socket.getOutputStream();
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got outputStream");
            // The output stream is built before the input stream because the ObjectOutputStream
            // constructor sends this side's stream header, while the ObjectInputStream constructor
            // blocks until the peer's header arrives.
            out = new ObjectOutputStream(outputStream);
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "objectoutputstream created");

            InputStream inputStream = socket.getInputStream();
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got input stream");
            in = new ObjectInputStream(inputStream) {

                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {

                    // Only byte[] may be resolved from the socket, since every reply arrives as an
                    // encrypted byte array; any other class name fails with InvalidClassException
                    // before such an object is built.
                    if (!byte[].class.getName().equals(desc.getName())) {

                        throw new InvalidClassException(desc.getName(), "unexpected class in stream");
                    }
                    return super.resolveClass(desc);
                }
            };
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "objectinputstream created");

            // Send AES keys to the server to use for the rest of the protocol
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "aesk bytes length" + aesKeys.second.length);

            // Put iv and key bytes into one block so there's just one encrypted block being transmitted
            byte[] aesKeysBytes = new byte[32];
            // Layout of the 32-byte block: bytes 0-15 hold the IV and bytes 16-31 the key, so a
            // single RSA encryption carries both; arraycopy throws if either part is shorter than
            // 16 bytes.
            System.arraycopy(aesKeys.first, 0, aesKeysBytes, 0, 16); // load iv
            System.arraycopy(aesKeys.second, 0, aesKeysBytes, 16, 16); // load key

            // The session key and IV travel under the RSA public key bundled with the app; every
            // later message uses aesKeySpec and aesIVSpec instead.
            byte[] encryptedAesBytes = ServerUtils.rsaEncryptWithPublicKey(aesKeysBytes, ServerUtils.loadBundledPublicKey(context));
            out.writeObject(encryptedAesBytes);
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "sent AES key");

            // The first reply is already AES-encrypted with the session key and IV; it must
            // decrypt and deserialize to the String "ack" or AckMismatchException ends the run.
            encryptedAesBytes = (byte[]) in.readObject();
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got encrypted ack, length: " + encryptedAesBytes.length);
            String signal = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got ack: " + signal);
            if (!signal.equals("ack")) {
                // Throw exception, handle in catch
                throw new AckMismatchException();
            }

            // Version handshake: the client sends "4" and only an identical "4" reply enters the
            // registration block; any other reply skips it, so nothing is stored, the last sync
            // time is not updated, and finally still closes the socket and stops the service.
            String appVersion = "4";
            out.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, appVersion, aesIVSpec));
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "sent app server version");

            encryptedAesBytes = (byte[]) in.readObject();
            String serverAppVersion = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got server app version: " + serverAppVersion);

            if (serverAppVersion.equals("4")) {

                // The REGISTER command must be answered with "ack" before the public key is sent.
                String command = "REGISTER";
                out.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, command, aesIVSpec));
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "sent command");

                encryptedAesBytes = (byte[]) in.readObject();
                signal = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got ack: " + signal);

                if (!signal.equals("ack")) {

                    // Throw exception, handle in catch
                    throw new AckMismatchException();
                }

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got ack: " + signal);

                // A null public key ends the run through MissingPublicKeyException before anything
                // is sent; the same key object is stored on the user after the final ack.
                publicKey = ServerUtils.generateNewKeyPair(context);
                if (publicKey == null) {
                    // Throw exception, handle in catch
                    throw new MissingPublicKeyException();
                }
                // The encoded public key travels as an encrypted byte array, and the server must
                // answer "ack" to it.
                byte[] keyBytes = publicKey.getEncoded();
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "keyBytes size: " + keyBytes.length);
                byte[] encryptedKeyBytes = ServerUtils.aesEncryptBytes(keyBytes, aesKeySpec, aesIVSpec);
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "encryptedKeyBytes size: " + encryptedKeyBytes.length);

                out.writeObject(encryptedKeyBytes);
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "sent public key");

                encryptedAesBytes = (byte[]) in.readObject();
                signal = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));

                if (!signal.equals("ack")) {

                    // Throw exception, handle in catch
                    throw new AckMismatchException();
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // The string "CheckRegistration" is serialized and encrypted into the
                // purchase-token slot; the reply is the registration status string stored in
                // preferences below.
                String purchaseToken = "CheckRegistration";
                out.writeObject(ServerUtils.aesEncryptBytes(ServerUtils.serialize(purchaseToken), aesKeySpec, aesIVSpec));
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "sent purchase token: " + purchaseToken);

                encryptedAesBytes = (byte[]) in.readObject();
                String status = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "read registration status: " + status);

                // Echoes signal, which must equal "ack" here because the previous check passed,
                // before the server sends its id.
                out.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, signal, aesIVSpec));

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "wrote ack");


                encryptedAesBytes = (byte[]) in.readObject();
                // A server id of -1 means refused: "REFUSED" is written to preferences before
                // throwing, so the stored status shows the refusal even though the run then ends.
                Integer serverId = (Integer) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));

                if (serverId.equals(-1)) {

                    prefs.edit().putString(service.getString(R.string.server_registration_status_id), "REFUSED").apply();
                    // Throw exception, handle in catch
                    throw new RegistrationRefusedException();
                }

                // Any other id stores the received status; it is written before the signature
                // step, so it stays even if later steps fail.
                prefs.edit().putString(service.getString(R.string.server_registration_status_id), status).apply();

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got id: " + serverId);

                // Signs with SHA256withRSA using the private key read from UtilityTable; a null
                // key ends the run through MissingPrivateKeyException.
                Signature sig = Signature.getInstance("SHA256withRSA");

                PrivateKey privateKey = UtilityTable.getPrivateKey(context);
                if (privateKey == null) {
                    // Throw exception, handle in catch
                    throw new MissingPrivateKeyException();
                }
                sig.initSign(privateKey);
                // The signed bytes are the serialized form of "Test Data", and the same string is
                // sent again under AES once the signature is acked.
                sig.update(ServerUtils.serialize("Test Data"));
                byte[] signature = sig.sign();
                out.writeObject(ServerUtils.aesEncryptBytes(signature, aesKeySpec, aesIVSpec));

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "wrote sig bytes");

                encryptedAesBytes = (byte[]) in.readObject();
                signal = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));

                if (!signal.equals("ack")) {

                    // Throw exception, handle in catch
                    throw new AckMismatchException();
                }

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got ack: " + signal);

                out.writeObject(ServerUtils.aesEncryptObject(aesKeySpec, "Test Data", aesIVSpec));
                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "wrote test data");

                encryptedAesBytes = (byte[]) in.readObject();
                signal = (String) ServerUtils.deserialize(ServerUtils.aesDecryptBytes(encryptedAesBytes, aesKeySpec, aesIVSpec));

                DebugLog.log("ServerUtils.RegisterServer.WorkThread", "got ack: " + signal);

                // Only a final "ack" saves the public key and server id on the primary user; any
                // other reply is just logged, without an exception.
                if (signal.equals("ack")) {

                    DebugLog.log("ServerUtils.RegisterServer.WorkThread", "ack is good");

                    UserDAO user = UserDAO.getPrimaryUser(context);
                    ContentValues values = new ContentValues();
                    values.put("public_key", publicKey.getEncoded());
                    values.put("server_id", serverId);
                    user.update(context, values);
                }
                else {

                    DebugLog.log("ServerUtils.RegisterServer.WorkThread", "registration failed");
                }

                // Reached whether or not the final ack matched, so the sync time is recorded for
                // every run that passed the version check without an exception.
                long currentTime = System.currentTimeMillis();
                UtilityTable.setLastServerSync(currentTime, context);
            }
        }
        catch (IllegalStateException | NoSuchAlgorithmException | IOException |
                IllegalBlockSizeException | InvalidKeyException | NoSuchPaddingException |
                BadPaddingException | AckMismatchException | ClassNotFoundException |
                RegistrationRefusedException | InvalidAlgorithmParameterException | MissingPublicKeyException e) {

            // Every failure here, including the no-connection IllegalStateException and the
            // protocol exceptions thrown above, is only printed; nothing is retried or passed
            // back.
            e.printStackTrace();
        }
        catch (InterruptedException e) {

            // Raised by the 10-second sleep between connection attempts.
            e.printStackTrace();
        }
        catch (InvalidKeySpecException e) {

            e.printStackTrace();
        }
        catch (MissingPrivateKeyException e) {

            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "no private key exception");
            e.printStackTrace();
        }
        catch (SignatureException e) {

            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "signature exception");
            e.printStackTrace();
        }
        finally {

            // Runs on every path: the socket is closed if one was opened, and stopSelf is called
            // on the service whether the exchange finished or failed.
            DebugLog.log("ServerUtils.RegisterServer.WorkThread", "call stopSelf");
            if (socket != null) {

                try {
                    socket.close();
                }
                catch (IOException e) {

                    e.printStackTrace();
                }
            }

            service.stopSelf();
        }
    }

}
