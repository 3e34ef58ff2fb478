/*
 * Stores one change to a task as a task_change row (task id, update type, modification time) plus
 * one task_content_values row for each key of its ContentValues, linked back through
 * task_change_id. insertRow writes the parent row first because its generated id becomes the
 * foreign key of every child row. retrieveById reads the parent row and then rebuilds the
 * key/value map with loadContentValues. deleteRows and replaceContentValues find the child rows by
 * that same id. Updating the parent row through update is refused, so only the content rows can be
 * changed after insertion.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.DatabaseHelper;

import java.util.Set;

/**
 * This class represents records on the task_change table in the database.
 */
public class TaskChangeDao extends BaseDAO {

    /**
     * Used as the tag for every DebugLog call in this class.
     */
    public static final String className = TaskChangeDao.class.getName();

    public Long id = null;
    public Long taskId = null;
    public String updateType = null;

    public Long modDate = null;
    /**
     * Holds the changed column values; because each value is written with getAsString and read
     * back with getString, a reloaded map holds only strings, so a stored 5 comes back as "5".
     */
    public ContentValues contentValues = null;

    @Override
    public boolean equals(Object that) {
        boolean result = false;
        if (!(that instanceof TaskChangeDao)) {
            result = false;
        } else if (that == this) {
            result = true;
        } else {
            TaskChangeDao thatObj = (TaskChangeDao) that;
            // Two instances are equal when they share a database id, whatever their other fields
            // hold.
            result = this.id.equals(thatObj.id);
        }
        return result;
    }

    @Override
    public int hashCode() {
        return this.id.hashCode();
    }

    @Override
    public ContentValues getContentValues() {
        return null;
    }

    @Override
    public long insert(Context ctx) {
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        return insertRow(db);
    }

    @Override
    public void update(Context ctx, ContentValues cv) {
        // A stored change record is never edited in place; its content rows can be swapped with
        // replaceContentValues instead.
        throw new UnsupportedOperationException("TaskChangeDAO.update");
    }

    @Override
    public void delete(Context ctx) {
        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
        deleteRows(db);
    }

    /**
     * The same id argument serves both deletes: it matches _id in task_change and task_change_id
     * in task_content_values, so the parent row and all its content rows go together.
     */
    public void deleteRows(SQLiteDatabase db) {
        DebugLog.log(className, "delete for id: " + this.id);
        String[] whereArgs = new String[]{this.id.toString()};

        int rowsDeleted = db.delete(
                "task_change",
                "_id = ?",
                whereArgs);
        DebugLog.log(className, rowsDeleted + " changetable rows deleted");

        int deletedContentRows = db.delete(
                "task_content_values",
                "task_change_id = ?",
                whereArgs);
        DebugLog.log(className, deletedContentRows + " contenttable rows deleted");
    }

    public long insertRow(SQLiteDatabase db) {

        long result = -1;
        ContentValues cv = new ContentValues();
        cv.put("task_id", this.taskId);
        cv.put("update_type", this.updateType);
        cv.put("mod_date", this.modDate);
        // The parent row must be inserted first, because the id it returns is written into every
        // content row below.
        this.id = db.insert("task_change", null, cv);
        result = this.id;

        String col_key = null;
        String col_val = null;
        // contentValues must be set before this call; an empty map writes the parent row only.
        Set<String> keys = this.contentValues.keySet();
        for (String key : keys) {
            // The same ContentValues object is reused, so clearing it drops the parent columns and
            // each child insert carries only its three columns.
            cv.clear();
            col_key = key;
            col_val = this.contentValues.getAsString(key);
            cv.put("task_change_id", this.id);
            cv.put("col_key", col_key);
            cv.put("col_val", col_val);
            db.insert("task_content_values", null, cv);
        }

        return result;
    }

    public static TaskChangeDao retrieveById(SQLiteDatabase db, Long id) {
        TaskChangeDao resultDao = null;
        Cursor c = db.query(
                "task_change",
                null,
                "_id = ?",
                new String[]{id.toString()},
                null,
                null,
                null);
        c.moveToFirst();

        // With no row for the id the cursor is empty and the method returns null.
        if (!c.isAfterLast()) {
            resultDao = new TaskChangeDao();
            resultDao.loadFromCursor(c);
        }
        // The cursor is closed before loadContentValues opens its own query on
        // task_content_values.
        c.close();
        if (resultDao != null) {
            resultDao.loadContentValues(db);
        }
        return resultDao;
    }

    public void loadFromCursor(Cursor c) {
        if (c != null) {
            this.id = Long.valueOf(c.getLong(c.getColumnIndexOrThrow("_id")));

            int idx = c.getColumnIndexOrThrow("task_id");
            if (c.isNull(idx)) {
                this.taskId = null;
            } else {
                this.taskId = Long.valueOf(c.getLong(idx));
            }

            idx = c.getColumnIndexOrThrow("mod_date");
            if (c.isNull(idx)) {
                this.modDate = null;
            } else {
                this.modDate = Long.valueOf(c.getLong(idx));
            }

            idx = c.getColumnIndexOrThrow("update_type");
            if (c.isNull(idx)) {
                this.updateType = null;
            } else {
                this.updateType = c.getString(idx);
            }

            // The map is cleared here because it lives in another table; retrieveById fills it
            // afterwards with loadContentValues.
            this.contentValues = null;
        }
    }

    public void loadContentValues(SQLiteDatabase db) {
        // Starts from an empty map, so a change with no content rows ends with an empty map, not
        // null.
        this.contentValues = new ContentValues();
        Cursor c = db.query(
                "task_content_values",
                null,
                "task_change_id = ?",
                new String[]{this.id.toString()},
                null,
                null,
                null);
        c.moveToFirst();
        int idx = 0;
        String key = null;
        String val = null;
        while (!c.isAfterLast()) {
            idx = c.getColumnIndexOrThrow("col_key");
            key = c.getString(idx);
            idx = c.getColumnIndexOrThrow("col_val");
            val = c.getString(idx);
            this.contentValues.put(key, val);
            c.moveToNext();
        }
        c.close();
    }

    /**
     * Deletes every content row for this id, then writes one row per key of the replacement, which
     * is kept as this object's map without copying.
     */
    public void replaceContentValues(SQLiteDatabase db, ContentValues replacementCVs) {
        int deletedContentRows = db.delete(
                "task_content_values",
                "task_change_id = ?",
                new String[]{this.id.toString()});

        this.contentValues = replacementCVs;
        DebugLog.log(className, "deleted " + deletedContentRows + " content rows");

        String col_key = null;
        String col_val = null;
        Set<String> keys = this.contentValues.keySet();
        ContentValues cv = new ContentValues();
        for (String key : keys) {
            cv.clear();
            col_key = key;
            col_val = this.contentValues.getAsString(key);
            cv.put("task_change_id", this.id);
            cv.put("col_key", col_key);
            cv.put("col_val", col_val);
            db.insert("task_content_values", null, cv);
            DebugLog.log(className, "adding key/val: " + key + "/" + this.contentValues.getAsString(key));
        }
    }
}
