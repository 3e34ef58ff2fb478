/*
 * Stores Wi-Fi networks by SSID with an accept flag kept as "Y" or "N". getContentValues turns the
 * Boolean into that letter and loadFromCursor turns it back. update and delete do nothing while id
 * is null, and insert returns the new id without setting it, so id must come from the caller or
 * from loadFromCursor first.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * DAO for rows of the wifi_ap table
 *
 */
public class WifiApDao extends BaseDAO {

    public Long id;
    public String ssid;
    /**
     * Null means the flag is unset, and getContentValues then leaves the column out.
     */
    private Boolean acceptYn;

    public Boolean getAcceptYn() {
        return acceptYn;
    }

    public void setAcceptYn(Boolean acceptYn) {
        this.acceptYn = acceptYn;
    }

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        if (this.ssid != null) {
            cv.put("ssid", this.ssid);
        }
        if (this.acceptYn != null) {
            if (this.acceptYn) {
                cv.put("accept_yn", "Y");
            } else {
                cv.put("accept_yn", "N");
            }
        }
        return cv;
    }

    @Override
    public long insert(Context ctx) {
        ContentValues cv = this.getContentValues();
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        // The new row id is only returned; this.id is left unchanged.
        long result = db.insert("wifi_ap", null, cv);
        return result;
    }

    @Override
    public void update(Context ctx, ContentValues cv) {
        if (this.id != null) {
            String[] whereArgs = new String[]{this.id.toString()};
            SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
            db.update("wifi_ap", cv,
                    "_id = ?", whereArgs);
        }
    }

    @Override
    public void delete(Context ctx) {
        if (this.id != null) {
            String[] whereArgs = new String[]{this.id.toString()};
            SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
            db.delete("wifi_ap", "_id = ?", whereArgs);
        }
    }

    /**
     * A null column leaves the matching field as it was rather than clearing it.
     */
    public void loadFromCursor(Cursor c) {
        int idx = c.getColumnIndexOrThrow("_id");
        if (!c.isNull(idx)) {
            this.id = Long.valueOf(c.getLong(idx));
        }

        idx = c.getColumnIndexOrThrow("ssid");
        if (!c.isNull(idx)) {
            this.ssid = c.getString(idx);
        }

        idx = c.getColumnIndexOrThrow("accept_yn");
        if (!c.isNull(idx)) {
            String acceptYnStr = c.getString(idx);
            // Any stored value other than "Y", such as "N" or "y", reads as false.
            this.acceptYn = acceptYnStr.equals("Y") ? true : false;
        }
    }
}
