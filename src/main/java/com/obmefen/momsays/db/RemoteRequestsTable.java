/*
 * Tracks remote requests in remote_requests, keyed by the server-assigned id. insertRequest starts
 * a row as pending and not refused. acceptRemoteRequest sets both flags to "N", and
 * refuseRemoteRequest sets refused while leaving pending as it was. The query methods read those
 * flags back, each looking the id up by server_id through the shared DatabaseHelper.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.RequestDAO;

import java.util.ArrayList;

public class RemoteRequestsTable {

	/**
	 * Returns true only when exactly one row carries this id; no rows or duplicates give false.
	 * The id must be non-null, because it becomes the query argument through toString.
	 */
	public static boolean doesRequestExist(Context context, Integer serverRequestId){



		DebugLog.log("RemoteRequestsTable", "doesRequestExist: " + serverRequestId);

		boolean result = false;

		Cursor cursor = null;
		SQLiteDatabase db = null;

		final String TABLE_NAME = "remote_requests";
		final String WHERE_CLAUSE = "server_id = ?";
		String[] where = new String[]{ serverRequestId.toString() };

		try{
			DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
			db = dbHelper.getReadableDatabase();

			cursor = db.query(TABLE_NAME, null, WHERE_CLAUSE, where, null, null, null);

			if (cursor.getCount() == 1){

				result = true;
			}
		}
		finally{
			if (cursor != null){

				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Updates every row with this server_id and changes nothing when none exists. pendingYN is
	 * untouched, so a refused request keeps whatever pending value it had.
	 */
	public static void refuseRemoteRequest(Context context, Integer serverRequestId){

		DebugLog.log("RemoteRequestsTable", "refuseRemoteRequest");

		SQLiteDatabase db = null;

		final String TABLE_NAME = "remote_requests";

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		db = dbHelper.getWritableDatabase();

		ContentValues updateCols = new ContentValues();
		updateCols.put("refusedYN", "Y");

		db.update(TABLE_NAME, updateCols, "server_id = ?", new String[]{ serverRequestId.toString() });
	}

	public static void acceptRemoteRequest(Context context, Integer serverRequestId){

		DebugLog.log("RemoteRequestsTable", "acceptRemoteRequest");

		final String TABLE_NAME = "remote_requests";

		final String WHERE_CLAUSE = "server_id = ?";
		String[] where = new String[]{ serverRequestId.toString() };

		ContentValues cols = new ContentValues();
		cols.put("refusedYN", "N");
		cols.put("pendingYN", "N");

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.update(TABLE_NAME, cols, WHERE_CLAUSE, where);
	}

	public static boolean hasRequestBeenRefused(Context context, Integer serverRequestId){

		DebugLog.log("RemoteRequestsTable", "hasRequestBeenRefused");

		boolean result = false;

		final String TABLE_NAME = "remote_requests";

		final String WHERE_CLAUSE = "server_id = ?";
		final String[] where = new String[]{ serverRequestId.toString() };

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, WHERE_CLAUSE, where, null, null, null);

		// As in doesRequestExist, a missing or duplicated id yields false.
		if (cursor.getCount() == 1){

			cursor.moveToFirst();

			String refusedYN = cursor.getString(cursor.getColumnIndexOrThrow("refusedYN"));

			if (refusedYN.equals("Y")){

				result = true;
			}
		}

		cursor.close();

		DebugLog.log("RemoteRequestsTable", "returns " + result);

		return result;
	}

	public static boolean isRemoteUserAccepted(Context context, Integer serverRequestId){

		DebugLog.log("RemoteRequestsTable", "isRemoteUserAccepted");

		boolean result = false;

		final String TABLE_NAME = "remote_requests";

		final String[] SELECT_COLUMNS = null;

		final String WHERE_CLAUSE = "server_id = ?";
		final String[] SELECT_ARGS = new String[]{ serverRequestId.toString() };

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, SELECT_COLUMNS, WHERE_CLAUSE, SELECT_ARGS, null, null, null);

		// Accepted only when both flags are "N". A new request (pending "Y") gives false, the same
		// request after acceptRemoteRequest gives true, and after a later refusal ("refusedYN"
		// "Y") it gives false again.
		if (cursor.getCount() == 1){

			cursor.moveToFirst();

			String refusedYN = cursor.getString(cursor.getColumnIndexOrThrow("refusedYN"));
			String pendingYN = cursor.getString(cursor.getColumnIndexOrThrow("pendingYN"));

			if (refusedYN.equals("N") && pendingYN.equals("N")){

				result = true;
			}
		}

		cursor.close();

		return result;
	}

	/**
	 * The schema has no unique constraint on server_id, so CONFLICT_IGNORE has nothing to act on
	 * here. Inserting the same id twice stores two rows, after which the exactly-one checks above
	 * return false.
	 */
	public static void insertRequest(Context context, Integer serverRequestId, boolean inboundYN){

	 	ContentValues cols = new ContentValues();
		cols.put("pendingYN", "Y");
		cols.put("refusedYN", "N");

		if (inboundYN){
			cols.put("inboundYN", "Y");
		}
		else{
			cols.put("inboundYN", "N");
		}

		cols.put("server_id", serverRequestId);

		long now = System.currentTimeMillis();

		// The millisecond time goes into TEXT columns, where SQLite's type affinity stores it as
		// decimal text.
		cols.put("cre_date", now);
		cols.put("mod_date", now);

		final String TABLE_NAME = "remote_requests";

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.insertWithOnConflict(TABLE_NAME, null, cols, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns one RequestDAO per row, in whatever order SQLite returns them; an empty table gives
	 * an empty list.
	 */
	public static ArrayList getAllRequests(Context context){

		final String TABLE_NAME = "remote_requests";

		ArrayList result = new ArrayList();

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()){

			RequestDAO dao = new RequestDAO();
			dao.fillFromCursor(cursor);

			result.add(dao);

			cursor.moveToNext();
		}

		cursor.close();

		return result;
	}

	/**
	 * Removes every row; the table itself stays.
	 */
	public static void deleteAllRequests(Context context){

		final String TABLE_NAME = "remote_requests";

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		db.delete(TABLE_NAME, null, null);
	}
}
