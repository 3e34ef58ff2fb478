/*
 * Asks the server, at most once per day, when the stored purchase expires and whether it
 * auto-renews, then caches both in default shared preferences. onHandleIntent reads the purchase
 * token and SKU from preferences and opens a socket with up to three connection attempts. It then
 * runs a fixed request-reply exchange: an RSA-wrapped AES key, an "ack", a version check against
 * "4", the SUBEXPIRY command, the SKU, the token, then the expiry millis and the auto-renew flag.
 * Every message after the first is AES-encrypted with the one key generated per call, and every
 * reply is read through a stream that accepts only byte arrays. Failures are printed and
 * swallowed, which leaves earlier cached values in place.
 */
package com.obmefen.momsays;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerUtils$GetSubscriptionExpiryService extends IntentService {
        
        /**
         * The string passed to super names the worker thread that IntentService creates; it does
         * not decide which intents reach this service.
         */
        public ServerUtils$GetSubscriptionExpiryService() {
            super( "msays.CheckSubscriptionStatusService" );
        } // End method GetSubscriptionExpiryService

        /**
         * Every edit() below ends in apply(), which writes the preferences asynchronously.
         */
        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onHandleIntent( Intent intent ) {
            
            final SharedPreferences prefs = 
                    PreferenceManager.getDefaultSharedPreferences( this );
            
            final String purchaseToken = 
                    prefs.getString( this.getString( R.string.no_ad_purchase_token_key ), null );
            final String sku =
                    prefs.getString( this.getString( R.string.no_ad_purchase_sku_key ), null );
            
            // The default of -99 makes a value that was never set fail the lastCheck > 0 test, so
            // the first run always connects.
            final Long lastCheck = prefs.getLong( this.getString( R.string.no_ad_last_check_time_key ), -99 );
            Date displayMe = new Date( lastCheck );
            // Skips the call when the last successful check was less than
            // AlarmManager.INTERVAL_DAY (86,400,000 ms) ago; a check 10 hours ago gives 36,000,000
            // ms, which is below the limit, so the method returns without touching the network.
            if( lastCheck > 0 && System.currentTimeMillis() - lastCheck < AlarmManager.INTERVAL_DAY ) {
                
                DebugLog.log( TAG, "not attempting second daily connection within 6 hours" );
                DebugLog.log( TAG, "last successful attempt Date: " + 
                        DateFormat.getLongDateFormat( this ).format( displayMe ) + 
                        "::" + DateFormat.getTimeFormat( this ).format( displayMe ) );
                return;
                
            } // End if not checking

            // The attempt time is stored before connecting, so it is recorded whether or not the
            // exchange below succeeds; only a non-zero expiry later updates the last-check time
            // that the daily gate reads.
            prefs.edit().putLong( 
                    this.getString( R.string.no_ad_last_expiry_attempt_key ), 
                    System.currentTimeMillis() ).apply();
            
            Socket comm = null;
            try {
                
                // Thrown rather than returned so that the finally block still runs; with no socket
                // yet, it has nothing to close.
                if( purchaseToken == null || sku == null )
                    throw new IllegalStateException( "must have token and sku" );
                
                // One key pair is enough here: first is the 16-byte IV and second the 16-byte
                // AES-128 key, and both are used for every encrypted message in this exchange.
                ByteBlockPair[] aesKeys = ServerUtils.generateAesKeys( 1 );
                SecretKeySpec aesKey = new SecretKeySpec( aesKeys[0].second, "AES" );
                IvParameterSpec aesIv = new IvParameterSpec( aesKeys[0].first );

                // Packs the IV and then the key into 32 bytes: offsets 0-15 hold the IV and 16-31
                // the key, the layout the receiving side splits the decrypted block by.
                byte[] workBytes = new byte[32];
                System.arraycopy( aesKeys[0].first, 0, workBytes, 0, 16 );
                System.arraycopy( aesKeys[0].second, 0, workBytes, 16, 16 );
                
                // Makes up to three attempts with no delay between them; a lookup or connect
                // IOException only prints and moves on to the next try, and the first success
                // breaks out with comm set.
                for( int i = 0; i < 3; ++i ) {
                    
                    try {
                        
                        Inet4Address inetAddr = 
                                (Inet4Address) InetAddress.getByName( ServerUtils.serverAddress );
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
                
                // The output stream is created before the input stream because the
                // ObjectInputStream constructor blocks until it has read the peer's stream header,
                // while the ObjectOutputStream constructor writes this side's header.
                final ObjectOutputStream oos = new ObjectOutputStream( comm.getOutputStream() );
                DebugLog.log( TAG, "got output stream" );
                
                // The reader built here rejects any class other than byte[], so each readObject
                // below returns a raw encrypted byte array or fails with InvalidClassException,
                // which is an IOException.
                final ObjectInputStream ois = newByteArrayObjectStream( comm.getInputStream() );
                DebugLog.log( TAG, "got input stream" );
                
                // The 32-byte IV-and-key block is encrypted with the public key bundled in the app
                // assets; this is the only message sent without AES.
                final byte[] rsaEncdAesKey = ServerUtils.rsaEncryptWithPublicKey( workBytes, ServerUtils.loadBundledPublicKey( this ) );
                oos.writeObject( rsaEncdAesKey );
                DebugLog.log( TAG, "wrote aes key" );
                
                // Every reply follows the same pattern: read a byte array, AES-decrypt it with
                // this call's key and IV, then deserialize it into the expected type.
                byte[] encdMsg = (byte[]) ois.readObject();
                String ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                // Any reply other than exactly "ack" aborts the exchange through
                // AckMismatchException before anything further is sent.
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "4", aesIv ) );  // Version number
                DebugLog.log( TAG, "wrote server version: 4" );
                
                encdMsg = (byte[]) ois.readObject();
                String version = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got server app server version: " + version );
                
                // Unknown server version: end quietly.
                if( version.equals( "4" ) == false )
                    return;
                
                // The command is sent only after the version check passes; a different version
                // returns above, and the finally block still closes the socket.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, "SUBEXPIRY", aesIv ) );
                DebugLog.log( TAG, "sent command: " + "SUBEXPIRY" );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                // The server must acknowledge the SKU before the token is sent, so the order of
                // these two steps is fixed.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, sku, aesIv ) );
                DebugLog.log( TAG, "wrote sku: " + sku );
                
                encdMsg = (byte[]) ois.readObject();
                ack = (String) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got ack: " + ack );
                if( ack.equals( "ack" ) == false )
                    throw new AckMismatchException();
                
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, purchaseToken, aesIv ) );
                DebugLog.log( TAG, "sent token" );
                
                encdMsg = (byte[]) ois.readObject();
                // The expiry reply is a serialized Long in milliseconds; a value of 0 is still
                // stored but does not count as a successful check.
                final Long receivedExpiry = (Long) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                displayMe = new Date( receivedExpiry );
                DebugLog.log( TAG, "got expiry date: " + 
                        DateFormat.getLongDateFormat( this ).format( displayMe ) + 
                        "::" + DateFormat.getTimeFormat( this ).format( displayMe ) );
                
                // Echoes the last "ack" string back, which must precede the read of the auto-renew
                // reply.
                oos.writeObject( ServerUtils.aesEncryptObject( aesKey, ack, aesIv ) );
                DebugLog.log( TAG, "wrote ack" );
                
                encdMsg = (byte[]) ois.readObject();
                final Boolean autoRenewing = 
                        (Boolean) ServerUtils.deserialize( ServerUtils.aesDecryptBytes( encdMsg, aesKey, aesIv ) );
                DebugLog.log( TAG, "got auto-renewing: " + autoRenewing );
                
                // 0 while auto-renewing, 1 otherwise.
                final int receivedState = 
                        autoRenewing.booleanValue() ? 0 : 1;
                
                // Expiry and purchase state are committed together in one apply().
                prefs.edit().putLong( 
                        this.getString( R.string.no_ad_expiry_millis_key ), 
                        receivedExpiry )
                    .putInt( this.getString( R.string.no_ad_purchase_state_key ), receivedState )
                    .apply();
                
                // Only a non-zero expiry refreshes the last-check time, so a reply of 0 leaves the
                // daily gate open and the next run tries again.
                if( receivedExpiry.equals( 0L ) == false ) {
                    
                    prefs.edit().putLong( 
                            this.getString( R.string.no_ad_last_check_time_key ), 
                            System.currentTimeMillis() )
                            .apply();
                    
                } // End if result was a success
                
            } catch( IOException e ) {
                
                e.printStackTrace();
                
            } catch( BadPaddingException e ) {
                
                e.printStackTrace();
                
            } catch( NoSuchPaddingException e ) {
                
                e.printStackTrace();
                
            } catch( IllegalStateException e ) {
                
                e.printStackTrace();
                
            } catch( IllegalBlockSizeException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidKeySpecException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidKeyException e ) {
                
                e.printStackTrace();
                
            } catch( NoSuchAlgorithmException e ) {
                
                e.printStackTrace();
                
            } catch( ClassNotFoundException e ) {
                
                e.printStackTrace();
                
            } catch( AckMismatchException e ) {
                
                e.printStackTrace();
                
            } catch( InvalidAlgorithmParameterException e ) {
                
                e.printStackTrace();
                
            } catch( ServerProtocolException e ) {
                
                e.printStackTrace();
                
            } finally {
                
                // Runs on every exit path, including the early return on a version mismatch; close
                // failures are only printed.
                if( comm != null )
                    try {
                        comm.close();
                    } catch( IOException e ) {
                        
                        e.printStackTrace();
                        
                    }
                
            } // End finally
            
        } // End method onHandleIntent
        
        /**
         * Wraps the socket input so that resolveClass accepts only the byte[] class name and
         * resolveProxyClass refuses every proxy; any other object in the stream fails with
         * InvalidClassException before it is built.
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
         * Log tag for every DebugLog call in this service.
         */
        private static final String TAG = 
                "GetSubscriptionExpiryService";
        
    } // End service GetSubscriptionExpiryService
