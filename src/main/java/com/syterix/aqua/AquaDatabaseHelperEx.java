/*
 * Stores queued creation tasks in a local SQLite table and reads them back. writeTask deletes any
 * row of the same user, parentURI and objectName and, for an update, inserts the object's JSON in
 * its place, all in one transaction. getCreateAquaObjectHaveAttachmentTask rebuilds objects from
 * the JSON of a user's rows under a parent. Both lock the one _DatabaseHelper, so reads and writes
 * through this instance never interleave.
 */
package com.syterix.aqua;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.syterix.aqua.object.aquaObjectHaveAttachment;
import com.syterix.mylibbase.JSONUtils;
import com.syterix.mylibprintlog.ConfigureLog4J;
import com.syterix.mylibprintlog.Logger;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Keeps the tasks that create aqua objects, one row per user and object path, so that a task
 * survives until its upload has succeeded. A row holds the object's toJSONObject().
 */
public class AquaDatabaseHelperEx {
	private static Logger Log = Logger.getLogger(AquaDatabaseHelperEx.class);
	private static final String DB_NAME = "aqua_ex.db";
	private static final int DB_VERSION = 1;
	private static final String SQL_TASK_TABLE = "createHaveAttachmentObjectTask";
	private static final String SQL_TASK_USER = "user";
	private static final String SQL_TASK_PARENT_URI = "parentURI";
	private static final String SQL_TASK_OBJECT_NAME = "objectName";
	private static final String SQL_TASK_DATA = "data";
	/**
	 * Opens aqua_ex.db lazily on the first getWritableDatabase or getReadableDatabase call and is
	 * also the lock for every access.
	 */
	private final _DatabaseHelper mDatabaseHelper;

	public AquaDatabaseHelperEx(Context context) {
		mDatabaseHelper = new _DatabaseHelper(context);
	}

	private static class _DatabaseHelper extends SQLiteOpenHelper {
		public _DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + SQL_TASK_TABLE + " (_id INTEGER PRIMARY KEY autoincrement," + SQL_TASK_USER + " TEXT,"
					+ SQL_TASK_PARENT_URI + " TEXT," + SQL_TASK_OBJECT_NAME + " TEXT," + SQL_TASK_DATA + " TEXT);");
		}

		/**
		 * Runs only when DB_VERSION rises above the stored version; the table is then left as it
		 * is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Removes the task's row without writing a new one; returns false for a null object or a
	 * failed statement.
	 */
	public boolean deleteCreateHaveAttachmentObjectTask(aquaObjectHaveAttachment obj, String user) {
		return writeTask(obj, user, false);
	}

	/** Replaces the stored task of the same user and path with the object's current state. */
	public boolean updateCreateHaveAttachmentObjectTask(aquaObjectHaveAttachment obj, String user) {
		return writeTask(obj, user, true);
	}

	private boolean writeTask(aquaObjectHaveAttachment obj, String user, boolean insert) {
		if (obj == null) {
			return false;
		}
		// A null user is stored and matched as "", as getCreateAquaObjectHaveAttachmentTask does
		// for a missing user name, so both sides find the same rows.
		String u = user != null ? user : "";
		boolean ret = false;
		synchronized (mDatabaseHelper) {
			SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.execSQL("DELETE FROM " + SQL_TASK_TABLE + " WHERE " + SQL_TASK_USER + "=? AND " + SQL_TASK_PARENT_URI + "=? AND "
						+ SQL_TASK_OBJECT_NAME + "=?", new Object[] { u, obj.parentURI, obj.objectName });
				if (insert) {
					db.execSQL("INSERT INTO " + SQL_TASK_TABLE + " (" + SQL_TASK_USER + "," + SQL_TASK_PARENT_URI + "," + SQL_TASK_OBJECT_NAME
							+ "," + SQL_TASK_DATA + ") VALUES (?,?,?,?)", new Object[] { u, obj.parentURI, obj.objectName, obj.toJSONObject().toString() });
				}
				db.setTransactionSuccessful();
				ret = true;
			} catch (SQLException e) {
				ConfigureLog4J.printStackTrace(e, Log);
			} finally {
				// Commits only when setTransactionSuccessful ran; after an SQLException the delete
				// is rolled back too, leaving the previous row in place.
				db.endTransaction();
			}
		}
		return ret;
	}

	/** The stored tasks of the aqua's user under parentURI, rebuilt as new objects. */
	public ArrayList<aquaObjectHaveAttachment> getCreateAquaObjectHaveAttachmentTask(aqua a, String parentURI) {
		ArrayList<aquaObjectHaveAttachment> ret = new ArrayList<aquaObjectHaveAttachment>();
		String user = a.mUserName != null ? a.mUserName : "";
		synchronized (mDatabaseHelper) {
			// ORDER BY _id gives insertion order, and an update deletes and reinserts: with tasks
			// A, B, C stored in that order, updating A gives it a new _id and the list reads B, C,
			// A.
			Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery("SELECT " + SQL_TASK_DATA + " FROM " + SQL_TASK_TABLE + " WHERE "
					+ SQL_TASK_USER + "=? AND " + SQL_TASK_PARENT_URI + "=? ORDER BY _id", new String[] { user, parentURI });
			while (cursor.moveToNext()) {
				JSONObject json = JSONUtils.string2JSONObject(cursor.getString(0));
				// Rows whose data does not parse as JSON are skipped rather than failing the whole
				// read.
				if (json != null) {
					ret.add(new aquaObjectHaveAttachment(a, json));
				}
			}
			cursor.close();
		}
		return ret;
	}
}
