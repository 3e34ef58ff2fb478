/*
 * Represents one request row. fillFromCursor copies its id, server id, three Y/N flags and
 * creation and modification times into public fields.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class RequestDAO extends BaseDAO {
	public Long rowId;
	public Integer serverId;
	public boolean pending;
	public boolean refused;
	public boolean inbound;
	public Long creationDate;
	public Long modificationDate;
	
	@Override
	public ContentValues getContentValues() {
		return null;
	}

	@Override
	public long insert(Context context) {
		return 0L;
	}

	@Override
	public void update(Context context, ContentValues contentValues) {
	}

	@Override
	public void delete(Context context) {
	}

	public void fillFromCursor(Cursor cursor) {
		rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		serverId = cursor.getInt(cursor.getColumnIndexOrThrow("server_id"));
		// Each flag is true only for the exact text "Y" and false for any other text; the column
		// must not be NULL, because equals is called on the value read.
		String cursorPendingYN = cursor.getString(cursor.getColumnIndexOrThrow("pendingYN"));
		pending = cursorPendingYN.equals("Y");
		String cursorRefusedYN = cursor.getString(cursor.getColumnIndexOrThrow("refusedYN"));
		refused = cursorRefusedYN.equals("Y");
		String cursorInboundYN = cursor.getString(cursor.getColumnIndexOrThrow("inboundYN"));
		inbound = cursorInboundYN.equals("Y");
		creationDate = cursor.getLong(cursor.getColumnIndexOrThrow("cre_date"));
		modificationDate = cursor.getLong(cursor.getColumnIndexOrThrow("mod_date"));
	}	
}
