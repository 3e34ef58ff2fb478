/*
 * Keeps app-wide settings as key/value rows in the utility_map table. String values are written
 * through putValue, which inserts, updates or deletes by key, and are read through queryValue.
 * Numbers are stored as decimal strings and flags as "Y" or "N", and most getters supply a default
 * when the key is absent. The RSA key pair is kept as encoded bytes under its own keys and rebuilt
 * with KeyFactory, while the legacy getters instead deserialize a stored Java object. User scores
 * come from a serialized list of UserIntPair under key_score. The sync decision is read from
 * SharedPreferences rather than from this table.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.ServerUtils;
import com.obmefen.momsays.db.dao.UserDAO;
import com.obmefen.momsays.services.NetworkServersService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

public class UtilityTable {

    public static final String TAG = UtilityTable.class.getName();

    public static String getPhoneId(Context pContext) {
        return getPhoneId(DatabaseHelper.getInstance(pContext).getReadableDatabase());
    }

    /**
     * queryValue returns null unless exactly one phone_id row exists.
     */
    public static String getPhoneId(SQLiteDatabase pDb) {
        return queryValue("phone_id", pDb);
    }

    /**
     * Deserializes the key_score blob as an ArrayList, reading only the first matching row. The
     * result is an empty list when there is no row, when the blob is null, or when reading fails
     * with an IO, class-not-found or null-pointer exception. Callers iterate the elements as
     * UserIntPair.
     */
    private static ArrayList getScoreEntries(Context pContext) {

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] lSelArgs = {"key_score"};
        Cursor lCursor = lDb.query("utility_map", null,
                "column_key = ?", lSelArgs, null, null, null);

        ArrayList lEntries;
        if (lCursor.getCount() != 0) {
            lCursor.moveToFirst();
            int lCol = lCursor.getColumnIndexOrThrow("column_value");
            byte[] lBytes = lCursor.getBlob(lCol);
            if (lBytes == null) {
                DebugLog.log(TAG, "return empty array on null blob");
                lEntries = new ArrayList();
                lCursor.close();
            } else {
                try {
                    ObjectInputStream lStream = new ObjectInputStream(new ByteArrayInputStream(lBytes));
                    lEntries = (ArrayList) lStream.readObject();

                    lCursor.close();
                } catch (IOException | ClassNotFoundException | NullPointerException e) {
                    lEntries = new ArrayList();
                    lCursor.close();
                    return lEntries;
                }
            }
        } else {
            lEntries = new ArrayList();
            lCursor.close();
        }
        return lEntries;
    }

    /**
     * Stores pKey.getEncoded(), the bytes that getPublicKey later decodes with X509EncodedKeySpec.
     * Deleting before inserting keeps at most one key_public_key row. A null key still inserts a
     * row, with a null value. The same bytes are then copied to the primary user's public_key
     * column.
     */
    public static void setPublicKey(PublicKey pKey, Context pContext) {

        DebugLog.log(TAG, "setPublicKey");

        byte[] lKey = null;
        if (pKey != null) {
            lKey = pKey.getEncoded();
        }

        ContentValues lUtilityRow = new ContentValues();
        lUtilityRow.put("column_value", lKey);
        lUtilityRow.put("column_key", "key_public_key");
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();
        lDb.delete("utility_map", "column_key = ?", new String[]{"key_public_key"});
        lDb.insert("utility_map", null, lUtilityRow);

        // store a copy of public key in user table
        UserDAO lPrimaryUser = UserDAO.getPrimaryUser(pContext);
        // Clearing the values ensures that only public_key, and none of the utility_map columns,
        // reaches the user update.
        lUtilityRow.clear();
        lUtilityRow.put("public_key", lKey);
        lPrimaryUser.update(pContext, lUtilityRow);
    }

    /**
     * Same delete-then-insert as setPublicKey, but getPrivateKey decodes these bytes as
     * PKCS8EncodedKeySpec. The private key is not copied to the user table.
     */
    public static void setPrivateKey(PrivateKey pKey, Context pContext) {

        DebugLog.log(TAG, "setPrivateKey");

        byte[] lKey = null;
        if (pKey != null) {
            lKey = pKey.getEncoded();
        }

        ContentValues lUtilityRow = new ContentValues();
        lUtilityRow.put("column_value", lKey);
        lUtilityRow.put("column_key", "key_private_key");
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();
        lDb.delete("utility_map", "column_key = ?", new String[]{"key_private_key"});
        lDb.insert("utility_map", null, lUtilityRow);
    }

    /**
     * Reads the same key_public_key row as getPublicKey, but treats the bytes as a Java-serialized
     * object. It returns null when there is no row, when the blob is null, or when the object is
     * not a PublicKey.
     */
    public static PublicKey getLegacyPublicKey(Context pContext) {

        PublicKey lPublicKey = null;

        DebugLog.log(TAG, "oldGetPublicKey");

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] selArgs = {"key_public_key"};
        Cursor lCursor = lDb.query("utility_map", null,
                "column_key = ?", selArgs, null, null, null);

        if (lCursor.getCount() > 0) {
            lCursor.moveToFirst();
            int lCol = lCursor.getColumnIndexOrThrow("column_value");
            byte[] lKeyBytes = lCursor.getBlob(lCol);

            if (lKeyBytes != null) {
                try {
                    lPublicKey = (PublicKey) ServerUtils.deserialize(lKeyBytes);
                } catch (ClassCastException pE) {
                    // not a serialized key; leave it null
                }
            }
        }
        lCursor.close();
        return lPublicKey;
    }

    /**
     * Rebuilds an RSA public key from X.509 bytes. It returns null when the row or blob is
     * missing, or when KeyFactory throws; those exceptions are printed, not rethrown.
     */
    public static PublicKey getPublicKey(Context pContext) {

        PublicKey lPublicKey = null;

        DebugLog.log(TAG, "getPublicKey");

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] selArgs = {"key_public_key"};
        Cursor lCursor = lDb.query("utility_map", null,
                "column_key = ?", selArgs, null, null, null);

        if (lCursor.getCount() > 0) {
            lCursor.moveToFirst();
            int lCol = lCursor.getColumnIndexOrThrow("column_value");
            byte[] lKeyBytes = lCursor.getBlob(lCol);

            if (lKeyBytes != null) {
                X509EncodedKeySpec lEncKeySpec = new X509EncodedKeySpec(lKeyBytes);
                KeyFactory lKeyFactory;
                try {
                    lKeyFactory = KeyFactory.getInstance("RSA");
                    lPublicKey = lKeyFactory.generatePublic(lEncKeySpec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                }
            }
        }
        lCursor.close();
        return lPublicKey;
    }

    /**
     * Legacy counterpart of getPrivateKey: the blob is deserialized as a Java object, and the
     * result is null when it is absent or is not a PrivateKey.
     */
    public static PrivateKey getLegacyPrivateKey(Context pContext) {

        PrivateKey lPrivateKey = null;

        DebugLog.log(TAG, "oldGetPrivateKey");

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();
        String[] selArgs = {"key_private_key"};
        Cursor lCursor = lDb.query("utility_map", null,
                "column_key = ?", selArgs, null, null, null);

        if (lCursor.getCount() > 0) {
            lCursor.moveToFirst();
            int lCol = lCursor.getColumnIndexOrThrow("column_value");
            byte[] lKeyBytes = lCursor.getBlob(lCol);

            if (lKeyBytes != null) {
                try {
                    lPrivateKey = (PrivateKey) ServerUtils.deserialize(lKeyBytes);
                } catch (ClassCastException pE) {
                    // not a serialized key; leave it null
                }
            }
        }

        lCursor.close();

        if (lPrivateKey == null) {
            DebugLog.log(TAG, "private key is null");
        }

        return lPrivateKey;
    }

    /**
     * Rebuilds an RSA private key from PKCS#8 bytes. The result is null on a missing row or blob,
     * or when the key factory fails.
     */
    public static PrivateKey getPrivateKey(Context pContext) {

        PrivateKey lPrivateKey = null;

        DebugLog.log(TAG, "getPrivateKey");

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();
        String[] selArgs = {"key_private_key"};
        Cursor lCursor = lDb.query("utility_map", null,
                "column_key = ?", selArgs, null, null, null);

        if (lCursor.getCount() > 0) {
            lCursor.moveToFirst();
            int lCol = lCursor.getColumnIndexOrThrow("column_value");
            byte[] lKeyBytes = lCursor.getBlob(lCol);

            if (lKeyBytes != null) {
                PKCS8EncodedKeySpec lEncKeySpec = new PKCS8EncodedKeySpec(lKeyBytes);
                KeyFactory lKeyFactory;
                try {
                    lKeyFactory = KeyFactory.getInstance("RSA");
                    lPrivateKey = lKeyFactory.generatePrivate(lEncKeySpec);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                }
            }
        }

        lCursor.close();

        if (lPrivateKey == null) {
            DebugLog.log(TAG, "private key is null");
        }

        return lPrivateKey;
    }

    /**
     * Deserializes the whole score list on every call and scans it. It returns firstCount of the
     * first entry whose userName equals pUser.mUser, or 0 when no entry matches or the list is
     * empty.
     */
    public static Integer getUserScore(UserDAO pUser, Context pContext) {

        ArrayList<UserIntPair> lEntries = getScoreEntries(pContext);
        for (UserIntPair lEntry : lEntries) {
            if (lEntry.userName.equals(pUser.mUser)) {
                return lEntry.firstCount;
            }
        }
        return 0;
    }

    /**
     * Same scan as getUserScore, but returns secondCount, with 0 when the user is absent.
     */
    public static Integer getUserRank(UserDAO pUser, Context pContext) {

        ArrayList<UserIntPair> lEntries = getScoreEntries(pContext);
        for (UserIntPair lEntry : lEntries) {
            if (lEntry.userName.equals(pUser.mUser)) {
                return lEntry.secondCount;
            }
        }
        return 0;
    }

    /**
     * The primary user is fetched before every user is deleted, and that in-memory object is
     * re-inserted afterwards. It keeps its other fields, but gets the new name and phone id and
     * loses its server id and public key. Tasks, remote requests and the mDNS cache are cleared as
     * well, while other utility_map keys are left as they were. Last, NetworkServersService is
     * started with reset_servers_key set to true.
     */
    public static void setUserAndPhoneId(Context pContext, String pUser, String pPhoneId) {
        UserDAO lPrimaryUser = UserDAO.getPrimaryUser(pContext);


        UserManager.deleteAllUsers(pContext);
        TaskManager.deleteAllTasks(pContext);
        RemoteRequestsTable.deleteAllRequests(pContext);

        MdnsCacheTable.deleteAll(pContext);

        putValue("phone_id", pPhoneId, pContext);

        lPrimaryUser.mUser = pUser;
        lPrimaryUser.mPhoneId = pPhoneId;
        lPrimaryUser.mServerId = null;
        lPrimaryUser.setPublicKey(null);
        lPrimaryUser.insert(pContext);

        Intent lIntent = new Intent(pContext, NetworkServersService.class);
        lIntent.putExtra("reset_servers_key", true);
        pContext.startService(lIntent);
    }

    public static String getValue(String pKey, Context pContext) {

        return queryValue(pKey, DatabaseHelper.getInstance(pContext).getReadableDatabase());
    }

    /**
     * Only an exact single match yields a value; zero or several rows for the key give null. The
     * column is read as a string.
     */
    private static String queryValue(String pKey, SQLiteDatabase pDb) {

        String lValue = null;

        Cursor lCursor = pDb.query("utility_map", new String[]{"_id",
                        "column_value"},
                "column_key = ?", new String[]{pKey}, null, null, null);
        if (lCursor != null && lCursor.getCount() == 1) {
            lCursor.moveToFirst();
            int lColIndex = lCursor.getColumnIndexOrThrow("column_value");
            lValue = lCursor.getString(lColIndex);
        }
        if (lCursor != null) {
            lCursor.close();
        }
        return lValue;
    }


    private static SQLiteDatabase getWritableDb(Context pContext) {

        return DatabaseHelper.getInstance(pContext).getWritableDatabase();
    }

    public static void setDiscoveryServiceName(String pServiceName, Context pContext) {

        if (pServiceName != null) {
            DebugLog.log(TAG, "setDiscoveryServiceName: " + pServiceName);
        } else {
            DebugLog.log(TAG, "setDiscoveryServiceName null");
        }

        putValue("disc_serv", pServiceName, pContext);
    }

    public static void setSyncServiceName(String pServiceName, Context pContext) {

        if (pServiceName != null) {
            DebugLog.log(TAG, "setSyncServiceName: " + pServiceName);
        } else {
            DebugLog.log(TAG, "setSyncServiceName null");
        }

        putValue("sync_serv", pServiceName, pContext);
    }

    /**
     * Stored as a decimal string, so pSyncPort must be non-null.
     */
    public static void setSyncPort(Integer pSyncPort, Context pContext) {
        putValue("key_sync_port", pSyncPort.toString(), pContext);
    }

    public static void setDiscoveryPort(Integer pDiscoveryPort, Context pContext) {
        putValue("key_disc_port", pDiscoveryPort.toString(), pContext);
    }

    /**
     * Returns null when the key is absent. A stored value that is not a decimal integer makes
     * Integer.parseInt throw.
     */
    public static Integer getSyncPort(Context pContext) {
        String lPort = getValue("key_sync_port", pContext);
        if (lPort != null) {
            return Integer.parseInt(lPort);
        } else {
            return null;
        }
    }

    public static Integer getDiscoveryPort(Context pContext) {
        String lPort = getValue("key_disc_port", pContext);
        if (lPort != null) {
            return Integer.parseInt(lPort);
        } else {
            return null;
        }
    }

    /**
     * Reads the current value first to choose the operation. A null value deletes the row if one
     * exists, and otherwise does nothing. A non-null value inserts a new key/value row when the
     * key is absent, and updates the value in place when it is present.
     */
    private static void putValue(String pKey, String pValue, Context pContext) {

        String lExisting = getValue(pKey, pContext);
        String[] lArgs = {pKey};

        ContentValues lRow;
        SQLiteDatabase lDb = getWritableDb(pContext);

        if (pValue == null) {
            if (lExisting != null) {
                lDb.delete("utility_map", "column_key = ?", lArgs);
            }
        } else {
            lRow = new ContentValues();
            lRow.put("column_value", pValue);

            if (lExisting == null) {
                lRow.put("column_key", pKey);
                lDb.insert("utility_map", null, lRow);
            } else {
                lDb.update("utility_map", lRow, "column_key = ?", lArgs);
            }
        }
    }

    public static String getDiscoveryServiceName(Context pContext) {
        return getValue("disc_serv", pContext);
    }

    public static String getSyncServiceName(Context pContext) {
        return getValue("sync_serv", pContext);
    }

    /**
     * A null flag removes the key, because putValue deletes on null; true stores "Y" and false
     * stores "N".
     */
    public static void setIsWifiUp(Boolean pIsWifiUp, Context pContext) {

        DebugLog.log(TAG, "setIsWifiUp: " + pIsWifiUp);

        String lVal = null;
        if (pIsWifiUp != null) {
            lVal = (pIsWifiUp) ? "Y" : "N";
        }
        putValue("key_is_wifi_up", lVal, pContext);
    }

    /**
     * Tri-state: null when unset, true only for "Y", and false for any other stored string.
     */
    public static Boolean getIsWifiUp(Context pContext) {

        DebugLog.log(TAG, "getIsWifiUp");

        String lVal = getValue("key_is_wifi_up", pContext);
        if (lVal == null) {
            return null;
        } else {
            return lVal.equals("Y");
        }
    }

    public static void setShouldSyncWifi(boolean pSyncWifi, Context pContext) {
        DebugLog.log(TAG, "setShouldSyncWifi (does nothing): " + pSyncWifi);
    }

    /**
     * A missing preference is treated as "never". Syncing happens only when the preference is
     * "wifi" or "both" and NetworkUtils.isWifiUp reports true. The key_is_wifi_up value in this
     * table is not consulted.
     */
    public static boolean shouldSync(Context pContext) {

        SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
        String lSyncVal = lPrefs.getString(pContext.getString(R.string.sync_switch_id), null);
        if (lSyncVal == null) {
            lSyncVal = "never";
        }

        DebugLog.log(TAG, "bSync: " + lSyncVal);

        return (lSyncVal.equals("wifi") || lSyncVal.equals("both"))
                && NetworkUtils.isWifiUp(pContext, null);

    }

    public static void setServersUp(boolean pServersUp, Context pContext) {
        putValue("servers_up", pServersUp ? "Y" : "N", pContext);
    }

    /**
     * A null completion is stored as "INCOMPLETE", the same default that
     * getFirstTimeSetupCompleted returns when the key is absent.
     */
    public static void setFirstTimeSetupCompleted(Context pContext, String pCompletion) {
        if (pCompletion == null) {
            putValue("key_first_time_setup_completed", "INCOMPLETE", pContext);
        } else {
            putValue("key_first_time_setup_completed", pCompletion, pContext);
        }
    }

    public static String getFirstTimeSetupCompleted(Context pContext) {
        String lCompletion = getValue("key_first_time_setup_completed", pContext);
        if (lCompletion == null) {
            lCompletion = "INCOMPLETE";
        }
        return lCompletion;
    }

    /**
     * An absent count is treated as 0, so the first call stores "1".
     */
    public static void incrementReRegisterCount(Context pContext) {

        String lValue = getValue("key_re_register_count", pContext);
        if (lValue == null) {
            lValue = "0";
        }

        int lCount = Integer.parseInt(lValue) + 1;
        putValue("key_re_register_count", Integer.toString(lCount), pContext);
    }

    public static int getReRegisterCount(Context pContext) {

        String lValue = getValue("key_re_register_count", pContext);
        if (lValue == null) {
            lValue = "0";
        }

        return Integer.parseInt(lValue);
    }

    /**
     * Absent or any value other than "Y" reads as false.
     */
    public static boolean isNotifyActive(Context pContext) {

        String lVal = getValue("notify_active", pContext);
        return lVal != null && lVal.equals("Y");
    }

    public static void setNotifyActive(boolean pActive, Context pContext) {
        if (pActive) {
            putValue("notify_active", "Y", pContext);
        } else {
            putValue("notify_active", "N", pContext);
        }
    }

    public static void setHeartbeatActive(boolean pActive, Context pContext) {
        if (pActive) {
            putValue("heartbeat_active", "Y", pContext);
        } else {
            putValue("heartbeat_active", "N", pContext);
        }

    }

    /**
     * A null SSID deletes the active_ap row.
     */
    public static void setActiveAp(String pSsid, Context pContext) {
        putValue("active_ap", pSsid, pContext);
    }

    public static String getActiveAp(Context pContext) {
        return getValue("active_ap", pContext);
    }

    /**
     * Returns 0 when the value is absent or is not a valid long.
     */
    public static Long getLastAdTime(Context pContext) {
        Long lLastAdTime;
        String lValue = getValue("key_last_ad_time", pContext);
        if (lValue == null) {
            lLastAdTime = 0L;
        } else {
            try {
                lLastAdTime = Long.parseLong(lValue);
            } catch (NumberFormatException pE) {
                lLastAdTime = 0L;
            }
        }
        return lLastAdTime;
    }

    /**
     * A null time is ignored, so the previous value stays.
     */
    public static void setLastAdTime(Long pTimeInMillis, Context pContext) {
        if (pTimeInMillis != null) {
            putValue("key_last_ad_time", pTimeInMillis.toString(), pContext);
        }
    }

    /**
     * pNow must be non-null, because its toString is stored.
     */
    public static void setLastServerSync(Long pNow, Context pContext) {
        putValue("last_server_sync", pNow.toString(), pContext);
    }
}
