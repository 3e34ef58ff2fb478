/*
 * Holds a recurrence rule for a task: the original task, a recurrence type matched against
 * localized string resources, the due time of the last generated instance, whether instances may
 * pile up, and that instance's task id. insert writes the task_recur row and links the original
 * task to it through a TaskRecurInstDao. isDue compares lastSched with the current local date to
 * decide whether another instance is needed. createNextInstance copies the original task with a
 * newly computed due date, inserts and links it, then advances lastSched and lastTaskId both on
 * this object and in its row, so the next isDue check measures from the new instance.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.R;
import com.obmefen.momsays.db.DatabaseHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskRecurDao extends BaseDAO {

    public static final String className = TaskRecurDao.class.getName();

    public Long id = null;
    public Long originalTaskId = null;
    public String type = null;
    public Long lastSched = null;
    /**
     * Stored as "Y" or "N"; isDue unboxes it, so it must be non-null there, as must type and
     * lastSched.
     */
    public Boolean allowAcruYn = null;
    public Long lastTaskId = null;

    @Override
    public ContentValues getContentValues() {
        // Only non-null fields are put, so a partly filled object inserts or updates just those
        // columns.
        ContentValues cv = new ContentValues();
        if (this.id != null) {
            cv.put("_id", this.id);
        }
        if (this.originalTaskId != null) {
            cv.put("original_task_id", this.originalTaskId);
        }
        if (this.type != null) {
            cv.put("type", this.type);
        }
        if (this.lastSched != null) {
            cv.put("last_sched", this.lastSched);
        }
        if (this.allowAcruYn != null) {
            if (this.allowAcruYn) {
                cv.put("allow_acru_yn", "Y");
            } else {
                cv.put("allow_acru_yn", "N");
            }
        }
        if (this.lastTaskId != null) {
            cv.put("last_task_id", this.lastTaskId);
        }
        return cv;
    }

    @Override
    public long insert(Context ctx) {
        long result = -1;
        // A non-null id means this rule is already stored, so a second insert is refused.
        if (this.id != null) {
            throw new IllegalStateException("TaskRecurDAO cannot insert when mId is not null");
        }
        ContentValues cv = this.getContentValues();
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        this.id = db.insert("task_recur", null, cv);

        // also insert association with originating task
        TaskRecurInstDao instDao = new TaskRecurInstDao();
        instDao.taskId = this.originalTaskId;
        instDao.taskRecurId = this.id;
        instDao.insert(ctx);

        result = this.id;
        return result;
    }

    @Override
    public void update(Context ctx, ContentValues cv) {
        if (this.id == null) {
            throw new IllegalStateException("TaskRecurDAO cannot update without mId");
        }
        String[] whereArgs = new String[]{this.id.toString()};
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        // Writes the caller's values, not this object's fields, so callers must keep the fields in
        // step themselves, as createNextInstance does.
        db.update("task_recur", cv,
                "_id = ?", whereArgs);
    }

    @Override
    public void delete(Context ctx) {
        if (this.id == null) {
            throw new IllegalStateException("TaskRecurDAO cannot delete without mId");
        }
        String[] whereArgs = new String[]{this.id.toString()};
        SQLiteDatabase db = this.getHelper(ctx).getWritableDatabase();
        db.delete("task_recur",
                "_id = ?", whereArgs);
        // Also drops the link rows for this rule; the task rows themselves are not deleted here.
        db.delete("task_recur_inst",
                "task_recur_id = ?",
                whereArgs);
    }

    public boolean isDue(Context ctx) {
        boolean result = false;

        // unless accrual is allowed, nothing is due while the last task instance is still active
        if (this.allowAcruYn || !this.isLastTaskActive(ctx)) {

            // Every date field below comes from the default local time zone, so a due check
            // depends on the device's calendar day.
            Long nowLong = System.currentTimeMillis();
            Calendar now = new GregorianCalendar();
            now.setTimeInMillis(nowLong);
            Calendar lastSchedCal = new GregorianCalendar();
            lastSchedCal.setTimeInMillis(this.lastSched);
            int lastSchedDay = lastSchedCal.get(Calendar.DAY_OF_MONTH);
            int nowDay = now.get(Calendar.DAY_OF_MONTH);
            int lastSchedMonth = lastSchedCal.get(Calendar.MONTH);
            int nowMonth = now.get(Calendar.MONTH);
            int lastSchedYear = lastSchedCal.get(Calendar.YEAR);
            int nowYear = now.get(Calendar.YEAR);

            // Daily rule: due once the calendar date moves on; for example, last scheduled on the
            // 30th of one month and checked on the 2nd of the next, the month differs by 1, so it
            // is due.
            if (this.type.equals(ctx.getString(R.string.every_day))) {
                if (nowYear != lastSchedYear) {
                    // A later year is enough, even if the month or day is numerically smaller, so
                    // a move from the last month of one year to the first of the next is due.
                    if ((nowYear - lastSchedYear) >= 1) {
                        result = true;
                    }
                } else if (nowMonth != lastSchedMonth) {
                    if ((nowMonth - lastSchedMonth) >= 1) {
                        result = true;
                    }
                } else {
                    if ((nowDay - lastSchedDay) >= 1) {
                        result = true;
                    }
                }
            } else if (this.type.equals(ctx.getString(R.string.every_week))) {
                // we just need to check for SUNDAY, and that lastSched is before today: an instance
                // made this Sunday for a Sunday task is due today
                if (now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && nowLong > lastSched
                        && !(nowDay == lastSchedDay && nowMonth == lastSchedMonth && nowYear == lastSchedYear)) {
                    // Weekly rules are only ever due on a Sunday, and never when lastSched falls
                    // on that same Sunday.
                    result = true;
                }
            } else if (this.type.equals(ctx.getString(R.string.every_month))) {
                // Monthly rule: due once the calendar month or year changes; last scheduled on the
                // 28th, it becomes due on the 1st of the next month.
                if (nowYear != lastSchedYear) {
                    if ((nowYear - lastSchedYear) >= 1) {
                        result = true;
                    }
                } else if ((nowMonth - lastSchedMonth) >= 1) {
                    result = true;
                }
            } else if (this.type.equals(ctx.getString(R.string.every_year))) {
                // Yearly rule: due as soon as the calendar year changes, whatever the month.
                if ((nowYear - lastSchedYear) >= 1) {
                    result = true;
                }
            } else {
                // Any other type, including does_not_repeat, is never due.
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns true if the last instance of this recurring task
     * is neither completed nor deleted.
     */
    private boolean isLastTaskActive(Context ctx) {
        // Requires lastTaskId to be set; it is only reached when accrual is off.
        SQLiteDatabase db = DatabaseHelper.getInstance(ctx).getReadableDatabase();
        Cursor c = db.query(
                "task",
                null,
                "_id = ? and completion_date is null and delet_date is null",
                new String[]{this.lastTaskId.toString()},
                null,
                null,
                null);
        c.moveToFirst();
        // True when the last instance row exists with neither a completion date nor a deletion
        // date.
        boolean result = !c.isAfterLast();
        c.close();
        return result;
    }

    public Long createNextInstance(Context ctx) {
        Long result = null;
        TaskDAO originalTask = null;
        Long nowLong = System.currentTimeMillis();

        // The id is narrowed to int for the lookup; if the original task is missing, nothing is
        // created and null is returned.
        originalTask = TaskDAO.retrieveById(ctx, this.originalTaskId.intValue());
        if (originalTask != null) {
            GregorianCalendar newDueDate = new GregorianCalendar();

            Calendar originalDueDateCal = new GregorianCalendar();
            originalDueDateCal.setTimeInMillis(originalTask.mDueDate);

            newDueDate.setTimeInMillis(nowLong);
            // Every new due date starts from now with the hour set to 1, while minutes and seconds
            // keep their current values.
            newDueDate.set(Calendar.HOUR_OF_DAY, 1);

            if (this.type.equals(ctx.getString(R.string.does_not_repeat))) {
                // A non-repeating rule yields no instance and leaves lastSched and lastTaskId
                // unchanged.
                return result;
            } else if (this.type.equals(ctx.getString(R.string.every_week))) {
                int newDueDateDayOfWeek = newDueDate.get(Calendar.DAY_OF_WEEK);
                int originalDueDateDayOfWeek = originalDueDateCal.get(Calendar.DAY_OF_WEEK);
                // Counts today too: with the original due on a Wednesday and now a Friday, five
                // days are added to reach the next Wednesday; if today is Wednesday, none are
                // added.
                while (newDueDateDayOfWeek != originalDueDateDayOfWeek) {
                    newDueDate.add(Calendar.DAY_OF_MONTH, 1);
                    newDueDateDayOfWeek = newDueDate.get(Calendar.DAY_OF_WEEK);
                }

            } else if (this.type.equals(ctx.getString(R.string.every_month))) {
                // advance day by day until the day of month passes that of originalTask.mDueDate

                int newDueDateDayOfMonth = newDueDate.get(Calendar.DAY_OF_MONTH);
                // For example, with the original due on the 10th, today the 5th becomes the 11th,
                // while today the 20th stays the 20th.
                // No day passes the 31st, so a due day of 31 counts as 30 and gives the next 31st.
                int originalDueDateDayOfMonth = Math.min(originalDueDateCal.get(Calendar.DAY_OF_MONTH), 30);
                while (newDueDateDayOfMonth <= originalDueDateDayOfMonth) {
                    newDueDate.add(Calendar.DAY_OF_MONTH, 1);
                    newDueDateDayOfMonth = newDueDate.get(Calendar.DAY_OF_MONTH);
                }

            } else if (this.type.equals(ctx.getString(R.string.every_year))) {

                // Uses the original month and day in the current year, so the result can fall
                // before now.
                int originalDueDateDayOfMonth = originalDueDateCal.get(Calendar.DAY_OF_MONTH);
                int originalDueDateMonth = originalDueDateCal.get(Calendar.MONTH);
                newDueDate.set(Calendar.MONTH, originalDueDateMonth);
                newDueDate.set(Calendar.DAY_OF_MONTH, originalDueDateDayOfMonth);

            }

            TaskDAO newInst = new TaskDAO();
            newInst.mCreator = originalTask.mCreator;
            newInst.mAssignee = originalTask.mAssignee;
            // Creation and modification times are now; the text, people, points and confirm flag
            // come from the original task.
            newInst.mCreDate = nowLong;
            newInst.mModDate = newInst.mCreDate;
            newInst.mDescription = originalTask.mDescription;
            newInst.mTitle = originalTask.mTitle;
            newInst.mCreatorConfirmYN = originalTask.mCreatorConfirmYN;
            newInst.mOwner = originalTask.mOwner;
            newInst.mDueDate = newDueDate.getTimeInMillis();
            newInst.mOriginPhoneId = originalTask.mOriginPhoneId;
            newInst.mDuePoints = originalTask.mDuePoints;
            newInst.mOverduePoints = originalTask.mOverduePoints;

            DebugLog.log(className, "instantiate new task");
            DebugLog.log(className, "title: " + newInst.mTitle);
            java.text.DateFormat fmt = DateFormat.getDateFormat(ctx);
            DebugLog.log(className, "due date: " + fmt.format(new Date(newInst.mDueDate)));
            // The new task id becomes lastTaskId, so the next isDue check tests whether this
            // instance is still open.
            this.lastTaskId = newInst.insert(ctx);
            // lastSched takes the due date rather than now; a monthly instance due on the 11th
            // therefore counts as scheduled in the month of the 11th.
            this.lastSched = newInst.mDueDate;
            TaskRecurInstDao instDao = new TaskRecurInstDao();
            instDao.taskRecurId = this.id;
            instDao.taskId = this.lastTaskId;
            instDao.insert(ctx);
            ContentValues cv = new ContentValues();
            cv.put("last_sched", this.lastSched);
            cv.put("last_task_id", this.lastTaskId);
            // Persists the advanced values; update needs this rule's id, so the rule must already
            // be stored.
            this.update(ctx, cv);
            result = this.lastTaskId;
        }
        return result;
    }


}
