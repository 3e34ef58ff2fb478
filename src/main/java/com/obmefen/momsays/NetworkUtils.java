/*
 * Static helpers that decide whether the device is on an accepted Wi-Fi access point, build and
 * convert small square user and badge bitmaps, trim a task change set to the fields the current
 * user's roles allow, run one-time setup of preferences and the primary user, and turn due dates
 * into relative text. The Wi-Fi check shares state with UtilityTable. setWifiUp writes a cached up
 * flag and an active SSID, and isWifiUp reuses that cache, recomputing only when the flag is null.
 * The badge drawers paint on a square canvas sized by a resource integer and pass the result
 * through makeCircular. firstTimeSetup drives setup and calls setupUser, which loads the profile
 * picture through loadBitmapFromUri and bitmapToBytes.
 */
package com.obmefen.momsays;

import android.app.AlarmManager;
import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.UtilityTable;
import com.obmefen.momsays.db.WifiApTable;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.db.dao.WifiApDao;
import com.obmefen.momsays.services.SyncService;
import com.google.android.gms.analytics.HitBuilders;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Set;

public class NetworkUtils {
    /**
     * Full class name, used as the tag for the log lines written by this class.
     */
    public static final String LOG_TAG = NetworkUtils.class.getName();

    /**
     * Shared with the worker thread started in isWifiUp. It is reset to null before that thread
     * starts and read after the join, so a non-null value means a manager was supplied in time.
     */
    static ConnectivityManager connectivityManager = null;
    /**
     * Context handed to the worker thread through this static field; isWifiUp assigns it just
     * before starting the thread.
     */
    static Context context = null;

    /**
     * Stores the cached Wi-Fi flag and keeps the active access point consistent with it: true
     * records the given SSID, while false or null clears it. Passing null also makes the next
     * isWifiUp call recompute the flag from the system instead of using the cache.
     */
    public static void setWifiUp( Boolean isUp, Context context, String ssid ) {
        DebugLog.log( LOG_TAG, "set iswifiup: " + isUp );
        UtilityTable.setIsWifiUp( isUp, context );
        if( isUp != null ) {
            if( !isUp ) {
                UtilityTable.setActiveAp( null, context );
            }
            else {
                UtilityTable.setActiveAp( ssid, context );
            }
        }
        else {
            // always clear active AP when we are feeding in an unknown
            UtilityTable.setActiveAp( null, context );
        }
    }
    /**
     * Returns true only when Wi-Fi is connected and the current SSID has been explicitly accepted.
     * The raw connected state comes from the cache or from a time-limited system lookup; the
     * acceptance check runs on every call where that state is true. The method is synchronized on
     * the class, so two callers never reset the shared static fields at once.
     */
    public synchronized static boolean isWifiUp( Context context, MainApplication application ) {
        boolean isUp;

        // Null means unknown. True or false is a cached answer from an earlier call or from
        // setWifiUp, and it is used without asking the system again.
        Boolean isUpCell = UtilityTable.getIsWifiUp(context);

        if (isUpCell == null) {
            connectivityManager = null;
            // Published before the thread starts so the worker can read it.
            NetworkUtils.context = context;

            // the connectivity manager is fetched on a separate thread that is given limited time
            Thread serviceThread = new Thread(new ConnectivityInitializer(), "msays.syncalarm.getconnectivity");
            serviceThread.start();

            try {
                DebugLog.log(LOG_TAG, "call join");
                // Waits at most 500 ms. join returns either when the worker ends or when the time
                // runs out, and isAlive tells the two apart.
                serviceThread.join(500);
                if (serviceThread.isAlive()) {
                    DebugLog.log(LOG_TAG, "serviceThread still alive");
                    // A slow lookup is abandoned and false is cached. Later calls return false
                    // straight from the cache until setWifiUp stores a new value, and the SSID
                    // check below is skipped.
                    serviceThread.interrupt();
                    if (application != null) {
                        application.getTracker().send(new HitBuilders.EventBuilder(
                                        context.getString(R.string.ga_category_failure),
                                        context.getString(R.string.ga_action_get_con_man))
                                .setLabel(Build.MODEL)
                                .build());
                    }
                    isUpCell = false;
                    UtilityTable.setIsWifiUp(isUpCell, context);
                    return isUpCell;
                } else {
                    DebugLog.log(LOG_TAG, "syncalarm thread complete");
                }
            } catch (InterruptedException ex) {
                // If this thread is interrupted while waiting, a still-running worker is treated
                // like a timeout; a finished worker falls through to the normal check below.
                DebugLog.log(LOG_TAG, "join interrupted");
                if (serviceThread.isAlive()) {
                    serviceThread.interrupt();
                    isUpCell = false;
                    UtilityTable.setIsWifiUp(isUpCell, context);
                    return isUpCell;
                }

            }

            // The worker finished but left no manager, which is reported and cached as not
            // connected.
            if (connectivityManager == null) {
                DebugLog.log(LOG_TAG, "connectivityManager is null");
                isUpCell = false;
                UtilityTable.setIsWifiUp(isUpCell, context);
                return isUpCell;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                DebugLog.log(LOG_TAG, "got networkInfo");
                if (networkInfo != null) {
                    // Only a connected network of type Wi-Fi counts. A mobile data connection or
                    // no active network caches false.
                    if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && (networkInfo.isConnected())) {
                        isUpCell = true;
                    } else {
                        isUpCell = false;
                    }
                } else {
                    isUpCell = false;
                }
                // Only the raw connection state is cached, not the final answer, so the access
                // point decision below is re-evaluated while this stays true.
                UtilityTable.setIsWifiUp(isUpCell, context);
            }
        }

        // Connected Wi-Fi is not enough; the access point must also be accepted in WifiApTable.
        if( isUpCell ) {

            DebugLog.log( LOG_TAG, "checking active ap" );

            String activeSsid = UtilityTable.getActiveAp( context );

            // if active SSID is undefined, check it
            if( activeSsid == null ) {
                DebugLog.log( LOG_TAG, "ssid is null (no active ap set" );
                // Falls back to asking WifiManager for the SSID when no active access point is
                // recorded.
                activeSsid = NetworkUtils.getCurrentSsid( context );
                if( activeSsid != null ) {
                    // get the information on the currently active network from the WifiApTable
                    boolean isNewUnacceptedSsid = WifiApTable.insertIfNeeded( activeSsid, context );
                    if( isNewUnacceptedSsid ) {
                        NotifyTools.showWifiApPrompt( activeSsid, context );
                    }
                    else {
                        UtilityTable.setActiveAp( activeSsid, context );
                    }
                }
            }

            if( activeSsid != null ) {

                // The result comes from the stored acceptance flag for this SSID, so a connected
                // but rejected access point reports false.
                WifiApDao wifiData = WifiApTable.getWifiApBySsid( activeSsid, context );
                if( wifiData.getAcceptYn() == null ) {
                    // no decision for this access point yet
                    isUp = false;
                }
                else {
                    isUp = wifiData.getAcceptYn();
                }

            }
            else {
                DebugLog.log( LOG_TAG, "unable to get wifi SSID" );
                // An analytics failure event labelled with the device model is sent only when an
                // application object was passed.
                if( application != null ) {
                    application.getTracker().send( new HitBuilders.EventBuilder(
                                    context.getString( R.string.ga_category_failure ),
                                    context.getString( R.string.ga_action_ssid_failure ) )
                                    .setLabel( Build.MODEL )
                                    .build()
                    );
                }
                isUp = false;
            }

        }
        else {
            isUp = false;
        }

        DebugLog.log( LOG_TAG, "iswifiup returns: " + isUp );
        return isUp;
    }
    /**
     * Returns the first non-loopback IPv4 address in interface enumeration order, or an empty
     * string when none is found.
     */
    public static String getIpv4Address() {
        DebugLog.log( LOG_TAG, "getIPV4Address" );
        try {
            // A null enumeration is treated as having no interfaces, which ends the loop at once.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en == null ? false :en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Loopback addresses are skipped, and IPv6 addresses fall through to the next
                    // candidate, so only an IPv4 address can be returned.
                    if (!inetAddress.isLoopbackAddress()) {
                        String ip = inetAddress.getHostAddress().toUpperCase();
                        if (inetAddress instanceof Inet4Address) {
                            DebugLog.log( LOG_TAG, "return: " + ip );
                            return ip;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure is logged and the method falls through to the empty string, the same
            // result as finding no address.
            Log.d(LOG_TAG, ex.getMessage() );
        }
        return "";
    }
    /**
     * Starts SyncService with the boolean extra sync_only_key set to true; the call returns
     * without waiting for the service.
     */
    static public void syncWithAllClients( Context context ) {

        DebugLog.log( LOG_TAG, "syncWithAllClients" );
        Intent syncService = new Intent( context, SyncService.class );
        syncService.putExtra( "sync_only_key", true );
        context.startService( syncService );

    }
    /**
     * A null array gives null, and BitmapFactory also returns null for bytes it cannot decode, so
     * callers must handle null either way.
     */
    static public Bitmap bytesToBitmap( byte[] bytes ) {
        Bitmap bitmap;
        if( bytes == null ) {
            bitmap = null;
        }
        else {
            bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
        }
        return bitmap;
    }

    /**
     * Encodes a bitmap as PNG bytes, the inverse of bytesToBitmap. Null in gives null out.
     */
    static public byte[] bitmapToBytes( Bitmap bitmap ) {

        byte[] bytes;

        if( bitmap == null ) {
            DebugLog.log( LOG_TAG, "returns null for null arg" );
            bytes = null;
        }
        else {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, stream );

            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns
                // everything written.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bytes = stream.toByteArray();

        }

        return bytes;

    }

    /**
     * Reads a full bitmap through MediaStore for the given URI string. An IOException is printed
     * and null is returned.
     */
    static public Bitmap loadBitmapFromUri( String uriString, Context context ) {

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap( context.getContentResolver(), Uri.parse( uriString ) );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * Scales each axis separately to exactly 140 by 140, so aspect ratio is not kept. For example,
     * 280 by 70 uses factors 0.5 and 2.0. An image that is already 140 by 140 is returned as the
     * same instance.
     */
    static public Bitmap scaleTo140( Bitmap bitmap ) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if( height != 140 || width != 140 ) {
            float scaleWidth = ((float) 140) / width;
            float scaleHeight = ((float) 140) / height;

            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        }

        return bitmap;

    }

    /**
     * Always builds a new square bitmap whose side is the task_list_user_image_size resource,
     * scaling each axis separately like scaleTo140.
     */
    static public Bitmap getResizedBitmap( Bitmap bitmap, Context context ) {

        DebugLog.log( LOG_TAG, "getResizedBitmap" );

        int newBitmapSize = context.getResources().getInteger( R.integer.task_list_user_image_size );

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = ((float) newBitmapSize) / width;
        float scaleHeight = ((float) newBitmapSize) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

        return bitmap;

    }

    /**
     * Uses the java.util.Calendar day-of-week numbering, 1 for Sunday through 7 for Saturday. Any
     * other value returns null.
     */
    static public String dayName( int day ) {

        String retval = null;

        switch( day ) {

            case 1:
                retval = "Sunday";
                break;
            case 2:
                retval = "Monday";
                break;
            case 3:
                retval = "Tuesday";
                break;
            case 4:
                retval = "Wednesday";
                break;
            case 5:
                retval = "Thursday";
                break;
            case 6:
                retval = "Friday";
                break;
            case 7:
                retval = "Saturday";
                break;

        };

        return retval;

    }

    /**
     * Trims the proposed task changes in place to what the current user may change, based on
     * whether they are the task's creator, owner or assignee. When a user holds all three roles,
     * no condition matches and the diff is left unchanged.
     */
    static public void sanitizeDiff( ContentValues diffValues, TaskDAO original, UserDAO currentUser ) {

        DebugLog.log( LOG_TAG, "sanitizeDiff for user: " + currentUser.mUser );

        // Each condition fixes all three roles as either held or not held, so at most one branch
        // runs per call.
        if( currentUser.mUser.equals( original.mAssignee ) && !currentUser.mUser.equals( original.mOwner ) && !currentUser.mUser.equals( original.mCreator ) ) {
            sanitizeDiffForAssignee( diffValues );
        }

        if( currentUser.mUser.equals( original.mOwner ) && !currentUser.mUser.equals( original.mCreator ) && !currentUser.mUser.equals( original.mAssignee ) ) {
            sanitizeDiffForOwner( diffValues );
        }

        if( currentUser.mUser.equals( original.mCreator ) && !currentUser.mUser.equals( original.mOwner ) && !currentUser.mUser.equals( original.mAssignee ) ) {
            sanitizeDiffForCreator( diffValues );
        }

        // Creator and owner but not assignee: everything may change except the assignee's
        // completion date.
        if( currentUser.mUser.equals( original.mCreator ) && currentUser.mUser.equals( original.mOwner ) && !currentUser.mUser.equals( original.mAssignee ) ) {

            DebugLog.log( LOG_TAG, "creator/owner" );

            if( diffValues.containsKey( "assig_compl_date" ) ) {
                DebugLog.log( LOG_TAG, "remove assignee completion date" );
                diffValues.remove( "assig_compl_date" );
            }
            else {
                DebugLog.log( LOG_TAG, "no change required" );
            }
        }

        if( currentUser.mUser.equals( original.mCreator ) && currentUser.mUser.equals( original.mAssignee ) && !currentUser.mUser.equals( original.mOwner ) ) {
            sanitizeDiffForCreatorAssignee( diffValues );
        }

        if( currentUser.mUser.equals( original.mOwner ) && currentUser.mUser.equals( original.mAssignee ) && !currentUser.mUser.equals( original.mCreator ) ) {
            sanitizeDiffForOwnerAssignee( diffValues );
        }

        // A user with none of the three roles may change nothing, so every key is removed.
        if( !currentUser.mUser.equals( original.mAssignee ) && !currentUser.mUser.equals( original.mCreator ) && !currentUser.mUser.equals( original.mOwner ) ) {
            diffValues.clear();
        }

    }

    /**
     * Owner and assignee but not creator: only a change of owner is dropped; every other key
     * stays.
     */
    private static void sanitizeDiffForOwnerAssignee(ContentValues diffValues) {

        DebugLog.log( LOG_TAG,"owner/assignee" );
        if( diffValues.containsKey( "owner" ) ) {
            DebugLog.log( LOG_TAG, "remove owner" );
            diffValues.remove( "owner" );
        }
        else {
            DebugLog.log( LOG_TAG, "no changes" );
        }

    }
    /**
     * Keeps only owner and mod_date. For example, {title, owner, mod_date} becomes {owner,
     * mod_date}.
     */
    public static void sanitizeDiffForCreator( ContentValues diffValues ) {

        DebugLog.log( LOG_TAG, "sanitizeDiffForCreator" );

        Set<String> keys = diffValues.keySet();
        ArrayList<String> keysToRemove = new ArrayList<>();

        for( String key : keys ) {
            if( !key.equals( "owner" ) && !key.equals( "mod_date" ) ) {
                keysToRemove.add( key );
            }
        }

        // Keys are removed in a second loop so the key set is not changed while it is being
        // iterated.
        for( String oldKey : keysToRemove ) {
            DebugLog.log( LOG_TAG, "remove " + oldKey + " from diff" );
            diffValues.remove( oldKey );
        }

    }
    /**
     * Owner only: drops the owner change and leaves all other keys. An absent key needs no action.
     */
    public static void sanitizeDiffForOwner( ContentValues diffValues ) {

        DebugLog.log( LOG_TAG, "sanitizeDiffForOwner" );

        if( diffValues.containsKey( "owner" ) ) {
            DebugLog.log( LOG_TAG, "remove owner from diff" );
            diffValues.remove( "owner" );
        }

    }

    /**
     * Creator and assignee but not owner: keeps only assig_compl_date, owner and mod_date,
     * removing in a second pass as in sanitizeDiffForCreator.
     */
    private static void sanitizeDiffForCreatorAssignee(ContentValues diffValues) {
        DebugLog.log( LOG_TAG, "sanitizeDiffForCreatorAssignee" );

        Set<String> keys = diffValues.keySet();
        ArrayList<String> keysToRemove = new ArrayList<>();

        for( String key : keys ) {
            if( !key.equals( "assig_compl_date" ) && !key.equals( "owner" ) && !key.equals( "mod_date" ) ) {
                keysToRemove.add( key );
            }
        }

        for( String oldKey : keysToRemove ) {
            DebugLog.log( LOG_TAG, "remove key: " + oldKey );
            diffValues.remove( oldKey );
        }
    }

    /**
     * Assignee only: keeps only assig_compl_date, mod_date and completion_date, so an assignee can
     * complete the task but not edit it.
     */
    private static void sanitizeDiffForAssignee( ContentValues diffValues ) {
        DebugLog.log( LOG_TAG, "sanitizeDiffForAssignee" );

        Set<String> keys = diffValues.keySet();
        ArrayList<String> keysToRemove = new ArrayList<>();

        for( String key : keys ) {
            if( !key.equals( "assig_compl_date" ) && !key.equals( "mod_date" ) && !key.equals( "completion_date" ) ) {
                keysToRemove.add( key );
            }
        }

        for( String oldKey : keysToRemove ) {
            DebugLog.log( LOG_TAG, "remove key: " + oldKey );
            diffValues.remove( oldKey );
        }

    }

    /**
     * Returns two Integers parsed from a points display string. The no_points resource string
     * gives [0, 0], and each section that fails to parse contributes 0 in its slot.
     */
    public static ArrayList parsePoints( String pointString, Context context ) {

        ArrayList returnList = new ArrayList();

        // the numbers follow fixed-length prefixes in the display string

        if( pointString.equals( context.getString( R.string.no_points ) ) ) {
            returnList.add( 0 );
            returnList.add( 0 );
        }
        else {

            // Everything before the first slash supplies the first number and the text after it
            // supplies the second.
            String[] sections = pointString.split( "/" );
            try {
                // Skips 12 characters of the first section and 8 of the second. A first section of
                // twelve prefix characters followed by 25 yields 25; a non-numeric remainder
                // yields 0.
                returnList.add( Integer.parseInt( sections[ 0 ].substring( 12 ) ) );
            }
            catch( NumberFormatException nfe ) {
                DebugLog.log( LOG_TAG, "NFEX" );
                returnList.add( 0 );
            }
            try {
                returnList.add( Integer.parseInt( sections[ 1 ].substring( 8 ) ) );
            }
            catch( NumberFormatException nfe ) {
                DebugLog.log( LOG_TAG, "NFEX" );
                returnList.add( 0 );
            }

        }

        return returnList;

    }

    /**
     * Zero points returns the original bitmap instance untouched. Otherwise a mutable copy gets a
     * plus sign for positive values or a minus sign for negative ones, and the original is not
     * modified.
     */
    public static Bitmap overlayPointsSign( Bitmap originalBitmap, Integer points, Context context ) {

        Bitmap returnBitmap;

        if( points == 0 ) {
            returnBitmap = originalBitmap;
        }
        else {

            // A copy is needed because a Canvas can only draw on a mutable bitmap.
            Bitmap mutableBitmap = originalBitmap.copy( originalBitmap.getConfig(), true );
            // the sign is drawn centered on the upper-left quarter point of the image
            Canvas canvas = new Canvas( mutableBitmap );
            if( points > 0 ) {
                drawPlusSign( canvas, context, points );
            }
            else {
                drawMinusSign( canvas, context, points );
            }
            returnBitmap = mutableBitmap;

        }

        return returnBitmap;

    }

    /**
     * Draws a large half-transparent red minus with a white outline. The points value is not used
     * for drawing.
     */
    private static void drawMinusSign( Canvas canvas, Context context, Integer points ) {

        int height = canvas.getHeight(); int width = canvas.getWidth();

        final int primaryColor = context.getResources().getColor( R.color.msays_bright_red );

        Paint paint = new Paint(); paint.setColor( primaryColor );
        paint.setAlpha( 128 );
        paint.setTextSize( 144f );

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float x = (float) (width / 4) - paint.measureText( "-" ) / 2.0f;
        // Subtracting half the ascent plus descent centers the glyph box on y. Ascent is negative,
        // so with ascent -40 and descent 10 the baseline lands 15 px below the quarter point.
        float y = (float) (height / 4) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( "-", x, y, paint );
        // outline
        paint.setStyle( Paint.Style.STROKE );
        // The second pass strokes the same glyph in 2 px white at higher alpha over the fill,
        // giving it a visible border.
        paint.setColor( context.getResources().getColor( android.R.color.white ) );
        paint.setAlpha( 192 );
        paint.setStrokeWidth( 2f );
        x =  (float) (width / 4) - paint.measureText( "-" ) / 2.0f;
        y = (float) (height / 4) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( "-", x, y, paint );

    }

    /**
     * Same two-pass drawing as drawMinusSign, but in bright blue with a much smaller text size of
     * 48 instead of 144.
     */
    private static void drawPlusSign( Canvas canvas, Context context, Integer points ) {

        int height = canvas.getHeight(); int width = canvas.getWidth();

        final int primaryColor = context.getResources().getColor( android.R.color.holo_blue_bright );

        Paint paint = new Paint(); paint.setColor( primaryColor );
        paint.setAlpha( 128 );
        paint.setTextSize( 48f );

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float x = (float) (width / 4) - paint.measureText( "+" ) / 2.0f;
        float y = (float) (height / 4) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( "+", x, y, paint );
        // outline
        paint.setStyle( Paint.Style.STROKE );
        paint.setColor( context.getResources().getColor( android.R.color.white ) );
        paint.setAlpha( 192 );
        paint.setStrokeWidth( 2f );
        x = (float) (width / 4) - paint.measureText( "+" ) / 2.0f;
        y = (float) (height / 4) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( "+", x, y, paint );

    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size in which only a circle painted with the
     * source shows; the area outside the circle stays transparent. Null gives null.
     */
    public static Bitmap makeCircular( Bitmap source ) {

        Bitmap mutableBitmap;

        if( source == null ) {
            mutableBitmap = null;
        }
        else {
            mutableBitmap = Bitmap.createBitmap( source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            BitmapShader shader = new BitmapShader( source,  Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setAntiAlias(true);

            Canvas c = new Canvas(mutableBitmap);
            // The radius is half the larger side. A 96 by 96 source gives center (48, 48) and
            // radius 48, touching all four edges. A 200 by 100 source gives radius 100 about (100,
            // 50), so the circle covers the full shorter side.
            c.drawCircle(
                        source.getWidth()/2,
                        source.getHeight()/2,
                        (source.getWidth() > source.getHeight()) ? (float) (source.getWidth()/2) : source.getHeight()/2,
                        paint
            );
        }

        return mutableBitmap;
    }

    /**
     * Draws a square tile of the primary color with the first character of the user name centered
     * in white. The name must be non-empty because charAt(0) is read. The tile is not made
     * circular here.
     */
    public static Bitmap drawUserInitial( UserDAO userData, Context context ) {

        final int bitmapSize = context.getResources().getInteger( R.integer.task_list_user_image_size );
        // Integer division comes first, so a 75 px tile gets text size 37 rather than 37.5.
        final Float textSize = (float) (bitmapSize / 2);

        Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint();

        final int primaryColor = context.getResources().getColor( R.color.color_primary );

        canvas.drawColor( primaryColor );

        char[] letter = new char[ 1 ]; letter[ 0 ]= userData.mUser.charAt( 0 );
        String initial = new String( letter );

        paint.setColor( context.getResources().getColor( android.R.color.white ) );
        paint.setTextSize( textSize );

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float x = (float) (bitmap.getWidth() / 2) - paint.measureText( initial ) / 2.0f;
        // Centered both ways: half the measured width left of center, and the same ascent and
        // descent offset used by the sign drawers.
        float y = (float) (bitmap.getHeight() / 2) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( initial, x, y, paint );

        return bitmap;

    }

    /**
     * Draws the circular ad-free badge: the primary color background, a black ring with a slanted
     * line through it, and "Ads" in translucent white on top, then clipped with makeCircular.
     */
    public static Bitmap drawAdFreeBitmap( Context context ) {

        DebugLog.log( LOG_TAG, "drawAdFreeBitmap" );

        final int bitmapSize = context.getResources().getInteger( R.integer.task_list_user_image_size );
        final Float textSize = (float) (bitmapSize / 2);

        Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint();

        final int backgroundColor = context.getResources().getColor( R.color.color_primary );

        canvas.drawColor( backgroundColor );
        paint.setTextSize( textSize );

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();

        paint.setColor( context.getResources().getColor( android.R.color.black ) );

        // draw circle and a line within
        float radius = ( bitmapSize - bitmapSize * 0.2f ) / 2.0f;
        float centerX = (float) (bitmapSize / 2); float centerY = (float) (bitmapSize / 2);

        paint.setStyle( Paint.Style.STROKE );
        paint.setStrokeWidth( 7.0f );

        canvas.drawCircle( centerX, centerY, radius, paint );

        // about 30 degrees in radians
        double angle = 0.523599;

        float xModifier = (float) Math.tan( angle );
        float yModifier = (float) Math.cos( angle );

        float lineRadius = 0.90f * radius;
        // The line half-length is 90% of the ring radius vertically and tan(30 degrees) times that
        // horizontally, so the line leans 30 degrees from vertical.
        float deltaX = xModifier * lineRadius;
        float deltaY = lineRadius;

        DebugLog.log( LOG_TAG, "bitmapSize: " + bitmapSize );
        DebugLog.log( LOG_TAG, "radius: " + lineRadius );
        DebugLog.log( LOG_TAG, "centerX: " + centerX );
        DebugLog.log( LOG_TAG, "centerY: " + centerY );
        DebugLog.log( LOG_TAG, "deltaX: " + deltaX );
        DebugLog.log( LOG_TAG, "deltaY: " + deltaY );
        DebugLog.log( LOG_TAG, "xModifier: " + xModifier );
        DebugLog.log( LOG_TAG, "yModifier: " + yModifier );

        // For a 100 px tile: radius 40, lineRadius 36, deltaX about 20.8. The line runs from about
        // (29.2, 14) to (70.8, 86), upper left to lower right.
        float lineStartX = centerX - Math.abs( deltaX );
        float lineStartY = centerY - Math.abs( deltaY );

        float lineEndX = centerX + Math.abs( deltaX );
        float lineEndY = centerY + Math.abs( deltaY );

        DebugLog.log( LOG_TAG, "lineStartX: " + lineStartX );
        DebugLog.log( LOG_TAG, "lineEndX: " + lineEndX );
        DebugLog.log( LOG_TAG, "lineStartY: " + lineStartY );
        DebugLog.log( LOG_TAG, "lineEndY" + lineEndY );

        canvas.drawLine( lineStartX, lineStartY, lineEndX, lineEndY, paint );

        // draw the text in front of all of this
        paint.setColor( context.getResources().getColor( android.R.color.white ) );
        paint.setAlpha( 200 ); // fairly transparent
        // Fill style is restored because the ring and line left the paint in stroke mode, which
        // would draw only outlined letters.
        paint.setStyle( Paint.Style.FILL );

        String label = "Ads";

        float x = (float) (bitmap.getWidth() / 2) - paint.measureText( label ) / 2.0f;
        // fontMetrics was taken after the text size was set, so it still fits the label even
        // though color and style changed since.
        float y = (float) (bitmap.getHeight() / 2) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( label, x, y, paint );

        return makeCircular( bitmap );

    }

    /**
     * Reads the SSID of the current Wi-Fi connection from WifiManager, in whatever form getSSID
     * returns it; isWifiUp uses it when no active access point is recorded.
     */
    public static String getCurrentSsid(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService( Context.WIFI_SERVICE );
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        DebugLog.log( LOG_TAG, "getCurrentSSID returns: " + ssid );
        return ssid;
    }

    /**
     * Runs on every call: it triggers a sync broadcast and refreshes the notification alarm. Setup
     * that must happen once is guarded by flags in UtilityTable or in default preferences, so
     * repeat calls are cheap.
     */
    public static void firstTimeSetup(Context context) {

        DebugLog.log( LOG_TAG, "first time setup" );

        SyncAlarmReceiver.sendInitiateSyncBroadcast( context );
        SyncAlarmReceiver.updateNotificationAlarm( context );

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( context );

        // The one-time block marks itself complete only after setupUser returns, so an exception
        // there leaves the flag unset and the block runs again on the next call.
        if( !isFirstTimeSetupComplete( context ) ) {

            DebugLog.log( LOG_TAG, "executing first time changes" );

            // Defaults the sync switch to "both" and stores the phone id so preferences hold them
            // from the first run.
            sharedPref.edit()
                    .putString(context.getString(R.string.sync_switch_id), "both")
                    .putString(context.getString(R.string.phone_id_pref_key), UtilityTable.getPhoneId(context))
                    .apply();

            setupUser( context, sharedPref );

            UtilityTable.setFirstTimeSetupCompleted( context, "COMPLETE" );

            BackupManager backupManager = new BackupManager( context );
            // Requests a backup because the preferences just changed.
            backupManager.dataChanged();

        }
        else {
            DebugLog.log( LOG_TAG, "first time setup already executed" );
        }

        // Stores the phone id where setup already ran but the key is missing. Backup is requested
        // again only when something was written.
        if( !sharedPref.contains( context.getString(R.string.phone_id_pref_key))) {
            sharedPref.edit()
                    .putString(context.getString(R.string.phone_id_pref_key), UtilityTable.getPhoneId(context))
                    .apply();

            BackupManager backupManager = new BackupManager( context );
            backupManager.dataChanged();
        }

        // The changeover flag is written before the legacy keys are copied, so the copy is
        // attempted at most once per preferences store; absent legacy keys are simply skipped.
        if( !sharedPref.contains( context.getString( R.string.key_storage_changeover_key ) ) ) {

            sharedPref.edit()
                    .putBoolean( context.getString(R.string.key_storage_changeover_key ), true )
                    .apply();

            PublicKey pub = UtilityTable.getLegacyPublicKey( context );
            if( pub != null ) {
                UtilityTable.setPublicKey( pub, context );
            }
            PrivateKey priv = UtilityTable.getLegacyPrivateKey( context );
            if( priv != null ) {
                UtilityTable.setPrivateKey( priv, context );
            }

        }

        DebugLog.log( LOG_TAG, "sync switch: " + sharedPref.getString( context.getString(R.string.sync_switch_id ), "Not set" ) );

    }
    /**
     * Setup counts as complete only when the stored value is exactly "COMPLETE". equals is called
     * on the returned value, so this needs getFirstTimeSetupCompleted to return non-null.
     */
    private static boolean isFirstTimeSetupComplete(Context context) {
        return ( UtilityTable.getFirstTimeSetupCompleted( context ).equals( "COMPLETE" ) );
    }
    /**
     * Reads the device owner's profile name and thumbnail URI from the contacts provider. It loads
     * the picture when the URI differs from the one stored in preferences, creates the primary
     * user if none exists, and otherwise updates that user's picture when the URI changed.
     */
    private static void setupUser(Context context, SharedPreferences sharedPreferences) {

        Cursor profileCursor = null;

        String projection[] = new String[] {
                ContactsContract.Profile._ID,
                ContactsContract.Profile.DISPLAY_NAME,
                ContactsContract.Profile.PHOTO_THUMBNAIL_URI
        };

        DebugLog.log( LOG_TAG, "setupUser" );

        String userName = null;
        String userThumbnailUri = null;
        byte[] userPicture = null;
        boolean isPictureThumbnailUriChanged = false;

        try {
            // Only the first profile row is read. An empty or null cursor leaves both name and URI
            // null.
            profileCursor = context.getContentResolver().query(
                    ContactsContract.Profile.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null
            );
            if( profileCursor != null ) {
                if( profileCursor.getCount() > 0 ) {
                    profileCursor.moveToFirst();
                    // getColumnIndexOrThrow raises IllegalArgumentException if a column is
                    // missing; that is caught below, and the finally block still closes the
                    // cursor.
                    int name_column = profileCursor.getColumnIndexOrThrow( ContactsContract.Profile.DISPLAY_NAME );
                    userName = profileCursor.getString( name_column );
                    int photo_column = profileCursor.getColumnIndexOrThrow( ContactsContract.Profile.PHOTO_THUMBNAIL_URI );
                    if( !profileCursor.isNull( photo_column ) ) {
                        userThumbnailUri = profileCursor.getString( photo_column );
                        DebugLog.log( LOG_TAG, "got uri: " + userThumbnailUri );
                    }
                }
            }

        }
        catch( IllegalArgumentException ilex ) {
            // continue with whatever profile data was read
        }
        finally {
            if( profileCursor != null ) {
                profileCursor.close();
            }
        }

        if( userThumbnailUri != null ) {

            String oldUri = sharedPreferences.getString( context.getString( R.string.user_picture_uri_pref_key ), null );

            // The picture is loaded when no URI was stored yet or the stored one differs. It
            // counts as changed only when an older, different URI existed, because a first load
            // goes straight into setPrimaryUser.
            if( oldUri == null || !oldUri.equals( userThumbnailUri ) ) {

                if( oldUri != null && !oldUri.equals( userThumbnailUri ) ) {
                    isPictureThumbnailUriChanged = true;
                }

                Bitmap profileBitmap = NetworkUtils.loadBitmapFromUri( userThumbnailUri, context );
                userPicture = NetworkUtils.bitmapToBytes( profileBitmap );

                // The URI is stored only after bytes were produced, so a picture that failed to
                // load is tried again on a later run.
                if( userPicture != null ) {
                    DebugLog.log( LOG_TAG, "store picture uri in prefs" );
                    sharedPreferences.edit().putString( context.getString(R.string.user_picture_uri_pref_key), userThumbnailUri ).apply();
                }

            }

        }

        // A new primary user gets the profile name, or "No Name" when none was read. The same name
        // is written to the change-name preference, and the picture may be null.
        if( !hasPrimaryUser( context ) ) {

            DebugLog.log( LOG_TAG, "prefs does not contain pref_change_name_key" );

            if( userName == null ) {
                userName = "No Name";
            }

            sharedPreferences.edit()
                    .putString(context.getString(R.string.pref_change_name_key), userName)
                    .apply();

            DebugLog.log( LOG_TAG, "call setPrimaryUser" );
            UserManager.setPrimaryUser( context, userName, userPicture );
        }
        else {
            DebugLog.log( LOG_TAG, "prefs does contain pref_change_name_key" );
        }

        // The picture is overwritten only when the URI changed, a primary user exists, new bytes
        // were loaded and they differ from the stored thumbnail.
        if( isPictureThumbnailUriChanged ) {

            // just overwrite picture with loaded picture

            UserDAO primaryUser = null;
            try {
                primaryUser = UserDAO.getPrimaryUser( context );
            }
            catch( IllegalStateException isex ) {
                // no primary user
            }

            if( primaryUser != null ) {
                if( userPicture != null && ( primaryUser.mUserThumbnail == null || !Arrays.equals( primaryUser.mUserThumbnail, userPicture ) ) ) {
                    primaryUser.updatePicture( userPicture, context );
                }
            }

        }

    }
    /**
     * Relies on getPrimaryUser throwing IllegalStateException when no primary user exists. Any
     * other exception propagates.
     */
    private static boolean hasPrimaryUser(Context context) {
        boolean retval;
        try {
            UserDAO.getPrimaryUser( context );
            retval = true;
        }
        catch( IllegalStateException isex ) {
            retval = false;
        }
        return retval;
    }

    /**
     * Deletes every default preference whose key contains ":dialog". Matching keys are collected
     * first and then removed one apply at a time.
     */
    public static void removeDialogPrefs( Context context ) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences( context );

        Map<String,?> allPrefs = sharedPrefs.getAll();
        ArrayList<String> dialogKeys = new ArrayList<>();

        for( String key : allPrefs.keySet() ) {
            if( key.contains( ":dialog" ) ) {
                dialogKeys.add( key );
            }
        }

        for( String dialogKey : dialogKeys ) {
            sharedPrefs.edit().remove( dialogKey ).apply();
        }

    }

    /**
     * Returns today's 23:59:59 in the default time zone. The millisecond field is not cleared, so
     * the result keeps the current sub-second part, for example 23:59:59.437.
     */
    public static long getEndOfDayMillis() {

        GregorianCalendar eod = new GregorianCalendar();
        eod.setTimeInMillis( System.currentTimeMillis() );
        eod.set( GregorianCalendar.HOUR_OF_DAY, 23 );
        eod.set( GregorianCalendar.MINUTE, 59 );
        eod.set( GregorianCalendar.SECOND, 59 );

        return eod.getTimeInMillis();

    }

    /**
     * Returns "Due Now" within five minutes either side of the due date. Otherwise it returns
     * "Late " or "Due in " followed by the bucket text from formatTimeDifference.
     */
    public static String calculateRelativeTimeString( Long dueDate ) {

        DateFormat df = DateFormat.getDateTimeInstance();
        DebugLog.log( LOG_TAG, "calculateRelativeTimeString" );
        DebugLog.log( LOG_TAG, "due date: " + df.format( new Date( dueDate ) ) );
        DebugLog.log( LOG_TAG, "now: " + df.format( new Date() ) );

        // Positive means the due date has passed. A task due 90 minutes ago gives 5,400,000, which
        // yields "Late 2 hours".
        long diffInMillis = System.currentTimeMillis() - dueDate;

        DebugLog.log( LOG_TAG, "diffInMillis = " + diffInMillis );

        StringBuilder builder = new StringBuilder();
        String relativeString;

        // AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 is five minutes, so a gap of 4 minutes 59
        // seconds still reads "Due Now".
        if( diffInMillis == 0 || Math.abs( diffInMillis ) < AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 ) {
            relativeString = "Due Now";
        }
        else {

            if( diffInMillis > 0 ) {
                // task is late
                builder.append( "Late " );
            }
            else {
                // task is due
                builder.append( "Due in " );
            }

            builder.append( formatTimeDifference( Math.abs( diffInMillis ) ) );
            relativeString = builder.toString();

        }

        return relativeString;

    }

    /**
     * Maps a non-negative gap to text by checking upper bounds in ascending order, and the first
     * bound exceeded wins. Minute labels name the low end of each 5-minute span (7 minutes gives
     * "5 minutes"), while hour, day, week and month labels name the high end (3 days 2 hours gives
     * "4 days").
     */
    private static String formatTimeDifference(long diffInMillis) {

        String relativeTimeString = "more than 6 months";

        // Callers pass at least five minutes, but a smaller value would also read "5 minutes".
        if( diffInMillis < ( AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 2 ) ) {
            // less than 10 minutes
            relativeTimeString = "5 minutes";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 3 ) ) {
            // less than 15
            relativeTimeString = "10 minutes";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 4 ) ) {
            // less than 20
            relativeTimeString = "15 minutes";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 5 ) ) {
            // less than 25
            relativeTimeString = "20 minutes";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 6 ) ) {
            // less than 30
            relativeTimeString = "25 minutes";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 7) ) {
            // less than 35
            relativeTimeString = "30 minutes";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 8 ) ) {
            // less than 40
            relativeTimeString = "35 minutes";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 9) ) {
            // less than 45
            relativeTimeString = "40 minutes";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3 * 10) ) {
            // less than 50
            relativeTimeString = "45 minutes";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_HOUR) ) {
            // less than an hour
            relativeTimeString = "1 hour";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_HOUR * 2) ) {
            // less than 2 hours
            relativeTimeString = "2 hours";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_HOUR * 3) ) {
            // less than 3 hours
            relativeTimeString = "3 hours";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_HOUR * 4) ) {
            // less than 4 hours
            relativeTimeString = "4 hours";
        }
        else if( diffInMillis < (AlarmManager.INTERVAL_HOUR * 5 ) ) {
            // less than 5 hours
            relativeTimeString = "5 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 6 ) ) {
            // less than 6 hours
            relativeTimeString = "6 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 7 ) ) {
            // less than 7 hours
            relativeTimeString = "7 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 8 ) ) {
            // less than 8 hours
            relativeTimeString = "8 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 9 ) ) {
            // less than 9 hours
            relativeTimeString = "9 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 10 ) ) {
            // less than 10 hours
            relativeTimeString = "10 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 11 ) ) {
            // less than 11 hours
            relativeTimeString = "11 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 12 ) ) {
            // less than 12 hours
            relativeTimeString = "12 hours";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY ) ) {
            // less than 24 hours
            relativeTimeString = "1 day";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 2 ) ) {
            // less than 2 days
            relativeTimeString = "2 days";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 3 ) ) {
            // less than 3 days
            relativeTimeString = "3 days";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 4 ) ) {
            // less than 4 days
            relativeTimeString = "4 days";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 5 ) ) {
            // less than 5 days
            relativeTimeString = "5 days";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 6 ) ) {
            // less than 6 days
            relativeTimeString = "6 days";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 7 ) ) {
            // less than one week
            relativeTimeString = "1 week";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 7 * 2 ) ) {
            // less than two weeks
            relativeTimeString = "2 weeks";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 7 * 3 ) ) {
            // less than three week
            relativeTimeString = "3 weeks";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_DAY * 7 * 4 ) ) {
            //less than four weeks
            relativeTimeString = "4 weeks";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 ) ) {
            // less than a month (assuming 30 days in a month which should be ok)
            relativeTimeString = "1 month";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 * 2 ) ) {
            // From 28 days onward a month is a fixed 30 days, so 29 days gives "1 month" and 45
            // days gives "2 months". INTERVAL_HOUR is a long, so these products do not overflow.
            relativeTimeString = "2 months";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 * 3 ) ) {
            relativeTimeString = "3 months";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 * 4 ) ) {
            relativeTimeString = "4 months";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 * 5 ) ) {
            relativeTimeString = "5 months";
        }
        else if( diffInMillis < ( AlarmManager.INTERVAL_HOUR * 24 * 30 * 6 ) ) {
            // At 180 days or more no bound matches, and the initial "more than 6 months" is
            // returned.
            relativeTimeString = "6 months";
        }

        return relativeTimeString;

    }

    /**
     * Draws a number centered in white on a primary color tile and makes it circular.
     */
    public static Bitmap createNumberBitmap(Integer number, boolean showIntegerSign, Context context ) {

        final int bitmapSize = context.getResources().getInteger( R.integer.task_list_user_image_size );
        // Signed text gets a third of the tile size instead of half, leaving room for the extra
        // sign character.
        final Float textSize = showIntegerSign ? ( (float) (bitmapSize / 3) ) : (float) (bitmapSize / 2);

        Bitmap bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas( bitmap );
        Paint paint = new Paint();

        final int primaryColor = context.getResources().getColor( R.color.color_primary );

        canvas.drawColor( primaryColor );

        StringBuilder builder = new StringBuilder();

        // Zero stays "0", positive values get a leading plus such as "+5", and negative values
        // already carry their minus from toString, as in "-3".
        if( showIntegerSign ) {
            if( number == 0 ) {
                builder.append( Integer.toString( number ) );
            }
            else {
                if( number > 0 ) {
                    builder.append( '+' );
                }
                builder.append( Integer.toString( number ) );
            }
        }
        else {
            builder.append( Integer.toString( number ) );
        }

        String displayString = builder.toString();

        paint.setColor( context.getResources().getColor( android.R.color.white ) );
        paint.setTextSize( textSize );

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float x = (float) (bitmap.getWidth() / 2) - paint.measureText( displayString ) / 2.0f;
        float y = (float) (bitmap.getHeight() / 2) - ( fontMetrics.ascent + fontMetrics.descent ) / 2.0f;
        canvas.drawText( displayString, x, y, paint );

        return makeCircular( bitmap );

    }

    /**
     * Concatenates four string resources in a fixed order. Changing the order or any one resource
     * changes the returned string.
     */
    public static String getCombinedResourceString( Context context ) {

        StringBuilder builder = new StringBuilder();
        builder.append( context.getResources().getString( R.string.sdige ) )
                .append( context.getResources().getString( R.string.odgvs ) )
                .append( context.getResources().getString( R.string.jfthds ) )
                .append( context.getResources().getString( R.string.cmwfjt ));

        return builder.toString();

    }

    /**
     * A showcase counts as seen when its name exists as a key in default preferences, whatever
     * value it holds.
     */
    public static boolean hasSeenShowcase( String showcaseName, Context context ) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        boolean hasSeen = sharedPreferences.contains( showcaseName );

        DebugLog.log( LOG_TAG, "hasSeenShowcase for name/retval: " + showcaseName +"/" + hasSeen );

        return hasSeen;

    }

    public static void markShowcaseSeen(String showcaseName, Context context) {
        DebugLog.log( LOG_TAG, "mark showcase seen: " + showcaseName );
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        // The value "COMPLETE" only marks presence; hasSeenShowcase checks the key alone.
        sharedPreferences.edit().putString( showcaseName, "COMPLETE" ).apply();
    }

    /**
     * Removes seven fixed showcase keys in one edit, so those showcases read as unseen again. Keys
     * stored under any other name stay.
     */
    public static void clearShowcasePrefs(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences( context );
        sharedPreferences.edit()
                .remove( "SHOWCASE_CONTACT_SCREEN_SEQUENCE" )
                .remove( "SHOWCASE_TODO_FILTER" )
                .remove( "SHOWCASE_TODO_LINEITEM_ARROW" )
                .remove( "SHOWCASE_TODO_LINEITEM_CHECKBOX" )
                .remove( "SHOWCASE_TODO_LINEITEM_POINTS" )
                .remove( "SHOWCASE_TODO_LINEITEM_USER_PIC" )
                .remove( "SHOWCASE_EDIT_TODO_SEQUENCE" )
                .apply();


    }

}
