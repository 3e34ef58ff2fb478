package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.dao.BaseDAO;
import com.obmefen.momsays.db.dao.TaskDAO;
import com.obmefen.momsays.db.dao.UserDAO;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class TaskManager {

    public final static String TAG = TaskManager.class.getName();

    // SQL that creates the task table.
    public static String CREATE_TASK_TABLE_SQL = "CREATE TABLE task (_id INTEGER PRIMARY KEY AUTOINCREMENT, creator TEXT, assignee TEXT, due_date TEXT, cre_date TEXT, mod_date TEXT, description TEXT, title TEXT, completion_date TEXT, assig_compl_date TEXT, origin_phone_id TEXT, delet_date TEXT, creator_confirm_yn TEXT, due_points TEXT, overdue_points TEXT, owner TEXT);";

    /* Returns the number of open tasks of the primary user which are due before the end of today (or, for the
    "overdue" setting, before the start of today). Returns 0 if notifications are off. */
    public static int getNotifyCount(Context context) {

        int count = 0;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String notifySetting = prefs.getString(context.getString(R.string.pref_notify_key), null);

        if (notifySetting != null && !notifySetting.equals("never")) {

            GregorianCalendar due_before = new GregorianCalendar();

            // Only hour and minute are set; seconds and milliseconds keep the current values.
            // "due" therefore cuts off late in the last minute of today, and "overdue" early in
            // the first minute. Any other setting keeps the current time as the cutoff.
            if (notifySetting.equals("due")) {
                due_before.set(GregorianCalendar.HOUR_OF_DAY, 23);
                due_before.set(GregorianCalendar.MINUTE, 59);
            }
            else if (notifySetting.equals("overdue")) {
                due_before.set(GregorianCalendar.HOUR_OF_DAY, 0);
                due_before.set(GregorianCalendar.MINUTE, 0);

            }
            count = countTasksDueBefore(due_before, context);
        }

        return count;
    }

    private static int countTasksDueBefore(GregorianCalendar due_before, Context context) {
        // The primary user must exist. A task counts if that user is either the assignee or the
        // owner.
        String user = UserDAO.getPrimaryUser(context).mUser;
        // The cutoff is bound as the decimal string of epoch milliseconds and compared against
        // due_date.
        String cutoff = Long.toString(due_before.getTimeInMillis());

        String[] params = new String[3];
        params[0] = cutoff;
        params[1] = user;
        params[2] = user;

        String query = "completion_date is null and delet_date is null and due_date < ? and (assignee = ? or owner = ?)";
        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getReadableDatabase();

        Cursor c = db.query("task", null, query, params, null, null, null);

        int count = c.getCount();
        c.close();

        return count;
    }

    /**
     * Removes every row directly, with no transmit rows and no sync, unlike deleteTask.
     */
    public static void deleteAllTasks(Context context) {

        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getWritableDatabase();
        // Delete all tasks
        db.delete("task", null, null);
    }

    /* Returns the tasks which are linked to the user in the transmit table. */
    public static ArrayList getTasksForUser(UserDAO user, Context context) {

        ArrayList tasksForUser = new ArrayList();

        // Cleanup runs once after the loop, however many ids failed to resolve.
        boolean invalidRowInTransmitTable = false;

        if (user != null) {
            // Fetch the id's of the tasks which belong to this user from the transmit table and hydrate each one from
            // the task table.
            ArrayList<Long> taskIds = UserTaskTransmit.getTaskIdsForUser(user.mId, context);

            for (Long taskId : taskIds) {
                TaskDAO task = TaskDAO.retrieveById(context, taskId);
                if (task != null) {
                    tasksForUser.add(task);
                } else {
                    // If we didn't find a task for the task id, there is probably a row in the transmit to task
                    // table that is pointing at no longer valid task id.
                    invalidRowInTransmitTable = true;
                }
            }
        }

        if (invalidRowInTransmitTable) {
            UserTaskTransmit.removeInvalidTransmitRows(context);
        }

        return tasksForUser;
    }

    // Queries the task table and determines the user's point balance
    public static Integer getPointsBalance(UserDAO user, Context context) {

        Integer balance = 0;
        if (user.mUser.equals(UserDAO.getPrimaryUser(context).mUser)) {return balance;}

        Integer pointsReceivedFrom = getPointsReceivedFrom(user, context);
        balance += pointsReceivedFrom;

        Integer pointsGivenTo = getPointsGivenTo(user, context);
        balance -= pointsGivenTo;

        return balance;
    }

    /**
     * Counts completed tasks the primary user owns and assigned to this user, then adds the user's
     * rank. The assignee completion date is preferred over the completion date.
     */
    public static int getPointsGivenTo(UserDAO user, Context context) {
        String[] params = new String[2];
        params[0] = UserDAO.getPrimaryUser(context).mUser;
        params[1] = user.mUser;

        String query = "owner = ? and assignee = ? and completion_date is not null";

        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getReadableDatabase();

        Cursor c = db.query("task", null, query, params, null, null, null);

        int returnInt = 0;

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

            // For every task we have given to the specified user which is completed, add the appropriate point score.
            TaskDAO task = new TaskDAO();
            task.fillTaskFromCursor(task, c);
            
            Long compDate;
            if (task.mAssigneeCompletionDate != null)
                compDate = task.mAssigneeCompletionDate;
            else
                compDate = task.mCompletionDate;
            
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(compDate);
            int compDay = cal.get(GregorianCalendar.YEAR) * 1000 + cal.get(GregorianCalendar.DAY_OF_YEAR);
            cal.setTimeInMillis(task.mDueDate);
            int dueDay = cal.get(GregorianCalendar.YEAR) * 1000 + cal.get(GregorianCalendar.DAY_OF_YEAR);

            // A task is overdue only when completion is at or after the due time and falls on a
            // different day. For example, due on the 10th at 09:00 and done on the
            // 10th at 22:00 is on time. Done on the 11th at 08:00 is overdue. A null points value
            // adds nothing.
            if (compDate >= task.mDueDate && compDay != dueDay) { // Overdue

                if (task.mOverduePoints != null)
                    returnInt += task.mOverduePoints.intValue();
            }
            else { // Due (on time)

                if (task.mDuePoints != null)
                    returnInt += task.mDuePoints.intValue();
            }
        }

        c.close();

        // Add in their rank
        return returnInt += UtilityTable.getUserRank(user, context).intValue();
    }

    /**
     * Mirror of getPointsGivenTo with owner and assignee swapped: completed tasks this user owns
     * and assigned to the primary user, plus the user's score instead of rank.
     */
    public static int getPointsReceivedFrom(UserDAO user, Context context) {

        String[] params = new String[2];
        params[0] = user.mUser;
        params[1] = UserDAO.getPrimaryUser(context).mUser;

        String query = "owner = ? and assignee = ? and completion_date is not null";

        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getReadableDatabase();

        Cursor c = db.query("task", null, query, params, null, null, null);

        int returnInt = 0;

        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {

            // For every task assigned by the specified user which is completed, add the appropriate point score.
            
            TaskDAO task = new TaskDAO();
            task.fillTaskFromCursor(task, c);
            
            Long compDate;
            if (task.mAssigneeCompletionDate != null)
                compDate = task.mAssigneeCompletionDate;
            else
                compDate = task.mCompletionDate;

            GregorianCalendar cal = new GregorianCalendar();
            cal.setTimeInMillis(compDate);
            int compDay = cal.get(GregorianCalendar.YEAR) * 1000 + cal.get(GregorianCalendar.DAY_OF_YEAR);
            cal.setTimeInMillis(task.mDueDate);
            int dueDay = cal.get(GregorianCalendar.YEAR) * 1000 + cal.get(GregorianCalendar.DAY_OF_YEAR);

            if (compDate >= task.mDueDate && compDay != dueDay) { // Overdue

                if (task.mOverduePoints != null)
                    returnInt += task.mOverduePoints.intValue();
            }
            else { // Due (on time)

                if (task.mDuePoints != null)
                    returnInt += task.mDuePoints.intValue();
            }
        }

        c.close();

        return returnInt += UtilityTable.getUserScore(user, context).intValue();
    }

    // Returns the tasks with ids in the input list
    public static ArrayList getTasksByIds(ArrayList idarr, Context context) {

        ArrayList array_list = new ArrayList();

        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getReadableDatabase();
        String query = "_id = ?";

        String[] params = new String[1];

        for (Iterator it = idarr.iterator(); it.hasNext();) {

            String id = ((Long)it.next()).toString();
            params[0] = id;
            Cursor res = db.query("task", null, query, params, null, null, null);

            if (res.getCount() != 1) {res.close(); continue;}

            res.moveToFirst();

            TaskDAO task = new TaskDAO();
            task.fillTaskFromCursor(task, res);

            array_list.add(task);

            res.close();
        }

        return array_list;
    }

    public static boolean completeTask(TaskDAO taskDao, Context context) {
        DebugLog.log(TAG, "completeTask");
        BaseDAO.printShortStackTrace(TAG);

        boolean didAction = false;

        // A null task or a null or 0 id returns false without writing, transmitting or syncing.
        if (taskDao == null
            || taskDao.mId == null
            || taskDao.mId == 0) {

            DebugLog.log(TAG, "return false for bad taskdao");
            return didAction;
        }

        DebugLog.log(TAG, "id: "+taskDao.mId);

        boolean isUserAddTask = taskDao.isUserAddTask(context);
        boolean isRemoteUserAddTask = taskDao.isRemoteUserAddTask(context);
        if (isUserAddTask || isRemoteUserAddTask) {
            // This compeleted task is a "user add" task, the user corresponding to the task should now be active

            DebugLog.log(TAG, "found user add task");

            String name;
            if (isUserAddTask) {
                String title = taskDao.mTitle;
                // The user name is the title text after the prefix's length, trimmed. For example,
                // a 5-character prefix and the title "XXXXX  Ann" give "Ann".
                name = title.substring(context.getString(R.string.peer_task_title).length()).trim();
            }
            else {
                String title = taskDao.mTitle;
                name = title.substring(context.getString(R.string.blind_peer_task_title).length()).trim();
            }

            UserDAO pendingUserDao = UserDAO.getPendingUser(context, name);

            if (pendingUserDao != null) {
                DebugLog.log(TAG, "pending user: "+pendingUserDao.mUser);

                // Mark the user as no longer pending
                ContentValues cv = new ContentValues();
                cv.put("pending_yn","N");
                pendingUserDao.update(context, cv);

                // The remote request is accepted only when a matching pending user was found and
                // marked active.
                if (isRemoteUserAddTask) {
                    // Accept the remote request for this user
                    RemoteRequestsTable.acceptRemoteRequest(context,
                                                            pendingUserDao.mServerId);
                }
            }
        }

        DebugLog.log(TAG, "completing item title: "+taskDao.mTitle);

        String primaryUser = UserDAO.getPrimaryUser(context).mUser;
        ContentValues cValues = new ContentValues();
        // One timestamp is used for every date column written below.
        long curTime = System.currentTimeMillis();
        // If we are the assignee, update the assignee completion date.
        if (taskDao.mAssignee.equals(primaryUser)) {
            DebugLog.log(TAG, "updating assignee compl date");
            cValues.put("assig_compl_date", curTime);
            // If the task is marked as not requiring confirmation, complete it
            if (taskDao.mCreatorConfirmYN != null && !taskDao.mCreatorConfirmYN.equals("Y")) {
                cValues.put("completion_date", curTime);
                didAction = true;
            }
        }

        // If we are the owner, complete the task (regardless of whether it was previously complete).
        if (taskDao.mOwner.equals(primaryUser)) {
            cValues.put("completion_date", curTime);
            didAction = true;
        }

        // mod_date, transmit rows and the sync happen even when nothing was completed. The return
        // value reports only whether completion_date was written.
        cValues.put("mod_date", curTime);
        taskDao.update(context, cValues);
        UserTaskTransmit.createRowsForTask(taskDao.mId, context);

        NetworkUtils.syncWithAllClients(context);

        return didAction;
    }

    /**
     * Returns false only for a null task. Transmit rows are created after the delete under the
     * same id. For a blind peer request, the remote refusal is sent before the pending user row is
     * removed.
     */
    public static boolean deleteTask(TaskDAO taskDao, Context context) {
        DebugLog.log(TAG, "deleteTask");

        boolean didAction = false;

        if (taskDao != null) {
            taskDao.delete(context);
            didAction = true;
            UserTaskTransmit.createRowsForTask(taskDao.mId, context);
            if (taskDao.isUserAddTask(context)) {
                // Also delete the corresponding user row (but only if this is a local peer request)
                String title = taskDao.mTitle;
                String name = title.substring(context.getString(R.string.peer_task_title).length()).trim();
                UserDAO pendingUserDao = UserDAO.getPendingUser(context, name);

                if (pendingUserDao != null) {
                    pendingUserDao.delete(context);
                }
            }
            else if (taskDao.isRemoteUserAddTask(context)) {
                // Also delete the corresponding user row (but only if this is a blind peer request)
                String title = taskDao.mTitle;
                String name = title.substring(context.getString(R.string.blind_peer_task_title).length()).trim();
                UserDAO pendingUserDao = UserDAO.getPendingUser(context, name);

                if (pendingUserDao != null) {

                    // Refuse the remote request for this user
                    RemoteRequestsTable.refuseRemoteRequest(context,
                                                            pendingUserDao.mServerId);

                    pendingUserDao.delete(context);
                }
            }

            NetworkUtils.syncWithAllClients(context);
        }

        return didAction;
    }

    // Delete all tasks for a user.
    public static void deleteTasksForUser(Context context, String username) {

        ArrayList taskDaoList = new ArrayList();

        DatabaseHelper manager = DatabaseHelper.getInstance(context);
        SQLiteDatabase db = manager.getReadableDatabase();

        Cursor taskCursor = db.query("task", null, null, null, null, null, null);

        for (taskCursor.moveToFirst(); taskCursor.isAfterLast() == false; taskCursor.moveToNext()) {

            TaskDAO taskDao = new TaskDAO();
            taskDao.fillTaskFromCursor(taskDao, taskCursor);

            taskDaoList.add(taskDao);
        }
        taskCursor.close();

        Iterator itr = taskDaoList.iterator();
        while (itr.hasNext()) {
            TaskDAO taskDao = (TaskDAO)itr.next();

            if (taskDao.mAssignee.equals(username) || taskDao.mOwner.equals(username))
                taskDao.delete(context);
        }
    }
}
