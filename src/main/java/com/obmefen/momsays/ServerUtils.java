/*
 * Collects the static helpers the server services rely on. These are gatekeeping methods that
 * start the registration, sync and blind-pair services only when preferences and stored state
 * allow, Java serialization to and from byte arrays, AES/CBC/PKCS5 and RSA/OAEP ciphers, loading
 * the server's bundled public key, and generating this device's RSA pair and per-message AES keys.
 * The services combine them in a fixed pattern: a value is serialized, then AES-encrypted; a reply
 * is AES-decrypted, then deserialized; AES keys travel as 32-byte IV-plus-key blocks under RSA.
 * Each crypto call builds its own Cipher, so no cipher state is shared between calls.
 */
package com.obmefen.momsays;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.dao.UserDAO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerUtils {

	/**
	 * Every service here connects to this address on port 8000; it is a mutable static, so a
	 * change affects connections opened afterwards.
	 */
	public static String serverAddress = "203.0.113.17";
	
    /**
     * Starts a service to register with the server, if necessary.
     * 
     * @param inContext
     */
    public static synchronized void startServerRegistration(Context inContext) {
        
        UserDAO me = UserDAO.getPrimaryUser( inContext );
        // Registration is skipped for a registered user and once the re-register count reaches 10.
        if( me.isRegistered() || UtilityTable.getReRegisterCount( inContext ) >= 10 ) {
            DebugLog.log( "ServerUtils", "user already registered" );
            return;
        }
        
        // The service starts a worker thread only if none is running, so repeated calls here do
        // not run registrations in parallel.
        Intent intent = new Intent( inContext, ServerUtils$ServerRegisterService.class );
        DebugLog.log( "ServerUtils", "Calling startService" );
        inContext.startService( intent );
        
    } // End method startServerRegistration

    public static byte[] serialize( final Object obj ) {
        
        byte[] retval = null;
        
        // A null object yields null rather than an empty array.
        if( obj == null )
            return retval;
        
        // Objects that are not Serializable are refused with the unchecked IllegalStateException.
        if( obj instanceof Serializable == false )
            throw new IllegalStateException( "cannot convert non serializable object" );

        ByteArrayOutputStream ostream = new ByteArrayOutputStream();
        
        try {

            ObjectOutputStream oos = new ObjectOutputStream( ostream );
            oos.writeObject( obj );
            // flush pushes the stream's buffered data into the byte array before it is copied.
            oos.flush();
            retval = ostream.toByteArray();
            
        } catch( IOException e ) {
            
            // On a write failure the method returns null instead of throwing.
            e.printStackTrace();
            
        } // End try - catch - convert object to byte stream
        
        return retval;
        
    } // End method serialize - convert object to byte stream
    
    /**
     * Any IOException or ClassNotFoundException is printed and yields null, so callers that cast
     * the result receive null rather than an exception.
     */
    public static Object deserialize( final byte[] mySerializedObject ) {
        
        Object retval = null;
        
        ByteArrayInputStream istream = new ByteArrayInputStream( mySerializedObject );
        ObjectInputStream iis;
        try {
            
            // Unlike the socket readers in the services, this stream resolves classes beyond
            // byte[], as needed to rebuild the Strings, Longs, Integers and RecordPayload objects
            // the services read.
            iis = new ObjectInputStream( istream );
            retval = iis.readObject();            
            
        } catch( IOException e ) {
            
            e.printStackTrace();
            
        } catch( ClassNotFoundException e ) {
            
            e.printStackTrace();
            
        } // End try - catch - convert byte stream to object
        
        return retval;
        
    } // End method deserialize

    public static synchronized void syncWithServer( final Context inContext ) {
        
        DebugLog.log( "ServerUtils", "syncWithServer" );
        
        // Nothing starts unless in-app features are enabled and the sync switch allows the server.
        if( InAppUtils.isEnabled( inContext ) == false ||
                isSyncEnabled( inContext ) == false ) {
        	
            return;
            
        } // End if we never sync
        
        final UserDAO primaryUser = UserDAO.getPrimaryUser( inContext );
        if( primaryUser.isRegistered() == false ) {
                
            DebugLog.log( "ServerUtils", "cannot sync with server, user not registered, calling register instead" );
            return;
        }
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );
        final String key = inContext.getString( R.string.server_registration_status_id );
                
        String status = 
                prefs.getString( key, null );

        // A missing status is treated as REFUSED, so a sync starts only after a status has been
        // stored, such as the one ServerSyncService writes after its signature step.
        if( status == null ) 
            status = "REFUSED";
        
        if( status.equals( "REFUSED" ) ) {
            
            DebugLog.log( "ServerUtils", "skip server sync for reg status: " + status );
            return;
            
        } // End if registration refused
        
        DebugLog.log( "ServerUtils", "got public key, starting sync with server service" );

        Intent service = new Intent( inContext, ServerUtils$ServerSyncService.class );
        inContext.startService( service );
        
    } // End method syncWithServer
    
    private static boolean isSyncEnabled( final Context inContext ) {
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( inContext );
        final String key = inContext.getString( R.string.sync_switch_id );
        
        String syncSwitch = 
                prefs.getString( key, null );

        if( syncSwitch == null ) 
            syncSwitch = "never";
        
        // The switch must read "server" or "both" and the user must be registered; a missing value
        // becomes "never", which returns false.
        return ( syncSwitch.equals( "server" ) || syncSwitch.equals( "both" ) ) &&
                UserDAO.getPrimaryUser( inContext ).isRegistered();
        
    } // End method isSyncEnabled
	
	/**
	 * Decrypts with the stored private key, rebuilding it through a PKCS8 spec and an RSA
	 * KeyFactory; with no stored key it throws MissingPrivateKeyException before any decryption.
	 */
	static byte[] rsaDecryptWithPrivateKey( final byte[] inEncryptedData,
            final Context inContext ) throws MissingPrivateKeyException, InvalidKeyException, 
            NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, 
            IllegalBlockSizeException, NoSuchPaddingException {
	    
	    DebugLog.log( "ServerUtils", "rsaDecryptBytesWithMyPrivate" );
        Cipher c = newRsaCipher();

        PrivateKey prvKey = UtilityTable.getPrivateKey( inContext );
        if( prvKey == null )
            throw new MissingPrivateKeyException();

        PKCS8EncodedKeySpec keySpec = 
                new PKCS8EncodedKeySpec( prvKey.getEncoded() );
        KeyFactory fact = KeyFactory.getInstance( "RSA" );
        c.init( Cipher.DECRYPT_MODE, fact.generatePrivate( keySpec ) );
        
        // With a 2048-bit key, the input is a 256-byte ciphertext, and for the services it
        // decrypts to the 32-byte key block.
        return c.doFinal( inEncryptedData );
	    
	} // End method rsaDecryptWithPrivateKey
	
    /**
     * The object is serialized first and then encrypted under the given key and IV; receivers
     * reverse this with aesDecryptBytes followed by deserialize.
     */
    public static byte[] aesEncryptObject( final SecretKeySpec myKey, final Object myObject,
            final IvParameterSpec iv ) 
                    throws InvalidAlgorithmParameterException, InvalidKeyException, 
                    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, 
                    NoSuchPaddingException {
        
        byte[] retval = null;
        Cipher cipher = newAesCipher();

        cipher.init( Cipher.ENCRYPT_MODE, myKey, iv );
        retval = cipher.doFinal( serialize( myObject ) );
        
        return retval;
        
    } // End method aesEncryptObject
    
    /**
     * Encrypts raw bytes without serializing them; PKCS5 padding always adds 1 to 16 bytes, so a
     * 32-byte block comes out as 48 bytes and a 256-byte signature as 272.
     */
    static byte[] aesEncryptBytes( final byte[] inData,
            final SecretKeySpec myKey, final IvParameterSpec iv ) 
                    throws InvalidAlgorithmParameterException, InvalidKeyException, 
                    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, 
                    NoSuchPaddingException {
        
        Cipher cipher = newAesCipher();

        cipher.init( Cipher.ENCRYPT_MODE, myKey, iv );
        return cipher.doFinal( inData );
        
    } // End method aesEncryptBytes - encrypt byte array with AES-(16,16)
    
    /**
     * The key and IV must match the encrypting side; a wrong key usually surfaces as
     * BadPaddingException from doFinal.
     */
    public static byte[] aesDecryptBytes( final byte[] inEncryptedData,
            final SecretKeySpec myKey, final IvParameterSpec iv ) 
                    throws InvalidAlgorithmParameterException, InvalidKeyException, 
                    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, 
                    NoSuchPaddingException {
        
        byte[] retval = null;
        Cipher cipher = newAesCipher();

        cipher.init( Cipher.DECRYPT_MODE, myKey, iv );
        retval = cipher.doFinal( inEncryptedData );
        
        return retval;

    } // End method aesDecryptBytes
    
    private static Cipher newRsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        
        // OAEP padding with SHA-1 limits one block under a 2048-bit key to 256 - 2*20 - 2 = 214
        // bytes, well above the 32-byte key blocks encrypted here.
        return Cipher.getInstance( "RSA/ECB/OAEPWithSHA-1AndMGF1Padding" );
        
    } // End method newRsaCipher
    
    private static Cipher newAesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        
        // CBC mode needs the caller's 16-byte IV for both encryption and decryption.
        return Cipher.getInstance( "AES/CBC/PKCS5Padding" );
        
    } // End method newAesCipher

    public static byte[] rsaEncryptWithPublicKey( byte[] inData, final PublicKey inKey )
            throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        
        Cipher encCipher = newRsaCipher();
        
        // The key is rebuilt from its X.509 encoding through an RSA KeyFactory before the cipher
        // is initialised.
        byte[] encKey = inKey.getEncoded();
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec( encKey );
        KeyFactory fact = KeyFactory.getInstance( "RSA" );
        encCipher.init( Cipher.ENCRYPT_MODE, fact.generatePublic( keySpec ) );
        
        return encCipher.doFinal( inData );

    } // End method rsaEncryptWithPublicKey
    
    public static PublicKey loadBundledPublicKey( final Context inContext )
            throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        
        final String keyAsset = "mom_says_public.der";
        
        // openFd is used only to learn the asset's byte length, and it works only for an asset
        // stored uncompressed in the package; the descriptor is closed right away.
        final AssetFileDescriptor keyFd = inContext.getAssets().openFd( keyAsset );
        final int length = (int) keyFd.getLength();
        keyFd.close();
        
        final byte[] publicKeyBytes = new byte[length];
        final DataInputStream keyStream = new DataInputStream( inContext.getAssets().open( keyAsset ) );
        // readFully fills the whole array or throws EOFException, so a shorter stream never yields
        // a partial key.
        keyStream.readFully( publicKeyBytes );
        keyStream.close();
        
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec( publicKeyBytes );
        // The asset must hold an RSA public key in X.509 DER form; anything else throws
        // InvalidKeySpecException.
        return KeyFactory.getInstance( "RSA" ).generatePublic( keySpec );
        
    } // End method loadBundledPublicKey
    
    public static PublicKey generateNewKeyPair( final Context inContext )
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

        DebugLog.log( "ServerUtils", "generateNewKeyPair" );
        
        Long start = System.currentTimeMillis(), elapsed;
        KeyPairGenerator kpg = KeyPairGenerator.getInstance( "RSA" );
        PublicKey retval = null;
        
        if( kpg == null )
            return retval;
        
        String providerName = kpg.getProvider().getName();
        DebugLog.log( "ServerUtils", "KPG provider: " + providerName );
        
        // The key pair uses a 2048-bit modulus and the public exponent 65537.
        RSAKeyGenParameterSpec rsakgps = 
                new RSAKeyGenParameterSpec( 2048, BigInteger.valueOf( 65537 ) );
        kpg.initialize( rsakgps );
        KeyPair keyPair = kpg.generateKeyPair();
        
        retval = keyPair.getPublic();
        
        final PrivateKey privKey = keyPair.getPrivate();
        
        // The old key is read only to log whether the new one differs; it is overwritten either
        // way.
        PublicKey oldKey = UtilityTable.getPublicKey( inContext );
        
        if( oldKey != null ) {

            DebugLog.log( "ServerUtils", "overwriting public key" );
            
            byte[] bytes = oldKey.getEncoded();
            if( bytes == null ) {
                
                DebugLog.log( "ServerUtils", "bytes is null" );
                
            } else {
                
                byte[] bytes2 = keyPair.getPublic().getEncoded();
                if( bytes2 != null ) {
                    
                    if( Arrays.equals( bytes, bytes2 ) )
                        DebugLog.log( "ServerUtils", "new key is same as old key" );
                    else
                        DebugLog.log( "ServerUtils", "key is diff" );
                    
                } // End if new bytes are present
                
            } // End else bytes are present
            
        } // End if overwriting old public keys
        
        // The private key is stored before the public key, and the method returns the new public
        // key.
        storePrivateKey( privKey, inContext );
        
        storePublicKey( retval, inContext );
        
        elapsed = System.currentTimeMillis() - start;
        DebugLog.log( "ServerUtils", "generateNewKeyPair returns, elapsed: " + elapsed );
        
        return retval;
        
    } // End method generateNewKeyPair

    private static void storePublicKey( PublicKey inPublicKey, Context inContext ) {

        DebugLog.log( "ServerUtils", "setPublicKey, key length: " + inPublicKey.getEncoded().length );
        UtilityTable.setPublicKey( inPublicKey, inContext );
        
    } // End method storePublicKey
    
    private static void storePrivateKey( PrivateKey inPrivateKey, Context inContext ) {
        
        UtilityTable.setPrivateKey( inPrivateKey, inContext );
        
    } // End method storePrivateKey
    
    /**
     * Returns inNumber pairs, each with a fresh 128-bit AES key in second and random bytes in
     * first; the services use first as a 16-byte IV and copy 16 bytes from each half.
     */
    public static ByteBlockPair[] generateAesKeys( final int inNumber )
            throws NoSuchAlgorithmException {

        ByteBlockPair[] retval = new ByteBlockPair[inNumber];
        
        KeyGenerator kgen = KeyGenerator.getInstance( "AES" );
        kgen.init( 128 );
        
        for( int i = 0; i < inNumber; ++i ) {
            
            retval[i] = new ByteBlockPair();
             retval[i].second = kgen.generateKey().getEncoded();
             // nextBytes fills the array that first already refers to; it does not allocate one.
             new SecureRandom().nextBytes( retval[i].first );
            
        } // End for each outgoing block of bits
        
        return retval;
        
    } // End method generateAesKeys( final int )
    
    public static boolean startBlindPairRequest( final Context inContext, final Integer inId,
            final String inName ) { 

        DebugLog.log( TAG, "sendBlindPairRequest" );
        
        boolean retval = true;
        // Returns false without starting anything when a request for this id was refused or
        // already exists; otherwise true means only that the service was started, not that the key
        // was fetched.
        if( RemoteRequestsTable.hasRequestBeenRefused( inContext, inId ) ||
                RemoteRequestsTable.doesRequestExist( inContext, inId ) ) {
            
            retval = false;
            DebugLog.log( TAG, 
                    "not sending request cause it's been refused or already exists" );
            return retval;
            
        } // End if user is already in the system or has already been refused
        
        DebugLog.log( TAG, "starting service with id: " + inId );
        Intent intent = new Intent( inContext, ServerUtils$ServerPubKeyRequestService.class );
        
        Bundle extras = new Bundle();
        // ServerPubKeyRequestService reads these extras back under the same keys, server_id and
        // user_name.
        extras.putInt( "server_id", inId );
        extras.putString( "user_name", inName );
        
        intent.putExtras( extras );
        
        inContext.startService( intent );
        
        return retval;
        
    } // End method startBlindPairRequest
    

    private static final String TAG = "ServerUtils";
    
} // End class ServerUtils
