package com.obmefen.momsays.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.dao.UserDAO;

/**
 * Read-only provider: only query returns rows. delete, insert, update and getType always throw
 * UnsupportedOperationException.
 */
public class MomSaysProvider extends ContentProvider {

	private static final UriMatcher uriMatcher;

	private DatabaseHelper dbHelper;

	private SQLiteDatabase database;

	public MomSaysProvider() {
		DebugLog.log("MomSaysProvider", "ctor");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Implement this to handle requests to delete one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public String getType(Uri uri) {

		// TODO: Implement this to handle requests for the MIME type of the
		// data
		// at the given URI.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		// TODO: Implement this to handle requests to insert a new row.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean onCreate() {

		// Only the shared helper is kept here. The database itself is opened on the first query.
		dbHelper = DatabaseHelper.getInstance(getContext());

		return true;
	}

	/**
	 * Selection, arguments and sort order come from the matched URI code. The caller's projection,
	 * selection, selectionArgs and sortOrder are never used. Code 6 (TaskTable/#) has no case and
	 * reaches default.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		DebugLog.log("MomSaysProvider", "query, uri: " + uri.toString());

		Cursor c;

		switch (uriMatcher.match(uri)) {
		// Code 1 is TaskTable. It returns open tasks (neither completed nor deleted) where the
		// primary user is owner, creator or assignee.
		case 1:
			// My tasks: I'm the owner, the creator, or the assignee.
			DebugLog.log("MomSaysProvider", "matcher matched 1");
			// If getPrimaryUser returned null, this would throw NullPointerException before any
			// query runs.
			String username = UserDAO.getPrimaryUser(getContext()).mUser;

			final String SELECT_MY_TASKS = "(completion_date is null and delet_date is null) and "
					+ "(owner = ? or creator = ? or assignee = ?)";

			// One value per placeholder, in order: owner, creator, assignee.
			String[] selectArgs = { username, username, username };

			c = queryTable("task", SELECT_MY_TASKS, selectArgs, "due_date asc, "
					+ "cre_date asc");
			break;
		// Code 2 is TaskTable/my_tasks.
		case 2:
			// Tasks assigned to me where I'm not both the owner and the creator.
			DebugLog.log("MomSaysProvider", "uri matcher matched 2");
			String uname = UserDAO.getPrimaryUser(getContext()).mUser;

			// The OR keeps a row unless the user is both owner and creator. Under SQL NULL rules,
			// a row whose owner and creator are both NULL fails the test and is dropped.
			final String SELECT_TASKS_FOR_ME = "(completion_date is null and delet_date is null) and "
					+ "(owner != ? or creator != ?) and " + "assignee = ?";

			String[] sArgs = { uname, uname, uname };

			c = queryTable("task", SELECT_TASKS_FOR_ME, sArgs,
					"due_date asc, " + "cre_date asc");
			break;
		// Code 3 is TaskTable/not_my_tasks.
		case 3:
			// Tasks I own or created that are assigned to someone else.
			DebugLog.log("MomSaysProvider", "uri matcher matched 3");
			String myuname = UserDAO.getPrimaryUser(getContext()).mUser;

			// A NULL assignee makes "assignee != ?" unknown, so unassigned tasks are not returned.
			final String SELECT_TASKS_I_CREATED = "(completion_date is null and delet_date is null) and "
					+ "(owner = ? or creator = ?) and " + "assignee != ?";

			String[] mArgs = { myuname, myuname, myuname };

			c = queryTable("task", SELECT_TASKS_I_CREATED, mArgs,
					"due_date asc, " + "cre_date asc");
			break;
		case 4:
			DebugLog.log("MomSaysProvider", "uri matcher matched 4");
			// paired users query.
			final String SELECT_PAIRED_USERS = "phone_id != ? and pending_yn != ?";

			// Leaves out this device's own user row.
			String phoneId = UtilityTable.getPhoneId(getContext());

			String[] args = new String[] { phoneId, "Y" };

			c = queryTable("user", SELECT_PAIRED_USERS, args, "user_name");
			break;
		case 5:
			// nearby users query.
			throw new UnsupportedOperationException("Not yet implemented");
		case 7:
			// Completed tasks query.
			DebugLog.log("MomSaysProvider", "uri matcher matched 7");

			String user = UserDAO.getPrimaryUser(getContext()).mUser;

			// Completed and deleted tasks both count. Newest modification comes first.
			final String SELECT_MY_COMPLETED_TASKS = "(completion_date is not null or delet_date is not null) and "
					+ "(owner = ? or creator = ? or assignee = ?)";

			String[] complArgs = { user, user, user };

			c = queryTable("task", SELECT_MY_COMPLETED_TASKS, complArgs, "mod_date desc");
			break;
		case 8:
			DebugLog.log("MomSaysProvider", "uri matcher matched 8");
			// all users query.
			final String SELECT_ALL_USERS = "(phone_id is null or phone_id != ?) and "
					+ "deleted_yn != ?";

			String mid = UtilityTable.getPhoneId(getContext());

			String[] pargs = new String[] { mid, "Y" };

			c = queryTable("user", SELECT_ALL_USERS, pargs, "user_name");
			break;
		default:
			// If the URI doesn't match any of the known patterns, throw an exception.
			throw new UnsupportedOperationException("Not yet implemented");

		}

		return c;

	} // end query

	/**
	 * Always selects every column of the table.
	 */
	private Cursor queryTable(String table, String selection, String[] selectionArgs, String orderBy) {
		database = dbHelper.getReadableDatabase();

		return database.query(table, null, selection, selectionArgs, null, null, orderBy);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// TODO: Implement this to handle requests to update one or more rows.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	static {

		// Unregistered URIs, including the bare authority, yield NO_MATCH and reach default in
		// query.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI("com.obmefen.momsays.provider", "TaskTable", 1);
		uriMatcher.addURI("com.obmefen.momsays.provider", "TaskTable/my_tasks", 2);
		uriMatcher.addURI("com.obmefen.momsays.provider", "TaskTable/not_my_tasks", 3);
		uriMatcher.addURI("com.obmefen.momsays.provider", "UserTable/paired", 4);
		uriMatcher.addURI("com.obmefen.momsays.provider", "UserTable/nearby", 5);
		uriMatcher.addURI("com.obmefen.momsays.provider", "TaskTable/#", 6);
		uriMatcher.addURI("com.obmefen.momsays.provider", "TaskTable/completed", 7);
		uriMatcher.addURI("com.obmefen.momsays.provider", "UserTable", 8);

	} // end static
}
