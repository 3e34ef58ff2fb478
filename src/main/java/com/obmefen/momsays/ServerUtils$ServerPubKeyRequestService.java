/*
 * Fetches another user's public key from the server by that user's server id. When the reply
 * parses as an RSA public key, it creates a local pending "blind" user plus one pairing task
 * queued for delivery to that user. The extras come from ServerUtils.startBlindPairRequest, which
 * stops earlier when a request for the id exists or was refused. The exchange uses the same
 * handshake as the other services here (an RSA-wrapped AES key, "ack", version "4"), followed by
 * the PUBKREQ command and the id. The queued task is later sent by ServerSyncService, which reads
 * the name back out of the task title, and the database writes happen only after the key reply
 * passes the RSA check.
 */
package com.obmefen.momsays;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.UserTaskTransmit;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;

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
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerUtils$ServerPubKeyRequestService extends IntentService {
        
        private static final String TAG = "ServerUtils.ServerPubKeyRequestService";
        
        /**
         * The same byte[]-only reader as in the other services: any class name other than byte[],
         * or any proxy, raises InvalidClassException while the reply is read.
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
         * The name passed to super labels the worker thread of IntentService.
         */
        public ServerUtils$ServerPubKeyRequestService() {
            super( "msays.ServerPubKReqService" );
            DebugLog.log( "ServerUtils.ServerPubKeyRequestService", "ctor" );
        }
        
        @Override
        protected void onHandleIntent( Intent intent ) {
            
            DebugLog.log( "ServerUtils.ServerPubKeyRequestService", "onHandleIntent" ); 
            
            // getInt returns 0 when server_id is absent, and getString returns null when user_name
            // is absent.
            final Bundle request = intent.getExtras();
            final Integer BLIND_USER_SERVER_ID = 
                    request.getInt( "server_id" );
            final String BLIND_USER_NAME = 
                    request.getString( "user_name" );
            
            Socket comm = null;
            try {
                
                // One pair serves the whole exchange: first becomes the IV and second the AES-128
                // key.
                ByteBlockPair[] aesKeys = ServerUtils.generateAesKeys( 1 );
                SecretKeySpec aesKey = new SecretKeySpec( aesKeys[0].second, "AES" );
                IvParameterSpec aesIv = new IvParameterSpec( aesKeys[0].first );
                
                // workBytes packs the IV into bytes 0-15 and the key into 16-31; this 32-byte
                // block is what gets RSA-encrypted for the server.
                byte[] workBytes = new byte[32];
                System.arraycopy( aesKeys[0].first, 0, workBytes, 0, 16 );
                System.arraycopy( aesKeys[0].second, 0, workBytes, 16, 16 );
                
                Inet4Address inetAddr;
                // Makes up to three attempts back to back; each IOException is printed and the
                // loop moves on, and break leaves it with comm set.
                for( int i = 0; i < 3; ++i ) {
                    
                    try {
                        
                        inetAddr = (Inet4Address) InetAddress.getByName( ServerUtils.serverAddress );
                        DebugLog.log( TAG, "attempting connection" );
                        comm = new Socket( inetAddr, 8000 );
                        break;
                        
                    } catch( IOException e ) {
                        e.printStackTrace();
                    }
                    
                } // End for 3 times...

                // comm is still null only when all three attempts threw.
                if( comm == null )
                    throw new ServerProtocolException();

                final OutputStream rawOut = comm.getOutputStream();
                DebugLog.log( TAG, "got outputStream" );
                
                // Output is wrapped before input because the ObjectInputStream constructor blocks
                // until it reads the peer's header, which the peer's ObjectOutputStream writes.
                final ObjectOutputStream oos = new ObjectOutputStream( rawOut );
                DebugLog.log( TAG, "objectoutputstream created" );
                
                final InputStream rawIn = comm.getInputStream();
                DebugLog.log( TAG, "got input stream" );
                
                final ObjectInputStream ois = newByteArrayObjectStream( rawIn );
                DebugLog.log( TAG, "objectinputstream created" );
                
                // This is the only message not under AES: the 32-byte block, RSA-encrypted with
                // the app's bundled public key.
                final byte[] rsaEncdAesKey = ServerUtils.rsaEncryptWithPublicKey( workBytes, ServerUtils.loadBundledPublicKey( this ) );
                oos.writeObject( rsaEncdAesKey );
                DebugLog.log( TAG, "wrote aes key" );
                
                byte[] encdMsg = (byte[]) ois.readObject();
                DebugLog.log( TAG, "got encrypted ack, length: " + encdMsg.length );
                String ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                // An "ack" mismatch at any step ends the exchange with nothing stored.
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "4", aesIv ) );  // Version number
                DebugLog.log( TAG, "sent app server version" );
                
                encdMsg = (byte[]) ois.readObject();
                String version = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got server app version: " + version );
                
                // Unknown server version: end quietly.
                if( version.equals( "4" ) == false )
                    return;
                
                // Reached only when the server reported version "4"; otherwise the return above
                // exits through finally, which closes the socket.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "PUBKREQ", aesIv ) );
                DebugLog.log( TAG, "sent command PUBKREQ" );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                // The id goes out as a serialized Integer, AES-encrypted.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, BLIND_USER_SERVER_ID, aesIv ) );
                DebugLog.log( TAG, "sent blind server id" );
                
                encdMsg = (byte[]) ois.readObject();
                
                // The key reply is only decrypted, not deserialized: the plaintext is the raw
                // X.509-encoded key bytes.
                byte[] reply_bytes = ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv );
                DebugLog.log( TAG, "received public key" );

                // Checks that the reply is a valid RSA public key.
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec( reply_bytes );
                KeyFactory fact = KeyFactory.getInstance( "RSA" );
                // The generated key is discarded; generatePublic is called only so that malformed
                // bytes throw InvalidKeySpecException and skip every insert below.
                fact.generatePublic( keySpec );
                
                // The blind user is pending and holds the received key bytes and the server id; it
                // has no phone id, model, sync time or thumbnail until a return pairing supplies
                // them.
                UserDAO local_blind_user = new UserDAO();
                local_blind_user.setPending( true );
                local_blind_user.mUser = BLIND_USER_NAME;
                local_blind_user.mPhoneId = null;
                local_blind_user.mLastSyncTime = null;
                local_blind_user.mPhoneModel = null;
                local_blind_user.setPublicKey( reply_bytes );
                local_blind_user.mServerId = BLIND_USER_SERVER_ID;
                local_blind_user.mUserThumbnail = null;
                // insertBlind returns the new local row id, which is used below to queue the task
                // for this user.
                final long blindUserId = local_blind_user.insertBlind( this );
                
                // The pairing task names the blind user as creator, assignee and owner.
                final TaskDAO local_bpair_task = new TaskDAO();
                local_bpair_task.mCreator = local_blind_user.mUser;
                local_bpair_task.mAssignee = local_blind_user.mUser;
                local_bpair_task.mOwner = local_blind_user.mUser;
                
                // The title is the blind-peer prefix, a space, then this device's primary user
                // name; ServerSyncService takes the text after the prefix, trims it and compares
                // it with user names, so this format must stay.
                local_bpair_task.mTitle = this.getString( R.string.blind_peer_task_title ) + 
                        " " + UserDAO.getPrimaryUser( this ).mUser;
                local_bpair_task.mDescription = this.getString( R.string.peer_task_description );
                local_bpair_task.mCompletionDate = null;
                local_bpair_task.mAssigneeCompletionDate = null;
                local_bpair_task.mDeletionDate = null;
                local_bpair_task.mDuePoints = null;
                local_bpair_task.mOverduePoints = null;
                
                // Records which phone the task originated on.
                local_bpair_task.mOriginPhoneId = UtilityTable.getPhoneId( this );
                
                local_bpair_task.mCreatorConfirmYN = "N";  // This should be set to No.
                
                // now is the current time in milliseconds and becomes the due date.
                GregorianCalendar cal = new GregorianCalendar();
                cal.setTimeInMillis( ( new Date() ).getTime() );
                final Long now = cal.getTimeInMillis();
                
                local_bpair_task.mDueDate = now;
                
                // insertExactly stores the task and returns its id; the UserTaskTransmit row marks
                // that task as waiting to be sent to the blind user on the next server sync.
                UserTaskTransmit.createRowForUserTask( this, local_bpair_task.insertExactly( this ), blindUserId );
                
                // Records the request for this server id with false, while ServerSyncService
                // records an inbound one with true; startBlindPairRequest consults this table
                // before starting another request for the same id.
                RemoteRequestsTable.insertRequest( this, BLIND_USER_SERVER_ID, false );
                
            } catch( NoSuchAlgorithmException e ) {
                
                e.printStackTrace();
                
            } catch( IllegalBlockSizeException e ) {
                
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
                
            } catch( InvalidAlgorithmParameterException e ) {
                
                e.printStackTrace();
                
            } catch( NoSuchPaddingException e ) {
                
                e.printStackTrace();
                
            } catch( IOException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidKeySpecException e ) {
                
                e.printStackTrace();
                
            } finally {
                
                // Closes only a socket that was opened and is not already closed; a close failure
                // is logged and ignored.
                try {
                    
                    if( comm != null && comm.isClosed() == false )
                        comm.close();
                    
                } catch( IOException e ) {
                    
                    DebugLog.log( "ServerUtils.ServerPubKeyRequestService", "exception closing socket" );
                    
                } // End nested try - catch - close socket
                
            } // End outer try - catch - close socket
            
        } // End method onHandleIntent
        
    } // End class ServerPubKeyRequestService
