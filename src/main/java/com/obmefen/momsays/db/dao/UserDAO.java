/*
 * Represents one user row, a phone owner known by user name and phone id, and reads and writes it
 * in the user table. The static finders build instances through fillFromCursor and return one only
 * when exactly one row matches. getPrimaryUser instead throws unless the phone id stored in
 * UtilityTable matches exactly one row. Deletion is soft: rows are marked deleted_yn = Y, and some
 * finders filter on that flag. The single-column update helpers write one field by row id and need
 * mId set; the stored key bytes can be turned into an RSA PublicKey.
 */
package com.obmefen.momsays.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.obmefen.momsays.DebugLog;
import com.obmefen.momsays.db.DatabaseHelper;
import com.obmefen.momsays.db.RemoteRequestsTable;
import com.obmefen.momsays.db.UtilityTable;

import java.io.Serializable;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public class UserDAO extends BaseDAO implements Serializable {
	private static final long serialVersionUID = 2504713968758022422L;

	public static final String TAG = UserDAO.class.getName();

	public Long mId = null;
	public String mUser = null;
	public Long mLastSyncTime = null;
	public String mPhoneId = null;
	/**
	 * Kept as "Y" or "N" text to match the pending_yn column; it is read through isPending and
	 * written through setPending.
	 */
	private String mPendingYN = null;
	public String mPhoneModel = null;
	public byte[] mUserThumbnail = null;
	/**
	 * Raw encoded public key bytes, decoded on demand by getPublicKey.
	 */
	private byte[] mPublicKey = null;
	public Integer mServerId = null;
	public Boolean mDeleted = null;

	/**
	 * A new user starts not pending and not deleted, so getContentValues writes pending_yn = N and
	 * deleted_yn = N unless these are changed.
	 */
	public UserDAO() {
		mPendingYN = "N";
		mDeleted = false;
	}

	@Override
	public boolean equals(Object other) {
		// Two users are equal when their phone ids are equal, and name and row id are ignored;
		// mPhoneId must be non-null on this object.
		boolean isEqual = other instanceof UserDAO;

		if (isEqual) {
			if (other == this) return true;

			UserDAO otherUser = (UserDAO) other;
			isEqual = mPhoneId.equals(otherUser.mPhoneId);
		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		// Hashes the phone id alone to stay consistent with equals, which also needs mPhoneId
		// non-null.
		return mPhoneId.hashCode();
	}

	public static UserDAO retrieveByKey(Context context, String user, String phoneId) {
		UserDAO usr = null;
		String[] whereArgs = { user, phoneId };
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		// Returns null both when no row matches and when several rows match the name and phone
		// pair; deleted rows are included.
		Cursor cursor = db.query("user", null, "user_name = ? and phone_id = ?", whereArgs, null, null, null);
		int numRows = cursor.getCount();
		if (numRows == 1) {
			usr = new UserDAO();
			cursor.moveToFirst();
			fillFromCursor(usr, cursor);
		}
		cursor.close();
		return usr;
	}

	/**
	 * Overwrites every field of usr from the current cursor row, so the cursor must already be
	 * positioned. Nullable columns set the field to null when NULL, so a reused instance keeps no
	 * stale values, and a NULL deleted_yn reads as not deleted.
	 */
	public static void fillFromCursor(UserDAO usr, Cursor cursor) {
		usr.mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		usr.mUser = cursor.getString(cursor.getColumnIndexOrThrow("user_name"));
		int lastSyncColumnId = cursor.getColumnIndexOrThrow("last_sync");
		if (cursor.isNull(lastSyncColumnId)) {
			usr.mLastSyncTime = null;
		}
		else {
			usr.mLastSyncTime = cursor.getLong(lastSyncColumnId);
		}
		usr.mPhoneId = cursor.getString(cursor.getColumnIndexOrThrow("phone_id"));
		usr.mPendingYN = cursor.getString(cursor.getColumnIndexOrThrow("pending_yn"));
		usr.mPhoneModel = cursor.getString(cursor.getColumnIndexOrThrow("phone_model"));
		int thumbColumnId = cursor.getColumnIndexOrThrow("thumbnail");
		if (!cursor.isNull(thumbColumnId)) {
			usr.mUserThumbnail = cursor.getBlob(thumbColumnId);
		}
		else {
			usr.mUserThumbnail = null;
		}

		int publicKeyColId = cursor.getColumnIndexOrThrow("public_key");
		if (!cursor.isNull(publicKeyColId)) {
			usr.mPublicKey = cursor.getBlob(publicKeyColId);
		}
		else {
			usr.mPublicKey = null;
		}

		int serverIdCol = cursor.getColumnIndexOrThrow("server_id");
		if (!cursor.isNull(serverIdCol)) {
			usr.mServerId = cursor.getInt(serverIdCol);
		}
		else {
			usr.mServerId = null;
		}

		int deletedColId = cursor.getColumnIndexOrThrow("deleted_yn");
		if (cursor.isNull(deletedColId)) {
			usr.mDeleted = false;
		}
		else {
			usr.mDeleted = cursor.getString(deletedColId).equals("Y");
		}
	}

	public ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();

		if (mUser != null) {
			contentValues.put("user_name", mUser);
		}
		if (mLastSyncTime != null) {
			contentValues.put("last_sync", mLastSyncTime);
		}
		if (mPhoneId != null) {
			contentValues.put("phone_id", mPhoneId);
		}
		if (mPendingYN != null) {
			contentValues.put("pending_yn", mPendingYN);
		}
		if (mPhoneModel != null) {
			contentValues.put("phone_model", mPhoneModel);
		}
		if (mUserThumbnail != null) {
			contentValues.put("thumbnail", mUserThumbnail);
		}
		if (mPublicKey != null) {
			contentValues.put("public_key", mPublicKey);
		}
		if (mServerId != null) {
			contentValues.put("server_id", mServerId);
		}
		// deleted_yn is always written, and a null flag is stored as N, so every insert sets it.
		if (mDeleted != null) {
			if (mDeleted) {
				contentValues.put("deleted_yn", "Y");
			}
			else {
				contentValues.put("deleted_yn", "N");
			}
		}
		else {
			contentValues.put("deleted_yn", "N");
		}

		return contentValues;
	}

	/**
	 * Unlike insert, only the name is required, so a row can be created without a phone id; such a
	 * user then reports isUnknownRemoteUser. mId receives the row id that SQLite returns, which is
	 * -1 on failure.
	 */
	public long insertBlind(Context context) {
		if (mUser == null) {
			throw new IllegalStateException("must have user name for blind insert");
		}
		mId = getHelper(context).getWritableDatabase().insert("user", null, getContentValues());
		return mId;
	}

	/**
	 * Storing the new row id in mId lets the id-based update methods work afterwards.
	 */
	public long insert(Context context) {
		if (mPhoneId == null || mUser == null) {
			throw new IllegalStateException("User must have user name and phone id for insert");
		}
		mId = getHelper(context).getWritableDatabase().insert("user", null,
			getContentValues());
		return mId;
	}

	/**
	 * Writes the given values as they are to the row with this id and adds no modification time;
	 * nothing happens when mId is null.
	 */
	public void update(Context context, ContentValues contentValues) {
		if (mId != null) {
			DebugLog.log(TAG, "update");
			String[] whereClauseValues = new String[] { Long.toString(mId) };
			SQLiteDatabase db = getHelper(context).getWritableDatabase();
			// debug code:
			if (contentValues.containsKey("last_sync")) {
				DebugLog.log(
					TAG,
					"updating last sync time to " + contentValues.getAsString("last_sync")
						+ " for user " + mUser + ", phone id: " + mPhoneId);
			}
			db.update("user", contentValues, BaseColumns._ID + " = ?", whereClauseValues);
		}
	}

	/**
	 * Soft delete: the row stays and is marked Y. Finders that ask for deleted_yn = N stop
	 * returning it, while retrieveByKey and retrieveByServerIdWithDeleted still do.
	 */
	public void delete(Context context) {
		if (mId != null) {
			String[] whereClauseValues = new String[] { mId.toString() };
			SQLiteDatabase db = getHelper(context).getWritableDatabase();
			// mark as deleted
			ContentValues vals = new ContentValues();
			vals.put("deleted_yn", "Y");
			db.update("user", vals, BaseColumns._ID + " = ?", whereClauseValues);
			mDeleted = true;
		}
	}

	public static UserDAO getPrimaryUser(Context ctx) {
		return getPrimaryUser(DatabaseHelper.getInstance(ctx).getReadableDatabase());
	}

	// primary user has phone id that matches utility table
	public static UserDAO getPrimaryUser(SQLiteDatabase db) {
		UserDAO primaryUser = null;
		String phoneId = UtilityTable.getPhoneId(db);
		String[] whereArgs = new String[] { phoneId };
		Cursor cursor = db.query("user", null, "phone_id = ?", whereArgs,
			null, null, null);

		// Zero or several matching rows throw IllegalStateException after the cursor is closed,
		// instead of returning null.
		int numRows = cursor.getCount();

		if (numRows == 1) {
			cursor.moveToFirst();
			primaryUser = new UserDAO();
			fillFromCursor(primaryUser, cursor);
			cursor.close();
			return primaryUser;
		}
		else if (numRows == 0) {
			cursor.close();
			throw new IllegalStateException("No primary user found");
		}
		else {
			cursor.close();
			throw new IllegalStateException("Too many primary users");
		}
	}

	public static UserDAO retrieveByDAO(UserDAO user, Context context) {
		return retrieveByKey(context, user.mUser, user.mPhoneId);
	}

	public static UserDAO retrieveByServerIdWithoutDeleted(Context context,
		Integer serverId) {
		UserDAO usr = null;
		// serverId must be non-null because toString is called on it; rows marked deleted are
		// excluded.
		String[] whereArgs = { serverId.toString(), "N" };
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Cursor cursor = db.query("user", null, "server_id = ? and deleted_yn = ?", whereArgs, null, null, null);
		int numRows = cursor.getCount();
		if (numRows == 1) {
			usr = new UserDAO();
			cursor.moveToFirst();
			fillFromCursor(usr, cursor);
		}
		cursor.close();
		return usr;
	}

	public static UserDAO retrieveByServerIdWithDeleted(Context context,
		Integer serverId) {
		UserDAO usr = null;
		String[] whereArgs = { serverId.toString() };
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Cursor cursor = db.query("user", null, "server_id = ?", whereArgs, null, null, null);
		int numRows = cursor.getCount();
		if (numRows == 1) {
			usr = new UserDAO();
			cursor.moveToFirst();
			fillFromCursor(usr, cursor);
		}
		cursor.close();
		return usr;
	}

	public static UserDAO getPendingUser(Context context, String user) {
		DebugLog.log(TAG, "looking for pending user: " + user);
		UserDAO usr = null;
		// The name is trimmed before matching, and only a row that is pending and not deleted
		// counts; several matches return null, just like none.
		String[] args = new String[] { user.trim(), "Y", "N" };
		SQLiteDatabase db = getHelper(context).getReadableDatabase();
		Cursor cursor = db.query("user", null, "user_name = ? and pending_yn = ? and deleted_yn = ?",
			args, null, null, null);
		int numRows = cursor.getCount();
		cursor.moveToFirst();
		if (numRows == 1) {
			usr = new UserDAO();

			fillFromCursor(usr, cursor);
		}
		cursor.close();
		if (usr == null) {
			DebugLog.log(TAG, "no pending user found");
		}
		else {
			DebugLog.log(TAG, "found pending user");
		}
		return usr;
	}

	public boolean isPending() {
		// A null flag counts as not pending.
		return mPendingYN != null && mPendingYN.equals("Y");
	}

	public void setPending(boolean isPending) {
		if (isPending) {
			mPendingYN = "Y";
		}
		else {
			mPendingYN = "N";
		}
	}

	public void updatePicture(byte[] userPicture, Context context) {
		mUserThumbnail = userPicture;
		ContentValues vals = new ContentValues();
		vals.put("thumbnail", userPicture);
		// mId must be set. The in-memory thumbnail changes before the write, so it holds the new
		// picture even if no row matches.
		String[] whereArgs = new String[] { mId.toString() };
		getHelper(context).getWritableDatabase().update("user", vals,
			BaseColumns._ID + " = ?", whereArgs);
	}

	/**
	 * A null picture never clears the stored one, and byte contents are compared with
	 * Arrays.equals, so an equal copy causes no write.
	 */
	public void updatePictureIfChanged(byte[] userThumbnail, Context context) {
		if (userThumbnail != null) {
			if (mUserThumbnail == null) {
				updatePicture(userThumbnail, context);
			}
			else {
				if (!Arrays.equals(mUserThumbnail, userThumbnail)) {
					updatePicture(userThumbnail, context);
				}
			}
		}
	}

	public void updateNameIfChanged(String userName, Context context) {
		// Follows the same rule as the picture: null is ignored, the row is written only when the
		// name differs, and the field is updated after the write.
		if (userName != null && !userName.equals(mUser)) {
			ContentValues vals = new ContentValues();
			vals.put("user_name", userName);
			String[] whereArgs = new String[] { mId.toString() };
			getHelper(context).getWritableDatabase().update("user", vals,
				BaseColumns._ID + " = ?", whereArgs);
			mUser = userName;
		}
	}

	public void setPublicKey(byte[] publicKey) {
		mPublicKey = publicKey;
	}

	public PublicKey getPublicKey() {
		DebugLog.log(TAG, "getPublicKey");
		PublicKey publicKey;
		if (mPublicKey == null) {
			DebugLog.log(TAG, "getPublicKey returns null");
			publicKey = null;
		}
		else {
			DebugLog.log(TAG, "key bytes length: " + mPublicKey.length);

			// The bytes are read as an X.509 SubjectPublicKeyInfo encoding of an RSA key. A bad
			// encoding or missing RSA support prints a trace and returns null, the same result as
			// having no key.
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(mPublicKey);

			KeyFactory keyFactory;
			try {
				keyFactory = KeyFactory.getInstance("RSA");
				publicKey = keyFactory.generatePublic(keySpec);
			}
			catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
				e.printStackTrace();
				publicKey = null;
			}
		}

		return publicKey;
	}

	public byte[] getPublicKeyBytes() {
		return mPublicKey;
	}

	public void updatePublicKey(byte[] publicKeyBytes, Context context) {
		mPublicKey = publicKeyBytes;
		ContentValues vals = new ContentValues();
		vals.put("public_key", publicKeyBytes);
		// mId must be set; passing null writes NULL to public_key.
		String[] whereArgs = new String[] { mId.toString() };
		getHelper(context).getWritableDatabase().update("user", vals,
			BaseColumns._ID + " = ?", whereArgs);
	}

	public void updateServerId(Integer serverId, Context context) {
		mServerId = serverId;
		ContentValues vals = new ContentValues();
		vals.put("server_id", serverId);
		// mId must be set; a null serverId clears the column.
		String[] whereArgs = new String[] { mId.toString() };
		getHelper(context).getWritableDatabase().update("user", vals,
			BaseColumns._ID + " = ?", whereArgs);
	}

	public void deleteServerData(Context context) {
		DebugLog.log(TAG, "delete user server data");
		ContentValues vals = new ContentValues();
		// Both columns are set to NULL in the row only; mServerId and mPublicKey on this object
		// keep their values until they are reloaded.
		vals.put("server_id", (String) null);
		vals.put("public_key", (String) null);
		String[] whereArgs = new String[] { mId.toString() };
		getHelper(context).getWritableDatabase().update("user", vals,
			BaseColumns._ID + " = ?", whereArgs);
	}

	public boolean isUnknownRemoteUser() {
		// unknown remote users have no phone id
		return mPhoneId == null;
	}

	public boolean isKnownRemoteUser(Context context) {
		DebugLog.log(TAG, "isKnownRemoteUser");
		// Short-circuit evaluation means the table lookup runs only for a user that is not pending
		// and has a server id.
		return !isPending() && mServerId != null && RemoteRequestsTable.isRemoteUserAccepted(context, mServerId);
	}
	
	public boolean isRegistered() {
		// Registered means both a server id and key bytes are present; the key bytes are not
		// decoded or checked here.
		return (mPublicKey != null && mServerId != null);
	}
}
