/*
 * Manages rows of the user table on this device. setPrimaryUser creates the device's own user,
 * keyed by the phone id from UtilityTable, only once, and stores the name in shared preferences.
 * The lookups by name, _id and server id each return one UserDAO or null, and getAllUsers builds a
 * list with one entry per name while keeping every row of this device. clearUserKeys clears key
 * data both on a remote user's row and in UtilityTable.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.UserDAO;

import java.util.ArrayList;

public class UserManager {

    public final static String TAG = UserManager.class.getName();

    // Creates the primary user for this phone if none exists yet, and stores the user name as a shared preference
    // for later use on the settings screen.
    public static void setPrimaryUser(Context context, String name, byte[] userThumbnail) {
        DebugLog.log(TAG, "setPrimaryUser: "+name);

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
        // The phone id is the key that ties a user row to this device. The lookup below matches on
        // it.
        String phoneId = UtilityTable.getPhoneId(writableDb);

        String query = "phone_id = ?";
        String[] args = new String[1];
        args[0] = phoneId;
        Cursor cursor = writableDb.query("user",
                                          null,
                                          query,
                                          args,
                                          null,
                                          null,
                                          null);

        // If a user with this phone id already exists, don't create a new user
        if (cursor.getCount() > 0) {

            // When a row already exists, this DAO is filled only for the log line. The stored
            // name, the preference and the thumbnail are left unchanged, so a second call with a
            // different name has no effect.
            UserDAO userDao = new UserDAO();

            cursor.moveToFirst();

            UserDAO.fillFromCursor(userDao, cursor);
            cursor.close();

            DebugLog.log(TAG, "primary user already exists: "+userDao.mUser);
            return;
        }
        else {
            cursor.close();

            DebugLog.log(TAG, "placing user name in shared prefs: "+name);

            // Set the value as a shared preference
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sharedPref.edit();
            // The name is written to preferences before the row is inserted, and only on this
            // first-time path.
            ed.putString(context.getString(R.string.pref_change_name_key), name);
            ed.apply();

            // Add the primary user to the database
            UserDAO userDao = new UserDAO();
            userDao.mUser = name;
            userDao.mPhoneId = phoneId;
            userDao.setPending(false);
            userDao.mPhoneModel = Build.MODEL;
            userDao.mUserThumbnail = userThumbnail;

            userDao.insert(context);
        }
    }

    public static void deleteAllUsers(Context context) {
        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        db.delete("user", null, null);
    }

    public static UserDAO getUserByName(String name, Context context) {

        DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase mReadableDb = mHelper.getReadableDatabase();

        // Under SQL comparison rules, a row whose deleted_yn is NULL does not satisfy "!= ?", so
        // such rows are never returned here.
        String query = "user_name = ? and deleted_yn != ?";
        String[] args = new String[2];
        args[0] = name;
        args[1] = "Y";
        Cursor cursor = mReadableDb.query("user",
                                          null,
                                          query,
                                          args,
                                          null,
                                          null,
                                          "_id");

        UserDAO userDao = null;

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            userDao = new UserDAO();
            userDao.fillFromCursor(userDao, cursor);
        }

        cursor.close();

        return userDao;
    }

    public static UserDAO getUserById(Long id, Context context) {

        DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase mReadableDb = mHelper.getReadableDatabase();

        String query = "_id = ?";
        String[] args = new String[1];
        args[0] = id.toString();
        Cursor cursor = mReadableDb.query("user",
                                          null,
                                          query,
                                          args,
                                          null,
                                          null,
                                          null);

        cursor.moveToFirst();
        UserDAO user = null;

        // A user is returned only when exactly one row matches. Calling moveToFirst on an empty
        // cursor just leaves it unpositioned.
        if (cursor.getCount() == 1) {
            user = new UserDAO();
            UserDAO.fillFromCursor(user, cursor);
        }

        cursor.close();

        return user;
    }

    // Retrieve a remote user by its server id
    public static UserDAO getUserByServerId(Context context, Integer serverId) {
        DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase mReadableDb = mHelper.getReadableDatabase();

        String query = "server_id = ? and deleted_yn != ?";
        String[] args = new String[2];
        args[0] = serverId.toString();
        args[1] = "Y";
        Cursor cursor = mReadableDb.query("user",
                                          null,
                                          query,
                                          args,
                                          null,
                                          null,
                                          null);

        cursor.moveToFirst();
        UserDAO user = null;

        // If two non-deleted rows share the same server id, the count is 2 and null is returned
        // rather than either row.
        if (cursor.getCount() == 1) {
            user = new UserDAO();
            UserDAO.fillFromCursor(user, cursor);
        }

        cursor.close();

        return user;
    }

    public static ArrayList getAllUsers(Context context) {
        ArrayList array_list = new ArrayList();
        ArrayList names = new ArrayList();

        DatabaseHelper mHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase mReadableDb = mHelper.getReadableDatabase();

        String query = "deleted_yn != ?";
        String[] params = new String[1];
        params[0] = "Y";
        // This device's phone id decides which rows bypass the duplicate-name check below.
        String phoneId = UtilityTable.getPhoneId(mReadableDb);
        Cursor res = mReadableDb.query("user",
                                       null,
                                       query,
                                       params,
                                       null,
                                       null,
                                       "_id asc");

        res.moveToFirst();

        while(res.isAfterLast() == false){

            UserDAO user = new UserDAO();
            user.fillFromCursor(user, res);

            // If the id of the current device matches the user add the user to the list of results
            if (user.mPhoneId != null
                && user.mPhoneId.equals(phoneId)) {

                array_list.add(user);
                names.add(user.mUser);
                res.moveToNext();
                continue;
            }

            // If names already exist, don't add this current user
            if (names.contains(user.mUser) == false) {
                array_list.add(user);
                names.add(user.mUser);
            }

            res.moveToNext();
        }

        res.close();

        return array_list;
    }

    /**
     * Clears the remote user's public key and server id, then clears this device's own private and
     * public keys held in UtilityTable. After that it increments the re-register counter, so one
     * call resets key data on both sides.
     */
    public static void clearUserKeys(UserDAO remoteUser, Context context) {
        ContentValues cValues = new ContentValues();
        cValues.put("public_key", (String)null);
        cValues.put("server_id", (String)null);

        remoteUser.update(context, cValues);
        
        UtilityTable.setPrivateKey(null, context);
        UtilityTable.setPublicKey(null, context);

        UtilityTable.incrementReRegisterCount(context);
    }
}
