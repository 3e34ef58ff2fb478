/*
 * Owns the app's SQLite database, "TASK_DB" at schema version 10, through one process-wide helper
 * that the table classes here obtain with getInstance. A fresh install runs onCreate, which builds
 * the tables directly at their current shape and seeds a phone_id row in utility_map. An older
 * file runs onUpgrade, which picks one hard-coded step list for the exact (old, new) pair and runs
 * the private create and alter helpers in version order. The create helpers are shared by both
 * paths, so a table they build has the same columns either way.
 */
package com.obmefen.momsays.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite helper which configures, creates, and upgrades the database used by this application.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Created lazily by getInstance and then kept for the life of the process. That method's
	 * class-level lock stops two threads from building two helpers over the same file.
	 */
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {

		// SQLiteOpenHelper compares this version with the one stored in the file. When they are
		// equal it makes no callback; when the stored one is lower it calls onUpgrade(db, stored,
		// 10). Raising this number requires matching branches in onUpgrade and the same schema
		// change in onCreate.
		super(context, "TASK_DB", null, 10);
	}

	public static final String TAG = DatabaseHelper.class.getName();

	// Singleton pattern:

	public static synchronized DatabaseHelper getInstance(Context context) {

		// Use the application context, which will ensure that you
		// don't accidentally leak an Activity's context.
		if (instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}



	/**
	 * These three overrides only delegate to SQLiteOpenHelper, so opening, caching and closing the
	 * connection behave exactly as in the base class.
	 */
	@Override
	public SQLiteDatabase getWritableDatabase() {
		return super.getWritableDatabase();
	}

	@Override
	public SQLiteDatabase getReadableDatabase() {
		return super.getReadableDatabase();
	}

	@Override
	public synchronized void close() {
		super.close();
	}

	/**
	 * Called only when the database file has no schema yet. The user table is built here with
	 * thumbnail, public_key, server_id and deleted_yn already present, so none of the add-column
	 * helpers may run on this path; ALTER TABLE would fail with a duplicate column.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(TaskManager.CREATE_TASK_TABLE_SQL);
		db.execSQL("CREATE TABLE user ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_name TEXT, "
				+ "last_sync TEXT, "
				+ "pending_yn TEXT, "
				+ "phone_model TEXT, "
				+ "thumbnail BLOB, "
				+ "public_key BLOB, "
				+ "server_id TEXT, "
				+ "deleted_yn TEXT, "
				+ "phone_id TEXT"
				+ ");");
		// Generic key/value store with one row per column_key; this method seeds exactly one row
		// into it.
		db.execSQL("CREATE TABLE utility_map (" 
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "column_key TEXT, " 
				+ "column_value TEXT" 
				+ ");");
		
		
		// The phone id is seeded with the current time.
		long t = System.currentTimeMillis();
		
		// Stored as the decimal string of the millisecond clock. The value is fixed once written,
		// because onCreate never runs again for the same file.
		String phoneId = Long.toString(t);
		
		ContentValues cv = new ContentValues();
		
		cv.put("column_key", "phone_id");
		cv.put("column_value", phoneId);
		
		db.insert("utility_map", null, cv);

		// These are the same helpers onUpgrade calls, so the tables they build match between fresh
		// and upgraded databases.
		createTaskChangeTables(db);
		createTaskRecurTable(db);
		createTaskRecurInstTable(db);
		createMdnsCacheTable(db);
		createUserTaskTransmitTable(db);
		createWifiApTable(db);
		createRemoteRequestsTable(db);
	}

	/**
	 * Flags are kept as "Y"/"N" text; server_id is the key RemoteRequestsTable uses for every
	 * lookup and update.
	 */
	private void createRemoteRequestsTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE remote_requests ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "server_id INTEGER, "
			+ "pendingYN TEXT, "
			+ "inboundYN TEXT, "
			+ "cre_date TEXT, "
			+ "mod_date TEXT, "
			+ "refusedYN TEXT"
			+ ");");
	}

	/**
	 * One row per network SSID, with a "Y"/"N" acceptance flag.
	 */
	private void createWifiApTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE wifi_ap (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"ssid TEXT, " +
				"accept_yn TEXT" +
				");");
	}

	/**
	 * Pairs a task _id with a user _id; no constraint stops the same pair from appearing twice.
	 */
	private void createUserTaskTransmitTable(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE user_task_transmit (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"task_id INTEGER, " +
				"user_id INTEGER" +
				");");
	}

	/**
	 * The DDL string is built in MdnsCacheTable's static initializer, which has run by the time
	 * this class reads the field.
	 */
	private void createMdnsCacheTable(SQLiteDatabase db) {

		db.execSQL(MdnsCacheTable.CREATE_TABLE_SQL);
	}

	private void createTaskRecurTable(SQLiteDatabase db) {

		// Task ids here are kept as TEXT, unlike the INTEGER task ids in task_change and
		// task_recur_inst.
		db.execSQL("CREATE TABLE task_recur (_id INTEGER PRIMARY KEY AUTOINCREMENT, original_task_id TEXT, type TEXT, " +
				"last_sched TEXT, last_task_id TEXT, allow_acru_yn TEXT);");
	}

	private void createTaskChangeTables(SQLiteDatabase db) {

		// Each task_change row records one change to a task. task_content_values rows point back
		// to it through task_change_id and hold the changed columns as key/value text.
		db.execSQL("CREATE TABLE task_change (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_id INTEGER, update_type TEXT, mod_date TEXT);");
		db.execSQL("CREATE TABLE task_content_values (_id INTEGER PRIMARY KEY AUTOINCREMENT, task_change_id INTEGER, col_key TEXT, col_val TEXT);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each outer block handles one stored version. Each inner branch lists, in version order,
		// every step from that version to the target, so exactly one list runs. Example: stored 3
		// and target 10 runs mdns_cache, thumbnail, user_task_transmit, due points, wifi_ap,
		// public key and server id, remote_requests, then deleted_yn. Pairs with no branch, such
		// as 10 to 10, change nothing. Adding version 11 means adding an 11 branch under every old
		// version, each ending with the new steps, plus a block for old version 10.
		if (oldVersion == 1){
			if (newVersion == 2){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
			}
			else if (newVersion == 3){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
			}
			else if (newVersion == 4){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
			}
			else if (newVersion == 5){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
			}
			else if (newVersion == 6){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
			}
			else if (newVersion == 7){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				createTaskChangeTables(db);
				createTaskRecurTable(db);
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 2){
			if (newVersion == 3){
				createTaskRecurInstTable(db);
			}
			else if (newVersion == 4){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
			}
			else if (newVersion == 5){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
			}
			else if (newVersion == 6){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
			}
			else if (newVersion == 7){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				createTaskRecurInstTable(db);
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 3){
			if (newVersion == 4){
				createMdnsCacheTable(db);
			}
			else if (newVersion == 5){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
			}
			else if (newVersion == 6){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
			}
			else if (newVersion == 7){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				createMdnsCacheTable(db);
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 4){
			if (newVersion == 5){
				addThumbnailColumn(db);
			}
			else if (newVersion == 6){
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
			}
			else if (newVersion == 7){
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				addThumbnailColumn(db);
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 5){
			if (newVersion == 6){
				createUserTaskTransmitTable(db);
			}
			else if (newVersion == 7){
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				createUserTaskTransmitTable(db);
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 6){
			if (newVersion == 7){
				addDuePointsColumns(db);
			}
			else if (newVersion == 8){
				addDuePointsColumns(db);
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				addDuePointsColumns(db);
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 7){
			if (newVersion == 8){
				createWifiApTable(db);
			}
			else if (newVersion == 9){
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				createWifiApTable(db);
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 8){
			if (newVersion == 9){
				addPublicKeyAndServerIdColumns(db);
			}
			else if (newVersion == 10){
				addPublicKeyAndServerIdColumns(db);
				createRemoteRequestsTable(db);
				addDeletedYnColumn(db);
			}
		}
		if (oldVersion == 9 && newVersion == 10){
			createRemoteRequestsTable(db);
			addDeletedYnColumn(db);
		}
	}

	/**
	 * Adds two TEXT columns to the task table. ALTER TABLE ADD COLUMN fails if a column already
	 * exists, so this may run at most once per database; the upgrade branches keep that by calling
	 * it only from stored versions 1 through 6.
	 */
	private void addDuePointsColumns(SQLiteDatabase db) {
		
		db.execSQL("alter table task add column due_points TEXT;");
		db.execSQL("alter table task add column overdue_points TEXT;");
	}

	/**
	 * Called only on upgrades from versions below 5, the point where thumbnail joined the user
	 * table.
	 */
	private void addThumbnailColumn(SQLiteDatabase db) {
		
		db.execSQL("alter table user add column thumbnail BLOB;");
	}

	/**
	 * Called only on upgrades that reach version 10, the version whose onCreate user table already
	 * includes deleted_yn.
	 */
	private void addDeletedYnColumn(SQLiteDatabase db) {

		// Existing users get "N", as inserts write it: the provider's all-users query filters on
		// "deleted_yn != ?", which would drop rows left NULL.
		db.execSQL("alter table user add column deleted_yn TEXT;");
		db.execSQL("update user set deleted_yn = 'N';");
	}

	private void createTaskRecurInstTable(SQLiteDatabase db) {

		// Links a task_recur row to each task made from it; TaskRecurInstTable reads it by
		// task_id.
		db.execSQL("CREATE TABLE task_recur_inst (" +
				"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"task_recur_id INTEGER, " +
				"task_id INTEGER);");
	}

	/**
	 * Called only on upgrades from versions below 9. Both columns start as NULL for existing
	 * users, with no backfill, unlike deleted_yn.
	 */
	private void addPublicKeyAndServerIdColumns(SQLiteDatabase db) {

		db.execSQL("alter table user add column public_key BLOB;");
		db.execSQL("alter table user add column server_id TEXT;");
	}
}
