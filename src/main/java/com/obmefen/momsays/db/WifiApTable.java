/*
 * Reads and adds rows of the wifi_ap table, which is looked up by ssid, turning each cursor row
 * into a WifiApDao. insertIfNeeded adds a row only for an ssid with no existing row. The new row's
 * accept flag comes from the promiscuous-wifi preference.
 */
package com.obmefen.momsays.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.WifiApDao;

import java.util.ArrayList;

public class WifiApTable {

    /**
     * Returns every row as a WifiApDao, or an empty list when the table has no rows.
     */
    public static ArrayList getAllWifiAps(Context pContext) {
        ArrayList<WifiApDao> lWifiAps = new ArrayList<WifiApDao>();

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();
        Cursor lCursor = lDb.query("wifi_ap", null,
                null, null, null, null, null);

        lCursor.moveToFirst();
        while (lCursor.isAfterLast() == false) {
            WifiApDao lWifiAp = new WifiApDao();
            lWifiAp.loadFromCursor(lCursor);
            lWifiAps.add(lWifiAp);
            lCursor.moveToNext();
        }
        lCursor.close();

        return lWifiAps;
    }

    /**
     * Returns true only when a new row was inserted with accept set to false. An existing ssid, or
     * the accept-all preference being on, returns false. Example: a new ssid with the preference
     * off or unset inserts accept false and returns true.
     */
    public static boolean insertIfNeeded(String pSsid, Context pContext) {

        DebugLog.log("WifiAPTable", "insertIfNeeded: " + pSsid);

        boolean bRemember = false;

        // The readable handle serves only the lookup; the insert goes through WifiApDao.insert.
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] selArgs = {pSsid};
        Cursor lCursor = lDb.query("wifi_ap", null,
                "ssid = ?", selArgs, null, null, null);
        if (lCursor.getCount() > 0) {
            // row already exists
            lCursor.close();
            DebugLog.log("WifiAPTable", "row exists");
        } else {
            // insert new row with accept flag set from the promiscuous wifi preference

            DebugLog.log("WifiAPTable", "inserting new row");

            lCursor.close();

            SharedPreferences lPrefs = PreferenceManager.getDefaultSharedPreferences(pContext);
            boolean bAcceptAll = lPrefs.getBoolean(pContext.getString(R.string.pref_wifi_promiscuous_switch), false);
            WifiApDao lDao = new WifiApDao();
            lDao.ssid = pSsid;

            if (bAcceptAll) {
                lDao.setAcceptYn(true);
            } else {
                lDao.setAcceptYn(false);
                bRemember = true;
            }

            lDao.insert(pContext);
        }

        return bRemember;
    }

    /**
     * Returns the first row matching the ssid, or null when none exists.
     */
    public static WifiApDao getWifiApBySsid(String pSsid, Context pContext) {

        WifiApDao lDao = null;
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] selArgs = {pSsid};
        Cursor lCursor = lDb.query("wifi_ap", null,
                "ssid = ?", selArgs, null, null, null);
        lCursor.moveToFirst();
        if (lCursor.isAfterLast() == false) {
            lDao = new WifiApDao();
            lDao.loadFromCursor(lCursor);
        }
        lCursor.close();

        return lDao;
    }
}
