/*
 * Looks up, by task id, which recurrence in task_recur_inst a task belongs to.
 */
package com.obmefen.momsays.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TaskRecurInstTable {

	public static final String TAG = TaskRecurInstTable.class.getName();

	/**
	 * Takes the first matching row and returns its INTEGER task_recur_id as decimal text, so 42
	 * becomes "42". Returns null when no row matches.
	 */
	public static String findRecurIdByTaskId(String taskId, Context context){

		String where = "task_id" + " = ?";
		String[] args = new String[]{ taskId };

		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		Cursor cursor = db.query("task_recur_inst", null, where, args, null, null, null);

		cursor.moveToFirst();
		String id = null;

		if (!cursor.isAfterLast()){

			long idLong = cursor.getLong(cursor.getColumnIndexOrThrow("task_recur_id"));
			id = Long.toString(idLong);
		}

		cursor.close();

		return id;
	}
}
