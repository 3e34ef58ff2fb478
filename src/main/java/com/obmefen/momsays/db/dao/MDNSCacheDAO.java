/*
 * Holds one cached network-service record (name, IP address, port, last contact time and
 * modification time) and stores it in the mdns_cache table. insertOrUpdate is the main path. It
 * looks up the row by service name, then inserts this object, writes only the columns that diff
 * finds changed, or empties the table when the name matches more than one row. A static semaphore
 * in MdnsCacheTable serializes this lookup-then-write sequence across instances, while the
 * synchronized modifier only guards a single object.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.MdnsCacheTable;
import com.obmefen.momsays.services.ServiceException;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class MDNSCacheDAO extends BaseDAO implements Serializable{
	private static final long serialVersionUID = 1L;
	public static final String TAG = MDNSCacheDAO.class.getName();

    public Long mId;
    public String mServiceName;
    public String mIPAddress;
    public Integer mPort;
    public Long mLastResolvedTime;
    public Long mModDate;

    /**
     * Only non-null fields become columns, so an unset field is left to the table default on
     * insert instead of being written as NULL; mId is never included.
     */
    public ContentValues getContentValues() {
        ContentValues contentValues = new ContentValues();

        if (mServiceName != null) {
            contentValues.put("service_name", mServiceName);
        }

        if (mIPAddress != null) {
            contentValues.put("ip_address", mIPAddress);
        }

        if (mPort != null) {
            contentValues.put("port", mPort);
        }

        if (mLastResolvedTime != null) {
            contentValues.put("last_contact_time", mLastResolvedTime);
        }

        if (mModDate != null) {
            contentValues.put("mod_date", mModDate);
        }

        return contentValues;
    }

    /**
     * Name, IP and port are required, and mod_date is stamped before the values are built so it is
     * part of the inserted row. The new row id is returned, not stored in mId.
     */
    public long insert(Context context) {
        checkStateForInsert();
        mModDate = System.currentTimeMillis();
        return getHelper(context).getWritableDatabase().insert("mdns_cache",
            null, getContentValues());
    }

    private void checkStateForInsert() {
        if (mServiceName == null || mIPAddress == null || mPort == null) {
            throw new IllegalStateException("must have service name,ip address and port");
        }
    }

    // this method always sets the mod date
    public void update(Context context, ContentValues contentValues) {
        // Nothing is written when mId is null, so only an object loaded by fillFromCursor or given
        // an id can update its row; the caller's ContentValues gains the mod_date key.
        if (mId != null) {
            String[] whereClauseValues = new String[] { mId.toString() };
            contentValues.put("mod_date", System.currentTimeMillis());
            getHelper(context).getWritableDatabase().update("mdns_cache", contentValues,
                BaseColumns._ID + " = ?", whereClauseValues);
        }
    }

    public void delete(Context context) {
        if (mId != null) {
            String[] whereClauseValues = new String[] { mId.toString() };
            getHelper(context).getWritableDatabase().delete("mdns_cache",
                BaseColumns._ID + " = ?", whereClauseValues);
        }
    }

    // does not set mod date, does not preserve id
    public ContentValues diff(MDNSCacheDAO secondDAO) {
        // Called on the stored row with the incoming object as argument, so the result turns the
        // stored row into secondDAO. For name, IP and port, a new or changed value is copied and a
        // value missing in secondDAO is written as NULL. For example, stored port 80 with incoming
        // 8080 gives port=8080, and with incoming null gives port=NULL.
        ContentValues contentValues = new ContentValues();
        if ((mServiceName == null && secondDAO.mServiceName != null)
            || (mServiceName != null && secondDAO.mServiceName != null && !mServiceName
                .equals(secondDAO.mServiceName))) {
            contentValues.put("service_name", secondDAO.mServiceName);
        }
        else if (secondDAO.mServiceName == null && mServiceName != null) {
            contentValues.put("service_name", (String) null);
        }

        if ((mIPAddress == null && secondDAO.mIPAddress != null)
            || (mIPAddress != null && secondDAO.mIPAddress != null && !mIPAddress
                .equals(secondDAO.mIPAddress))) {
            contentValues.put("ip_address", secondDAO.mIPAddress);
        }
        else if (secondDAO.mIPAddress == null && mIPAddress != null) {
            contentValues.put("ip_address", (String) null);
        }

        if ((mPort == null && secondDAO.mPort != null) || (mPort != null && secondDAO.mPort != null && mPort
            .intValue() != secondDAO.mPort.intValue())) {
            contentValues.put("port", secondDAO.mPort);
        }
        else if (secondDAO.mPort == null && mPort != null) {
            contentValues.put("port", (String) null);
        }

        // Last contact time only moves to a different non-null value; a null in secondDAO never
        // clears the stored time.
        if (secondDAO.mLastResolvedTime != null && !secondDAO.mLastResolvedTime.equals(mLastResolvedTime)) {
            contentValues.put("last_contact_time", secondDAO.mLastResolvedTime);
        }
        return contentValues;
    }

    public void fillFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mServiceName = cursor.getString(cursor.getColumnIndexOrThrow("service_name"));
        mIPAddress = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
        mPort = cursor.getInt(cursor.getColumnIndexOrThrow("port"));
        int lastTimeColumn = cursor.getColumnIndexOrThrow("last_contact_time");
        // A NULL column leaves the field as it was, which is null on a freshly built object.
        if (!cursor.isNull(lastTimeColumn)) {
        	mLastResolvedTime = cursor.getLong(lastTimeColumn);
        }
        int modDateColumn = cursor.getColumnIndexOrThrow("mod_date");
        if (!cursor.isNull(modDateColumn)) {
        	mModDate = cursor.getLong(modDateColumn);
        }
    }

    @Override
    public String toString() {
        return "name/ip/port/last_sync/mod: " + mServiceName + "/" + mIPAddress + "/" + mPort + "/" + mLastResolvedTime + "/" + mModDate;
    }

	public synchronized void insertOrUpdate(Context context) {
		boolean acquire = false;
	    DebugLog.log(TAG, "insertOrUpdate " + this.mServiceName);
	    DebugLog.log(TAG, "acquire semaphore");
	    try {
	    	// Waits at most two seconds for the shared permit; on timeout the ServiceException is
	    	// caught below, so the call only logs and writes nothing.
	    	acquire = MdnsCacheTable.semaphore.tryAcquire(2L, TimeUnit.SECONDS);
	    	if (!acquire) {
	    		throw new ServiceException();
	    	}
			DebugLog.log(TAG, "semaphore acquired");
	        printShortStackTrace(TAG);
	        if (mServiceName == null) {
				DebugLog.log(TAG, "service name is null");
				// Returning here still runs the finally block, which gives the permit back.
				return;
			}
			String[] whereArgs = { mServiceName };
	        SQLiteDatabase db = getHelper(context).getReadableDatabase();
	        Cursor cursor = db.query("mdns_cache", null, "service_name = ?", whereArgs, null, null, null);
	        int numRows = cursor.getCount();
	        // Duplicate names make the cache ambiguous, so every row is removed and this object is
	        // not written during this call.
	        if (numRows > 1) {
	            DebugLog.log(TAG, "Too many rows in mdns table, clearing table");
	            cursor.close();
	            MdnsCacheTable.deleteAll(context);
	        }
	        else if (cursor.getCount() == 1) {
	            DebugLog.log(TAG, "found a row, update");
	            cursor.moveToFirst();

	            MDNSCacheDAO dbRow = new MDNSCacheDAO();
	            dbRow.fillFromCursor(cursor);

	            ContentValues contentValues = dbRow.diff(this);

	            if (contentValues.size() == 0) {
					DebugLog.log(TAG, "no changes");
				}

	            for (String col : contentValues.keySet()) {
	            	DebugLog.log(TAG, "changing col/val: " + col + "/" + contentValues.getAsString(col));
				}

	            // Takes the stored row's id so update can target it; it must be read before the
	            // cursor is closed.
	            mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	            cursor.close();

	            // The mod_date stamp is added only inside update, so an unchanged record keeps its
	            // old modification time.
	            if (contentValues.size() > 0) {
	                update(context, contentValues);
	            }
	        }
	        else if (cursor.getCount() == 0) {
	            DebugLog.log(TAG, "didn't find a row, insert");
	            cursor.close();
	            insert(context);
	        }
	    }
	    catch (InterruptedException e) {
			DebugLog.log(TAG, "Exception type: " + e.getClass().getName());
			e.printStackTrace();
		} catch (ServiceException e) {
			DebugLog.log(TAG, "Exception type: " + e.getClass().getName());
			e.printStackTrace();
		} finally {
			// Releases only a permit that was actually taken, so a timed-out or interrupted wait
			// adds no extra permit.
			if (acquire) {
				DebugLog.log(TAG, "release semaphore");
				MdnsCacheTable.semaphore.release();
			}
		}
	}
}
