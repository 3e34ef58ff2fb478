/*
 * Runs one two-way sync session with the server: it sends queued task changes to each user that
 * has pending server changes, then receives and applies whatever payloads the server holds for
 * this device. onHandleIntent moves through numbered steps: take the app-wide semaphore, connect,
 * send the RSA-wrapped handshake key and check the version, send SYNC with this user's server id,
 * sign the session key, then exchange the purchase token, outgoing payloads and incoming payloads
 * under the session key. Keys come from one generateAesKeys call: index 0 for the handshake, 1 for
 * the session, and 2 onward one per destination. The flags semaphoreAcquired, keysSwitched and
 * ackReceived are read by the catch and finally blocks, which use them to release the semaphore
 * once and to clear this user's keys when the server drops the connection after the key switch.
 */
package com.obmefen.momsays;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.TaskManager;
import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.google.android.gms.analytics.HitBuilders;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerUtils$ServerSyncService extends IntentService {
        
        private static final String TAG = "ServerUtils.ServerSyncService";
        
        /**
         * Reader for the socket that lets only byte[] objects through: resolveClass refuses any
         * other class name and resolveProxyClass refuses every proxy, both with
         * InvalidClassException, which reaches the IOException catch below.
         */
        private static ObjectInputStream newByteArrayObjectStream( final InputStream in ) throws IOException {
            
            return new ObjectInputStream( in ) {
                
                @Override
                protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
                    if( byte[].class.getName().equals( desc.getName() ) == false )
                        throw new InvalidClassException( desc.getName(), "unexpected class" );
                    return super.resolveClass( desc );
                }
                
                @Override
                protected Class<?> resolveProxyClass( String[] interfaces ) throws IOException, ClassNotFoundException {
                    throw new InvalidClassException( "proxy", "unexpected class" );
                }
                
            };
            
        } // End method newByteArrayObjectStream
        
        /**
         * The name given to super labels the worker thread of IntentService.
         */
        public ServerUtils$ServerSyncService() {
            super( "msays.ServerSyncService" );
            DebugLog.log( TAG, "ctor" );
        } // End ctor

        @Override
        protected void onHandleIntent( Intent intent ) {
            
            DebugLog.log( TAG, "onHandleIntent" );
            
            // comm stays null until a connect succeeds, and the finally block checks it before
            // closing.
            Socket comm = null;
            // attempt is declared outside the loop, so its count survives after the retry loop
            // ends.
            int attempt = 0;
            // semaphoreAcquired records whether this run currently holds a permit, so that the
            // permit is released exactly once across the early, normal and finally paths.
            boolean semaphoreAcquired = false;
            // keysSwitched and ackReceived together mark the window between sending the session
            // key and the server's first session-key ack; an EOF inside that window clears this
            // user's keys.
            boolean keysSwitched = false;
            boolean ackReceived = false;
            try {
                
                Inet4Address inetAddr;
                
                try {
                    // Pauses one second before starting; an interrupt only cuts the pause short.
                    Thread.sleep( 1000 );
                } catch( InterruptedException e ) {}
                
                // Step 0: acquire the one Semaphore to the server.
                semaphoreAcquired = 
                        ((MainApplication) this.getApplication()).semaphore.tryAcquire( 2, TimeUnit.SECONDS );
                
                // The app-wide semaphore in MainApplication is awaited for up to two seconds; on
                // timeout the manually thrown InterruptedException ends the run with no connection
                // made.
                if( semaphoreAcquired == false )
                    throw new InterruptedException( "no semaphore" );
                
                // Each id is a local user with queued task changes; the list order sets the order
                // in which destinations are sent and which payload key each one gets.
                ArrayList<Long> userIds = UserTaskTransmit.getUsersWithServerChanges( this );
                Integer destinationCount = userIds.size();
                // With nothing to send, the permit is released at once, but the session still runs
                // so it can receive incoming payloads, sending a destination count of 0.
                if( destinationCount == 0 ) {
                    
                    ((MainApplication) this.getApplication()).semaphore.release();
                    semaphoreAcquired = false;
                    
                } // End if zero changes
                
                final SharedPreferences prefs = 
                        PreferenceManager.getDefaultSharedPreferences( this );
                // The flag is written once as true, and only while there are outgoing changes and
                // the time is before the promotion cut-off built below; contains() stops any
                // further checks once it is written, and after the cut-off nothing is written.
                String key = this.getString( R.string.shared_task_via_server_key );
                
                if( prefs.contains( key ) == false && destinationCount > 0 ) {
                    
                    final GregorianCalendar startDate = new GregorianCalendar();
                    startDate.set( Calendar.YEAR, 2015 );
                    startDate.set( Calendar.MONTH, Calendar.AUGUST );
                    startDate.set( Calendar.DAY_OF_MONTH, 31 );
                    startDate.set( Calendar.HOUR_OF_DAY, 23 );
                    startDate.set( Calendar.MINUTE, 59 );
                    DateFormat fmt = DateFormat.getDateTimeInstance();
                    DebugLog.log( TAG, "ad free promotion cut off date: " + fmt.format( startDate.getTime() ) );
                    
                    // Compares the current time with the cut-off in milliseconds; at or after the
                    // cut-off the preference stays absent.
                    if( System.currentTimeMillis() < startDate.getTimeInMillis() ) {
                        
                        prefs.edit().putBoolean( key, true ).apply();
                        
                    } // End if still before promotion ended
                    
                } // End if key doesn't exist and we'll be sharing a task
                
                DebugLog.log( TAG, "destination count: " + destinationCount );
                // Asks for destinationCount + 2 pairs; with 3 destinations that is 5: index 0 for
                // the handshake, 1 for the session, and 2, 3 and 4 one per destination in userIds
                // order.
                ByteBlockPair[] aesKeys = ServerUtils.generateAesKeys( destinationCount + 2 );
                SecretKeySpec aesKey = new SecretKeySpec( aesKeys[0].second, "AES" );
                IvParameterSpec aesIv = new IvParameterSpec( aesKeys[0].first );
                SecretKeySpec sessionKey = new SecretKeySpec( aesKeys[1].second, "AES" );
                IvParameterSpec sessionIv = new IvParameterSpec( aesKeys[1].first );
                
                // workBytes starts as the handshake block, with the IV in bytes 0-15 and the key
                // in 16-31, and is later overwritten for the session key and for each payload key.
                byte[] workBytes = new byte[32];
                System.arraycopy( aesKeys[0].first, 0, workBytes, 0, 16 );
                System.arraycopy( aesKeys[0].second, 0, workBytes, 16, 16 );
                
                // The primary user's server id identifies this device to the server in step 2, and
                // its name is matched against the titles of return-pairing tasks.
                UserDAO me = UserDAO.getPrimaryUser( this );
                
                // Try 3 times to connect.
                for( ; attempt < 3; ++attempt ) {
                    
                    // Makes up to three back-to-back attempts; failures are printed, and break
                    // leaves the loop with comm set.
                    try {
                        
                        inetAddr = (Inet4Address) InetAddress.getByName( ServerUtils.serverAddress );
                        DebugLog.log( TAG, "attempting connection" );
                        comm = new Socket( inetAddr, 8000 );
                        break;
                        
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                    
                } // End for 3 times...
                
                // comm is null only after all three attempts threw.
                if( comm == null )
                    throw new ServerProtocolException();
                
                // Comms have started, get Streams.
                final OutputStream rawOut = comm.getOutputStream();
                DebugLog.log( TAG, "got outputStream" );
                
                // Output is wrapped before input because the ObjectInputStream constructor blocks
                // until it reads the other side's stream header.
                final ObjectOutputStream oos = new ObjectOutputStream( rawOut );
                DebugLog.log( TAG, "objectoutputstream created" );
                
                final InputStream rawIn = comm.getInputStream();
                DebugLog.log( TAG, "got input stream" );
                
                final ObjectInputStream ois = newByteArrayObjectStream( rawIn );
                DebugLog.log( TAG, "objectinputstream created" );
                
                // Step 1: do handshake.
                final byte[] rsaEncdAesKey = ServerUtils.rsaEncryptWithPublicKey( workBytes, ServerUtils.loadBundledPublicKey( this ) );
                // This is the only message not under AES: the handshake IV and key, RSA-encrypted
                // with the app's bundled public key.
                oos.writeObject( rsaEncdAesKey );
                
                byte[] encdMsg = (byte[]) ois.readObject();
                DebugLog.log( TAG, "got encrypted ack, length: " + encdMsg.length );
                String ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                // Any reply other than "ack" ends the session through AckMismatchException, before
                // anything later is sent.
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();

                // Version "4" is sent; the server's answer must also be "4" or the method returns,
                // and finally then releases the semaphore if it is held and closes the socket.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "4", aesIv ) );  // Version number
                DebugLog.log( TAG, "sent app server version" );
                
                encdMsg = (byte[]) ois.readObject();
                String version = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got server app version: " + version );
                // Unknown server version: end quietly.
                if( version.equals( "4" ) == false )
                    return;
                
                // Step 2: send command SYNC + server id, receive sync frequency.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "SYNC", aesIv ) );
                DebugLog.log( TAG, "sent command SYNC" );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                // Sends the primary user's server id as a serialized object.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, me.mServerId, aesIv ) );
                DebugLog.log( TAG, "sent id: " + me.mServerId );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                // This reply must start with "ack"; otherwise the ServerRegistrationException
                // handler deletes the primary user's server data.
                if( ack.startsWith( "ack" ) == false )
                    throw new ServerRegistrationException();
                
                DebugLog.log( TAG, "got ack: " + ack );

                // Drops the first four characters, "ack" plus the character after it, leaving the
                // server-set interval; a reply of "ack 900" yields "900", so the reply must be at
                // least four characters long.
                String serverSetFrequency = ack.substring( 4 );
                DebugLog.log( TAG, "serverSetFrequency: " + serverSetFrequency );
                
                try {
                    
                    // A non-numeric interval is caught here, and then setServerUpdateInterval is
                    // simply not called.
                    SyncAlarmReceiver.setServerUpdateInterval( 
                            Long.parseLong( serverSetFrequency ), 
                            this );
                    
                } catch( NumberFormatException e ) {}
                
                // 3a. Sign the session key bytes.
                System.arraycopy( aesKeys[1].first, 0, workBytes, 0, 16 );
                // workBytes now holds the session IV in bytes 0-15 and the session key in 16-31;
                // the same 32 bytes are signed here and sent in step 3b.
                System.arraycopy( aesKeys[1].second, 0, workBytes, 16, 16 );
                // SHA256withRSA signs the 32 bytes with this device's private key; with a 2048-bit
                // key, such as generateNewKeyPair makes, the signature is 256 bytes, which becomes
                // 272 after AES padding.
                Signature sign = Signature.getInstance( "SHA256withRSA" );
                PrivateKey prvKey = UtilityTable.getPrivateKey( this );
                // With no stored private key nothing can be signed, and MissingPrivateKeyException
                // ends the session.
                if( prvKey == null )
                    throw new MissingPrivateKeyException();
                
                sign.initSign( prvKey );
                sign.update( workBytes );
                byte[] signature = sign.sign();
                oos.writeObject( ServerUtils.aesEncryptBytes( signature, aesKey, aesIv ) );
                DebugLog.log( TAG, "wrote signature bytes" );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                // Again only the "ack" prefix is checked, because the rest of the reply carries
                // the registration status.
                if( ack.startsWith( "ack" ) == false )
                    throw new AckMismatchException();
                
                DebugLog.log( TAG, "got ack: " + ack );

                // The status after "ack" and one more character is stored under
                // server_registration_status_id, which ServerUtils.syncWithServer reads before
                // starting later syncs, skipping them on "REFUSED".
                String status = ack.substring( 4 );
                DebugLog.log( TAG, "registration status: " + status );
                PreferenceManager.getDefaultSharedPreferences( this ).edit()
                        .putString( this.getString( R.string.server_registration_status_id ), status ).apply();
                
                // 3b. send the session key bytes, encrypted with the handshake key.
                oos.writeObject( ServerUtils.aesEncryptBytes( workBytes, aesKey, aesIv ) );
                DebugLog.log( TAG, "wrote session aes key bytes aes encd" );
                
                // 3c. change keys
                DebugLog.log( TAG, "switching keys" );
                // keysSwitched is set before the read so that an EOFException on this read, with
                // ackReceived still false, triggers the key-clearing branch in the IOException
                // handler.
                keysSwitched = true;
                encdMsg = (byte[]) ois.readObject();
                // From here on, every reply is decrypted with the session key and IV, not the
                // handshake ones.
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();

                ackReceived = true;  // the server accepted the signature
                DebugLog.log( TAG, "got ack: " + ack );
                
                // 3d. transmit purchase token
                
                final String defValue = "TestToken";
                // Falls back to the fixed string in defValue when no purchase token is stored.
                final String purchaseToken = PreferenceManager.getDefaultSharedPreferences( this )
                        .getString( this.getString( R.string.server_purchase_token ), defValue );
                
                oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, purchaseToken, sessionIv ) );
                DebugLog.log( TAG, "wrote purchase token" );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                DebugLog.log( TAG, "got ack: " + ack );
                
                // 3e. transmit destination-Payload count
                oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, destinationCount, sessionIv ) );
                DebugLog.log( TAG, "wrote destination count: " + destinationCount );

                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                DebugLog.log( TAG, "got ack: " + ack );
                
                // 4. For each destination ID:
                //        a. transmit ID
                //        b. transmit receiver-encrypted AES-128 bits
                //        c. transmit Payload
                int i = 0;
                // i counts destinations from 0 and selects aesKeys[i + 2], so the first
                // destination uses pair 2 and the third uses pair 4.
                for( Long id : userIds ) {
                    
                    // 4a. transmit ID, encrypted with the Session key.
                    final UserDAO destinationUser = UserManager.getUserById( id, this );
                    DebugLog.log( TAG, "destinationUser: " + destinationUser.mUser );
                    
                    // Each destination's server id goes out under the session key, and the server
                    // must ack it before the key block follows.
                    oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, destinationUser.mServerId, sessionIv ) );
                    DebugLog.log( TAG, "wrote destination: " + destinationUser.mServerId );
                    
                    encdMsg = (byte[]) ois.readObject();
                    ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                    if( ack.equals( "ack" ) == false )
                        throw new AckMismatchException();
                    
                    DebugLog.log( TAG, "got ack: " + ack );
                    
                    // 4b. transmit AES-128 bits, encrypted with receiver's public key.
                    System.arraycopy( aesKeys[i + 2].first, 0, workBytes, 0, 16 );
                    // workBytes is overwritten with this destination's payload IV and key in the
                    // same 0-15 / 16-31 layout.
                    System.arraycopy( aesKeys[i + 2].second, 0, workBytes, 16, 16 );
                                        
                    // The payload key block is RSA-encrypted with the destination's stored public
                    // key, so only the matching private key can unwrap it; it is then AES-wrapped
                    // again with the session key for the trip to the server.
                    final byte[] payloadAesKeyEncd = ServerUtils.rsaEncryptWithPublicKey( workBytes, destinationUser.getPublicKey() );
                    final byte[] sessionEncd = ServerUtils.aesEncryptBytes( payloadAesKeyEncd, sessionKey, sessionIv );
                    
                    oos.writeObject( sessionEncd );
                    DebugLog.log( TAG, "wrote payload aes key" );
                    
                    encdMsg = (byte[]) ois.readObject();
                    ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                    if( ack.equals( "ack" ) == false )
                        throw new AckMismatchException();
                    
                    DebugLog.log( TAG, "got ack: " + ack );
                    // 4c. read the outgoing tasks into a Payload.
                    RecordPayload payload = new RecordPayload();
                    // These are the task ids queued for this destination; the same list is passed
                    // to removeRowsForUser after the payload is acked, so rows queued after this
                    // read remain.
                    final ArrayList<Long> taskIds = 
                            UserTaskTransmit.getTaskIdsForUser( destinationUser.mId, this );
                    
                    // payload.userId is this user's server id, which tells the receiver who sent
                    // the payload.
                    payload.items = TaskManager.getTasksByIds( taskIds, this );
                    payload.userId = me.mServerId;
                    
                    // A user the server does not know yet gets this user's own profile attached as
                    // a pairing request and must have exactly one queued task; any other count
                    // throws IllegalStateException.
                    if( destinationUser.isUnknownRemoteUser() ) {
                        
                        DebugLog.log( TAG, "adding userdao for bpair request" );
                        payload.userDao = me;
                        
                        if( payload.items.size() != 1 )
                            throw new IllegalStateException( "unkonwn remote user has more than 1 task" );
                        
                    } // End if unknown
                    
                    // For a known remote user, the profile is attached only when a queued task is
                    // the pairing task named after that user, not deleted and completed; break
                    // stops at the first match.
                    if( destinationUser.isKnownRemoteUser( this ) ) {
                        
                        for( TaskDAO task : (ArrayList<TaskDAO>) payload.items ) {
                            
                            final int titleLength = this.getResources()
                                    .getString( R.string.blind_peer_task_title ).length();
                            
                            // The title check drops the length of the blind-peer prefix and trims,
                            // so a title of prefix + " " + name compares equal to name.
                            if( task.isRemoteUserAddTask( this ) &&
                                    task.mTitle.substring( titleLength ).trim().equals( destinationUser.mUser ) &&
                                    task.mDeletionDate == null &&
                                    task.mCompletionDate != null ) {
                                
                                DebugLog.log( TAG, "adding userdao for return bpair" );
                                payload.userDao = me;
                                break;
                                
                            } // End if we're sending a pair with this remote user
                            
                        } // End foreach task
                        
                    } // End if known

                    DebugLog.log( TAG, "writing payload" );
                    DebugLog.log( TAG, "payload.mServerId: " + payload.userId );
                    DebugLog.log( TAG, "payload.mBlindPairUser: " + payload.userDao );
                    DebugLog.log( TAG, "payload task list size: " + payload.items.size() );
                    
                    // The payload is encrypted with this destination's key only; unlike the other
                    // messages, it carries no session-key layer.
                    final SecretKeySpec payloadKey = new SecretKeySpec( aesKeys[i + 2].second, "AES" );
                    final IvParameterSpec payloadIv = new IvParameterSpec( aesKeys[i + 2].first );
                    final byte[] payloadEncd = ServerUtils.aesEncryptObject( payloadKey, payload, payloadIv );
                    oos.writeObject( payloadEncd );
                    DebugLog.log( TAG, "wrote payload" );
                    
                    encdMsg = (byte[]) ois.readObject();
                    ack = (String) ServerUtils.deserialize(

                            ServerUtils.aesDecryptBytes( encdMsg, sessionKey, sessionIv ) );
                    if( ack.equals( "ack" ) == false )
                        throw new AckMismatchException();
                    
                    DebugLog.log( TAG, "got ack: " + ack );
                    // Step 5. Delete any outgoing UserTaskTransmit data.
                    UserTaskTransmit.removeRowsForUser( destinationUser.mId, taskIds, this );
                    
                    // i advances only after this destination's rows are removed; a failure on a
                    // later destination leaves that destination's rows queued for the next sync,
                    // while earlier ones stay removed.
                    ++i;
                    
                } // End foreach destination
                
                // Outgoing payloads are done, release the semaphore.
                if( semaphoreAcquired ) {
                    
                    ((MainApplication) this.getApplication()).semaphore.release();
                    semaphoreAcquired = false;
                    
                } // End if done with semaphore
                
                // ack holds "ack" here, the last reply checked, so this echoes "ack"; with zero
                // destinations, it is the reply from step 3e.
                oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, ack, sessionIv ) );
                DebugLog.log( TAG, "wrote ack" );
                
                // Step 6. Receive down payload.
                final Integer down_payload_count = 
                        (Integer) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( (byte[]) ois.readObject(), sessionKey, sessionIv ) );
                
                DebugLog.log( TAG, "got payload count: " + down_payload_count );
                // Each incoming payload takes three messages: the wrapped key block, this side's
                // ack, then the payload, followed by another ack once the payload has been
                // applied.
                oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, ack, sessionIv ) );
                DebugLog.log( TAG, "wrote ack" );
                
                // A count of 0 skips the loop; i is reused from the outgoing loop and reset here.
                for( i = 0; i < down_payload_count; ++i ) {
                    
                    final byte[] encdRSABytes = (byte[]) ois.readObject();
                    DebugLog.log( TAG, "got payload key bytes, encrypted length: " + encdRSABytes.length );
                    
                    // The key block arrives with two layers: the session AES layer is removed
                    // here, then the RSA layer with this device's private key.
                    final byte[] decryptedRSABytes = ServerUtils.aesDecryptBytes( encdRSABytes, sessionKey, sessionIv );
                    DebugLog.log( TAG, "decrypted key bytes length: " + decryptedRSABytes.length );
                    final byte[] decryptedAESBytes = ServerUtils.rsaDecryptWithPrivateKey( decryptedRSABytes, this );

                    byte[] payloadIvBytes = new byte[16];
                    byte[] payloadKeyBytes = new byte[16];
                    // The decrypted 32 bytes split exactly as outgoing blocks are packed: bytes
                    // 0-15 are the IV and 16-31 the AES-128 key.
                    System.arraycopy( decryptedAESBytes, 0, payloadIvBytes, 0, 16 );
                    System.arraycopy( decryptedAESBytes, 16, payloadKeyBytes, 0, 16 );
                    
                    final IvParameterSpec payloadIv = new IvParameterSpec( payloadIvBytes );
                    final SecretKeySpec payloadKey = new SecretKeySpec( payloadKeyBytes, "AES" );
                    
                    oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, ack, sessionIv ) );
                    DebugLog.log( TAG, "wrote ack" );
                    
                    final byte[] encdPayload = (byte[]) ois.readObject();
                    DebugLog.log( TAG, "got payload bytes" );
                    
                    // Unlike outgoing payloads, incoming ones carry a session-key layer over the
                    // payload-key layer, so they are decrypted twice, in that order.
                    byte[] post_aes_bytes = ServerUtils.aesDecryptBytes( encdPayload, sessionKey, sessionIv );
                    post_aes_bytes = ServerUtils.aesDecryptBytes( post_aes_bytes, payloadKey, payloadIv );
                    final RecordPayload down_payload = (RecordPayload) ServerUtils.deserialize( post_aes_bytes );
                    DebugLog.log( TAG, "decrypted payload" );
                    DebugLog.log( TAG, "payload.mServerId: " + down_payload.userId );
                    DebugLog.log( TAG, "payload.mBlindPairUser: " + down_payload.userDao );
                    DebugLog.log( TAG, "payload task list size: " + down_payload.items.size() );
                    
                    // Without an attached profile, the payload is an ordinary batch of task
                    // changes, each applied with the sender's server id.
                    if( down_payload.userDao == null ) {
                        for( TaskDAO task : (ArrayList<TaskDAO>) down_payload.items )
                            task.applyInternetChange( this, down_payload.userId );
                        
                    } else {
                        
                        DebugLog.log( TAG, "got blind pair request" );
                        
                        // A profile whose server id already has a stored request is the answer to
                        // a pairing this device started; otherwise it is a new inbound request.
                        if( RemoteRequestsTable.doesRequestExist( this, down_payload.userDao.mServerId ) ) {
                            
                            DebugLog.log( TAG, "detected return bpair" );
                            final UserDAO localUser = 
                                    UserDAO.retrieveByServerIdWithDeleted( this, down_payload.userDao.mServerId );
                            // The lookup includes deleted users, and a missing user aborts with
                            // IllegalStateException.
                            if( localUser == null )
                                throw new IllegalStateException( "no user dao for return remote request" );

                            DebugLog.log( TAG, "found local user" );
                            
                            final int titleLength = this.getResources()
                                    .getString( R.string.blind_peer_task_title ).length();
                            
                            // A return pairing must carry at least one task.
                            if( down_payload.items.size() < 1 )
                                throw new IllegalStateException( "no completed bpair task in return bpair" );
                            
                            for( TaskDAO task : (ArrayList<TaskDAO>) down_payload.items ) {
                                
                                DebugLog.log( TAG, "checking task: " + task.mTitle );
                                if( task.isRemoteUserAddTask( this ) ) {
                                    
                                    DebugLog.log( TAG, "change is remote user add" );
                                    
                                    String userName = task.mTitle.substring( titleLength ).trim();
                                    DebugLog.log( TAG, "userName: " + userName + 
                                            ", mUser: " + down_payload.userDao.mUser );
                                    // Only a pairing task whose title suffix is this device's user
                                    // name updates the local row, copying the name, phone id,
                                    // model and thumbnail from the sender's profile.
                                    if( userName.equals( me.mUser ) ) {
                                        
                                        DebugLog.log( TAG, "updating userdao" );
                                        final ContentValues values = new ContentValues();
                                        values.put( "user_name", down_payload.userDao.mUser );
                                        values.put( "phone_id", down_payload.userDao.mPhoneId );
                                        values.put( "phone_model", down_payload.userDao.mPhoneModel );
                                        
                                        values.put( "thumbnail", down_payload.userDao.mUserThumbnail );
                                        
                                        localUser.update( this, values );
                                        
                                    } else {
                                        
                                        DebugLog.log( TAG, "userName does not match" );
                                        
                                    } // End else result doesn't match local user name
                                    
                                } else {
                                    
                                    DebugLog.log( TAG, "change is not remote add" );
                                    
                                } // End task is not remote user add
                                
                                // Every task, pairing or not, is applied after that check.
                                task.applyInternetChange( this, down_payload.userId );
                                
                            } // End foreach incoming task
                            
                        } else {
                            
                            DebugLog.log( TAG, "detected inbound bpair" );
                            
                            // This call sets mPending to true.
                            down_payload.userDao.setPending( true );
                            // Inserts the sender as a pending user and records the request with
                            // true, where requests this device sends are recorded with false.
                            down_payload.userDao.insert( this );
                            
                            RemoteRequestsTable.insertRequest( this, down_payload.userDao.mServerId, true );
                            
                            // Set local assignee, owner, & insert the task.
                            final TaskDAO localTask = (TaskDAO) down_payload.items.get( 0 );
                            // Only the first task is inserted; it is assigned to this device's
                            // primary user and owned by the sender.
                            localTask.mAssignee = UserDAO.getPrimaryUser( this ).mUser;
                            localTask.mOwner = down_payload.userDao.mUser;
                            localTask.insert( this );
                            
                            // Flags that changes are available; notifyPending is called once the
                            // loop ends.
                            NotifyTools.markChangesAvailable();
                            
                        } // End else not return-blind-pair request
                        
                    } // End else we have a blind-pair user
                    
                    // Acks each payload only after it has been applied locally.
                    oos.writeObject( ServerUtils.aesEncryptObject( sessionKey, ack, sessionIv ) );
                    DebugLog.log( TAG, "wrote ack" );
                    
                } // End foreach payload
                
                // Reached only when every payload was handled; the last-sync time is stored only
                // here, so a failed session leaves it unchanged.
                NotifyTools.notifyPending( this );
                
                DebugLog.log( TAG, "comm ends" );
                UtilityTable.setLastServerSync( System.currentTimeMillis(), this );
                
            } catch( NoSuchAlgorithmException e ) {
                
                e.printStackTrace();
                
            } catch( IllegalBlockSizeException e ) {
                
                e.printStackTrace();

            } catch( IOException e ) {
                
                if( e instanceof EOFException ) {
                    
                    DebugLog.log( TAG, "Exception is EOF" );
                    
                    // The server closed the stream after the key switch without sending an ack, so
                    // the signature is taken as rejected and the primary user's keys are cleared.
                    if( keysSwitched && ackReceived == false ) {
                        
                        DebugLog.log( TAG, "signature not accepted, unregister user" );
                        UserManager.clearUserKeys( UserDAO.getPrimaryUser( this ), this );
                        
                    } // End if we switched to the Session key but the server didn't accept the signature.
                    
                } // End if EOF
                
                e.printStackTrace();
                
            } catch( ClassNotFoundException e ) {
                
                e.printStackTrace();
                
            } catch( AckMismatchException e ) {
                
                e.printStackTrace();
                
            } catch( ServerProtocolException e ) {
                
                e.printStackTrace();
                
            } catch( BadPaddingException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidKeyException e ) {
                
                e.printStackTrace();

            } catch( NoSuchPaddingException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidKeySpecException e ) {
                
                e.printStackTrace();
                
            } catch( ServerRegistrationException e ) {
                
                // The server rejected this user's id, so the primary user's server data is deleted
                // and a BadServerId failure event goes to the analytics tracker.
                UserDAO.getPrimaryUser( this ).deleteServerData( this );
                e.printStackTrace();
                ((MainApplication) this.getApplication()).getTracker().send(
                        new HitBuilders.EventBuilder( this.getString( R.string.ga_category_failure ), "BadServerId" )
                        .build() );
                
            } catch( InvalidAlgorithmParameterException e ) {
                
                e.printStackTrace();
                
            } catch( MissingPrivateKeyException e ) {
                
                e.printStackTrace();
                
            } catch( SignatureException e ) {
                
                e.printStackTrace();
                
            } catch( InterruptedException e ) {
                
                e.printStackTrace();
                
            } finally {
                
                // Releases the permit only if this run still holds it, which covers exits before
                // the normal release point; the socket is closed last.
                if( semaphoreAcquired )
                    ((MainApplication) this.getApplication()).semaphore.release();
                
                if( comm != null )
                    try {
                        comm.close();
                    } catch( IOException e ) {
                        
                        e.printStackTrace();
                        
                    }
                
            } // End finally
            
        } // End method onHandleIntent
        
    } // End class ServerSyncService
