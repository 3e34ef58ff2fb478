/*
 * Reads, creates, updates and deletes rows of the task_recur table, which holds repeat rules, and
 * turns rules that are due into new tasks. Each row is loaded into a TaskRecurDao by
 * fillRecurFromCursor. instantiateDueRecurs loads every rule, asks each one whether it is due and,
 * for each task it creates, adds transmit rows and syncs with clients. saveRecur maps the repeat
 * choice made for a task onto an insert, update or delete of that task's rule.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.TaskRecurDao;

import java.util.ArrayList;

public class RecurrenceManager {

    public final static String TAG = RecurrenceManager.class.getName();

    /**
     * Returns null when recurId is null or no row has that _id. Otherwise it fills the DAO from
     * the first matching row.
     */
    private static TaskRecurDao getRecurById(String recurId, Context context) {

        TaskRecurDao recurDao = null;

        if (recurId != null) {

            String[] params = new String[] {recurId};
            String query = "_id = ?";
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            Cursor c = db.query("task_recur", null, query, params, null, null, null);

            c.moveToFirst();
            if (!c.isAfterLast()) {
                recurDao = new TaskRecurDao();
                fillRecurFromCursor(recurDao, c);
            }
            c.close();
        }
        
        return recurDao;
    }

    public static TaskRecurDao getRecurForTask(String taskId, Context context) {
        // A task with no linked rule yields a null recurId, which makes the lookup below return
        // null.
        String recurId = TaskRecurInstTable.findRecurIdByTaskId(taskId, context);
        return getRecurById(recurId, context);
    }

    /**
     * The cursor must already sit on a row. allow_acru_yn becomes true only for the exact string
     * "Y", so "N", "y" or any other text reads as false.
     */
    public static void fillRecurFromCursor(TaskRecurDao recurDao, Cursor c) {
        recurDao.id = c.getLong(c.getColumnIndexOrThrow("_id"));
        recurDao.originalTaskId = c.getLong(c.getColumnIndexOrThrow("original_task_id"));
        recurDao.type = c.getString(c.getColumnIndexOrThrow("type"));
        recurDao.lastSched = c.getLong(c.getColumnIndexOrThrow("last_sched"));
        recurDao.allowAcruYn = c.getString(c.getColumnIndexOrThrow("allow_acru_yn")).equals("Y");
        recurDao.lastTaskId = c.getLong(c.getColumnIndexOrThrow("last_task_id"));
    }

    /**
     * Returns a raw list of TaskRecurDao objects in query order. It is empty when the table has no
     * rows.
     */
    public static ArrayList getAllRecurs(Context context) {
        ArrayList recurs = new ArrayList();
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.query("task_recur", null, null, null, null, null, null);

        c.moveToFirst();
        while(!c.isAfterLast()) {
            
            TaskRecurDao tr = new TaskRecurDao();

            fillRecurFromCursor(tr, c);

            recurs.add(tr);
            
            c.moveToNext();
        }
        
        c.close();
        
        return recurs;
    }

    public static void instantiateDueRecurs(Context context) {

        ArrayList<TaskRecurDao> recurs = getAllRecurs(context);
        
        for (TaskRecurDao recur : recurs) {
            if (recur.isDue(context)) {
                DebugLog.log(TAG, "calling instantiate task");
                // A null id means no task was created, so no transmit rows or sync follow. Each
                // created task triggers its own sync.
                Long newTaskId = recur.createNextInstance(context);
                if (newTaskId != null) {
                    UserTaskTransmit.createRowsForTask(newTaskId, context);
                    NetworkUtils.syncWithAllClients(context);
                }
            }
        }
    }

    public static void saveRecur(TaskRecurDao recur, String recurText, boolean allowAcruYn, TaskDAO task, Context context) {

        if (recur == null) {
            // Task doesn't already have a recurrence set, so make one if necessary
            // If necessary means that the user chose something other than "Does not repeat"

            String doesNotRepeat = context.getString(R.string.does_not_repeat);
            if (!recurText.equals(doesNotRepeat))  {
                TaskRecurDao tdao = new TaskRecurDao();
                tdao.originalTaskId = task.mId;
                tdao.type = recurText;
                // Seeding lastSched with the task's due date and lastTaskId with its id makes the
                // original task count as the most recent instance of the rule.
                tdao.lastSched = task.mDueDate;
                tdao.allowAcruYn = allowAcruYn;
                tdao.lastTaskId = task.mId;

                tdao.insert(context);
            }
        }
        else {
            // The task already has a recurrence set for it.
            // If "Does not repeat" is chosen, delete the recurrence, otherwise
            //   update the existing one
            String doesNotRepeat = context.getString(R.string.does_not_repeat);
            if (recurText.equals(doesNotRepeat)) {
                recur.delete(context);
            }
            else {
                // Only allow_acru_yn and type are changed. last_sched and last_task_id keep their
                // values, so a changed rule carries on from its last scheduled instance.
                ContentValues values = new ContentValues();
                values.put("allow_acru_yn", allowAcruYn ? "Y" : "N");
                values.put("type", recurText);
                recur.update(context, values);
            }
        }
    }
}
