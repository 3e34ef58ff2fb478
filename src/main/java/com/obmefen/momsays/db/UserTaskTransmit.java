/*
 * Maintains the user_task_transmit table, which holds (user_id, task_id) pairs linking other users
 * to tasks. Rows are added in two ways: for a whole task, or for one explicit pair. Both paths go
 * through insertIfNotExists, so these methods never add a pair that is already present. Rows are
 * read back as task ids for one user, or as distinct user ids kept only when the user has a public
 * key and a server id. Rows are removed per user, per user/task pair, or when their task no longer
 * exists. Every method opens the database through the shared DatabaseHelper instance.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import java.util.ArrayList;

public class UserTaskTransmit {

    private static final String TAG = "UserTaskTransmitTable";

    /**
     * Returns the task_id of each row whose user_id matches, as Long values in cursor order, or an
     * empty list when there are none. pUserId must be non-null because its toString supplies the
     * selection argument.
     */
    public static ArrayList getTaskIdsForUser(Long pUserId, Context pContext) {
        DebugLog.log(TAG, "getTasksForUser");
        ArrayList lTasks = new ArrayList();
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();

        String[] lArgs = {pUserId.toString()};

        Cursor lCursor = lDb.query("user_task_transmit", null, "user_id = ?",
                lArgs, null, null, null);

        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs.
        lCursor.moveToFirst();

        while (lCursor.isAfterLast() == false) {
            lTasks.add(lCursor.getLong(lCursor.getColumnIndexOrThrow("task_id")));
            lCursor.moveToNext();
        }
        lCursor.close();
        DebugLog.log(TAG, "getTasksForUser returns " + lTasks.size() + " tasks");
        return lTasks;
    }

    /**
     * A null id returns without deleting anything, rather than being passed as a selection
     * argument.
     */
    public static void removeAllRowsForUser(Context pContext, Long pUserId) {
        DebugLog.log(TAG, "removeAllRowsForUser");
        if (pUserId == null) {
            return;
        }
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();

        String[] lArgs = {pUserId.toString()};

        lDb.delete("user_task_transmit", "user_id = ?",
                lArgs);
    }

    /**
     * Deletes only the listed user/task pairs, one delete per task id. A null user, a null list or
     * an empty list does nothing. The list elements must be Long values.
     */
    public static void removeRowsForUser(Long pUserId, ArrayList pTaskIds, Context pContext) {
        DebugLog.log(TAG, "removeRowsForUser: " + pUserId);
        if (pUserId == null || pTaskIds == null || pTaskIds.size() == 0) {
            return;
        }

        DebugLog.log(TAG, "after removeRowsForUser arg check");

        // The argument array is reused: slot 0 keeps the user id for every delete, and slot 1 is
        // overwritten with each task id before its delete.
        String[] lArgs = new String[2];
        lArgs[0] = pUserId.toString();
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();
        for (Long lId : (ArrayList<Long>) pTaskIds) {
            lArgs[1] = lId.toString();
            lDb.delete("user_task_transmit", "user_id = ? and task_id = ?",
                    lArgs);
            DebugLog.log(TAG, "delete row for user/task: " + lArgs[0] + "/" + lArgs[1]);
        }
    }

    /**
     * Links a task to every non-deleted user, other than the primary user, whose user_name equals
     * the task's creator, owner or assignee. If no task has this id, nothing is created.
     */
    public static void createRowsForTask(Long pTaskId, Context pContext) {
        DebugLog.log(TAG, "createRowForUsers");

        if (pTaskId == null) {
            return;
        }

        DebugLog.log(TAG, "createRowForUsers task id not null");

        TaskDAO lTaskDao = TaskDAO.retrieveById(pContext, pTaskId);
        if (lTaskDao != null) {
            DebugLog.log(TAG, "taskDAO is not null, creator/owner/assignee: " + lTaskDao.mCreator + "/" + lTaskDao.mOwner + "/" +
                    lTaskDao.mAssignee);
            UserDAO lPrimaryUser = UserDAO.getPrimaryUser(pContext);
            DebugLog.log(TAG, "primary user: " + lPrimaryUser.mUser);
            // The argument order follows the placeholders. The primary user's _id is excluded,
            // users whose deleted_yn equals "Y" are excluded, and the last three arguments are the
            // task's assignee, creator and owner. Each matching user row appears once even when it
            // fills several roles. Example: creator alice, owner alice, assignee bob, with the
            // primary user being alice's row: only bob's _id is collected.
            String[] lArgs = {lPrimaryUser.mId.toString(), "Y", lTaskDao.mAssignee, lTaskDao.mCreator, lTaskDao.mOwner};
            SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();
            // get users that are creators, assignees or owners - but exclude the primary user
            Cursor lCursor = lDb.query("user", null, "_id != ? and deleted_yn != ? and (user_name = ? or user_name = ? or user_name = ?)",
                    lArgs, null, null, null);
            DebugLog.log(TAG, "found " + lCursor.getCount() + " users");
            lCursor.moveToFirst();

            // The ids are gathered and the cursor closed before any insert runs.
            ArrayList<Long> lUserIds = new ArrayList<Long>();
            while (lCursor.isAfterLast() == false) {
                Long lId = lCursor.getLong(lCursor.getColumnIndexOrThrow("_id"));
                lUserIds.add(lId);
                lCursor.moveToNext();
            }
            lCursor.close();

            for (Long lUserId : lUserIds) {
                ContentValues lUserRow = new ContentValues();
                lUserRow.put("user_id", lUserId);
                lUserRow.put("task_id", pTaskId);

                // only insert if one doesn't already exist
                insertIfNotExists(lUserRow, lDb);
            }
        }
    }

    /**
     * Looks up the pair first and inserts only when the count is zero. The ids are read back from
     * the ContentValues as strings so they can serve as selection arguments. Both branches close
     * the cursor before logging or inserting.
     */
    private static void insertIfNotExists(ContentValues pRow, SQLiteDatabase pDb) {

        String[] lArgs = {pRow.getAsString("user_id"), pRow.getAsString("task_id")};
        Cursor lCursor = pDb.query("user_task_transmit", null, "user_id = ? and task_id = ?",
                lArgs, null, null, null);

        if (lCursor.getCount() > 0) {
            lCursor.close();
            DebugLog.log(TAG, "transmit row already exists");
        } else {
            lCursor.close();

            DebugLog.log(TAG, "insertifnotexists insert transmit row for contact/task: " + lArgs[0] + "/" + lArgs[1]);

            pDb.insert("user_task_transmit", null, pRow);
        }
    }

    /**
     * A first pass collects each distinct non-null task_id in the transmit table. A second pass
     * queries the task table for each id, and where exactly one task row is not found, deletes
     * every transmit row for that id. Rows with a null task_id are never examined, so they stay.
     * Example: rows for tasks 4, 4 and 9, with only task 4 present, give ids [4, 9], and the rows
     * for 9 are deleted.
     */
    public static void removeInvalidTransmitRows(Context pContext) {
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();

        Cursor lCursor = lDb.query("user_task_transmit", null, null, null, null, null, null);
        ArrayList<Long> lTasks = new ArrayList<Long>(); // task ids

        lCursor.moveToFirst();
        while (lCursor.isAfterLast() == false) {
            int lCol = lCursor.getColumnIndexOrThrow("task_id");
            if (!lCursor.isNull(lCol)) {
                Long lId = lCursor.getLong(lCol);
                // Keeping each id once means the second pass queries and deletes each task at most
                // once.
                if (!lTasks.contains(lId)) {
                    lTasks.add(lId);
                }
            }
            lCursor.moveToNext();
        }
        lCursor.close();

        if (lTasks.size() > 0) {
            String[] lArgs = new String[1];

            for (Long lTaskId : lTasks) {
                lArgs[0] = lTaskId.toString();
                lCursor = lDb.query("task", null, "_id = ?", lArgs, null, null, null);
                if (lCursor.getCount() != 1) {
                    DebugLog.log(TAG, "removing invalid transmit rows for task id: " + lArgs[0]);
                    lDb.delete("user_task_transmit", "task_id = ?", lArgs);
                }
                lCursor.close();
            }
        }
    }

    /**
     * The distinct query (first argument true) over user_id alone yields each user once. A user is
     * kept only when UserManager returns it and it has both a public key and a server id. The
     * result holds Long values.
     */
    public static ArrayList getUsersWithServerChanges(Context pContext) {
        ArrayList<Long> lUsers = new ArrayList<Long>();
        DebugLog.log(TAG, "getUsersWithServerChanges");

        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getReadableDatabase();
        String[] lCols = {"user_id"};

        Cursor lCursor = lDb.query(true, "user_task_transmit", lCols, null, null, null, null, null, null, null);
        lCursor.moveToFirst();

        while (lCursor.isAfterLast() == false) {
            Long lId = lCursor.getLong(lCursor.getColumnIndexOrThrow("user_id"));

            UserDAO lUser = UserManager.getUserById(lId, pContext);

            if (lUser != null && lUser.getPublicKey() != null && lUser.mServerId != null) {
                lUsers.add(lId);
                DebugLog.log(TAG, "found a user");
            }
            lCursor.moveToNext();
        }
        lCursor.close();

        return lUsers;
    }

    /**
     * Takes primitive ids, so neither can be null. Because it goes through insertIfNotExists,
     * calling it twice with the same pair leaves one row.
     */
    public static void createRowForUserTask(Context pContext, long pTaskId, long pUserId) {
        DebugLog.log(TAG, "Create row for user/task: " + pUserId + "/" + pTaskId);

        ContentValues lUserRow = new ContentValues();
        SQLiteDatabase lDb = DatabaseHelper.getInstance(pContext).getWritableDatabase();
        lUserRow.put("task_id", pTaskId);
        lUserRow.put("user_id", pUserId);
        insertIfNotExists(lUserRow, lDb);
    }
}
