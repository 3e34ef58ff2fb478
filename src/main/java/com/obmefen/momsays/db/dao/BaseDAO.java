/*
 * Defines what each table-row object must provide: its column values, insert, update with given
 * values, and delete. It also gives a static way to reach the shared database helper.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;

import com.obmefen.momsays.db.DatabaseHelper;

public abstract class BaseDAO {
	public abstract ContentValues getContentValues();

	public abstract long insert(Context context);

	public abstract void update(Context context, ContentValues contentValues);

	public abstract void delete(Context context);
	
    public static DatabaseHelper getHelper(Context context) {
        return DatabaseHelper.getInstance(context);
    }

    // intentionally does nothing
    public static void printShortStackTrace(String tag) {
    }
}
