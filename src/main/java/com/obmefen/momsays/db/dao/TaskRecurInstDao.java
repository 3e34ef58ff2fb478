/*
 * Stores one link row between a task and a recurrence rule; a task without such a row was not
 * produced by recurrence. insert records the generated id on the object, and update and delete
 * find the row by that id, so they need it set first.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * if a task is NOT in the TASK_RECUR_INST table, then it was not
 * created by the recurrence mechanism.
 */
public class TaskRecurInstDao extends BaseDAO {

    public static final String className = TaskRecurInstDao.class.getName();

    public Long id = null;
    public Long taskId = null;
    public Long taskRecurId = null;

    @Override
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // A null field is left out, so the column takes whatever the table provides when
        // inserting.
        if (this.taskId != null) {
            cv.put("task_id", this.taskId);
        }
        if (this.taskRecurId != null) {
            cv.put("task_recur_id", this.taskRecurId);
        }
        return cv;
    }

    @Override
    public long insert(Context ctx) {
        ContentValues cv = this.getContentValues();
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        // Keeping the new id lets later update and delete calls on this object find the row.
        this.id = db.insert("task_recur_inst", null, cv);
        return this.id;
    }

    @Override
    public void update(Context ctx, ContentValues cv) {
        String[] whereArgs = new String[]{this.id.toString()};
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        db.update("task_recur_inst", cv,
                "_id = ?", whereArgs);
    }

    @Override
    public void delete(Context ctx) {
        String[] whereArgs = new String[]{this.id.toString()};
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        db.delete("task_recur_inst",
                "_id = ?", whereArgs);
    }
}
