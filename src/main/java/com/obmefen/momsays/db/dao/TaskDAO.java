/*
 * Maps rows of the SQLite "task" table to public fields and back. fillTaskFromCursor reads a row
 * into the fields, getContentValues writes the non-null fields out as column values, and diff
 * builds the column set that turns one object's values into another's. Local tasks enter through
 * insert, which stamps the timestamps, creator and phone id before insertRetainKey writes the row.
 * Tasks received from other users go through applyInternetChange and applyAsChange, which find the
 * stored row by creation date, creator and origin phone id, then either write the differences or
 * insert a new row. Every write through the private update must carry a mod_date, and delete only
 * marks a row by setting delet_date and mod_date.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obmefen.momsays.NetworkUtils;
import com.obmefen.momsays.NotifyTools;
import com.obmefen.momsays.R;
import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.UserManager;
import com.obmefen.momsays.db.UtilityTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.TreeSet;

/**
 * Each field mirrors one column of the task table, and null means "not set": getContentValues
 * leaves null fields out, so inserts and partial updates only touch the columns whose fields hold
 * a value.
 */
public class TaskDAO extends BaseDAO implements Serializable {
	private static final long serialVersionUID = 4017157055945796162L;

	public final static String TAG = TaskDAO.class.getName();


	/**
	 * Row _id. It is null until the object is inserted or loaded; the private update throws while
	 * it is null, and delete does nothing.
	 */
	public Long mId = null;

	public String mCreator = null;

	public String mAssignee = null;

	/**
	 * Milliseconds since the epoch, from Date.getTime in insert. Together with mCreator and
	 * mOriginPhoneId it forms the key that retrieveByKey, existsInDatabase and insertExists use to
	 * recognise the same task across devices.
	 */
	public Long mCreDate = null;

	/**
	 * Must be present for every insert (checkStateForInsert) and every row update (the private
	 * update), and applyAsChange replaces it with the local clock before writing.
	 */
	public Long mModDate = null;

	public String mDescription = null;

	public String mTitle = null;

	/**
	 * completedOnTime treats null or 0 as "not completed". applyAsChange treats a non-null value
	 * other than "0" in a change as a completion.
	 */
	public Long mCompletionDate = null;

	public String mCreatorConfirmYN = null;

	/**
	 * areChangesAllowed requires the primary user to equal this value.
	 */
	public String mOwner = null;
	
	public Long mDueDate = null;

	/**
	 * When set, completedOnTime uses this time in preference to mCompletionDate. findPendingTask
	 * skips rows where it is non-null.
	 */
	public Long mAssigneeCompletionDate = null;

	/**
	 * Marker for a deleted task: delete sets this column instead of removing the row.
	 */
	public Long mDeletionDate = null;

	/**
	 * Filled from UtilityTable.getPhoneId in insert. It is part of the cross-device key.
	 */
	public String mOriginPhoneId = null;
	
	/**
	 * Read with getInt and written as an Integer. A SQL NULL stays null, the same as overdue
	 * points.
	 */
	public Integer mDuePoints = null;
	
	public Integer mOverduePoints = null;
  

	/**
	 * Loads a task by primary key from the readable database. Returns null unless exactly one row
	 * matches, and closes the cursor on both paths.
	 */
	public static TaskDAO retrieveById(final Context context, final long id) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase();

		// The null column list selects every column. fillTaskFromCursor needs them all, because it
		// looks up each one with getColumnIndexOrThrow.
		Cursor cu = db.query("task", null, "_id = ?", new String[] { Long.toString(id) }, null, null, null);

		TaskDAO dao = null;
		if (cu.getCount() == 1) {
			cu.moveToFirst();
			dao = new TaskDAO();

            fillTaskFromCursor(dao, cu);
            
		}
		cu.close();
		return dao;
	}
	
	  /**
	   * Looks up a task by its cross-device key. Returns null when no row or more than one row
	   * matches. creDate must be non-null because toString is called on it.
	   */
	  public static TaskDAO retrieveByKey(final SQLiteDatabase db, Long creDate, String creator, String originPhoneId) {
          // All three arguments are bound as text, so creDate is passed as its decimal string
          // form. Taking the db as a parameter lets callers such as applyAsChange run the lookup
          // on the connection they are about to write with.
          Cursor cu = db.query("task", null, "cre_date = ? and creator = ? and + origin_phone_id = ?", new String[] {creDate.toString(), creator, originPhoneId}, null, null, null);

          TaskDAO dao = null;
          if (cu.getCount() == 1) {
              cu.moveToFirst();
              dao = new TaskDAO();

              fillTaskFromCursor(dao, cu);
              
          }
          cu.close();
          return dao;
      }

	/**
	 * Copies the cursor's current row into dao, so the caller must position the cursor first. A
	 * missing column makes getColumnIndexOrThrow throw IllegalArgumentException. Each numeric
	 * column is tested with isNull before getLong or getInt, so a SQL NULL stays a null field and
	 * cannot be replaced by whatever number the getter returns for null.
	 */
	public static void fillTaskFromCursor(TaskDAO dao, Cursor cu) {
        // Only a null cursor is rejected here, before any field of dao is touched.
        if (cu == null) {
            throw new IllegalStateException("TaskDAO did not get 1 row");
        }

        dao.mId = cu.getLong(cu.getColumnIndexOrThrow("_id"));
        int colInd = cu.getColumnIndexOrThrow("due_date");
        if (cu.isNull(colInd))
            dao.mDueDate = null;
        else
            dao.mDueDate = cu.getLong(colInd);
        // Text columns go through getString directly, which returns null for a SQL NULL, so they
        // need no isNull test.
        dao.mTitle = cu.getString(cu.getColumnIndexOrThrow("title"));
        dao.mCreator = cu.getString(cu.getColumnIndexOrThrow("creator"));
        dao.mAssignee = cu.getString(cu.getColumnIndexOrThrow("assignee"));
        colInd = cu.getColumnIndexOrThrow("cre_date");
        if (cu.isNull(colInd))
            dao.mCreDate = null;
        else
            dao.mCreDate = cu.getLong(colInd);
        dao.mDescription = cu.getString(cu.getColumnIndexOrThrow("description"));
        colInd = cu.getColumnIndexOrThrow("completion_date");
        if (cu.isNull(colInd))
            dao.mCompletionDate = null;
        else
            dao.mCompletionDate = cu.getLong(colInd);
        dao.mCreatorConfirmYN = cu.getString(cu.getColumnIndexOrThrow("creator_confirm_yn"));
        dao.mOwner = cu.getString(cu.getColumnIndexOrThrow("owner"));
        colInd = cu.getColumnIndexOrThrow("assig_compl_date");
        if (cu.isNull(colInd))
            dao.mAssigneeCompletionDate = null;
        else
            dao.mAssigneeCompletionDate = cu.getLong(colInd);
        colInd = cu.getColumnIndexOrThrow("delet_date");
        if (cu.isNull(colInd))
            dao.mDeletionDate = null;
        else
            dao.mDeletionDate = cu.getLong(colInd);
        dao.mOriginPhoneId = cu.getString(cu.getColumnIndexOrThrow("origin_phone_id"));
        colInd = cu.getColumnIndexOrThrow("mod_date");
        if (cu.isNull(colInd))
            dao.mModDate = null;
        else
        	dao.mModDate = cu.getLong(colInd);
        colInd = cu.getColumnIndexOrThrow("due_points");
        if (cu.isNull(colInd))
            dao.mDuePoints = null;
        else
            dao.mDuePoints = cu.getInt(colInd);
        colInd = cu.getColumnIndexOrThrow("overdue_points");
        if (cu.isNull(colInd))
            dao.mOverduePoints = null;
        else
            dao.mOverduePoints = cu.getInt(colInd);
	}
	
	  /**
	   * Inserts the row using the mCreDate, mModDate, mCreator and mOriginPhoneId already held, so
	   * a task received from another device keeps the key it was created with.
	   * SQLiteDatabase.insert returns the new row id, or -1 on error, and that value is stored in
	   * mId as is.
	   */
	  public long insertRetainKey(final SQLiteDatabase db) {
          // Runs first so that a missing required column throws before anything is logged or
          // written.
          checkStateForInsert();
          
          DebugLog.log(TAG, "insert creDate/creator/origin: " + mCreDate + "/" + mCreator + "/" + mOriginPhoneId);
          if (mCreDate == null) {
              throw new IllegalStateException("cre_date null on insert");
          }
          
          DebugLog.log(TAG, "insert with mod_date: " + mModDate);
          
          mId = db.insert("task", null, getContentValues());

          return mId;
      }

	  /**
	   * Checks the presence of keys in getContentValues rather than the fields themselves. Because
	   * getContentValues puts a key only when its field is non-null, each check amounts to "this
	   * field is non-null". Description, completion dates, confirmation, points and deletion date
	   * stay optional. The order of the checks decides which message is thrown when several fields
	   * are missing.
	   */
	  private void checkStateForInsert() {
		  ContentValues cv = getContentValues();
          if (!cv.containsKey("due_date"))
              throw new IllegalStateException("Cannot insert without due date");
          if (!cv.containsKey("origin_phone_id"))
              throw new IllegalStateException("Cannot insert without origin phone id");
          if (!cv.containsKey("assignee"))
              throw new IllegalStateException("Cannot insert without assignee");
          if (!cv.containsKey("owner"))
              throw new IllegalStateException("Cannot insert without owner");
          if (!cv.containsKey("creator"))
              throw new IllegalStateException("Cannot insert without Creator");
          if (!cv.containsKey("title"))
              throw new IllegalStateException("Cannot insert without title");
          if (!cv.containsKey("mod_date"))
              throw new IllegalStateException("Cannot insert without mod date");
          if (!cv.containsKey("cre_date"))
              throw new IllegalStateException("Cannot insert without cre_date");
	}


	@Override
	public long insert(final Context context) {
	    // Creation and modification time start equal. Any earlier values in these fields are
	    // overwritten, so insert always creates a task stamped "now".
	    mCreDate = (new Date()).getTime(); // Default creation = now
	    mModDate = mCreDate;
		final SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();

		// Overrides any creator set by the caller with the primary user, so locally created tasks
		// always carry the local primary user as creator.
		mCreator = UserDAO.getPrimaryUser(db).mUser; // Creator is always primary
                                                    // user
		mOriginPhoneId = UtilityTable.getPhoneId(db);

		checkStateForInsert();
		
		DebugLog.log(TAG, "insert new task, title/mod_date = " + mTitle + "/" + mModDate);
		// insertRetainKey repeats the state check and sets mId itself. The returned id is stored
		// again here.
		mId = insertRetainKey(db);
		return mId;
	}

	/**
	 * Writes only the keys present in cv to the row whose _id is mId, so the columns not named
	 * keep their stored values. The number of rows changed is not checked.
	 */
	private void update(final SQLiteDatabase db, ContentValues cv) {
        DebugLog.log(TAG, "update title: " + mTitle);

        if (mId == null) {
            throw new RuntimeException("Attempt to update Task with no id");
        }

        String[] whereArgs = { Long.toString(mId) };

        // Requiring mod_date means every update path must record a new modification time. delete,
        // applyAsChange and the callers of the public update all put one into cv.
        if (!cv.containsKey("mod_date")) {
            DebugLog.log(TAG, "trying to update task row with no mod_date change");
            throw new IllegalStateException("update task with no mod date change");
        } else {
            DebugLog.log(TAG, "updating task row with new mod_date, old/new: " + mModDate + "/"
                + cv.getAsString("mod_date"));
        }

        db.update("task", cv, "_id = ?", whereArgs);

    }
	
	/**
	 * Logs every key and value, then delegates to the private update on the writable database. The
	 * caller must include mod_date in cv, or the private update throws.
	 */
	@Override
	public void update(final Context context, ContentValues cv) {
	    for (String key : cv.keySet()) {
	        DebugLog.log(TAG, "update cv key/val: " + key + "/" + cv.getAsString(key));
	    }

		update(getHelper(context).getWritableDatabase(), cv);
	}

	@Override
	public void delete(final Context context) {
		if (mId != null) {
			ContentValues cv = new ContentValues();
			Long now = (new Date()).getTime();
			cv.put("delet_date", now);
            cv.put("mod_date", now);
			update(context, cv);
		}
	}


	@Override
	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		if (mTitle != null) {
			cv.put("title", mTitle);
		}
			if (mDueDate != null) {
				cv.put("due_date", mDueDate);
		}
		if (mAssignee != null) {
			cv.put("assignee", mAssignee);
		}
		if (mCompletionDate != null) {
			cv.put("completion_date", mCompletionDate);
		}
		if (mCreator != null) {
			cv.put("creator", mCreator);
		}
		if (mCreDate != null) {
			cv.put("cre_date", mCreDate);
		}
		if (mDescription != null) {
			cv.put("description", mDescription);
		}
		if (mCreatorConfirmYN != null) {
			cv.put("creator_confirm_yn", mCreatorConfirmYN);
		}
		if (mOwner != null) {
			cv.put("owner", mOwner);
		}
		if (mAssigneeCompletionDate != null) {
			cv.put("assig_compl_date", mAssigneeCompletionDate);
		}
		if (mDeletionDate != null) {
			cv.put("delet_date", mDeletionDate);
		}
		if (mOriginPhoneId != null) {
			cv.put("origin_phone_id", mOriginPhoneId);
		}
        if (mModDate != null) {
            cv.put("mod_date", mModDate);
        }
        if (mDuePoints != null) {
            cv.put("due_points", mDuePoints);
        }
        if (mOverduePoints != null) {
            cv.put("overdue_points", mOverduePoints);
        }

		return cv;
	}
	
	/**
	 * Returns a boolean, not an ordering. It is true when creation date, modification date, origin
	 * phone id and creator are all equal. equals is called on this object's four fields, so they
	 * must all be non-null; null fields in other just give false.
	 */
	public boolean compareTo(TaskDAO other) {
	    // See if creation date, modDate, creator, and origin all the same
	    return mCreDate.equals(other.mCreDate) && 
         mModDate.equals(other.mModDate) &&
         mOriginPhoneId.equals(other.mOriginPhoneId) && 
         mCreator.equals(other.mCreator);
	}

   
	/**
	 * Analog of getContentValues for the update case
	 * Gets the difference between the called-on TaskDAO and another TaskDAO
	 * 
	 * Create a ContentValue reflecting the "other" values
	 */
	public ContentValues diff(final TaskDAO other) {
        // Each column falls into one of three cases. If the values differ, or only other has a
        // value, other's value is put. If only this object has a value, an explicit null is put so
        // an update clears the column. If both are null or equal, the key is left out. For
        // example, this.mTitle "A" with other.mTitle "B" gives title=B, and this.mDueDate 100 with
        // other.mDueDate null gives due_date=null. applyAsChange calls it on the stored row with
        // the incoming task as other.
        ContentValues cv = new ContentValues();

        if (mCreator == null && other.mCreator != null || mCreator != null && other.mCreator != null
            && !mCreator.equals(other.mCreator)) {
            cv.put("creator", other.mCreator);
        } else if (other.mCreator == null && mCreator != null) {
            // The (String) cast picks the String overload of put, so an explicit null value is
            // stored under the key. The numeric columns below use the same cast to write SQL NULL.
            cv.put("creator", (String) null);
        }

        if (mAssignee == null && other.mAssignee != null || mAssignee != null &&
            other.mAssignee != null && !mAssignee.equals(other.mAssignee)) {
            cv.put("assignee", other.mAssignee);
        } else if (other.mAssignee == null && mAssignee != null) {
            cv.put("assignee", (String) null);
        }

        if (mCreDate == null && other.mCreDate != null || mCreDate != null && other.mCreDate != null
            && !mCreDate.equals(other.mCreDate)) {
            cv.put("cre_date", other.mCreDate);
        } else if (other.mCreDate == null && mCreDate != null) {
            cv.put("cre_date", (String) null);
        }

        if (mDescription == null && other.mDescription != null || mDescription != null &&
            other.mDescription != null && !mDescription.equals(other.mDescription)) {
            cv.put("description", other.mDescription);
        } else if (other.mDescription == null && mDescription != null) {
            cv.put("description", (String) null);
        }

        if (mTitle == null && other.mTitle != null || mTitle != null && other.mTitle != null &&
            !mTitle.equals(other.mTitle)) {
            cv.put("title", other.mTitle);
        } else if (other.mTitle == null && mTitle != null) {
            cv.put("title", (String) null);
        }

        if (mCompletionDate == null && other.mCompletionDate != null || mCompletionDate != null &&
            other.mCompletionDate != null && !mCompletionDate.equals(other.mCompletionDate)) {
            cv.put("completion_date", other.mCompletionDate);
        } else if (other.mCompletionDate == null && mCompletionDate != null) {
            cv.put("completion_date", (String) null);
        }

        if (mCreatorConfirmYN == null && other.mCreatorConfirmYN != null || mCreatorConfirmYN != null &&
            other.mCreatorConfirmYN != null && !mCreatorConfirmYN.equals(other.mCreatorConfirmYN)) {
        	DebugLog.log(TAG, "creator confirm different, old value/new: " + mCreatorConfirmYN + "/" +
        	      other.mCreatorConfirmYN);
            cv.put("creator_confirm_yn", other.mCreatorConfirmYN);
        } else if (other.mCreatorConfirmYN == null && mCreatorConfirmYN != null) {
            cv.put("creator_confirm_yn", (String) null);
        }

        if (mOwner == null && other.mOwner != null || mOwner != null && other.mOwner != null 
            && !mOwner.equals(other.mOwner)) {
            cv.put("owner", other.mOwner);
        } else if (other.mOwner == null && mOwner != null) {
            cv.put("owner", (String) null);
        }

        if (mDueDate == null && other.mDueDate != null || mDueDate != null &&
            other.mDueDate != null && !mDueDate.equals(other.mDueDate)) {
        	DebugLog.log(TAG, "due date different, old/new: " + mDueDate + "/" + other.mDueDate);
            cv.put("due_date", other.mDueDate);
        } else if (other.mDueDate == null && mDueDate != null) {
            cv.put("due_date", (String) null);
        }

        if (mAssigneeCompletionDate == null && other.mAssigneeCompletionDate != null || mAssigneeCompletionDate != null &&
            other.mAssigneeCompletionDate != null && !mAssigneeCompletionDate.equals(other.mAssigneeCompletionDate)) {
            cv.put("assig_compl_date", other.mAssigneeCompletionDate);
        } else if (other.mAssigneeCompletionDate == null && mAssigneeCompletionDate != null) {
            cv.put("assig_compl_date", (String) null);
        }

        if (mDeletionDate == null && other.mDeletionDate != null || mDeletionDate != null &&
            other.mDeletionDate != null && !mDeletionDate.equals(other.mDeletionDate)) {
            cv.put("delet_date", other.mDeletionDate);
        } else if (other.mDeletionDate == null && mDeletionDate != null) {
            cv.put("delet_date", (String) null);
        }

        if (mOriginPhoneId == null && other.mOriginPhoneId != null || mOriginPhoneId != null &&
            other.mOriginPhoneId != null && !mOriginPhoneId.equals(other.mOriginPhoneId)) {
            cv.put("origin_phone_id", other.mOriginPhoneId);
        } else if (other.mOriginPhoneId == null && mOriginPhoneId != null) {
            cv.put("origin_phone_id", (String) null);
        }

        if (mModDate == null && other.mModDate != null || mModDate != null &&
            other.mModDate != null && !mModDate.equals(other.mModDate)) {
            // mod_date is compared like any other column, so a different timestamp alone makes the
            // diff non-empty.
            cv.put("mod_date", other.mModDate);
        } else if (other.mModDate == null && mModDate != null) {
            cv.put("mod_date", (String) null);
        }
        
		if (mDuePoints == null && other.mDuePoints != null || mDuePoints != null && other.mDuePoints != null
				&& !mDuePoints.equals(other.mDuePoints)) {
			cv.put("due_points", other.mDuePoints);
		} else if (other.mDuePoints == null && mDuePoints != null) {
			cv.put("due_points", (String) null);
		}

		if (mOverduePoints == null && other.mOverduePoints != null || mOverduePoints != null && other.mOverduePoints != null
				&& !mOverduePoints.equals(other.mOverduePoints)) {
			cv.put("overdue_points", other.mOverduePoints);
		} else if (other.mOverduePoints == null && mOverduePoints != null) {
			cv.put("overdue_points", (String) null);
		}

		return cv;
	}
   

	/**
	 * Looks up the stored row carrying this object's creation date, creator and origin phone id.
	 * Like retrieveByKey, it returns null when no row or more than one row matches, and mCreDate
	 * must be non-null.
	 */
	private TaskDAO existsInDatabase(SQLiteDatabase db) {
	    DebugLog.log(TAG, "exists in db? creDate/creator/origin: " + mCreDate + "/" + mCreator +
	          "/" + mOriginPhoneId);
	    return TaskDAO.retrieveByKey(db, mCreDate, mCreator, mOriginPhoneId);
	}

    /**
     * Apply this object, received from another user, as a change
     * 
     * If the sending user is pending and the task is a remote user add task, a deletion date means the user has
     * refused and a completion date means the user has accepted
     * 
     * If the sending user is active, the task is applied as a change directly
     */
    public void applyInternetChange(Context context, Integer clientId) {
        DebugLog.log(TAG, "applyInternetChange");
        // TO BE PERMITTED:
        // 1. User has to exist
        // For this user
        // 2. If user is pending, 
        //      a. completion_date or delet_date must be set
        //         i. If completion_date, this user is acceptor
        //        ii. If delet_date, this user is refusor
        // 3. If user is active, apply as change

        // 1. User has to exist
        UserDAO user = UserManager.getUserByServerId(context, clientId);
        // A change from an unknown sender stops here with an exception, before anything is
        // written.
        if (user == null) {
            throw new IllegalStateException("can't find user that sent change");
        } 

        // Check for pending remote user add task
        // If user is pending
        if (user.isPending()) {
            // A pending sender can only accept or refuse a remote user add task. Any other task
            // from a pending user, or a remote add task with neither date set, falls through
            // without any database change.
            DebugLog.log(TAG, "detected pending remote user");

            // If this is actually a remote user add task
            if (isRemoteUserAddTask(context)) {
                DebugLog.log(TAG, "task is remote user add task");
                // Deletion is tested before completion, so a task carrying both dates is handled
                // as a refusal.
                if (mDeletionDate != null) {
                    DebugLog.log(TAG, "task is refusal");

                    // Mark the remote request as refused
                    RemoteRequestsTable.refuseRemoteRequest(context, clientId);

                    // Delete user
                    user.delete(context);
                } else if (mCompletionDate != null) {
                    DebugLog.log(TAG, "task is acceptance");

                    // 1) Mark the remote request as accepted
                    RemoteRequestsTable.acceptRemoteRequest(context, clientId);

                    // 2) Activate user
                    ContentValues cv = new ContentValues();
                    // Marks the sender as no longer pending before the task itself is stored.
                    cv.put("pending_yn", "N");
                    user.update(context, cv);

                    // 3) Create this TaskAdd in the database
                    applyAsChange(context, user.mId);
                }
            }
        } else {
            // An active sender's task is applied through the same key lookup and diff path.
            applyAsChange(context, user.mId);
        }
    }
    
    
    /**
     * Apply this task to the database
     *  
     * 1. If a record with the same creation date, creator and origin phone exists, its differences from this task
     *    are written to it with a new mod_date
     * 2. Otherwise this task is inserted with a new mod_date
     * 
     * Notifications are raised when the task is visible to the primary user
     */
    public void applyAsChange(final Context context, final Long userId) {
        DebugLog.log(TAG, "applyAsChange");
        // One writable connection is used for the lookup and for the write that follows.
        final SQLiteDatabase db = getHelper(context).getWritableDatabase();

        // Looks up the stored row by creation date, creator and origin phone id.
        TaskDAO databaseDAO = existsInDatabase(db);
        UserDAO user = UserManager.getUserById(userId, context);

        if (databaseDAO != null) { // Already exists in database
            DebugLog.log(TAG, "databaseDAO != null");
                      
            // The diff runs from the stored row toward the incoming task, so cv holds the column
            // values that make the stored row match what was received.
            ContentValues cv = databaseDAO.diff(this);
            
            DebugLog.log(TAG, "diff finds " + cv.size() + " differences");
            for (String key : cv.keySet()) {
                DebugLog.log(TAG, "change key/val: " + key + "/" + cv.getAsString(key));
            }

            // The result of compareTo is only logged and does not change which path runs.
            if (this.compareTo(databaseDAO)) {
                DebugLog.log(TAG, "compareTo returns true");
            } else {
                DebugLog.log(TAG, "compareTo returns false");
            }
            
            
            // Sanitize diff
            NetworkUtils.sanitizeDiff(cv, databaseDAO, user);
            // s is the key view of cv, so the mod_date put below is also counted in s.size(). The
            // check below therefore sees mod_date as one of the keys.
            Set<String> s = cv.keySet();
            for (String key : s) {
                DebugLog.log(TAG, "keySet value: " + key);
            }
            // This test runs before mod_date is added, so an empty diff leads to no write at all
            // and no notification.
            if (s.size() <= 0) {
                DebugLog.log(TAG, "no diff");
                // No need to do anything
            } else {
                // If databaseDAO is visible to the primary user
                if (databaseDAO.isVisible(context)) {
                    DebugLog.log(TAG, "call createUpdateChange");
                    // The local clock replaces any mod_date the diff carried, so the stored
                    // modification time reflects when this device applied the change.
                    cv.put("mod_date", System.currentTimeMillis());
                    databaseDAO.update(db, cv);
                    
                    // Base notification on nature of changes
                    if (cv.containsKey("completion_date") && cv.getAsString("completion_date") != null &&
                        !cv.getAsString("completion_date").equals("0")) { // If completion date is set, this is a completion change
                        NotifyTools.markCompletionsAvailable();
                    } else if (s.size() != 1 || !cv.containsKey("mod_date")) {
                        NotifyTools.markChangesAvailable();
                    } 

                } else {
                    // Same write as the visible case, but without any notification.
                    DebugLog.log(TAG, "updating db directly");
                    // Just merge directly with database, changing the
                    // modification date
                    cv.put("mod_date", System.currentTimeMillis());
                    databaseDAO.update(db, cv);
                    
                }

            }
        } else { // Task does not exist in database yet, insert it
            DebugLog.log(TAG, "databaseDAO == null");
            // For a new row, visibility is judged on the incoming task's own fields.
            if (isVisible(context)) {
                DebugLog.log(TAG, "call createInsertChange");
                // A new task that already carries a completion or deletion date raises the
                // completions notification; an open task raises the changes notification.
                if (mCompletionDate == null && mDeletionDate == null) {
                    NotifyTools.markChangesAvailable();
                } else {
                    NotifyTools.markCompletionsAvailable();
                }
                // Only mod_date is replaced by the local clock. cre_date, creator and origin phone
                // id stay as received, so later changes from the sender find this row by the same
                // key.
                mModDate = System.currentTimeMillis();
                insertRetainKey(db);
            } else {
                DebugLog.log(TAG, "insert directly");
                mModDate = System.currentTimeMillis();
                insertRetainKey(db);
            }
        }
    }
    
    /**
     * Records a pending insert in the change tables instead of the task table. If insertExists
     * finds exactly one pending change with the same key, its values are replaced by the current
     * ones; otherwise a new "insert" change with no task id is created and the changes
     * notification is raised.
     */
    private void createInsertChange(SQLiteDatabase db) {
        checkStateForInsert();
        // Another insert may be pending with overlapping data. Check for that on this
        // db connection
        // If the insert overlaps with a previous pending insert
        TaskChangeDao existingInsertChange = insertExists(db);
        if (existingInsertChange != null) {
            DebugLog.log(TAG, "insert already exists");
            // Replace with new data
            existingInsertChange.replaceContentValues(db, getContentValues());
        } else {
            NotifyTools.markChangesAvailable();
            // Ok, it really did not exist
            TaskChangeDao taskChange = new TaskChangeDao();
            taskChange.taskId = null;
            taskChange.updateType = "insert";
            taskChange.modDate = System.currentTimeMillis();
            taskChange.contentValues = getContentValues();
            DebugLog.log(TAG, "insert taskChangeDAO");
            taskChange.insertRow(db);
            
        }
    }

    /**
     * Find a pending insert change with the same creation date, creator and origin phone id
     * @return the matching change, or null if there is not exactly one
     */
    private TaskChangeDao insertExists(final SQLiteDatabase db) {
        DebugLog.log(TAG, "insertExists");
        
        
        // One id list per key column is kept, plus their union in allSet. An id matches only when
        // it appears in all three lists.
        ArrayList<Long> creDateSet = new ArrayList<Long>();
        ArrayList<Long> creatorSet = new ArrayList<Long>();
        ArrayList<Long> originPhoneSet = new ArrayList<Long>();
        TreeSet<Long> allSet = new TreeSet<Long>();
        TreeSet<Long> finalSet = new TreeSet<Long>();
        
        
        // task_content_values stores one row per key and value of a change. Matching is on the
        // value text, so mCreDate is compared as its decimal string. On an empty cursor
        // isAfterLast is already true after moveToFirst, so the loop body does not run.
        Cursor credateCursor = db.query("task_content_values", null, "col_key = ? and col_val = ?", new String[] { "cre_date", mCreDate.toString() }, null, null, null);
        credateCursor.moveToFirst();
        while(!credateCursor.isAfterLast()) {
            Long setId = credateCursor.getLong(credateCursor.getColumnIndexOrThrow("task_change_id"));
            creDateSet.add(setId);
            allSet.add(setId);
            DebugLog.log(TAG, "credateset add id: " + setId);
            credateCursor.moveToNext();
        }
        credateCursor.close();
        Cursor creatorCursor = db.query("task_content_values", null, "col_key = ? and col_val = ?", new String[] { "creator", mCreator }, null, null, null);
        creatorCursor.moveToFirst();
        while(!creatorCursor.isAfterLast()) {
            Long setId = creatorCursor.getLong(creatorCursor.getColumnIndexOrThrow("task_change_id"));
            creatorSet.add(setId);
            allSet.add(setId);
            DebugLog.log(TAG, "creatorSet add id: " + setId);
            creatorCursor.moveToNext();
        }
        creatorCursor.close();
        Cursor originPhoneCursor = db.query("task_content_values", null, "col_key = ? and col_val = ?", new String[] { "origin_phone_id", mOriginPhoneId }, null, null, null);
        originPhoneCursor.moveToFirst();
        while(!originPhoneCursor.isAfterLast()) {
            Long setId = originPhoneCursor.getLong(originPhoneCursor.getColumnIndexOrThrow("task_change_id"));
            originPhoneSet.add(setId);
            allSet.add(setId);
            DebugLog.log(TAG, "originSet add id: " + setId);
            originPhoneCursor.moveToNext();
        }
        originPhoneCursor.close();
        
        // Check all allSet elements against all other sets
        for (Long checkVal : allSet) {
            DebugLog.log(TAG, "checking allset id: " + checkVal);
            if (creDateSet.contains(checkVal) && creatorSet.contains(checkVal) && originPhoneSet.contains(checkVal)) {
                DebugLog.log(TAG, "add " + checkVal + " to final set");
                finalSet.add(checkVal);
            }
        }
        
        // Exactly one match is required. If ids 3 and 7 both matched all three keys, the result
        // would be null, as it is when nothing matches.
        if (finalSet.size() == 1) {
            // If set of one item is returned, that is the existing change
            DebugLog.log(TAG, "returns true");
            return TaskChangeDao.retrieveById(db, finalSet.first());
        } else {
            DebugLog.log(TAG, "returns false");
            // Otherwise, no change exists for this insert
            return null;
        }
    }

    /**
     * Finds a change row for this task's _id (mId must be non-null). If one exists, cv is merged
     * into it; otherwise a new "update" change is created from cv.
     */
    private void createUpdateChange(final SQLiteDatabase db, ContentValues cv) {


            DebugLog.log(TAG, "Creating update change for TaskDAO");
            
            for (String key : cv.keySet()) {
                DebugLog.log(TAG, "key/val: " + key + "/" + cv.getAsString(key));
            }
        
            Cursor cu = db.query("task_change", null, "task_id = ?", new String[] { mId.toString() }, null, null,
                null);

                // There can be only one
                cu.moveToFirst();
                if (!cu.isAfterLast()) {
                    DebugLog.log(TAG, "change is update to existing change");
                    // This is an update change to an existing update change
                    mergeUpdateChange(cu.getLong(cu.getColumnIndexOrThrow("_id")), db, cv);
                } else {
                    DebugLog.log(TAG, "change is new");
                    // Create a new change
                    TaskChangeDao taskChange = new TaskChangeDao();
                    taskChange.taskId = mId;
                    taskChange.updateType = "update";
                    taskChange.modDate = System.currentTimeMillis();
                    // contentValues is the caller's cv object itself, so the mod_date put on the
                    // next line is also added to the caller's cv.
                    taskChange.contentValues = cv;
                    taskChange.contentValues.put("mod_date", System.currentTimeMillis());

                    // And insert into database
                    taskChange.insertRow(db);
                }
            
            cu.close();
        
    }

    /**
     * Overwrites only the keys the stored change already holds. With stored keys {title, due_date}
     * and cv {title, owner}, only title is rewritten and owner is not added. mod_date is added
     * after the scan, so it is rewritten whenever at least one key overlapped, and then only if
     * the change already stores a mod_date row.
     */
    private void mergeUpdateChange(Long taskChangeId, final SQLiteDatabase db, ContentValues cv) {
        DebugLog.log(TAG, "mergeUpdateChange for TaskCHangeID: " + taskChangeId);
        ContentValues mergeCv = new ContentValues();
            
        Cursor cu = db.query("task_content_values", null, "task_change_id = ?", new String[] { taskChangeId.toString() }, null, null, null);
        cu.moveToFirst();
        while(!cu.isAfterLast()) {
            String key = cu.getString(cu.getColumnIndexOrThrow("col_key"));
            DebugLog.log(TAG, "key: " + key);
            if (cv.containsKey(key)) {
                DebugLog.log(TAG, "overwrite key: " + key);
                mergeCv.put(key, cv.getAsString(key));
            }
            cu.moveToNext();
        }
        cu.close();
        
        
        if (mergeCv.size() > 0) {
            ContentValues val = null;
            
            // There is something to overwrite. Overwrite the keys
            // Update merge cv with new mod date, since a change occurred
            mergeCv.put("mod_date", System.currentTimeMillis());
            
            for (String key : mergeCv.keySet()) {
                val = new ContentValues();
                // Every value is stored as text through getAsString, whatever its type in cv.
                val.put("col_val", mergeCv.getAsString(key));
                String[] whereArgs = new String[] { taskChangeId.toString(), key };
                DebugLog.log(TAG, "update contentvalue table");
                DebugLog.log(TAG, "where :[task_change_id = ? and col_key = ?], vals: " + taskChangeId + "/" + key);
                db.update("task_content_values", val, "task_change_id = ? and col_key = ?", whereArgs);
            }
        }
    }
    

    /**
     * This task is visible to the primary user
     */
	private boolean isVisible(Context context) {
		// True when the primary user is the assignee, creator or owner. equals is called on these
		// three fields, so each must be non-null.
		String primaryUser = UserDAO.getPrimaryUser(context).mUser;
		return mAssignee.equals(primaryUser) || mCreator.equals(primaryUser) || mOwner.equals(primaryUser);
	}
	
	/**
	 * Is this peer new peer add task?
	 */
	public boolean isUserAddTask(Context context) {
	    // Matches titles that begin with the peer_task_title resource text. Excluding remote add
	    // tasks keeps the two kinds apart even for a title that begins with both prefixes.
	    return mTitle != null && mTitle.startsWith(context.getResources().getString(R.string.peer_task_title)) &&
	        !isRemoteUserAddTask(context);
	}
	
	/**
	 * Is this a special request for a remote user to join?
	 */
	public boolean isRemoteUserAddTask(Context context) {
	    DebugLog.log(TAG, "isRemoteUserAddTask title " + mTitle);
	    // Matches titles that begin with the blind_peer_task_title resource text. A null title
	    // gives false.
	    boolean result = (mTitle != null && mTitle.startsWith(context.getString(R.string.blind_peer_task_title)));
        DebugLog.log(TAG, "isRemoteUserAddTask returns " + result);
	    return result;
	}
	
	/**
	 * Is there an open user add or remote user add task for the given name
	 */
	public static boolean findPendingTask(String userName, Context context) {
        // Scans only rows with no assignee completion, completion or deletion date, and builds a
        // full TaskDAO for each one to classify its title.
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        final SQLiteDatabase readDb = helper.getReadableDatabase();

        Cursor cu = readDb.query("task", null, "assig_compl_date is null and completion_date is null and delet_date is null", null, null, null, null);
        boolean result = false;
        cu.moveToFirst();
        while(!cu.isAfterLast()) {
            TaskDAO task = new TaskDAO();
            TaskDAO.fillTaskFromCursor(task, cu);
            boolean isUserAddTask = task.isUserAddTask(context);
            boolean isRemoteUserAddTask = task.isRemoteUserAddTask(context);
            if (isUserAddTask || isRemoteUserAddTask) {
                // Pending user task exists
                String matchingCurrentName = isUserAddTask ? 
                    task.mTitle.substring(context.getResources().getString(R.string.peer_task_title).length()).trim() :
                        task.mTitle.substring(context.getString(R.string.blind_peer_task_title).length()).trim(); 
                
                if (matchingCurrentName
                    .equals(userName)) {
                    result = true;
                    // The first match ends the scan. The cursor is still closed after the loop.
                    break;
                }
            }
            cu.moveToNext();
        }
        cu.close();
        return result;
	}
	
	/**
	 * If this task is on-time this object implies the task's completion
	 */
	public boolean completedOnTime() {
	    // Get completed on in days
	    if (mCompletionDate == null || mCompletionDate.equals(0l)) {
	        // Null or 0 both count as "not completed". Calling this on an open task is an error
	        // the caller must avoid.
	        throw new IllegalStateException("completedOnTime called on uncompleted item");
	    }
	    // The assignee's own completion time takes precedence when present, since it reflects when
	    // the work was reported done.
	    Long completionMillis = mAssigneeCompletionDate != null ? mAssigneeCompletionDate : mCompletionDate;
	    GregorianCalendar calendar = new GregorianCalendar();
	    calendar.setTimeInMillis(completionMillis);
	    int completeDay = calendar.get(GregorianCalendar.DAY_OF_YEAR);
	    int completeYear = calendar.get(GregorianCalendar.YEAR);
        // mDueDate is unboxed here and below, so it must be non-null. The Calendar uses the
        // default time zone, and that time zone decides which day the dates fall on.
        calendar.setTimeInMillis(mDueDate);
        int dueDay = calendar.get(GregorianCalendar.DAY_OF_YEAR);
        int dueYear = calendar.get(GregorianCalendar.YEAR);
        // On time means strictly before the due instant, or on the same calendar day and year. For
        // example, with a 09:00 due time, finishing at 18:00 the same day counts as on time, while
        // 00:30 the next day does not.
        boolean completedOnTime = completionMillis.longValue() < mDueDate.longValue()
            || (completeDay == dueDay && completeYear == dueYear);
        return completedOnTime;
	}

    /**
     * Writes getContentValues as is: no required-field check and no stamping of timestamps,
     * creator or phone id, unlike insert. The returned id, or -1 on error, is stored in mId.
     */
    public long insertExactly(Context context) {
        DebugLog.log(TAG, "insertExactly");
        final SQLiteDatabase wDb = getHelper(context).getWritableDatabase();
        mId = wDb.insert("task", null, getContentValues());
        return mId;
    }

    public boolean areChangesAllowed(Context context) {
        // Changes are allowed only when the primary user owns the task and the assignee has not
        // reported completion, with null or 0 counting as "not reported". For example, an owned
        // task with assig_compl_date 0 is still editable.
        boolean allowed = UserDAO.getPrimaryUser(context).mUser.equals(mOwner) && (mAssigneeCompletionDate == null || mAssigneeCompletionDate.equals(0l));
        return allowed;
    }
	
	
}
